package com.talradex.worldsecure.web.objects;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plan the server sells, read from a <product> element: id, name, type ("credit" or
 * "subscription"), cost (the credit it gives), price and, for plans sold through Google Play, the
 * SKU code. Plans order by price, then by id.
 */
public class ProductPlan implements Comparable<ProductPlan> {
    private final int id;
    private final String name;
    private final String type;
    private final float cost;
    private final double price;
    private final String skuCode;

    public ProductPlan(Element element) {
        id = Integer.parseInt(text(element, "id"));
        name = text(element, "name");
        type = text(element, "type");
        cost = Float.parseFloat(text(element, "cost"));
        price = Double.parseDouble(text(element, "price"));
        String sku = text(element, "sku");
        skuCode = sku.isEmpty() ? null : sku;
    }

    /**
     * Text of the first child element with that name, "" when there is none.
     */
    static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public float getCost() {
        return cost;
    }

    public double getPrice() {
        return price;
    }

    public String getSkuCode() {
        return skuCode;
    }

    @Override
    public int compareTo(ProductPlan other) {
        int byPrice = Double.compare(price, other.price);
        return byPrice != 0 ? byPrice : Integer.compare(id, other.id);
    }
}
