package com.talradex.worldsecure.web.objects;

import org.w3c.dom.Element;

/**
 * A credit earned by referral, read from a <credits> element whose <guid> names it.
 */
public class ReferralCredit extends Credit {
    public ReferralCredit(Element element) {
        super(ProductPlan.text(element, "guid"));
    }
}
