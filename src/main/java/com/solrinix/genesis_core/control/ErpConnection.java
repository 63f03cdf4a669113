/*
 * Every data call goes through call, which adds the profile's database name to the request, POSTs
 * it, parses the whole reply as one JSON object and records paging and any error on the instance
 * before returning the reply. rows and fill then turn the reply's DATA into model objects by
 * matching JSON keys to public field names through reflection, and json does the reverse for
 * saving. ErrorMessage, PAGE_NUM and TOTAL_PAGES describe only the most recent call, so read them
 * right after the call they belong to.
 */
package com.solrinix.genesis_core.control;

import android.util.SparseArray;

import com.solrinix.genesis_core.model.STKAdjReasons;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genesis_core.model.STKDocHead;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client of the ERP server: each call POSTs a JSON object to the profile's server address plus
 * the call's name, and reads back {CODE, MESSAGE, DATA[, PAGE_NUM, TOTAL_PAGES][, DOCNO]}. Rows
 * carry the model classes' field names.
 */
public class ErpConnection {
    /**
     * In milliseconds, applied to both connecting and reading, so each phase may wait about 10 s.
     */
    private static final int TIMEOUT = 10000;
    private final GLOBAL_SESSION.Profile profile;
    /** Emptied at each call; holds the server's message or the failure of the last call. */
    public final StringBuilder ErrorMessage = new StringBuilder();
    /** The paging of the last call; 0 when it reports none or fails. */
    public int PAGE_NUM, TOTAL_PAGES;

    public ErpConnection(GLOBAL_SESSION.Profile profile) {
        this.profile = profile;
    }

    private HttpURLConnection open(String call) throws Exception {
        // The call name is appended with no separator, so SERVER_URL needs its own trailing slash:
        // ".../api/" plus "SignIn" gives ".../api/SignIn".
        HttpURLConnection http = (HttpURLConnection) new URL(profile.SERVER_URL + call).openConnection();
        http.setConnectTimeout(TIMEOUT);
        http.setReadTimeout(TIMEOUT);
        return http;
    }

    private JSONObject call(String name, JSONObject request) throws Exception {
        // Reset first, so a failed call never leaves the previous call's message or page counts
        // behind.
        ErrorMessage.setLength(0);
        PAGE_NUM = TOTAL_PAGES = 0;
        try {
            HttpURLConnection http = open(name);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                // put adds DB to the caller's own request object before it is written as UTF-8.
                out.write(request.put("DB", profile.Primary_DB_NAME).toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined without separators, which leaves JSON intact because newlines
                // there are only whitespace.
                for (String line; (line = in.readLine()) != null; ) text.append(line);
            }
            // A body that is not a JSON object throws here; HttpURLConnection's getInputStream
            // also throws on HTTP error statuses, so both end in the catch.
            JSONObject reply = new JSONObject(text.toString());
            // Page counts are read only when TOTAL_PAGES is present, and PAGE_NUM must then be
            // present too, or getInt throws.
            if (reply.has("TOTAL_PAGES")) {
                PAGE_NUM = reply.getInt("PAGE_NUM");
                TOTAL_PAGES = reply.getInt("TOTAL_PAGES");
            }
            // Any CODE other than "0", including a missing one, is recorded as a failure, but the
            // reply is still returned for the caller to inspect.
            if (!reply.optString("CODE").equals("0")) ErrorMessage.append(reply.optString("MESSAGE"));
            return reply;
        } catch (Exception ex) {
            // The failure is both recorded and rethrown, so callers get it in ErrorMessage and as
            // the exception.
            ErrorMessage.append(ex.getMessage());
            throw ex;
        }
    }

    /** Whether the server answers; leaves ErrorMessage and the page counts alone. */
    public boolean Ping() {
        try {
            // Uses open's default GET and only the status line: 200 gives true, any other status
            // or any exception false.
            return open("Ping").getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reduces a reply to key 0 = CODE and key 1 = MESSAGE, each "" when missing, the shape
     * ActionListenerCallback receives.
     */
    static SparseArray<String> answer(JSONObject reply) {
        SparseArray<String> response = new SparseArray<>();
        response.put(0, reply.optString("CODE"));
        response.put(1, reply.optString("MESSAGE"));
        return response;
    }

    /**
     * Shared request of the list calls: search word, page number, page size, and whether the
     * server should count the pages.
     */
    private static JSONObject paged(String word, int page, int max, boolean countPages) throws JSONException {
        return new JSONObject().put("WORD", word).put("PAGE", page).put("MAX", max).put("COUNT_PAGES", countPages);
    }

    /**
     * A reply without a DATA array yields an empty list, never null; each model class needs a
     * public no-argument constructor for newInstance.
     */
    private static <T> List<T> rows(JSONObject reply, Class<T> type) throws Exception {
        List<T> list = new ArrayList<>();
        JSONArray data = reply.optJSONArray("DATA");
        for (int i = 0; data != null && i < data.length(); i++) {
            list.add(fill(data.getJSONObject(i), type.newInstance()));
        }
        return list;
    }

    private static <T> T fill(JSONObject row, T item) throws Exception {
        for (Field f : item.getClass().getFields()) {
            // Fields whose key the row lacks keep their defaults, and keys with no matching field
            // are ignored.
            if (!row.has(f.getName())) continue;
            // Only int and float fields are converted; any other public field is set from
            // getString. org.json's getInt also accepts a numeric string such as "12".
            if (f.getType() == int.class) f.setInt(item, row.getInt(f.getName()));
            else if (f.getType() == float.class) f.setFloat(item, (float) row.getDouble(f.getName()));
            else f.set(item, row.getString(f.getName()));
        }
        return item;
    }

    private static JSONObject json(Object item) throws Exception {
        JSONObject row = new JSONObject();
        // Each public field goes out under its own name, the naming fill reads back; org.json
        // drops a key whose value is null.
        for (Field f : item.getClass().getFields()) row.put(f.getName(), f.get(item));
        return row;
    }

    public JSONObject SignIn(String userCode, String password) throws Exception {
        // Returns the raw reply, because GLOBAL_SESSION.SignIn needs DATA as well as CODE.
        return call("SignIn", new JSONObject().put("USERCODE", userCode).put("PASSWORD", password));
    }

    public SparseArray<String> SignOut(String userCode) throws Exception {
        return answer(call("SignOut", new JSONObject().put("USERCODE", userCode)));
    }

    public List<SysBranch> GetBranches(String word, int page, int max, boolean countPages) throws Exception {
        return rows(call("GetBranches", paged(word, page, max, countPages)), SysBranch.class);
    }

    public List<SYSWH> GetWHes(String branch, String word, int page, int max, boolean countPages) throws Exception {
        return rows(call("GetWHes", paged(word, page, max, countPages).put("BRANCH", branch)), SYSWH.class);
    }

    public List<STKAdjReasons> GetAdjReasons(String word) throws Exception {
        return rows(call("GetAdjReasons", new JSONObject().put("WORD", word)), STKAdjReasons.class);
    }

    public List<STKDocHead> SearchStockDocument(String txTp, String word, String[] statuses, int page, int max, boolean countPages) throws Exception {
        // statuses must not be null; {"A","B"} is sent as ["A","B"].
        JSONObject request = paged(word, page, max, countPages).put("TXTP", txTp).put("STATUSES", new JSONArray(Arrays.asList(statuses)));
        return rows(call("SearchStockDocument", request), STKDocHead.class);
    }

    public List<STKDocDetail> SearchStkDocDetails(String txTp, int docNo) throws Exception {
        return rows(call("SearchStkDocDetails", new JSONObject().put("TXTP", txTp).put("DOCNO", docNo)), STKDocDetail.class);
    }

    /** Stock items whose chosen fields hold the word, priced at the price code, with on-hand in the warehouse. */
    public List<StkMaster> SearchStock(String accountNo, String priceCode, String wh, String word,
                                       boolean byCode, boolean byDescription, boolean byLinkCode,
                                       boolean exactMatch, boolean inStockOnly, boolean activeOnly,
                                       int page, int max, boolean countPages) throws Exception {
        JSONObject request = paged(word, page, max, countPages).put("ACCOUNT_NO", accountNo)
                .put("PRICECODE", priceCode).put("WH", wh).put("BY_CODE", byCode)
                .put("BY_DESCRIPTION", byDescription).put("BY_LINKCODE", byLinkCode)
                .put("EXACT", exactMatch).put("IN_STOCK_ONLY", inStockOnly).put("ACTIVE_ONLY", activeOnly);
        return rows(call("SearchStock", request), StkMaster.class);
    }

    /** On-hand of the stock in the warehouse, or null when the server holds no such stock. */
    public STKBalance getSTKBalance(String stockCode, String wh, int period) throws Exception {
        // DATA is a single object here, not an array; when it is missing or not an object the
        // result is null.
        JSONObject data = call("getSTKBalance", new JSONObject().put("STOCKCODE", stockCode).put("WH", wh).put("PERIOD", period)).optJSONObject("DATA");
        return data == null ? null : fill(data, new STKBalance());
    }

    /** Saves the header with its lines: {0: code, 1: message, 2: the document's number}. */
    public SparseArray<String> SaveSTKDocHeader(STKDocHead head, List<STKDocDetail> lines) throws Exception {
        JSONArray rows = new JSONArray();
        // Each line is sent with all its public fields, RecID included.
        for (STKDocDetail line : lines) rows.put(json(line));
        JSONObject reply = call("SaveSTKDocHeader", new JSONObject().put("HEADER", json(head)).put("LINES", rows));
        SparseArray<String> response = answer(reply);
        // DOCNO is read as text, "" when the reply carries none.
        response.put(2, reply.optString("DOCNO"));
        return response;
    }
}
