/*
 * Serves the app's HTTP calls from memory on a loopback port picked by start(), which also puts
 * the base URL in the guides.server system property. handle() takes the first path segment as the
 * host and the rest as the path, decodes the query and reads the body. It then runs route() under
 * a lock on the server, so handlers see the shared accounts, voyages, journals, bindings and
 * stored files one request at a time. route() and api() try host/path regexes in order, so a check
 * placed early, such as the API key, session or token test, governs the routes after it. Anything
 * left unmatched falls through to the file store in blob(). The guide content, flights and
 * agencies are read once from guide.json when the server is built.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's own servers, which can't be reached from here: the account and dict API
 * (www/coupons/suggest.guideapp.example), the voyage APIs (www/api.guideservice.example,
 * api.guideapp.example), journals and device bindings (api.journeyapp.example,
 * api.travelapp.example), the profile service (prod-profile.accounts.example), Firebase tokens
 * (api.travelguide.example), partner SSO (www.journeyapp.example, www.app-backend.example), the
 * content downloads (storage.example, downloads.example, content.example) and the S3 buckets and CDNs (cdn.*). It
 * runs in-process on the loopback address at a free port; the app reaches it through the
 * guides.server setting (com.velbevik.http.ServerSetting), which puts the original host first in
 * the path. Everything is kept in memory. The content comes from the small guide in guide.json,
 * which also holds the flight schedule and airports that the flight search answers from, and the
 * agencies whose voyages carry the agency's group and ancillaries.
 *
 * Calls whose fields travel only inside the encrypted X-Guide-Dict / X-mTrip-Dict headers are
 * taken without reading the header: they act for the session, the account that last signed up or
 * passed a credentials check here.
 */
public final class GuideServer implements HttpHandler {

    private static final String PROPERTY = "guides.server";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static GuideServer running;

    private final HttpServer http;
    private final String base;
    private final JsonNode guide;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<Integer, ObjectNode> voyages = new LinkedHashMap<>();
    private final Map<Integer, ObjectNode> journals = new LinkedHashMap<>();
    private final Map<String, ObjectNode> bindings = new LinkedHashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, Integer> ssoTickets = new HashMap<>();
    private final List<ObjectNode> suggestions = new ArrayList<>();
    private final List<ObjectNode> sentReports = new ArrayList<>();
    private Account session;
    private int nextId = 1000;

    /** Starts the stand-in (once) and sets guides.server to its base URL, which it returns. */
    public static synchronized String start() {
        if (running == null) {
            try {
                running = new GuideServer();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the stand-in server", e);
            }
        }
        System.setProperty(PROPERTY, running.base);
        return running.base;
    }

    /** Stops the stand-in and clears guides.server. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
        System.clearProperty(PROPERTY);
    }

    private GuideServer() throws IOException {
        guide = JSON.readTree(new File("stubs/server/guide.json"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "guide-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        base = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Req {
        String method, host, path;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        byte[] body;
        Matcher m;

        String header(String name) {
            String value = headers.getFirst(name);
            return value == null ? "" : value;
        }

        JsonNode json() throws IOException {
            return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        }

        int id(int group) {
            return Integer.parseInt(m.group(group));
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            r.host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            r.path = slash < 0 ? "/" : path.substring(slash);
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            r.headers = exchange.getRequestHeaders();
            r.body = read(exchange.getRequestBody());
            synchronized (this) {
                reply = route(r);
            }
        } catch (IOException | RuntimeException e) {
            reply = message(400, "Bad request: " + e.getMessage());
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod()) || reply.status == 204;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Matches "METHOD host/path" against the regex; the groups stay in r.m. */
    private static boolean on(Req r, String method, String target) {
        if (!r.method.matches(method)) {
            return false;
        }
        r.m = Pattern.compile(target).matcher(r.host + r.path);
        return r.m.matches();
    }

    private static Reply json(int status, JsonNode body) throws IOException {
        return new Reply(status, "application/json", JSON.writeValueAsBytes(body));
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** An answer with only a message, as {"result": {"message": ...}}. */
    private static Reply message(int status, String text) {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("result").put("message", text);
        try {
            return json(status, body);
        } catch (IOException e) {
            return text(status, text);
        }
    }

    // ------------------------------------------------------------------ routes

    private Reply route(Req r) throws IOException {
        if (r.path.equals("/") && r.method.matches("GET|HEAD")) {
            return text(200, "OK"); // the reachability probes of the app's hosts
        }
        // profile service: credentials travel readable
        if (on(r, "POST|GET", "prod-profile\\.accounts\\.example/api/v1/.*") && r.header("X-API-KEY").isEmpty()) {
            return message(401, "Missing API key");
        }
        if (on(r, "POST", "prod-profile\\.accounts\\.example/api/v1/user")) return register(r.json());
        if (on(r, "POST", "prod-profile\\.accounts\\.example/api/v1/user/auth")) return authenticate(r.json());
        if (on(r, "GET", "prod-profile\\.accounts\\.example/api/v1/user/guides")) return profileGuides(r);
        if (on(r, "POST", "prod-profile\\.accounts\\.example/api/v1/user/request_user_password_reset")) return passwordReset(r.json());

        // dict calls: their fields are only in the encrypted header, which is not read
        if (on(r, "POST", "www\\.guideapp\\.example/create_new_user_account")) return createAccount();
        if (on(r, "POST", "www\\.guideapp\\.example/verify_user_login(_without_password)?")) {
            return session == null ? json(r.m.group(1) == null ? 201 : 203, JSON.createObjectNode()) : json(200, session.profile());
        }
        if (session == null && r.host.matches("www\\.guideapp\\.example|www\\.guideservice\\.example")) {
            return message(401, "No session");
        }
        if (on(r, "GET", "www\\.guideapp\\.example/(resend_user_confirmation|send_reset_password)")) return text(200, "");
        if (on(r, "GET", "www\\.guideapp\\.example/get_user_itineraries_with_user_pois")) return text(203, "");
        if (on(r, "GET", "www\\.guideapp\\.example/get_user_favorites_with_user_pois")) {
            ObjectNode none = JSON.createObjectNode();
            none.putArray("user_pois");
            none.putArray("favorites");
            return json(200, none);
        }
        if (on(r, "POST", "www\\.guideapp\\.example/save_user_(itinerary|favorites)")) return saveUserData(r);
        if (on(r, "GET", "www\\.guideservice\\.example/get_user_voyages_with_transport")) return voyageList(session);
        if (on(r, "GET", "www\\.guideservice\\.example/get_voyage")) {
            ObjectNode main = voyage(session, -1);
            return main == null ? message(404, "No voyage") : json(200, fullVoyage(main, session));
        }
        if (r.host.equals("coupons.guideapp.example")) {
            return message(404, "Unknown coupon"); // the coupon code is hidden in the dict: none can be matched
        }
        if (on(r, "POST", "suggest\\.guideapp\\.example/suggestions")) return suggestion(r);
        if (on(r, "POST", "api\\.journeyapp\\.example/v1/bindings/(\\d+)")) return bind(r);
        if (on(r, "GET", "www\\.(journeyapp|app-backend)\\.example/partner(_custom)?_sso")) return partnerSso(r);

        // token APIs: Authorization is Base64(token), with or without "Basic "
        if (r.host.matches("api\\.(guideservice|guideapp|journeyapp|travelapp|travelguide)\\.example")) {
            Account a = auth(r);
            return a == null ? message(401, "Invalid token") : api(r, a);
        }

        // content downloads
        if (on(r, "GET|HEAD", "storage\\.example/export/v2/download_index/(.+)\\.json(\\.zip)?")) {
            ObjectNode index = index(r.m.group(1));
            if (index == null) return message(404, "No such guide");
            byte[] bytes = JSON.writeValueAsBytes(index);
            return r.m.group(2) == null ? new Reply(200, "application/json", bytes)
                    : new Reply(200, "application/zip", zip(Map.of(r.m.group(1) + ".json", bytes)));
        }
        if (on(r, "GET|HEAD", "downloads\\.example/Guides_data(_android)?/([^/]+)/(wikipedia|map)\\.zip")) {
            if (!r.m.group(2).equalsIgnoreCase(guide.path("guide").asText())) return message(404, "No such guide");
            return new Reply(200, "application/zip", r.m.group(3).equals("map") ? mapZip(r.m.group(2)) : wikiZip());
        }
        if (on(r, "GET|HEAD", "content\\.example/Guides_data_android/([^/]+)/route_street\\.zip")) {
            for (JsonNode city : guide.path("cities")) {
                if (city.path("sku").asText().equals(r.m.group(1))) return new Reply(200, "application/zip", streetZip(city));
            }
            return message(404, "No such city");
        }
        return blob(r);
    }

    /** Whatever was put is served back: the S3 buckets (path-style) and the files they hold. */
    private Reply blob(Req r) throws IOException {
        String key = r.host + r.path;
        if (r.method.matches("GET|HEAD")) {
            byte[] data = blobs.get(key);
            // S3 answers a missing key with a 404 whose body is an XML NoSuchKey error; here the
            // 404 carries the JSON message body instead.
            return data == null ? message(404, "Not found: " + key) : new Reply(200, "application/octet-stream", data);
        }
        if (!r.host.startsWith("cdn.")) {
            return message(404, "Not found: " + key);
        }
        if (r.method.equals("PUT")) {
            blobs.put(key, r.body);
            Reply reply = text(200, "");
            reply.headers.put("ETag", "\"" + md5(r.body) + "\"");
            return reply;
        }
        if (r.method.equals("DELETE")) {
            blobs.remove(key);
            return text(204, "");
        }
        return message(405, "Method not allowed");
    }

    /** A side of a virtual card as the app reads it: a small one-colour PNG, base64. */
    private static String cardSide(int rgb) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 5, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 5; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private Reply api(Req r, Account a) throws IOException {
        String gs = "api\\.guideservice\\.example/v1/";
        String ga = "api\\.guideapp\\.example/v1/";
        if (on(r, "POST", gs + "guides/traveler")) return createVoyage(a, r.json());
        if (on(r, "PUT", gs + "guides/(-?\\d+)/traveler")) return updateVoyage(a, r.id(1), r.json());
        if (on(r, ".*", "api\\.[a-z]+\\.example/v1/travelers/(\\d+)/.*") && r.id(1) != a.id) {
            return message(403, "Not this traveler");
        }
        if (on(r, "DELETE", gs + "travelers/\\d+/guides/(-?\\d+)")) return leaveVoyage(a, r.id(1));
        if (on(r, "POST", gs + "travelers/\\d+/guides/import/(.+)")) return importVoyage(a, r.m.group(1));
        if (on(r, "POST", gs + "travelers/\\d+/guides/(-?\\d+)/share_flight_alerts")) {
            ObjectNode v = voyage(a, r.id(1));
            JsonNode flights = r.json().get("flights");
            if (v == null || flights == null) return message(v == null ? 404 : 422, v == null ? "No voyage" : "No flights");
            v.withArray("shared_flight_alerts").add(flights);
            for (JsonNode t : v.withArray("transports")) { // "flights" maps each transport id to its invitees
                if (flights.has(t.get("id").asText())) ((ObjectNode) t).set("flight_alert_invitees", flights.get(t.get("id").asText()));
            }
            return json(200, JSON.createObjectNode().put("voyage_id", v.get("id").asInt()));
        }
        if (on(r, "GET", gs + "guides/(-?\\d+)/tracking")) {
            ObjectNode v = voyage(a, r.id(1));
            return v == null ? message(404, "No voyage") : text(200, "https://www.guideservice.example/tracking/" + v.get("id").asInt());
        }
        if (on(r, "GET", gs + "travelers/\\d+/voyage_approvals")) {
            // Nothing the app sends asks for an approval, so there is none to list.
            ObjectNode body = JSON.createObjectNode();
            body.putArray("voyage_approvals");
            return json(200, body);
        }
        if (on(r, "POST", gs + "guides/(-?\\d+)/activities")) return addItems(a, r.id(1), "activities", r.json());
        if (on(r, "PUT|DELETE", gs + "guides/(-?\\d+)/activities/(\\d+)")) return changeItem(a, r, "activities");
        if (on(r, "POST", ga + "guides/(-?\\d+)/transports")) return addItems(a, r.id(1), "transports", r.json());
        if (on(r, "PUT|DELETE", ga + "guides/(-?\\d+)/transports/(\\d+)")) return changeItem(a, r, "transports");
        if (on(r, "GET", ga + "flights/search")) return searchFlight(r);
        if (on(r, "POST", ga + "guides/(-?\\d+)/expenses/send_to_email")) return sendExpenses(a, r.id(1), r.json());
        if (on(r, "GET", ga + "guides/(-?\\d+)/expenses")) {
            ObjectNode v = voyage(a, r.id(1));
            if (v == null) return message(404, "No voyage");
            ObjectNode body = JSON.createObjectNode();
            body.set("expenses", v.withArray("expenses").deepCopy());
            return json(200, body);
        }
        if (on(r, "POST", ga + "guides/(-?\\d+)/expenses")) return addItems(a, r.id(1), "expenses", r.json());
        if (on(r, "PUT|DELETE", ga + "guides/(-?\\d+)/expenses/(\\d+)")) return changeItem(a, r, "expenses");
        if (on(r, "POST", ga + "guides/(-?\\d+)/documents")) return addDocument(a, r);
        if (on(r, "DELETE", ga + "guides/(-?\\d+)/documents/(\\d+)")) return changeItem(a, r, "documents");
        if (on(r, "GET", ga + "guides/(-?\\d+)/segments/([^/]+)/(-?\\d+)/vcc")) {
            // the card of a segment (transport) that the voyage marks has_virtual_card: its two sides
            ObjectNode v = voyage(a, r.id(1));
            for (JsonNode segment : v == null ? JSON.createArrayNode() : v.withArray(r.m.group(2) + "s")) {
                if (segment.path("id").asInt() == r.id(3) && segment.path("has_virtual_card").asBoolean()) {
                    return json(200, JSON.createObjectNode().put("front_image", cardSide(0x1f5fa8)).put("back_image", cardSide(0x303030)));
                }
            }
            return message(404, "No virtual credit card");
        }
        if (on(r, "GET", ga + "travelers/claire_token")) {
            if (a.chatToken == null) a.chatToken = token();
            return text(200, a.chatToken);
        }
        if (on(r, "GET", "api\\.travelguide\\.example/v1/travelers/firebase_auth_token")) return text(200, firebaseToken(a));
        if (on(r, "GET|POST", "api\\.journeyapp\\.example/v1/travelers/\\d+/journals")) {
            if (r.method.equals("POST")) return saveJournal(a, null, r.json());
            ObjectNode list = JSON.createObjectNode();
            ArrayNode items = list.putArray("journals");
            for (ObjectNode j : journals.values()) {
                if (j.get("user_id").asInt() == a.id) items.add(j);
            }
            return json(200, list);
        }
        if (on(r, "GET|PUT|DELETE", "api\\.journeyapp\\.example/v1/travelers/\\d+/journals/(\\d+)")) {
            ObjectNode j = journals.get(r.id(1));
            if (j == null || j.get("user_id").asInt() != a.id) return message(404, "No journal");
            if (r.method.equals("DELETE")) {
                journals.remove(r.id(1));
                return json(200, JSON.createObjectNode());
            }
            return r.method.equals("PUT") ? saveJournal(a, j, r.json()) : json(200, j);
        }
        if (on(r, "DELETE", "api\\.travelapp\\.example/v1/bindings/?")) {
            String address = r.json().path("address").asText();
            return bindings.remove(address) != null ? json(200, JSON.createObjectNode()) : message(404, "No binding");
        }
        return message(404, "Not found");
    }

    // ------------------------------------------------------------------ accounts

    private final class Account {
        final int id = nextId++;
        final String uuid = UUID.randomUUID().toString();
        final String token = token();
        String email = "", password = "", firstName = "", lastName = "", homeCity = "", country = "";
        boolean subscribed;
        int tripId;
        String chatToken;
        byte[] itinerary, favorites;

        /** The profile as the login calls answer it. */
        ObjectNode profile() {
            ObjectNode p = JSON.createObjectNode();
            p.put("id", id);
            p.put("authentication_token", token);
            p.put("email", email);
            p.put("username", email);
            p.put("first_name", firstName);
            p.put("last_name", lastName);
            p.put("phone", "");
            p.put("urlname", "user-" + id);
            p.put("avatar", "");
            p.putArray("group_infos_array");
            p.put("group_id", 0);
            return p;
        }

        ObjectNode authData() {
            ObjectNode body = JSON.createObjectNode();
            body.putObject("auth_data").put("uuid", uuid).put("user_auth_token", token);
            body.putObject("user").put("id", id).put("email", email).put("first_name", firstName)
                    .put("last_name", lastName).put("home_city", homeCity).put("country", country)
                    .put("subscribed", subscribed);
            return body;
        }
    }

    private static String token() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Account auth(Req r) {
        String value = r.header("Authorization").replaceFirst("^Basic ", "").trim();
        try {
            String token = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            return byToken(token);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Account byToken(String token) {
        for (Account a : accounts) {
            if (a.token.equals(token)) return a;
        }
        return null;
    }

    private Reply register(JsonNode body) throws IOException {
        JsonNode user = body.path("user");
        String email = user.path("email").asText().trim();
        String password = user.path("password").asText();
        if (!email.contains("@") || password.isEmpty()) {
            return message(422, "A valid email and a password are required");
        }
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(email)) return message(409, "This email is already registered");
        }
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.firstName = user.path("first_name").asText();
        a.lastName = user.path("last_name").asText();
        a.homeCity = user.path("home_city").asText();
        a.country = user.path("country").asText();
        a.subscribed = user.path("subscribed").asBoolean();
        accounts.add(a);
        session = a;
        return json(201, a.authData());
    }

    private Reply authenticate(JsonNode body) throws IOException {
        JsonNode request = body.path("auth_request");
        String email = request.path("email").asText().trim();
        String password = request.path("password").asText();
        session = null;
        for (Account a : accounts) {
            if (!a.email.isEmpty() && a.email.equalsIgnoreCase(email) && a.password.equals(password)) {
                session = a;
                return json(200, a.authData());
            }
        }
        return message(401, "Invalid email or password");
    }

    private Reply profileGuides(Req r) throws IOException {
        Account a = byToken(r.header("user-auth-token"));
        if (a == null || !a.uuid.equals(r.header("uuid"))) {
            return message(401, "Invalid user token");
        }
        ObjectNode body = JSON.createObjectNode();
        ArrayNode guides = body.putArray("guides");
        for (ObjectNode v : voyagesOf(a)) guides.add(summary(v));
        return json(200, body);
    }

    private Reply passwordReset(JsonNode body) {
        String email = body.path("email").asText().trim();
        for (Account a : accounts) {
            if (!a.email.isEmpty() && a.email.equalsIgnoreCase(email)) {
                return message(200, "Password reset instructions were sent to " + a.email);
            }
        }
        return message(404, "No account uses this email");
    }

    /** The new account's email and password are in the hidden dict, so they stay unknown here. */
    private Reply createAccount() throws IOException {
        Account a = new Account();
        accounts.add(a);
        session = a;
        return json(201, a.profile());
    }

    /** The itinerary or favorites arrive encrypted (user_data[data]); they are kept as received. */
    private Reply saveUserData(Req r) throws IOException {
        byte[] data = multipart(r).get("user_data[data]");
        if (data == null || data.length == 0) {
            return message(422, "No user data");
        }
        ObjectNode body = JSON.createObjectNode();
        if (r.m.group(1).equals("itinerary")) {
            session.itinerary = data;
            if (session.tripId == 0) session.tripId = nextId++;
            body.put("trip_id", session.tripId);
            body.put("trip_url", "https://www.guideapp.example/trip/" + session.tripId);
        } else {
            session.favorites = data;
        }
        body.putObject("user_poi_ids");
        return json(200, body);
    }

    // ------------------------------------------------------------------ voyages

    private List<ObjectNode> voyagesOf(Account a) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode v : voyages.values()) {
            for (JsonNode member : v.withArray("members")) {
                if (member.asInt() == a.id) list.add(0, v); // newest first: the first is the main voyage
            }
        }
        return list;
    }

    /** The voyage id of a member, or with -1 the member's main voyage; null when there is none. */
    private ObjectNode voyage(Account a, int id) {
        for (ObjectNode v : voyagesOf(a)) {
            if (id == -1 || v.get("id").asInt() == id) return v;
        }
        return null;
    }

    private static SimpleDateFormat gmt(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.setLenient(false);
        return format;
    }

    /** Dates in the server's form, e.g. 2019-05-03T14:30:00.000Z. */
    private static String serverDate(Date date) {
        return gmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
    }

    /** A sent date (with or without milliseconds, or a day) in the server's form; null if unreadable. */
    private static String serverDate(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"}) {
            try {
                return serverDate(gmt(pattern).parse(text));
            } catch (Exception e) {
                // next pattern
            }
        }
        return null;
    }

    /** Fills name and dates from body; an error message, or null when they are valid. */
    private static String setVoyageFields(ObjectNode v, JsonNode body) {
        String name = body.path("name").asText(v.path("name").asText()).trim();
        String start = serverDate(body.path("start_date").asText(v.path("start_date").asText()));
        String end = serverDate(body.path("end_date").asText(v.path("end_date").asText()));
        if (name.isEmpty() || start == null || end == null) return "A name, start_date and end_date are required";
        if (start.compareTo(end) > 0) return "The end date is before the start date";
        v.put("name", name).put("start_date", start).put("end_date", end);
        touch(v);
        return null;
    }

    private static void touch(ObjectNode v) {
        v.put("timestamp", System.currentTimeMillis() / 1000);
    }

    private Reply createVoyage(Account a, JsonNode body) throws IOException {
        ObjectNode v = JSON.createObjectNode();
        int id = nextId++;
        v.put("id", id);
        String error = setVoyageFields(v, body);
        if (error != null) return message(422, error);
        v.put("voyage_type", body.path("trip_type").asText("default_new"));
        v.put("agency_id", body.path("agency_id").asInt());
        for (JsonNode agency : guide.path("agencies")) { // an agency this stand-in serves: its group and ancillaries go with the voyage
            if (agency.path("group_id").asInt() == v.get("agency_id").asInt()) v.set("agency", agency);
        }
        v.put("creator_id", a.id);
        v.put("first_guide_sku", guide.path("guide").asText());
        v.putArray("members").add(a.id);
        voyages.put(id, v);
        return json(201, JSON.createObjectNode().put("voyage_id", id));
    }

    private Reply updateVoyage(Account a, int id, JsonNode body) throws IOException {
        ObjectNode v = voyage(a, id);
        if (v == null) return message(404, "No voyage");
        String error = setVoyageFields(v, body);
        return error != null ? message(422, error) : json(200, JSON.createObjectNode().put("voyage_id", v.get("id").asInt()));
    }

    /** The creator deletes the voyage; another member leaves it. */
    private Reply leaveVoyage(Account a, int id) throws IOException {
        ObjectNode v = voyage(a, id);
        if (v == null) return message(404, "No voyage");
        if (v.get("creator_id").asInt() == a.id) {
            voyages.remove(v.get("id").asInt());
        } else {
            ArrayNode members = v.withArray("members");
            for (int i = members.size() - 1; i >= 0; i--) {
                if (members.get(i).asInt() == a.id) members.remove(i);
            }
        }
        return json(200, JSON.createObjectNode());
    }

    /** The import code of a voyage is its id. */
    private Reply importVoyage(Account a, String code) throws IOException {
        ObjectNode v = code.matches("\\d+") ? voyages.get(Integer.parseInt(code)) : null;
        if (v == null) return message(404, "Unknown code");
        if (voyage(a, v.get("id").asInt()) == null) v.withArray("members").add(a.id);
        return json(200, JSON.createObjectNode().put("voyage_id", v.get("id").asInt()));
    }

    private static ObjectNode summary(ObjectNode v) {
        ObjectNode s = JSON.createObjectNode();
        for (String field : new String[]{"id", "name", "start_date", "end_date", "voyage_type", "creator_id", "first_guide_sku", "timestamp"}) {
            s.set(field, v.get(field));
        }
        s.put("role", "traveler");
        s.put("travel_header_url", "");
        ArrayNode groups = s.putArray("group_infos");
        if (v.has("agency")) groups.add(v.get("agency"));
        return s;
    }

    private Reply voyageList(Account a) throws IOException {
        List<ObjectNode> list = voyagesOf(a);
        if (list.isEmpty()) return text(204, "");
        ObjectNode body = JSON.createObjectNode();
        ArrayNode items = body.putArray("voyages");
        for (ObjectNode v : list) items.add(summary(v));
        return json(200, body);
    }

    /** The voyage with its items, as get_voyage answers it to the account a; its creator may edit it. */
    private static ObjectNode fullVoyage(ObjectNode v, Account a) {
        ObjectNode out = summary(v);
        out.put("user_can_edit_destination_itinerary", v.get("creator_id").asInt() == a.id);
        ArrayNode items = out.putArray("voyage_items");
        for (JsonNode activity : v.withArray("activities")) {
            ObjectNode item = items.addObject();
            item.put("id", activity.get("id").asInt()).put("creator_id", activity.get("creator_id").asInt())
                    .put("timestamp", activity.get("timestamp").asLong()).put("voyage_id", v.get("id").asInt());
            item.set("activities", activity);
        }
        for (JsonNode transport : v.withArray("transports")) {
            ObjectNode item = items.addObject();
            item.put("id", transport.get("id").asInt()).put("creator_id", transport.get("creator_id").asInt())
                    .put("timestamp", transport.get("timestamp").asLong()).put("transport_id", transport.get("id").asInt());
            item.set("transports", transport);
        }
        out.set("documents", v.withArray("documents"));
        ArrayNode ancillaries = out.putArray("ancillaries");
        v.path("agency").path("ancillaries").forEach(ancillaries::add);
        out.putArray("contextual_notifications");
        out.putObject("excluded_pois");
        ObjectNode body = JSON.createObjectNode();
        body.set("voyage", out);
        body.putArray("tags");
        body.putArray("user_pois");
        return body;
    }

    private ObjectNode newItem(Account a, ObjectNode v, JsonNode fields) {
        ObjectNode item = JSON.createObjectNode();
        item.setAll((ObjectNode) fields);
        item.put("id", nextId++).put("voyage_id", v.get("id").asInt()).put("creator_id", a.id);
        stamp(item);
        return item;
    }

    private static void stamp(ObjectNode item) {
        item.put("timestamp", System.currentTimeMillis() / 1000);
        item.put("updated_at", serverDate(new Date()));
    }

    /**
     * Activities come as one object, an array, or {"activities": object or array}; transports and
     * expenses as one object. Expenses need an amount.
     */
    private Reply addItems(Account a, int voyageId, String kind, JsonNode body) throws IOException {
        ObjectNode v = voyage(a, voyageId);
        if (v == null) return message(404, "No voyage");
        JsonNode given = kind.equals("activities") && body.has("activities") ? body.get("activities") : body;
        List<JsonNode> list = new ArrayList<>();
        if (given.isArray()) given.forEach(list::add);
        else list.add(given);
        ArrayNode added = JSON.createArrayNode();
        for (JsonNode fields : list) {
            if (!fields.isObject() || fields.size() == 0) return message(422, "Empty " + kind);
            if (kind.equals("expenses") && !fields.path("amount").isNumber()) return message(422, "An expense needs an amount");
        }
        for (JsonNode fields : list) {
            ObjectNode item = newItem(a, v, kind.equals("transports") ? transportAsRead(fields) : fields);
            v.withArray(kind).add(item);
            added.add(item);
        }
        touch(v);
        if (added.size() == 1 && !given.isArray()) return json(201, added.get(0));
        ObjectNode reply = JSON.createObjectNode().put("voyage_id", v.get("id").asInt());
        reply.set(kind, added);
        return json(201, reply);
    }

    /** PUT merges the sent fields into the item, DELETE removes it. */
    private Reply changeItem(Account a, Req r, String kind) throws IOException {
        ObjectNode v = voyage(a, r.id(1));
        ArrayNode items = v == null ? JSON.createArrayNode() : v.withArray(kind);
        for (int i = 0; i < items.size(); i++) {
            ObjectNode item = (ObjectNode) items.get(i);
            if (item.get("id").asInt() != r.id(2)) continue;
            touch(v);
            if (r.method.equals("DELETE")) {
                items.remove(i);
                if (item.has("url")) blobs.remove(item.get("url").asText().replaceFirst("^https://", ""));
                return json(200, JSON.createObjectNode());
            }
            JsonNode fields = r.json();
            if (kind.equals("activities") && fields.has("activities")) fields = fields.get("activities"); // sent as on create
            if (!fields.isObject()) return message(422, "Not an object");
            if (kind.equals("transports")) fields = transportAsRead(fields);
            for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                if (!field.getKey().matches("id|voyage_id|creator_id")) item.set(field.getKey(), field.getValue());
            }
            stamp(item);
            return json(200, item);
        }
        return message(404, "No such item");
    }

    /**
     * A transport as the app sends it, kept as get_voyage gives it back: departure_date /
     * arrival_date as departure / arrival (server form, with time), departure_location as
     * departure_lat / _lng, departure_airport_iata as transport_departure_airport (name and place as
     * sent, time zone from the airports of guide.json), the first of travelers_details as user_infos.
     */
    private ObjectNode transportAsRead(JsonNode sent) {
        ObjectNode t = (ObjectNode) sent.deepCopy();
        for (String end : new String[]{"departure", "arrival"}) {
            JsonNode date = t.remove(end + "_date");
            String when = date == null ? null : serverDate(date.asText());
            if (when != null) t.put(end, when).put(end + "_has_time", true);
            JsonNode location = t.remove(end + "_location");
            if (location != null) t.put(end + "_lat", location.path("latitude").asDouble()).put(end + "_lng", location.path("longitude").asDouble());
            JsonNode iata = t.remove(end + "_airport_iata");
            if (iata == null) continue;
            ObjectNode airport = t.putObject("transport_" + end + "_airport").put("iata", iata.asText()).put("name", t.path(end + "_airport").asText());
            if (location != null) airport.put("latitude", location.path("latitude").asDouble()).put("longitude", location.path("longitude").asDouble());
            String zone = airport(iata.asText()).path("timeZoneRegionName").asText();
            if (!zone.isEmpty()) airport.put("time_zone_region_name", zone);
        }
        JsonNode traveler = t.remove("travelers_details");
        if (traveler != null && traveler.path(0).isObject()) {
            ObjectNode infos = t.putObject("user_infos");
            for (String[] key : new String[][]{{"seat_number", "seat_number"}, {"class", "transport_class"}, {"reservation_reference", "reservation_reference"}}) {
                if (traveler.get(0).has(key[0])) infos.set(key[1], traveler.get(0).get(key[0]));
            }
        }
        return t;
    }

    private Reply sendExpenses(Account a, int voyageId, JsonNode body) throws IOException {
        ObjectNode v = voyage(a, voyageId);
        if (v == null) return message(404, "No voyage");
        String email = body.path("email").asText().trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return message(422, "A valid email is required");
        double total = 0;
        for (JsonNode expense : v.withArray("expenses")) total += expense.path("amount").asDouble();
        ObjectNode report = JSON.createObjectNode().put("voyage_id", v.get("id").asInt()).put("email", email)
                .put("language", body.path("language").asText("en")).put("count", v.withArray("expenses").size()).put("total", total);
        sentReports.add(report);
        return json(200, report);
    }

    /** Multipart "document" (the file) and "name"; the file is kept on the CDN host its url names. */
    private Reply addDocument(Account a, Req r) throws IOException {
        ObjectNode v = voyage(a, r.id(1));
        if (v == null) return message(404, "No voyage");
        Map<String, byte[]> parts = multipart(r);
        byte[] file = parts.get("document");
        if (file == null || file.length == 0) return message(422, "No document");
        ObjectNode fields = JSON.createObjectNode();
        String name = parts.containsKey("name") ? new String(parts.get("name"), StandardCharsets.UTF_8) : "";
        String fileName = new String(parts.getOrDefault("document#filename", "document".getBytes()), StandardCharsets.UTF_8);
        fields.put("name", name.isEmpty() ? fileName : name).put("description", "");
        ObjectNode doc = newItem(a, v, fields);
        String key = "cdn.guideapp.example/documents/" + doc.get("id").asInt() + "/" + fileName;
        blobs.put(key, file);
        doc.put("url", "https://" + key);
        v.withArray("documents").add(doc);
        touch(v);
        return json(201, doc);
    }

    /**
     * The schedule of guide.json: the flight of carrier + flight_number departing on date
     * (yyyy-MM-dd; an unreadable one is a bad request), with both airports. Times are the airports'
     * local clock times; the arrival falls on the first day after the departure instant.
     */
    private Reply searchFlight(Req r) throws IOException {
        java.time.LocalDate day = java.time.LocalDate.parse(r.query.getOrDefault("date", ""));
        for (JsonNode f : guide.path("flights")) {
            if (!f.path("carrier").asText().equalsIgnoreCase(r.query.getOrDefault("carrier", "").trim())
                    || !f.path("number").asText().equals(r.query.getOrDefault("flight_number", "").trim())) continue;
            JsonNode from = airport(f.path("from").asText()), to = airport(f.path("to").asText());
            java.time.LocalDateTime departs = day.atTime(java.time.LocalTime.parse(f.path("departs").asText()));
            java.time.LocalDateTime arrives = day.atTime(java.time.LocalTime.parse(f.path("arrives").asText()));
            java.time.Instant leaving = departs.atZone(java.time.ZoneId.of(from.path("timeZoneRegionName").asText())).toInstant();
            while (!arrives.atZone(java.time.ZoneId.of(to.path("timeZoneRegionName").asText())).toInstant().isAfter(leaving)) {
                arrives = arrives.plusDays(1);
            }
            java.time.format.DateTimeFormatter local = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
            ObjectNode result = JSON.createObjectNode();
            result.putObject("carrier").put("iata", f.path("carrier").asText()).put("name", f.path("carrier_name").asText());
            result.put("flightNumber", f.path("number").asText());
            result.set("departureAirport", from.deepCopy());
            result.set("arrivalAirport", to.deepCopy());
            result.put("departureTime", departs.format(local)).put("arrivalTime", arrives.format(local));
            return json(200, result);
        }
        return message(404, "No such flight");
    }

    private JsonNode airport(String iata) {
        for (JsonNode airport : guide.path("airports")) {
            if (airport.path("iata").asText().equals(iata)) return airport;
        }
        return JSON.createObjectNode();
    }

    // ------------------------------------------------------------------ journals, bindings, the rest

    /** Times in seconds, as the journal API exchanges them. */
    private Reply saveJournal(Account a, ObjectNode stored, JsonNode body) throws IOException {
        if (body.has("journal")) body = body.get("journal"); // the app's sync sends {"journal": {...}, "user_pois": [...]}
        if (!body.isObject()) return message(422, "Not an object");
        long now = System.currentTimeMillis() / 1000;
        ObjectNode j = stored != null ? stored : JSON.createObjectNode().put("id", nextId++).put("created_at", now);
        for (Iterator<Map.Entry<String, JsonNode>> it = body.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            if (!field.getKey().matches("id|user_id|created_at|updated_at")) j.set(field.getKey(), field.getValue());
        }
        j.put("user_id", a.id).put("updated_at", now);
        journals.put(j.get("id").asInt(), j);
        return json(stored != null ? 200 : 201, j);
    }

    /** Keyed by the push address; the X-mTrip-Dict signature is required but not read. */
    private Reply bind(Req r) throws IOException {
        JsonNode body = r.json();
        if (r.header("X-mTrip-Dict").isEmpty()) return message(401, "Unsigned binding");
        if (body.path("address").asText().isEmpty() || body.path("endpoint").asText().isEmpty()) {
            return message(422, "address and endpoint are required");
        }
        ObjectNode binding = ((ObjectNode) body).deepCopy().put("app_id", r.id(1));
        bindings.put(body.get("address").asText(), binding);
        return json(200, binding);
    }

    private Reply partnerSso(Req r) throws IOException {
        Account a = byToken(r.query.getOrDefault("token", ""));
        if (a == null) return message(401, "Invalid token");
        String ticket = token();
        ssoTickets.put(ticket, a.id);
        String link = (r.m.group(1).equals("journeyapp") ? "https://www.partner-trips.example/sso?ticket=" : "https://my.partner-trips.example/sso?ticket=") + ticket;
        String destination = r.query.get("destination_url");
        if (destination != null && !destination.isEmpty()) link += "&destination_url=" + URLEncoder.encode(destination, "UTF-8");
        return json(200, JSON.createObjectNode().put("sso_link", link));
    }

    /** An unsigned JWT naming the user, in the shape of a Firebase custom token. */
    private static String firebaseToken(Account a) throws IOException {
        // Firebase's own custom tokens are RS256-signed and also carry iss, sub and aud claims;
        // this one has only uid, iat and exp and an empty signature, so Firebase itself would not
        // accept it.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        ObjectNode claims = JSON.createObjectNode().put("uid", "user_" + a.id).put("iat", now).put("exp", now + 3600);
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(JSON.writeValueAsBytes(claims)) + ".";
    }

    /** suggestion[data_type] one of the four kinds, with suggestion[data] (JSON) or pictures. */
    private Reply suggestion(Req r) throws IOException {
        Map<String, byte[]> parts = multipart(r);
        String type = parts.containsKey("suggestion[data_type]") ? new String(parts.get("suggestion[data_type]"), StandardCharsets.UTF_8) : "";
        if (!type.matches("poi_suggestion|poi_correction|poi_rating|poi_review")) return message(422, "Unknown data_type");
        ObjectNode s = JSON.createObjectNode().put("id", nextId++).put("data_type", type).put("product", r.header("X-mTrip-Prod"));
        if (parts.containsKey("suggestion[data]")) s.set("data", JSON.readTree(parts.get("suggestion[data]")));
        ArrayNode pictures = s.putArray("pictures");
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (part.getKey().matches("suggestion\\[pictures_attributes]\\[\\d*]\\[image]")) {
                pictures.addObject().put("file_name", new String(parts.get(part.getKey() + "#filename"), StandardCharsets.UTF_8)).put("size", part.getValue().length);
            }
        }
        if (!s.has("data") && pictures.size() == 0) return message(422, "No data");
        suggestions.add(s);
        return json(201, JSON.createObjectNode().put("id", s.get("id").asInt()));
    }

    /** The form fields by name; a file part also gives its name under "<field>#filename". */
    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.header("Content-Type"));
        if (!b.find()) return parts;
        String body = new String(r.body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2)); // minus the CRLF before the boundary
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) parts.put(name.group(1) + "#filename", file.group(1).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ content of the guide

    /**
     * The content index (ContentIndex): the base index "mtrip_guides" lists the guide; the guide's
     * own index adds its cities and the POIs near each other.
     */
    private ObjectNode index(String name) {
        boolean catalog = name.equals("mtrip_guides");
        if (!catalog && !name.equalsIgnoreCase(guide.path("guide").asText())) return null;
        ObjectNode index = JSON.createObjectNode().put("timestamp", guide.path("timestamp").asLong());
        ArrayNode packs = index.putArray("packs");
        for (JsonNode language : guide.path("languages")) {
            ObjectNode pack = packs.addObject();
            pack.put("language", language.path("code").asText()).put("timestamp", guide.path("timestamp").asLong());
            pack.putArray("languages").add(language);
            pack.putArray("guides").addObject().put("guide", guide.path("id").asInt()).put("language", language.path("code").asText())
                    .put("name", guide.path("name").asText()).put("id_share", guide.path("id").asInt());
            ArrayNode cities = pack.putArray("cities");
            ArrayNode nearby = pack.putArray("nearby_pois");
            pack.putArray("graphics");
            pack.putArray("accommodations");
            pack.putArray("hotel_descriptions");
            pack.putArray("sources");
            if (catalog) continue;
            for (JsonNode city : guide.path("cities")) {
                cities.addObject().put("sku", city.path("sku").asText()).putArray("graphics");
            }
            int id = 1;
            for (JsonNode p : guide.path("pois")) {
                for (JsonNode q : guide.path("pois")) {
                    if (p != q && km(p, q) <= guide.path("nearby_km").asDouble()) {
                        nearby.addObject().put("id", id++).put("attraction", p.path("id").asInt()).put("nearby_poi_id", q.path("id").asInt());
                    }
                }
            }
        }
        return index;
    }

    private static double km(JsonNode p, JsonNode q) {
        double lat1 = Math.toRadians(p.path("latitude").asDouble()), lat2 = Math.toRadians(q.path("latitude").asDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(q.path("longitude").asDouble() - p.path("longitude").asDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** One HTML article per POI, named by its id. */
    private byte[] wikiZip() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (JsonNode p : guide.path("pois")) {
            String name = html(p.path("name").asText());
            files.put(p.path("id").asInt() + ".html", ("<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>"
                    + name + "</h1><p>" + html(p.path("description").asText()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        return zip(files);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The guide's points as GeoJSON, in the folder named like the guide. */
    private byte[] mapZip(String folder) throws IOException {
        ObjectNode map = JSON.createObjectNode().put("type", "FeatureCollection");
        ArrayNode features = map.putArray("features");
        for (JsonNode p : guide.path("pois")) {
            ObjectNode feature = features.addObject().put("type", "Feature");
            feature.putObject("geometry").put("type", "Point").putArray("coordinates")
                    .add(p.path("longitude").asDouble()).add(p.path("latitude").asDouble());
            feature.putObject("properties").put("id", p.path("id").asInt()).put("name", p.path("name").asText());
        }
        return zip(Map.of(folder + "/pois.geojson", JSON.writeValueAsBytes(map)));
    }

    /**
     * A city's street files, as its route download brings them: each point of a street is a node. The street
     * search reads name_to_nodes_dat (slot 0 the street count, slot key+1 where the street's node list starts,
     * each list ended by -1) and coord_streets_node_dat (longitude, then latitude, of each node; guide.json
     * lists them latitude first). The other five files are the offline routing engine's, which is not in the
     * project: the app only checks that they are there, so they come empty.
     */
    private static byte[] streetZip(JsonNode city) throws IOException {
        JsonNode streets = city.path("streets");
        List<Integer> lists = new ArrayList<>();
        ByteArrayOutputStream indexBytes = new ByteArrayOutputStream(), coordBytes = new ByteArrayOutputStream();
        java.io.DataOutputStream index = new java.io.DataOutputStream(indexBytes), coords = new java.io.DataOutputStream(coordBytes);
        index.writeInt(streets.size());
        int node = 0;
        for (JsonNode street : streets) {
            index.writeInt(1 + streets.size() + lists.size());
            for (JsonNode point : street.path("points")) {
                coords.writeDouble(point.get(1).asDouble());
                coords.writeDouble(point.get(0).asDouble());
                lists.add(node++);
            }
            lists.add(-1);
        }
        for (int slot : lists) index.writeInt(slot);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("name_to_nodes_dat.PNG", indexBytes.toByteArray());
        files.put("coord_streets_node_dat.PNG", coordBytes.toByteArray());
        for (String engine : new String[] {"streets_name_dat.PNG", "adj_streets_node_dat.PNG", "tile_index_streets_dat.PNG",
                "streets_tile_def_dat.PNG", "streets_tile_def.plist"}) {
            files.put(engine, new byte[0]);
        }
        return zip(files);
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
