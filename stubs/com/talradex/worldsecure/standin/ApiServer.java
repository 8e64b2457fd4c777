/*
 * Stand-in for the app's server, which is not part of this app: a small HTTP server on 127.0.0.1
 * that answers the app's requests (sign-up by SMS code, sign-in, products, credit, purchases, log)
 * from its state in memory, seeded from api-data.xml beside it. The SMS gateway is not rebuilt:
 * an issued code is logged, and a test reads it with getIssuedCode. Billing answers unpaid (402)
 * unless a test's own call to setPaid has marked the account as paid.
 */
package com.talradex.worldsecure.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ApiServer {

    private static class Account {
        final String number;
        String code;
        String tmsi;
        String password;
        float credit;
        boolean paid;
        /** Plan name to expiry date. */
        final Map<String, String> subscriptions = new LinkedHashMap<>();
        /** Referral credits by guid, not yet consumed. */
        final List<String> referralCredits = new ArrayList<>();
        /** Receipts of paid purchases, and those consumed. */
        final Set<String> receipts = new HashSet<>();
        final Set<String> consumedReceipts = new HashSet<>();

        Account(String number) {
            this.number = number;
        }
    }

    private final HttpServer server;
    private final Document data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByNumber = new HashMap<>();
    private final List<String> logMessages = new ArrayList<>();

    public ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("api-data.xml")) {
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("api-data.xml unreadable", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
    }

    /**
     * What the app's base URL setting points at.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The calls a test or the start makes.

    /**
     * The activation code last sent by SMS to the number, null when none is outstanding.
     */
    public synchronized String getIssuedCode(String number) {
        Account account = accountsByNumber.get(number);
        return account == null ? null : account.code;
    }

    public synchronized void setPaid(String number, boolean paid) {
        accountsByNumber.get(number).paid = paid;
    }

    public synchronized float getCredit(String number) {
        return accountsByNumber.get(number).credit;
    }

    public synchronized List<String> getLogMessages() {
        return new ArrayList<>(logMessages);
    }

    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "";
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(decode(body));
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), params, body, authorization);
            }
        } catch (HttpError e) {
            status = e.status;
        } catch (Exception e) {
            status = 500;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> params, String body, String authorization) throws Exception {
        switch (path) {
            case "/api/devices/sign_up.xml":
                return signUp(params.get("mobile"));
            case "/api/devices/verify_token.xml":
                return verifyToken(params.get("mobile"), params.get("token"));
            case "/api/v2/devices.xml":
                return servers(signedIn(authorization));
            case "/api/devices/get_products":
                return products();
            case "/api/devices/get_purchased_products":
                return purchasedProducts(signedIn(authorization));
            case "/api/devices/retrieve_credit.xml":
                return referralCredits(signedIn(authorization));
            case "/api/devices/credit_consumed":
                if (!signedIn(authorization).referralCredits.remove(params.get("guid"))) {
                    throw new HttpError(404);
                }
                return "";
            case "/api/devices/purchase":
                purchase(signedIn(authorization), new JSONObject(body).getJSONObject("product"));
                return "";
            case "/api/devices/purchase_consumed":
                consumePurchase(signedIn(authorization), new JSONObject(body).getJSONObject("product"));
                return "";
            case "/api/log_message":
                logMessages.add(params.get("level") + ": " + params.get("message"));
                return "";
            default:
                throw new HttpError(404);
        }
    }

    private String signUp(String number) {
        if (number == null || !number.matches("\\+[0-9]{6,15}")) {
            throw new HttpError(400);
        }
        Account account = accountsByNumber.get(number);
        if (account == null) {
            account = new Account(number);
            NodeList seeds = ((Element) data.getElementsByTagName("referralCredits").item(0)).getElementsByTagName("credits");
            for (int i = 0; i < seeds.getLength(); i++) {
                account.referralCredits.add(UUID.randomUUID().toString());
            }
            accountsByNumber.put(number, account);
        }
        account.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        System.out.println("ApiServer: SMS to " + number + ": your World Secure code is " + account.code);
        Document answer = newAnswer("hash");
        copyChildren(data.getElementsByTagName("signUp").item(0), answer.getDocumentElement());
        return serialize(answer);
    }

    private String verifyToken(String number, String token) {
        Account account = number == null ? null : accountsByNumber.get(number);
        if (account == null || account.code == null || !account.code.equals(token)) {
            throw new HttpError(401);
        }
        account.code = null;
        if (account.tmsi == null) {
            account.tmsi = Long.toString(Math.abs(random.nextLong()) % 10000000000L);
            account.password = UUID.randomUUID().toString();
        }
        Document answer = newAnswer("hash");
        append(answer.getDocumentElement(), "TMSI", account.tmsi);
        append(answer.getDocumentElement(), "HLR-ID", text(data.getDocumentElement(), "hlr"));
        return serialize(answer);
    }

    private Account signedIn(String authorization) {
        if (authorization != null && authorization.startsWith("TMSI ")) {
            String tmsi = authorization.substring(5);
            for (Account account : accountsByNumber.values()) {
                if (tmsi.equals(account.tmsi)) {
                    return account;
                }
            }
        }
        throw new HttpError(401);
    }

    private String servers(Account account) {
        Document answer = newAnswer("hash");
        Element vpns = answer.createElement("vpns");
        NodeList servers = data.getElementsByTagName("vpn");
        for (int i = 0; i < servers.getLength(); i++) {
            Element server = (Element) servers.item(i);
            Element vpn = answer.createElement("vpn");
            for (String name : new String[]{"name", "server", "secretref", "certificate"}) {
                append(vpn, name, text(server, name));
            }
            append(vpn, "username", account.tmsi);
            append(vpn, "password", account.password);
            (i == 0 ? answer.getDocumentElement() : vpns).appendChild(vpn);
        }
        answer.getDocumentElement().appendChild(vpns);
        return serialize(answer);
    }

    private String products() {
        Document answer = newAnswer("hash");
        Node products = answer.importNode(data.getElementsByTagName("products").item(0), true);
        answer.getDocumentElement().appendChild(products);
        return serialize(answer);
    }

    private String purchasedProducts(Account account) {
        Document answer = newAnswer("hash");
        Element credit = append(answer.getDocumentElement(), "credit", null);
        append(credit, "worldCredit", Float.toString(account.credit));
        Element products = append(answer.getDocumentElement(), "products", null);
        for (Map.Entry<String, String> subscription : account.subscriptions.entrySet()) {
            Element product = append(products, "product", null);
            append(product, "type", "subscription");
            append(product, "name", subscription.getKey());
            append(product, "expiry", subscription.getValue());
        }
        return serialize(answer);
    }

    private String referralCredits(Account account) {
        Document answer = newAnswer("referrals");
        Element referral = append(answer.getDocumentElement(), "referral", null);
        for (String guid : account.referralCredits) {
            append(append(referral, "credits", null), "guid", guid);
        }
        return serialize(answer);
    }

    private void purchase(Account account, JSONObject product) throws JSONException {
        if (!account.paid) {
            throw new HttpError(402);
        }
        Element plan = plan(product.getString("id"));
        if (text(plan, "type").equals("subscription")) {
            long days = Long.parseLong(text(plan, "days"));
            String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .format(new Date(System.currentTimeMillis() + days * 24 * 3600 * 1000));
            account.subscriptions.put(text(plan, "name"), expiry);
        } else {
            account.credit += Float.parseFloat(text(plan, "cost"));
        }
        if (product.has("receipt")) {
            account.receipts.add(product.getString("receipt"));
        }
    }

    private void consumePurchase(Account account, JSONObject product) {
        String receipt = product.optString("receipt", null);
        if (receipt == null || !account.receipts.contains(receipt) || !account.consumedReceipts.add(receipt)) {
            throw new HttpError(402);
        }
    }

    private Element plan(String id) {
        NodeList plans = data.getElementsByTagName("product");
        for (int i = 0; i < plans.getLength(); i++) {
            if (text((Element) plans.item(i), "id").equals(id)) {
                return (Element) plans.item(i);
            }
        }
        throw new HttpError(404);
    }

    // XML and HTTP helpers

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status) {
            this.status = status;
        }
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static Document newAnswer(String root) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.createElement(root));
            return document;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element append(Element parent, String name, String text) {
        Element child = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    private static void copyChildren(Node from, Element to) {
        NodeList children = from.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            to.appendChild(to.getOwnerDocument().importNode(children.item(i), true));
        }
    }

    private static String serialize(Document document) {
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> decode(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
