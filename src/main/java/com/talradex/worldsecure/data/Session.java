package com.talradex.worldsecure.data;

/**
 * Kinds of VPN session.
 */
public enum Session {
    IKEV2_EAP
}
