package com.talradex.worldsecure.keystore;

import android.content.Context;

import com.talradex.worldsecure.hex.Hex;
import com.talradex.worldsecure.state.WorldSecure;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The certificates this app installs, one DER file each in the app's private files. An alias is
 * "local:" and the SHA-1 of the certificate in hex, so installing the same certificate twice keeps
 * one copy.
 */
public class CertificateStore {
    private static final String ALIAS_PREFIX = "local:";
    private final File directory;

    public CertificateStore() {
        directory = WorldSecure.getInstance().getDir("certificates", Context.MODE_PRIVATE);
    }

    public List<String> aliases() {
        List<String> aliases = new ArrayList<>();
        String[] names = directory.list();
        if (names != null) {
            for (String name : names) {
                aliases.add(ALIAS_PREFIX + name);
            }
        }
        return aliases;
    }

    public boolean containsAlias(String alias) {
        return fileOf(alias).isFile();
    }

    /**
     * Null when the alias is unknown or its file cannot be read.
     */
    public Certificate getCertificate(String alias) {
        try {
            byte[] data = Files.readAllBytes(fileOf(alias).toPath());
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the certificate is not in the store.
     */
    public String getCertificateAlias(Certificate cert) {
        String alias = aliasOf(cert);
        return alias != null && containsAlias(alias) ? alias : null;
    }

    public Date getCreationDate(String alias) {
        File file = fileOf(alias);
        return file.isFile() ? new Date(file.lastModified()) : null;
    }

    /**
     * False when the certificate cannot be encoded or written.
     */
    public boolean installCertificate(Certificate cert) {
        String alias = aliasOf(cert);
        if (alias == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(fileOf(alias))) {
            out.write(cert.getEncoded());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteCertificate(String alias) {
        fileOf(alias).delete();
    }

    private File fileOf(String alias) {
        String name = alias != null && alias.startsWith(ALIAS_PREFIX) ? alias.substring(ALIAS_PREFIX.length()) : "";
        return new File(directory, name);
    }

    private static String aliasOf(Certificate cert) {
        try {
            return ALIAS_PREFIX + Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        } catch (Exception e) {
            return null;
        }
    }
}
