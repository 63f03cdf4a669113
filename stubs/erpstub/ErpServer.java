/*
 * Answers the app's HTTP calls from one in-memory JSON tree, which the tests also read and edit
 * through data and sessions. handle is synchronized, so calls run one at a time. Any exception,
 * such as a missing field, becomes a CODE E-0500 reply, and every reply is sent with HTTP 200,
 * refusals included. The seed and logo files are read by paths relative to the working directory.
 * Saved documents change data in place, so state lasts only as long as one server instance.
 */
package erpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stands in for the ERP server that the app talks to, which can't be had here. It serves the
 * connection's calls (POST /api/NAME with a JSON body, answered {CODE, MESSAGE, DATA, ...}) on a
 * loopback port, from data it holds in memory, loaded from seed.json beside this file: users,
 * the company's branches with their parameters, warehouses, stock with prices and on-hand,
 * adjustment reasons and stock documents with their lines.
 */
public class ErpServer {
    public final JSONObject data;
    /** User codes signed in. */
    public final Set<String> sessions = new HashSet<>();
    private final HttpServer http;

    private ErpServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/erpstub/seed.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts on the port, or on a free one for 0. */
    public static ErpServer start(int port) throws IOException, JSONException {
        return new ErpServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        byte[] body;
        String type = "application/json";
        try {
            if (call.equals("logo_360.png")) {
                body = Files.readAllBytes(Paths.get("stubs/erpstub/logo_360.png"));
                type = "image/png";
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = answer(call, text.isEmpty() ? new JSONObject() : new JSONObject(text)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            body = ("{\"CODE\":\"E-0500\",\"MESSAGE\":" + JSONObject.quote(String.valueOf(ex)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("CODE", "0").put("MESSAGE", message);
    }

    private static JSONObject refused(String code, String message) throws JSONException {
        return new JSONObject().put("CODE", code).put("MESSAGE", message);
    }

    private List<JSONObject> table(String name) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) rows.add(array.getJSONObject(i));
        return rows;
    }

    /** Whether any of the fields holds the word (or equals it, when exact); an empty word matches all. */
    private static boolean matches(String word, boolean exact, String... fields) {
        String w = word.trim().toLowerCase(Locale.ROOT);
        for (String field : fields) {
            String f = field.toLowerCase(Locale.ROOT);
            if (w.isEmpty() || (exact ? f.equals(w) : f.contains(w))) return true;
        }
        return false;
    }

    /** The asked page of the rows; page numbers from 1, counted only when the request asks. */
    private static JSONObject page(List<JSONObject> rows, JSONObject request) throws JSONException {
        int max = Math.max(1, request.optInt("MAX", 12));
        int page = Math.max(1, request.optInt("PAGE", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * max; i < Math.min(rows.size(), page * max); i++) out.put(rows.get(i));
        JSONObject reply = ok(rows.size() + " Records").put("DATA", out);
        if (request.optBoolean("COUNT_PAGES")) reply.put("PAGE_NUM", page).put("TOTAL_PAGES", (rows.size() + max - 1) / max);
        return reply;
    }

    private JSONObject document(String co, String txTp, int docNo) throws JSONException {
        for (JSONObject doc : table("documents")) {
            if (doc.getString("CO").equals(co) && doc.getString("TxTp").equals(txTp) && doc.getInt("DocNo") == docNo) return doc;
        }
        return null;
    }

    private JSONObject answer(String call, JSONObject request) throws JSONException {
        String word = request.optString("WORD");
        List<JSONObject> found = new ArrayList<>();
        switch (call) {
            case "Ping":
                return ok("Up");
            case "SignIn":
                for (JSONObject user : table("users")) {
                    if (user.getString("USERCODE").equalsIgnoreCase(request.optString("USERCODE"))
                            && user.getString("PASSWORD").equals(request.optString("PASSWORD"))) {
                        JSONArray params = new JSONArray();
                        for (JSONObject branch : table("branches")) {
                            if (branch.getString("Branch").equals(user.getString("BRANCH"))) params = branch.getJSONArray("PARAMS");
                        }
                        sessions.add(user.getString("USERCODE"));
                        return ok("Welcome " + user.getString("USERNAME")).put("DATA", new JSONObject()
                                .put("USERNAME", user.getString("USERNAME")).put("ACCOUNT_NO", user.getString("ACCOUNT_NO"))
                                .put("CO", data.getString("CO")).put("BRANCH", user.getString("BRANCH")).put("BR_PARAM", params));
                    }
                }
                return refused("E-0401", "Invalid User Code or Password!!");
            case "SignOut":
                sessions.remove(request.optString("USERCODE"));
                return ok("Signed Out");
            case "GetBranches":
                for (JSONObject branch : table("branches")) {
                    if (matches(word, false, branch.getString("Branch"), branch.getString("BRName"))) found.add(branch);
                }
                return page(found, request);
            case "GetWHes":
                for (JSONObject wh : table("warehouses")) {
                    String branch = request.optString("BRANCH");
                    if ((branch.isEmpty() || wh.getString("Branch").equals(branch)) && matches(word, false, wh.getString("WH"), wh.getString("WHNAME"))) found.add(wh);
                }
                return page(found, request);
            case "GetAdjReasons":
                for (JSONObject reason : table("reasons")) {
                    if (matches(word, false, reason.getString("CODE"), reason.getString("DESCRIPTION"))) found.add(reason);
                }
                return ok(found.size() + " Records").put("DATA", new JSONArray(found));
            case "SearchStockDocument":
                String statuses = request.getJSONArray("STATUSES").toString();
                for (JSONObject doc : table("documents")) {
                    if (doc.getString("TxTp").equals(request.optString("TXTP")) && statuses.contains("\"" + doc.getString("Status") + "\"")
                            && matches(word, false, String.valueOf(doc.getInt("DocNo")), doc.optString("Reference"), doc.optString("Notes"))) {
                        JSONObject head = new JSONObject(doc.toString());
                        head.remove("LINES");
                        found.add(head);
                    }
                }
                return page(found, request);
            case "SearchStkDocDetails":
                for (JSONObject doc : table("documents")) {
                    if (doc.getString("TxTp").equals(request.optString("TXTP")) && doc.getInt("DocNo") == request.optInt("DOCNO")) {
                        return ok("Done").put("DATA", doc.getJSONArray("LINES"));
                    }
                }
                return refused("E-0404", "Document " + request.optInt("DOCNO") + " Not Found!!");
            case "SearchStock":
                for (JSONObject stk : table("stock")) {
                    float onHand = (float) stk.getJSONObject("ONHAND").optDouble(request.optString("WH"), 0);
                    JSONArray price = stk.getJSONObject("PRICES").optJSONArray(request.optString("PRICECODE"));
                    boolean exact = request.optBoolean("EXACT");
                    boolean hit = request.optBoolean("BY_CODE") && matches(word, exact, stk.getString("StockCode"))
                            || request.optBoolean("BY_DESCRIPTION") && matches(word, exact, stk.getString("Description1"))
                            || request.optBoolean("BY_LINKCODE") && !stk.getString("LinkCode").isEmpty() && matches(word, exact, stk.getString("LinkCode"));
                    if (hit && (!request.optBoolean("IN_STOCK_ONLY") || onHand > 0) && (!request.optBoolean("ACTIVE_ONLY") || stk.getString("Active").equals("Y"))) {
                        found.add(new JSONObject().put("StockCode", stk.getString("StockCode")).put("LinkCode", stk.getString("LinkCode"))
                                .put("Description1", stk.getString("Description1")).put("Units", stk.getDouble("Units")).put("OnHand", onHand)
                                .put("Excl", price == null ? 0 : price.getDouble(0)).put("Incl", price == null ? 0 : price.getDouble(1)));
                    }
                }
                return page(found, request);
            case "getSTKBalance":
                for (JSONObject stk : table("stock")) {
                    if (stk.getString("StockCode").equals(request.optString("STOCKCODE"))) {
                        return ok("Done").put("DATA", new JSONObject().put("OnHand", stk.getJSONObject("ONHAND").optDouble(request.optString("WH"), 0)));
                    }
                }
                return refused("E-0404", "Stock " + request.optString("STOCKCODE") + " Not Found!!");
            case "SaveSTKDocHeader":
                JSONObject head = request.getJSONObject("HEADER");
                JSONObject doc;
                if (head.getInt("DocNo") == 0) {
                    int last = 0;
                    for (JSONObject other : table("documents")) {
                        if (other.getString("CO").equals(head.getString("CO")) && other.getString("TxTp").equals(head.getString("TxTp"))) last = Math.max(last, other.getInt("DocNo"));
                    }
                    head.put("DocNo", last + 1);
                    doc = head;
                    data.getJSONArray("documents").put(doc);
                } else {
                    doc = document(head.getString("CO"), head.getString("TxTp"), head.getInt("DocNo"));
                    if (doc == null) return refused("E-0404", "Document " + head.getInt("DocNo") + " Not Found!!");
                    for (Iterator<String> keys = head.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        doc.put(key, head.get(key));
                    }
                }
                JSONArray lines = request.getJSONArray("LINES");
                for (int i = 0; i < lines.length(); i++) lines.getJSONObject(i).put("RecID", i + 1).put("DocNo", doc.getInt("DocNo"));
                doc.put("LINES", lines);
                return ok("Document <b>" + doc.getInt("DocNo") + "</b> Saved").put("DOCNO", String.valueOf(doc.getInt("DocNo")));
            default:
                return refused("E-0400", "Unknown Call " + call);
        }
    }
}
