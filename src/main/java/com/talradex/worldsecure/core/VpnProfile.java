/*
 * Holds the strings of one VPN profile, converts them to a VpnConfig and can install the profile's
 * certificate. toConfig copies name to title, server to author, username to url and password to
 * summary, with the session fixed to IKEV2_EAP; remoteId and certificate are not carried over.
 * installCertificate parses the certificate text as X.509, stores it in the local certificate
 * store and has the certificate manager reload and sync.
 */
package com.talradex.worldsecure.core;

import com.talradex.worldsecure.data.Session;
import com.talradex.worldsecure.logic.CertificateManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class VpnProfile
{
    public VpnProfile(String name, String server, String username, String password, String remoteId, String certificate)
    {
        this.name = name;
        this.server = server;
        this.username = username;
        this.password = password;
        this.remoteId = remoteId;
        this.certificate = certificate;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    private String name;
    private String server;
    private String username;
    private String password;
    private String remoteId;
    private String certificate;

    public com.talradex.worldsecure.data.VpnConfig toConfig()
    {
        com.talradex.worldsecure.data.VpnConfig config = new com.talradex.worldsecure.data.VpnConfig();
        config.setTitle(name);
        config.setAuthor(server);
        // Every profile converts to the same session type, whatever its fields hold.
        config.setSession(Session.IKEV2_EAP);
        config.setUrl(username);
        config.setSummary(password);
        return config;
    }

    /**
     * Adds the X509 certificate held in `certificate` to the local certificate store
     * and reloads the certificate manager
     */
    public void installCertificate()
    {
        InputStream is;
        // Null or empty certificate text leaves the store untouched.
        if ((certificate != null) && (!certificate.isEmpty()))
        {
            try
            {
                is = new ByteArrayInputStream(certificate.getBytes());
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate ca = (X509Certificate) cf.generateCertificate(is);
                // The store type must be registered by an installed provider; otherwise
                // getInstance throws and the catch below handles it.
                KeyStore keyStore = KeyStore.getInstance("LocalCertificateStore");
                // Loading with null arguments initialises the store before an entry can be set.
                keyStore.load(null, null);
                keyStore.setCertificateEntry(null, ca);
                // The manager is reloaded after the entry is written so it picks up the new
                // certificate, then synced.
                CertificateManager.getInstance().reload();
                CertificateManager.getInstance().sync();
            } catch (Exception ex) {
                // Failures are only printed; the caller is not told whether the certificate was
                // installed.
                ex.printStackTrace();
            }
        }

    }
}
