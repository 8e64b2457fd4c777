/*
 * Exposes CertificateStore through the KeyStoreSpi interface as a certificate-only keystore. Alias
 * lookups, deletion, creation dates and certificate installs pass straight to the store. Every
 * alias counts as a certificate entry and never as a key entry. Private keys and chains are never
 * returned. Setting keys, saving, and loading from a non-null stream all throw
 * UnsupportedOperationException.
 */
package com.talradex.worldsecure.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public class CertificateKeyStore extends KeyStoreSpi {

  /**
   * The single backing store; every entry operation reads or changes it.
   */
  private final CertificateStore store = new CertificateStore();

  @Override
  public Enumeration<String> engineAliases() {
    return Collections.enumeration(store.aliases());
  }

  @Override
  public boolean engineContainsAlias(String alias) {
    return store.containsAlias(alias);
  }

  @Override
  public void engineDeleteEntry(String alias) {
    store.deleteCertificate(alias);
  }

  @Override
  public Certificate engineGetCertificate(String alias) {
    return store.getCertificate(alias);
  }

  @Override
  public String engineGetCertificateAlias(Certificate cert) {
    return store.getCertificateAlias(cert);
  }

  @Override
  public Certificate[] engineGetCertificateChain(String alias) {
    // No chains are kept, so this is always null.
    return null;
  }

  @Override
  public Date engineGetCreationDate(String alias) {
    return store.getCreationDate(alias);
  }

  @Override
  public Key engineGetKey(String alias, char[] password) {
    return null;
  }

  @Override
  public boolean engineIsCertificateEntry(String alias) {
    // Every entry is a certificate, so membership alone decides the answer.
    return engineContainsAlias(alias);
  }

  @Override
  public boolean engineIsKeyEntry(String alias) {
    return false;
  }

  @Override
  public void engineLoad(InputStream stream, char[] password) {
    // A null stream is allowed so the keystore can be initialized with load(null, ...); any real
    // stream is rejected.
    if (stream != null) {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public void engineSetCertificateEntry(String alias, Certificate cert) throws
          KeyStoreException {
    // The alias argument is not passed on, so the store chooses the alias. A false result becomes
    // a KeyStoreException.
    if (!store.installCertificate(cert)) {
      throw new KeyStoreException();
    }
  }

  @Override
  public void engineSetKeyEntry(String alias, Key key, char[] password,
                                Certificate[] chain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int engineSize() {
    // The size is counted from a fresh alias list on every call.
    return store.aliases().size();
  }

  @Override
  public void engineStore(OutputStream stream, char[] password) {
    throw new UnsupportedOperationException();
  }
}
