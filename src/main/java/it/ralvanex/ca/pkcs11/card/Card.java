/*
 * Mutable holder for one detected card: its PKCS#11 slot, serial, family, ATR and pData.
 * getToken() hands the card itself, as TokenParameters, to TokenHelper.initToken under the type
 * name PKCS11Token.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;

import org.slf4j.Logger;

public class Card implements TokenParameters {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
    /**
     * Indices 0 to 3 for key kinds; no method in this class reads them.
     */
    public static final int KEY_DS = 0;
    public static final int KEY_AUTH = 1;
    public static final int KEY_CNS = 2;
    public static final int KEY_P11 = 3;

    private PKCS11Slot slot;
    private String serial;
    private CardFamily cardFamily;
    private ConfigParameter conf;
    private CardUtilsConfig setup;
    private PData pData = null;
    private ATR atr; 

    public Card() {
    }

    public CardFamily getCardFamily() {
        return cardFamily;
    }

    public void setCardFamily(CardFamily cardFamily) {
        this.cardFamily = cardFamily;
    }

    public PKCS11Slot getSlot() {
        return slot;
    }

    public void setSlot(PKCS11Slot slot) {
        this.slot = slot;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
    
    /**
     * The family must be set first; family "X" with serial "123" gives "X_123", and a null serial
     * prints as "null".
     */
    @Override
	public String toString() {
        return cardFamily.getName()+"_"+serial;
    }
    
    @Deprecated
    public ConfigParameter getConf() {
        return conf;
    }

    @Deprecated
    public void setConf(ConfigParameter conf) {
        this.conf = conf;
    }
    
    /**
     * Nothing is cached here; every call goes back to TokenHelper with this card as its
     * parameters.
     */
    public TokenSpi getToken() throws CapiException {
    	logger.info("Inizializzazione Token PKCS11");
    	return TokenHelper.initToken("PKCS11Token", this);
    } 
    
    @Deprecated
    public CardUtilsConfig getSetup() {
        return setup;
    }

    @Deprecated
    public void setSetup(CardUtilsConfig setup) {
        this.setup = setup;
    }

    public void setpData(PData pData){
        this.pData = pData;
    }

    public PData getpData(){
        return pData;
    }
    
    public ATR getAtr() {
        return atr;
    }

    public void setAtr(ATR atr) {
        this.atr = atr;
    }
}
