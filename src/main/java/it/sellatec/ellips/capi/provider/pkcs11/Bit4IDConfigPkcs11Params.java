/*
 * A three-value enum plus two shared system property key strings for PIN handling.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

public enum Bit4IDConfigPkcs11Params {
    DEFAULT, ENABLE, DISABLE;

    public static final String DS_PIN_USE_GUI_SYS_PROPERTY = "esecurity.pkcs11.dsPinUseGuiSys";

    public static final String DS_PIN_IS_CNS_PIN_SYS_PROPERTY = "esecurity.pkcs11.dsPinIsCnsPinSys";
}
