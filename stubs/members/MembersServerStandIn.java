package members;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the members server's link API (the COCORO ID backup and token calls), an outside
 * server that can't be had here. It listens on loopback and answers the JSON POSTs that
 * cocoroid.LoginHelper sends to backup.php (put, get, info, perm, delete) and login_update.php
 * from what it keeps: the link tokens given to {@link #link} (the sign-in at the members site is
 * not rebuilt) and the backup data put under each. An unknown token is answered as an invalid
 * link. Point the app at it with the Android system property members.server.url = {@link #getUrl()}.
 */
public final class MembersServerStandIn implements AutoCloseable {
    private static final String PATH = "/epsv1/apicmlk";
    /** The backup and token refresh period that the server hands out, in seconds. */
    private static final int INTERVAL_SECONDS = 24 * 60 * 60;

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> backups = new ConcurrentHashMap<>();
    private final Map<String, String> backupTimes = new ConcurrentHashMap<>();

    public MembersServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH + "/backup.php", exchange -> answer(exchange, true));
        server.createContext(PATH + "/login_update.php", exchange -> answer(exchange, false));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Links a token, as the sign-in at the members site does. */
    public void link(String linkToken) {
        tokens.add(linkToken);
    }

    /** The backup data kept under the token, or null. */
    public String getBackupData(String linkToken) {
        return backups.get(linkToken);
    }

    private void answer(HttpExchange exchange, boolean backup) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String token = request.optString("linkToken");
            if (!tokens.contains(token)) {
                reply = result("E0031030").toString();
            } else if (backup) {
                reply = backup(token, request).toString();
            } else {
                reply = updateToken(token).toString();
            }
        } catch (JSONException e) {
            reply = "";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject backup(String token, JSONObject request) throws JSONException {
        String command = request.optString("command");
        switch (command) {
            case "put":
                backups.put(token, request.getString("backupData"));
                backupTimes.put(token, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return result("E0000000").put("datetime", backupTimes.get(token))
                        .put("interval", INTERVAL_SECONDS);
            case "get":
                return backups.containsKey(token)
                        ? result("E0000000").put("backupData", backups.get(token)) : result("E0030001");
            case "info":
                return backups.containsKey(token)
                        ? result("E0000000").put("datetime", backupTimes.get(token)) : result("E0030001");
            case "delete":
                backups.remove(token);
                backupTimes.remove(token);
                return result("E0000000");
            case "perm":
                return result("E0000000");
            default:
                return result("E0000001");
        }
    }

    /** Swaps the token for a new one; its backup stays with the link. */
    private JSONObject updateToken(String token) throws JSONException {
        String newToken = UUID.randomUUID().toString();
        tokens.add(newToken);
        tokens.remove(token);
        String data = backups.remove(token);
        if (data != null) {
            backups.put(newToken, data);
            backupTimes.put(newToken, backupTimes.remove(token));
        }
        return result("E0000000").put("linkToken", newToken).put("updateAfter", INTERVAL_SECONDS);
    }

    private static JSONObject result(String code) throws JSONException {
        return new JSONObject().put("resultCode", code);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
