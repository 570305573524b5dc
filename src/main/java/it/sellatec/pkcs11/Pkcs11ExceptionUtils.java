package it.sellatec.pkcs11;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * This class holds the PKCS#11 return-code constants and translates them into CapiException
 * errors.
 */
public class Pkcs11ExceptionUtils {
  
  // Vendor-specific codes, indexed from VENDOR_DEFINED + 0x200
  private static final String[] vendorMessages = {
    "AS_VENDOR_NET_ERR",                    // 0x80000200
    "AS_VENDOR_NET_UNK",                    // 0x80000201
    "AS_VENDOR_NET_CONN",                   // 0x80000202
    "AS_VENDOR_NET_RCV",                    // 0x80000203
    "AS_VENDOR_NET_SND",                    // 0x80000204
    "AS_VENDOR_NET_NOSOCK",                 // 0x80000205
    "AS_VENDOR_NET_ARGS",                   // 0x80000206
    "AS_VENDOR_NET_LIB",                    // 0x80000207
    "AS_VENDOR_NET_MEM",                    // 0x80000208
    "AS_VENDOR_NET_MSGS",                   // 0x80000209
    "AS_VENDOR_NET_TIMEOUT",                // 0x8000020A
    "AS_VENDOR_NET_WND",                    // 0x8000020B
    "AS_VENDOR_NET_AGAIN",                  // 0x8000020C
    "AS_VENDOR_NET_QUIT",                   // 0x8000020D
    "AS_VENDOR_NO_SERVER",                  // 0x8000020E
    "AS_VENDOR_NO_CARD_FOUND",              // 0x8000020F
    "AS_VENDOR_REMOTE_CALL_ERROR",          // 0x80000210
    null,                                   // 0x80000211
    null,                                   // 0x80000212
    "AS_VENDOR_INVALID_MAC",                // 0x80000213
    "AS_VENDOR_NO_MAC_KEY"                  // 0x80000214
  };

  public static final int OK = 0x00000000;                                  // Function has completed successfully
  public static final int CANCEL = 0x00000001;                               // Function should be canceled
  public static final int HOST_MEMORY = 0x00000002;                         // Not enough memory on host
  public static final int SLOT_ID_INVALID = 0x00000003;                     // Slot ID is invalid
  public static final int GENERAL_ERROR = 0x00000005;                       // Unrecoverable error
  public static final int FUNCTION_FAILED = 0x00000006;                     // The requested function could not be performed
  public static final int ARGUMENTS_BAD = 0x00000007;                       // Supplied arguments not appropriate
  public static final int NO_EVENT = 0x00000008;                            // No new events available
  public static final int NEED_TO_CREATE_THREADS = 0x00000009;              // Native thread support required
  public static final int CANT_LOCK = 0x0000000A;                           // Locking not available
  
  public static final int ATTRIBUTE_READ_ONLY = 0x00000010;                 // Attribute is read-only
  public static final int ATTRIBUTE_SENSITIVE = 0x00000011;                 // Attribute is sensitive and cannot be revealed
  public static final int ATTRIBUTE_TYPE_INVALID = 0x00000012;              // Attribute type is invalid
  public static final int ATTRIBUTE_VALUE_INVALID = 0x00000013;             // Attribute value is invalid
  
  public static final int DATA_INVALID = 0x00000020;                        // Data is invalid
  public static final int DATA_LEN_RANGE = 0x00000021;                      // Invalid data length
  public static final int DEVICE_ERROR = 0x00000030;                        // Device error
  public static final int DEVICE_MEMORY = 0x00000031;                       // Not enough memory on device
  public static final int DEVICE_REMOVED = 0x00000032;                      // Device has been removed
  
  public static final int ENCRYPTED_DATA_INVALID = 0x00000040;              // Encrypted data is invalid
  public static final int ENCRYPTED_DATA_LEN_RANGE = 0x00000041;            // Encrypted data length is out of range
  public static final int FUNCTION_CANCELED = 0x00000050;                   // Function has been canceled
  public static final int FUNCTION_NOT_PARALLEL = 0x00000051;               // No function is executing in parallel
  public static final int FUNCTION_PARALLEL = 0x00000052;                   // Function is executing in parallel
  public static final int FUNCTION_NOT_SUPPORTED = 0x00000054;              // The requested function is not supported
  
  public static final int KEY_HANDLE_INVALID = 0x00000060;                  // Key handle is invalid
  public static final int KEY_SIZE_RANGE = 0x00000062;                      // Key size is out of range
  public static final int KEY_TYPE_INCONSISTENT = 0x00000063;               // Key type is inconsistent with mechanism
  public static final int KEY_NOT_NEEDED = 0x00000064;                      // Key not needed, extraneous key supplied
  public static final int KEY_CHANGED = 0x00000065;                         // Key has been changed
  public static final int KEY_NEEDED = 0x00000066;                          // Key needed, no key supplied
  public static final int KEY_INDIGESTIBLE = 0x00000067;                    // The value of the specified key cannot be digested
  public static final int KEY_FUNCTION_NOT_PERMITTED = 0x00000068;          // Function not permitted for this key
  public static final int KEY_NOT_WRAPPABLE = 0x00000069;                   // Key cannot be wrapped
  public static final int KEY_UNEXTRACTABLE = 0x0000006A;                   // Key is unextractable
  
  public static final int MECHANISM_INVALID = 0x00000070;                   // Mechanism invalid
  public static final int MECHANISM_PARAM_INVALID = 0x00000071;             // Mechanism parameter is invalid
  
  public static final int OBJECT_HANDLE_INVALID = 0x00000082;               // Object handle is invalid
  public static final int OPERATION_ACTIVE = 0x00000090;                    // Another operation is already active
  public static final int OPERATION_NOT_INITIALIZED = 0x00000091;           // Operation has not been initialized
  
  public static final int PIN_INCORRECT = 0x000000A0;                       // Pin is incorrect
  public static final int PIN_INVALID = 0x000000A1;                         // New PIN cotains invalid characters
  public static final int PIN_LEN_RANGE = 0x000000A2;                       // New PIN length is out of range
  public static final int PIN_EXPIRED = 0x000000A3;                         // Pin has expired
  public static final int PIN_LOCKED = 0x000000A4;                          // Pin is locked
  
  public static final int SESSION_CLOSED = 0x000000B0;                      // Session has been closed
  public static final int SESSION_COUNT = 0x000000B1;                       // Session limits have been reached
  public static final int SESSION_EXCLUSIVE_EXISTS = 0x000000B2;            // An exclusive session already exists
  public static final int SESSION_HANDLE_INVALID = 0x000000B3;              // Session handle is invalid
  public static final int SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;      // Parallel execution is not supported
  public static final int SESSION_READ_ONLY = 0x000000B5;                   // Session is read-only
  public static final int SESSION_EXISTS = 0x000000B6;                      // A session with the token is already open
  public static final int SESSION_READ_ONLY_EXISTS = 0x000000B7;            // A read-only session already exists and the SO cannot be logged in
  public static final int SESSION_READ_WRITE_SO_EXISTS = 0x000000B8;        // A read/write SO session already exists and the SO cannot be logged in
  
  public static final int SIGNATURE_INVALID = 0x000000C0;                   // Signature is invalid
  public static final int SIGNATURE_LEN_RANGE = 0x000000C1;                 // Signature length is out of range
  public static final int TEMPLATE_INCOMPLETE = 0x000000D0;                 // Template is incomplete
  public static final int TEMPLATE_INCONSISTENT = 0x000000D1;               // Template is inconsistent
  public static final int TOKEN_NOT_PRESENT = 0x000000E0;                   // Slot does not contain a token
  public static final int TOKEN_NOT_RECOGNIZED = 0x000000E1;                // The token was not recognized
  public static final int TOKEN_WRITE_PROTECTED = 0x000000E2;               // Token is write-protected
  
  public static final int UNWRAPPING_KEY_HANDLE_INVALID = 0x000000F0;       // Unwrapping key handle is invalid
  public static final int UNWRAPPING_KEY_SIZE_RANGE = 0x000000F1;           // Unwrapping key size is out of range
  public static final int UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2;    // Unwrapping key is inconsistent with mechanism
  
  public static final int USER_ALREADY_LOGGED_IN = 0x00000100;              // A user is already logged in
  public static final int USER_NOT_LOGGED_IN = 0x00000101;                  // A user is not logged in
  public static final int USER_PIN_NOT_INITIALIZED = 0x00000102;            // The user's PIN has not been initialized
  public static final int USER_TYPE_INVALID = 0x00000103;                   // User type is invalid
  public static final int USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104;      // Another user is already logged in
  public static final int USER_TOO_MANY_TYPES = 0x00000105;                 // Too many users logged in
  
  public static final int WRAPPED_KEY_INVALID = 0x00000110;                 // Wrapped key is invalid
  public static final int WRAPPED_KEY_LEN_RANGE = 0x00000112;               // Wrapped key length is out of range
  public static final int WRAPPING_KEY_HANDLE_INVALID = 0x00000113;         // Wrapping key handle is invalid
  public static final int WRAPPING_KEY_SIZE_RANGE = 0x00000114;             // Wrapping key size is invalid
  public static final int WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115;      // Wrapping key type is inconsistent with mechanism
  
  public static final int RANDOM_SEED_NOT_SUPPORTED = 0x00000120;          // Random number generator does not accept seeding
  public static final int RANDOM_NO_RNG = 0x00000121;                       // The token does not have a random number generator
  
  public static final int INSERTION_CALLBACK_SET = 0x00000140;              // Insertion_CALLBACK_SET
  public static final int INSERTION_CALLBACK_NOT_SUPPORTED = 0x00000141;    // The slot does not support token insertion callbacks
  
  public static final int BUFFER_TOO_SMALL = 0x00000150;                    // Buffer too small
  public static final int SAVED_STATE_INVALID = 0x00000160;                 // The saved operations state is invalid and cannot be restored
  public static final int INFORMATION_SENSITIVE = 0x00000170;               // The requested information is sensitive and cannot be revealed
  public static final int STATE_UNSAVEABLE = 0x00000180;                    // The operations state cannot be saved
  
  public static final int CRYPTOKI_NOT_INITIALIZED = 0x00000190;            // Cryptoki is not yet initialized
  public static final int CRYPTOKI_ALREADY_INITIALIZED = 0x00000191;        // Cryptoki is already initialized
  
  public static final int MUTEX_BAD = 0x000001A0;                           // Mutex object is bad
  public static final int MUTEX_NOT_LOCKED = 0x000001A1;                    // Mutex is not locked
  
  /**
   * Codes at or above this value are vendor defined. As an int it is negative, because the top bit
   * is set.
   */
  public static final int VENDOR_DEFINED = 0x80000000;                      // First vendor defined return code
  
  static {
  // Order here follows the ascending code list above, not the code values, since the codes have
  // gaps.
  String[] messages = {
    "Function has completed successfully",     // 0x00000000
    "Function should be canceled",            // 0x00000001
    "Not enough memory on host",              // 0x00000002
    "Slot ID is invalid",                     // 0x00000003
    "Unrecoverable error",                    // 0x00000005
    "The requested function could not be performed", // 0x00000006
    "Supplied arguments not appropriate",     // 0x00000007
    "No new events available",                // 0x00000008
    "Native thread support required",         // 0x00000009
    "Locking not available",                  // 0x0000000a
    "Attribute is read-only",                 // 0x00000010
    "Attribute is sensitive and cannot be revealed", // 0x00000011
    "Attribute type is invalid",              // 0x00000012
    "Attribute value is invalid",             // 0x00000013
    "Data is invalid",                        // 0x00000020
    "Invalid data length",                    // 0x00000021
    "Device error",                           // 0x00000030
    "Not enough memory on device",            // 0x00000031
    "Device has been removed",
    "Encrypted data is invalid", 
    "Encrypted data length is out of range",
    "Function has been canceled", 
    "No function is executing in parallel",
    "Function is executing in parallel",
    "The requested function is not supported", 
    "Key handle is invalid", 
    "Key size is out of range",
    "Key type is inconsistent with mechanism", 
    "Key not needed, extraneous key supplied",
    "Key has been changed", 
    "Key needed, no key supplied",
    "The value of the specified key cannot be digested",
    "Function not permitted for this key", 
    "Key cannot be wrapped", 
    "Key is unextractable",
    "Mechanism invalid", 
    "Mechanism parameter is invalid",
    "Object handle is invalid",
    "Another operation is already active",
    "Operation has not been initialized",
    "Pin is incorrect", 
    "New PIN cotains invalid characters",
    "New PIN length is out of range",
    "Pin has expired", 
    "Pin is locked",
    "Session has been closed",
    "Session limits have been reached",
    "An exclusive session already exists",
    "Session handle is invalid",
    "Parallel execution is not supported",
    "Session is read-only",
    "A session with the token is already open",
    "A read-only session already exists and the SO cannot be logged in",
    "A read/write SO session already exists and the SO cannot be logged in",
    "Signature is invalid",
    "Signature length is out of range",
    "Template is incomplete",
    "Template is inconsistent",
    "Slot does not contain a token",
    "The token was not recognized",
    "Token is write-protected",
    "Unwrapping key handle is invalid",
    "Unwrapping key size is out of range",
    "Unwrapping key is inconsistent with mechanism",
    "A user is already logged in",
    "A user is not logged in",
    "The user's PIN has not been initialized",
    "User type is invalid",
    "Another user is already logged in",
    "Too many users logged in",
    "Wrapped key is invalid",
    "Wrapped key length is out of range",
    "Wrapping key handle is invalid",
    "Wrapping key size is invalid",
    "Wrapping key type is inconsistent with mechanism",
    "Random number generator does not accept seeding",
    "The token does not have a random number generator",
    "Insertion_CALLBACK_SET",
    "The slot does not support token insertion callbacks",
    "Buffer too small",
    "The saved operations state is invalid and cannot be restored",
    "The requested information is sensitive and cannot be revealed",
    "The operations state cannot be saved",
    "Cryptoki is not yet initialized",
    "Cryptoki is already initialized",
    "Mutex object is bad",
    "Mutex is not locked"
  };
  }
  
  
  /**
   * This uses the PIN wording and never resolves vendor names, so unknown codes become 10040.
   */
  public static CapiException toCapiException(CapiPKCS11Exception pkcse) {
    return toCapiException(pkcse, false, false);
  }
  
  /**
   * This is like the one-argument form, but lets the caller choose PUK wording for the PIN errors.
   */
  public static CapiException toCapiException(CapiPKCS11Exception pkcse, boolean pukAttempts) {
    return toCapiException(pkcse, pukAttempts, false);
  }
  
  /**
   * This maps a PKCS#11 return code to a CapiException message and code. Codes not listed fall to
   * the default branch.
   */
  public static CapiException toCapiException(CapiPKCS11Exception pkcse, boolean pukAttempts, boolean appendCode) {
    String errorMessage;
    long errorCode;
    
    // The native code is narrowed to int so it can be switched on against these int constants.
    // Vendor codes with the top bit set therefore become negative ints here.
    switch ((int) pkcse.getErrorCode()) {
    case PIN_INCORRECT:
      // The same PKCS#11 PIN codes serve both PIN and PUK attempts. Only the caller's pukAttempts
      // flag tells them apart, giving a distinct message and code for each.
      errorMessage = pukAttempts ? "Wrong PUK" : "Wrong PIN";
      errorCode = pukAttempts ? 2005 : 2001;
      break;
    case PIN_EXPIRED:
      errorMessage = pukAttempts ? "Expired PUK" : "Expired PIN";
      errorCode = pukAttempts ? 2010 : 2007;
      break;
    case PIN_LOCKED:
      errorMessage = pukAttempts ? "Locked PUK" : "Locked PIN";
      errorCode = pukAttempts ? 2008 : 2003;
      break;
    case PIN_INVALID:
    // A bad character and a bad length are both reported as the same invalid PIN or PUK.
    case PIN_LEN_RANGE:
      errorMessage = pukAttempts ? "Invalid PUK" : "Invalid PIN";
      errorCode = pukAttempts ? 2009 : 2006;
      break;
    case CRYPTOKI_NOT_INITIALIZED:
      errorMessage = "Library not initialized";
      errorCode = 10003;
      break;
    case CRYPTOKI_ALREADY_INITIALIZED:
    // An already-open session is reported with the same message and code as an already-initialized
    // library.
    case SESSION_EXISTS:
      errorMessage = "Library already init";
      errorCode = 10002;
      break;
    case USER_NOT_LOGGED_IN:
    // A closed session or a stale session handle is reported as not logged in.
    case SESSION_CLOSED:
    case SESSION_HANDLE_INVALID:
      errorMessage = "User not logged in";
      errorCode = 10013;
      break;
    case USER_PIN_NOT_INITIALIZED:
      errorMessage = "Token is not initialized";
      errorCode = 10010;
      break;
    case USER_ALREADY_LOGGED_IN:
    case USER_ANOTHER_ALREADY_LOGGED_IN:
    case USER_TYPE_INVALID:
    case USER_TOO_MANY_TYPES:
    // Hitting the session limit is reported together with the user-state errors as a login
    // failure.
    case SESSION_COUNT:
      errorMessage = "cannot login";
      errorCode = 11014;
      break;
    case ATTRIBUTE_SENSITIVE:
      errorMessage = "Cannot read private data";
      errorCode = 11011;
      break;
    case ATTRIBUTE_READ_ONLY:
      errorMessage = "Cannot modify label";
      errorCode = 11010;
      break;
    case TOKEN_NOT_PRESENT:
      errorMessage = "Token not inserted";
      errorCode = 10011;
      break;
    case TOKEN_NOT_RECOGNIZED:
    // A write-protected token is reported with the same code as an unrecognized one.
    case TOKEN_WRITE_PROTECTED:
      errorMessage = "Token is not valid";
      errorCode = 11004;
      break;
    case DEVICE_MEMORY:
      errorMessage = "No space on device";
      errorCode = 10030;
      break;
    case DEVICE_REMOVED:
      errorMessage = "Token removed";
      errorCode = 10012;
      break;
    case DEVICE_ERROR:
      errorMessage = "Problem on device";
      errorCode = 11001;
      break;
    case GENERAL_ERROR:
      errorMessage = "General error on Token";
      errorCode = 10040;
      break;
    case KEY_FUNCTION_NOT_PERMITTED:
      errorMessage = "Function not permitted for this type of key";
      errorCode = 10038;
      break;
    case DATA_INVALID:
      errorMessage = "Data is Invalid";
      // This shares code 10038 with KEY_FUNCTION_NOT_PERMITTED but has its own message.
      errorCode = 10038;
      break;
    case MECHANISM_INVALID:
    case MECHANISM_PARAM_INVALID:
      errorMessage = "Unsupported mechanism";
      errorCode = 11013;
      break;
    case KEY_SIZE_RANGE:
      errorMessage = "Unsupported key size";
      errorCode = 10031;
      break;
    case FUNCTION_NOT_SUPPORTED:
      errorMessage = "Function not supported";
      errorCode = 11002;
      break;
    case KEY_NOT_WRAPPABLE:
    case KEY_UNEXTRACTABLE:
      errorMessage = "Cannot extract key";
      errorCode = 11012;
      break;
    case INFORMATION_SENSITIVE:
      // This gives the same message and code as ATTRIBUTE_SENSITIVE.
      errorMessage = "Cannot read private data";
      errorCode = 11011;
      break;
    case SLOT_ID_INVALID:
      errorMessage = "Invalid slot";
      errorCode = 11003;
      break;
    default:
      // Vendor names are looked up only when appendCode is set. Otherwise every unlisted code,
      // vendor ones included, becomes the generic 10040.
      if(appendCode) {
        // Both operands are ints, so the subtraction wraps to give a small index into
        // vendorMessages. For example, code 0x80000203 minus 0x80000200 gives 3, which is
        // "AS_VENDOR_NET_SND". Codes below the vendor range come out negative and fail the bounds
        // check below.
        int pos = (int) pkcse.getErrorCode() - (VENDOR_DEFINED + 0x200);
        // All three guards are needed. A negative pos, a pos past the table end, or one of the
        // null gaps at 0x80000211 and 0x80000212 all fall through to the generic token error.
        if(pos >= 0 && pos < vendorMessages.length && vendorMessages[pos] != null) {
          errorMessage = vendorMessages[pos];
          // A vendor hit keeps the raw PKCS#11 code as the error code, not one of the 1xxxx or
          // 2xxx codes. After the cast to int in the return, it is a negative number.
          errorCode = pkcse.getErrorCode();
          break;
        }
      }
      // This is the fallback for every unmapped code, and GENERAL_ERROR maps to the same pair.
      errorMessage = "General error on Token";
      errorCode = 10040;
      break;
   }
 
    // Every path assigns both locals before reaching this line. The long code is narrowed to int
    // for CapiException.
    return new CapiException(errorMessage, (int)errorCode);
  }
  
}
