/*
 * Holds the numeric function codes that AthenaDsFsGenerator passes to slot.control and
 * slot.control2. The fields are package-private, so only this package reads them.
 */
package it.ralvanex.ca.pkcs11.card.athena;

public class AthenaConstants {

	static int externalAuthenticateDfdsCode = 0x12;
	static int getDf2KeysCode = 0x62;
	static int setDf2KeysCode = 0x63;
	static int updateDf2MemoryCode = 0x64;
	static int getChallengeCode = 0x05;
	static int getDfdsKeysCode = 0x60;
	static int setDfdsKeysCode = 0x61;

}
