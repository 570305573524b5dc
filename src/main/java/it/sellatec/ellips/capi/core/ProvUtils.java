/*
 * Holds one shared BouncyCastle provider and the Sellatec singleton, which TokenSpi.initProviders
 * adds to java.security.Security when absent.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProvUtils {

	public static Provider bcProvider = new BouncyCastleProvider();

	public static Provider sellatecProvider = SellatecSingleton.getSellatecProvider();
}
