/*
 * Holds an identifier and its content string, set and read through plain accessors.
 */
package it.ralvanex.ca.pkcs11.card;

@Deprecated
public class DataFileInfo {
	private String id;
	private String content;
	public String getID() {
		return id;
	}
	public void setID(String id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
