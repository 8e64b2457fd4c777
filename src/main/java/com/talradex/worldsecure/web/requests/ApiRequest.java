/*
 * Holds the shared plumbing for the app's HTTP calls. Subclasses collect query or form params,
 * headers or a JSON body into an instance, then build one Volley request and pass it to enqueue,
 * which sets a 20-second timeout and adds it to the singleton's request queue. Each request's
 * overridden getHeaders, and in several subclasses getParams, call back into this base class.
 * Results reach callers through ResponseListener as an ApiResult plus an optional parsed response.
 * An XML document is also built lazily and shared by every instance.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.responses.ResponseParser;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Base for all API calls. Subclasses fill params, headers or their own body in their
 * constructors, then execute builds one request and hands it to enqueue.
 */
public abstract class ApiRequest {
    /**
     * Receives the outcome of a request; the response argument is null on every failure path and
     * for requests that ignore the body.
     */
    public interface ResponseListener {
        void onResult(ApiResult result, ResponseParser response);
    }

    /**
     * Keeps insertion order and duplicate keys. Created on the first addParam, so it stays null
     * for a request that never adds one.
     */
    private ListMultimap<String, String> params;
    /**
     * Holds one value per key, so a later addHeader for the same key replaces the earlier one.
     * This lets getHeaders overrides re-add Authorization on every call without piling up
     * duplicates.
     */
    private Map<String, String> headers;
    /**
     * Each request has its own JSON object, so fields put by one request never reach another.
     */
    private JSONObject jsonBody = null;
    /**
     * Static and built once, so every request serializes the same document.
     */
    private static Document xmlDocument = null;

    /**
     * Joins every param, in insertion order and including duplicates, with no encoding of its own,
     * so callers must encode values first where needed. For example, guid=ab then level=2 gives
     * "?guid=ab&level=2", and no params gives "". It reads params as they stand, so app_name
     * appears only if a subclass added it or getParams ran first.
     */
    public String buildQuery() {
        String data = "";
        if (params!=null && params.size()>0) {
            for (Map.Entry<String, String> entry :  params.entries()) {
                if (data.isEmpty()) {
                    data = "?"+entry.getKey()+"="+entry.getValue();
                }
                else {
                    data += "&"+entry.getKey()+"="+entry.getValue();
                }

            }
        }
        return data;
    }

    protected void enqueue(Request request) {
        // The Volley timeout in milliseconds; the retry count and backoff multiplier stay at the
        // library defaults.
        int socketTimeout = 20000;//20 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        WorldSecure.getInstance().getRequestQueue().add(request);
    }

    /**
     * Each subclass builds one Volley request and passes it to enqueue; most constructors that
     * take a listener call this right away.
     */
    protected abstract void execute(ApiRequest.ResponseListener listener);

    /**
     * Creates the body on the first call, then adds or replaces the key. On a JSONException the
     * stack trace is printed and the field is skipped.
     */
    public void putJsonField(String key, Object value) {
        if (this.jsonBody==null) {
            this.jsonBody = new JSONObject();
        }

        try {
            this.jsonBody.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String key, String value) {
        if (params==null) {
            params = LinkedListMultimap.create();
        }
        params.put(key, value);
    }

    /**
     * Adds app_name=worldsecure to params when it is missing, so calling this changes the request
     * as a side effect, and params is never null after that step. Copying into a HashMap keeps one
     * value per key, the last one in insertion order: params a=1 then a=2 come out as a=2.
     */
    public Map<String, String> getParams() {
        if (params==null || !params.containsKey("app_name")) {
            addParam("app_name", "worldsecure");
        }
        Map<String, String> list = new HashMap<>();
        for (Map.Entry<String, String> entry :  params.entries()) {
            list.put(entry.getKey(), entry.getValue());
        }
        return list;
    }

    public void addHeader(String key, String value) {
        if (headers==null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }

    /**
     * Sets Accept to the logger's accept type when headers is null, has no Accept, or already
     * holds that same value. An Accept set to any other value is left unchanged. The map returned
     * is this instance's own map.
     */
    public Map<String, String> getHeaders() {
        if (headers==null || !headers.containsKey("Accept") || headers.get("Accept").equals(WorldSecure.getInstance().getLogger().getAcceptType())) {
            addHeader("Accept", WorldSecure.getInstance().getLogger().getAcceptType());
        }
        return headers;
    }

    /**
     * Built on the first call and kept in a static field, so every instance of every subclass
     * shares one document, and later calls never rebuild it.
     */
    public org.w3c.dom.Document getXmlDocument() throws ParserConfigurationException {
        if (xmlDocument==null) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            xmlDocument = documentBuilder.newDocument();
        }
        return xmlDocument;
    }

    public enum ApiResult {
        Success,
        Fail,
        Unauthorised,
        InsufficientCredit,
        NoData
    }

    /**
     * Serializes the shared document with a default Transformer. Any parser or transformer error
     * is printed and "" is returned.
     */
    public String xmlToString() {
        String xmlString = "";
        try {
            DOMSource domSource = new DOMSource(getXmlDocument());
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xmlString = writer.toString();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return xmlString;
    }

    public String getJsonString() {
        // Precondition: putJsonField has run at least once for this request, otherwise jsonBody is
        // still null here.
        return jsonBody.toString();
    }
}
