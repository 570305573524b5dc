/*
 * Reads the Answer To Reset of cards in PC/SC readers through javax.smartcardio and turns each
 * into an ATR of terminal name and lower-case hex text. The static block reads the Java release
 * once and, from 17 on, registers the jnasmartcardio provider that retrieveATR() then asks for by
 * name; older releases use the default factory. When a scan fails on an older release,
 * retrieveATR() calls clearTerminalsList() to swap in a fresh PC/SC context and empty the cached
 * terminals by reflection, then retries through the shared static retries counter.
 */
package it.ralvanex.ca.pcsc;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.Hex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import org.slf4j.Logger;

public class SCardUtils {

    /**
     * Major Java release, set once by the static block; it picks both the provider and whether the
     * retry path runs.
     */
    private static int  javaVersion = 0;

    /**
     * Retry budget shared by all calls; each failing call decrements it before recursing and
     * resets it to 1 in its finally.
     */
    private static int retries = 1;

    private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    static {
        String version = System.getProperty("java.specification.version");

        // Any dotted version such as 1.8 counts as 8; newer releases report a bare number such as
        // 17, which is parsed directly.
        if (version.contains(".")) {
            javaVersion = 8;
        }
        else {
            javaVersion = Integer.parseInt(version);
        }

        // The provider must be registered before retrieveATR() requests it by name; otherwise
        // getInstance throws NoSuchProviderException, which is only logged, and an empty list
        // comes back.
        if (javaVersion >= 17) {
            Security.addProvider(new Smartcardio());
        }
    }

    public static List<ATR> retrieveATR() {
        logger.info("SCardUtils16.retrieveATR() start");
        List<ATR> atrList = new LinkedList<ATR>();
        try {
            TerminalFactory factory = null;
            if (javaVersion >= 17) {
                factory = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
            }
            else {
                factory = TerminalFactory.getDefault();
            }

            List<CardTerminal> terminals = factory.terminals().list();
            logger.info("Numero di terminali trovati: {}", terminals.size());
            for (CardTerminal terminal : terminals) {
                logger.info("  Terminal [{}]:", terminal.getName());
                Card card = null;
                try {
                    card = terminal.connect("*");
                    logger.info("    connected", terminal.getName());
                    String atr = Hex.getHex(card.getATR().getBytes());
                    logger.info("    returns ATR = {}", atr);
                    atrList.add(new ATR(terminal.getName(), atr.toLowerCase()));
                }
                catch (CardNotPresentException e) {
                    logger.error("    no card is present");
                }
                catch (CardException e) {
                    logger.error("    not connected", e);
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                finally {
                    // Disconnects without resetting the card; a CardException thrown here leaves
                    // the loop, and the outer handler may replace the partial list with a retry's
                    // result.
                    if (card != null) {
                        card.disconnect(false);
                    }
                }
            }

        }
        catch (CardException cardException) {
            logger.error(cardException.getMessage(), cardException);
            try {
                // Only below 17 is the cache cleared and the whole scan repeated. Trace: retries 1
                // passes and becomes 0, a second failure passes with 0 and leaves -1, and a third
                // fails the check, so a scan makes at most three attempts.
                if (javaVersion < 17) {
                    clearTerminalsList();
                    if (retries-- >= 0) {
                        atrList = retrieveATR();
                    }
                }

            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            finally {
                retries = 1;
            }

        }
        catch (NoSuchAlgorithmException nsa) {
            logger.error(nsa.getMessage(), nsa);
        }
        catch (NoSuchProviderException nsp) {
            logger.error(nsp.getMessage(), nsp);
        }
        logger.info("SCardUtils16.retrieveATR() end");
        return atrList;
    }

    /**
     * Works on the JDK's internal sun.security.smartcardio classes. When a stored context id is
     * nonzero, it establishes a new user-scope context, writes that id over the old one and
     * empties the terminals map, so the next list() builds its terminals afresh. A zero id leaves
     * everything unchanged. Any reflection or native failure propagates; retrieveATR() logs it and
     * skips its retry.
     */
    public static void clearTerminalsList() throws Exception {
        logger.debug("clear the terminals in cache");
        logger.info("clearTerminalsList() start");
        Class<?> terminalsClass = Class.forName("sun.security.smartcardio.PCSCTerminals");
        Field contextIdField = terminalsClass.getDeclaredField("contextId");
        contextIdField.setAccessible(true);
        // The Class object is passed as the target, which works only because contextId is static
        // and the target is then ignored.
        long contextId = contextIdField.getLong(terminalsClass);
        if (contextId != 0) {
            Class<?> pcscClass = Class.forName("sun.security.smartcardio.PCSC");
            Method establishMethod = pcscClass.getDeclaredMethod("SCardEstablishContext", int.class);
            establishMethod.setAccessible(true);

            Field scopeUserField = pcscClass.getDeclaredField("SCARD_SCOPE_USER");
            scopeUserField.setAccessible(true);
            int scopeUser = scopeUserField.getInt(pcscClass);
            contextId = (Long) establishMethod.invoke(pcscClass, scopeUser);
            contextIdField.setLong(terminalsClass, contextId);

            TerminalFactory defaultFactory = TerminalFactory.getDefault();
            CardTerminals terminalsInstance = defaultFactory.terminals();
            Field terminalsField = terminalsClass.getDeclaredField("terminals");
            terminalsField.setAccessible(true);
            Class<?> mapClass = Class.forName("java.util.Map");
            Method clearMethod = mapClass.getDeclaredMethod("clear");
            Object terminalsMap = terminalsField.get(terminalsInstance);
            clearMethod.invoke(terminalsMap);
        }
        logger.info("clearTerminalsList() end");
    }

    /**
     * Matches readers whose upper-cased name contains the trimmed, upper-cased argument; for
     * example "acr" matches "ACS ACR38U 00". Each matching reader that holds a card overwrites the
     * result, so the last one wins, and a blank argument matches every reader. It always uses the
     * default factory and never retries; with no match it returns the placeholder built at the
     * start.
     */
    public static ATR retrieveATR(String terminalName) {
        ATR atrToUse = new ATR("", "");
        try {
            // prende il primo TerminalFactory
            TerminalFactory factory = TerminalFactory.getDefault();
            // prende la lista dei lettori
            List<CardTerminal> terminals = factory.terminals().list();
            logger.info("Numero di terminali trovati: {}", terminals.size());
            for (CardTerminal terminal : terminals) {
                logger.info("Lettura terminale [{}]", terminal.getName());
                Card card = null;
                try {
                    // A null terminalName throws here and is logged once for each reader by the
                    // generic handler.
                    if (terminal.getName().toUpperCase().contains(terminalName.trim().toUpperCase())) {
                        card = terminal.connect("*");
                        logger.info("Terminale [{}] connesso", terminal.getName());
                        String atr = Hex.getHex(card.getATR().getBytes());
                        logger.info("Trovato ATR = {}", atr);
                        atrToUse = new ATR(terminal.getName(), atr.toLowerCase());
                    }
                }
                catch (CardNotPresentException e) {
                    logger.error("Nessuna carta presente");
                }
                catch (CardException e) {
                    logger.error("Terminale [" + terminal.getName() + "] non connesso", e);
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                finally {
                    if (card != null) {
                        card.disconnect(false);
                    }
                }
            }

        }
        catch (CardException e1) {
            logger.error(e1.getMessage(), e1);
        }
        return atrToUse;
    }

}
