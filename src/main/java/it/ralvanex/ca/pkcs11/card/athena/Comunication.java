/*
 * Sends one request to the admin server over a URL connection and returns the value from the reply
 * line tagged with the request type.
 */
package it.ralvanex.ca.pkcs11.card.athena;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Comunication {

	/**
	 * proxyAuth must not be null. An empty string sends no Proxy-Authorization header; any other
	 * text is sent Basic-encoded as UTF-8 base64. The body is reqType=request followed by the
	 * fixed serialNumber and ctype fields.
	 */
	public static String serverReq(String server, String reqType, Proxy proxy, String proxyAuth, String request) throws Exception {

		String codiceApparato = "00000000000000";
		String ctype = "ATHENA";
		String response = "";

		String serverOut = "";

		URL url = new URL(server);
		URLConnection conn = proxy != null ? url.openConnection(proxy) : url.openConnection();

		// Autenticazione Proxy
		if (!proxyAuth.equals("")) {
			conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(proxyAuth.getBytes(StandardCharsets.UTF_8)));
		}

		// Output is written and closed before getInputStream is called. setDoOutput turns an HTTP
		// request into a POST.
		conn.setDoOutput(true);
		BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
		wr.write(reqType + "=" + request);
		wr.write("&serialNumber=" + codiceApparato);

		// ctype
		wr.write("&ctype=" + ctype);

		wr.flush();
		wr.close();

		// Get the response
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String line = "";
		// With reqType "D", the line "Dout:9F00" sets the result to "9F00", and a later tagged
		// line overwrites it. "Dout:*denied" throws with the message "denied". When no line is
		// tagged, the result is an empty string.
		while ((line = rd.readLine()) != null) {
			if (line.startsWith(reqType + "out:")) {
				serverOut = line.substring((reqType + "out:").length());
				if (serverOut.startsWith("*")) {
					throw new Exception(serverOut.substring(1));
				}
			}
			response += line;
		}
		rd.close();

		return serverOut;
	}

}
