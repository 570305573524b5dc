/*
 * AdminServer - test stand-in for the card administration server that the Athena signature
 * file-system creation (AthenaDsFsGenerator, through an AthenaAdmClient and
 * Comunication.serverReq) talks to. It does plain work on the data it is sent; nothing is taken
 * from a real server.
 *
 * Run: java stubs/adminserver/AdminServer.java <port>   (port 0 picks a free one; the line
 * "AdminServer listening on 127.0.0.1:<port>" is printed once it is ready)
 *
 * Request: POST to any path, form body (not URL-encoded), as Comunication.serverReq sends it:
 *   <request>=<operation><hex data>&serialNumber=<serial>&ctype=<type>
 *   request "DF-DS" or "DF2"; operation one letter:
 *     D  (DF-DS and DF2) "decrypt": data XOR a keystream of SHA-256(serial ":" request ":" i)
 *        blocks, i = 0, 1, ...; the result has the length of the data (applying it twice gives
 *        the data back).
 *     A  (DF-DS only) sign a challenge: HMAC-SHA256 keyed with SHA-256("adm:" serial), 32 bytes.
 * Reply: always HTTP 200, text/plain, one line "<request>out:<hex result>". A malformed request
 * (no fields, unknown request or operation, empty or non-hex data, missing serialNumber) gets
 * "<request>out:*<message>", with <request> = the first field name ("" when there is none).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AdminServer {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java AdminServer.java <port>");
			System.exit(2);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", AdminServer::handle);
		server.start();
		System.out.println("AdminServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				form.putIfAbsent(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		String reqType = form.isEmpty() ? "" : form.keySet().iterator().next();
		String out;
		try {
			out = HexFormat.of().formatHex(answer(reqType, form));
		} catch (IllegalArgumentException e) {
			out = "*" + e.getMessage();
		} catch (Exception e) {
			out = "*internal error: " + e;
		}
		byte[] reply = (reqType + "out:" + out + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply);
		}
	}

	private static byte[] answer(String reqType, Map<String, String> form) throws Exception {
		if (reqType.isEmpty())
			throw new IllegalArgumentException("empty request");
		if (!reqType.equals("DF-DS") && !reqType.equals("DF2"))
			throw new IllegalArgumentException("unknown request " + reqType);
		String serial = form.get("serialNumber");
		if (serial == null || serial.isEmpty())
			throw new IllegalArgumentException("missing serialNumber");
		String value = form.get(reqType);
		if (value.length() < 2)
			throw new IllegalArgumentException("missing operation or data");
		byte[] data;
		try {
			data = HexFormat.of().parseHex(value.substring(1));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("data is not hex");
		}
		char op = value.charAt(0);
		if (op == 'D') {
			byte[] out = new byte[data.length];
			byte[] block = new byte[0];
			for (int i = 0; i < data.length; i++) {
				if (i % 32 == 0)
					block = sha256(serial + ":" + reqType + ":" + (i / 32));
				out[i] = (byte) (data[i] ^ block[i % 32]);
			}
			return out;
		}
		if (op == 'A' && reqType.equals("DF-DS")) {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(sha256("adm:" + serial), "HmacSHA256"));
			return mac.doFinal(data);
		}
		throw new IllegalArgumentException("unknown operation " + op + " for " + reqType);
	}

	private static byte[] sha256(String s) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
	}
}
