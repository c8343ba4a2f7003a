/*
 * Stand-in for the app's server (http://app.example/: accounts, catalogue, favourites, statistics,
 * share reward, update check, share/terms/privacy pages, tracks, images, update package) and for
 * the domestic pay server (http://alipaysdk.pay.example/api/AliPay/PreOrder and
 * http://wxpaysdk.pay.example/api/OrderPay), on the JDK's own HTTP server. State lives in memory,
 * per instance; the catalogue, prices and page texts come from catalogue.json on the class path.
 * The app reaches it as its HTTP proxy (useAsProxy), so requests dispatch on the URI's path.
 * Nobody pays here: orders are created, never paid.
 */
package relaxstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class RelaxServer implements HttpHandler {

    private static final String HOME = "http://app.example/";
    private static final String PRODUCT_ID = "97";
    private static final int SHARES_FOR_REWARD = 3;
    // The merchant app id the pay server answers with: the app's own placeholder (WXEntryActivity).
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)\\.wav");
    private static final Pattern IMAGE = Pattern.compile("/img/([0-9A-Fa-f]{6})\\.png");

    private static class User {
        String uid, email, username, password, facebookId, wechatCode, token;
        int isVip; // 1 once the share reward is given
        boolean rewarded;
        int shares;
    }

    private static class Learn {
        int moduleId, musicId, duration, type;
        String day;
    }

    private static class Visit {
        int musicId; // 0 for a breathing session
        String day;
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] bytes;

        Reply(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private final JSONObject catalogue;
    private final Map<Integer, JSONObject> tracks = new HashMap<>();
    private final Map<Integer, JSONObject> albumOfTrack = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final Map<String, Set<Integer>> favorites = new HashMap<>();
    private final Map<String, List<Learn>> learns = new HashMap<>();
    private final Map<String, List<Visit>> histories = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String signKey = Long.toHexString(random.nextLong());
    private int nextUid = 10001;
    private int nextOrder = 1;
    private int updateState;
    private String updateUrl = "";
    private String updateMessage = "";

    private HttpServer http;
    private ExecutorService executor;

    private RelaxServer() throws IOException {
        try (InputStream in = RelaxServer.class.getResourceAsStream("/catalogue.json")) {
            catalogue = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        for (Object f : catalogue.getJSONArray("forums")) {
            JSONObject forum = (JSONObject) f;
            for (Object a : forum.getJSONArray("albums")) {
                JSONObject album = (JSONObject) a;
                album.put("type", forum.getIntValue("type"));
                for (Object m : album.getJSONArray("musics")) {
                    tracks.put(((JSONObject) m).getIntValue("id"), (JSONObject) m);
                    albumOfTrack.put(((JSONObject) m).getIntValue("id"), album);
                }
            }
        }
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free one.
     */
    public static RelaxServer start(int port) throws IOException {
        RelaxServer server = new RelaxServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server);
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Makes this JVM's HTTP clients (HttpURLConnection, OkHttp) reach the app's and the pay
     * server's hosts through this server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /**
     * What Orders/GetMessageInfo2 answers: state 0 = no update (the default); url null serves the
     * package from this server.
     */
    public synchronized void setUpdate(int state, String url, String message) {
        updateState = state;
        updateUrl = url != null ? url : HOME + "update/relax-update.apk";
        updateMessage = message;
    }

    /**
     * The code last mailed to this address by RelaxAccount/EmailCode, or null.
     */
    public synchronized String sentCode(String email) {
        return emailCodes.get(key(email));
    }

    public static void main(String[] args) throws IOException {
        RelaxServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("RelaxServer listening on http://127.0.0.1:" + server.port()
                + "/ (use it as the HTTP proxy for app.example and the pay hosts)");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(uri.getPath(), uri.getRawQuery(), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", new byte[0]);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private Reply route(String path, String query, byte[] body) throws Exception {
        Map<String, String> p = new HashMap<>();
        parseForm(query, p);
        if (path.startsWith("/api/AliPay/PreOrder")) {
            return preOrder(JSON.parseObject(new String(body, StandardCharsets.UTF_8)), "alipay");
        }
        if (path.startsWith("/api/OrderPay")) {
            return preOrder(JSON.parseObject(new String(body, StandardCharsets.UTF_8)), "wechat");
        }
        parseForm(new String(body, StandardCharsets.UTF_8), p);
        switch (path) {
            case "/api/RelaxAccount/EmailRegist":
                return json(emailRegist(p));
            case "/api/RelaxAccount/EmailLogin":
                return json(emailLogin(p));
            case "/api/RelaxAccount/EmailCode":
                return json(emailCode(p));
            case "/api/RelaxAccount/EmailUserChangePsw":
                return json(changePassword(p));
            case "/api/CommonAccount/CommonFbLogin":
                return json(facebookLogin(p));
            case "/api/CommonAccount/CommonWxLogin":
                return json(wechatLogin(p));
            case "/api/Relax/StartData":
                return json(startData(p));
            case "/api/Relax/isVip":
                return json(isVip(p));
            case "/api/Relax/AllMusics":
                return json(allMusics(p));
            case "/api/Relax/CollectMusic":
                return json(collectMusic(p));
            case "/api/Relax/LearnCount":
                return json(learnCount(p));
            case "/api/Relax/AddUserHistory":
                return json(addUserHistory(p));
            case "/api/Relax/UserSumInfo":
                return json(userSumInfo(p));
            case "/api/Relax/ShareReward":
                return json(shareReward(p));
            case "/api/Orders/GetMessageInfo2":
                return json(obj("state", updateState, "url", updateUrl, "messageinfo", updateMessage));
            case "/Home/RelaxShare":
                return relaxShare(p.get("secret"));
            case "/Home/Terms":
            case "/Home/Privacy":
                String page = path.substring("/Home/".length());
                return html(200, page, catalogue.getJSONObject("pages").getString(page));
            default:
                break;
        }
        Matcher media = MEDIA.matcher(path);
        if (media.matches() && tracks.containsKey(Integer.parseInt(media.group(1)))) {
            return new Reply(200, "audio/wav", wav(tracks.get(Integer.parseInt(media.group(1))).getIntValue("duration")));
        }
        Matcher image = IMAGE.matcher(path);
        if (image.matches()) {
            return new Reply(200, "image/png", png(Integer.parseInt(image.group(1), 16)));
        }
        if (!updateUrl.isEmpty() && path.equals(URI.create(updateUrl).getPath())) {
            return new Reply(200, "application/vnd.android.package-archive", updatePackage());
        }
        return html(404, "Not found", "Nothing is served at " + path + ".");
    }

    // ---- accounts

    private JSONObject emailRegist(Map<String, String> p) {
        String email = key(p.get("email"));
        if (email.isEmpty()) {
            return obj("State", 0, "Message", "An e-mail address is needed");
        }
        if (userByEmail(email) != null) {
            return obj("State", 0, "Message", "This e-mail address is already registered");
        }
        User user = newUser(p.get("username"));
        user.email = email;
        user.password = p.get("password");
        return obj("State", 1, "Message", "Registered", "userInfo", userInfo(user));
    }

    private JSONObject emailLogin(Map<String, String> p) {
        User user = userByEmail(key(p.get("email")));
        if (user == null) {
            return obj("State", 0, "Message", "No account uses this e-mail address");
        }
        if (!user.password.equals(p.get("password"))) {
            return obj("State", 0, "Message", "Wrong password");
        }
        return obj("State", 1, "Message", "OK", "userInfo", userInfo(user));
    }

    private JSONObject emailCode(Map<String, String> p) {
        String email = key(p.get("email"));
        if (userByEmail(email) == null) {
            return obj("State", 0, "Message", "No account uses this e-mail address");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        emailCodes.put(email, code);
        // No mail is sent here: the code is only printed to standard output and kept in
        // emailCodes, where sentCode reads it back.
        System.out.println("[RelaxServer] mail to " + email + ": Your Relax verification code is " + code);
        return obj("State", 1, "Message", "The code has been sent to " + email);
    }

    private JSONObject changePassword(Map<String, String> p) {
        String email = key(p.get("email"));
        User user = userByEmail(email);
        if (user == null) {
            return obj("State", 0, "Message", "No account uses this e-mail address");
        }
        if (emailCodes.get(email) == null || !emailCodes.get(email).equals(p.get("code"))) {
            return obj("State", 0, "Message", "Wrong verification code");
        }
        emailCodes.remove(email);
        user.password = p.get("password");
        return obj("State", 1, "Message", "Password changed");
    }

    private JSONObject facebookLogin(Map<String, String> p) {
        String facebookId = p.get("uid");
        if (facebookId == null || facebookId.isEmpty()) {
            return obj("State", 0, "Message", "A Facebook user id is needed");
        }
        User user = null;
        for (User u : users.values()) {
            if (facebookId.equals(u.facebookId)) {
                user = u;
            }
        }
        if (user == null) {
            user = newUser(p.get("nickName"));
            user.facebookId = facebookId;
        }
        return obj("State", 1, "Message", "OK", "nickName", user.username, "uid", user.uid, "isVip", user.isVip);
    }

    private JSONObject wechatLogin(Map<String, String> p) throws IOException {
        String code = p.get("code");
        if (code == null || code.isEmpty()) {
            return obj("State", 0, "Message", "A WeChat auth code is needed");
        }
        User user = null;
        for (User u : users.values()) {
            // Unlike WeChat's OAuth, where a code is used once and exchanged for a lasting openid,
            // the auth code itself is the account's key here, so each fresh code a client sends
            // creates another user.
            if (code.equals(u.wechatCode)) {
                user = u;
            }
        }
        if (user == null) {
            user = newUser(null);
            user.username = "WeChat user " + user.uid;
            user.wechatCode = code;
        }
        return obj("State", 1, "Message", "OK", "uid", user.uid, "Token", user.token,
                "nickname", URLEncoder.encode(user.username, "UTF-8"));
    }

    private User newUser(String username) {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        user.username = username != null ? username : "";
        user.token = Long.toHexString(random.nextLong());
        users.put(user.uid, user);
        return user;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (email.equals(u.email)) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject userInfo(User user) {
        return obj("username", user.username, "uid", user.uid, "isVip", user.isVip);
    }

    // ---- membership and share reward

    private JSONObject startData(Map<String, String> p) {
        User user = users.get(p.get("uid"));
        JSONArray priceTypes = new JSONArray();
        for (Object o : catalogue.getJSONArray("prices")) {
            JSONObject price = (JSONObject) o;
            priceTypes.add(obj("type", price.getIntValue("type"), "pricename", price.getString("pricename"),
                    "aliprice", price.getDoubleValue("aliprice"), "wxprice", price.getDoubleValue("wxprice")));
        }
        return obj("Status", 1, "Message", "OK",
                "username", user != null ? user.username : "",
                "uid", user != null ? user.uid : "",
                "Token", user != null ? user.token : "",
                "isVip", user != null ? user.isVip : 0,
                "isFinishShare", user == null ? 0 : user.rewarded ? 1 : user.shares >= SHARES_FOR_REWARD ? 2 : 0,
                "priceTypes", priceTypes);
    }

    private JSONObject isVip(Map<String, String> p) {
        User user = users.get(p.get("uid"));
        JSONArray priceItems = new JSONArray();
        for (Object o : catalogue.getJSONArray("prices")) {
            JSONObject price = (JSONObject) o;
            priceItems.add(obj("PriceType", price.getIntValue("type"), "Price", price.getDoubleValue("price"),
                    "Tip1", price.getString("tip1"), "Tip2", price.getString("tip2"),
                    "FirstFreeDays", price.getIntValue("firstFreeDays")));
        }
        return obj("State", 1, "Message", "OK", "isVip", user != null ? user.isVip : 0,
                "description", catalogue.getString("vipDescription"), "priceItems", priceItems);
    }

    private JSONObject shareReward(Map<String, String> p) throws Exception {
        User user = users.get(p.get("uid"));
        if (user == null) {
            return obj("State", 0, "Message", "Please log in first");
        }
        JSONObject reply = obj("State", 1, "Message", "OK", "nowCount", user.shares,
                "shareUrl", HOME + "Home/RelaxShare?secret=" + URLEncoder.encode(shareSecret(user.uid), "UTF-8"));
        if (!user.rewarded && user.shares >= SHARES_FOR_REWARD) {
            user.rewarded = true;
            user.isVip = 1;
            reply.put("isSuccess", 1);
            reply.put("description", SHARES_FOR_REWARD + " friends opened your link: your membership is unlocked.");
        } else {
            reply.put("isSuccess", 0);
            reply.put("description", user.rewarded ? "The share reward has already been given."
                    : "Share with " + (SHARES_FOR_REWARD - user.shares) + " more friend(s) to unlock membership.");
        }
        return reply;
    }

    private Reply relaxShare(String secret) throws Exception {
        for (User u : users.values()) {
            if (shareSecret(u.uid).equals(secret)) {
                u.shares++;
                return html(200, "Relax", u.username + " invites you to relax with calming sleep sounds, meditations and music.");
            }
        }
        return html(404, "Relax", "This invitation link is not valid.");
    }

    // The share link's secret as ShareCodeActivity makes it: AES/ECB/PKCS5Padding of "uid,97", Base64.
    private static String shareSecret(String uid) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("SHARE_SECRET_KEY".getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal((uid + "," + PRODUCT_ID).getBytes(StandardCharsets.UTF_8)));
    }

    // ---- catalogue and per-user data

    private JSONObject allMusics(Map<String, String> p) {
        Set<Integer> favs = favoritesOf(p.get("uid"));
        JSONArray forums = new JSONArray();
        for (Object f : catalogue.getJSONArray("forums")) {
            JSONObject forum = (JSONObject) f;
            JSONArray sections = new JSONArray();
            for (Object s : forum.getJSONArray("sections")) {
                JSONObject section = (JSONObject) s;
                // A section without an album list ("All") holds every album of the forum.
                JSONArray names = section.getJSONArray("albums");
                JSONArray albums = new JSONArray();
                for (Object a : forum.getJSONArray("albums")) {
                    if (names == null || names.contains(((JSONObject) a).getString("name"))) {
                        albums.add(albumJson((JSONObject) a, favs, 0));
                    }
                }
                String ico = albums.isEmpty() ? forum.getJSONArray("albums").getJSONObject(0).getString("loadingColor")
                        : ((JSONObject) albums.get(0)).getString("loadingColor");
                sections.add(obj("name", section.getString("name"), "count", albums.size(),
                        "ico", image(ico, 0), "albums", albums));
            }
            forums.add(obj("type", forum.getIntValue("type"), "count", sections.size(), "sections", sections));
        }
        JSONArray recommendMusics = new JSONArray();
        for (Object id : catalogue.getJSONArray("recommend")) {
            JSONObject album = albumOfTrack.get((Integer) id);
            JSONObject music = musicJson(tracks.get((Integer) id), album, favs);
            music.put("albumName", album.getString("name"));
            recommendMusics.add(music);
        }
        return obj("State", 1, "Message", "OK", "forums", forums, "recommendMusics", recommendMusics);
    }

    // played: a track to put first (the history's last played), 0 for the catalogue's order
    private JSONObject albumJson(JSONObject album, Set<Integer> favs, int played) {
        JSONArray musics = new JSONArray();
        for (Object m : album.getJSONArray("musics")) {
            JSONObject music = musicJson((JSONObject) m, album, favs);
            musics.add(music.getIntValue("id") == played ? 0 : musics.size(), music);
        }
        return obj("isList", album.getIntValue("isList"), "name", album.getString("name"),
                "author", album.getString("author"), "desctription", album.getString("desctription"),
                "coverImg", image(album.getString("loadingColor"), 0), "loadingColor", album.getString("loadingColor"),
                "style", album.getIntValue("style"), "musics", musics, "moduleId", album.getIntValue("moduleId"),
                "type", album.getIntValue("type"), "isNew", album.getIntValue("isNew"), "isEmpty", 0);
    }

    private JSONObject musicJson(JSONObject music, JSONObject album, Set<Integer> favs) {
        int id = music.getIntValue("id");
        String colors = album.getString("loadingColor");
        return obj("id", id, "name", music.getString("name"), "author", album.getString("author"),
                "desctription", album.getString("desctription"), "coverImg", image(colors, 0),
                "backgroundImg", image(colors, 1), "loadingColor", colors,
                "duration", music.getIntValue("duration"), "isCollect", favs.contains(id) ? 1 : 0,
                "musicUrl", HOME + "media/" + id + ".wav", "isFree", music.getIntValue("isFree"),
                "moduleId", album.getIntValue("moduleId"), "type", album.getIntValue("type"));
    }

    private JSONObject collectMusic(Map<String, String> p) {
        if (!users.containsKey(p.get("uid"))) {
            return obj("State", 0, "Message", "Please log in first");
        }
        int musicId = toInt(p.get("musicId"));
        if (!tracks.containsKey(musicId)) {
            return obj("State", 0, "Message", "No such track");
        }
        Set<Integer> favs = favoritesOf(p.get("uid"));
        boolean collect = favs.add(musicId);
        if (!collect) {
            favs.remove(musicId);
        }
        return obj("State", 1, "Message", collect ? "Added to favorites" : "Removed from favorites",
                "isCollect", collect ? 1 : 0);
    }

    private JSONObject learnCount(Map<String, String> p) {
        Learn learn = new Learn();
        learn.moduleId = toInt(p.get("moduleId"));
        learn.musicId = toInt(p.get("musicId"));
        learn.duration = toInt(p.get("duration"));
        learn.type = toInt(p.get("type"));
        learn.day = day(p.get("time"));
        listOf(learns, p.get("uid")).add(learn);
        // type 2 is a breathing session (BreatheActivity); the history shows it as "relax_breath"
        if (learn.type == 2) {
            Visit visit = new Visit();
            visit.day = learn.day;
            listOf(histories, p.get("uid")).add(visit);
        }
        return obj("State", 1, "Message", "Saved");
    }

    private JSONObject addUserHistory(Map<String, String> p) {
        Visit visit = new Visit();
        visit.musicId = toInt(p.get("musicId"));
        visit.day = LocalDate.now().toString();
        if (!tracks.containsKey(visit.musicId)) {
            return obj("State", 0, "Message", "No such track");
        }
        listOf(histories, p.get("uid")).add(visit);
        return obj("State", 1, "Message", "Saved");
    }

    private JSONObject userSumInfo(Map<String, String> p) {
        String uid = p.get("uid");
        TreeSet<String> days = new TreeSet<>();
        int seconds = 0;
        for (Learn learn : listOf(learns, uid)) {
            days.add(learn.day);
            seconds += learn.duration;
        }
        LocalDate day = LocalDate.now();
        if (!days.contains(day.toString())) {
            day = day.minusDays(1);
        }
        int streak = 0;
        while (days.contains(day.toString())) {
            streak++;
            day = day.minusDays(1);
        }
        Set<Integer> favs = favoritesOf(uid);
        List<Visit> visits = listOf(histories, uid);
        Set<String> seen = new HashSet<>();
        JSONArray historyList = new JSONArray();
        for (int i = visits.size() - 1; i >= 0 && historyList.size() < 5; i--) {
            Visit visit = visits.get(i);
            JSONObject album = albumOfTrack.get(visit.musicId);
            if (seen.add(album != null ? album.getString("name") : "relax_breath")) {
                JSONObject entry = album != null ? albumJson(album, favs, visit.musicId)
                        : obj("isList", 0, "name", "relax_breath", "musics", new JSONArray(), "isEmpty", 0);
                entry.put("createTime", visit.day);
                historyList.add(entry);
            }
        }
        return obj("State", 1, "Message", "OK", "allDayCount", days.size(), "continueLearnDays", streak,
                "allLearnCount", listOf(learns, uid).size(), "allLearnTime", String.valueOf(seconds),
                "historyList", historyList, "activeDays", new JSONArray(new ArrayList<Object>(days)));
    }

    private Set<Integer> favoritesOf(String uid) {
        Set<Integer> favs = favorites.get(uid);
        if (favs == null) {
            favs = new HashSet<>();
            if (users.containsKey(uid)) {
                favorites.put(uid, favs);
            }
        }
        return favs;
    }

    private static <T> List<T> listOf(Map<String, List<T>> map, String uid) {
        List<T> list = map.get(uid == null ? "" : uid);
        if (list == null) {
            list = new ArrayList<>();
            map.put(uid == null ? "" : uid, list);
        }
        return list;
    }

    // ---- pay server

    private Reply preOrder(JSONObject request, String channel) throws IOException {
        // body: imei|channel|version|pkg|uid|model|androidId|97|<vipType>|0
        String[] body = request.getString("body") != null ? request.getString("body").split("\\|", -1) : new String[0];
        int vipType = body.length > 8 ? toInt(body[8]) : request.getIntValue("stype");
        JSONObject price = null;
        for (Object o : catalogue.getJSONArray("prices")) {
            if (((JSONObject) o).getIntValue("type") == vipType) {
                price = (JSONObject) o;
            }
        }
        if (price == null) {
            return channel.equals("wechat") ? json(obj("type", 0)) : new Reply(400, "text/plain", new byte[0]);
        }
        double amount = price.getDoubleValue(channel.equals("wechat") ? "wxprice" : "aliprice");
        String orderId = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + (nextOrder++);
        orders.put(orderId, obj("orderId", orderId, "channel", channel, "uid", body.length > 4 ? body[4] : "",
                "vipType", vipType, "amount", amount, "paid", false));
        String subject = price.getString("tip1");
        if (channel.equals("alipay")) {
            // The order string is unsigned and has only these fields. An Alipay app-pay order
            // string also carries app_id, method, biz_content, sign and sign_type.
            String order = "out_trade_no=" + orderId + "&total_amount=" + String.format(Locale.ROOT, "%.2f", amount)
                    + "&subject=" + URLEncoder.encode(subject, "UTF-8")
                    + "&body=" + URLEncoder.encode(request.getString("body"), "UTF-8")
                    + "&timestamp=" + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()), "UTF-8");
            return json(order);
        }
        Map<String, Object> req = new TreeMap<>();
        req.put("appid", WX_APP_ID);
        req.put("noncestr", Long.toHexString(random.nextLong()));
        req.put("package", "Sign=WXPay");
        req.put("partnerid", "relaxstub");
        // The prepay id is built from the local order id rather than obtained from WeChat's
        // unified-order call. The sign uses WeChat Pay's MD5 form: sorted key=value pairs, then
        // key=, uppercased. Its key is the random per-instance signKey, so only this server could
        // reproduce it.
        req.put("prepayid", "wx" + orderId);
        req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, Object> e : req.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        JSONObject reply = obj("type", 1);
        reply.putAll(req);
        reply.put("sign", md5(signed.append("key=").append(signKey).toString()).toUpperCase(Locale.ROOT));
        return json(reply);
    }

    // ---- files

    // PCM 8 kHz, 8-bit, mono: a quiet steady 220 Hz tone
    private static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + Math.round(6 * Math.sin(2 * Math.PI * 220 * i / 8000.0))));
        }
        return b.array();
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16 * 16; i++) {
            image.setRGB(i % 16, i / 16, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private byte[] updatePackage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The package is a zip holding one text entry with the update message. It is served
            // with the Android package MIME type, but it has no manifest, code or signature, so it
            // cannot be installed the way a real APK can.
            zip.putNextEntry(new ZipEntry("update.txt"));
            zip.write(String.valueOf(updateMessage).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- helpers

    private static String image(String colors, int index) {
        String[] parts = colors.split(",");
        return HOME + "img/" + parts[Math.min(index, parts.length - 1)].trim() + ".png";
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json;charset=UTF-8", JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int code, String title, String text) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        return new Reply(code, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String day(String time) {
        try {
            return LocalDate.parse(time).toString();
        } catch (Exception e) {
            return LocalDate.now().toString();
        }
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String md5(String text) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
