/*
 * Stands in for Facebook's Graph API: an https server on loopback that knows one user, one access
 * token and the permissions that user granted, and answers the requests the Facebook SDK sends.
 */
package graph;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {
    private final HttpsServer server;
    private final String accessToken;
    private final String me;
    private final String friends;
    private final String[] permissions;
    private long score = 0;

    public GraphServer(String accessToken, String me, String friends, String... permissions) throws Exception {
        this.accessToken = accessToken;
        this.me = me;
        this.friends = friends;
        this.permissions = permissions;
        // The certificate that surefire's argLine gives the app as its trust store.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        Settings.setFacebookDomain("localhost:" + server.getAddress().getPort());
        try {
            // The JDK's own https stack refuses the SDK's GET requests; Android's does not.
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySetInThisJvm) {
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        Object[] answer;
        try {
            answer = path.equals("/") && params.containsKey("batch")
                    ? batch(new JSONArray(params.get("batch")))
                    : answer(exchange.getRequestMethod(), path, params);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object[] batch(JSONArray items) throws JSONException {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            URI url = URI.create(item.getString("relative_url"));
            Object[] answer = answer(item.getString("method"), url.getPath(), parse(url.getRawQuery()));
            // Each batch answer carries only code and body, without the headers list the Graph API
            // adds to every item.
            answers.put(new JSONObject().put("code", answer[0]).put("body", answer[1].toString()));
        }
        return new Object[] {200, answers};
    }

    /**
     * Returns the HTTP status and the JSON answer for one request.
     */
    private Object[] answer(String method, String path, Map<String, String> params)
            throws JSONException {
        if (!accessToken.equals(params.get("access_token"))) {
            return error(400, "Invalid OAuth access token.", "OAuthException", 190);
        }
        switch (method + " " + path.replaceFirst("^/?(v[0-9.]+/)?", "")) {
            case "GET me":
                // Unlike the Graph API, which returns only the fields asked for, this returns the
                // whole user given to the constructor whatever fields says, plus a score field the
                // Graph API's user object does not have.
                return new Object[] {200, new JSONObject(me).put("score", score)};
            case "GET me/friends":
                // Any limit parameter is ignored and no paging block is sent: all friends come
                // back in one data array.
                return new Object[] {200, new JSONObject().put("data", new JSONArray(friends))};
            case "GET me/permissions":
                JSONArray granted = new JSONArray();
                for (String permission : permissions) {
                    granted.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                return new Object[] {200, new JSONObject().put("data", granted)};
            case "POST me/scores":
                // Only one score is kept, for the one user, with no check for publish permission;
                // the next GET me reports it.
                score = Long.parseLong(params.get("score"));
                return new Object[] {200, new JSONObject().put("success", true)};
            default:
                return error(404, "Unknown path " + path, "GraphMethodException", 803);
        }
    }

    private static Object[] error(int status, String message, String type, int code) throws JSONException {
        JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
        return new Object[] {status, new JSONObject().put("error", error)};
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
