package com.talradex.worldsecure.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps the trusted CA certificates of each source. reload drops what was read; the next sync or
 * getStore reads the key stores again.
 */
public class CertificateManager {

    /**
     * SYSTEM is the platform's CA store, LOCAL the certificates this app installs.
     */
    public enum CertificateSource {
        SYSTEM("AndroidCAStore"),
        LOCAL("LocalCertificateStore");

        private final String keyStoreType;

        CertificateSource(String keyStoreType) {
            this.keyStoreType = keyStoreType;
        }
    }

    private static CertificateManager instance;
    private Store store;

    public static synchronized CertificateManager getInstance() {
        if (instance == null) {
            instance = new CertificateManager();
        }
        return instance;
    }

    public synchronized void reload() {
        store = null;
    }

    public void sync() {
        getStore();
    }

    public synchronized Store getStore() {
        if (store == null) {
            store = new Store();
        }
        return store;
    }

    /**
     * The certificates read from every source at one time.
     */
    public static class Store {
        private final Map<CertificateSource, Hashtable<String, X509Certificate>> certificates = new EnumMap<>(CertificateSource.class);

        Store() {
            for (CertificateSource source : CertificateSource.values()) {
                certificates.put(source, load(source));
            }
        }

        /**
         * A source whose key store is missing or unreadable has no certificates.
         */
        private static Hashtable<String, X509Certificate> load(CertificateSource source) {
            Hashtable<String, X509Certificate> result = new Hashtable<>();
            try {
                KeyStore keyStore = KeyStore.getInstance(source.keyStoreType);
                keyStore.load(null, null);
                for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        result.put(alias, (X509Certificate) cert);
                    }
                }
            } catch (Exception e) {
                // no such store on this device
            }
            return result;
        }

        public Hashtable<String, X509Certificate> getCertificates(CertificateSource source) {
            return new Hashtable<>(certificates.get(source));
        }
    }
}
