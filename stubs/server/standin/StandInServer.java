// Stand-in for the district API server (not available): a small working server on the JDK's
// com.sun.net.httpserver. It answers every PLUtil.Resource route under /api/v1 on each district's
// virtual host, the school search on api.service.example, the Google geocoding URL, the SAML page
// and static files, from the data in stubs/server/data.json. Updates are kept in memory.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final String[] ADDRESS_TYPES = {"PhoneNumber", "SMSPhoneNumber", "EmailAddress", "Address"};
  private static final String[] ADDRESS_GROUPS = {"Phone Numbers", "Text Messages (SMS)", "Email Addresses", "Addresses"};
  private static final int OTP_ATTEMPTS = 5;
  private static final int OTP_SECONDS = 600;

  private static StandInServer instance;

  // State, rebuilt by reset().
  private static Map<String, Object> root;
  private static File dataFile;
  private static long nextAddressId;
  private static final Map<String, String[]> tokens = new HashMap<>();           // token -> {vh, accountID}
  private static final Map<String, Pending> passcodes = new HashMap<>();         // vh|personId -> pending code
  private static final Map<Integer, int[]> adCounts = new HashMap<>();           // ad id -> impressions, taps, conversions
  private static final Map<String, Map<String, Map<String, Object>>> triggersByDevice = new LinkedHashMap<>();
  private static final Map<String, Map<String, Map<String, Object>>> triggersByAccount = new HashMap<>();
  private static final Map<String, String> deviceTokens = new LinkedHashMap<>(); // device token -> vh|accountID
  private static final Map<String, byte[]> pictures = new HashMap<>();           // path -> bytes
  private static final List<String> requests = new ArrayList<>();
  private static final List<Headers> requestHeaders = new ArrayList<>();  // headers of each request
  private static String lastPasscode;

  private final HttpServer http;
  private final HttpsServer https;
  private final ExecutorService executor;

  private static final class Pending {
    String code, token;
    int personId, attempted;
    long expires;
  }

  // ---------------------------------------------------------------- lifecycle and test accessors

  /**
   * Starts the server on ports 80 and 443 of 127.0.0.1, or of the loopback address that the
   * standin.address property names (once; later calls return the running one).
   */
  public static StandInServer start() {
    return start(80, 443);
  }

  /** Starts on the given ports; an https port of 0 or less, or no keystore, serves http only. */
  public static synchronized StandInServer start(int httpPort, int httpsPort) {
    if (instance == null) {
      try {
        reset();
        instance = new StandInServer(httpPort, httpsPort);
      } catch (Exception e) {
        throw new IllegalStateException("stand-in server failed to start: " + e, e);
      }
    }
    return instance;
  }

  public static synchronized void stop() {
    if (instance != null) {
      instance.http.stop(0);
      if (instance.https != null) instance.https.stop(0);
      instance.executor.shutdownNow();
      instance = null;
    }
  }

  /** Reloads data.json and forgets every update, token, passcode, counter and request. */
  public static synchronized void reset() {
    dataFile = new File(System.getProperty("standin.data", "stubs/server/data.json"));
    try {
      String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
      Matcher m = Pattern.compile("\\{today([+-]\\d+)?\\}").matcher(text);
      StringBuffer sb = new StringBuffer();
      while (m.find()) {
        long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
        m.appendReplacement(sb, LocalDate.now().plusDays(days).toString());
      }
      m.appendTail(sb);
      root = M(Json.parse(sb.toString()));
    } catch (IOException e) {
      throw new IllegalStateException("cannot read " + dataFile.getAbsolutePath(), e);
    }
    nextAddressId = 70000;
    for (Map<String, Object> d : maps(root.get("districts"))) {
      for (Map<String, Object> a : maps(d.get("accounts"))) {
        for (Map<String, Object> addr : maps(a.get("deliveryAddresses"))) nextAddressId = Math.max(nextAddressId, I(addr.get("id")) + 1);
      }
    }
    for (Map<?, ?> m : Arrays.asList(tokens, passcodes, adCounts, triggersByDevice, triggersByAccount, deviceTokens, pictures)) m.clear();
    requests.clear();
    requestHeaders.clear();
    lastPasscode = null;
  }

  /** {impressions, taps, conversions} recorded for an ad. */
  public static synchronized int[] adCounts(int adId) {
    int[] c = adCounts.get(adId);
    return c == null ? new int[3] : c.clone();
  }

  /** Alert triggers stored through ALERT_TRIGGERS_PUT for a device token, by alert type. */
  public static synchronized Map<String, Map<String, Object>> alertTriggers(String deviceToken) {
    Map<String, Map<String, Object>> t = triggersByDevice.get(deviceToken);
    return t == null ? new LinkedHashMap<String, Map<String, Object>>() : Json.copy(t);
  }

  /** Device tokens registered (by ALERT_TRIGGERS_PUT) and not deleted. */
  public static synchronized Set<String> deviceTokens() {
    return new LinkedHashSet<>(deviceTokens.keySet());
  }

  /** The last one-time passcode issued by PASSCODE_LOGIN. */
  public static synchronized String lastPasscode() {
    return lastPasscode;
  }

  /** Makes every pending passcode expired. */
  public static synchronized void expirePasscodes() {
    for (Pending p : passcodes.values()) p.expires = 0;
  }

  /** Signs an account in without its password: a valid AUTH_TOKEN for that district. */
  public static synchronized String tokenFor(String virtualHost, int accountId) {
    return issueToken(virtualHost, accountId);
  }

  /** A copy of an account's stored record (addresses, password, delivery prefs ...). */
  public static synchronized Map<String, Object> account(String virtualHost, int accountId) {
    Map<String, Object> d = district(virtualHost);
    return d == null ? null : Json.copy(acct(d, accountId));
  }

  /** Takes a class off an account's records, as when a student leaves it. */
  public static synchronized void dropClass(String virtualHost, int accountId, int classId) {
    List<Object> classes = L(acct(district(virtualHost), accountId).get("classes"));
    classes.remove(byId(classes, "classID", classId));
  }

  /** "METHOD host path?query" of every request since the last reset. */
  public static synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  /** The value of a request header (null where absent) in every request since the last reset. */
  public static synchronized List<String> headers(String name) {
    List<String> out = new ArrayList<>();
    for (Headers h : requestHeaders) out.add(h.getFirst(name));
    return out;
  }

  public static void main(String[] args) throws Exception {
    int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
    int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
    start(httpPort, httpsPort);
    System.out.println("stand-in server on 127.0.0.1 http " + httpPort + ", https " + httpsPort + ", data " + dataFile);
    Thread.currentThread().join();
  }

  private StandInServer(int httpPort, int httpsPort) throws Exception {
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "standin-server");
      t.setDaemon(true);
      return t;
    });
    InetAddress lo = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
    http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
    http.createContext("/", ex -> handle(ex, "http"));
    http.setExecutor(executor);
    File ks = new File(System.getProperty("standin.keystore",
        new File(dataFile.getAbsoluteFile().getParentFile().getParentFile(), "keystore.p12").getPath()));
    if (httpsPort > 0 && ks.isFile()) {
      char[] pass = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(ks)) {
        store.load(in, pass);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, pass);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl));
      https.createContext("/", ex -> handle(ex, "https"));
      https.setExecutor(executor);
      https.start();
    } else {
      https = null;
    }
    http.start();
  }

  // ---------------------------------------------------------------- request plumbing

  private static final class Req {
    String method, host, hostHeader, scheme, path, contentType;
    byte[] body;
    Headers headers;
    Map<String, String> params = new LinkedHashMap<>();
    Map<String, Object> d;
    String[] g = new String[0];
    boolean pathMatched;

    String p(String k) { return params.get(k); }

    boolean flag(String k) {
      String v = params.get(k);
      return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    int g(int n) { return Integer.parseInt(g[n]); }

    /** Does the API path match (setting the groups), with this method? */
    boolean is(String m, String api, String regex) {
      Matcher mt = Pattern.compile(regex).matcher(api);
      if (!mt.matches()) return false;
      pathMatched = true;
      if (!method.equals(m)) return false;
      g = new String[mt.groupCount() + 1];
      for (int k = 0; k <= mt.groupCount(); k++) g[k] = mt.group(k);
      return true;
    }
  }

  private static final class Resp {
    final int status;
    final String type;
    final byte[] body;

    Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
  }

  private static Resp json(int status, Object o) {
    return new Resp(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
  }

  private static Resp text(int status, String type, String s) { return new Resp(status, type, s.getBytes(StandardCharsets.UTF_8)); }

  private static Resp fail(int status, String msg) { return json(status, o("error", list(o("msg", msg)))); }

  private static Resp notFound() { return fail(404, "Not found"); }

  private static Resp needSignIn() { return fail(401, "Sign-in required"); }

  private void handle(HttpExchange ex, String scheme) {
    try {
      Req r = new Req();
      r.method = ex.getRequestMethod().toUpperCase();
      r.scheme = scheme;
      r.headers = ex.getRequestHeaders();
      r.hostHeader = r.headers.getFirst("Host") == null ? "" : r.headers.getFirst("Host");
      r.host = r.hostHeader.toLowerCase().replaceAll(":\\d+$", "");
      r.path = ex.getRequestURI().getPath();
      r.contentType = r.headers.getFirst("Content-Type") == null ? "" : r.headers.getFirst("Content-Type");
      try (InputStream in = ex.getRequestBody()) {
        r.body = in.readAllBytes();
      }
      String query = ex.getRequestURI().getRawQuery();
      parseForm(query, r.params);
      if (r.contentType.startsWith("application/x-www-form-urlencoded")) parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
      Resp resp;
      synchronized (StandInServer.class) {
        requests.add(r.method + " " + r.host + " " + r.path + (query == null ? "" : "?" + query));
        requestHeaders.add(r.headers);
        resp = dispatch(r);
      }
      if (Boolean.getBoolean("standin.log")) {
        System.err.println("[standin] " + r.method + " " + scheme + "://" + r.hostHeader + ex.getRequestURI() + " -> " + resp.status);
      }
      ex.getResponseHeaders().set("Content-Type", resp.type);
      boolean noBody = r.method.equals("HEAD") || resp.body.length == 0;
      ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
      if (!noBody) {
        try (OutputStream out = ex.getResponseBody()) {
          out.write(resp.body);
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
      try {
        byte[] b = ("server error: " + t).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(500, b.length);
        ex.getResponseBody().write(b);
      } catch (IOException ignored) {
        // headers were already sent
      }
    } finally {
      ex.close();
    }
  }

  private static void parseForm(String s, Map<String, String> into) {
    if (s == null || s.isEmpty()) return;
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
  }

  private static Resp dispatch(Req r) {
    if (r.path.equals("/api/v1/schools/search") && r.method.equals("GET")) return schoolSearch(r);
    if (r.host.equals("maps.googleapis.com")) return r.path.equals("/maps/api/geocode/json") ? geocode(r) : notFound();
    r.d = district(r.host);
    if (r.d == null) return fail(404, "Unknown host " + r.host);
    if (r.path.startsWith("/api/v1/")) return api(r, r.path.substring("/api/v1".length()));
    if (r.path.equals("/main/login/saml")) return saml(r);
    if (r.path.startsWith("/files/") || r.path.startsWith("/images/") || r.path.startsWith("/pages/")) return staticFile(r);
    if (r.path.equals("/reach/api/unreadcount")) return unreadCount(r);
    return notFound();
  }

  private static Resp api(Req r, String p) {
    if (r.is("GET", p, "/deprecated")) return deprecated(r);
    if (r.is("GET", p, "/schoolinfo")) return schoolInfo(r);
    if (r.is("GET", p, "/login")) return login(r);
    if (r.is("POST", p, "/login/facebook")) return fail(401, "Facebook sign-in could not be verified for this district.");
    if (r.is("POST", p, "/passcode")) return passcodeLogin(r);
    if (r.is("POST", p, "/passcode/verify")) return verifyOtp(r);
    if (r.is("GET", p, "/accounts/(\\d+)")) return account(r);
    if (r.is("PUT", p, "/accounts/(\\d+)")) return accountUpdate(r);
    if (r.is("GET", p, "/accounts")) return accounts(r);
    if (r.is("GET", p, "/accounts/search")) return accountsSearch(r);
    if (r.is("GET", p, "/accounts/(\\d+)/classes")) return classes(r);
    if (r.is("GET", p, "/accounts/(\\d+)/classes/(\\d+)")) return oneClass(r);
    if (r.is("GET", p, "/accounts/(\\d+)/assignments")) return assignments(r);
    if (r.is("GET", p, "/accounts/(\\d+)/attendance")) return attendance(r);
    if (r.is("GET", p, "/accounts/(\\d+)/library")) return library(r);
    if (r.is("POST", p, "/accounts/(\\d+)/addresses")) return saveAddress(r, false);
    if (r.is("PUT", p, "/accounts/(\\d+)/addresses/(\\d+)")) return saveAddress(r, true);
    if (r.is("DELETE", p, "/accounts/(\\d+)/addresses/(\\d+)")) return deleteAddress(r);
    if (r.is("POST", p, "/accounts/(\\d+)/picture")) return pictureUpdate(r);
    if (r.is("DELETE", p, "/accounts/(\\d+)/picture")) return pictureDelete(r);
    if (r.is("GET", p, "/deliveryprefs")) return deliveryPrefs(r);
    if (r.is("PUT", p, "/deliveryprefs")) return deliveryPrefsUpdate(r);
    if (r.is("GET", p, "/standardsgrades/ratings")) return ratings(r);
    if (r.is("GET", p, "/schools")) return schools(r);
    if (r.is("GET", p, "/schools/map")) return orgMap(r);
    if (r.is("GET", p, "/businesses/(\\d+)")) return business(r);
    if (r.is("GET", p, "/directories/(\\d+)")) return directory(r);
    if (r.is("GET", p, "/calendars")) return calendars(r);
    if (r.is("GET", p, "/advertisements")) return ads(r);
    if (r.is("PUT", p, "/advertisements/(\\d+)")) return adTrack(r);
    if (r.is("GET", p, "/alerttriggers")) return alertTriggersGet(r);
    if (r.is("PUT", p, "/alerttriggers")) return alertTriggersPut(r);
    if (r.is("DELETE", p, "/devicetokens")) return deviceTokenDelete(r);
    if (r.is("GET", p, "/homescreen")) return homeScreen(r);
    if (r.is("GET", p, "/sociability/accounts")) return viewer(r) == null ? needSignIn() : json(200, o("accounts", list(), "counts", o()));
    if (r.is("GET", p, "/schoolwires/(alertdomains|appinstances|editabledomains)")) {
      return viewer(r) == null ? needSignIn() : json(200, o(r.g[1].equals("appinstances") ? "instances" : "domains", list()));
    }
    return r.pathMatched ? fail(405, "Method not allowed") : notFound();
  }

  // ---------------------------------------------------------------- data helpers

  @SuppressWarnings("unchecked")
  private static Map<String, Object> M(Object o) {
    return o instanceof Map ? (Map<String, Object>) o : null;
  }

  @SuppressWarnings("unchecked")
  private static List<Object> L(Object o) {
    return o instanceof List ? (List<Object>) o : new ArrayList<>();
  }

  private static List<Map<String, Object>> maps(Object o) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Object x : L(o)) {
      if (x instanceof Map) out.add(M(x));
    }
    return out;
  }

  private static String S(Map<String, Object> m, String k) {
    Object v = m == null ? null : m.get(k);
    return v == null ? "" : v.toString();
  }

  private static int I(Object v) {
    if (v instanceof Number) return ((Number) v).intValue();
    try {
      return v == null ? 0 : Integer.parseInt(v.toString().trim());
    } catch (NumberFormatException e) { return 0; }
  }

  private static double D(Object v) {
    try {
      return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v));
    } catch (NumberFormatException e) { return 0; }
  }

  private static boolean B(Map<String, Object> m, String k, boolean def) {
    Object v = m == null ? null : m.get(k);
    return v instanceof Boolean ? (Boolean) v : def;
  }

  private static Map<String, Object> o(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
    return m;
  }

  private static List<Object> list(Object... items) {
    return new ArrayList<>(Arrays.asList(items));
  }

  /** Integers from a JSON array text ("[3, 4]") or a comma list. */
  private static List<Integer> ints(String text) {
    List<Integer> out = new ArrayList<>();
    Object parsed = Json.tryParse(text);
    List<Object> items = parsed instanceof List ? L(parsed) : text == null ? list() : list((Object[]) text.split(","));
    for (Object x : items) {
      if (I(x) != 0) out.add(I(x));
    }
    return out;
  }

  private static List<Integer> intList(Object o) {
    List<Integer> out = new ArrayList<>();
    for (Object x : L(o)) out.add(I(x));
    return out;
  }

  private static Map<String, Object> district(String vh) {
    for (Map<String, Object> d : maps(root.get("districts"))) {
      if (S(d, "virtualHost").equalsIgnoreCase(vh)) return d;
    }
    return null;
  }

  private static Map<String, Object> byId(Object items, String key, int id) {
    for (Map<String, Object> m : maps(items)) {
      if (I(m.get(key)) == id) return m;
    }
    return null;
  }

  private static Map<String, Object> acct(Map<String, Object> d, int id) {
    return byId(d.get("accounts"), "id", id);
  }

  private static Map<String, Object> org(Map<String, Object> d, int id) {
    return byId(d.get("orgs"), "id", id);
  }

  private static String digits(String s) {
    String n = s == null ? "" : s.replaceAll("\\D", "");
    return n.length() == 11 && n.startsWith("1") ? n.substring(1) : n;
  }

  private static LocalDateTime when(String s) {
    try {
      return s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s, DATE_TIME);
    } catch (RuntimeException e) { return null; }
  }

  private static String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }

  private static String issueToken(String vh, int accountId) {
    String t = randomHex(16);
    tokens.put(t, new String[] {vh.toLowerCase(), String.valueOf(accountId)});
    return t;
  }

  /** The signed-in account for AUTH_TOKEN (or an Authorization cookie) on this district, or null. */
  private static Map<String, Object> viewer(Req r) {
    String t = r.headers.getFirst("AUTH_TOKEN");
    String cookie = r.headers.getFirst("Cookie");
    if ((t == null || !tokens.containsKey(t)) && cookie != null) {
      Matcher m = Pattern.compile("Authorization=([^;]+)").matcher(cookie);
      t = m.find() ? m.group(1).trim() : t;
    }
    String[] s = t == null ? null : tokens.get(t);
    return s == null || !s[0].equals(S(r.d, "virtualHost").toLowerCase()) ? null : acct(r.d, I(s[1]));
  }

  private static List<String> roleTypes(Map<String, Object> d, Map<String, Object> a) {
    List<String> out = new ArrayList<>();
    for (int id : intList(a.get("roleIDs"))) {
      String t = S(byId(d.get("roles"), "id", id), "type");
      if (!t.isEmpty() && !out.contains(t)) out.add(t);
    }
    return out;
  }

  private static boolean isStaff(Map<String, Object> d, Map<String, Object> a) {
    List<String> t = roleTypes(d, a);
    return t.contains("STAFF") || t.contains("ADMIN");
  }

  private static String orgName(Map<String, Object> d, Map<String, Object> a) {
    List<Integer> ids = intList(a.get("orgIDs"));
    return ids.isEmpty() ? "" : S(org(d, ids.get(0)), "name");
  }

  /** Self, or a relation the viewer may view. */
  private static boolean mayView(Map<String, Object> viewer, Map<String, Object> target) {
    if (viewer == target) return true;
    Map<String, Object> rel = M(viewer.get("relationships"));
    for (String k : rel == null ? Collections.<String>emptySet() : rel.keySet()) {
      for (Map<String, Object> x : maps(rel.get(k))) {
        if (I(x.get("id")) == I(target.get("id")) && B(x, "canViewAccount", false)) return true;
      }
    }
    return false;
  }

  /** The account in the URL if the signed-in viewer may see it, else the error to send. */
  private static Object viewable(Req r, String capability) {
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    Map<String, Object> a = acct(r.d, r.g(1));
    if (a == null) return fail(404, "No account " + r.g[1]);
    if (!mayView(v, a)) return fail(403, "You may not view this account");
    if (capability != null && !B(a, capability, false)) return fail(403, "Not available for this account");
    return a;
  }

  /** The account in the URL if it is the viewer's own and the viewer holds the permission. */
  private static Object own(Req r, String permission) {
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    if (I(v.get("id")) != r.g(1)) return fail(403, "Only your own account can be changed");
    if (permission != null && !L(v.get("permissions")).contains(permission)) return fail(403, "You do not have permission to do this");
    return v;
  }

  // ---------------------------------------------------------------- start, sign-in, passcodes

  private static Resp deprecated(Req r) {
    String build = r.p("build") != null ? r.p("build") : r.headers.getFirst("APP_BUILD");
    boolean old = build != null && build.matches("\\d+") && Long.parseLong(build) < I(r.d.get("minBuild"));
    return text(200, "text/plain; charset=utf-8", String.valueOf(old));
  }

  private static Resp schoolInfo(Req r) {
    Map<String, Object> s = M(r.d.get("settings"));
    if (s == null) return fail(500, "The district's settings could not be loaded");
    Map<String, Object> out = Json.copy(s);
    out.put("orgID", r.d.get("loginOrgID"));
    out.put("timezone", S(r.d, "timezoneID"));
    return json(200, out);
  }

  private static Map<String, Object> loginJson(Req r, Map<String, Object> a, String token) {
    Map<String, Object> perms = o();
    for (Object p : L(a.get("permissions"))) perms.put(p.toString(), true);
    Map<String, Object> j = o("accountID", a.get("id"), "id", a.get("id"), "name", a.get("name"), "username", S(a, "username"),
        "roleTypes", roleTypes(r.d, a), "permissions", perms, "canLoginToCommunityApp", B(a, "canLoginToCommunityApp", true),
        "reachUrl", r.scheme + "://" + r.hostHeader + "/reach/", "orgID", r.d.get("loginOrgID"),
        "orgName", S(M(r.d.get("settings")), "orgName"));
    if (token != null) j.put("token", token);
    return j;
  }

  private static Resp login(Req r) {
    String auth = r.headers.getFirst("Authorization");
    if (auth != null && auth.startsWith("Basic ")) {
      String creds;
      try {
        creds = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        return fail(401, "Invalid username or password");
      }
      int colon = creds.indexOf(':');
      String user = colon < 0 ? creds : creds.substring(0, colon);
      String pass = colon < 0 ? "" : creds.substring(colon + 1);
      for (Map<String, Object> a : maps(r.d.get("accounts"))) {
        boolean named = !S(a, "password").isEmpty() && (S(a, "username").equalsIgnoreCase(user) || S(a, "email").equalsIgnoreCase(user));
        if (named && S(a, "password").equals(pass)) {
          String token = r.flag("token") ? issueToken(S(r.d, "virtualHost"), I(a.get("id"))) : null;
          return json(200, loginJson(r, a, token));
        }
      }
      return fail(401, "Invalid username or password");
    }
    Map<String, Object> v = viewer(r);
    return v == null ? needSignIn() : json(200, loginJson(r, v, null));
  }

  private static Resp passcodeLogin(Req r) {
    String id = r.p("loginid") == null ? "" : r.p("loginid").trim();
    if (id.isEmpty()) return fail(400, "loginid is required");
    String type = r.p("logintype") == null ? "" : r.p("logintype");
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> a : maps(r.d.get("accounts"))) {
      if (S(a, "password").isEmpty()) {
        continue; // accounts without a sign-in
      }
      boolean match = false;
      if (type.equals("phone")) {
        match = !digits(id).isEmpty() && digits(S(a, "phone")).equals(digits(id));
        for (Map<String, Object> addr : maps(a.get("deliveryAddresses"))) {
          match |= S(addr, "addressType").contains("PhoneNumber") && digits(S(addr, "phoneNumber")).equals(digits(id));
        }
      } else if (type.equals("email")) {
        match = S(a, "email").equalsIgnoreCase(id);
        for (Map<String, Object> addr : maps(a.get("deliveryAddresses"))) match |= S(addr, "emailAddress").equalsIgnoreCase(id);
      } else {
        match = S(a, "username").equalsIgnoreCase(id) || S(a, "id").equals(id) || S(a, "externalID").equalsIgnoreCase(id);
      }
      if (match) found.add(a);
    }
    Map<String, Object> vr = o("numberOfAccounts", found.size());
    if (found.size() == 1) {
      Map<String, Object> a = found.get(0);
      Pending p = new Pending();
      p.personId = I(a.get("id"));
      p.code = String.format("%06d", RANDOM.nextInt(1000000));
      p.token = "otp-" + randomHex(16);
      p.expires = System.currentTimeMillis() + OTP_SECONDS * 1000L;
      passcodes.put(S(r.d, "virtualHost") + "|" + p.personId, p);
      lastPasscode = p.code;
      String to = type.equals("phone") ? digits(id) : type.equals("email") ? id : S(a, "email");
      String masked = to.contains("@") ? to.charAt(0) + "***" + to.substring(to.indexOf('@')) : "***-***-" + to.substring(Math.max(0, to.length() - 4));
      vr.putAll(o("personId", p.personId, "token", p.token, "expiresIn", OTP_SECONDS, "codeLength", 6,
          "sentTo", masked, "resent", r.flag("resend")));
    }
    return json(200, o("validated_response", vr));
  }

  private static Resp verifyOtp(Req r) {
    String key = S(r.d, "virtualHost") + "|" + I(r.p("personId"));
    Pending p = passcodes.get(key);
    if (p == null && r.flag("reset")) return json(200, o("reset", true)); // nothing left to reset
    if (p == null) return json(200, o("status_code", 410, "message", "No passcode is pending. Request a new one."));
    String auth = r.headers.getFirst("Authorization") == null ? "" : r.headers.getFirst("Authorization").replaceFirst("^Bearer ", "");
    if (!auth.equals(p.token)) return fail(401, "The passcode session token is missing or wrong");
    if (r.flag("reset")) {
      passcodes.remove(key);
      return json(200, o("reset", true));
    }
    if (System.currentTimeMillis() > p.expires || p.attempted >= OTP_ATTEMPTS) {
      passcodes.remove(key);
      return json(200, o("status_code", 410, "attempted", p.attempted, "total_attempt_count", OTP_ATTEMPTS, "message", "The passcode has expired."));
    }
    if (!p.code.equalsIgnoreCase(r.p("otp") == null ? "" : r.p("otp").trim())) {
      p.attempted++;
      return json(200, o("status_code", 401, "attempted", p.attempted, "total_attempt_count", OTP_ATTEMPTS, "message", "Incorrect passcode."));
    }
    passcodes.remove(key);
    Map<String, Object> a = acct(r.d, p.personId);
    boolean can = B(a, "canLoginToCommunityApp", true);
    Map<String, Object> j = can ? loginJson(r, a, issueToken(S(r.d, "virtualHost"), p.personId)) : o("roleTypes", roleTypes(r.d, a));
    j.putAll(o("status_code", 200, "canLoginToCommunityApp", can, "attempted", p.attempted, "total_attempt_count", OTP_ATTEMPTS));
    return json(200, j);
  }

  private static Resp saml(Req r) {
    Map<String, Object> s = M(r.d.get("settings"));
    if (!B(s, "samlEnabledCommunity", false) && !B(s, "samlEnabledAdmin", false)) {
      return text(404, "text/html; charset=utf-8", "<html><head><title>Single sign-on is not enabled</title></head><body></body></html>");
    }
    String user = r.p("username");
    String message = "";
    if (user != null) {
      for (Map<String, Object> a : maps(r.d.get("accounts"))) {
        if (!S(a, "password").isEmpty() && S(a, "username").equalsIgnoreCase(user) && S(a, "password").equals(r.p("password"))) {
          String token = issueToken(S(r.d, "virtualHost"), I(a.get("id")));
          return text(200, "text/html; charset=utf-8", "<html><head><title>authtoken=" + token + "</title></head><body>Signed in.</body></html>");
        }
      }
      message = "<p>Invalid username or password.</p>";
    }
    String label = S(s, "samlSsoLabel").isEmpty() ? "Single Sign-On" : S(s, "samlSsoLabel");
    return text(200, "text/html; charset=utf-8", "<html><head><title>" + label + "</title></head><body>" + message
        + "<form method=\"post\" action=\"/main/login/saml?mobile=true\"><input name=\"username\"><input name=\"password\" type=\"password\">"
        + "<button type=\"submit\">Sign in</button></form></body></html>");
  }

  // ---------------------------------------------------------------- accounts

  private static Map<String, Object> addressJson(Map<String, Object> addr, boolean extra) {
    String type = S(addr, "addressType");
    Map<String, Object> j = o("id", addr.get("id"), "addressType", type, "location", S(addr, "location"), "enable", B(addr, "enable", true),
        "permissions", o("enable", B(addr, "enableAllowed", true), "remove", B(addr, "remove", true)));
    if (type.equals("EmailAddress")) {
      j.put("emailAddress", S(addr, "emailAddress"));
    } else if (type.equals("Address")) {
      for (String k : new String[] {"addressLine1", "addressLine2", "city", "state", "postCode"}) j.put(k, S(addr, k));
      j.put("address", fullAddress(addr));
      if (extra) {
        j.put("latitude", S(addr, "latitude"));
        j.put("longitude", S(addr, "longitude"));
      }
    } else {
      j.put("phoneNumber", S(addr, "phoneNumber"));
    }
    if (extra) j.put("labels", addr.containsKey("labels") ? addr.get("labels") : list());
    return j;
  }

  private static String fullAddress(Map<String, Object> a) {
    String line2 = S(a, "addressLine2").isEmpty() ? "" : " " + S(a, "addressLine2");
    return S(a, "addressLine1") + line2 + ", " + S(a, "city") + ", " + S(a, "state") + " " + S(a, "postCode");
  }

  private static String addressText(Map<String, Object> addr) {
    String v = S(addr, "addressType").equals("EmailAddress") ? S(addr, "emailAddress") : S(addr, "phoneNumber");
    String n = digits(v);
    if (!v.contains("@") && n.length() == 10) v = "(" + n.substring(0, 3) + ") " + n.substring(3, 6) + "-" + n.substring(6);
    return S(addr, "location").isEmpty() ? v : v + " (" + S(addr, "location") + ")";
  }

  /** Events naming the account, and the calendars they belong to. */
  private static Object[] staffEvents(Map<String, Object> d, int id) {
    List<Object> events = new ArrayList<>();
    Map<String, Object> cals = o();
    for (Map<String, Object> c : maps(d.get("calendars"))) {
      for (Map<String, Object> e : maps(c.get("events"))) {
        for (Map<String, Object> x : maps(e.get("accounts"))) {
          if (I(x.get("accountID")) == id) {
            events.add(eventJson(c, e));
            cals.put(S(c, "calendarID"), calendarJson(c));
          }
        }
      }
    }
    return new Object[] {events, cals};
  }

  private static Map<String, Object> accountJson(Req r, Map<String, Object> a, Map<String, Object> viewer) {
    Map<String, Object> d = r.d;
    int id = I(a.get("id"));
    boolean self = viewer == a;
    boolean full = mayView(viewer, a);
    List<Object> orgs = list();
    for (int oid : intList(a.get("orgIDs"))) {
      Map<String, Object> or = org(d, oid);
      orgs.add(o("id", oid, "name", S(or, "name"), "phoneNumber", S(or, "phoneNumber"), "emailAddress", S(or, "emailAddress")));
    }
    Map<String, Object> j = o("id", id, "name", a.get("name"), "title", S(a, "title"), "gradeLevel", S(a, "gradeLevel"),
        "profilePicURL", S(a, "profilePicURL"), "organizations", orgs, "roleTypes", roleTypes(d, a));
    for (String k : new String[] {"canViewAttendance", "canViewAssignments", "canViewClasses", "upcomingAssignmentsEnabled", "missingAssignmentsEnabled"}) {
      j.put(k, full && B(a, k, false));
    }
    j.put("canEditProfilePicture", self && B(a, "canEditProfilePicture", false));
    j.put("canConfigureAlerts", self && B(a, "canConfigureAlerts", false));
    if (isStaff(d, a)) {
      Object[] ev = staffEvents(d, id);
      j.putAll(o("directoryPhone", S(a, "directoryPhone"), "directoryEmail", S(a, "directoryEmail"), "bio", S(a, "bio"),
          "sections", a.containsKey("sections") ? a.get("sections") : list(), "calendarEvents", ev[0], "calendars", ev[1]));
    }
    Map<String, Object> groups = o();
    Map<String, Object> rels = o();
    if (full) {
      if (!S(a, "externalID").isEmpty() && roleTypes(d, a).contains("STUDENT")) j.put("studentIDs", list(S(a, "externalID")));
      j.put("cafeteriaInfo", a.containsKey("cafeteria") ? a.get("cafeteria") : o());
      Map<String, Object> lib = o();
      Map<String, Object> library = M(a.get("library"));
      for (String k : library == null ? Collections.<String>emptySet() : library.keySet()) {
        Map<String, Object> x = M(library.get(k));
        lib.put(k, o("url", S(x, "url"), "balance", S(x, "balance"), "bookCount", L(x.get("books")).size()));
        if (x.containsKey("app")) M(lib.get(k)).put("app", x.get("app"));
      }
      j.put("libraryInfo", lib);
      boolean standards = false;
      for (Map<String, Object> c : maps(a.get("classes"))) standards |= c.containsKey("standards");
      j.put("showStandards", standards);
      j.put("busRoutes", a.containsKey("busRoutes") ? a.get("busRoutes") : list());
      if (a.containsKey("uploadedStudentData")) j.put("uploadedStudentData", a.get("uploadedStudentData"));
      Map<String, Object> rel = M(a.get("relationships"));
      for (String k : rel == null ? Collections.<String>emptySet() : rel.keySet()) {
        List<Object> people = list();
        for (Map<String, Object> x : maps(rel.get(k))) {
          Map<String, Object> other = acct(d, I(x.get("id")));
          people.add(o("id", x.get("id"), "name", S(other, "name"), "thumbnail", S(other, "profilePicURL"), "canViewAccount", B(x, "canViewAccount", false)));
        }
        rels.put(k, people);
      }
    }
    if (self) {
      boolean extra = r.flag("includeDeliveryAddressExtraInfo");
      for (int t = 0; t < ADDRESS_TYPES.length; t++) {
        List<Object> g = list();
        for (Map<String, Object> addr : maps(a.get("deliveryAddresses"))) {
          if (S(addr, "addressType").equals(ADDRESS_TYPES[t])) g.add(addressJson(addr, extra));
        }
        if (!g.isEmpty()) groups.put(ADDRESS_GROUPS[t], g);
      }
      j.putAll(o("validPhoneNumberLocations", list("Mobile", "Home", "Work"), "validEmailAddressLocations", list("Personal", "Work"),
          "validAddressLocations", list("Home", "Mailing")));
    }
    j.put("deliveryAddresses", groups);
    j.put("relationships", rels);
    return j;
  }

  private static Map<String, Object> directoryAccountJson(Map<String, Object> d, Map<String, Object> a) {
    Object[] ev = staffEvents(d, I(a.get("id")));
    return o("id", a.get("id"), "name", a.get("name"), "title", S(a, "title"), "orgName", orgName(d, a), "profilePicURL", S(a, "profilePicURL"),
        "directoryEmail", S(a, "directoryEmail"), "directoryPhone", S(a, "directoryPhone"), "bio", S(a, "bio"),
        "sections", a.containsKey("sections") ? a.get("sections") : list(), "calendarEvents", ev[0], "calendars", ev[1]);
  }

  private static Map<String, Object> listEntry(Map<String, Object> d, Map<String, Object> a) {
    List<Integer> orgs = intList(a.get("orgIDs"));
    return o("accountID", a.get("id"), "id", a.get("id"), "name", a.get("name"), "sortName", S(a, "sortName").isEmpty() ? S(a, "name") : S(a, "sortName"),
        "title", S(a, "title"), "thumbnail", S(a, "profilePicURL"), "orgName", orgName(d, a), "orgID", orgs.isEmpty() ? 0 : orgs.get(0));
  }

  private static Resp account(Req r) {
    Map<String, Object> a = acct(r.d, r.g(1));
    if (r.flag("directoryView")) {
      return a == null || !isStaff(r.d, a) ? fail(404, "No directory entry " + r.g[1]) : json(200, directoryAccountJson(r.d, a));
    }
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    if (a == null) return fail(404, "No account " + r.g[1]);
    if (!mayView(v, a) && !isStaff(r.d, a)) return fail(403, "You may not view this account");
    return json(200, accountJson(r, a, v));
  }

  private static Resp accountUpdate(Req r) {
    Object x = own(r, "editMyPassword");
    if (x instanceof Resp) return (Resp) x;
    Map<String, Object> a = M(x);
    String cur = r.p("currentPassword");
    String pass = r.p("password");
    if (pass == null) return json(200, o("error", list(o("msg", "Nothing to update."))));
    String msg = !S(a, "password").equals(cur) ? "Your current password is incorrect."
        : pass.length() < 8 ? "The new password must have at least 8 characters."
        : pass.equals(cur) ? "The new password must differ from the current one." : null;
    if (msg != null) return json(200, o("error", list(o("msg", msg))));
    a.put("password", pass);
    return json(200, o("id", a.get("id"), "updated", true));
  }

  private static boolean inDirectory(Map<String, Object> dir, Map<String, Object> a, List<Integer> orgFilter, List<Integer> roleFilter) {
    Set<Integer> orgs = new LinkedHashSet<>();
    Set<Integer> roles = new LinkedHashSet<>();
    for (Map<String, Object> g : maps(dir.get("orgGroups"))) orgs.addAll(intList(g.get("organizationIDs")));
    for (Map<String, Object> g : maps(dir.get("roleGroups"))) roles.addAll(intList(g.get("roleIDs")));
    if (!orgFilter.isEmpty()) orgs.retainAll(orgFilter);
    if (!roleFilter.isEmpty()) roles.retainAll(roleFilter);
    return !Collections.disjoint(orgs, intList(a.get("orgIDs"))) && !Collections.disjoint(roles, intList(a.get("roleIDs")));
  }

  private static List<Map<String, Object>> sortedPeople(List<Map<String, Object>> people) {
    people.sort(Comparator.comparing(m -> S(m, "sortName").toLowerCase()));
    return people;
  }

  private static boolean nameHas(Map<String, Object> a, String q) {
    return q == null || q.isEmpty() || S(a, "name").toLowerCase().contains(q.toLowerCase()) || S(a, "externalID").equalsIgnoreCase(q);
  }

  private static Resp accounts(Req r) {
    List<Map<String, Object>> out = new ArrayList<>();
    String q = r.p("searchString");
    if (r.p("roleType") != null) {                            // staff lookup: object
      if (!r.flag("directory") && viewer(r) == null) return needSignIn();
      for (Map<String, Object> a : maps(r.d.get("accounts"))) {
        if (roleTypes(r.d, a).contains(r.p("roleType")) && nameHas(a, q)) out.add(listEntry(r.d, a));
      }
      return json(200, o("accounts", sortedPeople(out)));
    }
    if (r.flag("directory")) {                                // directory letter or search: array
      Map<String, Object> dir = byId(r.d.get("directories"), "id", I(r.p("directoryID")));
      if (dir == null) return fail(404, "No directory " + r.p("directoryID"));
      for (Map<String, Object> a : maps(r.d.get("accounts"))) {
        String sort = S(a, "sortName").isEmpty() ? S(a, "name") : S(a, "sortName");
        boolean hit = q == null || q.isEmpty() || q.equalsIgnoreCase("global")
            || (q.length() == 1 ? sort.toLowerCase().startsWith(q.toLowerCase()) : nameHas(a, q));
        if (isStaff(r.d, a) && inDirectory(dir, a, new ArrayList<>(), new ArrayList<>()) && hit) out.add(listEntry(r.d, a));
      }
      return json(200, sortedPeople(out));
    }
    if (viewer(r) == null) {                                  // accounts of other orgs than organizationID
      return needSignIn();
    }
    int notOrg = I(r.p("organizationID"));
    List<Integer> roles = ints(r.p("roleIDs"));
    for (Map<String, Object> a : maps(r.d.get("accounts"))) {
      if (!intList(a.get("orgIDs")).contains(notOrg) && (roles.isEmpty() || !Collections.disjoint(roles, intList(a.get("roleIDs"))))) {
        out.add(listEntry(r.d, a));
      }
    }
    return json(200, sortedPeople(out));
  }

  private static Resp accountsSearch(Req r) {
    String q = r.p("q");
    if (r.flag("orgGroups")) {                                // people search grouped by org
      if (viewer(r) == null) return needSignIn();
      List<Object> types = L(Json.tryParse(r.p("roleTypes")));
      Map<String, Object> out = new TreeMap<>();
      for (Map<String, Object> a : maps(r.d.get("accounts"))) {
        if (q != null && nameHas(a, q) && (types.isEmpty() || !Collections.disjoint(types, roleTypes(r.d, a)))) {
          String on = orgName(r.d, a);
          Map<String, Object> e = o("accountID", a.get("id"), "name", a.get("name"), "orgName", on, "thumbnail", S(a, "profilePicURL"));
          if (!S(a, "externalID").isEmpty()) e.put("externalID", S(a, "externalID"));
          L(out.computeIfAbsent(on, k -> list())).add(e);
        }
      }
      Map<String, Object> res = o("organizationNames", new ArrayList<>(out.keySet()));
      res.putAll(out);
      return json(200, res);
    }
    List<Integer> orgs = ints(r.p("orgIDs"));
    List<Integer> roles = ints(r.p("roleIDs"));
    Map<String, Object> dir = r.p("directoryID") == null ? null : byId(r.d.get("directories"), "id", I(r.p("directoryID")));
    int limit = r.p("limit") == null ? Integer.MAX_VALUE : Math.max(1, I(r.p("limit")));
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> a : maps(r.d.get("accounts"))) {
      boolean place = dir != null ? inDirectory(dir, a, orgs, roles)
          : (orgs.isEmpty() || !Collections.disjoint(orgs, intList(a.get("orgIDs")))) && (roles.isEmpty() || !Collections.disjoint(roles, intList(a.get("roleIDs"))));
      if (isStaff(r.d, a) && place && nameHas(a, q)) out.add(listEntry(r.d, a));
    }
    sortedPeople(out);
    return json(200, o("accounts", out.subList(0, Math.min(limit, out.size())), "total", out.size()));
  }

  // ---------------------------------------------------------------- classes, grades, library

  private static Map<String, Object> classJson(Req r, Map<String, Object> c) {
    Map<String, Object> j = Json.copy(c);
    j.remove("assignments");
    j.remove("attendance");
    j.remove("ratingGroupID");
    Map<String, Object> teacher = acct(r.d, I(c.get("teacherAccountID")));
    j.put("teacherName", S(teacher, "name"));
    j.put("teacherContactEmail", S(teacher, "directoryEmail"));
    String grade = S(c, "grade");
    j.put("gradeDisplay", grade.isEmpty() ? "" : S(c, "percent").isEmpty() ? grade : grade + " (" + S(c, "percent") + "%)");
    return j;
  }

  private static Resp classes(Req r) {
    Object x = viewable(r, "canViewClasses");
    if (x instanceof Resp) return (Resp) x;
    Map<String, Object> byTerm = o();
    for (Map<String, Object> c : maps(M(x).get("classes"))) L(byTerm.computeIfAbsent(S(c, "termID"), k -> list())).add(classJson(r, c));
    List<Object> terms = list();
    for (Map<String, Object> t : maps(r.d.get("terms"))) {
      if (byTerm.containsKey(S(t, "id"))) terms.add(t);
    }
    return json(200, o("terms", terms, "classes", byTerm));
  }

  private static Resp oneClass(Req r) {
    Object x = viewable(r, "canViewClasses");
    if (x instanceof Resp) return (Resp) x;
    int term = I(r.p("termID"));
    for (Map<String, Object> c : maps(M(x).get("classes"))) {
      if (I(c.get("classID")) == r.g(2) && (term == 0 || I(c.get("termID")) == term)) return json(200, classJson(r, c));
    }
    return json(200, o("RecordNotFound", "No class " + r.g[2] + (term == 0 ? "" : " in term " + term) + " for account " + r.g[1]));
  }

  private static Resp assignments(Req r) {
    Object x = viewable(r, "canViewAssignments");
    if (x instanceof Resp) return (Resp) x;
    int classID = I(r.p("classID"));
    int termID = I(r.p("termID"));
    LocalDateTime now = LocalDateTime.now();
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> c : maps(M(x).get("classes"))) {
      if ((classID != 0 && I(c.get("classID")) != classID) || (termID != 0 && I(c.get("termID")) != termID)) continue;
      Map<String, Object> cj = classJson(r, c);
      for (Map<String, Object> a : maps(c.get("assignments"))) {
        LocalDateTime due = when(S(a, "dueDate"));
        boolean graded = !S(a, "grade").isEmpty() || !S(a, "score").isEmpty();
        if ((r.flag("upcoming") && (graded || due == null || due.isBefore(now))) || (r.flag("missing") && !B(a, "missing", false))) continue;
        Map<String, Object> j = Json.copy(a);
        for (String k : new String[] {"classID", "termID", "sectionID", "organizationID", "courseName", "teacherName", "teacherContactEmail", "masteryLevelGrades"}) {
          j.putIfAbsent(k, cj.get(k));
        }
        j.putIfAbsent("standards", list());
        j.putIfAbsent("missing", false);
        out.add(j);
      }
    }
    out.sort(Comparator.comparing(m -> S(m, "dueDate")));
    return json(200, o("assignments", out, "count", out.size()));
  }

  private static Resp attendance(Req r) {
    Object x = viewable(r, "canViewAttendance");
    if (x instanceof Resp) return (Resp) x;
    int classID = I(r.p("classID"));
    int termID = I(r.p("termID"));
    List<Map<String, Object>> out = new ArrayList<>();
    Map<String, Object> summary = new TreeMap<>();
    for (Map<String, Object> c : maps(M(x).get("classes"))) {
      if ((classID != 0 && I(c.get("classID")) != classID) || (termID != 0 && I(c.get("termID")) != termID)) continue;
      for (Map<String, Object> a : maps(c.get("attendance"))) {
        Map<String, Object> j = Json.copy(a);
        j.putAll(o("classID", c.get("classID"), "termID", c.get("termID"), "courseName", S(c, "courseName")));
        out.add(j);
        summary.put(S(a, "status"), I(summary.get(S(a, "status"))) + 1);
      }
    }
    out.sort(Comparator.comparing(m -> S(m, "date")));
    return json(200, o("attendance", out, "summary", summary));
  }

  private static Resp ratings(Req r) {
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    List<Map<String, Object>> scope = new ArrayList<>();             // classes whose rating groups apply
    if (r.p("limitToAccountID") != null) {
      Map<String, Object> a = acct(r.d, I(r.p("limitToAccountID")));
      if (a == null || !mayView(v, a)) return fail(403, "You may not view this account");
      scope.addAll(maps(a.get("classes")));
    } else if (r.p("limitToClassID") != null || r.p("limitToSectionID") != null) {
      for (Map<String, Object> a : maps(r.d.get("accounts"))) {
        for (Map<String, Object> c : maps(a.get("classes"))) {
          boolean hit = r.p("limitToClassID") != null ? S(c, "classID").equals(r.p("limitToClassID"))
              : S(c, "sectionID").equals(r.p("limitToSectionID")) && (r.p("organizationID") == null || S(c, "organizationID").equals(r.p("organizationID")));
          if (hit) scope.add(c);
        }
      }
    } else {
      for (Map<String, Object> a : maps(r.d.get("accounts"))) {
        if (mayView(v, a)) scope.addAll(maps(a.get("classes")));
      }
    }
    Set<Integer> ids = new LinkedHashSet<>();
    for (Map<String, Object> c : scope) ids.add(I(c.get("ratingGroupID")));
    List<Object> groups = list();
    for (Map<String, Object> g : maps(r.d.get("ratingGroups"))) {
      if (ids.contains(I(g.get("id")))) groups.add(o("name", g.get("name"), "ratings", g.get("ratings")));
    }
    return json(200, o("groups", groups, "default_language_id", "en-US"));
  }

  private static Resp library(Req r) {
    Object x = viewable(r, null);
    if (x instanceof Resp) return (Resp) x;
    Map<String, Object> lib = M(M(x).get("library"));
    List<Object> books = list();
    for (String k : lib == null ? Collections.<String>emptySet() : lib.keySet()) {
      if (r.p("organizationID") == null || k.equals(r.p("organizationID"))) books.addAll(L(M(lib.get(k)).get("books")));
    }
    return json(200, o("books", books));
  }

  // ---------------------------------------------------------------- addresses, password, picture, prefs

  private static Resp saveAddress(Req r, boolean update) {
    Object x = own(r, "addEditRemoveMyAddresses");
    if (x instanceof Resp) return (Resp) x;
    Map<String, Object> a = M(x);
    Map<String, Object> addr = null;
    if (update) {
      addr = byId(a.get("deliveryAddresses"), "id", r.g(2));
      if (addr == null) return fail(404, "No address " + r.g[2]);
      if (!B(addr, "remove", true)) {
        return json(200, o("errors", list("This address comes from school records and can only be changed by the school.")));
      }
    }
    String type = r.p("addressType") == null ? "" : r.p("addressType");
    List<Object> errors = list();
    Map<String, Object> fields = o("addressType", type);
    if (type.equals("PhoneNumber") || type.equals("SMSPhoneNumber")) {
      String n = digits(r.p("phoneNumber"));
      if (n.length() != 10) errors.add("Phone numbers need 10 digits.");
      fields.put("phoneNumber", n);
    } else if (type.equals("EmailAddress")) {
      String e = r.p("emailAddress") == null ? "" : r.p("emailAddress").trim();
      if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Enter a valid email address.");
      fields.put("emailAddress", e);
    } else if (type.equals("Address")) {
      for (String k : new String[] {"addressLine1", "addressLine2", "city", "state", "postCode"}) fields.put(k, r.p(k) == null ? "" : r.p(k).trim());
      if (S(fields, "addressLine1").isEmpty() || S(fields, "city").isEmpty()) errors.add("Street address and city are required.");
      if (!S(fields, "state").matches("[A-Za-z]{2}")) errors.add("State must be a two-letter code.");
      if (!S(fields, "postCode").matches("\\d{5}(-\\d{4})?")) errors.add("ZIP code must be 5 digits.");
      fields.put("state", S(fields, "state").toUpperCase());
    } else {
      errors.add("Unknown address type '" + type + "'.");
    }
    for (Map<String, Object> other : maps(a.get("deliveryAddresses"))) {
      boolean same = other != addr && S(other, "addressType").equals(type) && !type.equals("Address")
          && (S(other, "phoneNumber") + S(other, "emailAddress")).equalsIgnoreCase(S(fields, "phoneNumber") + S(fields, "emailAddress"));
      if (same && errors.isEmpty()) errors.add("That address is already on your account.");
    }
    if (!errors.isEmpty()) return json(200, o("errors", errors));
    if (addr == null) {
      addr = o("id", nextAddressId++, "location", type.equals("EmailAddress") ? "Personal" : type.equals("Address") ? "Home" : "Mobile");
      L(a.computeIfAbsent("deliveryAddresses", k -> list())).add(addr);
    } else if (!S(addr, "addressType").equals(type)) {
      removeFromPrefs(a, I(addr.get("id")));
    }
    for (String k : new String[] {"phoneNumber", "emailAddress", "addressLine1", "addressLine2", "city", "state", "postCode", "latitude", "longitude"}) {
      addr.remove(k);
    }
    addr.putAll(fields);
    return json(200, o("deliveryAddressID", addr.get("id")));
  }

  private static void removeFromPrefs(Map<String, Object> a, int addressId) {
    for (Map<String, Object> p : maps(a.get("deliveryPrefs"))) {
      for (String m : new String[] {"sms", "phone", "email"}) L(p.get(m)).removeIf(id -> I(id) == addressId);
    }
  }

  private static Resp deleteAddress(Req r) {
    Object x = own(r, "addEditRemoveMyAddresses");
    if (x instanceof Resp) return (Resp) x;
    Map<String, Object> a = M(x);
    Map<String, Object> addr = byId(a.get("deliveryAddresses"), "id", r.g(2));
    if (addr == null) return fail(404, "No address " + r.g[2]);
    if (!B(addr, "remove", true)) return fail(403, "This address comes from school records and can only be removed by the school.");
    L(a.get("deliveryAddresses")).remove(addr);
    removeFromPrefs(a, r.g(2));
    return json(200, o("deleted", true, "deliveryAddressID", r.g(2)));
  }

  private static Resp pictureUpdate(Req r) {
    Object x = own(r, null);
    if (x instanceof Resp) return (Resp) x;
    Map<String, Object> a = M(x);
    if (!B(a, "canEditProfilePicture", false)) return fail(403, "Profile pictures can't be changed for this account");
    byte[] img = multipartPart(r, "profilePicture");
    if (img == null) return fail(400, "Missing the profilePicture part");
    String ext = img.length > 3 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8 ? "jpg"
        : img.length > 8 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G' ? "png" : null;
    if (ext == null) return fail(422, "The file is not a JPEG or PNG picture");
    String path = "/images/accounts/" + a.get("id") + "/" + randomHex(4) + "." + ext;
    pictures.put(path, img);
    a.put("profilePicURL", r.scheme + "://" + r.hostHeader + path);
    return json(200, o("profilePicURL", a.get("profilePicURL")));
  }

  private static Resp pictureDelete(Req r) {
    Object x = own(r, null);
    if (x instanceof Resp) return (Resp) x;
    Map<String, Object> a = M(x);
    if (!B(a, "canEditProfilePicture", false)) return fail(403, "Profile pictures can't be changed for this account");
    String old = S(a, "profilePicURL");
    pictures.keySet().removeIf(old::endsWith);
    a.remove("profilePicURL");
    return json(200, o("deleted", !old.isEmpty()));
  }

  /** One part of a multipart/form-data body, or null. */
  private static byte[] multipartPart(Req r, String name) {
    Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
    if (!r.contentType.startsWith("multipart/") || !bm.find()) return null;
    byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(r.body, delim, 0);
    while (pos >= 0) {
      int headStart = pos + delim.length + 2;
      int headEnd = indexOf(r.body, blank, headStart);
      int next = headEnd < 0 ? -1 : indexOf(r.body, delim, headEnd + 4);
      if (next < 0) return null;
      String head = new String(r.body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
      if (head.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(r.body, headEnd + 4, next - 2);
      pos = next;
    }
    return null;
  }

  private static int indexOf(byte[] hay, byte[] needle, int from) {
    outer:
    for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
      for (int n = 0; n < needle.length; n++) {
        if (hay[k + n] != needle[n]) continue outer;
      }
      return k;
    }
    return -1;
  }

  private static Resp deliveryPrefs(Req r) {
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    Map<String, Object> addresses = o();
    List<Object> prefs = list();
    for (Map<String, Object> cat : maps(r.d.get("deliveryCategories"))) {
      Map<String, Object> saved = byId(v.get("deliveryPrefs"), "messageCategoryID", I(cat.get("messageCategoryID")));
      Map<String, Object> p = o("displayName", cat.get("displayName"), "messageCategoryID", cat.get("messageCategoryID"),
          "required", cat.get("required"), "pushNotification", B(saved, "pushNotification", false));
      String[][] methods = {{"sms", "SMSPhoneNumber"}, {"phone", "PhoneNumber"}, {"email", "EmailAddress"}};
      for (String[] m : methods) {
        List<Object> entries = list();
        for (Map<String, Object> addr : maps(v.get("deliveryAddresses"))) {
          if (S(addr, "addressType").equals(m[1])) {
            entries.add(o("id", addr.get("id"), "enabled", saved != null && intList(saved.get(m[0])).contains(I(addr.get("id")))));
            addresses.put(S(addr, "id"), addressText(addr));
          }
        }
        p.put(m[0], entries);
      }
      prefs.add(p);
    }
    return json(200, r.flag("includeAddresses") ? o("addresses", addresses, "preferences", prefs) : o("preferences", prefs));
  }

  private static Resp deliveryPrefsUpdate(Req r) {
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    if (!L(v.get("permissions")).contains("editMyDeliveryPreferences")) return fail(403, "You do not have permission to do this");
    Map<String, Object> body = M(Json.tryParse(new String(r.body, StandardCharsets.UTF_8).trim()));
    if (body == null || !(body.get("preferences") instanceof List)) return fail(400, "Expected a JSON body {\"preferences\":[...]}");
    List<Object> errors = list();
    List<Object> saved = list();
    String[][] methods = {{"sms", "SMSPhoneNumber", "SMS"}, {"phone", "PhoneNumber", "PHONE"}, {"email", "EmailAddress", "EMAIL"}};
    for (Map<String, Object> p : maps(body.get("preferences"))) {
      Map<String, Object> cat = byId(r.d.get("deliveryCategories"), "messageCategoryID", I(p.get("messageCategoryID")));
      if (cat == null) {
        errors.add(o("msg", "Unknown message category " + p.get("messageCategoryID")));
        continue;
      }
      Map<String, Object> s = o("messageCategoryID", cat.get("messageCategoryID"), "pushNotification", Boolean.TRUE.equals(p.get("pushNotification")));
      for (String[] m : methods) {
        List<Integer> ids = intList(p.get(m[0]));
        for (int id : ids) {
          if (!S(byId(v.get("deliveryAddresses"), "id", id), "addressType").equals(m[1])) {
            errors.add(o("msg", "Address " + id + " can't receive " + m[0] + " messages."));
          }
        }
        if (ids.isEmpty() && L(cat.get("required")).contains(m[2])) {
          errors.add(o("msg", cat.get("displayName") + " messages need at least one " + m[0] + " address."));
        }
        s.put(m[0], new ArrayList<Object>(ids));
      }
      saved.add(s);
    }
    if (!errors.isEmpty()) return json(422, o("error", errors));
    for (Map<String, Object> s : maps(saved)) {
      List<Object> mine = L(v.computeIfAbsent("deliveryPrefs", k -> list()));
      mine.remove(byId(mine, "messageCategoryID", I(s.get("messageCategoryID"))));
      mine.add(s);
    }
    return json(200, o("updated", saved.size()));
  }

  // ---------------------------------------------------------------- organizations, directory, calendars, ads

  private static Map<String, Object> orgJson(Map<String, Object> o) {
    Map<String, Object> j = Json.copy(o);
    j.remove("subscribed");
    return j;
  }

  private static Resp schools(Req r) {
    if (r.flag("loginOrg")) {
      Map<String, Object> or = org(r.d, I(r.d.get("loginOrgID")));
      return or == null ? notFound() : json(200, orgJson(or));
    }
    Map<String, Object> v = viewer(r);
    List<Object> out = list();
    for (Map<String, Object> or : maps(r.d.get("orgs"))) {
      if (!B(or, "subscribed", true)) continue;
      Map<String, Object> j = orgJson(or);
      if (r.flag("checkSendPermissions") && v != null && intList(v.get("sendOrgIDs")).contains(I(or.get("id")))) j.put("hasSendPermission", true);
      if (r.flag("includeDirectoryInfo")) {
        List<Object> groups = list();
        for (Map<String, Object> dir : maps(r.d.get("directories"))) {
          for (Map<String, Object> g : maps(dir.get("roleGroups"))) {
            if (roleGroupHasAccounts(r.d, I(or.get("id")), g)) {
              groups.add(o("directoryID", dir.get("id"), "name", g.get("name"), "roleIDs", g.get("roleIDs")));
            }
          }
        }
        j.put("directoryRoleGroups", groups);
      }
      out.add(j);
    }
    return json(200, out);
  }

  private static boolean roleGroupHasAccounts(Map<String, Object> d, int orgId, Map<String, Object> group) {
    for (Map<String, Object> a : maps(d.get("accounts"))) {
      if (intList(a.get("orgIDs")).contains(orgId) && !Collections.disjoint(intList(group.get("roleIDs")), intList(a.get("roleIDs")))) return true;
    }
    return false;
  }

  private static double km(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 6371 * 2 * Math.asin(Math.sqrt(h));
  }

  private static Resp orgMap(Req r) {
    double lat = D(r.p("latitude"));
    double lng = D(r.p("longitude"));
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> or : maps(r.d.get("orgs"))) {
      double dist = km(lat, lng, D(or.get("latitude")), D(or.get("longitude")));
      double radius = or.containsKey("zoneRadiusKm") ? D(or.get("zoneRadiusKm")) : 5;
      if (B(or, "subscribed", true) && !S(or, "latitude").isEmpty() && dist <= radius) {
        Map<String, Object> j = orgJson(or);
        j.put("distanceKm", Math.round(dist * 100) / 100.0);
        out.add(j);
      }
    }
    out.sort(Comparator.comparingDouble(m -> D(m.get("distanceKm"))));
    return json(200, o("schools", out));
  }

  private static Resp business(Req r) {
    Map<String, Object> b = byId(r.d.get("businesses"), "id", r.g(1));
    if (b == null) return fail(404, "No business " + r.g[1]);
    Map<String, Object> j = orgJson(b);
    if (!r.flag("display")) j.remove("description");
    return json(200, j);
  }

  private static Resp directory(Req r) {
    Map<String, Object> dir = byId(r.d.get("directories"), "id", r.g(1));
    if (dir == null) return fail(404, "No directory " + r.g[1]);
    Map<String, Object> j = o("id", dir.get("id"), "name", dir.get("name"), "type", dir.get("type"),
        "orgGroups", dir.get("orgGroups"), "roleGroups", dir.get("roleGroups"));
    Map<String, Object> vips = o();
    Map<String, Object> details = o();
    Map<String, Object> vipIds = M(dir.get("vips"));
    for (String orgId : vipIds == null ? Collections.<String>emptySet() : vipIds.keySet()) {
      List<Object> keys = list();
      for (int id : intList(vipIds.get(orgId))) {
        Map<String, Object> a = acct(r.d, id);
        if (a != null) {
          keys.add(String.valueOf(id));
          details.put(String.valueOf(id), o("accountID", id, "name", a.get("name"), "title", S(a, "title"), "thumbnail", S(a, "profilePicURL")));
        }
      }
      vips.put(orgId, keys);
    }
    j.put("vips", vips);
    if (r.flag("includeVIPDetails")) j.put("vipDetails", details);
    if (r.flag("includeOrgDetails")) {
      Map<String, Object> orgDetails = o();
      for (Map<String, Object> g : maps(dir.get("orgGroups"))) {
        for (int orgId : intList(g.get("organizationIDs"))) {
          List<Object> has = list();
          for (Map<String, Object> rg : maps(dir.get("roleGroups"))) has.add(roleGroupHasAccounts(r.d, orgId, rg));
          orgDetails.put(String.valueOf(orgId), o("roleGroupHasAccounts", has));
        }
      }
      j.put("orgDetails", orgDetails);
    }
    return json(200, j);
  }

  private static Map<String, Object> calendarJson(Map<String, Object> c) {
    Map<String, Object> j = Json.copy(c);
    j.remove("events");
    j.putIfAbsent("calendarType", "NATIVE");
    return j;
  }

  private static Map<String, Object> eventJson(Map<String, Object> c, Map<String, Object> e) {
    Map<String, Object> j = Json.copy(e);
    j.put("calendarID", c.get("calendarID"));
    j.put("organizationID", c.get("organizationID"));
    for (String k : new String[] {"description", "location", "rrule", "eventUrl"}) j.putIfAbsent(k, "");
    j.putIfAbsent("accounts", list());
    j.putIfAbsent("documents", list());
    return j;
  }

  private static Resp calendars(Req r) {
    List<Object> out = list();
    for (Map<String, Object> c : maps(r.d.get("calendars"))) {
      Map<String, Object> j = calendarJson(c);
      List<Object> events = list();
      for (Map<String, Object> e : maps(c.get("events"))) events.add(eventJson(c, e));
      j.put("events", events);
      out.add(j);
    }
    return json(200, out);
  }

  private static boolean running(Map<String, Object> m) {
    LocalDateTime now = LocalDateTime.now();
    LocalDateTime start = when(S(m, "startDate"));
    LocalDateTime end = when(S(m, "endDate"));
    return (start == null || !start.isAfter(now)) && (end == null || !end.isBefore(now));
  }

  private static Resp ads(Req r) {
    List<Object> out = list();
    String where = r.p("location");
    for (Map<String, Object> ad : maps(r.d.get("ads"))) {
      if (running(ad) && (r.flag("all") || where == null || B(ad, where, false))) {
        Map<String, Object> j = Json.copy(ad);
        j.remove("startDate");
        j.remove("endDate");
        out.add(j);
      }
    }
    return json(200, o("ads", out, "frequencies", r.d.containsKey("adFrequencies") ? r.d.get("adFrequencies") : o()));
  }

  private static Resp adTrack(Req r) {
    if (byId(r.d.get("ads"), "id", r.g(1)) == null) return fail(404, "No advertisement " + r.g[1]);
    int[] c = adCounts.computeIfAbsent(r.g(1), k -> new int[3]);
    String[] events = {"track_impression", "track_tap", "track_conversion"};
    boolean any = false;
    for (int k = 0; k < 3; k++) {
      if (r.flag(events[k])) {
        c[k]++;
        any = true;
      }
    }
    return any ? json(200, o("id", r.g(1), "impressions", c[0], "taps", c[1], "conversions", c[2]))
        : fail(400, "Expected track_impression, track_tap or track_conversion");
  }

  // ---------------------------------------------------------------- alerts, devices, home screen

  private static Resp alertTriggersGet(Req r) {
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    Map<String, Map<String, Object>> mine = triggersByAccount.get(S(r.d, "virtualHost") + "|" + v.get("id"));
    List<Object> out = list();
    for (Map<String, Object> t : maps(r.d.get("alertTypes"))) {
      Map<String, Object> j = o("alertType", t.get("alertType"), "mobile", B(t, "mobile", false), "threshold", S(t, "threshold"), "orgIDs", list());
      if (mine != null && mine.containsKey(S(t, "alertType"))) j.putAll(mine.get(S(t, "alertType")));
      out.add(j);
    }
    return json(200, out);
  }

  private static Resp alertTriggersPut(Req r) {
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    String type = r.p("alertType") == null ? "" : r.p("alertType");
    Map<String, Object> def = null;
    for (Map<String, Object> t : maps(r.d.get("alertTypes"))) def = S(t, "alertType").equals(type) ? t : def;
    if (def == null) return fail(422, "Unknown alert type '" + type + "'");
    Map<String, Object> rec = o("alertType", type, "mobile", r.flag("mobile"),
        "threshold", r.p("threshold") != null ? r.p("threshold") : S(def, "threshold"), "orgIDs", ints(r.p("orgIDs")),
        "deviceType", r.p("deviceType") == null ? "" : r.p("deviceType"), "adminApp", r.flag("adminApp"));
    String owner = S(r.d, "virtualHost") + "|" + v.get("id");
    triggersByAccount.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(type, rec);
    String device = r.p("token");
    if (device != null && !device.isEmpty()) {
      deviceTokens.put(device, owner);
      triggersByDevice.computeIfAbsent(device, k -> new LinkedHashMap<>()).put(type, rec);
    }
    return json(200, rec);
  }

  private static Resp deviceTokenDelete(Req r) {
    String device = r.p("token");
    if (device == null || device.isEmpty()) return fail(400, "token is required");
    boolean known = deviceTokens.remove(device) != null;
    triggersByDevice.remove(device);
    return json(known ? 200 : 404, o("deleted", known));
  }

  private static Resp homeScreen(Req r) {
    List<Map<String, Object>> events = new ArrayList<>();
    LocalDateTime now = LocalDateTime.now();
    for (Map<String, Object> c : maps(r.d.get("calendars"))) {
      for (Map<String, Object> e : maps(c.get("events"))) {
        LocalDateTime end = when(S(e, "endDateTime"));
        if (end == null || !end.isBefore(now)) {
          events.add(o("group", "events", "eventInstanceID", e.get("eventInstanceID"), "calendarID", c.get("calendarID"),
              "time", S(e, "startDateTime"), "orgID", c.get("organizationID")));
        }
      }
    }
    events.sort(Comparator.comparing(m -> S(m, "time")));
    Map<String, Object> login = org(r.d, I(r.d.get("loginOrgID")));
    return json(200, o("orgID", r.d.get("loginOrgID"), "orgName", S(login, "name"), "status", S(login, "statusName"), "items", events));
  }

  private static Resp unreadCount(Req r) {
    Map<String, Object> v = viewer(r);
    if (v == null) return needSignIn();
    Map<String, Object> a = r.p("personid") == null ? v : acct(r.d, I(r.p("personid")));
    if (a == null || !mayView(v, a)) return fail(403, "You may not view this account");
    return json(200, o("personId", a.get("id"), "unreadCount", I(a.get("unreadMessages"))));
  }

  // ---------------------------------------------------------------- files, search, geocoding

  private static Resp staticFile(Req r) {
    if (!r.method.equals("GET") && !r.method.equals("HEAD")) return fail(405, "Method not allowed");
    byte[] bytes = pictures.get(r.path);
    String name = r.path.substring(r.path.lastIndexOf('/') + 1);
    if (bytes == null && r.path.matches("/(files|images|pages)/[A-Za-z0-9._-]+")) {
      if (r.path.startsWith("/files/") && viewer(r) == null) return needSignIn();
      File f = new File(new File(dataFile.getAbsoluteFile().getParentFile(), "files"), name);
      try {
        bytes = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
      } catch (IOException e) {
        bytes = null;
      }
    }
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    Map<String, String> types = new HashMap<>();
    types.put("pdf", "application/pdf");
    types.put("epub", "application/epub+zip");
    types.put("png", "image/png");
    types.put("jpg", "image/jpeg");
    types.put("wav", "audio/wav");
    types.put("html", "text/html; charset=utf-8");
    String type = types.get(ext);
    if (bytes == null || type == null || (r.path.startsWith("/images/") && !type.startsWith("image/"))
        || (r.path.startsWith("/pages/") && !type.startsWith("text/html"))) return notFound();
    return new Resp(200, type, bytes);
  }

  private static Map<String, Object> searchEntry(Map<String, Object> m, String vh) {
    Map<String, Object> j = o("name", m.get("name"), "city", S(m, "city"), "state", S(m, "state"));
    if (vh != null) j.put("virtualHost", vh);
    return j;
  }

  private static Resp schoolSearch(Req r) {
    String q = r.p("searchString");
    boolean near = q == null && r.p("latitude") != null && r.p("longitude") != null;
    if (q == null && !near) return fail(400, "searchString or latitude and longitude are required");
    String needle = q == null ? "" : q.trim().toLowerCase();
    if (!near && needle.length() < 2) return json(200, list());
    double lat = D(r.p("latitude"));
    double lng = D(r.p("longitude"));
    List<Object[]> hits = new ArrayList<>();                          // {entry, distance}
    for (Map<String, Object> d : maps(root.get("districts"))) {
      String vh = S(d, "virtualHost");
      boolean districtHit = near ? km(lat, lng, D(d.get("latitude")), D(d.get("longitude"))) <= 50
          : (S(d, "name") + "\n" + S(d, "city")).toLowerCase().contains(needle);
      List<Map<String, Object>> schools = new ArrayList<>();
      double best = near ? km(lat, lng, D(d.get("latitude")), D(d.get("longitude"))) : 0;
      for (Map<String, Object> or : maps(d.get("orgs"))) {
        if (S(or, "type").equals("DISTRICT")) continue;
        double dist = near ? km(lat, lng, D(or.get("latitude")), D(or.get("longitude"))) : 0;
        boolean hit = near ? dist <= 50 : (S(or, "name") + "\n" + S(or, "city")).toLowerCase().contains(needle);
        if (districtHit || hit) {
          Map<String, Object> e = searchEntry(or, B(or, "subscribed", true) ? vh : null);
          e.put("_d", dist);
          schools.add(e);
          best = Math.min(best, dist);
        }
      }
      if (districtHit || !schools.isEmpty()) {
        schools.sort(Comparator.comparingDouble(m -> D(m.get("_d"))));
        schools.forEach(m -> m.remove("_d"));
        Map<String, Object> e = searchEntry(d, vh);
        if (!schools.isEmpty()) e.put("children", schools);
        hits.add(new Object[] {e, best});
      }
    }
    for (Map<String, Object> s : maps(root.get("searchOnly"))) {
      double dist = near ? km(lat, lng, D(s.get("latitude")), D(s.get("longitude"))) : 0;
      if (near ? dist <= 50 : (S(s, "name") + "\n" + S(s, "city")).toLowerCase().contains(needle)) {
        hits.add(new Object[] {searchEntry(s, null), dist});
      }
    }
    if (near) {
      hits.sort(Comparator.comparingDouble(h -> (Double) h[1]));
    } else {
      hits.sort(Comparator.comparing(h -> S(M(h[0]), "name")));
    }
    List<Object> out = list();
    for (Object[] h : hits) {
      if (out.size() == 10) {
        out.add(o("moreRow", true));
        break;
      }
      out.add(h[0]);
    }
    return json(200, out);
  }

  private static String norm(String s) {
    return s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
  }

  /**
   * Only the address parameter is read; a key parameter is never checked here, unlike Google's
   * Geocoding API, which answers REQUEST_DENIED when the key is missing or invalid.
   */
  private static Resp geocode(Req r) {
    String q = r.p("address") == null ? "" : norm(r.p("address"));
    if (q.isEmpty()) return json(200, o("results", list(), "status", "INVALID_REQUEST"));
    List<String[]> places = new ArrayList<>();                       // {street, city, formatted, lat, lng}
    for (Map<String, Object> d : maps(root.get("districts"))) {
      List<Map<String, Object>> withAddresses = new ArrayList<>(maps(d.get("orgs")));
      withAddresses.addAll(maps(d.get("businesses")));
      for (Map<String, Object> a : maps(d.get("accounts"))) {
        for (Map<String, Object> addr : maps(a.get("deliveryAddresses"))) {
          if (S(addr, "addressType").equals("Address")) withAddresses.add(addr);
        }
        for (Map<String, Object> stop : maps(a.get("busRoutes"))) {
          String[] parts = S(stop, "address").split(",");
          if (D(stop.get("latitude")) != 0 && parts.length > 1) {
            places.add(new String[] {parts[0], parts[1], S(stop, "address"), S(stop, "latitude"), S(stop, "longitude")});
          }
        }
      }
      for (Map<String, Object> p : withAddresses) {
        if (!S(p, "addressLine1").isEmpty() && D(p.get("latitude")) != 0) {
          places.add(new String[] {S(p, "addressLine1"), S(p, "city"), fullAddress(p), S(p, "latitude"), S(p, "longitude")});
        }
      }
    }
    List<Object> results = list();
    Set<String> seen = new LinkedHashSet<>();
    for (String[] p : places) {
      if ((q + " ").startsWith(norm(p[0]) + " ") && q.contains(norm(p[1])) && seen.add(p[2])) {
        // Each result carries only formatted_address, geometry and place_id, with location_type
        // fixed at ROOFTOP; Google's results also hold address_components and types, and its
        // location_type varies with how precise the match is.
        results.add(o("formatted_address", p[2], "geometry", o("location", o("lat", D(p[3]), "lng", D(p[4])), "location_type", "ROOFTOP"),
            "place_id", "standin-" + Integer.toHexString(p[2].hashCode())));
      }
    }
    return json(200, o("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
  }
}
