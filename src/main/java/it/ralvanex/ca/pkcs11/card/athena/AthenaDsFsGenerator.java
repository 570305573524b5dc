/*
 * Prepares an Athena card's signature file system on one slot through a fixed sequence of reader
 * control calls, admin-server round trips and PKCS#11 token operations. Key data read with
 * slot.control goes to the AthenaAdmClient held in the parameters, and the reply is written back
 * through another control code after its two halves are swapped. A challenge read with control2
 * goes to the server, and the server's reply drives external authentication. Only then is the
 * token reinitialized and its PINs set in a read-write session, and afterwards the DF2 keys get
 * the same read, server, swap and write exchange. Any failing step throws, and steps already done
 * stay applied.
 */
package it.ralvanex.ca.pkcs11.card.athena;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.sellatec.vol.utils.Constants;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class AthenaDsFsGenerator  {
	private NativePKCS11Slot slot;
	private AthenaFsStrategyParameters params;
	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Stores the slot and parameters for generateDsFs; construction does no card I/O.
	 */
	public AthenaDsFsGenerator(NativePKCS11 pkcs11, NativePKCS11Slot slot, AthenaFsStrategyParameters params) {
		this.slot = slot;
		this.params = params;
	}

	public void generateDsFs() throws CapiPKCS11Exception {
		logger.info("Inizio Procedura di creazione FileSystem di Firma Athena");

		// Strips trailing whitespace from the slot description, so "Reader 0   " becomes "Reader
		// 0". This trimmed name is what both control2 calls receive.
		String readerName = slot.getInfo().description().replaceFirst("\\s++$", "");

		logger.debug("Individuato Lettore :{}", readerName);

		logger.debug("Inizialiazzazione policy pin");
		slot.setPinRules();
		logger.debug("Inizialiazzazione policy pin avvenuta con successo");

		logger.debug("Inizio Control CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS");
		// The 128-byte buffer is filled in place by control and then sent whole to the server.
		byte[] tmpData = new byte[128];
		slot.control(AthenaConstants.getDfdsKeysCode, tmpData, tmpData.length);
		logger.debug("Control CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS Terminato con successo {}", Hex.toHexString(tmpData));

		String hexData = Hex.toHexString(params.getClient().serverReq("DF-DS", "D", tmpData));

		/*
		 * Inverte le due metà della stringa esadecimale
		 */
		hexData = hexData.substring(hexData.length() / 2) + hexData.substring(0, hexData.length() / 2);
		logger.debug("Risultanto inversione Byte");

		// After the swap, a reply of "a1b2c3d4" becomes "c3d4a1b2" before decoding. The cut falls
		// at half the character count, so an odd byte count would split inside a byte.
		tmpData = Hex.decode(hexData);

		logger.debug("Inizio Control CONTROL_SET_DFDS_SM_DECRYPTED_KEYS");
		slot.control(AthenaConstants.setDfdsKeysCode, tmpData, tmpData.length);
		logger.debug("Control CONTROL_SET_DFDS_SM_DECRYPTED_KEYS Terminato con successo");

		logger.debug("Inizio Control2 CONTROL_GET_CHALLENGE");
		// control2 writes the challenge into this 16-byte buffer.
		tmpData = new byte[16];
		slot.control2(readerName, AthenaConstants.getChallengeCode, tmpData, tmpData.length);
		logger.debug("Control2 CONTROL_GET_CHALLENGE Terminato con successo {}", Hex.toHexString(tmpData));

		logger.debug("Send Challenge to Admin Server");
		// The server reply replaces the buffer, and its own length, not 16, is passed to external
		// authenticate.
		tmpData = params.getClient().serverReq("DF-DS", "A", tmpData);
		logger.debug("Admin Server Return Signed Challenge {}", Hex.toHexString(tmpData));

		logger.debug("Inizio Control2 CONTROL_EXTERNAL_AUTHENTICATE_DFDS");
		slot.control2(readerName, AthenaConstants.externalAuthenticateDfdsCode, tmpData, tmpData.length);
		logger.debug("Control2 CONTROL_EXTERNAL_AUTHENTICATE_DFDS Terminato con successo");

		// Builds a label of 32 spaces, the blank-padded 32-character label that PKCS#11 token
		// initialization uses.
		String blankLabel = "";
		for (int i = 0; i < 32; i++) {
			blankLabel += " ";
		}

		logger.debug("Inizio Init Token");
		// From here on, a failure leaves the token already reinitialized with the PUK.
		slot.initToken(params.getPuk(), blankLabel);
		logger.debug("Init Token terminata con successo");

		logger.debug("Inizio Open Session");
		// CKF_SERIAL_SESSION | CKF_RW_SESSION
		PKCS11Session session = slot.openSession(6L, null, null);

		// The session flags in the comment above add up as 4 | 2 = 6. initPIN and both initPIN4
		// calls run between the PUK login and logout. If any of them throws, logout is skipped,
		// but finally still closes the session.
		try {
			logger.debug("Inizio Login");
			session.login(true, params.getPuk());
			session.initPIN(params.getPin());
			logger.debug("Impostato PIN CNS");

			((NativePKCS11Session) session).initPIN4(null, params.getPuk(), (byte) 0x04, (byte) 00);
			logger.debug("InitPIN4 Impostato PUK di FIRMA");

			((NativePKCS11Session) session).initPIN4(params.getPuk(), params.getPin(), (byte) 0x03, (byte) 00);
			logger.debug("InitPIN4 Impostato PIN di FIRMA");

			session.logout();
		} finally {
			session.close();
		}
		logger.debug("Chiusa Sessione");

		logger.debug("Inizio Control CONTROL_GET_DF2_SM_ENCRYPTED_KEYS");
		// The DF2 keys follow the same read, server decode and half-swap pattern as the DF-DS
		// keys, using their own control codes.
		tmpData = new byte[128];
		slot.control(AthenaConstants.getDf2KeysCode, tmpData, tmpData.length);
		logger.debug("Control2 CONTROL_GET_DF2_SM_ENCRYPTED_KEYS Terminato con successo {}", Hex.toHexString(tmpData));

		logger.debug("Send CONTROL_GET_DF2_SM_ENCRYPTED_KEYS to Admin Server");
		tmpData = params.getClient().serverReq("DF2", "D", tmpData);
		// With no server reply, DF2 keys and memory stay unchanged and the method fails.
		if (tmpData != null) {
			String out4142 = Hex.toHexString(tmpData);
			logger.debug("Admin Server Return Decrypted 4142");

			/*
			 * Inverte le due metà della stringa esadecimale
			 */
			out4142 = out4142.substring(out4142.length() / 2) + out4142.substring(0, out4142.length() / 2);
			tmpData = Hex.decode(out4142);

			logger.debug("Inizio Control CONTROL_SET_DF2_SM_DECRYPTED_KEYS");
			slot.control(AthenaConstants.setDf2KeysCode, tmpData, tmpData.length);
			logger.debug("Control2 CONTROL_SET_DF2_SM_DECRYPTED_KEYS Terminato con successo");

			// Two fixed bytes passed unchanged to the update-memory control code.
			byte[] df2MemoryUpdateArg = new byte[2];
			df2MemoryUpdateArg[0] = (byte) 0xef;
			df2MemoryUpdateArg[1] = (byte) 0x15;
			
			logger.debug("Inizio Control CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY");
			slot.control(AthenaConstants.updateDf2MemoryCode, df2MemoryUpdateArg, df2MemoryUpdateArg.length);
			logger.debug("Control2 CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY Terminato con successo {}",
					Hex.toHexString(df2MemoryUpdateArg));

			
		} else {
			logger.info("Attenzione chiave ");
			throw new CapiPKCS11Exception("Nessuna risposta dall'Admin Server per le chiavi DF2", null);
		}

		logger.info("Terminata Procedura di creazione FileSystem di Firma Athena");

	}
}
