// Stand-in for the app's back-end server (SERVER.md), and for the SATO printer app's local print
// API, built on the JDK's com.sun.net.httpserver only. It serves the data set in data.txt and keeps
// what the app sends in memory (and, with -Dstubserver.dir=<folder>, writes it there too).
//
// Start: java -cp <classes>:stubs/server stubserver.StubServer [httpPort [httpsPort]]
//        (or -Dstubserver.http.port / -Dstubserver.https.port; defaults 8080 and 443; -1 = no HTTPS;
//        -Dstubserver.data=<file> picks another data set).
// The app's three login hosts reach the HTTPS listener (same handlers, certificate in server.p12 whose
// SAN names them) when the app's JVM runs with
//   -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=stubs/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// The login answer then points every other request at http://127.0.0.1:<httpPort>/smart/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** A file part of a multipart request. */
    public static final class Part {
        public final String name, filename;
        public final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One request as received: method, site, path under the site, query, text fields and file parts. */
    public static final class Request {
        public final String method, site, path;
        public final Map<String, String> query, fields;
        public final Map<String, List<Part>> files;

        Request(String method, String site, String path, Map<String, String> query, Map<String, String> fields, Map<String, List<Part>> files) {
            this.method = method;
            this.site = site;
            this.path = path;
            this.query = query;
            this.fields = fields;
            this.files = files;
        }

        /** The first file part of that name, or null. */
        public Part file(String name) {
            List<Part> l = files.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        @Override
        public String toString() {
            return method + " " + site + " " + path + " " + query + " " + fields + " files=" + files.keySet();
        }
    }

    private static final String XML_OK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><result>OK</result></response>\n";
    private static final String XML_NG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><result>NG</result><message>%s</message></response>\n";

    private final Store store;
    private final Records records;
    private final Pages pages;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final File dir;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private volatile String satoFormat;
    private volatile String downPath;
    private final Map<String, String> changedSettings = new LinkedHashMap<>(); // "<site>\t<key>" -> data set value

    private StubServer(Store store) {
        this.store = store;
        this.records = new Records(store);
        this.pages = new Pages(store);
        String d = System.getProperty("stubserver.dir");
        this.dir = d == null ? null : new File(d);
        if (dir != null) dir.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.http.port", "8080"));
        int httpsPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stubserver.https.port", "443"));
        StubServer s = start(httpPort, httpsPort);
        System.out.println("stub server: root URL " + s.rootUrl() + (s.https != null ? ", HTTPS on port " + s.httpsPort() : ""));
        System.out.println("  SATO print URLs: http://127.0.0.1:" + s.httpPort() + "/sato/printformat and http://127.0.0.1:" + s.httpPort() + "/sato/print");
    }

    /** Starts both listeners on the loopback address. httpPort 0 = any free port; httpsPort 0 = any free port, -1 = none. */
    public static StubServer start(int httpPort, int httpsPort) throws IOException {
        StubServer s = new StubServer(Store.load(System.getProperty("stubserver.data")));
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.executor);
        if (httpsPort >= 0) {
            s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.https.createContext("/", s::handle);
            s.https.setExecutor(s.executor);
        }
        s.http.start();
        if (s.https != null) s.https.start();
        return s;
    }

    private static SSLContext sslContext() throws IOException {
        char[] pw = "changeit".toCharArray();
        String path = System.getProperty("stubserver.keystore");
        File local = new File("stubs/server/server.p12");
        InputStream in = path != null ? new FileInputStream(path)
                : local.isFile() ? new FileInputStream(local) : StubServer.class.getResourceAsStream("/server.p12");
        if (in == null) throw new IOException("no key store: stubs/server/server.p12 or /server.p12 on the class path");
        try (InputStream k = in) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(k, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
        executor.shutdownNow();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /** Root URL of the first site: http://127.0.0.1:port/smart/ */
    public String rootUrl() {
        return rootUrl(store.sites.get(0).id);
    }

    public String rootUrl(String siteId) {
        return "http://127.0.0.1:" + httpPort() + store.site(siteId).prefix + "/smart/";
    }

    // ---- read access for tests -----------------------------------------------------------------

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose path (under the site) ends with the given text, e.g. "logica_data_put.php". */
    public List<Request> requests(String pathEnd) {
        List<Request> l = new ArrayList<>();
        for (Request r : requests()) if (r.path.endsWith(pathEnd)) l.add(r);
        return l;
    }

    /** The stored `data` record (61 fields) of a service, or null. */
    public String[] storedResult(String siteId, String serviceId) {
        synchronized (store) {
            return store.results.get(siteId + "|" + serviceId);
        }
    }

    /** The stored `start` line fields of a service, or null. */
    public String[] storedStart(String siteId, String serviceId) {
        synchronized (store) {
            Store.Start s = store.starts.get(siteId + "|" + serviceId);
            return s == null ? null : s.fields;
        }
    }

    public byte[] storedPhoto(String siteId, String serviceId, int tokkiNo, int imageNo) {
        synchronized (store) {
            return store.photos.get(siteId + "|" + serviceId + "|" + tokkiNo + "|" + imageNo);
        }
    }

    /** The stored safety check of a user on a date (yyyy-MM-dd), or null. */
    public Map<String, String> storedAnpi(String siteId, int riyousyaId, String date) {
        synchronized (store) {
            return store.anpi.get(siteId + "|" + riyousyaId + "|" + date);
        }
    }

    public Set<String> pushTokens(String siteId, int kaigosyaId) {
        synchronized (store) {
            Set<String> t = store.pushTokens.get(siteId + "|" + kaigosyaId);
            return t == null ? Collections.<String>emptySet() : new HashSet<>(t);
        }
    }

    /** Requests whose path ends with the text get HTTP 503 (the server is down for them) until called again with null. */
    public void down(String pathEnd) {
        downPath = pathEnd;
    }

    /** Sets this server's clock off from the machine's by the given milliseconds. */
    public void setClockOffset(long millis) {
        store.clockOffset = millis;
    }

    /** The site's contract ends: its carers' login answers ng and its server answers nothing (404). */
    public void cancelSite(String siteId) {
        store.site(siteId).active = false;
    }

    /** Sets one android.php setting of a site (a JSON value, e.g. "\"sompo\"" or "true") until the next clear(). */
    public void setting(String siteId, String key, String jsonValue) {
        synchronized (store) {
            Map<String, String> settings = store.site(siteId).settings;
            if (!changedSettings.containsKey(siteId + "\t" + key)) changedSettings.put(siteId + "\t" + key, settings.get(key));
            settings.put(key, jsonValue);
        }
    }

    /** Forgets the request log, everything the app uploaded and the sign-ins; the clock is right again, the sites and their settings as in the data. */
    public void clear() {
        requests.clear();
        downPath = null;
        store.clockOffset = 0;
        for (Store.Site s : store.sites) {
            s.active = s.activeInData;
            s.signedIn = null;
        }
        synchronized (store) {
            for (Map.Entry<String, String> e : changedSettings.entrySet()) {
                String[] k = e.getKey().split("\t");
                if (e.getValue() == null) store.site(k[0]).settings.remove(k[1]);
                else store.site(k[0]).settings.put(k[1], e.getValue());
            }
            changedSettings.clear();
            store.unplanned.clear();
            store.starts.clear();
            store.results.clear();
            store.jissekiIds.clear();
            store.photos.clear();
            store.anpi.clear();
            store.pushTokens.clear();
            store.noticeState.clear();
            store.approvedClients.clear();
        }
        satoFormat = null;
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Store.Site site = store.siteForPath(path);
            if (path.startsWith(site.prefix + "/")) path = path.substring(site.prefix.length());
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, List<Part>> files = new LinkedHashMap<>();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/form-data") && m.find()) {
                parseMultipart(body, m.group(1), fields, files);
            } else if (body.length > 0) {
                fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            Request r = new Request(ex.getRequestMethod(), site.id, path, query, fields, files);
            requests.add(r);
            save(r);
            String down = downPath;
            if (down != null && r.path.endsWith(down)) {
                send(ex, 503, "text/plain; charset=UTF-8", "down".getBytes(StandardCharsets.UTF_8));
                return;
            }
            route(ex, site, r, body.length > 0 ? fields : null);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, Store.Site site, Request r, Map<String, String> form) throws IOException {
        String text = "text/plain; charset=UTF-8", json = "application/json; charset=UTF-8", xml = "text/xml; charset=UTF-8";
        if (!site.active && r.path.startsWith("/smart/")) {
            send(ex, 404, text, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (r.path) {
            case "/userninsyou/syslogin.php": reply(ex, text, login(r.query)); return;
            case "/smart/approvals.php": reply(ex, text, approvals(site, r.fields)); return;
            case "/smart/android.php": reply(ex, json, settings(site)); return;
            case "/smart/logica_data_get.php": reply(ex, text, records.schedule(site, r.query)); return;
            case "/smart/logica_data_put.php": reply(ex, text, dataPut(site, r)); return;
            case "/smart/logica_file_put.php": reply(ex, json, photoPut(site, r)); return;
            case "/smart/logica_log_put.php": reply(ex, json, logPut(site, r)); return;
            case "/smart/logica_anpi_get.php": reply(ex, json, anpiGet(site, r.fields)); return;
            case "/smart/logica_anpi_put.php": reply(ex, json, anpiPut(site, r)); return;
            case "/smart/check_server_time.php": reply(ex, json, serverTime(site, r.fields)); return;
            case "/smart/logica_push_put.php": reply(ex, json, pushPut(site, r.fields)); return;
            case "/smart/file_get.php": {
                byte[] photo;
                synchronized (store) {
                    photo = store.photos.get(site.id + "|" + r.query.get("yotei_id") + "|" + Store.parseInt(r.query.getOrDefault("tokki_no", ""))
                            + "|" + Store.parseInt(r.query.getOrDefault("image_no", "")));
                }
                if (photo != null) send(ex, 200, "image/jpeg", photo);
                else send(ex, 404, text, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/kanri/file_put.php": download(ex, site, r.query); return;
            case "/sato/printformat": {
                satoFormat = r.fields.get("__format_archive_url");
                reply(ex, xml, satoFormat == null || satoFormat.isEmpty() ? String.format(XML_NG, "no format") : XML_OK);
                return;
            }
            case "/sato/print": {
                String f = r.fields.get("__format_archive_url");
                boolean ok = f != null && f.equals(satoFormat) && r.fields.containsKey("__format_id_number");
                reply(ex, xml, ok ? XML_OK : String.format(XML_NG, "format not registered"));
                return;
            }
            default:
                String html = pages.render(site, r.path, r.query, form);
                if (html != null) reply(ex, "text/html; charset=UTF-8", html);
                else send(ex, 404, text, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
        ex.close();
    }

    // ---- endpoints ----------------------------------------------------------------------------

    /** syslogin.php (login, URL refresh, kaiyakucheck): lines split on "\n" by the app. */
    private String login(Map<String, String> q) {
        Store.Carer c = store.carerByLogin(q.getOrDefault("id", ""));
        if (c == null || !c.password.equals(q.get("pw"))) return "OK\nng";
        if (!c.site.active) return "ng";
        return "ok\n1\t" + rootUrl(c.site.id) + "\tlogica_data_get.php\tlogica_data_put.php\t\t\tinst.php";
    }

    /** approvals.php: first character 0 = approved. */
    private String approvals(Store.Site site, Map<String, String> f) {
        if (!site.active || !store.authOk(site, f.get("code"))) return "1";
        String client = f.getOrDefault("client_id", "");
        synchronized (store) {
            if (!client.isEmpty()) store.approvedClients.add(site.id + "|" + client);
        }
        return "0";
    }

    /** android.php: {"values":{...}} from the site's settings; a site whose data names no product type runs the plain one. */
    private static String settings(Store.Site site) {
        StringBuilder b = new StringBuilder("{\"values\":{");
        Map<String, String> values = new LinkedHashMap<>(site.settings);
        values.putIfAbsent("CarewingProductType", "\"carewing\"");
        for (Map.Entry<String, String> e : values.entrySet()) {
            b.append(b.length() > 11 ? "," : "").append(json(e.getKey())).append(':').append(e.getValue());
        }
        return b.append("}}").toString();
    }

    /** logica_data_put.php?code=: a `start` file (one line) or a `data` file (records, then eof). */
    private String dataPut(Store.Site site, Request r) {
        boolean auth = store.authOk(site, r.query.get("code"));
        Part start = r.file("start"), data = r.file("data");
        if (start != null) {
            if (!auth) return "999\t1\t端末が認証されていません";
            String line = start.text().split("\r\n")[0];
            return store.start(site, line.split("\t", -1));
        }
        if (data == null) return "300\tファイルがありません";
        if (!auth) return "100\t端末が認証されていません";
        List<String> errors = new ArrayList<>();
        for (String line : data.text().split("\r\n")) {
            if (line.equals("eof")) break;
            String err = store.data(site, line.split("\t", -1));
            if (err != null) errors.add(err);
        }
        return errors.isEmpty() ? "000" : "200\t" + String.join(" / ", errors);
    }

    /** logica_file_put.php: one tokki photo (part files1). */
    private String photoPut(Store.Site site, Request r) {
        Map<String, String> f = r.fields;
        Part file = r.file("files1");
        String sid = f.getOrDefault("yotei_id", "");
        boolean params = "tokkijikou".equals(f.get("files_youto")) && !sid.isEmpty() && f.getOrDefault("tokki_no", "").matches("\\d+")
                && f.getOrDefault("image_no", "0").matches("\\d+");
        boolean sizeOk = file == null || file.data.length <= 10 * 1024 * 1024;
        String jid = "";
        boolean db = false;
        synchronized (store) {
            if (params && file != null && file.data.length > 0 && sizeOk && store.service(site, sid) != null) {
                store.photos.put(site.id + "|" + sid + "|" + Integer.parseInt(f.get("tokki_no")) + "|" + Integer.parseInt(f.getOrDefault("image_no", "0")), file.data);
                jid = String.valueOf(store.jissekiId(site, sid));
                db = true;
            }
        }
        String fileOk = file != null && file.data.length > 0 ? "ok" : "ng";
        return json("status", db ? "ok" : "ng", "parameters", params ? "ok" : "ng", "file", db ? fileOk : "ng", "db", db ? "ok" : "ng",
                "size_limit", sizeOk ? "ok" : "ng", "storage", "ok", "yotei_id", sid, "jisseki_id", jid);
    }

    /** logica_log_put.php?kid=: operation logs as parts logs[]. */
    private String logPut(Store.Site site, Request r) {
        if (!store.authOk(site, r.fields.get("code"))) return json("status", "error", "message", "端末が認証されていません");
        List<Part> logs = r.files.get("logs[]");
        if (logs == null || logs.isEmpty()) return json("status", "error", "message", "ログファイルがありません");
        return json("status", "success", "message", logs.size() + "件のログを受信しました");
    }

    /** logica_anpi_get.php?kid=: today's safety check of one user. */
    private String anpiGet(Store.Site site, Map<String, String> f) {
        if (!store.authOk(site, f.get("code"))) return json("status", 1, "status_message", "端末が認証されていません");
        synchronized (store) {
            Store.User u = store.user(site, Store.parseInt(f.getOrDefault("riyousya_id", "")));
            if (u == null) return json("status", 2, "status_message", "利用者が見つかりません");
            String date = f.getOrDefault("anpi_date", "");
            Map<String, String> a = store.anpi.get(site.id + "|" + u.id + "|" + date);
            if (a == null) return json("status", 0, "anpi_lock", false, "anpi_stat", 0, "anpi_memo", "", "anpi_date", date, "riyousya_name", u.name);
            return json("status", 0, "anpi_lock", true, "anpi_time", a.get("device_time"), "anpi_stat", Store.parseInt(a.get("anpi_stat")),
                    "anpi_memo", a.get("anpi_memo"), "anpi_date", date, "riyousya_name", u.name);
        }
    }

    /** logica_anpi_put.php?kid=: a JSON file `data`; 0 = saved, 100 = already recorded that day. */
    private String anpiPut(Store.Site site, Request r) {
        if (!store.authOk(site, r.fields.get("code"))) return json("status", 1, "status_message", "端末が認証されていません");
        Part data = r.file("data");
        if (data == null) return json("status", 3, "status_message", "データがありません");
        Map<String, String> a = parseJson(data.text());
        synchronized (store) {
            Store.User u = store.user(site, Store.parseInt(a.getOrDefault("riyousya_id", "")));
            if (u == null) return json("status", 2, "status_message", "利用者が見つかりません");
            String key = site.id + "|" + u.id + "|" + a.getOrDefault("anpi_date", "");
            if (store.anpi.containsKey(key)) return json("status", 100, "status_message", "本日の安否確認は記録済みです");
            store.anpi.put(key, a);
        }
        return json("status", 0, "status_message", "安否確認を記録しました");
    }

    /** check_server_time.php: the device clock is valid within 5 minutes of the server's. */
    private String serverTime(Store.Site site, Map<String, String> f) {
        Date now = store.now();
        Date device = Store.parse("yyyy-MM-dd HH:mm:ss", f.get("device_time"));
        boolean valid = device != null && Math.abs(device.getTime() - now.getTime()) <= 5 * 60 * 1000L;
        int status = store.authOk(site, f.get("code")) ? 0 : 1;
        return json("status", status, "is_valid_time", valid, "server_time", Store.fmt("yyyy-MM-dd HH:mm:ss").format(now));
    }

    /** logica_push_put.php: device token sign-in/out and notification receipts. */
    private String pushPut(Store.Site site, Map<String, String> f) {
        String action = f.get("action"), token = f.get("device_token");
        int kid = Store.parseInt(f.getOrDefault("kaigosya_id", ""));
        if (action == null || action.isEmpty()) return json("success", false, "message", "action がありません");
        if (token == null || token.isEmpty()) return json("success", false, "message", "device_token がありません");
        synchronized (store) {
            if (action.equals("sign_out:device")) {
                for (Map.Entry<String, Set<String>> e : store.pushTokens.entrySet()) if (e.getKey().startsWith(site.id + "|")) e.getValue().remove(token);
                return json("success", true, "message", "端末の登録を解除しました");
            }
            if (store.carer(site, kid) == null) return json("success", false, "message", "職員が見つかりません");
            String key = site.id + "|" + kid;
            if (action.equals("sign_in:kaigosya")) {
                store.pushTokens.computeIfAbsent(key, k -> new HashSet<String>()).add(token);
                return json("success", true, "message", "登録しました");
            }
            if (action.equals("sign_out:kaigosya")) {
                if (store.pushTokens.containsKey(key)) store.pushTokens.get(key).remove(token);
                return json("success", true, "message", "登録を解除しました");
            }
            int nid = Store.parseInt(f.getOrDefault("notification_id", ""));
            for (Store.Notice n : store.notices) {
                if (n.site == site && n.id == nid && (n.carerId == 0 || n.carerId == kid)) {
                    String stateKey = site.id + "|" + nid + "|" + kid;
                    boolean read = action.contains("confirm") || action.contains("read");
                    if (read || !"read".equals(store.noticeState.get(stateKey))) store.noticeState.put(stateKey, read ? "read" : "received");
                    return json("success", true, "message", read ? "既読にしました" : "受信を記録しました");
                }
            }
            return json("success", false, "message", "お知らせが見つかりません");
        }
    }

    /** kanri/file_put.php?operation=download: a user's attached file or a tokki photo, with Content-Length. */
    private void download(HttpExchange ex, Store.Site site, Map<String, String> q) throws IOException {
        byte[] bytes = null;
        String type = "application/octet-stream";
        synchronized (store) {
            if ("download".equals(q.get("operation")) && "mobile_file_browsing".equals(q.get("use"))) {
                Store.FileRec f = store.file(site, Store.parseInt(q.getOrDefault("id", "")));
                if (f != null) {
                    bytes = f.bytes;
                    type = f.mime;
                }
            } else if ("download".equals(q.get("operation")) && "tokkijikou".equals(q.get("use"))) {
                String sid = q.getOrDefault("yotei_id", "");
                Integer jid = store.jissekiIds.get(site.id + "|" + sid);
                if (jid != null && String.valueOf(jid).equals(q.get("jisseki_id"))) {
                    bytes = store.photos.get(site.id + "|" + sid + "|" + Store.parseInt(q.getOrDefault("tokki_no", "")) + "|" + Store.parseInt(q.getOrDefault("suffix", "")));
                    type = "image/jpeg";
                }
            }
        }
        if (bytes != null) send(ex, 200, type, bytes);
        else send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---- parsing and formatting -------------------------------------------------------------

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** name=value pairs of a query string or a urlencoded body; later names win. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) m.put(decode(pair), "");
            else m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** multipart/form-data as the app's HttpMultipartSender writes it; a body cut short ends with its last part. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, List<Part>> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headEnd = indexOf(body, blank, start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            int end = indexOf(body, next, headEnd + 4);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end < 0 ? body.length : end);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
            Matcher filename = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (filename.find()) files.computeIfAbsent(name.group(1), k -> new ArrayList<Part>()).add(new Part(name.group(1), filename.group(1), data));
                else fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = end < 0 ? -1 : end + 2;
        }
    }

    /** A JSON string literal. */
    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** A flat JSON object from name/value pairs; strings are quoted, numbers and booleans are not. */
    static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            b.append(i == 0 ? "" : ",").append(json((String) kv[i])).append(':')
                    .append(v instanceof Number || v instanceof Boolean ? v.toString() : json(String.valueOf(v == null ? "" : v)));
        }
        return b.append('}').toString();
    }

    /** A flat JSON object (as the app's org.json writes it) as name to text value. */
    static Map<String, String> parseJson(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        int[] i = {s.indexOf('{') + 1};
        while (i[0] > 0 && i[0] < s.length()) {
            char c = s.charAt(i[0]);
            if (c == '}') break;
            if (c == ',' || Character.isWhitespace(c)) {
                i[0]++;
                continue;
            }
            String key = jsonString(s, i);
            while (s.charAt(i[0]) != ':') i[0]++;
            i[0]++;
            while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
            String value;
            if (s.charAt(i[0]) == '"') {
                value = jsonString(s, i);
            } else {
                int e = i[0];
                while (e < s.length() && ",}".indexOf(s.charAt(e)) < 0) e++;
                value = s.substring(i[0], e).trim();
                i[0] = e;
            }
            m.put(key, value);
        }
        return m;
    }

    private static String jsonString(String s, int[] i) {
        StringBuilder b = new StringBuilder();
        int p = s.indexOf('"', i[0]) + 1;
        for (char c; (c = s.charAt(p)) != '"'; p++) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(++p);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(p + 1, p + 5), 16)); p += 4; break;
                default: b.append(e);
            }
        }
        i[0] = p + 1;
        return b.toString();
    }

    /** With -Dstubserver.dir, every request is also written there: fields as text, file parts as they came. */
    private void save(Request r) throws IOException {
        if (dir == null) return;
        String base = String.format("%05d-%s", requests.size(), r.path.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^_+", ""));
        try (OutputStream o = new FileOutputStream(new File(dir, base + ".txt"))) {
            o.write((r.method + " " + r.site + " " + r.path + "\nquery " + r.query + "\nfields " + r.fields + "\n").getBytes(StandardCharsets.UTF_8));
        }
        int n = 0;
        for (List<Part> parts : r.files.values()) {
            for (Part p : parts) {
                try (OutputStream o = new FileOutputStream(new File(dir, base + "-" + (n++) + "-" + p.name.replaceAll("[^A-Za-z0-9._-]+", "_") + ".bin"))) {
                    o.write(p.data);
                }
            }
        }
    }
}
