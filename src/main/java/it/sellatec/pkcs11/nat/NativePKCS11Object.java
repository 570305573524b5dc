/*
 * Represents one object handle inside a NativePKCS11Session and forwards each operation to the
 * session's NativePKCS11. Copy, destroy and attribute get/set go through the JNI wrapper, and size
 * goes through the JNA ExtraFunctionPointer. Wrapper exceptions are rethrown as
 * CapiPKCS11Exception carrying the original message. The typed getters cast the raw Object that
 * getAttributeValue returns.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.ptr.LongByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_DATE;

public class NativePKCS11Object extends PKCS11Object {

	protected NativePKCS11Session session; 
	protected long objectID;
	
	protected NativePKCS11Object(NativePKCS11Session session, long objectID) {
		
		this.session = session;
		this.objectID = objectID;
	}

	@Override
	public PKCS11Session getSession() {
		return this.session;
	}

	@Override
	public PKCS11Object copy(long[] types, Object[] values) throws CapiPKCS11Exception {
		
		try {
			
			// Types and values are paired by index. If values is shorter than types, the resulting
			// index exception is caught below and rethrown as CapiPKCS11Exception. Extra values
			// are ignored.
			CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[types.length];
			for (int i = 0; i < types.length; i++) {
				
				attributes[i] = new CK_ATTRIBUTE(types[i], values[i]);
			}
			
			// The copy gets a new handle from the token but shares this object's session, so it
			// stays valid only as long as that session does.
			long copyID = this.session.getNativePKCS11().getWrapper().C_CopyObject(this.session.sessionID, this.objectID, attributes);
			return new NativePKCS11Object(this.session, copyID);
			
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public void destroy() throws CapiPKCS11Exception {
		
		try {
			
			this.session.getNativePKCS11().getWrapper().C_DestroyObject(this.session.sessionID, this.objectID);
			
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public long size() throws CapiPKCS11Exception {
		
		LongByReference size = new LongByReference();
		// Goes through the JNA binding, where handles are narrowed to int under stdcall. A
		// non-zero return code is thrown, so the size is read only on success.
		long rv = this.session.getNativePKCS11().getExtraFunctionPointer().getObjectSize(this.session.sessionID, this.objectID, size);
		if (rv != 0) {
			throw new CapiPKCS11Exception(rv);
		}
		
		return size.getValue();
	}

	@Override
	public Object getAttributeValue(long type) throws CapiPKCS11Exception {
		
		// CHECKSTYLE:OFF
		try {
			// Only the type is set. The wrapper fills pValue, whose Java class depends on the
			// attribute, and the typed getters below rely on that class.
			CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[1];
			attributes[0] = new CK_ATTRIBUTE();
			attributes[0].type = type;

			this.session.getNativePKCS11().getWrapper().C_GetAttributeValue(this.session.sessionID, this.objectID, attributes);
			return attributes[0].pValue;
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
		// CHECKSTYLE:ON
	}

	@Override
	public void setAttributeValues(long[] types, Object[] values) throws CapiPKCS11Exception {
		
		try {
			
			CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[types.length];
			for (int i = 0; i < types.length; i++) {
				
				attributes[i] = new CK_ATTRIBUTE(types[i], values[i]);
			}
			
			this.session.getNativePKCS11().getWrapper().C_SetAttributeValue(this.session.sessionID, this.objectID, attributes);
			
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public void setAttributeValue(long type, Object value) throws CapiPKCS11Exception {
		
		try {
			
			CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[1];
			attributes[0] = new CK_ATTRIBUTE(type, value);
			this.session.getNativePKCS11().getWrapper().C_SetAttributeValue(this.session.sessionID, this.objectID, attributes);
			
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public boolean getBoolAttributeValue(long type) throws CapiPKCS11Exception {
		// These casts sit outside any try block, so a value of another class raises
		// ClassCastException rather than CapiPKCS11Exception.
		return (Boolean) this.getAttributeValue(type);
	}

	@Override
	public int getIntAttributeValue(long type) throws CapiPKCS11Exception {
		// Narrowing keeps only the low 32 bits; for example, 0x100000001L becomes 1.
		return ((Long) this.getAttributeValue(type)).intValue();
	}

	@Override
	public String getStringAttributeValue(long type) throws CapiPKCS11Exception {
		return new String((char[]) this.getAttributeValue(type));
	}

	@Override
	public byte[] getByteArrayAttributeValue(long type) throws CapiPKCS11Exception {
		return (byte[]) this.getAttributeValue(type);
	}

	@Override
	public Date getDateAttributeValue(long type) throws CapiPKCS11Exception {
		// The wrapper gives its own CK_DATE (year, month and day as digits), or null for an empty date.
		CK_DATE date = (CK_DATE) this.getAttributeValue(type);
		try {
			// The year, month and day digits are joined into one eight-digit yyyyMMdd string.
			// SimpleDateFormat is lenient by default, so out-of-range digits roll over instead of
			// failing.
			return date == null ? null : new SimpleDateFormat("yyyyMMdd").parse(new String(date.year) + new String(date.month) + new String(date.day));
		} catch (ParseException e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public BigInteger getBigIntegerAttributeValue(long type) throws CapiPKCS11Exception {
		
		// CHECKSTYLE:OFF
		byte[] value = (byte[]) this.getAttributeValue(type);
		// A leading zero byte makes BigInteger read the big-endian bytes as unsigned: {0xFF} alone
		// would give -1, while {0x00, 0xFF} gives 255.
		byte[] positive = new byte[value.length + 1];
		positive[0] = 0;
		
		for (int i = 0; i < value.length; i++) {
			
			positive[i + 1] = value[i];
		}
		// CHECKSTYLE:ON
		return new BigInteger(positive);
	}

	@Override
	public void setBoolAttributeValue(long type, boolean value) throws CapiPKCS11Exception {
		
		this.setAttributeValue(type, value);
	}

	@Override
	public void setIntAttributeValue(long type, int value) throws CapiPKCS11Exception {
		
		// The int is autoboxed to Integer and handed to CK_ATTRIBUTE as is.
		this.setAttributeValue(type, value);
	}

}
