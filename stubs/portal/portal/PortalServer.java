/*
 * Stand-in for the school portal server (the real one can't be had). It answers the app's appv4/
 * endpoints over HTTPS on port 443 for portal.example and school.example (the hosts file beside it
 * points both at this machine), from the users in users.json and the sessions, fingerprint ids and
 * devices it keeps in memory. The tests and the start command start it in-process.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

    /** System property that answers dobio.cfm: "1" when the portal offers fingerprint sign-in. */
    public static final String BIO_SETTING = "portal.bio";

    private static final String[] FEATURES = {"FEATURE_ATTENDANCE", "FEATURE_BEHAVIOUR",
            "FEATURE_PARENT_PORTAL", "FEATURE_PARENT_PORTAL_URL", "FEATURE_TEACHER", "FEATURE_TERMLY_REPORTS"};

    private static HttpsServer server;
    /** Each user's roles: the main role, and a role's other role where the user has one. */
    private static final Map<String, JSONObject> mainRoles = new HashMap<>();
    private static final Map<JSONObject, JSONObject> otherRoles = new IdentityHashMap<>();
    /** Session id to the role it currently acts in. */
    private static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> bioIds = new ConcurrentHashMap<>();
    private static final Map<String, String> deviceTokens = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        if (mainRoles.isEmpty()) {
            loadUsers(new String(Files.readAllBytes(Paths.get("stubs/portal/users.json")), StandardCharsets.UTF_8));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal/portal.p12")) {
            keyStore.load(in, "portal".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "portal".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/appv4/", PortalServer::handle);
        server.start();
    }

    /** Takes the portal off the network, as when the device is offline; start() brings it back with its state. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void loadUsers(String json) throws JSONException {
        JSONArray users = new JSONArray(json);
        for (int i = 0; i < users.length(); i++) {
            JSONObject main = users.getJSONObject(i);
            mainRoles.put(main.getString("USERNAME"), main);
            JSONObject other = (JSONObject) main.remove("OTHER_ROLE");
            if (other != null) {
                JSONObject role = new JSONObject(main.toString());
                for (Iterator<String> keys = other.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    role.put(key, other.get(key));
                }
                if (!other.has("CHILDREN")) {
                    role.remove("CHILDREN");
                }
                otherRoles.put(main, role);
                otherRoles.put(role, main);
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath().substring("/appv4/".length());
            switch (path) {
                case "login_process.cfm":
                    if ("POST".equals(ex.getRequestMethod())) {
                        JSONObject role = mainRoles.get(q.get("username"));
                        boolean ok = role != null && !q.get("password").isEmpty()
                                && role.getString("PASSWORD").equals(q.get("password"));
                        redirect(ex, "loginregular://" + carried(ok ? loginResult(role, "NOTE_COUNT")
                                : new JSONObject().put("SUCCESS", "0")));
                    } else {
                        html(ex, "<form method=\"post\" action=\"login_process.cfm?l=1&amp;c4token="
                                + escape(q.get("c4token")) + "\">"
                                + "<input name=\"username\" value=\"" + escape(q.get("userPrincipalName")) + "\">"
                                + "<input name=\"password\" type=\"password\"><button>Sign in</button></form>"
                                + "<a href=\"loginvia365://microsoft\">Sign in with Microsoft 365</a>");
                    }
                    return;
                case "login365.cfm":
                    if ("POST".equals(ex.getRequestMethod())) {
                        JSONObject role = mainRoles.get(q.get("email"));
                        redirect(ex, "logintomicrosoft://" + carried(role != null ? loginResult(role, "NOTE_COUNT")
                                : new JSONObject().put("SUCCESS", "0").put("EMAIL", q.get("email")).put("STEP", "2")));
                    } else {
                        html(ex, "<form method=\"post\" action=\"login365.cfm?l=1&amp;c4token="
                                + escape(q.get("c4token")) + "&amp;loginUsingMicrosoft=1\">"
                                + "<input name=\"email\" type=\"email\"><button>Next</button></form>");
                    }
                    return;
                case "dobio.cfm":
                    json(ex, new JSONObject().put("BIO", System.getProperty(BIO_SETTING, "0")));
                    return;
                case "biodata/register_bio.cfm": {
                    JSONObject role = sessions.get(q.get("appsession"));
                    if (role == null) {
                        json(ex, new JSONObject().put("SUCCESS", "0"));
                        return;
                    }
                    String bioId = UUID.randomUUID().toString();
                    bioIds.put(bioId, mainRoles.get(role.getString("USERNAME")));
                    json(ex, new JSONObject().put("SUCCESS", "1").put("BIOID", bioId));
                    return;
                }
                case "biodata/destroy_bio.cfm":
                    json(ex, new JSONObject().put("SUCCESS", bioIds.remove(q.get("bioid")) != null ? "1" : "0"));
                    return;
                case "biodata/login_bio.cfm": {
                    JSONObject role = bioIds.get(q.get("bioid"));
                    json(ex, role != null ? loginResult(role, "NOTIFICATONS_COUNT") : new JSONObject().put("SUCCESS", "0"));
                    return;
                }
                case "logout.cfm":
                    json(ex, new JSONObject().put("SUCCESS", sessions.remove(q.get("session")) != null ? "1" : "0"));
                    return;
                case "loginv4.cfm": {
                    JSONObject admin = sessions.get(q.get("session"));
                    JSONObject role = find(q.get("sudoUser"));
                    if (admin == null || !admin.getString("TYPE").equals("admin") || role == null) {
                        json(ex, new JSONObject().put("SUCCESS", "0"));
                        return;
                    }
                    JSONObject out = new JSONObject().put("SUCCESS", "1")
                            .put("TYPE", role.getString("TYPE")).put("NAME", role.getString("NAME"))
                            .put("ID", role.getString("USERNAME"))
                            .put("SWITCHTEACHERPARENT", otherRoles.containsKey(role) ? "1" : "0")
                            .put("NOTIFICATONS_COUNT", role.getString("NOTE_COUNT"))
                            .put("FEATURE_TERMLY_REPORTS", role.getString("FEATURE_TERMLY_REPORTS"));
                    if (role.getString("TYPE").equals("parent")) {
                        out.put("CHILDREN", role.getJSONArray("CHILDREN"));
                    }
                    if (role.getString("TYPE").equals("admin")) {
                        out.put("HASCLASSES", role.getString("HASCLASSES"));
                    }
                    json(ex, out);
                    return;
                }
                case "switch_parent_staff.cfm": {
                    String session = q.get("session");
                    JSONObject current = sessions.get(session);
                    String sudoUser = q.get("sudoUser");
                    boolean forSudoUser = current != null && current.getString("TYPE").equals("admin") && !sudoUser.isEmpty();
                    JSONObject from = forSudoUser ? find(sudoUser) : current;
                    JSONObject role = from == null ? null : otherRoles.get(from);
                    if (role == null) {
                        json(ex, new JSONObject().put("SUCCESS", "0"));
                        return;
                    }
                    if (!forSudoUser) {
                        sessions.put(session, role);
                    }
                    JSONObject out = new JSONObject().put("SUCCESS", "1")
                            .put("TYPE", role.getString("TYPE")).put("NAME", role.getString("NAME"))
                            .put("SIMSID", role.getString("SIMSID")).put("USERNAME", role.getString("USERNAME"))
                            .put("NOTIFICATONS_COUNT", role.getString("NOTE_COUNT"))
                            .put("FEATURE_TERMLY_REPORTS", role.getString("FEATURE_TERMLY_REPORTS"));
                    if (role.getString("TYPE").equals("parent")) {
                        out.put("CHILDREN", role.getJSONArray("CHILDREN"));
                    } else {
                        out.put("HASCLASSES", role.getString("HASCLASSES"));
                    }
                    json(ex, out);
                    return;
                }
                case "urban/registeruserv2.cfm": {
                    String token = q.get("device_token");
                    if (token.isEmpty() || token.equals("null")) {
                        text(ex, "ERROR,no device token");
                        return;
                    }
                    if (find(q.get("simsid")) == null) {
                        text(ex, "INVALID");
                        return;
                    }
                    String c4token = deviceTokens.computeIfAbsent(token, t -> UUID.randomUUID().toString());
                    text(ex, "VALID," + Math.abs(token.hashCode()) + "," + c4token);
                    return;
                }
                default:
                    send(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    /** A user by username, or a role by its SIMS id. */
    private static JSONObject find(String sudoUser) throws JSONException {
        if (mainRoles.containsKey(sudoUser)) {
            return mainRoles.get(sudoUser);
        }
        for (JSONObject main : mainRoles.values()) {
            for (JSONObject role : new JSONObject[]{main, otherRoles.get(main)}) {
                if (role != null && role.getString("SIMSID").equals(sudoUser)) {
                    return role;
                }
            }
        }
        return null;
    }

    /** Opens a session for the role and answers its login result, the count under countName. */
    private static JSONObject loginResult(JSONObject role, String countName) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, role);
        JSONObject out = new JSONObject().put("SUCCESS", "1")
                .put("TYPE", role.getString("TYPE")).put("NAME", role.getString("NAME"))
                .put("USERNAME", role.getString("USERNAME")).put("SESSION", session)
                .put("SIMSID", role.getString("SIMSID")).put("HASCLASSES", role.getString("HASCLASSES"))
                .put(countName, role.getString("NOTE_COUNT"))
                .put("SWITCHTEACHERPARENT", otherRoles.containsKey(role));
        for (String feature : FEATURES) {
            out.put(feature, role.getString(feature));
        }
        if (role.getString("TYPE").equals("parent")) {
            out.put("CHILDREN", role.getJSONArray("CHILDREN"));
        }
        return out;
    }

    /** Base64 of the JSON, its '/' escaped so that it stays inside a URL's host. */
    private static String carried(JSONObject result) {
        return Base64.getEncoder().encodeToString(result.toString().getBytes(StandardCharsets.UTF_8))
                .replace("/", "%2F");
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> out = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, "");
            }
        };
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            out.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
