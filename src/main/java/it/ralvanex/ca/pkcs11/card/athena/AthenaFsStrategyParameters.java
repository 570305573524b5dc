package it.ralvanex.ca.pkcs11.card.athena;

import it.ralvanex.ca.pkcs11.card.FSStrategyParameters;

/**
 * Values needed by the Athena strategy: user PIN, PUK and the admin server client.
 */
public class AthenaFsStrategyParameters implements FSStrategyParameters {
	private String pin;
	private String puk;
	private AthenaAdmClient client;
	
	public AthenaFsStrategyParameters(String pin, String puk, AthenaAdmClient client) {
		this.pin=pin;
		this.puk = puk;
		this.client = client;
	}
	
	public String getPin() {
		return pin;
	}
	
	public String getPuk() {
		return puk;
	}
	
	public AthenaAdmClient getClient() {
		return client;
	}
}
