package it.sellatec.pkcs11.nat;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.win32.StdCallLibrary;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.nat.jna.PINsComplexityStruct;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * Binds vendor-specific PKCS#11 entry points through JNA under two calling conventions (stdcall
 * only on Windows). After initialize() at most one binding remains non-null, and every wrapper method dispatches to
 * stdInternal when it is set, otherwise to internal.
 */
public class ExtraFunctionPointer {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private ExtraFunctionPointerInternal internal;
	private ExtraFunctionPointerStdInternal stdInternal;
	
	
	/**
	 * stdcall binding of the same native symbols. StdCallLibrary only changes how arguments are
	 * passed and the stack is cleaned up, so its method list must stay the same as
	 * ExtraFunctionPointerInternal's, with the widths of Windows, where it is used.
	 */
	public interface ExtraFunctionPointerStdInternal extends StdCallLibrary {

		// CHECKSTYLE:OFF
		int C_Initialize(Pointer pointer);
		
		/**
		 * On Windows CK_ULONG, and so every handle, length and return value, is 32 bits: they are
		 * declared as Java int.
		 */
		int C_SetPIN(int handle, byte[] oldPin, int oldLen, byte[] newPin, int newLen);
		
		int C_InitPIN(int handle, byte[] pin, int len);
		
		int C_InitToken(int slotID, byte[] pin, int pinLen, byte[] label);
		
		int C_GetObjectSize(int handle, int hObject, LongByReference ulSize);
		
		int C_GetTokenParam(int hSession, byte[] pTokenParamName, int ulTokenParamNameLen, byte[] pTokenParamValue, LongByReference pulTokenParamValueLen);
		
		int C_SetTokenParam(int hSession, byte[] pTokenParamName, int ulTokenParamNameLen, byte[] pTokenParamValue, int ulTokenParamValueLen);
		
		int C_InitPIN4(int handle, byte[] oldPin, int oldPinLen, byte[] newPin, int newPinLen);
		
		int C_SetPIN4(int handle, byte[] oldPin, int oldLen, byte[] newPin, int newLen);
		
		/**
		 * Overload of C_InitPIN4 with two extra byte flags. JNA resolves both overloads to the
		 * same native symbol, so the argument count actually passed is chosen by the Java caller.
		 */
		int C_InitPIN4(int handle, byte[] oldPin, int oldPinLen, byte[] newPin, int newPinLen, byte check, byte copy);

		int C_Control(int slotID, int ulCommand, PINsComplexityStruct pxStruct, IntByReference pulBufferLen);
		
		int C_Control(int slotID, int ulCommand, byte[] pxStruct, IntByReference pulBufferLen);
		
		/**
		 * Takes a reader name instead of a slot ID. JNA marshals the String as a
		 * NUL-terminated C string using the platform default encoding.
		 */
		int C_Control2(String lpReaderName, int ulCommand, byte[] pxStruct, IntByReference pulBufferLen);
		// CHECKSTYLE:ON
		
	}

	/**
	 * Default (cdecl) binding, used when the stdcall call in initialize() throws.
	 */
	public interface ExtraFunctionPointerInternal extends Library {

		// CHECKSTYLE:OFF
		int C_Initialize(Pointer pointer);
		
		long C_SetPIN(long handle, byte[] oldPin, long oldLen, byte[] newPin, long newLen);
		
		long C_InitPIN(long handle, byte[] pin, long len);
		
		long C_InitToken(long slotID, byte[] pin, long pinLen, byte[] label);
		
		long C_GetObjectSize(long handle, long hObject, LongByReference ulSize);
		
		long C_GetTokenParam(long hSession, byte[] pTokenParamName, long ulTokenParamNameLen, byte[] pTokenParamValue, LongByReference pulTokenParamValueLen);
		
		long C_SetTokenParam(long hSession, byte[] pTokenParamName, long ulTokenParamNameLen, byte[] pTokenParamValue, long ulTokenParamValueLen);
		
		long C_InitPIN4(long handle, byte[] oldPin, long oldPinLen, byte[] newPin, long newPinLen);
		
		long C_SetPIN4(long handle, byte[] oldPin, long oldLen, byte[] newPin, long newLen);
		
		long C_InitPIN4(long handle, byte[] oldPin, long oldPinLen, byte[] newPin, long newPinLen, byte check, byte copy);

		int C_Control(long slotID, long ulCommand, PINsComplexityStruct pxStruct, IntByReference pulBufferLen);
		
		int C_Control(long slotID, long ulCommand, byte[] pxStruct, IntByReference pulBufferLen);
		
		int C_Control2(String lpReaderName, long ulCommand, byte[] pxStruct, IntByReference pulBufferLen);
		// CHECKSTYLE:ON
		
	}
	
	/**
	 * Both bindings are loaded eagerly, so a library that cannot be loaded fails here, before
	 * initialize() is reached. The stdcall binding is loaded only on Windows, the one platform
	 * where JNA can call it.
	 */
	public ExtraFunctionPointer(String lib) {
		if (Platform.isWindows())
			this.stdInternal = Native.load(lib, ExtraFunctionPointerStdInternal.class);
		this.internal = Native.load(lib, ExtraFunctionPointerInternal.class);
	}
	
	/**
	 * Chooses the calling convention by trial. If C_Initialize succeeds through stdcall, the cdecl
	 * binding is dropped; if it throws, the stdcall binding is dropped and cdecl is tried. The initArgs
	 * argument is ignored and null is always passed.
	 */
	final int initialize(Pointer initArgs) throws CapiPKCS11Exception {
		
		int rv;
		
		try {
			
			// An rv other than 0 does not trigger the fallback. Only a thrown Throwable does, so
			// stdcall stays selected even when C_Initialize reports an error code.
			rv = this.stdInternal.C_Initialize(null);
			this.internal = null;
			
		} catch (Throwable e) {
			
			this.stdInternal = null;
			ExtraFunctionPointer.logger.debug("Error initializing ExtraFunctionPointer stdcall, try with default");
			ExtraFunctionPointer.logger.debug(e.getMessage());
			
			// An exception thrown here is not caught. In that case both bindings are left
			// unusable: stdInternal is null and internal is whatever failed.
			rv = this.internal.C_Initialize(null);
			
		}
		
		// Any non-zero return value, including "already initialized", becomes a
		// CapiPKCS11Exception carrying that code.
		if (rv != 0) {
			throw new CapiPKCS11Exception(rv);
		}
		
		return 0;
	}
	
	/**
	 * Calling this before initialize() uses stdcall on Windows, because both bindings are still
	 * non-null at that point.
	 */
	final long setPIN(long handle, byte[] oldPin, long oldLen, byte[] newPin, long newLen) {
		return (this.stdInternal != null ? this.stdInternal.C_SetPIN((int) handle, oldPin, (int) oldLen, newPin, (int) newLen) 
				: this.internal.C_SetPIN(handle, oldPin, oldLen, newPin, newLen));
	}
	
	final long initPIN(long handle, byte[] pin, long len) {
		return (this.stdInternal != null ? this.stdInternal.C_InitPIN((int) handle, pin, (int) len) : this.internal.C_InitPIN(handle, pin, len));
	}
	
	final long initToken(long slotID, byte[] pin, long pinLen, byte[] label) {
		return (this.stdInternal != null ? this.stdInternal.C_InitToken((int) slotID, pin, (int) pinLen, label) : this.internal.C_InitToken(slotID, pin, pinLen, label));
	}
	
	final long getObjectSize(long handle, long hObject, LongByReference ulSize) {
		return (this.stdInternal != null ? this.stdInternal.C_GetObjectSize((int) handle, (int) hObject, ulSize) : this.internal.C_GetObjectSize(handle, hObject, ulSize));
	}
	
	final long getTokenParam(long hSession, byte[] pTokenParamName, long ulTokenParamNameLen, byte[] pTokenParamValue, LongByReference pulTokenParamValueLen) {
		return (this.stdInternal != null ? this.stdInternal.C_GetTokenParam((int) hSession, pTokenParamName, (int) ulTokenParamNameLen, pTokenParamValue, pulTokenParamValueLen) 
				: this.internal.C_GetTokenParam(hSession, pTokenParamName, ulTokenParamNameLen, pTokenParamValue, pulTokenParamValueLen));
	}
	
	final long setTokenParam(long hSession, byte[] pTokenParamName, long ulTokenParamNameLen, byte[] pTokenParamValue, long ulTokenParamValueLen) {
		return (this.stdInternal != null ? this.stdInternal.C_SetTokenParam((int) hSession, pTokenParamName, (int) ulTokenParamNameLen, pTokenParamValue, (int) ulTokenParamValueLen) 
				: this.internal.C_SetTokenParam(hSession, pTokenParamName, ulTokenParamNameLen, pTokenParamValue, ulTokenParamValueLen));
	}
	
	final long initPIN4(long handle, byte[] oldPin, long oldPinLen, byte[] newPin, long newPinLen) {
		return (this.stdInternal != null ? this.stdInternal.C_InitPIN4((int) handle, oldPin, (int) oldPinLen, newPin, (int) newPinLen) : this.internal.C_InitPIN4(handle, oldPin, oldPinLen, newPin, newPinLen));
	}
	
	final long setPIN4(long handle, byte[] oldPin, long oldLen, byte[] newPin, long newLen) {
		return (this.stdInternal != null ? this.stdInternal.C_SetPIN4((int) handle, oldPin, (int) oldLen, newPin, (int) newLen) 
				: this.internal.C_SetPIN4(handle, oldPin, oldLen, newPin, newLen));
	}
	
	final long initPIN4WithFlags(long handle, byte[] oldPin, long oldPinLen, byte[] newPin, long newPinLen, byte check, byte copy) {
		return (this.stdInternal != null ? this.stdInternal.C_InitPIN4((int) handle, oldPin, (int) oldPinLen, newPin, (int) newPinLen, check, copy) 
				: this.internal.C_InitPIN4(handle, oldPin, oldPinLen, newPin, newPinLen, check, copy));
	}
	
	/**
	 * The struct overload lets JNA pass a pointer to the struct memory, which JNA syncs with the
	 * Java fields around the call.
	 */
	final int controlWithStruct(long slotID, long ulCommand, PINsComplexityStruct pxStruct, IntByReference pulBufferLen) {
		return (this.stdInternal != null ? this.stdInternal.C_Control((int) slotID, (int) ulCommand, pxStruct, pulBufferLen) 
				: this.internal.C_Control(slotID, ulCommand, pxStruct, pulBufferLen));
	}
	
	final int control(long slotID, long ulCommand, byte[] pxStruct, IntByReference pulBufferLen) {
		return (this.stdInternal != null ? this.stdInternal.C_Control((int) slotID, (int) ulCommand, pxStruct, pulBufferLen) : 
				this.internal.C_Control(slotID, ulCommand, pxStruct, pulBufferLen));
	}

	final int controlByName(String lpReaderName, long ulCommand, byte[] pxStruct, IntByReference pulBufferLen) {
		return (this.stdInternal != null ? this.stdInternal.C_Control2(lpReaderName, (int) ulCommand, pxStruct, pulBufferLen) :
				this.internal.C_Control2(lpReaderName, ulCommand, pxStruct, pulBufferLen));
	}

}
