package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.KeyHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.ellips.util.java6.PCSC6;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import com.sun.jna.Platform;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pcsc.SCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

public class CardService {

	/**
	 * Shared logger for the whole card subsystem.
	 */
	static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * Definizione della cardFamily AK, a cui vengono associati i driver Universal.
	 */
	public static final CardFamily akFamily = new CardFamily("AK", "12345", "12345678", CNSStrategy.LABEL, DSStrategy.LABEL);

	private CardStore cardStore = null;
	/**
	 * Last known set of terminals with a card present. updateTerminals() replaces this reference
	 * instead of changing the list in place.
	 */
	static List<CardTerminal> terminals = new ArrayList<CardTerminal>();
	static TerminalFactory terminalFactory = null;
	static final List<KeyHandler> keyHandlers = new ArrayList<KeyHandler>();
	static boolean stopRequested = false;
	static Thread monitorThread = null;
	private static boolean monitoring = false;
	static final List<ReaderListener> readerListeners = new ArrayList<ReaderListener>();
	private static CardService instance = null;

	/**
	 * Lazy singleton. Whichever getInstance call runs first fixes the store, and later calls
	 * ignore their argument.
	 */
	public static CardService getInstance() {
		if (instance == null) {
			instance = new CardService(null);
		}
		return instance;
	}

	public static CardService getInstance(File store) {
		if (instance == null) {
			instance = new CardService(store);
		}
		return instance;
	}

	/**
	 * If the store fails to load, cardStore stays null and retrieveCardList() then throws
	 * IOException.
	 */
	private CardService(File storeFile) {

		// inizializza store catalogo carte
		try {
			this.cardStore = CardStore.getInstance(storeFile);
			//Attacca subito i driver Universal alla CardFamily AK.
			akFamily.addLib(CardLibrary.bit4IdUniversalEmbedded);
			akFamily.addLib(CardLibrary.bit4IdUniversal);
		} catch (IOException e) {
			logger.error("Impossibile inizializzare lo store delle carte {}", e.getMessage(), e);
		}
	}

	public CardStore getCardStore() {
		return this.cardStore;
	}

	/**
	 * Restituisce il {@link CardFamilyMatch} relativo all'immagine di ATR passata in ingresso.
	 * L'istanza {@link CardService} deve essere stata creata tramite l'utilizzo del factory method
	 * {@link CardService#getInstance(java.io.File)}.
	 * @param atr ATR
	 * @return Il {@link CardFamilyMatch} relativo all'ATR passato in ingresso, o {@code null} se
	 * il matching non riesce con nessuna delle {@link CardFamily} registrate nella {@link CardStore}
	 */
	public CardFamilyMatch getFromAtr(ATR atr) {
		String messageATR = atr.getMessage().toLowerCase();
		String terminalName = atr.getTerminalName().toLowerCase();

		logger.debug("Search matching for ATR " + messageATR);

		//COMPLETO
		for (Atr atrEntry : cardStore.getCompleteAtr()) {
			if (atrEntry.getType() == AtrType.COMPLETE) {
				if (atrEntry.getValue().equalsIgnoreCase(messageATR)) {
					return new CardFamilyMatch(atrEntry.getCardFamily(), terminalName);
				}
			}
		}

		//REGEX
		for (Atr atrEntry : cardStore.getRegexAtr()) {
			// The pattern is lowercased to match the lowercased ATR. matches() requires the whole
			// ATR to match, not just a substring.
			Pattern pattern = Pattern.compile(atrEntry.getValue().toLowerCase());
			Matcher matcher = pattern.matcher(messageATR);
			if (matcher.matches()) {
				return new CardFamilyMatch(atrEntry.getCardFamily(), terminalName);
			}
		}

		//STORICO
		javax.smartcardio.ATR atrSmartCardIO = new javax.smartcardio.ATR(PCSC6.hexStringToByteArray(atr.getMessage()));
		byte[] byteStorico = atrSmartCardIO.getHistoricalBytes();
		if (byteStorico != null && byteStorico.length >= 4) {

			//Valore significativo
			byte valAtr = byteStorico[3];

			for (Atr curAtr : cardStore.getHistoricalAtr()) {

				// The stored value is parsed as a signed decimal byte, so a historical byte of
				// 0x90 must be stored as "-112". Values outside -128..127 throw
				// NumberFormatException.
				byte valAtrStorico = (new Byte(curAtr.getValue())).byteValue();
				if (valAtrStorico == valAtr) {
					return new CardFamilyMatch(curAtr.getCardFamily(), terminalName);
				}
			}
		}
		return null;
	}

	/**
	 * Restituisce tutte le carte rilevate
	 *
	 * @return Lista di {@link Card}
	 * @throws IOException
	 * @throws CapiException
	 * @throws CapiPKCS11Exception 
	 */
	public List<Card> retrieveCardList() throws IOException, CapiException, CapiPKCS11Exception {
		List<Card> lstCards = new ArrayList<Card>();

		if (this.cardStore == null) {
			throw new IOException("No Card Database Found");
		}

		// Recupera tutti gli atr presenti nei lettori
		List<ATR> lstATR = SCardUtils.retrieveATR();
		logger.debug("Individuati ATRs " + lstATR.size());

		for (ATR atr : lstATR) {
			CardFamilyMatch matchFamily = getFromAtr(atr);
			if (matchFamily != null) {
				// Only the first card found for each ATR match is kept.
				List<Card> matchedCards = collectCards(matchFamily, lstCards, atr);
				if (matchedCards != null && matchedCards.size() > 0) {
					lstCards.add(matchedCards.get(0));
				}
			}
		}

		NativePKCS11 pkcs11 = null;
		List<Card> lstCardsBit4id = new ArrayList<Card>();
		// The AK scan runs after the ATR-matched families so that isCandidateSlot() can drop slots
		// those families already claimed. If initModule returns null (module already initialized
		// or library not loadable), this scan is skipped.
		pkcs11 = CardService.initModule(akFamily);

		if (pkcs11 != null) {
			try {
				PKCS11Slot[] slots = pkcs11.getSlotList(true);

				if (slots != null) {
					for (PKCS11Slot pkcs11Slot : slots) {

						//Check lo slot sia un candidato
						if (isCandidateSlot(pkcs11Slot, lstCards)) {
							Card cItem = new Card();
							cItem.setCardFamily(akFamily);
							cItem.setSerial(pkcs11Slot.getTokenInfo().serialNumber());

							// Inserisce lo slot
							cItem.setSlot(pkcs11Slot);
							// Recupero P_DATA  nel caso in cui siano presenti nella smart card
							cItem.setpData(PData.getInstance(cItem));

							//Trova il terminale associato allo slot
							for (ATR singleAtr : lstATR) {
								// Links the slot to an ATR only when the slot description, without
								// its blank padding, equals the terminal name. If nothing matches,
								// the card keeps no ATR.
								if (pkcs11Slot.getInfo().description().trim().equals(singleAtr.getTerminalName())) {
									cItem.setAtr(singleAtr);
									break;
								}
							}

							lstCardsBit4id.add(cItem);
						}
					}
				}
			} finally {
				// The module is finalized even if the slot scan throws, so a later initModule on
				// the same library does not report it as already initialized.
				pkcs11.libFinalizePublic();
			}
		}

		if (!lstCardsBit4id.isEmpty()) lstCards.addAll(lstCardsBit4id);

		return lstCards;
	}

	
	
	  /**
	   * A slot qualifies only if its description starts with "HID" and no already-recognized card
	   * sits in a slot with the same description.
	   */
	  private static boolean isCandidateSlot(PKCS11Slot targetSlot, List<Card> lstCards) throws CapiPKCS11Exception {

      String slotDescription = targetSlot.getInfo().description();
      logger.debug("Description dello slot che sto analizzando: {}", slotDescription);

      if (!slotDescription.startsWith("HID")) {
          logger.debug("Ritorno false, la description non inizia per HID");
          return false;
      }

      if (lstCards.isEmpty()) {
          logger.debug("Ritorno true, la lista lstCards e' vuota");
          return true;
      }

      if (logger.isDebugEnabled()) {
          logger.debug("Lista lstCards contiene {} elementi:", lstCards.size());
          for (Card card : lstCards) {
              logger.debug("-> Card serial: {}, Family name: {}, Slot description: {}", card.getSerial(), card.getCardFamily().getName(), card.getSlot().getInfo().description());

          }
      }

      for (Card alreadyRecognizedCard : lstCards) {
          if (slotDescription.equals(alreadyRecognizedCard.getSlot().getInfo().description())) {
              logger.debug("Ritorno false, targetSlot-description [{}] coincide con card slot description [{}]", slotDescription, alreadyRecognizedCard.getSlot().getInfo().description());
              return false;
          }
      }

      logger.debug("Ritorno true, targetSlot ancor non riconosciuto");
      return true;
  }

	/**
	 * Individua, per la {@link CardFamily} del match, le carte presenti, caricando il modulo Pkcs11
	 * fornito dal produttore della carta stessa.
	 * Le carte individuate vengono restituite in una nuova lista.
	 * @param matchFamily {@link CardFamilyMatch}
	 * @param lstCards carte già rilevate
	 * @param atr {@link ATR} predecessore
	 * @return Lista delle carte individuate, o {@code null} se la lettura degli slot fallisce
	 */
	static List<Card> collectCards(CardFamilyMatch matchFamily, List<Card> lstCards, ATR atr) {
		logger.debug("start listing all card supported by family");
		logger.info("Module " + matchFamily.getFamily().getName());
		if (logger.isDebugEnabled()) {
			logger.debug("Referenced libraries: ");
			for (CardLibrary cardLibrary : matchFamily.getFamily().getLib()) {
				logger.debug(String.format("%s\n windows:%s\n osx:%s\n linux:%s", cardLibrary.getDriveName(), cardLibrary.getWindowsDrive(), cardLibrary.getOsxDrive(),
						cardLibrary.getLinuxDrive()));
			}
		}
		logger.info("Terminal name: " + matchFamily.getTerminalName());
		List<Card> familyCards = new ArrayList<Card>();
		NativePKCS11 pkcs11 = null;
		try {
			pkcs11 = matchFamily.getFamily().getPKCS11(true);
			if (pkcs11 == null) {
				throw new CapiException("pkcs11 null", 11000);
			}
			String drivermanufacturer = pkcs11.getInfo().manufacturerID();
			logger.info("Drive manufacturer: " + drivermanufacturer);
			PKCS11Slot[] slots;
			try {
				slots = pkcs11.getSlotList(true);
				if (slots == null || slots.length == 0) {
					// This IOException is caught by the outer Throwable handler, so an empty slot
					// list produces an empty result rather than null.
					throw new IOException("No card found");
				}
			} catch (CapiPKCS11Exception e) {
				logger.error(e.getMessage());
				logger.debug("no card associated to this module was found into the slots");
				return null;
			}
			logger.info("Number of cards found into the pkcs11 module slots: " + slots.length);
			for (int i = 0; i < slots.length; i++) {
				PKCS11Slot slot = slots[i];
				if (slot instanceof NativePKCS11Slot) {
					logger.info("Slot native ID......: " + ((NativePKCS11Slot) slot).getNativeID());
				}
				try {
					String cardserialnumber;
					try {
						PKCS11TokenInfo tokenInfo = slot.getTokenInfo();

						String cardmanufacturer = tokenInfo.manufacturer().trim();
						cardserialnumber = tokenInfo.serialNumber().trim();
						String cardterminalname = slot.getInfo().description().trim();
						logger.info("Card manufacturer...: [{}]", cardmanufacturer);
						logger.info("Card serial.........: [{}]", cardserialnumber);
						logger.info("Card slot name......: [{}]", cardterminalname);

						// An Athena card seen through another vendor's module is skipped, leaving
						// it for the Athena driver's own match.
						if (cardmanufacturer.toUpperCase().contains("ATHENA") && !drivermanufacturer.toUpperCase().contains("ATHENA")) {
							logger.info("Smartcard Athena on non-Athena driver!");
							continue;
						}

						// controllo se effettivamente la carta è sul terminale corretto
						if (!matchFamily.getTerminalName().equals("CUSTOMOVERRIDE")
								&& !matchFamily.getTerminalName().toLowerCase().startsWith(cardterminalname.toLowerCase())) {
							logger.debug("Carta skippata in quanto il lettore non corrisponde a quello rilevato in fase di match atr");
							continue;
						}

						boolean alreadySeen = false;

						// controlla che la carta non sia stata già rilevata in precedenza
						for (Card c : lstCards) {
							// Serials are compared after trimming, so a card already collected
							// under the same serial is skipped.
							if (c.getSerial().equals(cardserialnumber)) {
								logger.debug("Carta skippata in quanto gi\u00e0 rilevata precedentemente");
								alreadySeen = true;
							}
						}
						if (alreadySeen) {
							continue;
						}

					} catch (CapiPKCS11Exception e1) {
						logger.debug(e1.getMessage(), e1);
						// Error code 0xe1 and the CKR_TOKEN_NOT_RECOGNIZED message are treated the
						// same way. Any other token error is thrown and then logged as a skip by
						// the per-slot handler.
						if (e1.getErrorCode() == 0xe1L || "CKR_TOKEN_NOT_RECOGNIZED".equals(e1.getMessage())) {
							// il token non viene riconosciuto quando si è
							// trovato una SmartCard che match con un altro
							// modulo, in quanto quest'ultimo è finalizzato
							// ad altri scopi. Accade ad esempio quando si
							// trova una smartcard del pkcs11 athena con un
							// altro_midd.
							logger.info("skip: found a smartcard that matches with another manufacturer driver");
							continue;
						} else {
							throw e1;
						}
					}
					Card cItem = new Card();
					cItem.setCardFamily(matchFamily.getFamily());
					cItem.setSerial(cardserialnumber);
					cItem.setSlot(slots[i]);
					cItem.setAtr(atr);
					// Recupero P_DATA  nel caso in cui siano presenti nella smart card
					cItem.setpData(PData.getInstance(cItem));
					familyCards.add(cItem);
					logger.info("This card is added to the module card list");
					// On macOS the scan stops after the first accepted card. The finally block
					// still finalizes the module.
					if (Platform.isMac()) {
						logger.info("for Mac only: no more cards are considered for this module!");
						return familyCards;
					}
				} catch (Exception e) {
					logger.error("skip: " + e.getMessage(), e);
				}
			}
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			logger.debug("Generic exception! The card list may be incomplete!");
			return familyCards;
		} finally {
			logger.debug("end listing all card supported by family");
			if (pkcs11 != null) {
				// Runs on every exit path, including the early returns above.
				pkcs11.libFinalizePublic();
			}
		}
		return familyCards;
	}

	/**
	 * Inizializza il modulo Pkcs11 della {@link CardFamily} indicata.
	 *
	 * @param family {@link CardFamily} di cui inizializzare il modulo
	 * @return {@link NativePKCS11} inizializzato, o {@code null} se il modulo era già inizializzato
	 * o la libreria non può essere caricata
	 * @throws CapiException
	 */
	public static NativePKCS11 initModule(CardFamily family) throws CapiException {
		logger.debug("initModule() start");
		NativePKCS11 pkcs11 = null;

		try {

			logger.debug("module need to be initialized");
			pkcs11 = family.getPKCS11(true);
			logger.debug("initialization done");

		} catch (CapiPKCS11Exception e1) {
			if (e1.getErrorCode() == 401 || "CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(e1.getMessage())) {
				logger.debug("module is already intialized and a 'double initialization' exception was generated, but the exception is ignored");
			} else {
				logger.error(e1.getMessage(), e1);
				throw Pkcs11ExceptionUtils.toCapiException(e1);
			}

		} catch (UnsatisfiedLinkError e) {
			// Clears the family's chosen library after a link failure, so the next attempt does
			// not reuse it.
			family.setSelected_lib(null);
			logger.error(e.getMessage());

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException(e.getMessage(), 11000);
		} finally {
			logger.debug("initModule() end");
		}
		return pkcs11;
	}

	@Override
	public void finalize() throws Throwable {
		logger.debug("CardMonitor -> stop()");
		monitoring = false;
		if (monitorThread != null) {
			stopRequested = true;
		}
		super.finalize();
	}

	/**
	 * Both checks rely on CardTerminal.equals. The two checks together detect any change in
	 * membership, but not a change in order.
	 */
	static boolean hasNewTerminals(List<CardTerminal> currentTerminals) {
		for (CardTerminal terminal : currentTerminals) {
			if (!terminals.contains(terminal)) {
				return true;
			}
		}
		return false;
	}

	static boolean hasMissingTerminals(List<CardTerminal> currentTerminals) {
		for (CardTerminal terminal : terminals) {
			if (!currentTerminals.contains(terminal)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Aggiunge il {@link ReaderListener} corrente alla lista di listener e avvia, se non già attivo,
	 * il monitoraggio dei lettori.
	 * Un listener null viene ignorato.
	 * @param listener Il {@link ReaderListener} da notificare quando cambiano i lettori con carta inserita.
	 */
	public void addListener(final ReaderListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (readerListeners) {
			readerListeners.add(listener);
		}

		// The first listener starts monitoring; later listeners just join the list. A starter
		// thread builds the TerminalFactory so the caller does not block on it.
		if (!monitoring) {
			logger.debug("CardMonitor -> start()");
			monitoring = true;
			Thread starter = new Thread(new Runnable() {
				public final void run() {
					if (CardService.terminalFactory == null) {
						CardService.terminalFactory = TerminalFactory.getDefault();
					}
					CardService.keyHandlers.clear();
					CardService.stopRequested = false;
					CardService.monitorThread = new Thread(new Runnable() {
						public final void run() {
							// ultimo istante di log per ciascun messaggio d'errore
							Map<String, Long> lastErrorLog = new HashMap<String, Long>();
							// Polls once a second and lists only terminals that have a card
							// present, so inserting or removing a card counts as a change.
							while (!CardService.stopRequested) {
								try {
									List<CardTerminal> currentTerminals = null;
									try {
										CardTerminals cardTerminals = CardService.terminalFactory.terminals();
										currentTerminals = cardTerminals.list(CardTerminals.State.CARD_PRESENT);
									} catch (CardException e) {
										handleCardException(e);
									}
									// currentTerminals is null after a swallowed CardException.
									// updateTerminals() treats that as "no terminals".
									if (updateTerminals(currentTerminals)) {
										fireReadersChanged();
									}
								} catch (Throwable e) {
									// Any error keeps the loop alive; it is logged at most once
									// per 30 seconds per message.
									logThrottled(lastErrorLog, e);
								} finally {
									try {
										Thread.sleep(1000L);
									} catch (InterruptedException e) {
										logger.error(e.getMessage(), e);
									}
								}
							}
						}
					}, "CardMonitor");
					// Daemon threads, so monitoring never keeps the JVM alive.
					CardService.monitorThread.setDaemon(true);
					CardService.monitorThread.start();
				}
			});
			starter.setDaemon(true);
			starter.start();

		}
	}

	/**
	 * Rimuove il {@link ReaderListener} corrente dalla lista di listener.
	 * Un listener null viene ignorato.
	 * @param listener Il {@link ReaderListener} da rimuovere.
	 */
	public void removeListener(final ReaderListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (readerListeners) {
			readerListeners.remove(listener);
		}
	}

	/**
	 * Ignora l'assenza di lettori; se il servizio PC/SC è stato fermato ricrea la {@link TerminalFactory},
	 * altrimenti rilancia l'eccezione.
	 */
	private void handleCardException(CardException e) throws Exception {
		if (e.getCause() == null) {
			throw e;
		}
		if (!"SCARD_E_NO_READERS_AVAILABLE".equals(e.getCause().getMessage())) {
			if (!"SCARD_E_SERVICE_STOPPED".equals(e.getCause().getMessage())) {
				throw e;
			}
			SCardUtils.clearTerminalsList();
			terminalFactory = TerminalFactory.getDefault();
		}
	}

	/**
	 * Aggiorna l'elenco dei terminali e indica se è cambiato.
	 */
	private boolean updateTerminals(List<CardTerminal> currentTerminals) {
		// Null counts as a change only if terminals were known before. The list is then replaced
		// with an empty one.
		if (currentTerminals == null) {
			if (!terminals.isEmpty()) {
				terminals = new ArrayList<CardTerminal>();
				return true;
			}
			return false;
		}
		if (!hasNewTerminals(currentTerminals) && !hasMissingTerminals(currentTerminals)) {
			return false;
		}
		// Keeps the caller's list as the new snapshot, which is the list events expose.
		terminals = currentTerminals;
		return true;
	}

	private void fireReadersChanged() {
		final ReaderEvent event = new ReaderEvent();
		event.setCardTerminals(terminals);
		event.setType(ReaderEvent.ReaderEventType.onChange);
		synchronized (readerListeners) {
			for (final ReaderListener listener : readerListeners) {
				// Each listener runs on its own thread, so a slow listener cannot delay polling.
				// Listeners are not notified in any set order.
				new Thread(new Runnable() {
					public final void run() {
						listener.readerEvent(event);
					}
				}).start();
			}
		}
	}

	/**
	 * Registra l'errore al massimo una volta ogni 30 secondi per lo stesso messaggio.
	 */
	private void logThrottled(Map<String, Long> lastErrorLog, Throwable e) {
		// Messages with no text are grouped by exception class name. A repeat is logged only after
		// more than 30000 ms since the last log of the same key.
		String key = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
		if (lastErrorLog.containsKey(key)) {
			if (System.currentTimeMillis() - lastErrorLog.get(key) > 30000L) {
				logger.error(e.getMessage(), e);
				lastErrorLog.put(key, System.currentTimeMillis());
			}
		} else {
			logger.error(e.getMessage(), e);
			lastErrorLog.put(key, System.currentTimeMillis());
		}
	}

}
