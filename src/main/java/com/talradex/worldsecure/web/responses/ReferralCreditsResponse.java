/*
 * Parses a referral credits XML reply, turning each element at /referrals/referral/credits into a
 * ReferralCredit in the list returned by getCredits. Exceptions from ReferralCredit construction
 * are not caught here and propagate out of the constructor.
 */
package com.talradex.worldsecure.web.responses;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.web.objects.ReferralCredit;

public class ReferralCreditsResponse extends ResponseParser {

    List<ReferralCredit> credits = new ArrayList <>();

    public ReferralCreditsResponse(String theResponse) throws WorldSecureException {
        // selectNodes reads the document stored by this parse, so the parse must run first. A null
        // or empty node set leaves the list empty.
        if (!parse(DataFormat.Xml,theResponse)) {
            throw new WorldSecureException("Areas XML Invalid");
        }
        //extract data from response.

        NodeList nodes = selectNodes("/referrals/referral/credits");
        //iterate over nodes to create ReferralCredit objects found in the XML.
        if ((nodes != null) && (nodes.getLength() > 0))   {
            for (int i = 0; i < nodes.getLength(); i++)  {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) nodes.item(i);
                    ReferralCredit credit = new ReferralCredit(e);
                    credits.add(credit);
                }
            }
        }
    }

    public List<ReferralCredit> getCredits() {
        return credits;
    }
}
