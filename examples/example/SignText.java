package example;

import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/**
 * Example caller of the library: finds the cards, opens the first card's token with the PIN,
 * lists its objects and signs a text with a key on it through the Sellatec provider.
 * <p>
 * Arguments: PIN [PKCS#11 module] [text]; the module defaults to SoftHSM2.
 */
public class SignText {

	public static void main(String[] args) {
		String pin = args.length > 0 ? args[0] : "12345";
		String module = args.length > 1 ? args[1] : "/usr/lib/softhsm/libsofthsm2.so";
		String text = args.length > 2 ? args[2] : "Hello from the card";
		TokenSpi token = null;
		try {
			// The module path replaces the library the card catalogue would choose. No ATR is
			// ignored. Runtime type 1 skips the bit4xpki preload that 0 would do.
			List<Card> cards = CardUtils.retrieveCardListV2(new ConfigParameter(module, "", 1));
			// fail exits the JVM, so cards.get(0) below is reached only when there is at least one
			// card.
			if (cards.isEmpty()) {
				fail("No card found");
			}
			for (Card card : cards) {
				System.out.println("Card: family " + card.getCardFamily().getName() + ", serial " + card.getSerial());
			}

			token = cards.get(0).getToken();
			token.openSession(false, pin);
			for (String name : token.listObjects(null, (byte) 0xFF)) {
				System.out.println("Object: " + name);
			}
			// The names listed with type 12 serve as private-key aliases, and the first one signs.
			String[] keys = token.listObjects(null, (byte) 12);
			if (keys.length == 0) {
				fail("No key on the card");
			}

			// The Sellatec provider is named because its CardSignature signs on the card and
			// accepts only a Sellatec_PrivateKey bound to a token.
			Signature signature = Signature.getInstance("SHA256withRSA", SellatecSingleton.getSellatecProvider());
			signature.initSign(token.getPrivateKey(keys[0]));
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			System.out.println("Signature with " + keys[0] + ": " + Base64.getEncoder().encodeToString(signature.sign()));
			token.closeSession();
		} catch (CapiException e) {
			// Caught before Exception so that the CAPI error code is printed too.
			fail(e.getMessage() + " (code " + e.getErrorCode() + ")");
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Prints to standard error and ends the process with status 1, so it never returns.
	 */
	private static void fail(String message) {
		System.err.println("Error: " + message);
		System.exit(1);
	}
}
