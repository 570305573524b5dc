/*
 * Exercises the CardService singleton in two ways. It maps ATRs to card families from its
 * catalogue, and it delivers onChange reader events to a listener as the virtual card is inserted
 * and removed, until that listener is removed.
 */
package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.pcsc.VirtualCardProcess;
import it.sellatec.ellips.util.ATR;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.Test;

class CardServiceTest {

	private static String family(String atr) {
		// Gives null when no family matches the ATR, and otherwise the name of the matched family.
		CardFamilyMatch match = CardService.getInstance().getFromAtr(new ATR("Reader", atr));
		return match == null ? null : match.getFamily().getName();
	}

	@Test
	void findsTheFamilyOfAnAtr() {
		assertEquals("ATH", family("3BD6180081B1807D1F038051006110308F"));
		assertEquals("ATH", family("3bd518ff8091fe1fc38073c8211308"));
		assertEquals("GenericIncard", family("3bff1800ff8131fe55006b02090303011101434e531131808c"));
		assertNull(family("3b8f8001804f0ca000000306030001000000006a"));
	}

	@Test
	void notifiesListenersWhenACardComesAndGoes() throws Exception {
		BlockingQueue<List<CardTerminal>> events = new LinkedBlockingQueue<>();
		// Each event is queued, so the test thread can wait for it with a timeout.
		ReaderListener listener = event -> {
			assertEquals(ReaderEvent.ReaderEventType.onChange, event.getType());
			events.add(event.getCardTerminals());
		};
		CardService.getInstance().addListener(listener);
		try (VirtualCardProcess card = new VirtualCardProcess("3bd6180081b1807d1f038051006110308f")) {
			List<CardTerminal> inserted = events.poll(20, TimeUnit.SECONDS);
			assertEquals(VirtualCardProcess.READER, inserted.get(0).getName());
		}
		// Removing the card yields a second event whose terminal list is empty.
		assertTrue(events.poll(20, TimeUnit.SECONDS).isEmpty());

		CardService.getInstance().removeListener(listener);
		try (VirtualCardProcess card = new VirtualCardProcess("3bd6180081b1807d1f038051006110308f")) {
			// Once the listener is removed, neither inserting nor removing the card queues
			// anything within three seconds.
			assertNull(events.poll(3, TimeUnit.SECONDS));
		}
		assertNull(events.poll(3, TimeUnit.SECONDS));
	}
}
