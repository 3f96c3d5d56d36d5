// Stand-in for the app's backend: the gateway host (http://uat-two.example/v1/...)
// and the LDC service (https://api.example/api/Ldc). Written from the app's request code and models.
// The app reaches it as an HTTP proxy (http.proxyHost/http.proxyPort), so requests arrive with absolute
// URIs and are routed on the path. HTTPS to api.example arrives as CONNECT on a second listener
// (https.proxyHost/https.proxyPort): the stand-in ends TLS with its own certificate for api.example,
// which the JVM's default SSL socket factory is made to trust, and relays the plaintext to the same handler.
// Every answer derives from in-memory state seeded from seed.json.
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class Gateway implements HttpHandler {

    public static final String SEED = "stubs/gateway/seed.json";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    static final double NEARBY_KM = 5;
    static final String HTTPS_HOST = "api.example";
    static final char[] KEY_PASSWORD = "gateway".toCharArray();

    /** An error answer: the HTTP status and the app's {Message, ErrorCode} body. */
    static class ApiError extends RuntimeException {
        final int status, code;
        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private SSLContext tls;
    private SSLSocketFactory defaultFactory;
    private final JsonObject data;
    private final JsonArray members;
    private final Map<String, String> tokens = new HashMap<>();             // token -> CustomerNumber
    private final Map<String, String> verificationCodes = new HashMap<>();  // country code + mobile -> code
    private final Map<String, JsonObject> payments = new LinkedHashMap<>(); // RefNo -> payment
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<String> digitized = new HashSet<>();
    private final Map<String, String[]> replies = new HashMap<>();          // path -> {status, body} given in place of its answer
    private final Random random = new Random();
    private int seq = 1000;
    private String[] arg;

    public Gateway(String seedPath) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        members = data.getAsJsonArray("Members");
        for (JsonElement e : members) {
            JsonObject m = e.getAsJsonObject();
            JsonArray spec = m.getAsJsonArray("Wallet");
            m.add("Wallet", new JsonArray());
            for (JsonElement w : spec) {
                JsonObject v = issue(m, s(w.getAsJsonObject(), "Code"), "LMobile");
                for (Map.Entry<String, JsonElement> o : w.getAsJsonObject().entrySet()) {
                    if (!o.getKey().equals("Code")) v.add(o.getKey(), o.getValue());
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on 127.0.0.1 (ephemeral port) with the seed from -Dgateway.seed or SEED, and makes it the JVM's HTTP proxy. */
    public static Gateway start() throws IOException {
        return start(System.getProperty("gateway.seed", SEED));
    }

    public static Gateway start(String seedPath) throws IOException {
        Gateway gw = new Gateway(seedPath);
        System.setProperty("http.proxyHost", gw.server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(gw.port()));
        System.setProperty("http.nonProxyHosts", "");
        gw.tls = tls();
        gw.defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(gw.tls.getSocketFactory());
        System.setProperty("https.proxyHost", gw.tunnel.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(gw.tunnel.getLocalPort()));
        Thread accept = new Thread(gw::acceptTunnels, "gateway-https");
        accept.setDaemon(true);
        accept.start();
        return gw;
    }

    public void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Gateway gw = start(args.length > 0 ? args[0] : System.getProperty("gateway.seed", SEED));
        System.out.println("Gateway listening on 127.0.0.1:" + gw.port() + " (use it as HTTP proxy)");
    }

    // ---- API for tests ----

    /** The live state (seed data as changed since): AppVersion, Popups, Merchants, Malls, Members, ... */
    public synchronized JsonObject data() {
        return data;
    }

    /** The live member record by CustomerNumber or MemberNumber, or null. */
    public synchronized JsonObject member(String number) {
        return find(number);
    }

    public synchronized JsonObject member(String countryCode, String mobile) {
        return byMobile(countryCode, mobile);
    }

    public synchronized JsonObject addMember(String countryCode, String mobile, String password) {
        return newMember(digits(countryCode), digits(mobile), password, new JsonArray());
    }

    /** The last code sent by send-verification-code for this number, or null. */
    public synchronized String verificationCode(String countryCode, String mobile) {
        return verificationCodes.get(digits(countryCode) + digits(mobile));
    }

    /** The one-time password issued by forget_password for this number, or null. */
    public synchronized String oneTimePassword(String countryCode, String mobile) {
        JsonObject m = byMobile(countryCode, mobile);
        return m == null ? null : s(m, "OneTimePassword");
    }

    /** Ends every session, as a server restart would: requests with an old profile_token answer "Session Expired". */
    public synchronized void expireSessions() {
        tokens.clear();
    }

    /** From now on answers every request for the path with this status and body, as a server in trouble would. */
    public synchronized void reply(String path, int status, String body) {
        replies.put(path, new String[]{String.valueOf(status), body});
    }

    public synchronized JsonObject payment(String refNo) {
        return payments.get(refNo);
    }

    /** Marks a pending payment paid and puts the bought vouchers into the buyer's wallet. */
    public synchronized JsonObject markPaid(String refNo) {
        JsonObject p = payments.get(refNo);
        if (p == null || p.get("IsCancelled").getAsBoolean() || p.get("IsSuccessful").getAsBoolean()) {
            throw new IllegalStateException("no pending payment " + refNo);
        }
        JsonObject m = find(s(p, "CustomerNumber"));
        for (JsonElement e : p.getAsJsonArray("Vouchers")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject t = template(s(item, "VoucherCode"))[1];
            int qty = item.get("Quantity").getAsInt();
            t.addProperty("Stock", Math.max(0, t.get("Stock").getAsInt() - qty));
            for (int i = 0; i < qty; i++) issue(m, s(t, "Code"), "LMobile");
        }
        p.addProperty("IsSuccessful", true);
        return p;
    }

    public synchronized void setLatestVersion(String version) {
        data.getAsJsonObject("AppVersion").addProperty("latest_version", version);
    }

    public synchronized JsonObject addPushMessage(String memberNumber, String title, String body) {
        JsonObject n = obj("title", title, "body", body, "icon", "ic_notification");
        JsonObject msg = new JsonObject();
        msg.add("GCMNotification", n);
        msg.addProperty("SendDateTime", now());
        find(memberNumber).getAsJsonArray("Messages").add(msg);
        return msg;
    }

    // ---- HTTPS (CONNECT tunnel to api.example) ----

    /** A TLS context with a key for api.example, made once per JVM with the JDK's keytool; it trusts that key's certificate. */
    private static SSLContext tls() throws IOException {
        try {
            String path = System.getProperty("gateway.keystore");
            if (path == null) {
                java.io.File file = java.io.File.createTempFile("gateway", ".p12");
                file.delete();
                file.deleteOnExit();
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                        "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(KEY_PASSWORD),
                        "-alias", HTTPS_HOST, "-dname", "CN=" + HTTPS_HOST, "-ext", "san=dns:" + HTTPS_HOST, "-validity", "3650")
                        .redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
                path = file.getPath();
                System.setProperty("gateway.keystore", path);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keys.load(in, KEY_PASSWORD);
            }
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry(HTTPS_HOST, keys.getCertificate(HTTPS_HOST));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                Thread t = new Thread(() -> tunnel(client), "gateway-https-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers CONNECT api.example:443, takes the TLS handshake and relays the plaintext to this gateway's HTTP port. */
    private void tunnel(Socket client) {
        try (Socket plain = client) {
            StringBuilder head = new StringBuilder();
            InputStream in = client.getInputStream();
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) head.append((char) c);
            if (!head.toString().startsWith("CONNECT " + HTTPS_HOST + ":443 ")) {
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.getOutputStream().flush();
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, HTTPS_HOST, 443, true);
            secure.setUseClientMode(false);
            try (Socket local = new Socket(InetAddress.getLoopbackAddress(), port())) {
                Thread up = new Thread(() -> relay(secure, local), "gateway-https-relay");
                up.setDaemon(true);
                up.start();
                relay(local, secure);
            }
        } catch (IOException ignored) {
        }
    }

    /** Copies from one socket to the other until either closes, then closes both. */
    private static void relay(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buf)) != -1; ) {
                to.getOutputStream().write(buf, 0, n);
                to.getOutputStream().flush();
            }
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    // ---- HTTP ----

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod();
            Map<String, String> q = form(uri.getRawQuery());
            String[] given = replies.get(uri.getPath());
            if (given != null) {
                status = Integer.parseInt(given[0]);
                out = given[1].getBytes(StandardCharsets.UTF_8);
            } else if (match(method, uri.getPath(), "GET /v1/images/*") && images.containsKey(arg[0])) {
                out = images.get(arg[0]);
                type = "image/jpeg";
            } else {
                out = route(ex, method, uri.getPath(), q, form(body), body).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
            out = error(400, "Bad request: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(int code, String message) {
        JsonObject e = obj("Message", message);
        e.addProperty("ErrorCode", code);
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }

    private boolean match(String method, String path, String pattern) {
        String[] mp = pattern.split(" ", 2), a = path.split("/"), b = mp[1].split("/");
        if (!mp[0].equalsIgnoreCase(method) || a.length != b.length) return false;
        List<String> got = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            if (b[i].equals("*")) got.add(decode(a[i]));
            else if (!b[i].equals(a[i])) return false;
        }
        arg = got.toArray(new String[0]);
        return true;
    }

    private JsonElement route(HttpExchange ex, String m, String p, Map<String, String> q, Map<String, String> f, String body) {
        // G1. Auth and profile
        if (match(m, p, "POST /v1/login")) {
            JsonObject mem = byMobile(f.get("country_code"), f.get("mobile_number"));
            String pw = f.get("password");
            if (mem != null && pw != null && pw.equals(s(mem, "Password"))) return loginStatus(mem, null);
            if (mem != null && pw != null && pw.equals(s(mem, "OneTimePassword"))) return loginStatus(mem, pw);
            throw new ApiError(401, 1001, "Invalid mobile number or password");
        }
        if (match(m, p, "POST /v1/signup")) {
            JsonObject r = json(body);
            String cc = digits(s(r, "country_code")), mobile = digits(s(r, "mobile_number"));
            if (byMobile(cc, mobile) != null) throw new ApiError(409, 1003, "Mobile number is already registered");
            String code = verificationCodes.get(cc + mobile);
            if (code == null || !code.equals(s(r, "verification_code"))) throw new ApiError(400, 1002, "Invalid verification code");
            verificationCodes.remove(cc + mobile);
            JsonArray prefs = new JsonArray();
            if (r.has("ContactPreferences")) {
                for (JsonElement e : r.getAsJsonArray("ContactPreferences")) {
                    String c = s(e.getAsJsonObject(), "Code");
                    prefs.add(obj("DisplayText", c, "Code", c.toUpperCase(), "Value", s(e.getAsJsonObject(), "Value")));
                }
            }
            return loginStatus(newMember(cc, mobile, s(r, "password"), prefs), null);
        }
        if (match(m, p, "POST /v1/forget_password")) {
            JsonObject mem = byMobile(f.get("country_code"), f.get("mobile_number"));
            if (mem == null) throw new ApiError(404, 404, "Mobile number is not registered");
            mem.addProperty("OneTimePassword", code6());
            return obj("Message", "A one-time password has been sent by " + f.getOrDefault("communication_type", "SMS"));
        }
        if (match(m, p, "POST /v1/proxy/customize/send-verification-code")) {
            verificationCodes.put(digits(f.get("CountryCode")) + digits(f.get("MobileNumber")), code6());
            return obj("Message", "Verification code sent");
        }
        if (match(m, p, "POST /v1/proxy/profile/search-simple")) {
            JsonArray found = new JsonArray();
            for (JsonElement e : members) {
                JsonObject mem = e.getAsJsonObject();
                if ((s(mem, "CountryCode") + s(mem, "MobileNumber")).equals(digits(f.get("Nric")))) found.add(brief(mem));
            }
            return found;
        }
        if (match(m, p, "POST /v1/proxy/profile/search-by-social-profile")) {
            JsonObject mem = bySocial(f.get("MediaCode"), f.get("Identifier"));
            return mem == null ? JsonNull.INSTANCE : brief(mem);
        }
        if (match(m, p, "GET /v1/proxy/profile/*/memberships")) return self(ex, arg[0]).get("Memberships");
        if (match(m, p, "POST /v1/proxy/profile/*/password/webportal/change")) {
            JsonObject mem = self(ex, arg[0]);
            String old = f.get("OldPassword"), pw = f.get("Password");
            if (old == null || !(old.equals(s(mem, "Password")) || old.equals(s(mem, "OneTimePassword")))) {
                throw new ApiError(400, 1005, "The old password is incorrect");
            }
            if (pw == null || pw.isEmpty()) throw new ApiError(400, 400, "The new password is required");
            mem.addProperty("Password", pw);
            mem.remove("OneTimePassword");
            mem.addProperty("NeedPasswordChange", false);
            return obj("Message", "Password changed");
        }
        if (match(m, p, "POST /v1/social/signin")) {
            JsonObject mem = bySocial(f.get("MediaCode"), f.get("Identifier"));
            if (mem == null) throw new ApiError(404, 1000, "No profile is linked to this account");
            // A one-time password still pending flags the change and is handed back as OldPassword.
            return loginStatus(mem, mem.has("OneTimePassword") ? s(mem, "OneTimePassword") : null);
        }
        if (match(m, p, "GET /v1/proxy/profile/*/social-profile/*")) {
            // The partner-launcher path (J9) asks before any login, so a missing token is accepted here.
            JsonObject mem = ex.getRequestHeaders().getFirst("profile_token") == null ? find(arg[0]) : self(ex, arg[0]);
            JsonElement link = mem == null ? null : mem.getAsJsonObject("Social").get(arg[1].toLowerCase());
            if (link == null) throw new ApiError(404, 1000, "Social profile not linked");
            return link;
        }
        if (match(m, p, "POST /v1/proxy/profile/*/social-profile/*") || match(m, p, "POST /v1/proxy/profile/*/social-profile")) {
            // SocialLinkManager posts to .../social-profile with the MediaCode in the body.
            JsonObject mem = self(ex, arg[0]), link = json(body);
            if (arg.length > 1) link.addProperty("MediaCode", arg[1]);
            JsonObject other = bySocial(s(link, "MediaCode"), s(link, "Identifier"));
            if (other != null && other != mem) throw new ApiError(409, 1007, "This account is linked to another profile");
            mem.getAsJsonObject("Social").add(s(link, "MediaCode").toLowerCase(), link);
            return link;
        }
        if (match(m, p, "DELETE /v1/proxy/profile/*/social-profile/*")) {
            if (self(ex, arg[0]).getAsJsonObject("Social").remove(arg[1].toLowerCase()) == null) {
                throw new ApiError(404, 1000, "Social profile not linked");
            }
            return obj("Message", "Social profile unlinked");
        }
        if (match(m, p, "GET /v1/proxy/profile/*")) return self(ex, arg[0]).get("Profile");
        if (match(m, p, "PATCH /v1/proxy/profile/*")) {
            JsonObject profile = self(ex, arg[0]).getAsJsonObject("Profile");
            for (Map.Entry<String, String> e : f.entrySet()) {
                // An empty DOB (no new date picked) keeps the stored one.
                if (!(e.getKey().equals("DOB") && e.getValue().isEmpty())) profile.addProperty(e.getKey(), e.getValue());
            }
            return profile;
        }
        if (match(m, p, "GET /v1/proxy/profile/*/image")) {
            JsonObject mem = self(ex, arg[0]);
            return mem.has("ImageUrl") ? obj("ImageData", s(mem, "ImageUrl")) : new JsonObject();
        }
        if (match(m, p, "POST /v1/profile/image")) {
            JsonObject r = json(body), mem = self(ex, s(r, "CustomerNumber"));
            mem.addProperty("ImageUrl", storeImage(ex, "avatar", s(r, "Image64BaseString")));
            return obj("ImageData", s(mem, "ImageUrl"));
        }
        if (match(m, p, "POST /v1/profile/contact_preferences")) {
            JsonObject r = json(body), profile = self(ex, s(r, "CustomerNumber")).getAsJsonObject("Profile");
            JsonArray prefs = new JsonArray();
            prefs.add(obj("DisplayText", "Email", "Code", "EMAIL", "Value", r.get("email").getAsBoolean() ? "Y" : "N"));
            prefs.add(obj("DisplayText", "SMS", "Code", "SMS", "Value", r.get("sms").getAsBoolean() ? "Y" : "N"));
            profile.add("ContactPreferences", prefs);
            return prefs;
        }
        if (match(m, p, "POST /v1/addresses")) {
            JsonObject r = json(body);
            JsonArray old = self(ex, s(r, "CustomerNumber")).getAsJsonObject("Profile").getAsJsonArray("Addresses");
            for (JsonElement a : r.getAsJsonArray("Addresses")) {
                for (int i = old.size() - 1; i >= 0; i--) {
                    if (String.valueOf(s(old.get(i).getAsJsonObject(), "AddressType")).equals(s(a.getAsJsonObject(), "AddressType"))) old.remove(i);
                }
                old.add(a);
            }
            return old;
        }
        if (match(m, p, "GET /v1/vehicle_ius")) return vehicles(self(ex, q.get("customer_number")));
        if (match(m, p, "POST /v1/vehicle_ius")) {
            JsonObject r = json(body), mem = self(ex, s(r, "customer_number"));
            mem.add("VehicleIus", r.getAsJsonArray("vehicle_ius"));
            return vehicles(mem);
        }

        // G2. Vouchers, wallet and gifts
        if (match(m, p, "GET /v1/discover")) {
            JsonArray groups = new JsonArray(), unique = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("Merchants")) {
                JsonObject g = group(e.getAsJsonObject(), q);
                JsonArray idList = new JsonArray();
                for (JsonElement v : e.getAsJsonObject().getAsJsonArray("Vouchers")) {
                    unique.add(v);
                    idList.add(v.getAsJsonObject().get("Id"));
                }
                g.add("Vouchers", idList);
                groups.add(g);
            }
            JsonObject d = new JsonObject();
            d.add("GroupedVouchers", sortByDistance(groups, "Distance"));
            d.add("UniqueVouchers", unique);
            return envelope(d);
        }
        if (match(m, p, "GET /v1/wallet")) return envelope(wallet(self(ex, q.get("member_number")), q));
        if (match(m, p, "POST /v1/proxy/member/*/giftvoucher/*/digitize")) {
            JsonObject mem = self(ex, arg[0]);
            String code = s(data.getAsJsonObject("GiftVoucherCodes"), arg[1]);
            if (code == null || !digitized.add(arg[1])) throw new ApiError(404, 404, "Voucher code is invalid or already used");
            return issue(mem, code, s(json(body), "LocationCode"));
        }
        if (match(m, p, "POST /v1/ext_vouchers")) {
            JsonObject r = json(body), mem = self(ex, s(r, "member_number"));
            r.addProperty("Id", "EXT" + (++seq));
            r.addProperty("MemberNumber", s(mem, "MemberNumber"));
            r.remove("member_number");
            mem.getAsJsonArray("ExternalVouchers").add(r);
            return r;
        }
        if (match(m, p, "POST /v1/proxy/customize/utilize-parking-coupons")) {
            JsonObject r = json(body), mem = self(ex, null);
            List<JsonObject> use = new ArrayList<>();
            for (JsonElement e : r.getAsJsonArray("Vouchers")) {
                JsonObject v = voucher(mem, "VoucherNumber", s(e.getAsJsonObject(), "VoucherNumber"));
                if (v == null || !"CarPark".equalsIgnoreCase(s(v, "Type"))) {
                    throw new ApiError(400, 400, "Voucher " + s(e.getAsJsonObject(), "VoucherNumber") + " cannot be used");
                }
                use.add(v);
            }
            for (JsonObject v : use) {
                v.addProperty("UtilizeDateTime", now());
                v.addProperty("UtilizeLocationCode", s(r, "LocationCode"));
                v.addProperty("IUNumber", s(r, "IUNumber"));
            }
            return obj("Message", use.size() + " carpark coupon(s) used for IU " + s(r, "IUNumber"));
        }
        if (match(m, p, "POST /v1/proxy/customize/search-member")) {
            self(ex, null);
            JsonArray found = new JsonArray();
            for (JsonElement e : json(body).getAsJsonArray("MobileNumbers")) {
                String number = s(e.getAsJsonObject(), "Number"), d = digits(number).replaceFirst("^0+", "");
                for (JsonElement x : members) {
                    JsonObject mem = x.getAsJsonObject();
                    if (d.equals(s(mem, "MobileNumber")) || d.equals(s(mem, "CountryCode") + s(mem, "MobileNumber"))) {
                        found.add(obj("MemberNumber", s(mem, "MemberNumber"), "MobileNumber", number));
                    }
                }
            }
            JsonObject res = new JsonObject();
            res.add("Members", found);
            return res;
        }
        if (match(m, p, "POST /v1/giftvouchers")) return gift(self(ex, null), json(body));

        // G3. Payments
        if (match(m, p, "POST /v1/payments") || match(m, p, "POST /v1/samsung_payments")) {
            return createPayment(ex, p.substring(4), json(body));
        }
        if (match(m, p, "POST /v1/samsung_payments/status/*")) {
            self(ex, null);
            JsonObject pay = payments.get(arg[0]);
            if (pay == null) throw new ApiError(404, 404, "Payment not found");
            pay.addProperty("Credential", body);
            return obj("RefNo", arg[0]);
        }
        if (match(m, p, "GET /v1/payments/refs/*") || match(m, p, "GET /v1/samsung_payments/refs/*")) {
            JsonObject pay = payments.get(arg[0]);
            if (pay == null) throw new ApiError(404, 404, "Payment not found");
            JsonObject res = obj("RefNo", arg[0]);
            res.add("IsSuccessful", pay.get("IsSuccessful"));
            res.add("IsCancelled", pay.get("IsCancelled"));
            return res;
        }
        if (match(m, p, "POST /v1/payments/cancel") || match(m, p, "POST /v1/samsung_payments/cancel")) {
            self(ex, null);
            String ref = body.trim().startsWith("{") ? s(json(body), "ref_no") : f.get("ref_no");
            JsonObject pay = payments.get(ref);
            if (pay == null) throw new ApiError(404, 404, "Payment not found");
            if (pay.get("IsSuccessful").getAsBoolean()) throw new ApiError(400, 400, "Payment is already completed");
            pay.addProperty("IsCancelled", true);
            return obj("RefNo", ref, "Message", "Payment cancelled");
        }

        // G4. Points, malls and feedback
        if (match(m, p, "GET /v1/points")) {
            JsonObject pts = self(ex, q.get("CustomerNumber")).getAsJsonObject("Points").deepCopy();
            pts.addProperty("TotalValue", (int) (pts.get("TotalPoints").getAsInt() * ratio()));
            pts.add("Transactions", newestFirst(pts.getAsJsonArray("Transactions")));
            pts.add("Redeemed", newestFirst(pts.getAsJsonArray("Redeemed")));
            return wrap(pts);
        }
        if (match(m, p, "GET /v1/gift_cards")) {
            JsonObject g = self(ex, q.get("CustomerNumber")).getAsJsonObject("GiftCards"), d = new JsonObject();
            int total = 0;
            for (JsonElement c : g.getAsJsonArray("Cards")) total += c.getAsJsonObject().get("Value").getAsInt();
            d.addProperty("GiftCardCount", g.getAsJsonArray("Cards").size());
            d.addProperty("TotalValue", total);
            d.add("Transactions", newestFirst(g.getAsJsonArray("Transactions")));
            d.add("Redeemed", newestFirst(g.getAsJsonArray("Redeemed")));
            return wrap(d);
        }
        if (match(m, p, "GET /v1/point_redemptions/locations")) {
            self(ex, null);
            JsonObject res = new JsonObject();
            res.add("locations", redemption().get("Locations"));
            return res;
        }
        if (match(m, p, "GET /v1/point_redemptions/*") && arg[0].endsWith("_point_conversion")) {
            JsonObject mem = self(ex, q.get("CustomerNumber"));
            return wrap(conversion(mem, ticket(mem, arg[0], null)));
        }
        if (match(m, p, "POST /v1/point_redemptions/*") && arg[0].endsWith("_instant_redemption")) {
            JsonObject mem = self(ex, f.get("CustomerNumber"));
            return wrap(redeem(mem, ticket(mem, arg[0], f.get("TicketNumber")), f));
        }
        if (match(m, p, "POST /v1/receipts/upload")) {
            JsonObject r = json(body), mem = self(ex, s(r, "MemberNumber"));
            JsonObject trx = obj("Status", "Pending", "Description", "Receipt upload", "Location", s(r, "LocationCode"),
                    "Message", "Your receipt is being reviewed.", "ImageLocation", storeImage(ex, "receipt", s(r, "Image64BaseString")));
            trx.addProperty("Date", System.currentTimeMillis() / 1000);
            trx.addProperty("Points", 0);
            trx.addProperty("Amount", 0);
            mem.getAsJsonObject("Points").getAsJsonArray("Transactions").add(trx);
            return trx;
        }
        if (match(m, p, "GET /v1/feedbacks")) {
            JsonObject d = new JsonObject();
            d.add("Feedbacks", newestFirst(self(ex, q.get("MemberNumber")).getAsJsonArray("Feedbacks")));
            return wrap(d);
        }
        if (match(m, p, "POST /v1/feedbacks")) {
            JsonObject mem = self(ex, f.get("MemberNumber"));
            String text = f.get("Text");
            if (text == null || text.trim().isEmpty()) throw new ApiError(400, 400, "Feedback text is required");
            JsonObject fb = obj("Text", text);
            fb.addProperty("DateUtime", System.currentTimeMillis() / 1000);
            mem.getAsJsonArray("Feedbacks").add(fb);
            return wrap(fb);
        }
        if (match(m, p, "GET /v1/malls")) {
            JsonArray malls = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("Malls")) {
                JsonObject mall = e.getAsJsonObject().deepCopy();
                mall.addProperty("distance", distance(q, mall.get("latitude").getAsDouble(), mall.get("longitude").getAsDouble()));
                malls.add(mall);
            }
            return wrap(named("malls", sortByDistance(malls, "distance")));
        }
        if (match(m, p, "GET /v1/events")) return wrap(named("events", data.get("Events")));
        if (match(m, p, "GET /v1/promotions")) return wrap(named("promotions", data.get("Promotions")));

        // G5. Device, push, popups and app version
        if (match(m, p, "PUT /v1/proxy/member/*/push-token")) {
            JsonArray list = self(ex, arg[0]).getAsJsonArray("PushTokens");
            for (int i = list.size() - 1; i >= 0; i--) {
                if (String.valueOf(s(list.get(i).getAsJsonObject(), "Token")).equals(f.get("Token"))) list.remove(i);
            }
            JsonObject t = new JsonObject();
            for (Map.Entry<String, String> e : f.entrySet()) t.addProperty(e.getKey(), e.getValue());
            list.add(t);
            return t;
        }
        if (match(m, p, "GET /v1/proxy/member/*/push-messages")) {
            JsonArray all = newestFirst(self(ex, arg[0]).getAsJsonArray("Messages")), page = new JsonArray();
            int size = Integer.parseInt(q.getOrDefault("pageSize", "20")), number = Integer.parseInt(q.getOrDefault("pageNumber", "1"));
            for (int i = (number - 1) * size; i < Math.min(all.size(), number * size); i++) page.add(all.get(i));
            return named("Messages", page);
        }
        if (match(m, p, "POST /v1/loc")) {
            JsonObject r = json(body);
            r.addProperty("Time", now());
            self(ex, s(r, "member_number")).getAsJsonArray("Locations").add(r);
            return r;
        }
        if (match(m, p, "GET /v1/popups")) {
            self(ex, null);
            return wrap(data.getAsJsonObject("Popups"));
        }
        if (match(m, p, "GET /v1/appversion")) return named("android", data.get("AppVersion"));

        // G6. LDC service on api.example: a plain integer
        if (match(m, p, "GET /api/Ldc")) {
            JsonElement ldc = self(ex, q.get("CustomerNumber")).get("Ldc");
            return ldc == null ? new JsonPrimitive(0) : ldc;
        }

        throw new ApiError(404, 404, "No such endpoint: " + m + " " + p);
    }

    // ---- members and login ----

    private JsonObject find(String number) {
        for (JsonElement e : members) {
            JsonObject mem = e.getAsJsonObject();
            if (number != null && (number.equals(s(mem, "CustomerNumber")) || number.equals(s(mem, "MemberNumber")))) return mem;
        }
        return null;
    }

    private JsonObject byMobile(String countryCode, String mobile) {
        for (JsonElement e : members) {
            JsonObject mem = e.getAsJsonObject();
            if (s(mem, "CountryCode").equals(digits(countryCode)) && s(mem, "MobileNumber").equals(digits(mobile))) return mem;
        }
        return null;
    }

    private JsonObject bySocial(String media, String identifier) {
        for (JsonElement e : members) {
            JsonObject link = e.getAsJsonObject().getAsJsonObject("Social").getAsJsonObject(String.valueOf(media).toLowerCase());
            if (link != null && s(link, "Identifier").equals(identifier)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The member of the request's profile_token; a number given in the path or query must be that member's. */
    private JsonObject self(HttpExchange ex, String number) {
        JsonObject mem = find(tokens.get(ex.getRequestHeaders().getFirst("profile_token")));
        if (mem == null) throw new ApiError(401, 9, "Session Expired");
        if (number != null && !number.equals(s(mem, "CustomerNumber")) && !number.equals(s(mem, "MemberNumber"))) {
            throw new ApiError(403, 403, "Access denied");
        }
        return mem;
    }

    private JsonObject loginStatus(JsonObject mem, String oneTimePassword) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, s(mem, "CustomerNumber"));
        JsonObject o = obj("CustomerNumber", s(mem, "CustomerNumber"), "MemberNumber", s(mem, "MemberNumber"),
                "ExpiryDate", OffsetDateTime.now(ZoneOffset.ofHours(8)).plusDays(30).format(ISO), "Token", token, "OldPassword", oneTimePassword);
        o.addProperty("NeedPasswordChange", oneTimePassword != null || mem.get("NeedPasswordChange").getAsBoolean());
        return o;
    }

    private JsonObject newMember(String cc, String mobile, String password, JsonArray prefs) {
        String cn = String.valueOf(100001 + members.size()), mn = "8800" + cn;
        JsonObject mem = obj("CountryCode", cc, "MobileNumber", mobile, "Password", password, "CustomerNumber", cn, "MemberNumber", mn);
        mem.addProperty("NeedPasswordChange", false);
        mem.addProperty("Ldc", 0);
        JsonObject profile = obj("CustomerNumber", cn, "FirstName", "", "LastName", "", "Email", "", "IC", mobile, "JoinDate", now());
        JsonArray phones = new JsonArray();
        phones.add(obj("CountryCode", cc, "Number", mobile, "Type", "MOBILE"));
        profile.add("Phones", phones);
        profile.add("Addresses", new JsonArray());
        profile.add("ContactPreferences", prefs);
        mem.add("Profile", profile);
        JsonArray ms = new JsonArray();
        ms.add(obj("MemberNo", mn, "Status", "Active", "Tier", "Classic", "ExpiryDate", OffsetDateTime.now(ZoneOffset.ofHours(8)).plusYears(2).format(ISO),
                "JoinLocationName", "Mobile App", "Type", "V-AAP", "JoinLocationCode", "LMobile", "ValidFrom", now()));
        mem.add("Memberships", ms);
        mem.add("Social", new JsonObject());
        for (String k : new String[]{"VehicleIus", "PushTokens", "Locations", "ExternalVouchers", "Wallet", "Feedbacks", "Messages"}) mem.add(k, new JsonArray());
        JsonObject pts = new JsonObject();
        pts.addProperty("TotalPoints", 0);
        pts.addProperty("ExpiringPoints", 0);
        pts.addProperty("PointsExpireAt", 0);
        pts.add("Transactions", new JsonArray());
        pts.add("Redeemed", new JsonArray());
        mem.add("Points", pts);
        JsonObject cards = new JsonObject();
        for (String k : new String[]{"Cards", "Transactions", "Redeemed"}) cards.add(k, new JsonArray());
        mem.add("GiftCards", cards);
        mem.add("Tickets", new JsonObject());
        members.add(mem);
        return mem;
    }

    private static JsonObject brief(JsonObject mem) {
        JsonObject pr = mem.getAsJsonObject("Profile");
        return obj("CustomerNumber", s(mem, "CustomerNumber"), "EmailAddress", s(pr, "Email"), "GenderCode", s(pr, "GenderCode"),
                "MobileNumber", s(mem, "MobileNumber"), "NRIC", s(mem, "CountryCode") + s(mem, "MobileNumber"),
                "Name", (String.valueOf(s(pr, "FirstName")) + " " + String.valueOf(s(pr, "LastName"))).trim());
    }

    private static JsonObject vehicles(JsonObject mem) {
        JsonObject res = new JsonObject();
        res.addProperty("success", true);
        res.addProperty("status", 200);
        res.add("data", named("vehicle_ius", mem.get("VehicleIus")));
        return res;
    }

    // ---- vouchers ----

    /** {merchant, voucher template} for a voucher code, or {null, null}. */
    private JsonObject[] template(String code) {
        for (JsonElement e : data.getAsJsonArray("Merchants")) {
            for (JsonElement v : e.getAsJsonObject().getAsJsonArray("Vouchers")) {
                if (s(v.getAsJsonObject(), "Code").equals(code)) return new JsonObject[]{e.getAsJsonObject(), v.getAsJsonObject()};
            }
        }
        return new JsonObject[2];
    }

    /** Puts a new voucher of the given template into the member's wallet. */
    private JsonObject issue(JsonObject mem, String code, String location) {
        JsonObject[] mt = template(code);
        if (mt[1] == null) throw new ApiError(404, 404, "Unknown voucher " + code);
        JsonObject t = mt[1], validity = t.getAsJsonObject("Validity");
        int id = ++seq;
        String number = s(t, "Prefix") + String.format("%0" + t.get("PadLength").getAsInt() + "d", id);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(8));
        OffsetDateTime expiry = "Month".equalsIgnoreCase(s(validity, "Type"))
                ? now.plusMonths(validity.get("TimeUnit").getAsInt()) : now.plusDays(validity.get("TimeUnit").getAsInt());
        JsonObject v = obj("VoucherCode", code, "VoucherName", s(t, "Name"), "VoucherNumber", number, "SerialNumber", number,
                "QRCode", "QR" + number, "Type", s(t, "Type"), "LogoUrl", s(t, "LogoUrl"), "Background", s(t, "Background"),
                "Description", s(t, "Description"), "TNC", s(t, "TNC"), "Currency", s(t, "Currency"),
                "ExpiryDate", expiry.format(ISO), "IssueDateTime", now.format(ISO), "IssueLocationCode", location);
        v.addProperty("Id", id);
        v.addProperty("Denomination", t.get("Denomination").getAsFloat());
        v.addProperty("OutletCount", Integer.parseInt(s(t, "OutletCount")));
        JsonArray groups = new JsonArray();
        groups.add(s(mt[0], "Code"));
        v.add("GroupCodes", groups);
        mem.getAsJsonArray("Wallet").add(v);
        return v;
    }

    private static boolean used(JsonObject v) {
        return v.has("UtilizeDateTime");
    }

    private static boolean expired(JsonObject v) {
        return !used(v) && OffsetDateTime.parse(s(v, "ExpiryDate"), ISO).isBefore(OffsetDateTime.now());
    }

    /** The member's usable voucher whose field equals value, or null. */
    private static JsonObject voucher(JsonObject mem, String field, String value) {
        for (JsonElement e : mem.getAsJsonArray("Wallet")) {
            JsonObject v = e.getAsJsonObject();
            if (s(v, field) != null && s(v, field).equals(value) && !used(v) && !expired(v)) return v;
        }
        return null;
    }

    private JsonObject group(JsonObject merchant, Map<String, String> q) {
        JsonObject g = new JsonObject();
        for (String k : new String[]{"Id", "Code", "Name", "LogoUrl", "Background"}) g.add(k, merchant.get(k));
        g.addProperty("Distance", distance(q, merchant.get("Latitude").getAsDouble(), merchant.get("Longitude").getAsDouble()));
        return g;
    }

    private JsonObject wallet(JsonObject mem, Map<String, String> q) {
        Map<String, JsonObject> all = new LinkedHashMap<>(), carGroups = new LinkedHashMap<>();
        JsonArray unique = new JsonArray(), nearby = new JsonArray(), carpark = new JsonArray(), expiredIds = new JsonArray(), usedIds = new JsonArray();
        int count = 0, value = 0;
        for (JsonElement e : mem.getAsJsonArray("Wallet")) {
            JsonObject v = e.getAsJsonObject();
            unique.add(v);
            if (used(v)) {
                usedIds.add(v.get("Id"));
            } else if (expired(v)) {
                expiredIds.add(v.get("Id"));
            } else {
                count++;
                value += v.get("Denomination").getAsInt();
                JsonObject merchant = template(s(v, "VoucherCode"))[0];
                JsonObject g = addToGroup(all, merchant, v, q);
                if ("CarPark".equalsIgnoreCase(s(v, "Type"))) {
                    carpark.add(v.get("Id"));
                    addToGroup(carGroups, merchant, v, q);
                } else if (g.get("Distance").getAsDouble() <= NEARBY_KM) {
                    nearby.add(v.get("Id"));
                }
            }
        }
        JsonObject d = new JsonObject();
        d.add("AllVouchers", sortByDistance(toArray(all), "Distance"));
        d.add("CarParkVoucherGrps", sortByDistance(toArray(carGroups), "Distance"));
        d.add("UniqueVouchers", unique);
        d.add("NearbyVouchers", nearby);
        d.add("CarParkVouchers", carpark);
        d.add("ExpiredVouchers", expiredIds);
        d.add("UsedVouchers", usedIds);
        d.add("ExternalVouchers", mem.get("ExternalVouchers"));
        d.addProperty("Latitude", q.getOrDefault("lat", "0"));
        d.addProperty("Longitude", q.getOrDefault("lon", "0"));
        d.addProperty("MemberVoucherCount", count);
        d.addProperty("MemberVoucherValue", value);
        return d;
    }

    private JsonObject addToGroup(Map<String, JsonObject> groups, JsonObject merchant, JsonObject v, Map<String, String> q) {
        JsonObject g = groups.get(s(merchant, "Code"));
        if (g == null) {
            g = group(merchant, q);
            g.remove("Id");
            g.addProperty("VoucherCount", 0);
            g.addProperty("VouchersValue", 0);
            g.add("Vouchers", new JsonArray());
            groups.put(s(merchant, "Code"), g);
        }
        g.addProperty("VoucherCount", g.get("VoucherCount").getAsInt() + 1);
        g.addProperty("VouchersValue", g.get("VouchersValue").getAsInt() + v.get("Denomination").getAsInt());
        g.getAsJsonArray("Vouchers").add(v.get("Id"));
        return g;
    }

    private JsonObject gift(JsonObject sender, JsonObject r) {
        JsonObject receiver = find(s(r, "TransferTo"));
        if (receiver == null) throw new ApiError(404, 404, "Receiver is not a member");
        List<JsonObject> moving = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("Vouchers")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject v = voucher(sender, "QRCode", s(t, "QRCode"));
            if (v == null) v = voucher(sender, "SerialNumber", s(t, "sn"));
            if (v == null || moving.contains(v)) throw new ApiError(400, 400, "Voucher " + s(t, "sn") + " is not available");
            moving.add(v);
        }
        JsonArray sent = new JsonArray(), items = r.getAsJsonArray("Vouchers");
        for (int i = 0; i < moving.size(); i++) {
            JsonObject v = moving.get(i);
            sender.getAsJsonArray("Wallet").remove(v);
            v.addProperty("TransferLocationCode", s(items.get(i).getAsJsonObject(), "LocationCode"));
            receiver.getAsJsonArray("Wallet").add(v);
            sent.add(v);
        }
        JsonObject gcm = obj("f", s(r, "FullName"), "m", s(r, "Message"), "ProfileUrl", s(r, "ProfileUrl"));
        gcm.add("tid", r.get("TemplateId"));
        gcm.add("vouchers", sent);
        JsonObject msg = new JsonObject();
        msg.add("GCMData", gcm);
        msg.add("GCMNotification", obj("title", "You received a gift", "body", s(r, "FullName") + " sent you " + sent.size() + " voucher(s)", "icon", "ic_gift"));
        msg.addProperty("SendDateTime", now());
        receiver.getAsJsonArray("Messages").add(msg);
        return obj("Message", sent.size() + " voucher(s) sent", "TransferTo", s(receiver, "MemberNumber"));
    }

    // ---- payments ----

    private JsonObject createPayment(HttpExchange ex, String kind, JsonObject r) {
        JsonObject mem = self(ex, s(r, "CustomerNumber"));
        double amount = 0;
        String currency = "SGD";
        for (JsonElement e : r.getAsJsonArray("Vouchers")) {
            JsonObject item = e.getAsJsonObject(), t = template(s(item, "VoucherCode"))[1];
            if (t == null) throw new ApiError(404, 404, "Unknown voucher " + s(item, "VoucherCode"));
            int qty = item.get("Quantity").getAsInt();
            if (qty <= 0) throw new ApiError(400, 400, "Invalid quantity");
            if (t.get("Stock").getAsInt() < qty) throw new ApiError(400, 4001, "The voucher " + s(t, "Name") + " is fully issued");
            amount += qty * t.get("ChargeToConsumer").getAsDouble();
            currency = s(t, "Currency");
        }
        String ref = "REF" + (++seq), amt = String.format("%.2f", amount), base = "http://" + host(ex) + "/v1/" + kind;
        JsonObject pay = obj("RefNo", ref, "Kind", kind, "CustomerNumber", s(mem, "CustomerNumber"), "Amount", amt, "Currency", currency);
        pay.add("Vouchers", r.getAsJsonArray("Vouchers"));
        pay.addProperty("IsSuccessful", false);
        pay.addProperty("IsCancelled", false);
        payments.put(ref, pay);
        JsonObject cfg = data.getAsJsonObject("Payment");
        return obj("MerchantId", s(cfg, "MerchantId"), "RefNo", ref, "ReturnUrl", base + "/return", "StatusUrl", base + "/notify",
                "Signature", sha256(s(cfg, "MerchantId") + ref + amt + currency), "Version", s(cfg, "Version"));
    }

    // ---- points ----

    private JsonObject redemption() {
        return data.getAsJsonObject("Redemption");
    }

    private double ratio() {
        return redemption().get("PointCurrencyRatio").getAsDouble();
    }

    /** The member's open ticket for "carpark_..." or "evoucher_..." (checked against ticketNumber when given). */
    private JsonObject ticket(JsonObject mem, String endpoint, String ticketNumber) {
        JsonObject t = mem.getAsJsonObject("Tickets").getAsJsonObject(endpoint.substring(0, endpoint.indexOf('_')));
        if (t == null || (ticketNumber != null && !ticketNumber.equals(s(t, "TicketNumber")))) throw new ApiError(404, 404, "No ticket to pay");
        return t;
    }

    private JsonObject conversion(JsonObject mem, JsonObject t) {
        JsonObject d = t.deepCopy();
        int byAmount = (int) Math.ceil(t.get("PayableAmount").getAsDouble() / ratio() - 1e-9);
        d.addProperty("PointCurrencyRatio", ratio());
        d.addProperty("MaxRedemptionPoints", Math.min(redemption().get("MaxRedemptionPoints").getAsInt(), byAmount));
        d.add("Step", redemption().get("Step"));
        d.add("PointBalance", mem.getAsJsonObject("Points").get("TotalPoints"));
        return d;
    }

    private JsonObject redeem(JsonObject mem, JsonObject t, Map<String, String> f) {
        JsonObject pts = mem.getAsJsonObject("Points"), d = conversion(mem, t);
        int points = Integer.parseInt(f.getOrDefault("BalancePoints", "0")), balance = pts.get("TotalPoints").getAsInt();
        if (points <= 0) throw new ApiError(400, 400, "Choose the points to use");
        if (points > balance) throw new ApiError(400, 400, "Not enough points");
        if (points > d.get("MaxRedemptionPoints").getAsInt()) throw new ApiError(400, 400, "Too many points for this ticket");
        double amount = Math.round(points * ratio() * 100) / 100.0;
        pts.addProperty("TotalPoints", balance - points);
        t.addProperty("PayableAmount", Math.max(0, Math.round((t.get("PayableAmount").getAsDouble() - amount) * 100) / 100.0));
        String location = f.get("LocationCode"), mall = null;
        for (JsonElement e : redemption().getAsJsonArray("Locations")) {
            if (s(e.getAsJsonObject(), "LocationCode").equals(location)) mall = s(e.getAsJsonObject(), "Mall");
        }
        JsonObject trx = obj("Description", "Ticket " + s(t, "TicketNumber"), "Mall", mall, "Location", location);
        trx.addProperty("Date", System.currentTimeMillis() / 1000);
        trx.addProperty("Points", points);
        trx.addProperty("Amount", amount);
        pts.getAsJsonArray("Redeemed").add(trx);
        d = conversion(mem, t);
        d.addProperty("RedeemedPoints", points);
        d.addProperty("RedeemedAmount", amount);
        return d;
    }

    // ---- helpers ----

    private String storeImage(HttpExchange ex, String kind, String base64) {
        String key = kind + "-" + (++seq) + ".jpg";
        images.put(key, Base64.getMimeDecoder().decode(base64));
        return "http://" + host(ex) + "/v1/images/" + key;
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestURI().getHost();
        return h != null ? h : ex.getRequestHeaders().getFirst("Host");
    }

    private static double distance(Map<String, String> q, double lat, double lon) {
        double la = Math.toRadians(Double.parseDouble(q.getOrDefault("lat", "0"))), lo = Math.toRadians(Double.parseDouble(q.getOrDefault("lon", "0")));
        double dLat = Math.toRadians(lat) - la, dLon = Math.toRadians(lon) - lo;
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) * 100) / 100.0;
    }

    private static JsonArray sortByDistance(JsonArray a, String key) {
        List<JsonElement> l = new ArrayList<>();
        a.forEach(l::add);
        l.sort((x, y) -> Double.compare(x.getAsJsonObject().get(key).getAsDouble(), y.getAsJsonObject().get(key).getAsDouble()));
        JsonArray out = new JsonArray();
        l.forEach(out::add);
        return out;
    }

    private static JsonArray toArray(Map<String, JsonObject> m) {
        JsonArray a = new JsonArray();
        m.values().forEach(a::add);
        return a;
    }

    private static JsonArray newestFirst(JsonArray a) {
        JsonArray out = new JsonArray();
        for (int i = a.size() - 1; i >= 0; i--) out.add(a.get(i));
        return out;
    }

    private static JsonObject named(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject wrap(JsonObject d) {
        return named("data", d);
    }

    private static JsonObject envelope(JsonObject d) {
        JsonObject o = wrap(d);
        o.addProperty("success", true);
        o.addProperty("status", 200);
        return o;
    }

    /** An object of string properties from key, value pairs; null values are left out. */
    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject json(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.trim().startsWith("{")) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private String code6() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).format(ISO);
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
