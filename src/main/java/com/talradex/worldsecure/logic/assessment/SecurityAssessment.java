package com.talradex.worldsecure.logic.assessment;

/**
 * Outcome of the server's security assessment of this device; null when there was none.
 */
public enum SecurityAssessment {
    BLOCK
}
