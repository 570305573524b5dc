/*
 * Loads, holds and saves the card catalogue: libraries, families and ATR entries, read from JSON
 * with Gson. After deserialization, rebuild sends every ATR through addAtr, which lets the ATR
 * link itself to the store and files it into one of three transient lists by type (complete,
 * regex, historical). After that, each family is linked. Gson skips transient fields, so save
 * never writes the typed lists, and they are filled only by getInstance or addAtr.
 * getInstance(File) falls back to the bundled classpath resource when the file is null or does not
 * exist.
 */
package it.ralvanex.ca.pkcs11.card;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import it.sellatec.ellips.capi.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CardStore {
	/**
	 * Shared by every load and save; pretty printing makes saved files indented, multi-line JSON.
	 */
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	
	private List<CardLibrary> cardLibraries;
	private List<CardFamily> cardFamilies;
	private List<Atr> atrs;
	/**
	 * Gson reaches the private constructor by reflection, so this initializer also runs on load
	 * and the list is non-null before rebuild fills it.
	 */
	private final transient List<Atr> completeAtr = new ArrayList<>();
	private final transient List<Atr> regexAtr = new ArrayList<>();
	private transient List<Atr> historicalAtr = new ArrayList<>();

	/**
	 * Private, so instances come from getInstance. When the JSON lacks one of the three lists, the
	 * empty default stays instead of null.
	 */
	private CardStore() {
		atrs = new ArrayList<>();
		cardFamilies = new ArrayList<>();
		cardLibraries = new ArrayList<>();
	}
	
	public List<CardLibrary> getCardLibraries() {
		return cardLibraries;
	}
	
	public void setCardLibraries(List<CardLibrary> cardLibraries) {
		this.cardLibraries = cardLibraries;
	}
	
	public List<CardFamily> getCardFamilies() {
		return cardFamilies;
	}

	public void setCardFamilies(List<CardFamily> cardFamilies) {
		this.cardFamilies = cardFamilies;
	}

	/**
	 * Calls atr.rebuild(this) before indexing, even when an equal ATR is already stored. An ATR
	 * whose type is none of the three stays only in atrs. Equality comes from Atr.equals, so a
	 * second add of an equal ATR changes no list.
	 */
	public void addAtr(Atr atr) throws IOException {
		atr.rebuild(this);
		// Keeps atrs and the typed index lists below free of duplicates.
		if (!atrs.contains(atr)) atrs.add(atr);

		if (atr.getType() == AtrType.COMPLETE) {
			if (!completeAtr.contains(atr)) completeAtr.add(atr);
		} else if (atr.getType() == AtrType.REGEX) {
			if (!regexAtr.contains(atr)) regexAtr.add(atr);
		} else if (atr.getType() == AtrType.HISTORICAL) {
			if (!historicalAtr.contains(atr)) historicalAtr.add(atr);
		}
	}
	
	/**
	 * Replaces atrs without touching the typed lists, which keep their old entries until addAtr
	 * runs again.
	 */
	public void setAtrs(List<Atr> atrs) {
		this.atrs = atrs;
	}
	
	/**
	 * Closing the JsonWriter closes the writer and the given stream too, so the caller cannot
	 * write to the stream afterwards.
	 */
	public void save(OutputStream outputStream) throws IOException {
		JsonWriter jsonWriter = gson.newJsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		gson.toJson(this, CardStore.class, jsonWriter);
		jsonWriter.close();
	}
	
	public void save(File file) throws IOException {
        FileOutputStream fos = null;

		try {
            fos = new FileOutputStream(file);
            save(fos);
		} finally {
			Util.closeQuietly(fos);
		}
	}
	
	/**
	 * Each ATR here already sits in atrs, so addAtr only rebuilds it and fills the typed lists.
	 * ATRs are handled before families are linked.
	 */
	private void rebuild() throws IOException {
		for (Atr atr : atrs) {
			addAtr(atr); 
		}
		
		for (CardFamily cardFamily: getCardFamilies() ) {
			cardFamily.rebuild(this);			
		}

	}

	public static CardStore getInstance() throws IOException {
		return getInstance(CardStore.class.getResourceAsStream("/esecurity/card/store.json"));
	}
	
	/**
	 * A null or nonexistent file loads the bundled resource instead. The finally block runs only
	 * after getInstance(is) has finished reading.
	 */
	public static CardStore getInstance(java.io.File file) throws IOException {
		InputStream is = null;
		try {
			if (file != null && file.exists()) {
				is = new FileInputStream(file);
				return getInstance(is);
			}
		} finally {
			Util.closeQuietly(is);
		}
		return getInstance();
	}
	
	/**
	 * Reads UTF-8 JSON and closes the reader, which closes the stream too. It then rebuilds the
	 * typed ATR lists before returning.
	 */
	public static CardStore getInstance(InputStream inputStream) throws IOException {
		JsonReader jsonReader = gson.newJsonReader(new InputStreamReader(inputStream, "UTF-8"));
		CardStore config = gson.fromJson(jsonReader, CardStore.class);
		jsonReader.close();
		config.rebuild();
		return config;
	}
	
	public List<Atr> getCompleteAtr() {
		return completeAtr;
	}
	
	public List<Atr> getRegexAtr() {
		return regexAtr;
	}

	public List<Atr> getHistoricalAtr() {
		return historicalAtr;
	}
	
	/**
	 * Returns true when every library, family and typed ATR of the argument has an equal element
	 * in this store. Elements found only in this store do not change the result, and the raw atrs
	 * list is not compared.
	 */
	public boolean equals(CardStore cardStore) {
		for (CardLibrary lib: cardStore.getCardLibraries()) {
			boolean found = false;
			for (CardLibrary thisLib: getCardLibraries()) {
				if (thisLib.equals(lib)) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		
		for (CardFamily family: cardStore.getCardFamilies()) {
			boolean found = false;
			for (CardFamily thisFamily: getCardFamilies()) {
				if (thisFamily.equals(family)) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		
		for (Atr atr: cardStore.getCompleteAtr()) {
			boolean found = false;
			for (Atr thisAtr: getCompleteAtr()) {
				if (thisAtr.equals(atr)) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		
		for (Atr atr: cardStore.getRegexAtr()) {
			boolean found = false;
			for (Atr thisAtr: getRegexAtr()) {
				if (thisAtr.equals(atr)) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		
		for (Atr atr: cardStore.getHistoricalAtr()) {
			boolean found = false;
			for (Atr thisAtr: getHistoricalAtr()) {
				if (thisAtr.equals(atr)) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}		
		return true;
	}
}
