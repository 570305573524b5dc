/*
 * AthenaDsFsGenerator calls this with a target ("DF-DS" or "DF2"), an operation letter and card
 * bytes, and it uses the returned bytes.
 */
package it.ralvanex.ca.pkcs11.card.athena;

public interface AthenaAdmClient {
	public byte[] serverReq(String request, String operation, byte[] dataIn);
}
