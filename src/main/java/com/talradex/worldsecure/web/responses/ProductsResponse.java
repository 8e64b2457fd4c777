/*
 * Parses a product list XML reply into ProductPlan objects, one for each element under
 * /hash/products/product, and exposes them through getProducts. All parsing happens in the
 * constructor. Invalid XML throws. A failure during node selection or ProductPlan construction is
 * printed, and the list keeps whatever products were added before it.
 */
package com.talradex.worldsecure.web.responses;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.web.objects.ProductPlan;

public class ProductsResponse extends ResponseParser {

    ArrayList<ProductPlan> products = new ArrayList<>();

    public ProductsResponse(String theResponse) throws WorldSecureException {
        if (!parse(DataFormat.Xml,theResponse)) {
            throw new WorldSecureException("Get Products XML Invalid");
        }
        NodeList nodes;
        try {
            nodes = selectNodes("/hash/products/product");
            //iterate over nodes to create ProductPlan objects found in the XML.
            if ((nodes != null) && (nodes.getLength() > 0))   {
                for (int i = 0; i < nodes.getLength(); i++)  {
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) nodes.item(i);
                        ProductPlan p = new ProductPlan(e);
                        products.add(p);
                    }
                }
            }
        } catch (Exception e)   {
            e.printStackTrace();
        }
    }

    public ArrayList<ProductPlan> getProducts() {
        // Returns the live list, so changes made by a caller show up in this response.
        return products;
    }
}
