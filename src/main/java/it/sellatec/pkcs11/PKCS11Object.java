/*
 * Abstract handle to one PKCS#11 object, reached through the session that found or created it.
 * Attributes are read and written by their CKA_* type code, through an untyped pair or through
 * typed getters and setters. Template methods take parallel arrays in which types[i] names the
 * attribute set to values[i]. The constants are the values used in those templates.
 */
package it.sellatec.pkcs11;

import java.math.BigInteger;
import java.util.Date;

/**
 * A PKCS#11 object handle with typed attribute access; the native implementation is
 * NativePKCS11Object.
 */
public abstract class PKCS11Object {

    /** CKA_CLASS values (CKO_*). */
    public static final Long DATA = 0L;
    public static final Long CERTIFICATE = 1L;
    public static final Long PUBLIC_KEY = 2L;
    public static final Long PRIVATE_KEY = 3L;

    /** CKA_KEY_TYPE values (CKK_*). */
    public static final Long RSA = 0L;
    /**
     * Values repeat across attribute types (DATA, RSA and X_509 are all 0), so each constant only
     * means something when paired with its own attribute type.
     */
    public static final Long ECDSA = 3L;

    /** CKA_CERTIFICATE_TYPE value CKC_X_509. */
    public static final Long X_509 = 0L;

    /**
     * Boxed so they can go straight into the Object[] of a template.
     */
    public static final Boolean TRUE = Boolean.TRUE;
    public static final Boolean FALSE = Boolean.FALSE;

    protected PKCS11Object() {
    }

    public abstract PKCS11Session getSession();

    public abstract PKCS11Object copy(long[] types, Object[] values) throws CapiPKCS11Exception;

    public abstract void destroy() throws CapiPKCS11Exception;

    public abstract long size() throws CapiPKCS11Exception;

    public abstract Object getAttributeValue(long type) throws CapiPKCS11Exception;

    public abstract void setAttributeValues(long[] types, Object[] values) throws CapiPKCS11Exception;

    public abstract void setAttributeValue(long type, Object value) throws CapiPKCS11Exception;

    public abstract boolean getBoolAttributeValue(long type) throws CapiPKCS11Exception;

    public abstract int getIntAttributeValue(long type) throws CapiPKCS11Exception;

    public abstract String getStringAttributeValue(long type) throws CapiPKCS11Exception;

    public abstract byte[] getByteArrayAttributeValue(long type) throws CapiPKCS11Exception;

    public abstract Date getDateAttributeValue(long type) throws CapiPKCS11Exception;

    public abstract BigInteger getBigIntegerAttributeValue(long type) throws CapiPKCS11Exception;

    public abstract void setBoolAttributeValue(long type, boolean value) throws CapiPKCS11Exception;

    public abstract void setIntAttributeValue(long type, int value) throws CapiPKCS11Exception;
}
