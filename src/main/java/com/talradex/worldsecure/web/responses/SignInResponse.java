/*
 * Reads VPN server profiles from a sign-in XML reply and hands them to the WorldSecure singleton.
 * The primary profile comes from the single /hash/vpn element through getString, which queries the
 * document stored by parse. Each /hash/vpns/vpn element is copied into its own Document and read
 * with the private readXmlString. Both results go together to setServers at the end of the
 * constructor.
 */
package com.talradex.worldsecure.web.responses;

import com.talradex.worldsecure.core.VpnProfile;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;

import java.util.ArrayList;
import java.util.List;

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

public class SignInResponse extends ResponseParser {

    public SignInResponse(String theResponse) throws WorldSecureException  {
        if (!parse(DataFormat.Xml, theResponse)) {
            throw new WorldSecureException("SignInResponse XML Invalid");
        }
        //extract the primary VPN from the response.
        String name = getString("/hash/vpn/name");
        String server = getString("/hash/vpn/server");
        String username = getString("/hash/vpn/username");
        String password = getString("/hash/vpn/password");
        String secretRef = getString("/hash/vpn/secretref");
        String certificate = getString("/hash/vpn/certificate");

        // Built even when /hash/vpn is absent; each missing field is then the empty string
        // returned by getString.
        VpnProfile profile = new VpnProfile(name, server, username, password, secretRef, certificate);

        //Now read multiple user-VPNs, if any, and create VPN objects
        NodeList  nodes = selectNodes("/hash/vpns/vpn");

        //iterate over nodes to create VPN objects found in the XML.
        List<VpnProfile> vpns = new ArrayList<>();
        // With no vpns element the list stays empty and is still passed to setServers.
        if ((nodes != null) && (nodes.getLength() > 0))   {
            for (int i = 0; i < nodes.getLength(); i++)  {
                Node node = nodes.item(i);
                // now convert the <vpn> node back into an XML document so we can parse out the values
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                try {
                    DocumentBuilder builder = builderFactory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    // Importing makes the vpn element the root, so the absolute paths below
                    // resolve inside this node. Queried against the full reply, they would start
                    // from its hash root and match nothing.
                    document.appendChild(document.importNode(node, true));
                    // grab the VPN parameters in the same way as for the <vpn> node above
                    String vname = readXmlString(document, "/vpn/name");
                    String vserver = readXmlString(document, "/vpn/server");
                    String vusername = readXmlString(document, "/vpn/username");
                    String vpassword = readXmlString(document, "/vpn/password");
                    String vsecretRef = readXmlString(document, "/vpn/secretref");
                    String vcertificate = readXmlString(document, "/vpn/certificate");
                    vpns.add(new VpnProfile(vname, vserver, vusername, vpassword, vsecretRef, vcertificate));
                } catch (ParserConfigurationException ex) {
                    // A builder configuration failure skips only this profile, and the loop
                    // continues with the next node.
                    System.out.println(ex);
                }
            }
        }
        WorldSecure.getInstance().setServers(profile, vpns);
    }

    /**
     * Evaluates like the base parser's reader but without falling back to the shared document, so
     * a null document gives "". An invalid expression is printed and also gives "".
     */
    private String readXmlString(Document theDocument, String name) {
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
}
