// Stand-in for a physical smart card in a PC/SC reader: a virtual card for vpcd (vsmartcard), used by tests.
// Usage: java stubs/pcsc/VirtualCard.java <atrHex> <port>
//   port 35963 = reader "Virtual PCD 00 00", port 35964 = reader "Virtual PCD 00 01".
// Each vpcd message is a 2-byte big-endian length followed by the payload. One-byte payloads
// 0x00/0x01/0x02 (power off/on, reset) get no answer, 0x04 asks for the ATR, anything else is an
// APDU and is answered with status word 6D00. Ending this process removes the card from the reader.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class VirtualCard {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java VirtualCard.java <atrHex> <port>");
            System.exit(2);
        }
        byte[] atr = hex(args[0]);
        int port = Integer.parseInt(args[1]);
        Socket socket = connect(port); // fails (exit 1) if vpcd never listens
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] msg = new byte[in.readUnsignedShort()];
                in.readFully(msg);
                if (msg.length == 1 && msg[0] >= 0 && msg[0] <= 2) {
                    continue; // power off, power on, reset
                }
                // Every APDU gets 6D00, the ISO 7816-4 status "instruction not supported", unlike
                // a real card, which carries out the commands it knows.
                send(out, msg.length == 1 && msg[0] == 4 ? atr : new byte[] {0x6D, 0x00});
            }
        } catch (IOException e) {
            // vpcd (or pcscd) closed the connection: the card is gone
        }
    }

    /** Tries for about ten seconds, since vpcd may not be listening yet. */
    private static Socket connect(int port) throws InterruptedException, IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (attempt >= 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static void send(DataOutputStream out, byte[] payload) throws IOException {
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    private static byte[] hex(String text) {
        String s = text.replaceAll("[^0-9A-Fa-f]", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
