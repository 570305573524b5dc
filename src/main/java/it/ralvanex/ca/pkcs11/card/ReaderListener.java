/*
 * Callback interface whose single method receives a ReaderEvent.
 */
package it.ralvanex.ca.pkcs11.card;

public interface ReaderListener {
	public void readerEvent(ReaderEvent readerEvent);
}
