/*
 * Registers a JCA provider named AndroidKeyStore, so that code asking for that key store, or for
 * RSA pairs from it, works on the JVM. install adds the provider only when none of that name is
 * present. The generator hands each request to SunRsaSign for a new 1024-bit pair. The store
 * answers every lookup as empty and drops whatever is written to it.
 */
package com.weldero.mobile.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * The device's key store ("AndroidKeyStore"), which the JVM lacks: a JCA provider that makes plain RSA key pairs and
 * keeps none, so the app makes its pair again at each start.
 */
public final class DeviceKeyStore extends Provider {
    /**
     * These entries map the service type and algorithm to class names that the JCA creates by
     * reflection, which is why Generator and Store are public and static with no-argument
     * constructors.
     */
    private DeviceKeyStore() {
        super("AndroidKeyStore", 1.0, "the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /**
     * Checks by name first, so repeated calls, such as one from each process reset, never add a
     * second provider.
     */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStore());
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        /**
         * Both initialize overloads ignore their arguments, so a requested size or parameter spec
         * has no effect and every pair comes out as 1024-bit RSA.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Naming SunRsaSign explicitly sends the request to that provider rather than to
                // this one.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(1024);
                return rsa.generateKeyPair();
            } catch (GeneralSecurityException e) {
                // A missing algorithm or provider surfaces as an unchecked exception, since
                // generateKeyPair declares no checked one.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Every query answers null, false, zero or an empty enumeration, and every set or delete is
     * dropped, so an alias written earlier is never found again.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { }
        @Override public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        @Override public boolean engineContainsAlias(String alias) { return false; }
        @Override public int engineSize() { return 0; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Ignores the stream and password, so load(null) succeeds and leaves the store empty.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
