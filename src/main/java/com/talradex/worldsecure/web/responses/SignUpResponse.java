/*
 * Extracts sign-up invite and incentive settings from an XML reply into private fields during
 * construction.
 */
package com.talradex.worldsecure.web.responses;

import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;

public class SignUpResponse extends ResponseParser {

    private String inviteText = "";
    /**
     * The -1 defaults are overwritten by getInt, which itself returns -1 when an element is
     * missing or not an integer.
     */
    private int perUserInviteBonus = -1;
    private int  viralThreshold = -1;
    private int  viralUserInviteBonus = -1;
    private String unusedText = "";
    private int sharingIncentive = -1;
    private int signupIncentive = -1;
    private String landingURL = "";

    public SignUpResponse(String theResponse) throws WorldSecureException {
        if (!parse(DataFormat.Xml, theResponse)) {
            throw new WorldSecureException("SignUpResponse XML Invalid");
        }
        //extract data from response. using XPath to find values
        inviteText = getString("/hash/inviteText");
        perUserInviteBonus = getInt("/hash/perUserInviteBonus");
        viralThreshold = getInt("/hash/viralThreshold");
        viralUserInviteBonus = getInt("/hash/viralUserInviteBonus");
        sharingIncentive = getInt("/hash/sharingIncentive");
        signupIncentive = getInt("/hash/signupIncentive");
        landingURL = getString("/hash/landingURL");
    }
    /**
     * Returns the active token held by the WorldSecure singleton; nothing from this reply is used.
     */
    public String getPhoneNumber() {
        return WorldSecure.getInstance().getActiveToken();
    }
}
