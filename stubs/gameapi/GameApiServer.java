// A small working stand-in of the publisher's game API server, for the example and the tests.
package gameapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST /api/&lt;Path&gt;?gameid=..&amp;sign=md5(body + secret) with a JSON body; answers
 * {"code":200,"msg":"ok","data":..}, or code 401 for an unknown gameid or a wrong sign, 404 for an
 * unknown path. Received bodies are kept in the public lists.
 */
public class GameApiServer {
    public final List<JSONObject> feedback = new CopyOnWriteArrayList<>();   // Feedback/Submit
    public final List<JSONObject> extraData = new CopyOnWriteArrayList<>();  // Feedback/AddExtraData
    public final List<JSONObject> parameters = new CopyOnWriteArrayList<>(); // Check/Parameter
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();    // Data/Report

    private final String gameId, secret;
    private final Map<String, String> configMap;
    private final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> uploadedOrders = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public GameApiServer(String gameId, String secret, Map<String, String> configMap) {
        this.gameId = gameId;
        this.secret = secret;
        this.configMap = configMap == null ? new HashMap<String, String>() : new LinkedHashMap<>(configMap);
    }

    /** Starts on 127.0.0.1 on a free port; returns the base URL "http://127.0.0.1:PORT". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Makes the Play billing check behind Pay/GoogleValidate report this token as paid. */
    public void markPaid(String token) {
        paidTokens.add(token);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        JSONObject answer = new JSONObject();
        if (!gameId.equals(query.get("gameid")) || !md5(body + secret).equals(query.get("sign"))) {
            answer.put("code", 401);
            answer.put("msg", "unknown gameid or bad sign");
        } else {
            JSONObject req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            Object data = null;
            answer.put("code", 200);
            switch (ex.getRequestURI().getPath().substring("/api/".length())) {
                case "Config/Sync":
                    JSONObject d = new JSONObject();
                    d.put("Map", configMap);
                    data = d;
                    break;
                case "Feedback/Submit": feedback.add(req); break;
                case "Feedback/AddExtraData": extraData.add(req); break;
                case "Check/Parameter": parameters.add(req); break;
                case "Data/Report": reports.add(req); break;
                case "Pay/GoogleValidate":
                    String token = req.getString("token"), orderId = req.getString("orderid");
                    boolean paid = token != null && paidTokens.contains(token);
                    boolean first = paid && uploadedOrders.add(orderId != null ? orderId : token);
                    JSONObject v = new JSONObject();
                    v.put("orderid", orderId);
                    v.put("orderstate", paid ? 1 : 0);
                    v.put("uploadstate", first ? 0 : 1);
                    data = v;
                    break;
                default:
                    answer.put("code", 404);
                    answer.put("msg", "unknown path");
            }
            if (answer.getIntValue("code") == 200) answer.put("msg", "ok");
            if (data != null) answer.put("data", data);
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
