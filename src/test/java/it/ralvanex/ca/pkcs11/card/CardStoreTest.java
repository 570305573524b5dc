/*
 * Loads the bundled card catalogue, checks what it holds, and round-trips it through a JSON file,
 * expecting equality in both directions.
 */
package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CardStoreTest {

	@Test
	void loadsTheBundledCatalogueAndSavesIt() throws Exception {
		CardStore bundled = CardStore.getInstance();
		// Every FamilyName but one has a family in the catalogue.
		assertEquals(FamilyName.values().length - 1, bundled.getCardFamilies().size());
		assertTrue(bundled.getCardLibraries().stream().anyMatch(lib -> lib.equals(CardLibrary.athena)));
		assertTrue(!bundled.getCompleteAtr().isEmpty() && !bundled.getRegexAtr().isEmpty() && !bundled.getHistoricalAtr().isEmpty());

		File file = Files.createTempFile("store", ".json").toFile();
		bundled.save(file);
		CardStore saved = CardStore.getInstance(file);
		assertTrue(saved.equals(bundled) && bundled.equals(saved));

		// A file that does not exist yields the bundled catalogue.
		assertTrue(CardStore.getInstance(new File(file.getPath() + ".missing")).equals(bundled));
	}
}
