// Stand-in for the app's back-end server: builds the CRLF/TAB schedule records (SERVER.md section 4)
// from the data set and from what the app uploaded before.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Records {
    private final Store store;

    Records(Store store) {
        this.store = store;
    }

    private static void line(StringBuilder b, Object... fields) {
        for (int i = 0; i < fields.length; i++) b.append(i == 0 ? "" : "\t").append(fields[i]);
        b.append("\r\n");
    }

    private static String join(List<String> l) {
        return String.join("\t", l);
    }

    private static String time(Date d) {
        return Store.fmt("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** GET of the data URL (logica_data_get.php) with the app's query. */
    String schedule(Store.Site site, Map<String, String> q) {
        if ("t".equals(q.get("mode"))) return history(site, q.get("rid"));
        StringBuilder b = new StringBuilder();
        if (!store.authOk(site, q.get("code"))) {
            line(b, 999, "端末が認証されていません");
            return b.toString();
        }
        synchronized (store) {
            if ("r".equals(q.get("mode"))) {
                for (Store.User u : store.users(site)) {
                    if (q.containsKey("rtag") ? u == store.userByCard(site, q.get("rtag")) : u.id == Store.parseInt(q.getOrDefault("rid", ""))) userLines(b, u);
                }
                line(b, 999);
                return b.toString();
            }
            Store.Carer c = q.containsKey("ktag") ? store.carerByCard(site, q.get("ktag")) : store.carer(site, Store.parseInt(q.getOrDefault("kid", "")));
            Date day = q.containsKey("date") ? Store.parse("yyyyMMdd", q.get("date")) : new Date();
            if (c == null || day == null) {
                line(b, 999, c == null ? "このタグは登録されていません" : "日付が正しくありません");
                return b.toString();
            }
            // With rtag (an ad-hoc start) the answer holds that user's services of the day, whoever plans them.
            boolean byUser = q.containsKey("rtag");
            Store.User only = byUser ? store.userByCard(site, q.get("rtag")) : null;

            line(b, 901, 1);
            line(b, 1, c.id, c.name, c.kana, String.join(",", c.cards), c.zuiji ? "t" : "", 0, c.admin ? 1 : 0);
            for (String[] m : site.masters) line(b, (Object[]) m);
            for (Store.User u : store.users(site)) userLines(b, u);
            List<String> mine = new ArrayList<>(), unplanned = new ArrayList<>();
            for (Store.Service s : store.servicesOn(site, day)) {
                if (byUser ? only == null || s.userId != only.id : s.carerId != c.id) continue;
                serviceLines(b, s);
                if (s.carerId == c.id) mine.add(s.sid);
                if (s.unplanned) unplanned.add(s.sid);
            }
            if (!byUser) taskLines(b, site, c, day);
            if (!unplanned.isEmpty()) line(b, 8, join(unplanned));
            // 103 even when empty: the app adds the business tasks it starts to that list (UserDataBase.setUnplannedTask)
            List<Object> own = new ArrayList<>(Collections.singletonList(103));
            own.addAll(mine);
            line(b, own.toArray());
            pendingLines(b, site, c);
            line(b, 513, store.unreadNotices(site, c.id));
            line(b, 600, time(store.now()));
            if (!q.containsKey("no_calendar")) calendarLine(b, site, c, day);
            line(b, 999);
        }
        return b.toString();
    }

    /** 500 user, 510 instruction, 514 attached files. */
    private void userLines(StringBuilder b, Store.User u) {
        line(b, 500, u.id, u.name, u.kana, u.sex, u.age, "", "", "", "", "", "", String.join(",", u.cards), u.room);
        if (!u.siji.isEmpty()) line(b, 510, u.id, u.siji);
        for (Store.FileRec f : store.files) {
            if (f.site == u.site && f.userId == u.id) {
                line(b, 514, u.id, f.id, f.name, f.desc, f.mime, f.bytes.length, Base64.getEncoder().encodeToString(f.bytes));
            }
        }
    }

    /** 2 planned service, then what was uploaded for it: 4 result or 6 cancel (for a service only started, 4 with its start and status 0), 5 room record, 516 movement, 512 photos; then 612 its co-workers (after 2 and 4, which reset them) and 20 when its record came and its plan is approved. */
    private void serviceLines(StringBuilder b, Store.Service s) {
        if (s.kasan.isEmpty()) {
            line(b, 2, s.userId, s.sid, time(s.start), time(s.end), s.body, s.life, s.kigouTitle, s.serviceCode);
        } else {
            line(b, 2, s.userId, s.sid, time(s.start), time(s.end), s.body, s.life, s.kigouTitle, s.serviceCode, "", "", "", s.kasan);
        }
        String key = s.site.id + "|" + s.sid;
        String[] f = store.results.get(key);
        Store.Start st = store.starts.get(key);
        if (f == null && st != null) {
            // s1-s18 with the received start and the end its pending line shows (the app sends a start only with an end), s20 "0": not ended
            Object[] started = new Object[21];
            Arrays.fill(started, "");
            started[0] = 4;
            started[1] = s.sid;
            started[2] = time(st.time);
            started[3] = time(pendingEnd(s, st));
            started[20] = "0";
            line(b, started);
        }
        if (f != null) {
            if (f[27].equals("c")) {
                line(b, 6, s.sid);
            } else if (!f[27].matches("\\d+")) { // a digit is the raw status of a movement-only upload
                String[] k = f[41].split(";", -1);
                line(b, 4, s.sid, Store.cut(f[1]), Store.cut(f[2]), f[3], f[4], f[5], f[6], f[7], f[8], f[9],
                        f[11], f[12], f[10], f[14], f[13], f[15], f[16], f[17], "", "1",
                        f[28], f[29], f[30], f[31], f[32], f[33], f[34],
                        (Store.parseInt(f[43]) & 1) != 0 ? "t" : "f", k.length == 4 && k[3].equals("1") ? "t" : "f",
                        f[44], f[45], f[46], f[48]);
                if (!f[40].isEmpty()) line(b, 5, s.sid, f[40], store.jissekiId(s.site, s.sid)); // s3: the server's number of the record (sd_num)
            }
            boolean moved = f[51].equals("t");
            for (int i = 52; i <= 58; i++) moved |= Store.parseDouble(f[i]) != 0;
            if (moved) line(b, 516, s.sid, f[51], f[52], f[53], f[54], f[55], f[56], f[57], f[58]);
        }
        TreeMap<Integer, Integer> counts = new TreeMap<>();
        for (String p : store.photos.keySet()) {
            String[] k = p.split("\\|");
            if ((k[0] + "|" + k[1]).equals(key)) counts.merge(Integer.parseInt(k[2]), 1, Integer::sum);
        }
        if (!counts.isEmpty()) {
            List<String> idx = new ArrayList<>(), n = new ArrayList<>();
            for (int t = 0; t <= counts.lastKey(); t++) {
                if (counts.containsKey(t)) idx.add(String.valueOf(t));
                n.add(String.valueOf(counts.getOrDefault(t, 0)));
            }
            line(b, 512, s.sid, String.join(",", idx), String.join(",", n));
        }
        for (String name : s.co.split(";")) if (!name.isEmpty()) line(b, 612, s.sid, name);
        if (f != null && s.approved) line(b, 20, s.sid);
    }

    /** 608 the caregiver's planned business tasks of the day and the tasks (planned or from the menu) whose records came that day; 621 the record of each. */
    private void taskLines(StringBuilder b, Store.Site site, Store.Carer c, Date day) {
        Map<String, String[]> tasks = new LinkedHashMap<>(); // sid -> start, end, name
        for (Store.Service t : store.tasksOn(site, day)) if (t.carerId == c.id) tasks.put(t.sid, new String[] {time(t.start), time(t.end), t.kigouTitle});
        String ymd = Store.fmt("yyyy-MM-dd").format(day);
        for (Map.Entry<String, String[]> e : store.results.entrySet()) {
            String[] f = e.getValue();
            if (e.getKey().startsWith(site.id + "|") && f[59].equals("t") && Store.parseInt(f[21]) == c.id && Store.cut(f[1]).startsWith(ymd)) {
                tasks.putIfAbsent(f[0], new String[] {Store.cut(f[1]), Store.cut(f[2]), store.taskName(site, f[0])});
            }
        }
        for (Map.Entry<String, String[]> t : tasks.entrySet()) {
            String[] v = t.getValue(), f = store.results.get(site.id + "|" + t.getKey());
            line(b, 608, t.getKey(), v[0], v[1], v[2], "");
            if (f != null) line(b, 621, t.getKey(), Store.cut(f[1]), Store.cut(f[2]), "1", f[51], f[52], f[53], f[54], f[57], f[58], f[55], f[56]);
        }
    }

    /** 10: services this caregiver started whose results have not come. */
    private void pendingLines(StringBuilder b, Store.Site site, Store.Carer c) {
        for (Map.Entry<String, Store.Start> e : store.starts.entrySet()) {
            Store.Start st = e.getValue();
            String sid = e.getKey().substring(site.id.length() + 1);
            if (!e.getKey().startsWith(site.id + "|") || st.carerId != c.id || store.results.containsKey(e.getKey())) continue;
            Store.Service s = store.service(site, sid);
            Store.User u = store.user(site, st.userId);
            line(b, 10, time(st.time), time(pendingEnd(s, st)), u != null ? u.name : "", "サービス終了が登録されていません", sid, st.seq);
        }
    }

    /** The end of a started service whose result has not come: its planned end, or its start when that is later. */
    private static Date pendingEnd(Store.Service s, Store.Start st) {
        return s != null && s.end.after(st.time) ? s.end : st.time;
    }

    /** 700: for the month of the day and the next one, a bit per day that has a service of the caregiver. */
    private void calendarLine(StringBuilder b, Store.Site site, Store.Carer c, Date day) {
        List<Object> f = new ArrayList<>();
        f.add(700);
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for (int m = 0; m < 2; m++, cal.add(Calendar.MONTH, 1)) {
            Calendar d = (Calendar) cal.clone();
            int bits = 0;
            while (d.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                for (Store.Service s : store.servicesOn(site, d.getTime())) {
                    if (s.carerId == c.id) bits |= 1 << (d.get(Calendar.DAY_OF_MONTH) - 1);
                }
                d.add(Calendar.DAY_OF_MONTH, 1);
            }
            f.add(cal.get(Calendar.MONTH) + 1);
            f.add(Integer.toHexString(bits).toUpperCase());
        }
        line(b, f.toArray());
    }

    /** mode=t: 10 lines of earlier tokki texts of a user, newest first. */
    String history(Store.Site site, String rid) {
        StringBuilder b = new StringBuilder();
        List<String[]> l = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<String, String[]> e : store.results.entrySet()) {
                String[] f = e.getValue();
                if (e.getKey().startsWith(site.id + "|") && f[19].equals(rid) && !f[9].isEmpty() && !f[1].isEmpty()) l.add(f);
            }
        }
        Collections.sort(l, (x, y) -> Store.cut(y[1]).compareTo(Store.cut(x[1])));
        for (String[] f : l) {
            Store.Carer c = store.carer(site, Store.parseInt(f[21]));
            line(b, 10, Store.cut(f[1]), Store.cut(f[2]), c != null ? c.name : "", f[9]);
        }
        line(b, 999);
        return b.toString();
    }
}
