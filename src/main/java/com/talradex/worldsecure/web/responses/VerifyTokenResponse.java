/*
 * Parses a token verification XML reply and passes its TMSI and HLR-ID values, or "" when either
 * is absent, to WorldSecure.configureSubscription in that order.
 */
package com.talradex.worldsecure.web.responses;

import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;

public class VerifyTokenResponse extends ResponseParser {
    public VerifyTokenResponse(String theResponse) throws WorldSecureException {
        if (!parse(DataFormat.Xml, theResponse)) {
            throw new WorldSecureException("Verify Token XML Invalid");
        }
        WorldSecure.getInstance().configureSubscription(getString("/hash/TMSI"), getString("/hash/HLR-ID"));
    }
}
