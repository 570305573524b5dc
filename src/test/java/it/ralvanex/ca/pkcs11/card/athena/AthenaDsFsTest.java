/*
 * Runs the creation of the Athena signature file system through PKCS11Token on a SoftHSM slot of
 * the stub module, with the admin server answering over HTTP. setUp starts the server and reads
 * its address before any test runs. client() adapts Comunication.serverReq to AthenaAdmClient for
 * createDsFs, and the last test calls serverReq directly, also through an HTTP proxy.
 */
package it.ralvanex.ca.pkcs11.card.athena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import it.ralvanex.ca.pkcs11.card.CardFamily;
import it.ralvanex.ca.pkcs11.card.CardStore;
import it.ralvanex.ca.pkcs11.card.FSStrategy;
import it.ralvanex.ca.pkcs11.card.FSStrategyParameters;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.provider.pkcs11.PKCS11Token;
import it.sellatec.pkcs11.SoftHsm;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Athena signature file system on the middleware stand-in (stubs/middleware) with the admin
 * server stand-in (stubs/adminserver), run as a process, behind Comunication.serverReq.
 */
class AthenaDsFsTest {

	private static Process server;
	private static String url;
	private static long slotId;
	private static PKCS11Token token;

	@BeforeAll
	static void setUp() throws Exception {
		slotId = SoftHsm.initToken("athena");
		// Port 0 lets the server take a free port. stderr is passed through, while stdout is kept
		// for the address line.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/adminserver/AdminServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		url = "http://" + line.substring(line.lastIndexOf(' ') + 1) + "/";
		token = new PKCS11Token();
		// The token is bound to the stub module and to the slot that initToken returned.
		token.initializeLib(new String[] { SoftHsm.STUB_MODULE, Long.toString(slotId) });
	}

	@AfterAll
	static void tearDown() {
		server.destroy();
	}

	private static CardFamily family(FSStrategy strategy) throws Exception {
		return CardStore.getInstance().getCardFamilies().stream()
				.filter(f -> f.getFsStrategy() == strategy).findFirst().orElseThrow();
	}

	private static AthenaAdmClient client() {
		return (request, operation, data) -> {
			try {
				// The operation and the hex of the data go out as one string, and the hex reply is
				// decoded back to bytes. Any failure is rethrown unchecked.
				return Hex.decode(Comunication.serverReq(url, request, null, "", operation + Hex.toHexString(data)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	@Test
	void createsTheSignatureFileSystem() throws Exception {
		token.setCardFamily(family(FSStrategy.ATHENA));
		token.createDsFs(new AthenaFsStrategyParameters("24680", SoftHsm.SO_PIN, client()));

		assertEquals("", token.getLabel().trim());
		token.openSession(false, "24680");
		token.closeSession();
		// A separate native session on the stub module reads back the values stored for the new DS
		// PIN, the PUK and ctl64.
		NativePKCS11Session session = (NativePKCS11Session) SoftHsm.slot(NativePKCS11.getInstance(SoftHsm.STUB_MODULE, false), slotId)
				.openSession(6L, null, null);
		assertEquals("24680", session.getTokenParam("dspin"));
		assertEquals(SoftHsm.SO_PIN, session.getTokenParam("dspuk"));
		assertEquals("ef15", session.getTokenParam("ctl64"));
		session.close();
	}

	@Test
	void refusesAFamilyWithoutStrategyOtherParametersAndAWrongPuk() throws Exception {
		token.setCardFamily(family(FSStrategy.NONE));
		// With strategy NONE the call fails even when the parameters are null.
		assertThrows(UnsupportedOperationException.class, () -> token.createDsFs(null));
		token.setCardFamily(family(FSStrategy.ATHENA));
		// A parameters object that is not an AthenaFsStrategyParameters is refused with Invalid
		// Parameters.
		CapiException e = assertThrows(CapiException.class, () -> token.createDsFs(new FSStrategyParameters() { }));
		assertEquals("Invalid Parameters", e.getMessage());
		// A PUK other than SoftHsm.SO_PIN gives error code 2001.
		e = assertThrows(CapiException.class, () -> token.createDsFs(new AthenaFsStrategyParameters("24680", "87654321", client())));
		assertEquals(2001, e.getErrorCode());
		// no reply for the DF2 keys: the DF2 area is not set up, and the caller is told
		AthenaAdmClient noDf2 = (request, operation, data) -> request.equals("DF2") ? null : client().serverReq(request, operation, data);
		e = assertThrows(CapiException.class, () -> token.createDsFs(new AthenaFsStrategyParameters("24680", SoftHsm.SO_PIN, noDf2)));
		assertEquals(10040, e.getErrorCode());
	}

	@Test
	void asksTheAdminServer() throws Exception {
		// The D operation round-trips: its six-character reply, sent back with D, returns the
		// original 00ff10.
		String once = Comunication.serverReq(url, "DF2", null, "", "D00ff10");
		assertEquals(6, once.length());
		assertEquals("00ff10", Comunication.serverReq(url, "DF2", null, "", "D" + once));

		// An unknown operation letter comes back as an exception with this message.
		Exception e = assertThrows(Exception.class, () -> Comunication.serverReq(url, "DF2", null, "", "X00"));
		assertEquals("unknown operation X for DF2", e.getMessage());

		// also a proxy that asks for Basic authentication
		HttpServer quiet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		quiet.createContext("/", ex -> {
			String given = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			boolean refused = given != null && !given.equals("Basic " + Base64.getEncoder().encodeToString("utente:segreta".getBytes(StandardCharsets.UTF_8)));
			byte[] reply = "DF-DSout:00\n".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(refused ? 407 : 200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		quiet.start();
		try {
			// Asked for DF2, a reply that names only DF-DS yields an empty string.
			assertEquals("", Comunication.serverReq("http://127.0.0.1:" + quiet.getAddress().getPort() + "/", "DF2", null, "", "D00"));
			// Here the server is also the proxy; the request goes through it with credentials and
			// returns the 00 after DF-DSout:.
			assertEquals("00", Comunication.serverReq("http://127.0.0.1:" + quiet.getAddress().getPort() + "/", "DF-DS",
					new Proxy(Proxy.Type.HTTP, quiet.getAddress()), "utente:segreta", "D00"));
		} finally {
			quiet.stop(0);
		}
	}
}
