/*
 * Enumerates card family names, each paired with a code string. Most codes equal the constant
 * name, but INC_ST, the three GENERIC_ constants and CUSTOM use a different spelling.
 */
package it.ralvanex.ca.pkcs11.card;

public enum FamilyName {
	OCS("OCS"), 
	OCS2("OCS2"), 
	OCS3("OCS3"), 
	INCNEW("INCNEW"), 
	INCV2("INCV2"),
	INC_ST("INC-ST"), 
	INC("INC"), 
	ETOK("ETOK"), 
	ATH("ATH"),
	EUT("EUT"),
	SIM("SIM"),
	SIM2("SIM2"),
	
	CARDOSCARIGE("CARDOSCARIGE"),
	CARDOS_CARIGE2("CARDOS_CARIGE2"),
	GEMALTO("GEMALTO"),
	CIE("CIE"),
	
	GENERIC_INCARD("GenericIncard"),
	GENERIC_OBERTHUR("GenericOberthur"),
	GENERIC_ATHENA("GenericAthena"),
	CUSTOM("CustomOverride");

	private String code;
	
	private FamilyName(String familyName) {
		this.code=familyName;
	}
	
	/**
	 * Returns the code rather than name(); for example INC_ST yields "INC-ST", while name() gives
	 * "INC_ST".
	 */
	public final String get() {
		return code;
	}
}
