package com.bravano.vvportal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.ResponseCallback;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Synchronous HTTP calls; callers run them on MyApplication.instance.netExecutor.
 */
public final class NetUtil {

    // Base address of the server for calls whose caller gives no address, e.g. http://127.0.0.1:8080
    public static String serverAddress = System.getProperty("vvportal.server");

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void getAppInfo(String url, ResponseCallback callback) {
        deliver(request(url, null), callback);
    }

    /**
     * Asks the server for a new guest member.
     */
    public static void requestMember(String url, ResponseCallback callback) {
        deliver(request(url, ""), callback);
    }

    public static void login(String account, String userId, String url, ResponseCallback callback) {
        String form = "account=" + URLEncoder.encode(account, StandardCharsets.UTF_8)
                + "&userId=" + URLEncoder.encode(userId, StandardCharsets.UTF_8);
        Reply reply = request(url, form);
        if (reply.code / 100 == 2) {
            callback.onSuccessWithParams(reply.body, reply.headers);
        } else {
            callback.onFailure();
        }
    }

    /**
     * Its callers run on any thread and read the answer later, so the request runs on netExecutor.
     */
    public static void queryBuyStatus(String codes, final ResponseCallback callback) throws UnsupportedEncodingException {
        final String query = "/buy/status?codes=" + URLEncoder.encode(codes, "UTF-8");
        MyApplication.instance.netExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(serverAddress == null ? new Reply() : request(serverAddress + query, null), callback);
            }
        });
    }

    // A 2xx answer hands its body to onSuccess; anything else calls onFailure.
    private static void deliver(Reply reply, ResponseCallback callback) {
        if (reply.code / 100 == 2) {
            callback.onSuccess(reply.body);
        } else {
            callback.onFailure();
        }
    }

    private static final class Reply {
        int code = -1;
        String body;
        final HashMap<String, String> headers = new HashMap<>();
    }

    /**
     * GET when form is null, otherwise POST of the form-encoded text. Body and headers are read
     * for 2xx answers only; an I/O error leaves code -1.
     */
    private static Reply request(String url, String form) {
        Reply reply = new Reply();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 == 2) {
                // Header names are case-insensitive; the parser reads them upper-case (X-UID, X-NO ...).
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        reply.headers.put(header.getKey().toUpperCase(Locale.ROOT), header.getValue().get(0));
                    }
                }
                try (InputStream in = connection.getInputStream()) {
                    reply.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            connection.disconnect();
            reply.code = code;
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
        return reply;
    }
}
