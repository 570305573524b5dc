/*
 * Holds esito and tipo strings together with a list of ID strings, all filled through setters.
 */
package it.ralvanex.ca.pkcs11.card;

import java.util.ArrayList;

@Deprecated
public class ObjectsInfo {
	private String esito;
	private String tipo;
	private ArrayList<String> ids;
	public String getEsito() {
		return esito;
	}
	public void setEsito(String esito) {
		this.esito = esito;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	/**
	 * Creates the list on first call, so callers always get a non-null list they can add to. After
	 * setIDs(null), the next call creates a fresh empty list.
	 */
	public ArrayList<String> getIDs() {
		if (ids==null){
			ids = new ArrayList<String>();
		}
		return ids;
	}
	public void setIDs(ArrayList<String> ids) {
		this.ids = ids;
	}
}
