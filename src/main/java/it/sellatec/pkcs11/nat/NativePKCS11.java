package it.sellatec.pkcs11.nat;

import com.sun.jna.NativeLibrary;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.Pkcs11ExceptionUtils;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import sun.security.pkcs11.wrapper.CK_INFO;

/**
 * One instance per resolved library path, shared through the static map. Native initialize and
 * finalize calls are reference-counted per instance.
 */
public class NativePKCS11 extends PKCS11 {

	private String path;
	private sun.security.pkcs11.wrapper.PKCS11 wrapper;
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Reads at the containsKey check and at the later get happen outside the lock, which a
	 * concurrent map allows. Only the put is synchronized.
	 */
	private static final Map<String, NativePKCS11> instances = new ConcurrentHashMap<String, NativePKCS11>();
	
	// Conteggio dei riferimenti ed istanze del costruttore.
	private int referenceCount = 0;
	private boolean wrapperLoaded = false;
	private ExtraFunctionPointer extraFunctionPointer; 
	
	private boolean middlewareAthena;

	/**
	 * Ottiene un istanza del wrapper per Pkcs11, verifica preventivamente che non ne esista gia una per il path di libreria indicato.
	 * Lancia eccezioni in caso di problemi di caricamento della libreria 
	 * @param path Percorso libreria Pkcs11
	 * @param initialize Indica se effettuare l'inizializzazione della libreria. 
	 * 			Nel caso in cui vengano fatti inizializzazioni di sessione senza aver in precedenza invocato l'inizializzazione bisogna
	 * 			che sia attivo questo flag per eseguire tutti i metodi correttamente
	 * @return Un oggetto di tipo NativePKCS11 per il path indicato
	 * @throws CapiPKCS11Exception Errori di caricamento lib Pkcs 11
	 * @throws IOException Errore in fase di caricamento lib
	 */
	public static NativePKCS11 getInstance(String path, boolean initialize) throws CapiPKCS11Exception, IOException {
		
		// Runs pending finalizers before a library is loaded or reused.
		System.runFinalization();
		String activePKCS11Path = null;
		
		try {
			
			// Verifica se la libreria è esistente e path corretto
			NativePKCS11.loadPKCS11Library(path);
			activePKCS11Path = path;
			
		} catch (Throwable e) {
			
			NativePKCS11.logger.debug("Unable to load " + path);
			String installFolder = System.getProperty("driver.folder", "");
			File embeddedLib;

			// With no driver.folder set, the fallback is the same path resolved against the
			// working directory. For a path that is already absolute, that is the path that just
			// failed.
			if (installFolder.isEmpty()) {
				
				NativePKCS11.logger.debug("driver.folder is empty, try with embedded");
				embeddedLib = new File(new File(path).getAbsolutePath());
				
			} else {
				
				NativePKCS11.logger.debug("Found driver.folder " + installFolder + " , try with embedded");
				embeddedLib = new File(installFolder + File.separator + path);
			}

			if (embeddedLib.exists()) {
				NativePKCS11.logger.debug("Embedded lib " + embeddedLib.getAbsolutePath());
				// If this second load fails, the error propagates to the caller instead of
				// reaching the UnsatisfiedLinkError below.
				NativePKCS11.loadPKCS11Library(embeddedLib.getAbsolutePath());
				activePKCS11Path = embeddedLib.getAbsolutePath();
			}
		}

		// Reached only when the fallback file does not exist.
		if (activePKCS11Path == null) {
			throw new UnsatisfiedLinkError(path);
		}
		
		// Se non è presente in cache la registro
		if (!NativePKCS11.instances.containsKey(activePKCS11Path)) {

			synchronized(NativePKCS11.instances) {
				// Controllo per evitare doppie istanziazioni in reiterazioni sincronizzate
				if (!NativePKCS11.instances.containsKey(activePKCS11Path)) {
					// Inserimento nella mappa con chiave il percorso di libreria
					NativePKCS11.instances.put(activePKCS11Path, new NativePKCS11(activePKCS11Path, initialize));
					return NativePKCS11.instances.get(activePKCS11Path);
				}
			}
		}

		// Ritorna l'istanza dalla mappa di quelle salvate
		NativePKCS11 instance = NativePKCS11.instances.get(activePKCS11Path);
		// Se è richiesta l'inizializzazione fa la libInitialize
		if (initialize) {
			// Every later request with initialize=true adds one reference. Each of these needs a
			// matching libFinalizePublic.
			instance.libInitializePublic();
		}
		
		return instance;
	}

	/**
	 * Il costruttore è privato per usare solo il metodo getInstance.
	 * Crea eccezioni se si verificano stati di errore in fase di chiamate Pkcs11.
	 * @param path Percorso della libreria da utilizzare
	 * @param initialize Indica se invocare o no la libInitialize()
	 * @throws CapiPKCS11Exception Errori di inizializzazione diversi dalla doppia inizializzazione
	 * @throws IOException Errore in fase di caricamento lib
	 */
	private NativePKCS11(String path, boolean initialize) throws CapiPKCS11Exception, IOException {
		
		this.path = path;
		
		// The "asepkcs" substring test is case-insensitive.
		if (path.toLowerCase().contains("asepkcs")) {
			this.middlewareAthena = true;
		}
		
		if (initialize) {
			try {
				// Inizializzazione interna libreria Pkcs11
				this.libInitializePublic();
			} catch (CapiPKCS11Exception e) {
				// 401 è l'errore di doppia inizializzazione di Pkcs11
				if(e.getErrorCode() == Pkcs11ExceptionUtils.CRYPTOKI_ALREADY_INITIALIZED || "CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(e.getMessage())) {
					// Le altre eccezioni continuano ad essere segnalate
					return;
				} else {
					throw e;
				}
			}
		}
		
	}
	
	/**
	 * Inizializza la libreria Pkcs11.
	 * Il metodo è synchronized su istanza.
	 * Inoltre incrementa il referenceCount per evitare la finalize non sincronizzata.
	 * Registra nel log il tempo di esecuzione di queste operazioni e inizializza il puntatore alle funzioni manufacturer specific.
	 * @throws CapiPKCS11Exception Errori del package JNI
	 * @throws IOException Errore in fase di caricamento lib
	 */
	public void libInitializePublic() throws CapiPKCS11Exception, IOException {
		synchronized(this) {
			long start = System.currentTimeMillis();
			// Native loading happens only for the first reference. Later calls just increment the
			// counter.
			if (this.referenceCount == 0) {
				
				// isInitialized() calls getSlotList through the wrapper. While the wrapper is
				// still null, that throws and is read as false.
				if (!isInitialized()) {
					
					NativePKCS11.logger.debug("Call native libInitialize [START]");
					
					try {

						// Chiamata al BridgeJNI
						this.wrapper = sun.security.pkcs11.wrapper.PKCS11.getInstance(this.path, "C_GetFunctionList", null, false);

					} catch (Exception e) {

						if (e instanceof IOException) {
							throw (IOException) e;
						}
						throw new CapiPKCS11Exception(e.getMessage(), e);
					}
					
					this.extraFunctionPointer = new ExtraFunctionPointer(this.path);
					
					NativePKCS11.logger.debug("Call native libInitialize [END in {} ms]", System.currentTimeMillis() - start);
					this.wrapperLoaded = true;
					
					// When slots still cannot be listed, C_Initialize is called through the JNA
					// bindings, which also fixes the calling convention used by
					// extraFunctionPointer.
					if (!isInitialized()) {
						
						NativePKCS11.logger.info("Non inizializzata reinizializzo");
						this.extraFunctionPointer.initialize(null);
						
					}
					
				} else {
					// In this branch wrapper and extraFunctionPointer keep their previous values,
					// and the counter is still incremented.
					NativePKCS11.logger.debug("Pkcs11 Already Intialized by Other Modules [END in {} ms]", System.currentTimeMillis() - start);
				}
				
			} else {
				NativePKCS11.logger.debug("Library already initialized");
			}
			
			// Incrementa se non interviene nessuna eccezione
			this.referenceCount ++;
		}
	}
	
	/**
	 * Termina la libreria Pkcs11.
	 * Il metodo è synchronized su istanza.
	 * Decrementa il referenceCount se questo è >0; la C_Finalize viene invocata solo all'ultimo riferimento.
	 * Registra nel log il tempo di esecuzione di queste operazioni.
	 */
	public void libFinalizePublic() {
		synchronized(this) {
			long start = System.currentTimeMillis();
			// If called with no outstanding references, this does nothing, so the count never goes
			// negative.
			if (this.referenceCount > 0) {
				
				// The native C_Finalize runs only when the last reference is released. An error
				// from it is logged, not thrown.
				if (this.referenceCount == 1) {
					
					NativePKCS11.logger.debug("Call native libFinalize [START]");
					
					if (this.wrapperLoaded) {
						try {
							// Il wrapper è valorizzato solo se caricato dalla libInitializePublic
							this.wrapper.C_Finalize(null);
						} catch (Exception e) {
							NativePKCS11.logger.error("Errore in fase di Finalize ", e);
						}
						this.wrapper = null;
						this.wrapperLoaded = false;
					}
					
					NativePKCS11.logger.debug("Call native libFinalize [END in {} ms]", System.currentTimeMillis() - start);
				} else {
					NativePKCS11.logger.debug("Library used by other reference");
				}
				
				// DECREMENTA IL REFERENCE COUNT
				this.referenceCount --;
			}
		}
	}
	
	/**
	 * Esegue la libFinalizePublic della libreria Pkcs11, ignorando le eccezioni
	 */
	public void unloadLibrary() {
		try {
			this.libFinalizePublic();
		} catch (Exception e) {
			return;
		}
	}
	
	public int getReferenceCount() {
		return this.referenceCount;
	}
	
	public static int nativeInstancesCount() {
		return NativePKCS11.instances.size();
	}
	
	@Override 
	public String getBridgeVersion() {
		return "7.0";
	}

	protected static void loadPKCS11Library(String libraryPath) {
		// Carica la libreria nativa tramite JNA, lancia un errore se non è caricabile
		NativeLibrary.getInstance(libraryPath);
	}

	/**
	 * Any failure of C_GetSlotList, including a null wrapper, is treated as "not initialized".
	 */
	public boolean isInitialized() {
		boolean initialized = false;
		
		try {
			
			this.getSlotList(false);
			initialized = true;
			
		} catch (Exception e) {
			// Non fa nulla
		}
		
		return initialized;
	}
	
	// CHECKSTYLE:OFF
	@Override
	public PKCS11Info getInfo() throws CapiPKCS11Exception {
		
		try {
			
			CK_INFO info = this.wrapper.C_GetInfo();
			return new NativePKCS11Info(info);
			
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public PKCS11Slot[] getSlotList(boolean tokenPresent) throws CapiPKCS11Exception {
		
		try {
			
			long[] slotIDs = this.wrapper.C_GetSlotList(tokenPresent);
			// Each slot holds a back-reference to this instance so it can use the shared wrapper.
			PKCS11Slot[] slots = new PKCS11Slot[slotIDs.length];
			for (int i = 0; i < slotIDs.length; i++) {
				
				slots[i] = new NativePKCS11Slot(this, slotIDs[i]);
				
			}
			
			return slots;
			
		} catch (Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public PKCS11Slot waitForSlotEvent(boolean dontBlock) throws CapiPKCS11Exception {
		
		throw new UnsupportedOperationException();
	}

	final sun.security.pkcs11.wrapper.PKCS11 getWrapper() {
		return this.wrapper;
	}
	// CHECKSTYLE:ON

	public ExtraFunctionPointer getExtraFunctionPointer() {
		return this.extraFunctionPointer;
	}

	public void setExtraFunctionPointer(ExtraFunctionPointer extraFunctionPointer) {
		this.extraFunctionPointer = extraFunctionPointer;
	}
	
	public boolean isMiddlewareAthena() {
		return this.middlewareAthena;
	}

	public void setMiddlewareAthena(boolean middlewareAthena) {
		this.middlewareAthena = middlewareAthena;
	}
	
}
