/*
 * Pairs a certificate identifier with the certificate text kept as base64, behind plain getters
 * and setters.
 */
package it.ralvanex.ca.pkcs11.card;

@Deprecated
public class CertificateInfo {
    private String id;
    private String base64x509;
    
    public String getID() {
		return id;
	}
	public void setID(String id) {
		this.id = id;
	}
	public String getX509() {
		return base64x509;
	}
	public void setX509(String b64x509) {
		this.base64x509 = b64x509;
	}
	
	

}
