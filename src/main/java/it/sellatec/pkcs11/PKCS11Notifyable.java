package it.sellatec.pkcs11;

/**
 * Interface allowing PKCS#11 tokens to notify receivers when events happen.
 * <P>
 * Events should cause the <TT>notify()</TT> method to be invoked.
 * This interface defines constants for some events that can occur.
 *
 * @see PKCS11Session
 */
public interface PKCS11Notifyable {
    /**
     * The PKCS11 token surrendered control during the execution
     * of a time consuming operation. It may be notified again
     * when the operation is complete.
     */
    int SURRENDER = 0;
    /**
     * A PKCS#11 operation has completed. In conjunction with the
     * <TT>SURRENDER</TT> notification, this allows multi-threaded
     * programming techniques.
     */
    int COMPLETE = 1;

    /**
     * A device has been removed.
     */
    int DEVICE_REMOVED = 2;

    /**
     * A token has been inserted into a slot in the system.
     */
    int TOKEN_INSERTION = 3;

    /**
     * Notify an event. The event is identified by an event code.
     * The <TT>param</TT> parameter is generally either <TT>null</TT>
     * or an <TT>Object</TT> which specifies the event in more detail.
     *
     * @param src the (PKCS11Session) source of the event
     * @param event the event code
     * @param param the parameter specific to the event, or <TT>null</TT>
     * @see PKCS11Session
     */
    void notify(PKCS11Session src, long event, Object param);
}
