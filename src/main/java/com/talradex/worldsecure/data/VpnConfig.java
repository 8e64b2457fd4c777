package com.talradex.worldsecure.data;

/**
 * The name core.VpnProfile.toConfig() gives the profile it fills; it is the same thing as
 * VpnProfile, so it is one.
 */
public class VpnConfig extends VpnProfile {
}
