package com.talradex.worldsecure.web.responses;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * base class that provides the data extraction methods for XML and JSON
 */
public abstract class ResponseParser {
    /**
     * Static, so shared by every instance and subclass: the last parseXml call on any parser
     * decides what getString and selectNodes read.
     */
    private static String xmlSource = "";
    private static Document xmlDocument = null;
    public enum DataFormat {Unknown, String, Xml, Json, JsonArray};
    /**
     * Stays Unknown until parse picks a format; while Unknown, getValue returns "".
     */
    private DataFormat format = DataFormat.Unknown;
    private String rawText;
    /**
     * These stay null if JSON parsing fails, so reads on them then return "".
     */
    JSONObject jsonObject = null;
    JSONArray jsonArray = null;

    /** Reads a value from a JSON Object. A single, flat object. No nesting of anykind.
     * @param theObject - a JSONObject corresponding to the source JSON string
     * @param name - the name (key) as a case-sensitive string
     * @return the named item, as a String value
     */
    private String readJsonString(JSONObject theObject, String name) {
        // Any failure yields "", such as a missing key or a value getString will not return, so
        // callers cannot tell a missing key from an empty value.
        String result = "";
        if (theObject == null) {
            theObject= jsonObject;
        }
        if (theObject != null) {
            try   {
                result = theObject.getString(name);
            } catch (Exception e)   {
                // ignore?
            }
        }
        return result;
    }
    /** Reads a value from an XML Document using an XPATH expression (name)
     * @param theDocument - a Document corresponding to the source XML string
     * @param name - the name (XPATH query) as a case-sensitive string
     * @return the named item, as a String value
     */
    private String readXmlString(Document theDocument, String name) {
        String result = "";
        // A null document means the most recently parsed shared document.
        if (theDocument == null) {
            theDocument = xmlDocument;
        }
        if (theDocument != null) {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            try {
                XPathExpression expr = xpath.compile(name);
                // With a STRING result, a path that matches nothing gives "", not null.
                result = (String) expr.evaluate(theDocument, XPathConstants.STRING);
            } catch (XPathExpressionException ex) {
                ex.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    /** Parses a string that contains XML into a Document and enables XPATH queries on it
     * @param source - the source XML text
     * @return true if the source string is parseable, false otherwise
     */
    private boolean parseXml(String source) {
        // The format is set before parsing, so it stays Xml even when parsing fails.
        format = DataFormat.Xml;
        xmlSource = source;
        boolean result = false;

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so no external entities get resolved
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // Only assigned on success; on failure the shared document still holds any earlier
            // parse.
            xmlDocument = builder.parse(new InputSource(new StringReader(source)));
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // ignore?
        }
        return result;
    }
    /** Parses a string that contains JSON into a JSONObject
     * @param source - the source JSON text
     * @return true if the source string is parseable, false otherwise
     */
    private boolean parseJson(String source) {
        // The format is set before parsing, so it stays Json even on failure; jsonObject then
        // keeps its previous value.
        format = DataFormat.Json;
        rawText = source;
        boolean result = false;

        try {
            jsonObject = new JSONObject(source);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // ignore?
        }
        return result;
    }
    /** Parses a string that contains a JSON Array into a JSONArray
     * @param source - the source JSON array text
     * @return true if the source string is parseable, false otherwise
     */
    private boolean parseJsonArray(String source) {
        format = DataFormat.JsonArray;
        rawText = source;
        boolean result = false;

        try {
            jsonArray = new JSONArray(source);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // ignore?
        }
        return result;
    }
    /** Reads a single named value from a hierarchical text object
     * @param theObject - a JSONObject or Document corresponding to the root object of the source
     * @param name - the name (XPATH query or JSON key) of the desired item
     * @return the named item, as a String value
     */
    public String getValue(Object theObject, String name) {
        String result = "";
        // JsonArray and Unknown fall through to "". A theObject of the wrong type for the format
        // throws ClassCastException.
        switch (format) {
            case Xml:
                result = readXmlString((Document)theObject, name);
                break;
            case Json:
                result = readJsonString((JSONObject)theObject, name);
                break;
        }
        return result;
    }
    /** Reads a selection of nodes from a hierarchical XML, using an XPath query
     * @param xpath - XPath query string to select the data
     * @return a NodeList containing the matching nodes, as DOM elements
     */
    public NodeList selectNodes(String xpath) {
        NodeList nodes = null;
        // This always queries the shared document, whatever the current format. It returns null
        // when there is no document or the query does not compile, and an empty list when nothing
        // matches.
        if (xmlDocument != null) {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpathObj = factory.newXPath();
            XPathExpression expr = null;
            try {
                expr = xpathObj.compile(xpath);
                nodes = (NodeList) expr.evaluate(xmlDocument, XPathConstants.NODESET);
                } catch (XPathExpressionException ex) {
                ex.printStackTrace();
            }
        }
        return nodes;
    }
    /** Parse a text object that contains XML or JSON text
     * @param theFormat - a DataFormat value, either XML or JSON or JsonArray, describing the datatype of the source
     * @param source - the text to be parsed
     * @return true if parsing was successful, false otherwise
     */
    public boolean parse(DataFormat theFormat, String source) {
        boolean result = false;
        // Unknown and String change nothing and return false. A null format throws
        // NullPointerException.
        switch (theFormat) {
            case Xml:
                result = parseXml(source);
                break;
            case Json:
                result = parseJson(source);
                break;
            case JsonArray:
                result = parseJsonArray(source);
                break;
        }
        return result;
    }
    /** convenience method
     * @param name - the name (XPATH query or JSON key) of the desired item
     * @return the named item, as a String value
     */
    public String getString(String name) {
        // Null selects the root of the last parse.
        return getValue(null, name);
    }
    /** reads an integer value
     * @param name - the name (XPATH query) of the desired item
     * @return the named item, as an integer value
     */
    public int getInt(String name) {
        // -1 stands for missing or non-numeric, so a real -1 cannot be told apart. For example
        // "42" gives 42, while "" and " 42" both give -1, since parseInt does not trim.
        int  result = -1;
        try {
            result = Integer.parseInt(getString(name));
        } catch (Exception e) {
            // ignore?
        }
        return result;
    }
}
