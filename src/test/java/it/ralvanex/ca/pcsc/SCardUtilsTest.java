/*
 * Checks SCardUtils against one virtual card in a vpcd reader. It reads the ATR of each reader
 * holding a card, looks a reader up by part of its name, and expects an empty list once the card
 * is gone.
 */
package it.ralvanex.ca.pcsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.util.ATR;

import java.util.List;

import org.junit.jupiter.api.Test;

class SCardUtilsTest {

	private static final String CARD_ATR = "3BD6180081B1807D1F038051006110308F";

	@Test
	void readsTheAtrOfTheCardInEachReader() throws Exception {
		try (VirtualCardProcess card = new VirtualCardProcess(CARD_ATR)) {
			List<ATR> atrs = SCardUtils.retrieveATR();
			// Only the reader with the card is listed, although the empty Virtual PCD 00 01 reader
			// exists too. The ATR comes back as lowercase hex.
			assertEquals(1, atrs.size());
			assertEquals(VirtualCardProcess.READER, atrs.get(0).getTerminalName());
			assertEquals(CARD_ATR.toLowerCase(), atrs.get(0).getMessage());
			// as CardService does once the PC/SC service is back
			SCardUtils.clearTerminalsList();
			assertEquals(CARD_ATR.toLowerCase(), SCardUtils.retrieveATR().get(0).getMessage());

			// A lowercase fragment of the reader name is enough to find it.
			ATR byName = SCardUtils.retrieveATR("pcd 00 00");
			assertEquals(VirtualCardProcess.READER, byName.getTerminalName());
			assertEquals(CARD_ATR.toLowerCase(), byName.getMessage());

			ATR empty = SCardUtils.retrieveATR("PCD 00 01");
			assertTrue(empty.getTerminalName().isEmpty() && empty.getMessage().isEmpty());
		}
		assertTrue(SCardUtils.retrieveATR().isEmpty());
	}
}
