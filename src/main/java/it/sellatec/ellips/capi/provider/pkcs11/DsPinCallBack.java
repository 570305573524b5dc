/*
 * A single-method callback that supplies a PIN string on request.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

public interface DsPinCallBack {

    String getPin();
}
