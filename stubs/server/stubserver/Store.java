// Stand-in for the app's back-end server: the data set (loaded from data.txt) and everything the
// app uploaded, kept in memory.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class Site {
        String id, prefix, name, authCode;
        boolean active, activeInData;
        Carer signedIn;                                             // who signed in to the management site (sso_login.php)
        final Map<String, String> settings = new LinkedHashMap<>();
        final List<String[]> masters = new ArrayList<>();
    }

    static final class Carer {
        Site site;
        int id;
        String login, password, name, kana;
        String[] cards;
        boolean zuiji, admin;
    }

    static final class User {
        Site site;
        int id;
        String name, kana, sex, age, room, tel, address, siji;
        String[] cards;
    }

    /** A planned service, or a planned business task (its name in kigouTitle). */
    static final class Plan {
        Site site;
        String id, days, start, end, kigouTitle, serviceCode = "", body = "", life = "", kasan = "", co = "";
        int userId, carerId;
        boolean approved;                                           // the office approves its records once they come
    }

    static final class FileRec {
        Site site;
        int id, userId;
        String name, desc, mime;
        byte[] bytes;
    }

    static final class Notice {
        Site site;
        int id, carerId;
        String time, title, body;
    }

    /** One service of one date: a planned one (from a plan) or an unplanned one made on the device. */
    static final class Service {
        Site site;
        String sid, kigouTitle = "", serviceCode = "", body = "", life = "", kasan = "", co = "";
        int userId, carerId;
        Date start, end;
        boolean unplanned, approved;
    }

    /** A received service start (one line of the `start` file). */
    static final class Start {
        String[] fields;
        int carerId, userId, seq;
        Date time;
    }

    final List<Site> sites = new ArrayList<>();
    final List<Carer> carers = new ArrayList<>();
    final List<User> users = new ArrayList<>();
    final List<Plan> plans = new ArrayList<>();
    final List<Plan> tasks = new ArrayList<>();
    final List<FileRec> files = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final List<String[]> paid = new ArrayList<>();

    // What the app sent. Keys are "<site>|<service id>" unless noted.
    final Map<String, Service> unplanned = new LinkedHashMap<>();
    final Map<String, Start> starts = new LinkedHashMap<>();
    final Map<String, String[]> results = new LinkedHashMap<>();   // one `data` record (61 fields)
    final Map<String, Integer> jissekiIds = new HashMap<>();
    final Map<String, byte[]> photos = new LinkedHashMap<>();       // key + "|" + tokki no + "|" + image no
    final Map<String, Map<String, String>> anpi = new LinkedHashMap<>(); // "<site>|<rid>|<date>"
    final Map<String, Set<String>> pushTokens = new HashMap<>();    // "<site>|<kid>" -> tokens
    final Map<String, String> noticeState = new HashMap<>();        // "<site>|<nid>|<kid>" -> received/read
    final Set<String> approvedClients = new HashSet<>();            // "<site>|<client id>"
    private int startSeq;
    volatile long clockOffset;                                      // how far this server's clock is off (tests)

    static Store load(String path) throws IOException {
        File local = new File("stubs/server/data.txt");
        InputStream in = path != null ? new FileInputStream(path)
                : local.isFile() ? new FileInputStream(local) : Store.class.getResourceAsStream("/data.txt");
        if (in == null) throw new IOException("no data set: stubs/server/data.txt or /data.txt on the class path");
        Store s = new Store();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                s.add(line.split("\t", -1));
            }
        }
        return s;
    }

    private static String col(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private void add(String[] f) {
        if (f[0].equals("site")) {
            Site s = new Site();
            s.id = f[1]; s.prefix = f[2]; s.name = f[3]; s.authCode = f[4]; s.active = s.activeInData = !"cancelled".equals(col(f, 5));
            sites.add(s);
            return;
        }
        Site site = site(f[1]);
        if (site == null) throw new IllegalArgumentException("unknown site in data line: " + String.join("\t", f));
        switch (f[0]) {
            case "setting": site.settings.put(f[2], f[3]); break;
            case "master": {
                String[] m = new String[f.length - 2];
                System.arraycopy(f, 2, m, 0, m.length);
                site.masters.add(m);
                break;
            }
            case "carer": {
                Carer c = new Carer();
                c.site = site; c.id = Integer.parseInt(f[2]); c.login = f[3]; c.password = f[4];
                c.name = f[5]; c.kana = f[6]; c.cards = f[7].split(","); c.zuiji = "t".equals(col(f, 8)); c.admin = "a".equals(col(f, 9));
                carers.add(c);
                break;
            }
            case "user": {
                User u = new User();
                u.site = site; u.id = Integer.parseInt(f[2]); u.name = f[3]; u.kana = f[4]; u.sex = f[5]; u.age = f[6];
                u.cards = f[7].split(","); u.room = col(f, 8); u.tel = col(f, 9); u.address = col(f, 10); u.siji = col(f, 11);
                users.add(u);
                break;
            }
            case "plan": {
                Plan p = new Plan();
                p.site = site; p.id = f[2]; p.userId = Integer.parseInt(f[3]); p.carerId = Integer.parseInt(f[4]);
                p.days = f[5]; p.start = f[6]; p.end = f[7]; p.kigouTitle = f[8]; p.serviceCode = col(f, 9);
                p.body = col(f, 10); p.life = col(f, 11); p.kasan = col(f, 12); p.co = col(f, 13);
                plans.add(p);
                break;
            }
            case "approved": {
                for (Plan p : plans) if (p.site == site && p.id.equals(f[2])) p.approved = true;
                break;
            }
            case "task": {
                Plan p = new Plan();
                p.site = site; p.id = f[2]; p.carerId = Integer.parseInt(f[3]); p.days = f[4]; p.start = f[5]; p.end = f[6]; p.kigouTitle = f[7];
                tasks.add(p);
                break;
            }
            case "file": {
                FileRec r = new FileRec();
                r.site = site; r.id = Integer.parseInt(f[2]); r.userId = Integer.parseInt(f[3]); r.name = f[4];
                r.desc = f[5]; r.mime = f[6]; r.bytes = Base64.getDecoder().decode(f[7]);
                files.add(r);
                break;
            }
            case "notice": {
                Notice n = new Notice();
                n.site = site; n.id = Integer.parseInt(f[2]); n.carerId = f[3].equals("*") ? 0 : Integer.parseInt(f[3]);
                n.time = f[4]; n.title = f[5]; n.body = f[6];
                notices.add(n);
                break;
            }
            case "paid": paid.add(new String[]{site.id, f[2], f[3]}); break;
            default: throw new IllegalArgumentException("unknown data line kind: " + f[0]);
        }
    }

    // ---- look-ups -------------------------------------------------------------------------

    Site site(String id) {
        for (Site s : sites) if (s.id.equals(id)) return s;
        return null;
    }

    /** The site whose URL prefix starts the path (the longest one), else the site without a prefix. */
    Site siteForPath(String path) {
        Site best = null;
        for (Site s : sites) {
            if (!s.prefix.isEmpty() && path.startsWith(s.prefix + "/") && (best == null || s.prefix.length() > best.prefix.length())) best = s;
        }
        if (best != null) return best;
        for (Site s : sites) if (s.prefix.isEmpty()) return s;
        return sites.get(0);
    }

    Carer carerByLogin(String login) {
        for (Carer c : carers) if (c.login.equals(login)) return c;
        return null;
    }

    Carer carerByCard(Site site, String card) {
        for (Carer c : carers) if (c.site == site && hasCard(c.cards, card)) return c;
        return null;
    }

    Carer carer(Site site, int id) {
        for (Carer c : carers) if (c.site == site && c.id == id) return c;
        return null;
    }

    User userByCard(Site site, String card) {
        for (User u : users) if (u.site == site && hasCard(u.cards, card)) return u;
        return null;
    }

    User user(Site site, int id) {
        for (User u : users) if (u.site == site && u.id == id) return u;
        return null;
    }

    List<User> users(Site site) {
        List<User> l = new ArrayList<>();
        for (User u : users) if (u.site == site) l.add(u);
        return l;
    }

    private static boolean hasCard(String[] cards, String card) {
        if (card == null) return false;
        for (String c : cards) if (c.equalsIgnoreCase(card)) return true;
        return false;
    }

    FileRec file(Site site, int id) {
        for (FileRec r : files) if (r.site == site && r.id == id) return r;
        return null;
    }

    /** The client auth code the app sends once approved: md5hex("c" + code + "w"), lower case. */
    boolean authOk(Site site, String code) {
        return code != null && code.equals(md5("c" + site.authCode + "w"));
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- services ---------------------------------------------------------------------------

    /** This server's clock. */
    Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    static SimpleDateFormat fmt(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    static Date parse(String pattern, String text) {
        try {
            return text == null || text.isEmpty() ? null : fmt(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean onDay(String days, Date date) {
        if (days.equals("*")) return true;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int iso = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday = 1 .. Sunday = 7
        return days.indexOf((char) ('0' + iso)) >= 0;
    }

    private static Service planned(Plan p, String ymd) {
        Service s = new Service();
        s.site = p.site; s.sid = p.id + "-" + ymd; s.userId = p.userId; s.carerId = p.carerId;
        s.start = parse("yyyyMMdd HH:mm", ymd + " " + p.start);
        s.end = parse("yyyyMMdd HH:mm", ymd + " " + p.end);
        s.kigouTitle = p.kigouTitle; s.serviceCode = p.serviceCode; s.body = p.body; s.life = p.life; s.kasan = p.kasan; s.co = p.co;
        s.approved = p.approved;
        return s;
    }

    /** The occurrences on the day of the site's plans (or planned tasks). */
    private static List<Service> occurrences(List<Plan> from, Site site, Date day) {
        String ymd = fmt("yyyyMMdd").format(day);
        List<Service> l = new ArrayList<>();
        for (Plan p : from) if (p.site == site && onDay(p.days, day)) l.add(planned(p, ymd));
        return l;
    }

    /** Services of the day (planned and unplanned), in start order. */
    synchronized List<Service> servicesOn(Site site, Date day) {
        String ymd = fmt("yyyyMMdd").format(day);
        List<Service> l = occurrences(plans, site, day);
        for (Service s : unplanned.values()) if (s.site == site && fmt("yyyyMMdd").format(s.start).equals(ymd)) l.add(s);
        Collections.sort(l, (a, b) -> a.start.compareTo(b.start));
        return l;
    }

    /** Planned business tasks of the day. */
    synchronized List<Service> tasksOn(Site site, Date day) {
        return occurrences(tasks, site, day);
    }

    /** A known service: an unplanned one received before, or the occurrence of a plan on its date. */
    synchronized Service service(Site site, String sid) {
        Service u = unplanned.get(site.id + "|" + sid);
        return u != null ? u : occurrence(plans, site, sid);
    }

    /** The occurrence <plan id>-<yyyyMMdd> of one of the plans (or planned tasks), or null. */
    private static Service occurrence(List<Plan> from, Site site, String sid) {
        int dash = sid.lastIndexOf('-');
        if (dash < 0) return null;
        Date day = parse("yyyyMMdd", sid.substring(dash + 1));
        if (day == null || !fmt("yyyyMMdd").format(day).equals(sid.substring(dash + 1))) return null;
        for (Plan p : from) {
            if (p.site == site && p.id.equals(sid.substring(0, dash)) && onDay(p.days, day)) return planned(p, sid.substring(dash + 1));
        }
        return null;
    }

    private Service rememberUnplanned(Site site, String sid, int userId, int carerId, Date start, Date end) {
        Service s = unplanned.get(site.id + "|" + sid);
        if (s == null) {
            s = new Service();
            s.site = site; s.sid = sid; s.unplanned = true;
            unplanned.put(site.id + "|" + sid, s);
        }
        s.userId = userId; s.carerId = carerId;
        if (start != null) s.start = start;
        s.end = end != null ? end : s.start;
        return s;
    }

    int jissekiId(Site site, String sid) {
        String key = site.id + "|" + sid;
        Integer id = jissekiIds.get(key);
        if (id == null) jissekiIds.put(key, id = jissekiIds.size() + 1);
        return id;
    }

    // ---- uploads ---------------------------------------------------------------------------

    /**
     * One `start` line: sid, r_start, riyousya id, card, kaigosya id, card array text, location,
     * unplanned sid. Returns the answer the app reads (999 TAB 1|2 TAB message, or 000).
     */
    synchronized String start(Site site, String[] f) {
        String planned = f[0], unplannedSid = col(f, 7);
        String sid = planned.isEmpty() ? unplannedSid : planned;
        int rid = parseInt(col(f, 2)), kid = parseInt(col(f, 4));
        Date time = parse("yyyy-MM-dd HH:mm:ss", col(f, 1));
        if (sid.isEmpty() || time == null) return "999\t1\t開始データが正しくありません";
        if (carer(site, kid) == null) return "999\t1\t職員が登録されていません";
        if (!planned.isEmpty() && service(site, planned) == null) return "999\t1\tこのサービスの予定がありません";
        String key = site.id + "|" + sid;
        String[] done = results.get(key);
        if (done != null && !"c".equals(done[27])) return "999\t1\tこのサービスは既に終了しています";
        Start before = starts.get(key);
        Start s = new Start();
        s.fields = f; s.carerId = kid; s.userId = rid; s.time = time; s.seq = ++startSeq;
        starts.put(key, s);
        if (planned.isEmpty()) rememberUnplanned(site, sid, rid, kid, time, null);
        if (before != null && before.carerId != kid) {
            return "999\t2\t" + carer(site, before.carerId).name + "さんが開始済みのサービスです。開始しますか？";
        }
        return "000";
    }

    /** One `data` record of 61 fields (SERVER.md 5.2). Returns null when stored, else the reason. */
    synchronized String data(Site site, String[] f) {
        if (f.length < 61) return "項目数が足りません";
        String sid = !f[0].isEmpty() ? f[0] : f[25];
        if (sid.isEmpty()) return "サービスIDがありません";
        if (!f[0].isEmpty() && service(site, f[0]) == null && !("t".equals(f[59]) && taskName(site, f[0]) != null)) return "予定がありません: " + f[0];
        if (f[0].isEmpty()) {
            Date st = parse("yyyy-MM-dd HH:mm:ss", cut(f[1])), en = parse("yyyy-MM-dd HH:mm:ss", cut(f[2]));
            Service known = unplanned.get(site.id + "|" + sid);
            if (st == null && known == null) return "開始時刻がありません: " + sid;
            rememberUnplanned(site, sid, parseInt(f[19]), parseInt(f[21]), st, en);
        }
        results.put(site.id + "|" + sid, f);
        jissekiId(site, sid);
        return null;
    }

    /** The name of a business task: a planned one (<task id>-<yyyyMMdd>) or one chosen from the site's task menu (master 609: its id ends with _<task service id>); null for none. */
    synchronized String taskName(Site site, String sid) {
        Service t = occurrence(tasks, site, sid);
        if (t != null) return t.kigouTitle;
        for (String[] m : site.masters) {
            for (int i = 1; m[0].equals("609") && i < m.length; i++) {
                String[] item = m[i].split(";");
                if (sid.endsWith("_" + item[0])) return item[1];
            }
        }
        return null;
    }

    /** Drops an optional ",HH:MM" change suffix from a time field. */
    static String cut(String t) {
        int i = t.indexOf(',');
        return i < 0 ? t : t.substring(0, i);
    }

    static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    synchronized int unreadNotices(Site site, int kid) {
        int n = 0;
        for (Notice x : notices) {
            if (x.site == site && (x.carerId == 0 || x.carerId == kid) && !"read".equals(noticeState.get(site.id + "|" + x.id + "|" + kid))) n++;
        }
        return n;
    }
}
