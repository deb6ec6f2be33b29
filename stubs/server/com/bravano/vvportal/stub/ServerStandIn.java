package com.bravano.vvportal.stub;

import com.bravano.vvportal.network.RequestSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's server, run beside the app in tests. It answers the requests NetUtil
 * makes from its own state: GET /app/info, POST /member/guest, POST /user/login (form account,
 * userId), GET /buy/status?codes=a,b. Every code is unpaid unless markPaid was called for it.
 */
public class ServerStandIn {
    private HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();   // account -> user id
    private final Map<String, int[]> paid = new HashMap<>();        // code -> {memberId, itemId, itemType, periodGoodsId}
    private int lastUserId;
    // Unset values read as absent (-1 / "") to the parsers, which then reject the config.
    private int appType = -1, pageShowType = -1, scanningStatus = -1, messageStatus = -1, companyId = -1;
    private String companyIdentifier = "", appIdentifier = "", coinName = "", speedUrl = "", shareUrl = "";

    /**
     * Starts on a free port of 127.0.0.1 and returns the base address "http://127.0.0.1:port".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The app config answered at /app/info. */
    public synchronized void setAppInfo(int appType, int pageShowType, int scanningStatus, int messageStatus) {
        this.appType = appType;
        this.pageShowType = pageShowType;
        this.scanningStatus = scanningStatus;
        this.messageStatus = messageStatus;
    }

    /** The company config answered by a login (with appType and pageShowType of setAppInfo). */
    public synchronized void setCompany(int companyId, String companyIdentifier, String appIdentifier,
                                        String coinName, String speedUrl, String shareUrl) {
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.appIdentifier = appIdentifier;
        this.coinName = coinName;
        this.speedUrl = speedUrl;
        this.shareUrl = shareUrl;
    }

    /** An account that may log in with this user id. */
    public synchronized void addAccount(String account, String userId) {
        accounts.put(account, userId);
    }

    /** From now on the code reads as paid by this member for the item's period goods (no end date). */
    public synchronized void markPaid(String code, int memberId, int itemId, int itemType, int periodGoodsId) {
        paid.put(code, new int[]{memberId, itemId, itemType, periodGoodsId});
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body = "";
        if (path.equals("/app/info")) {
            body = new JSONObject(Map.of("status", 1, "app_type_id", appType, "page_show_type", pageShowType,
                    "app_scanning_status", scanningStatus, "app_message_status", messageStatus,
                    "app_backcolor", "#ffffff")).toString();
        } else if (path.equals("/member/guest")) {
            lastUserId++;
            Map<String, Object> user = Map.of("user_id", lastUserId, "user_type", 2, "user_sex", 1,
                    "user_province_id", 1, "user_identifier", UUID.randomUUID().toString(),
                    "user_login_token", UUID.randomUUID().toString());
            body = new JSONObject(Map.of("status", 1, "user", user)).toString();
        } else if (path.equals("/user/login")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String userId = form.getOrDefault("userId", "");
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            String no = UUID.randomUUID().toString();
            exchange.getResponseHeaders().set("X-UID", userId);
            exchange.getResponseHeaders().set("X-TS", ts);
            exchange.getResponseHeaders().set("X-APPID", appIdentifier);
            exchange.getResponseHeaders().set("X-NO", no);
            // An unknown account is refused with 1215 (token not valid) in a signed answer.
            String json = !userId.equals(accounts.get(form.get("account"))) ? "{\"status\":1215}"
                    : new JSONObject(Map.of("status", 1, "appType", appType, "companyId", companyId,
                    "companyIdentifier", companyIdentifier, "appIdentifier", appIdentifier,
                    "pageShowType", pageShowType, "coinName", coinName,
                    "config", Map.of("speedUrl", speedUrl, "shareUrl", shareUrl))).toString();
            body = encode(RequestSigner.sign(userId, ts, appIdentifier, no), json);
        } else if (path.equals("/buy/status")) {
            List<Map<String, Object>> ret = new ArrayList<>();
            int userId = 0;
            for (String c : parseForm(exchange.getRequestURI().getRawQuery()).get("codes").split(",")) {
                int[] p = paid.get(c);
                if (p == null) {
                    ret.add(Map.of("code", c, "status", 0));
                    continue;
                }
                userId = p[0];
                // buy_period_status 0: bought with no end date
                Map<String, Object> record = Map.of("buy_company_id", companyId, "company_id", companyId,
                        "company_identifier", companyIdentifier, "buy_item_id", p[1], "buy_item", p[2],
                        "buy_period_id", p[3], "buy_period_status", 0, "is_active", 1,
                        "buy_time", System.currentTimeMillis() / 1000);
                ret.add(Map.of("code", c, "status", 1, "itemPeriodId", p[3], "buyRecords", List.of(record)));
            }
            body = new JSONObject(Map.of("status", 1, "userId", userId, "ret", ret)).toString();
        } else {
            code = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** Mirrors DemoTool.socialEJinx: Base64 of (challenge + "\n" + text) XOR-ed with SHA-256(challenge). */
    public static String encode(String challenge, String text) {
        byte[] key;
        try {
            key = MessageDigest.getInstance("SHA-256").digest(challenge.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] data = (challenge + "\n" + text).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return Base64.getEncoder().encodeToString(data);
    }
}
