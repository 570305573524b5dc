/*
 * Describes a card family: its name, default PIN and PUK, CNS, DS and FS strategies, and the
 * PKCS#11 libraries that can drive it. The library list is transient, while the drive names in
 * libReferences are kept, so rebuild() restores the list from a CardStore. getPKCS11 tries the
 * libraries in order and caches the first that loads in selected_lib, and later calls reuse it.
 * Equality and hashing depend on the name alone.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class CardFamily {

	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
    private String name;
    private String defaultPIN;
    private String defaultPUK;
    private CNSStrategy cnsStrategy = CNSStrategy.NONE;
	private DSStrategy dsStrategy = DSStrategy.NONE;
	private FSStrategy fsStrategy = FSStrategy.NONE;
    /**
     * Library that loaded last time; getPKCS11 uses it directly once set.
     */
    private transient CardLibrary selected_lib;
    /**
     * Can be null when the object is created without a constructor; rebuild() recreates it.
     */
    private transient LinkedList<CardLibrary> libs = null;
    /**
     * Drive names kept in step with libs by addLib, in the order they were added.
     */
    private final List<String> libReferences = new ArrayList<String>();
    
    public CardFamily(String name, String defaultPIN, String defaultPUK, CNSStrategy cnsStrategy, DSStrategy dsStrategy) {
    	this(name, defaultPIN, defaultPUK, cnsStrategy, dsStrategy, FSStrategy.NONE);
    }

    /**
     * The 5-argument constructor calls this one with FSStrategy.NONE.
     */
    public CardFamily(String name, String defaultPIN, String defaultPUK, CNSStrategy cnsStrategy, DSStrategy dsStrategy, FSStrategy fsStrategy) {
        this.name = name;
        this.defaultPIN = defaultPIN;
        this.defaultPUK = defaultPUK;
        this.cnsStrategy = cnsStrategy;
        this.dsStrategy = dsStrategy;
        this.fsStrategy = fsStrategy;
        libs = new LinkedList<CardLibrary>();
    }

    public String getName() {
        return name;
    }

    /**
     * The name must be non-null.
     */
    public boolean isCustomOverride(){
        return name.equals(FamilyName.CUSTOM);
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultPIN() {
        return defaultPIN;
    }

    public void setDefaultPIN(String defaultPIN) {
        this.defaultPIN = defaultPIN;
    }

    public String getDefaultPUK() {
        return defaultPUK;
    }

    public void setDefaultPUK(String defaultPUK) {
        this.defaultPUK = defaultPUK;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj){
        	return true;
        }
        if(!(obj instanceof CardFamily)){
        	return false;
        }
        CardFamily toCompare = (CardFamily) obj;
        
        // Two families with the same name are equal even if their libraries or strategies differ;
        // a null name on this side throws NullPointerException.
        return this.name.equals(toCompare.name);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Example: a null name gives 97 * 7 = 679, and otherwise the result is 679 plus the name's
        // hash, which matches the name-only equals.
        hash = 97 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    /**
     * Returns the live list itself, so changes made through it skip libReferences.
     */
    public LinkedList<CardLibrary> getLib() {
        return (libs);
    }

    /**
     * A library already present by CardLibrary.equals is skipped, so each name is recorded once;
     * libs must be non-null.
     */
    public void addLib(CardLibrary lib){
        LinkedList<CardLibrary> libs = getLib();
        if(!libs.contains(lib)){
            libs.add(lib);
            libReferences.add(lib.getDriveName());
        }
    }
    
    /**
     * One "key value" line for each non-null field, then a "lib ref" line for each reference, then
     * each library's name followed by its indented non-null Windows, Linux and OS X drives.
     */
    @Override
    public String toString() {
    	String value = "";
    	
        if(name!=null){
        	value = value + "name "+name + "\n";
        }
        if(selected_lib!=null){
        	value = value + "selected_lib " + selected_lib.getDrive() + "\n";
        }
        if(defaultPIN!=null){
        	value = value + "defaultPIN " + defaultPIN + "\n";
        }
        if(defaultPUK!=null){
        	value = value + "defaultPUK " + defaultPUK + "\n";
        }
        if(cnsStrategy!=null){
        	value = value + "cnsStrategy " + cnsStrategy.name() + "\n";
        }
        if(dsStrategy!=null){
        	value = value + "dsStrategy " + dsStrategy.name() + "\n";
        }
        if(fsStrategy!=null){
        	value = value + "fsStrategy " + fsStrategy.name() + "\n";
        }
        if(libReferences!=null){
        	for(String libReference: libReferences){
        		value = value + "lib ref " + libReference + "\n";
        	}
        }
        if(libs!=null){
        	for(CardLibrary lib: libs){
        		value = value + "lib " + lib.getDriveName() + "\n";
        		if(lib.getWindowsDrive()!=null){
        			value = value + "    " + lib.getWindowsDrive()+"\n";
        		}
        		if(lib.getLinuxDrive()!=null){
        			value = value + "    " + lib.getLinuxDrive()+"\n";
        		}
        		if(lib.getOsxDrive()!=null){
        			value = value + "    " + lib.getOsxDrive()+"\n";
        		}
        	}
        }
        return value;
    }

    public CardLibrary getSelected_lib() {
        return selected_lib;
    }

    public void setSelected_lib(CardLibrary selected_lib) {
        this.selected_lib = selected_lib;
    }
    
    /**
     * Appends each referenced library without clearing libs first, so it expects an empty or null
     * list; for every name the first store library with that drive name is used. A name with no
     * match stops the rebuild with IOException, leaving the earlier names already added.
     */
    void rebuild(CardStore parent) throws IOException {
        if(this.libs == null){
            this.libs = new LinkedList<CardLibrary>();
        }
        for (String libName : libReferences) {
            boolean found = false;
            for (CardLibrary cl : parent.getCardLibraries()) {
                if (cl.getDriveName().equals(libName)) {
                    libs.add(cl);
                    found = true;
                    break;
                }
            }
            if(!found){
                throw new IOException("No Drive Found --> "+libName);
            }
        }
    }

    /**
     * Same as getPKCS11(true).
     */
    public NativePKCS11 getPKCS11() throws CapiPKCS11Exception, IOException{
        return getPKCS11(true);
    }

    public NativePKCS11 getPKCS11(boolean setUpDebug) throws CapiPKCS11Exception, IOException{    	
        NativePKCS11 toRet;

        // A cached library is loaded with no fallback, so its failure reaches the caller.
        if(getSelected_lib() != null){
            logger.info("pkcs11: "+getSelected_lib().getDriveName()); 
            return NativePKCS11.getInstance(getSelected_lib().getDrive(), setUpDebug);
        }
               
        for(CardLibrary lib : getLib()){
        	logger.info("look for library "+lib.getDriveName());

            try{
                toRet = NativePKCS11.getInstance(lib.getDrive(), setUpDebug);
                setSelected_lib(lib);
                logger.info("library selected");
                return toRet;
            }
            catch(Throwable t){
            	logger.debug("library not found {}",lib.getDrive(),t); 
            }
        }            
        // Reached when no library loads or the list is empty; this is an Error, not one of the
        // declared exceptions.
        throw new UnsatisfiedLinkError("Unable to link any library of family " + getName());
    }
    
	public CNSStrategy getCnsStrategy() {
		return cnsStrategy;
	}
	
	public DSStrategy getDsStrategy() {
		return dsStrategy;
	}
	
    public FSStrategy getFsStrategy() {
		return fsStrategy;
	}
}
