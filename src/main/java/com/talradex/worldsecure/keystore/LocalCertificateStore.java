package com.talradex.worldsecure.keystore;

import java.security.Provider;

/**
 * Security provider that makes CertificateKeyStore available as KeyStore type
 * "LocalCertificateStore".
 */
public class LocalCertificateStore extends Provider {
    public LocalCertificateStore() {
        super("LocalCertificateStoreProvider", "1.0", "Certificates installed by this app");
        put("KeyStore.LocalCertificateStore", CertificateKeyStore.class.getName());
    }
}
