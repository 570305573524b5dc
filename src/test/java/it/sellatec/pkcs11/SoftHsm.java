package it.sellatec.pkcs11;

import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Test tokens on SoftHSM2, the stand-in for the card and its PKCS#11 module. Each test class runs
 * in its own JVM (surefire reuseForks=false) whose SOFTHSM2_CONF points at a fresh token store;
 * tokens are made before the module is first loaded.
 */
public final class SoftHsm {

	public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
	public static final String PIN = "12345";
	public static final String SO_PIN = "12345678";
	/** The vendor middleware stand-in (stubs/middleware) that the build makes, which hands on to SoftHSM. */
	public static final String STUB_MODULE = Path.of("target", "libasepkcs_stub.so").toAbsolutePath().toString();

	/**
	 * The store is wiped only on the first call in a JVM, so later tokens join it.
	 */
	private static boolean storeMade;

	private SoftHsm() {
	}

	/** The slot of a loaded module with this native ID. */
	public static NativePKCS11Slot slot(NativePKCS11 p11, long id) throws CapiPKCS11Exception {
		for (PKCS11Slot s : p11.getSlotList(true)) {
			if (((NativePKCS11Slot) s).getNativeID() == id)
				return (NativePKCS11Slot) s;
		}
		throw new AssertionError("slot " + id + " not listed");
	}

	/** Makes a token with this label in this JVM's token store and gives its slot ID. */
	public static synchronized long initToken(String label) throws Exception {
		// SOFTHSM2_CONF must be set, because new File(null) throws NullPointerException.
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		Path tokens = conf.toPath().resolveSibling("tokens");
		if (!storeMade) {
			if (Files.exists(tokens)) {
				try (Stream<Path> s = Files.walk(tokens)) {
					// Reverse order deletes files before the directories that hold them.
					s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
			Files.createDirectories(tokens);
			// The config is rewritten so the module keeps its tokens in files in the directory
			// next to it.
			Files.write(conf.toPath(), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n")
					.getBytes(StandardCharsets.UTF_8));
			storeMade = true;
		}
		// --free puts the token in the first free slot. SoftHSM then gives the slot a new ID,
		// which is read from the output below.
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label,
				"--so-pin", SO_PIN, "--pin", PIN).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IllegalStateException(out);
		// The first "slot N" in the tool's output is the new token's slot ID.
		Matcher m = Pattern.compile("slot (\\d+)").matcher(out);
		if (!m.find())
			throw new IllegalStateException(out);
		return Long.parseLong(m.group(1));
	}
}
