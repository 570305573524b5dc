package it.ralvanex.ca.pcsc;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Runs the virtual card of stubs/pcsc in a vpcd reader (pcscd must be running, as .ci/run starts
 * it): "Virtual PCD 00 00" listens on port 35963, "Virtual PCD 00 01" on 35964.
 */
public final class VirtualCardProcess implements AutoCloseable {

	public static final String READER = "Virtual PCD 00 00";
	public static final String EMPTY_READER = "Virtual PCD 00 01";

	private final Process process;

	public VirtualCardProcess(String atrHex) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs with the same JDK as the tests; the port picks the reader, 35963 being READER.
		process = new ProcessBuilder(java, "stubs/pcsc/VirtualCard.java", atrHex, "35963").inheritIO().start();
		awaitCard(true);
	}

	private static void awaitCard(boolean present) throws Exception {
		CardTerminal reader = TerminalFactory.getDefault().terminals().getTerminal(READER);
		// Polls every 200 ms for up to 30 s, about 150 checks, before giving up.
		long end = System.currentTimeMillis() + 30000;
		while (reader.isCardPresent() != present) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("card present " + !present + " in " + READER);
			Thread.sleep(200);
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// The wait for exit is capped at 10 s, and the reader must then report the card gone, so
		// the next test starts with an empty reader.
		process.waitFor(10, TimeUnit.SECONDS);
		awaitCard(false);
	}
}
