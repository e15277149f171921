// Stand-in for the shop's server, NOT the real one: a small working replacement (tests and the
// README's start command) that computes the client/*.php replies and serves placeholder pictures
// for market_images/ and shops_images/ from the data in stubs/shop.json, on 127.0.0.1 only.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubShopServer {
    private static final String DATA_FILE = "stubs/shop.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String[] ITEM_KEYS = {"itemid", "itemname", "ctgid", "subctgid", "unit_val", "unit_str",
            "packed", "price", "oldprice", "avail", "img_count", "weight_type", "prd_detail", "contact", "rating",
            "vote_cnt", "custom", "versno"};
    private static final byte[] PNG = png(16, 16, 0x8BC34A);
    private static StubShopServer running;

    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    private final JSONObject data = new JSONObject();

    /** Starts the server on 127.0.0.1:port, or returns the one already running in this JVM. */
    public static synchronized StubShopServer start(int port) {
        if (running == null) {
            try {
                running = new StubShopServer(port);
            } catch (Exception e) {
                throw new IllegalStateException("stub shop server: " + e, e);
            }
        }
        return running;
    }

    /** The start command: java ... shopserver.StubShopServer [port], run from the project root. */
    public static void main(String[] args) {
        StubShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Stub shop server (stand-in, not the real server) at " + s.base);
    }

    private StubShopServer(int port) throws Exception {
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-shop-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    /** The live data: a change is seen by the next request. */
    public JSONObject data() {
        return data;
    }

    /** Reloads stubs/shop.json into the same object that data() returns. */
    public void reset() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException("stub shop server: cannot read " + DATA_FILE + ": " + e, e);
        }
    }

    public void stop() {
        synchronized (StubShopServer.class) {
            server.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    private synchronized void load() throws Exception {
        JSONObject fresh = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), UTF8));
        JSONArray old = data.names();
        for (int i = 0; old != null && i < old.length(); i++) data.remove(old.getString(i));
        for (Iterator<String> k = fresh.keys(); k.hasNext(); ) {
            String key = k.next();
            data.put(key, fresh.get(key));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            if (path.matches("(market_images|shops_images)/[^/]+\\.png")) {
                reply(ex, 200, "image/png", PNG);
                return;
            }
            Map<String, String> p = params(ex);
            JSONObject out;
            synchronized (this) {
                out = route(path, p);
            }
            if (out == null) {
                reply(ex, 404, "application/json", fail("Not found: /" + path).toString().getBytes(UTF8));
            } else {
                reply(ex, 200, "application/json", out.toString().getBytes(UTF8));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", ("stub shop server error: " + e).getBytes(UTF8));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** GET params from the query, POST params from the urlencoded body (the body wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            decode(new String(body.toByteArray(), UTF8), p);
        }
        return p;
    }

    private static void decode(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private JSONObject route(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "client/get_all_items_catsubcat.php":
            case "client/get_all_non_cacheitems.php": return items(p);
            case "client/get_item_specification.php": return specification(p);
            case "client/update_rating.php": return rating(p);
            case "client/is_shop_available.php": return shopAvailable(p);
            case "client/get_customer_ordercount.php": return orders(p);
            case "client/get_customer_order.php": return orderItems(p);
            case "client/get_feedback.php": return feedback(p);
            case "client/create_feedback.php": return createFeedback(p);
            case "client/cancel_order.php": return cancelOrder(p);
            case "client/cancel_selected.php": return changeSelected(p, true);
            case "client/update_selected.php": return changeSelected(p, false);
            case "client/delivery_status.php": return deliveryStatus(p);
            case "client/get_shop_detail.php": return shopDetail(p);
            case "client/get_shop_catalogue.php": return catalogue(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- endpoints

    /** Items of one shop (dlvid), category (categ) and subcategory (subcateg). */
    private JSONObject items(Map<String, String> p) throws Exception {
        JSONObject shop = find(list(data, "shops"), "dlvid", p.get("dlvid"));
        if (shop == null) return fail("No shop " + p.get("dlvid"));
        JSONArray out = new JSONArray();
        for (JSONObject it : list(data, "items")) {
            if (same(it.opt("dlvid"), shop.opt("dlvid")) && same(it.opt("ctgid"), p.get("categ"))
                    && same(it.opt("subctgid"), p.get("subcateg"))) {
                JSONObject row = copy(it, ITEM_KEYS);
                if ("cake".equals(it.optString("custom"))) row.put("cakearray", new JSONArray(String.valueOf(it.opt("cakearray"))));
                out.put(row);
            }
        }
        return ok().put("itemsarray", out);
    }

    /** The item's specification views; picture paths are made absolute on this server. */
    private JSONObject specification(Map<String, String> p) throws Exception {
        JSONObject it = find(list(data, "items"), "itemid", p.get("itemid"));
        if (it == null || it.optInt("prd_detail") <= 0 || it.optJSONArray("specification") == null)
            return fail("No specification for this item");
        return ok().put("items", absolute(it.getJSONArray("specification"), false));
    }

    /** One vote: rating = round((rating * votes + vote) / (votes + 1)), votes + 1. */
    private JSONObject rating(Map<String, String> p) throws Exception {
        JSONObject it = find(list(data, "items"), "itemid", p.get("itemid"));
        if (it == null) return fail("No item " + p.get("itemid"));
        int vote = num(p.get("rating"), -1);
        if (vote < 0 || vote > 5) return fail("Rating must be 0 to 5");
        int votes = it.optInt("vote_cnt");
        int rating = (int) Math.round((it.optInt("rating") * (double) votes + vote) / (votes + 1));
        it.put("rating", rating).put("vote_cnt", votes + 1);
        return ok().put("message", "Thanks for your feedback").put("rating", rating).put("vote_cnt", votes + 1);
    }

    private JSONObject shopAvailable(Map<String, String> p) throws Exception {
        JSONObject shop = find(list(data, "shops"), "pincode", p.get("location"));
        if (shop == null) return ok().put("found", 0).put("message", "No shop serves this pincode");
        return ok().put("found", 1).put("dlvid", shop.get("dlvid")).put("shopname", shop.optString("shopname"));
    }

    private JSONObject orders(Map<String, String> p) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject o : list(data, "orders")) {
            if (same(o.opt("custid"), p.get("custid")))
                out.put(copy(o, "purchid", "status", "timing", "date", "purch_stat", "dlvid"));
        }
        if (out.length() == 0) return fail("No orders found");
        return ok().put("itemsarray", out);
    }

    /** The order's items; ctgid, weight_type, avail and packed come from the item itself. */
    private JSONObject orderItems(Map<String, String> p) throws Exception {
        JSONObject o = order(p.get("batcho"), p.get("custid"));
        if (o == null) return fail("Order not found");
        JSONArray out = new JSONArray();
        for (JSONObject line : list(o, "items")) {
            JSONObject row = copy(line, "sno", "itemid", "itemname", "quantity", "retail_val", "uretail_val", "units",
                    "price", "status");
            JSONObject it = find(list(data, "items"), "itemid", String.valueOf(line.opt("itemid")));
            String[] joined = {"itemname", "ctgid", "weight_type", "avail", "packed"};
            for (String k : joined) {
                if (!row.has(k)) row.put(k, it != null && it.has(k) ? it.get(k) : line.opt(k) != null ? line.get(k) : 0);
            }
            out.put(row);
        }
        if (out.length() == 0) return fail("No items in this order");
        return ok().put("itemsarray", out);
    }

    private JSONObject feedback(Map<String, String> p) throws Exception {
        JSONObject o = order(p.get("purch_id"), null);
        if (o == null || !o.has("feedback")) return fail("No feedback for this order");
        return ok().put("feedback", o.getString("feedback")).put("custsign", o.optInt("custsign"));
    }

    /** A new feedback replaces the stored one, with its smiley (custsign). */
    private JSONObject createFeedback(Map<String, String> p) throws Exception {
        JSONObject o = order(p.get("purch_id"), null);
        if (o == null) return fail("Order not found");
        if (p.get("feedback") == null) return fail("No feedback given");
        o.put("feedback", p.get("feedback")).put("custsign", num(p.get("custsign"), 0));
        return ok().put("message", "Feedback saved");
    }

    private JSONObject cancelOrder(Map<String, String> p) throws Exception {
        JSONObject o = order(p.get("purch_id"), p.get("custid"));
        if (o == null) return fail("Order not found");
        for (JSONObject line : list(o, "items")) line.put("status", 5);
        o.put("purch_stat", 5);
        return ok().put("message", "Order " + o.get("purchid") + " cancelled");
    }

    /** cancel_selected / update_selected: json = {"items":[{"sno","uretailval","qty"}]}. */
    private JSONObject changeSelected(Map<String, String> p, boolean cancel) throws Exception {
        JSONObject o = order(p.get("purch_id"), p.get("custid"));
        if (o == null) return fail("Order not found");
        JSONArray picked = p.get("json") == null ? null : new JSONObject(p.get("json")).optJSONArray("items");
        if (picked == null || picked.length() == 0) return fail("No items selected");
        List<JSONObject> lines = list(o, "items");
        int changed = 0;
        for (int i = 0; i < picked.length(); i++) {
            JSONObject sel = picked.getJSONObject(i);
            JSONObject line = find(lines, "sno", sel.optString("sno"));
            if (line == null) continue;
            if (cancel) {
                line.put("status", 5);
            } else {
                String qty = sel.optString("qty", String.valueOf(line.opt("quantity")));
                line.put("quantity", num(qty, -1) >= 0 ? (Object) num(qty, 0) : qty);
                if (sel.has("uretailval")) line.put("uretail_val", sel.getString("uretailval"));
            }
            changed++;
        }
        if (changed == 0) return fail("No such items in this order");
        if (cancel) {
            boolean all = true;
            for (JSONObject line : lines) all &= line.optInt("status") == 5;
            if (all) o.put("purch_stat", 5);
            return ok().put("message", changed + " item(s) cancelled");
        }
        return ok().put("message", changed + " item(s) updated");
    }

    private JSONObject deliveryStatus(Map<String, String> p) throws Exception {
        JSONObject o = order(p.get("purch_id"), null);
        if (o == null || !o.has("dlv_status")) return fail("No delivery status for this order");
        return ok().put("dlv_status", o.getString("dlv_status"));
    }

    /** Sync step 1: the shop of the pincode (else of the customer's registered pincode). */
    private JSONObject shopDetail(Map<String, String> p) throws Exception {
        String custid = p.get("custid");
        JSONArray suspended = data.optJSONArray("suspended");
        for (int i = 0; custid != null && suspended != null && i < suspended.length(); i++) {
            if (same(suspended.opt(i), custid))
                return ok().put("active", 0).put("message", "Your account is suspended, please contact the shop");
        }
        String pincode = p.get("pincode");
        if (pincode == null || pincode.trim().isEmpty() || pincode.trim().equals("0")) {
            JSONObject cust = find(list(data, "customers"), "custid", custid);
            if (cust != null) pincode = cust.optString("pincode");
        }
        JSONObject shop = find(list(data, "shops"), "pincode", pincode);
        if (shop == null) return fail("No shop serves this pincode");
        String link = data.optString("applink");
        return ok().put("active", 1).put("deliveryid", shop.getInt("dlvid")).put("shopname", shop.getString("shopname"))
                .put("sessionid", shop.optInt("sessionid")).put("imgpath", base).put("dbpath", base)
                .put("resourcepath", base).put("appversion", data.optInt("appversion"))
                .put("applink", link.startsWith("http") ? link : base + link);
    }

    /** Sync step 2: categories, subcategories, the items of the cached categories, table versions. */
    private JSONObject catalogue(Map<String, String> p) throws Exception {
        JSONObject shop = find(list(data, "shops"), "dlvid", p.get("dlvid"));
        if (shop == null || shop.optJSONArray("categories") == null || shop.getJSONArray("categories").length() == 0)
            return fail("No catalogue for this shop");
        JSONArray cats = new JSONArray(), subs = new JSONArray(), items = new JSONArray(), tables = new JSONArray();
        List<String> cached = new ArrayList<String>();
        for (JSONObject c : list(shop, "categories")) {
            cats.put(copy(c, "ctgid", "name", "cached"));
            if (c.optInt("cached") == 1) cached.add(String.valueOf(c.opt("ctgid")));
        }
        for (JSONObject s : list(shop, "subcategories")) subs.put(copy(s, "ctgid", "subctgid", "name", "registered"));
        for (JSONObject it : list(data, "items")) {
            if (same(it.opt("dlvid"), shop.opt("dlvid")) && cached.contains(String.valueOf(it.opt("ctgid"))))
                items.put(copy(it, "itemid", "ctgid", "subctgid", "itemname", "unit_val", "unit_str", "packed"));
        }
        for (JSONObject t : list(shop, "tables")) tables.put(copy(t, "name", "version"));
        return ok().put("categories", cats).put("subcategories", subs).put("items", items).put("tables", tables);
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject order(String purchid, String custid) throws Exception {
        JSONObject o = find(list(data, "orders"), "purchid", purchid);
        if (o == null || (custid != null && !custid.isEmpty() && !same(o.opt("custid"), custid))) return null;
        return o;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", 1);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", 0).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> list(JSONObject from, String key) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = from.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONObject find(List<JSONObject> rows, String key, String value) {
        for (JSONObject r : rows) if (same(r.opt(key), value)) return r;
        return null;
    }

    /** Compares a data value with a request value as text, so 101 matches "101". */
    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).trim().equals(String.valueOf(b).trim());
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : keys) if (from.has(k)) out.put(k, from.get(k));
        return out;
    }

    /** A deep copy in which the picture paths of "image" views become absolute URLs here. */
    private Object absolute(Object o, boolean picture) throws Exception {
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o, out = new JSONArray();
            for (int i = 0; i < a.length(); i++) out.put(absolute(a.get(i), picture));
            return out;
        }
        if (o instanceof JSONObject) {
            JSONObject v = (JSONObject) o, out = new JSONObject();
            boolean image = "image".equals(v.optString("viewtype"));
            for (Iterator<String> k = v.keys(); k.hasNext(); ) {
                String key = k.next();
                boolean nested = key.equals("data") || key.equals("items") || key.equals("value");
                out.put(key, nested ? absolute(v.get(key), image) : v.get(key));
            }
            return out;
        }
        if (picture && o instanceof String && !((String) o).startsWith("http")) return base + o;
        return o;
    }

    /** A solid-colour RGB PNG, w x h pixels. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16 & 255);
                    raw.write(rgb >> 8 & 255);
                    raw.write(rgb & 255);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            deflater.end();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(head);
            ihdr.writeInt(w);
            ihdr.writeInt(h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8 bit, RGB, deflate, no filter method, no interlace
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(file);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", head.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return file.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(Charset.forName("US-ASCII"));
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
