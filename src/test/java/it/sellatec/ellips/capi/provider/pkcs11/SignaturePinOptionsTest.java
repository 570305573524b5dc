package it.sellatec.ellips.capi.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.pkcs11.SoftHsm;


import org.junit.jupiter.api.Test;

/** The signature PIN options on the middleware stand-in (stubs/middleware), whose parameters start as "false". */
class SignaturePinOptionsTest {

	@Test
	void appliesTheOptionsWhenASessionOpens() throws Exception {
		long slotId = SoftHsm.initToken("options");
		PKCS11Token token = new PKCS11Token();
		token.initializeLib(new String[] { SoftHsm.STUB_MODULE, Long.toString(slotId) });
		token.setEnableSessionGui(Bit4IDConfigPkcs11Params.ENABLE);
		System.setProperty(Bit4IDConfigPkcs11Params.DS_PIN_IS_CNS_PIN_SYS_PROPERTY, "true");
		token.openSession(false, SoftHsm.PIN);
		assertTrue(token.isSessionDsPinGuiEnable());
		assertTrue(token.isSessionDsPinIsCnsPin());
		token.finalizeLib();
	}
}
