/*
 * STAND-IN: the ad server is an outside ad service that is not part of this project. This is a
 * small working replacement on 127.0.0.1 for the tests and the example; it answers from what it is
 * asked and from the inventory file stubs/resources/stubs/inventory.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paths: POST /config (key, udid, ver, ...), POST /ad (key, type, w, h), GET /img/*, /dlg/NAME.json,
 * /imp/*, /click, /land/*. Every hit is counted by path, and the last parameters of each path are
 * kept, for the tests to read.
 */
public class AdServerStub {

    public final HttpServer server;
    public final String base;
    public final JSONObject inventory;
    public final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<String, Map<String, String>>();

    public AdServerStub() throws Exception {
        inventory = new JSONObject(new String(read(AdServerStub.class.getResourceAsStream("inventory.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL the library is pointed at with AdPlatform.setCustomUrl. */
    public String configUrl() {
        return base + "/config";
    }

    public int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        params.putAll(parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
        hits.merge(path, 1, Integer::sum);
        lastParams.put(path, params);

        try {
            if (path.equals("/config")) {
                send(ex, "application/json", config(params).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ad")) {
                send(ex, "application/json", ad(params).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                send(ex, "image/png", read(AdServerStub.class.getResourceAsStream("ad.png")));
            } else if (path.startsWith("/dlg/")) {
                String campaign = path.substring(5).replace(".json", "");
                JSONObject dialogs = inventory.getJSONObject("dialogs");
                if (!dialogs.has(campaign)) {
                    send(ex, 404, "text/plain", "no such campaign".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, "application/json", fill(dialogs.getJSONObject(campaign).toString()).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The key's config; a key that the inventory does not hold gets result "1". */
    String config(Map<String, String> params) throws Exception {
        JSONObject keys = inventory.getJSONObject("keys");
        String key = params.get("key");
        if (key == null || !keys.has(key)) {
            return new JSONObject().put("result", "1").put("message", "unknown key").toString();
        }
        JSONObject k = keys.getJSONObject(key);
        String answer = k.optString("answer", "config");
        if (answer.equals("malformed")) {
            return "{\"result\":\"0\",\"data\":{";
        }
        if (answer.equals("nodata")) {
            return new JSONObject().put("result", "0").toString();
        }

        JSONObject schedule = new JSONObject(k.getJSONObject("schedule").toString());
        if (!schedule.optString("dlg").equals("")) {
            schedule.put("dlg_url", base + "/dlg/" + schedule.getString("dlg") + ".json");
        }
        JSONObject data = new JSONObject()
                .put("interval", k.optInt("interval", 600))
                .put("xcommon", new JSONObject().put("click_url", base + "/click").put("config_url", base + "/config"))
                .put("xsmart", new JSONObject().put("request_url", base + "/ad").put("demo_url", base + "/ad?demo=1")
                        .put("banner_time", k.optInt("banner_time", 20)).put("half_time", k.optInt("half_time", 20)))
                .put("xpreload", k.getJSONObject("preload"))
                .put("xschedule", schedule);
        return new JSONObject().put("result", "0").put("data", data).toString();
    }

    /**
     * The first ad of the inventory that serves the requested type (20 banner exchange, 21
     * interstitial, 1/2/3 dynamic) at the requested size (0: any), and of the key's "ad_type" when it
     * has one; none fits: result "2".
     */
    JSONObject ad(Map<String, String> params) throws Exception {
        int type = toInt(params.get("type"));
        int w = toInt(params.get("w"));
        int h = toInt(params.get("h"));
        JSONObject k = inventory.getJSONObject("keys").optJSONObject(params.get("key") == null ? "" : params.get("key"));
        if (k == null) {
            return new JSONObject().put("result", "1").put("message", "unknown key");
        }
        JSONArray ads = inventory.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject entry = ads.getJSONObject(i);
            JSONObject ad = new JSONObject(fill(entry.getJSONObject("ad").toString()));
            boolean typeFits = false;
            JSONArray types = entry.getJSONArray("types");
            for (int t = 0; t < types.length(); t++) {
                typeFits |= types.getInt(t) == type;
            }
            if (typeFits && (w == 0 || entry.getInt("w") == w) && (h == 0 || entry.getInt("h") == h)
                    && (!k.has("ad_type") || k.getInt("ad_type") == ad.getInt("type"))) {
                return new JSONObject().put("result", "0").put("ad", ad);
            }
        }
        return new JSONObject().put("result", "2").put("message", "no ad fits");
    }

    String fill(String text) {
        return text.replace("{base}", base);
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        send(ex, 200, type, body);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
