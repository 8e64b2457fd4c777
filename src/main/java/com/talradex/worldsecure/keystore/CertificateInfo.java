/*
 * Holds an X.509 certificate with its alias and derives a display name and a sort key from the
 * certificate's subject. Instances sort by organization and then by secondary name, both
 * case-insensitively, and toString joins the two.
 */
package com.talradex.worldsecure.keystore;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;

public class CertificateInfo implements Comparable {
    private final String alias;
    private String organization;
    /**
     * Starts as "" so comparisons and toString still work when no secondary name is chosen.
     */
    private String secondaryName = "";
    private final X509Certificate certificate;
    private String displayName;

    public CertificateInfo(String alias, X509Certificate cert) {
        this.certificate = cert;
        this.alias = alias;
        SslCertificate sslCert = new SslCertificate(this.certificate);
        String org = sslCert.getIssuedTo().getOName();
        String unit = sslCert.getIssuedTo().getUName();
        String name = sslCert.getIssuedTo().getCName();
        // The organization falls back from O to CN to the full subject DN. A secondary name, CN
        // first and then OU, is set only when O is present. For example, O empty and CN "Root CA"
        // gives organization "Root CA" and an empty secondary name.
        if(!org.isEmpty())
        {
            organization = org;
            if (!name.isEmpty()) {
                secondaryName = name;
            } else if (!unit.isEmpty()) {
                secondaryName = unit;
            }
        }
        else if(!name.isEmpty())
        {
            organization = name;
        }
        else
        {
            organization = sslCert.getIssuedTo().getDName();
        }
    }

    /**
     * Orders by organization and breaks ties by secondary name, both ignoring case.
     */
    public int compareDetails(CertificateInfo b) {
        int organizationCompare = this.organization.compareToIgnoreCase(b.organization);
        return organizationCompare == 0 ? this.secondaryName.compareToIgnoreCase(b.secondaryName) : organizationCompare;
    }

    public String getOrganization() {
        return organization;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public int compareTo(Object cert2) {
        // Raw Comparable, so comparing with anything other than a CertificateInfo throws
        // ClassCastException.
        return compareDetails((CertificateInfo) cert2);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public String toString() {
        // Built once and cached; for example, "Org" with "Unit" gives "Org, Unit".
        if (displayName == null) {
            displayName = organization;
            if (!secondaryName.isEmpty()) {
                displayName += ", " + secondaryName;
            }
        }
        return displayName;
    }

}
