/*
 * Stand-in for the app's API server (SCOPE.md, "The API server stand-in"). It answers the JSON
 * requests the app posts to R.string.url on 127.0.0.1, keeping users, sessions, favourites,
 * points, transactions, comments, leads, device tokens and queue visits in memory, seeded from
 * stubs/backend/data.json. Every answer is computed from that state. Each /photos/<name> that the
 * data names is answered with a JPEG in one solid colour per place; other photo names get 404.
 *
 * Start it with ApiServer.start(port, dataFile) (idempotent), or run main() from the project
 * root: it serves http://127.0.0.1:8089/api with stubs/backend/data.json.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    static final double EARTH_RADIUS_MILES = 3958.8;
    static final int POINTS_PER_VISIT = 10;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // errorID values
    static final int E_BAD_REQUEST = 1, E_UNKNOWN_REQUEST = 2, E_NOT_LOGGED_IN = 3, E_LOGIN = 4,
            E_EMAIL_TAKEN = 5, E_NOT_FOUND = 6, E_ALREADY_REDEEMED = 7, E_POINTS = 8,
            E_NOT_SIT_DOWN = 9, E_MISSING_FIELD = 10, E_EXPIRED = 11;

    private static HttpServer server;

    /** A failed request: status 0 with this errorID and message. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int errorID;
        Fail(int errorID, String message) { super(message); this.errorID = errorID; }
    }

    static final class User {
        String email, password, firstName, lastName, zipCode, birthday, sex, cardCode;
        String userType, hasPhoto, schoolID, regionID, defaultTipPercent;
        double totalSavings, totalDonations;
        int loginCount;
        final Set<String> favourites = new LinkedHashSet<>();
        final Map<String, Integer> points = new HashMap<>();      // locationID -> points there
        final List<JSONObject> transactions = new ArrayList<>();
        final Set<String> redeemedDeals = new HashSet<>();
        final Set<String> deviceTokens = new LinkedHashSet<>();
    }

    // --- state (guarded by this) ---
    private final double radiusMiles;
    private final Map<String, JSONObject> places = new LinkedHashMap<>();  // locationID -> place
    private final Map<String, JSONObject> dealPlace = new HashMap<>();     // dealID -> place
    private final Map<String, JSONObject> deals = new HashMap<>();         // dealID -> deal
    private final Map<String, JSONObject> rewardPlace = new HashMap<>();   // rewardID -> place
    private final Map<String, JSONObject> rewards = new HashMap<>();       // rewardID -> reward
    private final JSONArray geofences, schools;
    private final Map<String, Color> photos = new HashMap<>();             // photo name -> its place's colour
    private final Map<String, User> users = new HashMap<>();               // lower-case email -> user
    private final Map<String, User> sessions = new HashMap<>();            // token -> user
    private final Map<String, List<String>> queues = new HashMap<>();      // locationID -> emails
    private final List<JSONObject> visits = new ArrayList<>(), comments = new ArrayList<>(),
            leads = new ArrayList<>(), passwordResets = new ArrayList<>();
    private final Random random = new Random();
    private long nextTransactionID = 1000;

    // ---------------------------------------------------------------- start / stop

    public static synchronized void start(int port, String dataFile) {
        if (server != null) return;
        try {
            ApiServer api = new ApiServer(new JSONObject(Files.readString(Path.of(dataFile))));
            HttpServer s = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.createContext("/", api::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "api-server-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("API server stand-in could not start on 127.0.0.1:"
                    + port + " with " + dataFile + ": " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) {
        start(8089, "stubs/backend/data.json");
        System.out.println("API server stand-in listening on http://127.0.0.1:8089/api");
    }

    // ---------------------------------------------------------------- seeding

    ApiServer(JSONObject data) throws JSONException {
        radiusMiles = data.optDouble("radiusMiles", 50);
        geofences = data.getJSONArray("geofences");
        schools = data.optJSONArray("schools") != null ? data.getJSONArray("schools") : new JSONArray();
        JSONArray ps = data.getJSONArray("places");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            places.put(p.getString("locationID"), p);
            namePhotos(p, Color.getHSBColor((float) i / ps.length(), 0.6f, 0.85f));
            JSONArray ds = p.getJSONArray("deals"), rs = p.getJSONArray("rewards");
            for (int j = 0; j < ds.length(); j++) {
                JSONObject d = ds.getJSONObject(j);
                deals.put(d.getString("dealID"), d);
                dealPlace.put(d.getString("dealID"), p);
            }
            for (int j = 0; j < rs.length(); j++) {
                JSONObject r = rs.getJSONObject(j);
                rewards.put(r.getString("rewardID"), r);
                rewardPlace.put(r.getString("rewardID"), p);
            }
        }
        JSONArray us = data.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.email = j.getString("email");
            u.password = j.getString("password");
            u.firstName = j.getString("firstName");
            u.lastName = j.getString("lastName");
            u.zipCode = j.getString("zipCode");
            u.birthday = j.optString("birthday");
            u.sex = j.optString("sex");
            u.cardCode = j.getString("cardCode");
            u.userType = j.optString("userType", "1");
            u.hasPhoto = j.optString("hasPhoto", "0");
            u.schoolID = j.optString("schoolID", "0");
            u.regionID = j.optString("regionID", "1");
            u.defaultTipPercent = j.optString("defaultTipPercent", "15");
            u.totalSavings = j.optDouble("totalSavings", 0);
            u.totalDonations = j.optDouble("totalDonations", 0);
            u.loginCount = j.optInt("loginCount");
            JSONArray fav = j.getJSONArray("favourites");
            for (int k = 0; k < fav.length(); k++) u.favourites.add(fav.getString(k));
            JSONObject pts = j.getJSONObject("points");
            for (Iterator<String> it = pts.keys(); it.hasNext(); ) {
                String loc = it.next();
                u.points.put(loc, pts.getInt(loc));
            }
            JSONArray ts = j.getJSONArray("transactions");
            for (int k = 0; k < ts.length(); k++) {
                JSONObject t = ts.getJSONObject(k);
                u.transactions.add(t);
                nextTransactionID = Math.max(nextTransactionID, t.getLong("transactionID") + 1);
            }
            users.put(key(u.email), u);
        }
    }

    /** Gives each /photos/<name> URL in o, at any depth, the colour. */
    private void namePhotos(Object o, Color colour) throws JSONException {
        if (o instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); )
                namePhotos(((JSONObject) o).get(it.next()), colour);
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) namePhotos(((JSONArray) o).get(i), colour);
        } else if (o instanceof String && ((String) o).contains("/photos/")) {
            String url = (String) o;
            photos.put(url.substring(url.lastIndexOf("/photos/") + 8), colour);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/photos/")) {
            photo(exchange, path.substring(8));
            return;
        }
        String text;
        try (InputStream in = exchange.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        byte[] bytes = answer(text).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A 320x200 JPEG in the photo's colour, or 404 for a name that the data does not hold. */
    private void photo(HttpExchange exchange, String name) throws IOException {
        Color colour = photos.get(name);
        System.out.println("ApiServer: photo " + name + (colour == null ? " -> 404" : ""));
        if (colour == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 320; x++) image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, jpeg.size());
        try (OutputStream out = exchange.getResponseBody()) {
            jpeg.writeTo(out);
        }
    }

    /** Answers one request's text with the answer's JSON text. */
    synchronized String answer(String text) {
        int id = 0;
        int status = 1, errorID = 0;
        String message = "";
        Object body;
        try {
            JSONObject request = new JSONObject(text);
            id = request.optInt("requestID");
            body = dispatch(id, request);
        } catch (Fail f) {
            status = 0;
            errorID = f.errorID;
            message = f.getMessage();
            // The deal redemption callers show "body" as the reason (RedeemDealTask and
            // RedeemWirelessDealTask hand body to the screens, which toast anything but "1").
            body = (id == 252 || id == 253) ? message : null;
        } catch (JSONException | RuntimeException e) {
            status = 0;
            errorID = E_BAD_REQUEST;
            message = "Bad request: " + e.getMessage();
            body = (id == 252 || id == 253) ? message : null;
        }
        System.out.println("ApiServer: request " + id + " -> status " + status
                + (message.isEmpty() ? "" : " (" + message + ")"));
        try {
            JSONObject out = new JSONObject();
            out.put("status", status);
            out.put("errorID", errorID);
            out.put("errorMessage", message);
            out.put("responseID", id);
            if (body != null) out.put("body", body);
            return out.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one request; returns its body (null for none) or throws Fail. */
    private Object dispatch(int id, JSONObject r) throws Fail, JSONException {
        switch (id) {
            case 245: // is the email free?
                if (users.containsKey(key(r.optString("username"))))
                    throw new Fail(E_EMAIL_TAKEN, "Email already registered");
                return null;
            case 246: return signUp(r);
            case 249: return places(r, users.get(key(r.optString("username"))));
            case 250: return schools;
            case 252: return redeemDeal(r, false);
            case 253: return redeemDeal(r, true);
            case 254: return transactions(session(r.optString("token"), r.optString("username")));
            case 255: return logIn(r);
            case 256:
            case 257: {
                User u = session(r.optString("token"), r.optString("username"));
                String loc = place(r.optString("locationID")).getString("locationID");
                if (id == 256) u.favourites.add(loc); else u.favourites.remove(loc);
                return null;
            }
            case 258: redeemReward(r); return null;
            case 259: visit(r); return null;
            case 261: {
                String comment = required(r, "comment");
                comments.add(new JSONObject().put("username", r.optString("username"))
                        .put("comment", comment).put("createDate", now()));
                return null;
            }
            case 262: {
                User u = users.get(key(r.optString("username")));
                if (u == null) throw new Fail(E_NOT_FOUND, "No account for that email");
                passwordResets.add(new JSONObject().put("username", u.email).put("createDate", now()));
                return null;
            }
            case 264: session(r.optString("token"), null); return null;
            case 265: {
                User u = session(r.optString("token"), r.optString("username"));
                String email = required(r, "newEmail").trim();
                if (!email.contains("@")) throw new Fail(E_MISSING_FIELD, "Invalid email");
                if (users.containsKey(key(email))) throw new Fail(E_EMAIL_TAKEN, "Email already registered");
                users.remove(key(u.email));
                u.email = email;
                users.put(key(email), u);
                return null;
            }
            case 266: {
                User u = session(r.optString("token"), r.optString("username"));
                String password = required(r, "password");
                if (password.length() < 5) throw new Fail(E_MISSING_FIELD, "Password too short");
                u.password = password;
                return null;
            }
            case 268:
                session(r.optString("token"), r.optString("username")).deviceTokens.add(required(r, "deviceToken"));
                return null;
            case 274: return places(r, null);
            case 275: session(r.optString("token"), null); return geofences;
            case 276: {
                JSONObject lead = new JSONObject();
                for (String f : new String[] {"firstName", "lastName", "businessName", "phoneNumber"})
                    lead.put(f, required(r, f));
                leads.add(lead.put("referral", r.optString("referral")).put("createDate", now()));
                return null;
            }
            default:
                throw new Fail(E_UNKNOWN_REQUEST, "Unknown request " + id);
        }
    }

    // ---------------------------------------------------------------- users and sessions

    private JSONObject signUp(JSONObject r) throws Fail, JSONException {
        String email = required(r, "email").trim();
        if (!email.contains("@")) throw new Fail(E_MISSING_FIELD, "Invalid email");
        if (users.containsKey(key(email))) throw new Fail(E_EMAIL_TAKEN, "Email already registered");
        User u = new User();
        u.email = email;
        u.password = required(r, "password");
        u.firstName = required(r, "firstName");
        u.lastName = required(r, "lastName");
        u.zipCode = required(r, "zip");
        u.birthday = r.optString("birthday");
        u.sex = r.optString("sex");
        u.cardCode = newCardCode();
        u.userType = "1";
        u.hasPhoto = "0";
        u.regionID = "1";
        u.defaultTipPercent = "15";
        u.schoolID = "0";
        for (int i = 0; i < schools.length(); i++)
            if (schools.getString(i).equalsIgnoreCase(r.optString("schoolName")))
                u.schoolID = String.valueOf(i + 1);
        u.loginCount = 1;
        users.put(key(email), u);
        return profile(u, newSession(u));
    }

    private JSONObject logIn(JSONObject r) throws Fail, JSONException {
        User u = users.get(key(r.optString("username")));
        if (u == null || !u.password.equals(r.optString("password")))
            throw new Fail(E_LOGIN, "Invalid email or password");
        u.loginCount++;
        return profile(u, newSession(u));
    }

    private String newSession(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        return token;
    }

    /** The user whose live session the token is; when username is given it must be that user. */
    private User session(String token, String username) throws Fail {
        User u = sessions.get(token);
        if (u == null || (username != null && !key(username).equals(key(u.email))))
            throw new Fail(E_NOT_LOGGED_IN, "Not logged in");
        return u;
    }

    private JSONObject profile(User u, String token) throws JSONException {
        return new JSONObject()
                .put("UUID", token)
                .put("username", u.email)
                .put("firstName", u.firstName)
                .put("lastName", u.lastName)
                .put("totalSavings", money(u.totalSavings))
                .put("totalDonations", money(u.totalDonations))
                .put("loginCount", String.valueOf(u.loginCount))
                .put("defaultTipPercent", u.defaultTipPercent)
                .put("userType", u.userType)
                .put("hasPhoto", u.hasPhoto)
                .put("zipCode", u.zipCode)
                .put("schoolID", u.schoolID)
                .put("regionID", u.regionID)
                .put("cardCode", u.cardCode);
    }

    private String newCardCode() {
        while (true) {
            StringBuilder sb = new StringBuilder().append(1 + random.nextInt(9));
            while (sb.length() < 16) sb.append(random.nextInt(10));
            String code = sb.toString();
            if (users.values().stream().noneMatch(u -> u.cardCode.equals(code))) return code;
        }
    }

    // ---------------------------------------------------------------- places

    /** Places within radiusMiles of the request's lat/lon, nearest first, with u's data. */
    private JSONArray places(JSONObject r, User u) throws JSONException {
        double lat = r.getDouble("lat"), lon = r.getDouble("lon");
        String now = now();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : places.values()) {
            double miles = miles(lat, lon, p.getDouble("lat"), p.getDouble("lon"));
            if (miles > radiusMiles) continue;
            JSONObject o = new JSONObject(p.toString());
            String loc = o.getString("locationID");
            o.put("distance", Math.round(miles * 100) / 100.0);
            o.put("isFavorite", u != null && u.favourites.contains(loc) ? "1" : "0");
            o.put("pointsEarned", u == null ? 0 : u.points.getOrDefault(loc, 0));
            // Only running deals; each carries its place's sitDown, which the deal list reads.
            JSONArray all = o.getJSONArray("deals"), running = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject d = all.getJSONObject(i);
                if (d.getString("endDate").compareTo(now) > 0) running.put(d.put("sitDown", o.getInt("sitDown")));
            }
            o.put("deals", running);
            list.add(o);
        }
        list.sort(Comparator.comparingDouble(o -> o.optDouble("distance")));
        return new JSONArray(list);
    }

    private JSONObject place(String locationID) throws Fail {
        JSONObject p = places.get(locationID);
        if (p == null) throw new Fail(E_NOT_FOUND, "No such place");
        return p;
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- deals, rewards, visits

    /** 252 (QR) and 253 (wireless, sit-down places only): body "1" on success. */
    private String redeemDeal(JSONObject r, boolean wireless) throws Fail, JSONException {
        User u = session(r.optString("token"), r.optString("username"));
        String dealID = r.optString("dealID");
        JSONObject deal = deals.get(dealID), p = dealPlace.get(dealID);
        if (deal == null) throw new Fail(E_NOT_FOUND, "No such deal");
        if (deal.getString("endDate").compareTo(now()) <= 0) throw new Fail(E_EXPIRED, "Deal has expired");
        if (wireless && p.getInt("sitDown") != 1)
            throw new Fail(E_NOT_SIT_DOWN, "This place takes the QR code, not wireless redemption");
        if (u.redeemedDeals.contains(dealID)) throw new Fail(E_ALREADY_REDEEMED, "Deal already redeemed");
        u.redeemedDeals.add(dealID);
        u.totalSavings += deal.optDouble("savings", 0);
        record(u, p.getString("placeName"), deal.getString("dealTitle"));
        return "1";
    }

    /** 258: spends the reward's pointsRequired from the user's points at its place. */
    private void redeemReward(JSONObject r) throws Fail, JSONException {
        User u = session(r.optString("token"), null);
        String rewardID = r.optString("rewardID");
        JSONObject reward = rewards.get(rewardID), p = rewardPlace.get(rewardID);
        if (reward == null) throw new Fail(E_NOT_FOUND, "No such reward");
        String loc = p.getString("locationID");
        int have = u.points.getOrDefault(loc, 0), need = reward.getInt("pointsRequired");
        if (have < need) throw new Fail(E_POINTS, "Not enough points (" + have + " of " + need + ")");
        u.points.put(loc, have - need);
        record(u, p.getString("placeName"), reward.getString("rewardName"));
    }

    /** 259: joins a sit-down place's queue, records the visit and earns POINTS_PER_VISIT there. */
    private void visit(JSONObject r) throws Fail, JSONException {
        User u = session(r.optString("token"), null);
        JSONObject p = place(r.optString("locationID"));
        String loc = p.getString("locationID");
        if (p.getInt("sitDown") != 1) throw new Fail(E_NOT_SIT_DOWN, "This place takes the QR code, not the wireless queue");
        List<String> queue = queues.computeIfAbsent(loc, k -> new ArrayList<>());
        if (!queue.contains(u.email)) queue.add(u.email);
        visits.add(new JSONObject().put("username", u.email).put("locationID", loc).put("createDate", now()));
        u.points.merge(loc, POINTS_PER_VISIT, Integer::sum);
    }

    private void record(User u, String placeName, String description) throws JSONException {
        u.transactions.add(new JSONObject()
                .put("transactionID", String.valueOf(nextTransactionID++))
                .put("createDate", now())
                .put("placeName", placeName)
                .put("description", description));
    }

    /** 254: all of the user's transactions, newest first (the app only asks for page "0"). */
    private JSONArray transactions(User u) {
        List<JSONObject> list = new ArrayList<>(u.transactions);
        list.sort(Comparator.comparing((JSONObject t) -> t.optString("createDate"))
                .thenComparingLong(t -> t.optLong("transactionID")).reversed());
        return new JSONArray(list);
    }

    // ---------------------------------------------------------------- helpers

    private static String required(JSONObject r, String field) throws Fail {
        String value = r.optString(field).trim();
        if (value.isEmpty() || value.equals("null")) throw new Fail(E_MISSING_FIELD, "Missing " + field);
        return r.optString(field);
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }
}
