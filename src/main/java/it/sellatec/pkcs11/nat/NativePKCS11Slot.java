/*
 * Represents one slot of a natively loaded PKCS#11 module and passes slot-level operations on to
 * it. The constructor reads the slot information once and caches it, while token and mechanism
 * queries reach the module on every call. Standard calls go through the module's wrapper, and any
 * exception they throw is rewrapped as a CapiPKCS11Exception. Token initialisation and the control
 * calls go through the module's extra function pointer, and a failing return code from them
 * becomes an exception carrying that code. Sessions opened here are kept in a list so they can be
 * closed together.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.ptr.IntByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Notifyable;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.sellatec.pkcs11.nat.jna.PINsComplexityStruct;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import sun.security.pkcs11.wrapper.CK_NOTIFY;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class NativePKCS11Slot extends PKCS11Slot {
	private static int instanceCount = 0;
	protected NativePKCS11 pkcs11;
	protected long slotID;
	private final PKCS11SlotInfo slotInfo;
	/**
	 * Sessions that opened successfully through openSession, in opening order; closeAllSessions
	 * empties it.
	 */
	private final List<PKCS11Session> sessions;

	protected NativePKCS11Slot(NativePKCS11 pkcs11, long id) throws CapiPKCS11Exception {
		this.sessions = new ArrayList<>();
		
		try {
			this.pkcs11 = pkcs11;
			this.slotID = id;
			// The slot is queried only here, so getInfo keeps returning this snapshot even if the
			// slot's flags change later. Char fields are converted as returned, so any blank
			// padding stays in the strings.
			CK_SLOT_INFO result = this.pkcs11.getWrapper().C_GetSlotInfo(id);
			this.slotInfo = new PKCS11SlotInfo(
					new String(result.slotDescription), 
					new String(result.manufacturerID), 
					result.flags, 
					result.hardwareVersion, 
					result.firmwareVersion);
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);		
		}
	}

	final NativePKCS11 getPkcs11() {
		return pkcs11;
	}

	public long getNativeID() {
		return this.slotID;
	}

	@Override
	public PKCS11SlotInfo getInfo() throws CapiPKCS11Exception {
		return this.slotInfo;
	}

	@Override
	public PKCS11TokenInfo getTokenInfo() throws CapiPKCS11Exception {
		try {
			// Each call reaches the module, so getTokenSN also costs a full token-info query.
			CK_TOKEN_INFO ti = this.pkcs11.getWrapper().C_GetTokenInfo(slotID);
			return new PKCS11TokenInfo(
					new String(ti.label), 
					new String(ti.manufacturerID), 
					new String(ti.model), 
					new String(ti.serialNumber), 
					ti.flags, 
					ti.ulMaxSessionCount, 
					ti.ulSessionCount, 
					ti.ulMaxRwSessionCount, 
					ti.ulRwSessionCount, 
					ti.ulMaxPinLen, 
					ti.ulMinPinLen, 
					ti.ulTotalPublicMemory, 
					ti.ulFreePublicMemory, 
					ti.ulTotalPrivateMemory, 
					ti.ulFreePrivateMemory, 
					ti.hardwareVersion, 
					ti.firmwareVersion, 
					new String(ti.utcTime));		
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);		
		}
	}

	@Override
	public String getTokenSN() throws CapiPKCS11Exception {
		return this.getTokenInfo().serialNumber();
	}

	@Override
	public long[] getMechanismList() throws CapiPKCS11Exception {
		try {
			return this.pkcs11.getWrapper().C_GetMechanismList(slotID);		
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);		
		}
	}

	@Override
	public PKCS11MechanismInfo getMechanismInfo(long mechanism) throws CapiPKCS11Exception {
		try {
			CK_MECHANISM_INFO result = this.pkcs11.getWrapper().C_GetMechanismInfo(slotID, mechanism);
			return new PKCS11MechanismInfo(result.ulMinKeySize, result.ulMaxKeySize, result.flags);
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);		
		}
	}

	@Override
	public void initToken(String soPin, String label) throws CapiPKCS11Exception {
		// The PIN and label are encoded with the platform default charset, and the PIN length is
		// the length of its encoded bytes, not its char count.
		long err;
		// The label is passed as given; PKCS#11 reads 32 bytes, so callers pad it to that width.
		if ((err = this.pkcs11.getExtraFunctionPointer().initToken(this.slotID, soPin.getBytes(), soPin.getBytes().length, label.getBytes())) != 0)
			throw new CapiPKCS11Exception(err);
	}

	@Override
	public PKCS11Session openSession(long flags, PKCS11Notifyable notifyable, Object application) throws CapiPKCS11Exception {
		CK_NOTIFY callback = null;
		
		// The session object is created before the native open so that the callback can capture
		// it; its ID stays -1 until C_OpenSession returns.
		NativePKCS11Session session = new NativePKCS11Session(this, -1L);

		if (notifyable != null) {
			callback = new CK_NOTIFY() {
				public final void CK_NOTIFY(long hSession, long event, Object application) throws PKCS11Exception {
					// The application value here is the one delivered with the native
					// notification, and it shadows the method parameter.
					notifyable.notify(session, event, application);
				}
			};
		}

		try {		
			long sessionID = this.pkcs11.getWrapper().C_OpenSession(this.slotID, flags, application, callback);
			session.setSessionID(sessionID);					
			// The session is added only once the open succeeds; on failure the placeholder session
			// is dropped and the error is rethrown.
			this.sessions.add(session);
			return session;
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);		
		}

	}

	@Override
	public void closeAllSessions() throws CapiPKCS11Exception {
		// iterate over a copy, since sessions are removed while looping
		for (PKCS11Session session : new ArrayList<>(this.sessions))
		{
			// If close throws, the loop stops, and this session and any not yet visited stay in
			// the list.
			session.close();
			this.sessions.remove(session);
		}
	}

	
	public void setPinRules() throws CapiPKCS11Exception {
		// Only the Athena middleware supports this call; any other module gets
		// FUNCTION_NOT_SUPPORTED before any native call is made.
		if (!pkcs11.isMiddlewareAthena())
			throw new CapiPKCS11Exception(Pkcs11ExceptionUtils.FUNCTION_NOT_SUPPORTED);
		
		PINsComplexityStruct data = new PINsComplexityStruct();
		IntByReference paramBufferLen = new IntByReference();
		paramBufferLen.setValue(152);
		
		long ret = 0;
			
		// Control id 0 is sent with the struct as constructed, since nothing is set on it here.
		if ((ret = this.pkcs11.getExtraFunctionPointer().controlWithStruct(this.slotID, 0L, data, paramBufferLen)) != Pkcs11ExceptionUtils.OK) {
			throw new CapiPKCS11Exception(ret);
		}
	}
	
	public void control(long ctlId, byte data[], int len) throws CapiPKCS11Exception {
		// native signature: int control(long, long, byte[], IntByReference)
		IntByReference paramBufferLen = new IntByReference(len);
		
		long ret = 0;
			
		// Any length the native side writes back into paramBufferLen is not read.
		if ((ret = this.pkcs11.getExtraFunctionPointer().control(this.slotID, ctlId, data, paramBufferLen)) != Pkcs11ExceptionUtils.OK) {
			throw new CapiPKCS11Exception(ret);
		}
	}
	
	public void control2(String readerName, int ctlId, byte data[], int len) throws CapiPKCS11Exception {
		// native signature: int controlByName(String, long, byte[], IntByReference)
		IntByReference paramBufferLen = new IntByReference(len);
		
		long ret = 0;
			
		// The reader is addressed by name rather than by this slot's ID, so slotID plays no part;
		// the int control id widens to long.
		if ((ret = this.pkcs11.getExtraFunctionPointer().controlByName(readerName, ctlId, data, paramBufferLen)) != Pkcs11ExceptionUtils.OK) {
			throw new CapiPKCS11Exception(ret);
		}
	}
}
