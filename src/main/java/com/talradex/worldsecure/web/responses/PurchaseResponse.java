/*
 * Handles a purchase reply in the constructor. It reads the account credit and scans the products
 * for subscriptions. It then records in the WorldSecure singleton whether any subscription exists
 * and which one expires last. Finally it creates a RegisterDeviceRequest whose result is only
 * printed. Each product node is copied into its own Document so that the private readXmlString can
 * query it with absolute paths.
 */
package com.talradex.worldsecure.web.responses;

import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.requests.ApiRequest;
import com.talradex.worldsecure.web.requests.RegisterDeviceRequest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PurchaseResponse extends ResponseParser {

    private float credit = 0;

    public PurchaseResponse(String theResponse) throws WorldSecureException {
        if (!parse(DataFormat.Xml, theResponse)) {
            throw new WorldSecureException("Purchase Products XML Invalid");
        }
        // A missing worldCredit makes getString return "", so parseFloat throws. The catch below
        // then skips the whole product scan, and no subscription state is written.
        try {
            // /hash/credit/worldCredit holds the account credit
            credit = Float.parseFloat(getString("/hash/credit/worldCredit"));
            // /hash/products/product selects the purchased product nodes
            NodeList nodes = selectNodes("/hash/products/product");
            String latestEnd = null; // the latest of all subscription expiry dates
            String latestSub = null; // the name of the plan with the latest expiry date
            boolean subscribed = false;
            if ((nodes != null) && (nodes.getLength() > 0)) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    // now convert the <product> node back into an XML document so we can parse out the values
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    builderFactory.setNamespaceAware(true);
                    try {
                        DocumentBuilder builder = builderFactory.newDocumentBuilder();
                        Document document = builder.newDocument();
                        // Importing makes the product the root element, so an absolute path such
                        // as /product/type resolves inside this node instead of from the root of
                        // the full reply.
                        document.appendChild(document.importNode(node, true));
                        String type = readXmlString(document, "/product/type");
                        // readXmlString returns "" for a missing element, so a product with no
                        // type is not counted as a subscription.
                        if (type.equals("subscription")) {
                            subscribed = true;
                            String endDate = readXmlString(document, "/product/expiry");
                            // The first subscription seeds the running maximum. A later one
                            // replaces it only when its expiry sorts higher as a string, which
                            // matches date order only for fixed-width, most-significant-first
                            // formats. On a tie the earlier plan is kept.
                            if (latestEnd == null) {
                                latestEnd = endDate;
                                latestSub = readXmlString(document, "/product/name");
                            } else {
                                //Do String compare of the expiry dates
                                if (endDate.compareTo(latestEnd) > 0) {
                                    latestEnd = endDate;
                                    latestSub = readXmlString(document, "/product/name");
                                }
                            }
                        }
                    } catch (ParserConfigurationException ex) {
                        System.out.println(ex);
                    }
                }
            }
            // This is written even when no subscription was found, so such a reply clears the
            // flag. Expiry and name are left untouched in that case.
            WorldSecure.getInstance().setSubscribed(subscribed);
            if (latestEnd != null) {
                WorldSecure.getInstance().setSubExpiry(latestEnd);
            }
            if (latestSub != null) {
                WorldSecure.getInstance().setSubName(latestSub);
            }
        } catch (Exception e)   {
            e.printStackTrace();
        }
        // Created whether or not the parsing above succeeded.
        new RegisterDeviceRequest(WorldSecure.getInstance().getApiUrl(),  new ApiRequest.ResponseListener() {
            @Override
            public void onResult(ApiRequest.ApiResult theResult, ResponseParser theResponse) {
                if (theResult.equals(ApiRequest.ApiResult.Success))  {
                    System.out.println("Sign after purchase in OK");
                } else {
                    System.out.println("Sign in after purchase failed");
                }
            }
        });
    }

    /**
     * Evaluates the XPath as a string against the given per-product document. An invalid
     * expression is printed and yields "", and a null document also gives "".
     */
    private String readXmlString(Document theDocument, String name)   {
        String result = "";
        if (theDocument != null) {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            try {
                XPathExpression expr = xpath.compile(name);
                result = (String) expr.evaluate(theDocument, XPathConstants.STRING);
            } catch (XPathExpressionException ex) {
                ex.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    public float getCredit() {
        return credit;
    }
}
