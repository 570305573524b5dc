/*
 * A JNA mapping of a native structure of PIN, admin PIN, DS PIN and DS PUK policy settings. The
 * FieldOrder list fixes the native memory layout and ByReference makes JNA pass it as a pointer.
 * The constructor fills in a set of defaults, and every field it leaves alone keeps Java's zero.
 * JNA copies the fields into native memory when the structure is written or passed to a native
 * call.
 */
package it.sellatec.pkcs11.nat.jna;

import com.sun.jna.Structure;

/**
 * The order must match the native member order exactly, and each entry must name a public field of
 * this class; JNA works out the offsets and padding from this list and the field types.
 */
@Structure.FieldOrder({
	"version", "userIsBiometric", "maxChars", "minChars", "minNum", "minAlphaNumeric", "minNonAlphaNumeric",
	"minLower", "minUpper", "minAlphaBetic", "maxUnblockUser", "maxAttemptsUser", "userMustChange",
	"adminIsChalRes", "maxCharsA", "minCharsA", "minNumA", "minAlphaNumericA", "minNonAlphaNumericA",
	"minLowerA", "minUpperA", "minAlphaBeticA", "maxAttemptsUserA", "limitDF", "pkcsDirSize",
	"cardType", "deltaInMinutes", "deltaInDays", "startDate", "userPinHistoryCount", "adminPinHistoryCount",
	"allowCardWipe", "imageQuality", "enrollmentPurpose", "maxBioFingers", "generateX931RsaKeys",
	"maxUnblockBio", "userMustChangeAfterUnlock", "occurrence", "sequence", "occurrenceA", "sequenceA",
	"dsSupport", "max1024DSKeys", "max2048DSKeys", "maxCharsDSPIN", "minCharsDSPIN", "minNumDSPIN",
	"minAlphaNumericDSPIN", "minNonAlphaNumericDSPIN", "minLowerDSPIN", "minUpperDSPIN", "minAlphaBeticDSPIN",
	"occurrenceDSPIN", "sequenceDSPIN", "maxUnblockUserDSPIN", "maxAttemptsUserDSPIN", "maxCharsDSPUK",
	"minCharsDSPUK", "minNumDSPUK", "minAlphaNumericDSPUK", "minNonAlphaNumericDSPUK", "minLowerDSPUK",
	"minUpperDSPUK", "minAlphaBeticDSPUK", "occurrenceDSPUK", "sequenceDSPUK", "maxUnblockUserDSPUK",
	"maxAttemptsUserDSPUK", "DSSynchOption", "DSVerificationPolicy", "activationPIN", "activationPINLen",
	"deactivationPIN", "deactivationPINLen"})
public class PINsComplexityStruct extends Structure implements Structure.ByReference {
	 public int version;
	 // Java bytes and shorts are signed, so a byte field holds only -128 to 127 as a Java value.
	 public byte userIsBiometric;
	 public short maxChars;
	 public short minChars;
	 public short minNum;
	 public short minAlphaNumeric;
	 public short minNonAlphaNumeric;
	 public short minLower;
	 public short minUpper;
	 public short minAlphaBetic;
	 public short maxUnblockUser;
	 public short maxAttemptsUser;
	 public byte userMustChange;
	 public byte adminIsChalRes;
	 public short maxCharsA;
	 public short minCharsA;
	 public short minNumA;
	 public short minAlphaNumericA;
	 public short minNonAlphaNumericA;
	 public short minLowerA;
	 public short minUpperA;
	 public short minAlphaBeticA;
	 public short maxAttemptsUserA;
	 public byte limitDF;
	 public int pkcsDirSize;
	 public byte cardType;
	 
	 public int deltaInMinutes;
	 
	 public int deltaInDays;
	 // A nested structure laid out inline; the constructor writes into its arrays straight after
	 // super(), so it must be non-null by then.
	 public CK_DATE startDate;
	 public byte userPinHistoryCount;
	 public byte adminPinHistoryCount;
	 
	 public byte allowCardWipe;
	 
	 public byte imageQuality;
	 public int enrollmentPurpose;
	 
	 public byte maxBioFingers;
	 public byte generateX931RsaKeys;
	 public short maxUnblockBio;
	 public byte userMustChangeAfterUnlock;
	 
	public byte occurrence;
	public byte sequence;
	public byte occurrenceA;
	public byte sequenceA;
	public byte dsSupport;
	public byte max1024DSKeys;
	public byte max2048DSKeys;
	public byte maxCharsDSPIN;
	public byte minCharsDSPIN;
	public byte minNumDSPIN;
	public byte minAlphaNumericDSPIN;
	public byte minNonAlphaNumericDSPIN;
	public byte minLowerDSPIN;
	public byte minUpperDSPIN;
	public byte minAlphaBeticDSPIN;
	public byte occurrenceDSPIN;
	public byte sequenceDSPIN;
	public byte maxUnblockUserDSPIN;
	public byte maxAttemptsUserDSPIN;
	public byte maxCharsDSPUK;
	public byte minCharsDSPUK;
	public byte minNumDSPUK;
	public byte minAlphaNumericDSPUK;
	public byte minNonAlphaNumericDSPUK;
	public byte minLowerDSPUK;
	public byte minUpperDSPUK;
	public byte minAlphaBeticDSPUK;
	public byte occurrenceDSPUK;
	public byte sequenceDSPUK;
	public byte maxUnblockUserDSPUK;
	public byte maxAttemptsUserDSPUK;
	public byte DSSynchOption;
	public byte DSVerificationPolicy;
	
	// The 16-byte length is part of the native layout: change the contents, not the array, or the
	// layout no longer matches.
	public byte[] activationPIN = new byte[16];
	public byte activationPINLen;
	public byte[] deactivationPIN = new byte[16];
	public byte deactivationPINLen;
	
	// Sets only the fields listed below; all the rest stay zero, and with them their native
	// counterparts once the structure is written.
	public PINsComplexityStruct() {
		super();
		System.out.println("-> version = 11");
		this.version                           = 11;
		this.adminIsChalRes                    = 0;
		this.maxChars                          = 8;
		this.minChars                          = 4;
		this.minNum                            = 8;
		this.maxCharsA                         = 8;
		this.minCharsA                         = 4;
		this.minNumA                           = 0;
		this.maxAttemptsUser                   = 3;
		this.maxAttemptsUserA                 = 10;
		 
		this.occurrence                        = 16;
		this.sequence                          = 16;
		this.occurrenceA                       = 16;
		this.sequenceA                         = 16;
		
		this.deltaInMinutes                    = 0;
		this.deltaInDays                       = 0;
		
		// start date "20100120" as ASCII digits
		this.startDate.year[0]                 = 0x32;
		this.startDate.year[1]                 = 0x30;
		this.startDate.year[2]                 = 0x31;
		this.startDate.year[3]                 = 0x30;
		this.startDate.month[0]                = 0x30;
		this.startDate.month[1]                = 0x31;
		this.startDate.day[0]                  = 0x32;
		this.startDate.day[1]                  = 0x30;
		
		this.dsSupport                         = 1;
		this.max1024DSKeys                     = 3;
		this.max2048DSKeys                     = 3;
		
		this.maxCharsDSPIN                     = 16;
		this.minCharsDSPIN                     = 4;
		
		this.occurrenceDSPIN                   = 16;
		this.sequenceDSPIN                     = 16;
		this.maxAttemptsUserDSPIN              = 3;
		
		this.maxCharsDSPUK                     = 16;
		this.minCharsDSPUK                     = 8;
		
		this.occurrenceDSPUK                   = 16;
		this.sequenceDSPUK                     = 16;
		this.maxAttemptsUserDSPUK              = 10;
		
		this.DSSynchOption                     = 0;
		this.DSVerificationPolicy              = 0;
	}
}
