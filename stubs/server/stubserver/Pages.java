// Stand-in for the app's back-end server: the plain HTML pages the app opens in its WebViews, built
// from the data set and the uploads. Buttons call the app's window.android.* bridge methods.
package stubserver;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Pages {
    private static final String[] KANA_ROWS = {"アイウエオ", "カキクケコ", "サシスセソ", "タチツテト", "ナニヌネノ",
        "ハヒフヘホ", "マミムメモ", "ヤユヨ", "ラリルレロ", "ワヲン"};
    private static final String[] ROW_NAMES = {"ア", "カ", "サ", "タ", "ナ", "ハ", "マ", "ヤ", "ラ", "ワ"};
    private static final String[] ANPI = {"未確認", "安否確認済", "確認不要", "不明"};

    private final Store store;

    Pages(Store store) {
        this.store = store;
    }

    // ---- HTML helpers -------------------------------------------------------------------------

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Escaped text with the app's backslash-n turned into line breaks. */
    private static String text(String s) {
        return esc(s).replace("\\n", "<br>").replace("\n", "<br>");
    }

    private static String js(Object v) {
        if (v instanceof Integer) return v.toString();
        return "'" + v.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "").replace("\t", "\\t") + "'";
    }

    /** A button that calls window.android.method(args...). */
    private static String btn(String label, String method, Object... args) {
        StringBuilder call = new StringBuilder("window.android.").append(method).append('(');
        for (int i = 0; i < args.length; i++) call.append(i == 0 ? "" : ",").append(js(args[i]));
        return "<button onclick=\"" + esc(call.append(')').toString()) + "\">" + esc(label) + "</button> ";
    }

    private static String link(String label, String href) {
        return "<a href=\"" + esc(href) + "\">" + esc(label) + "</a> ";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:8px}li{margin:6px 0}button{margin:2px}</style></head>\n<body><h1>"
                + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String hm(Date d) {
        return Store.fmt("HH:mm").format(d);
    }

    // ---- routing ----------------------------------------------------------------------------

    /** The page for a path under the site (prefix removed), or null when there is none. */
    String render(Store.Site site, String path, Map<String, String> q, Map<String, String> form) {
        synchronized (store) {
            String mode = q.getOrDefault("mode", "");
            if (path.equals("/kanri/sso_login.php") || path.equals("/orixFL/web/sso_login.php")) return sso(site, path, q, form);
            if (path.equals("/smart/push_notification/push_history.php")) return pushHistory(site, q);
            if (path.equals("/privacy.html") || path.equals("/privacy_sc.html")) {
                return page("プライバシーポリシー", "<p>このアプリは、サービスの記録に必要な個人情報をその目的にのみ利用します。</p>");
            }
            // The app opens root + "kanri/?mode=..." (so under /smart/); /kanri/ answers the same.
            if (path.matches("(/smart)?/kanri/(index\\.php)?")) {
                switch (mode) {
                    case "riyousya_ichiran": return userList(site, q);
                    case "riyousya_joho": return userInfo(site, q);
                    case "yuuryou_ichiran": return paidList(site);
                    default: return null;
                }
            }
            if (path.equals("/smart/") || path.equals("/smart/index.php") || path.equals("/smart/inst.php")) {
                switch (mode) {
                    case "riyousya_sijisyo": return instructions(site, q);
                    case "riyousya_rireki": return records(site, "実施履歴", q, false);
                    case "riyousya_jissekikanri":
                    case "riyousya_jissekikanri_care": return records(site, "実施記録", q, true);
                    case "jisseki_kanri_kannai": return roomRecords(site);
                    case "moushiokuri": return handover(site);
                    case "my_page": return myPage(site, q);
                    default: return null;
                }
            }
            return null;
        }
    }

    // ---- pages ------------------------------------------------------------------------------

    private String userList(Store.Site site, Map<String, String> q) {
        Store.Carer c = store.carer(site, Store.parseInt(q.getOrDefault("kid", "")));
        boolean anpi = "true".equals(q.get("anpi_chk")), info = "true".equals(q.get("riyousya_info"));
        boolean select = "true".equals(q.get("noNavi"));
        int row = q.containsKey("choice_row") ? Store.parseInt(q.get("choice_row")) : -1;
        String choice = q.get("choice");
        StringBuilder b = new StringBuilder("<p>");
        String base = site.prefix + "/smart/kanri/?mode=riyousya_ichiran" + (select ? "&noNavi=true" : "") + "&kid=" + (c != null ? c.id : 0)
                + (anpi ? "&anpi_chk=true" : "") + (info ? "&riyousya_info=true" : "");
        b.append(link("全員", base));
        for (int i = 0; i < ROW_NAMES.length; i++) b.append(link(ROW_NAMES[i], base + "&choice_row=" + i));
        b.append("</p><ul>");
        String today = Store.fmt("yyyy-MM-dd").format(new Date());
        for (Store.User u : store.users(site)) {
            // The base letter of the kana's first character: ガ counts as カ.
            String first = u.kana.isEmpty() ? "" : Normalizer.normalize(u.kana, Normalizer.Form.NFD).substring(0, 1);
            if (row >= 0 && row < KANA_ROWS.length && (first.isEmpty() || !KANA_ROWS[row].contains(first))) continue;
            if (choice != null && !choice.isEmpty() && !first.equals(choice)) continue;
            b.append("<li>").append(esc(u.name)).append("（").append(esc(u.kana)).append("） ").append(esc(u.room)).append("<br>");
            if (anpi) {
                Map<String, String> a = store.anpi.get(site.id + "|" + u.id + "|" + today);
                b.append(ANPI[a == null ? 0 : Math.min(3, Store.parseInt(a.get("anpi_stat")))]).append(' ');
                b.append(btn("安否確認", "selectuser", u.id, u.name));
            } else if (info) {
                b.append(btn("実施記録", "showRiyousyaInfo", u.id)).append(btn("計画書", "showInstructionsActivitySijisyo", u.id))
                        .append(btn("履歴", "showInstructionsActivityRireki", u.id));
            } else if (select) {
                b.append(btn("選択", "selectuser", u.id, u.name)).append(btn("計画書", "showInstructionsActivitySijisyo", u.id))
                        .append(btn("履歴", "showInstructionsActivityRireki", u.id));
            } else {
                b.append(btn("計画書", "showKeikakusyo", String.valueOf(u.id))).append(btn("履歴", "showRireki", String.valueOf(u.id)))
                        .append(btn("情報", "showJoho", String.valueOf(u.id)));
                for (Store.Service s : store.servicesOn(site, new Date())) {
                    if (c != null && s.carerId == c.id && s.userId == u.id && !store.results.containsKey(site.id + "|" + s.sid)) {
                        b.append(btn(hm(s.start) + " サービス開始", "serviceStart", s.sid));
                    }
                }
            }
            b.append("</li>");
        }
        b.append("</ul>");
        if (!info) b.append(btn("戻る", "exitView"));
        return page("利用者一覧", b.toString());
    }

    private String contact(Store.User u) {
        StringBuilder b = new StringBuilder();
        if (!u.tel.isEmpty()) b.append("<p>電話: ").append(esc(u.tel.replaceFirst("^tel:", ""))).append(' ').append(btn("電話する", "callPhone", u.tel)).append("</p>");
        if (!u.address.isEmpty()) b.append("<p>住所: ").append(esc(u.address)).append(' ').append(btn("地図", "showMap", u.address)).append("</p>");
        return b.toString();
    }

    private String fileList(Store.User u) {
        StringBuilder b = new StringBuilder();
        for (Store.FileRec f : store.files) {
            if (f.site == u.site && f.userId == u.id) {
                b.append("<li>").append(esc(f.desc)).append(' ')
                        .append(btn(f.name, "viewFile", f.id + "\t" + f.mime + "\t" + f.bytes.length + "\t" + f.name + "\t" + f.desc)).append("</li>");
            }
        }
        return b.length() == 0 ? "" : "<h2>ファイル</h2><ul>" + b + "</ul>";
    }

    private String userInfo(Store.Site site, Map<String, String> q) {
        Store.User u = store.user(site, Store.parseInt(q.getOrDefault("id", "")));
        if (u == null) return page("利用者情報", "<p>利用者が見つかりません</p>");
        return page("利用者情報", "<p>" + esc(u.name) + "（" + esc(u.kana) + "） " + esc(u.sex) + " " + esc(u.age) + "歳 居室 " + esc(u.room) + "</p>"
                + contact(u) + (u.siji.isEmpty() ? "" : "<h2>指示</h2><p>" + text(u.siji) + "</p>") + fileList(u));
    }

    /** Names of check items (record 501 of the site's masters) by id. */
    private String itemNames(Store.Site site, String ids) {
        List<String> names = new ArrayList<>();
        for (String id : ids.split("[; ]")) {
            if (id.isEmpty()) continue;
            String name = id;
            for (String[] m : site.masters) {
                if (!m[0].equals("501")) continue;
                for (int i = 1; i < m.length; i++) {
                    String[] p = m[i].split(";");
                    for (int j = 0; j + 3 < p.length; j += 4) if (p[j].equals(id)) name = p[j + 2];
                }
            }
            names.add(name);
        }
        return String.join("、", names);
    }

    private String instructions(Store.Site site, Map<String, String> q) {
        Store.User u = store.user(site, Store.parseInt(q.getOrDefault("id", "")));
        if (u == null) return page("計画書", "<p>利用者が見つかりません</p>");
        StringBuilder b = new StringBuilder("<p>" + esc(u.name) + " 様</p>");
        Store.Service s = q.containsKey("teikyou_id") ? store.service(site, q.get("teikyou_id")) : null;
        if (s != null) {
            b.append("<h2>").append(esc(s.kigouTitle.replace(';', ' '))).append("</h2><p>")
                    .append(Store.fmt("yyyy-MM-dd HH:mm").format(s.start)).append("～").append(hm(s.end)).append("</p>");
            if (!s.body.isEmpty()) b.append("<p>身体: ").append(esc(itemNames(site, s.body))).append("</p>");
            if (!s.life.isEmpty()) b.append("<p>生活: ").append(esc(itemNames(site, s.life))).append("</p>");
        }
        b.append("<h2>指示</h2><p>").append(u.siji.isEmpty() ? "なし" : text(u.siji)).append("</p>").append(contact(u)).append(fileList(u));
        return page("計画書", b.toString());
    }

    /** Results uploaded for one user (or for everyone when no id is given), newest first. */
    private List<Map.Entry<String, String[]>> results(Store.Site site, int rid) {
        List<Map.Entry<String, String[]>> l = new ArrayList<>();
        for (Map.Entry<String, String[]> e : store.results.entrySet()) {
            if (e.getKey().startsWith(site.id + "|") && (rid < 0 || Store.parseInt(e.getValue()[19]) == rid)) l.add(e);
        }
        Collections.sort(l, (x, y) -> Store.cut(y.getValue()[1]).compareTo(Store.cut(x.getValue()[1])));
        return l;
    }

    /** One result: time, caregiver, items, vitals, tokki texts and the buttons for its photos. */
    private String result(Store.Site site, String key, String[] f, boolean vitals) {
        String sid = key.substring(site.id.length() + 1);
        Store.Carer c = store.carer(site, Store.parseInt(f[21]));
        Store.User u = store.user(site, Store.parseInt(f[19]));
        StringBuilder b = new StringBuilder("<li>");
        b.append(esc(Store.cut(f[1]))).append("～").append(esc(Store.cut(f[2]))).append(' ')
                .append(u != null ? esc(u.name) + " 様 " : "").append(c != null ? "担当 " + esc(c.name) : "")
                .append(f[27].equals("c") ? " キャンセル" : "").append("<br>");
        String items = itemNames(site, (f[4] + " " + f[7]).trim());
        if (!items.isEmpty()) b.append("実施: ").append(esc(items)).append("<br>");
        if (vitals) {
            if (!f[11].isEmpty()) b.append("血圧 ").append(esc(f[12])).append("/").append(esc(f[11])).append(' ');
            if (!f[10].isEmpty()) b.append("脈拍 ").append(esc(f[10])).append(' ');
            if (!f[13].isEmpty()) b.append("体温 ").append(esc(f[13])).append(' ');
            b.append("<br>");
        }
        String[] tokki = f[9].split("\b", -1);
        for (int t = 0; t < tokki.length; t++) {
            String main = tokki[t].split("\u0007", -1)[0];
            if (!main.isEmpty()) b.append("特記").append(t + 1).append(": ").append(text(main)).append("<br>");
        }
        for (Map.Entry<String, byte[]> p : store.photos.entrySet()) {
            String[] k = p.getKey().split("\\|");
            if (!(k[0] + "|" + k[1]).equals(key)) continue;
            int jid = store.jissekiId(site, sid);
            String name = "tokki_" + jid + "_" + k[2] + "_" + k[3] + ".jpg";
            b.append(btn("写真 " + (Integer.parseInt(k[2]) + 1) + "-" + (Integer.parseInt(k[3]) + 1), "viewImageTokki",
                    "jpg\timage/jpeg\t" + p.getValue().length + "\t" + sid + "\t" + jid + "\t" + k[2] + "\t" + k[3] + "\t特記写真\t" + name));
        }
        return b.append("</li>").toString();
    }

    private String records(Store.Site site, String title, Map<String, String> q, boolean vitals) {
        int rid = Store.parseInt(q.getOrDefault("id", ""));
        Store.User u = store.user(site, rid);
        StringBuilder b = new StringBuilder(u != null ? "<p>" + esc(u.name) + " 様</p><ul>" : "<ul>");
        for (Map.Entry<String, String[]> e : results(site, rid)) b.append(result(site, e.getKey(), e.getValue(), vitals));
        return page(title, b.append("</ul>").toString());
    }

    private String roomRecords(Store.Site site) {
        StringBuilder b = new StringBuilder("<ul>");
        String today = Store.fmt("yyyy-MM-dd").format(new Date());
        for (Map.Entry<String, String[]> e : results(site, -1)) {
            String[] f = e.getValue();
            if (f[40].isEmpty() || !Store.cut(f[1]).startsWith(today)) continue;
            Store.User u = store.user(site, Store.parseInt(f[19]));
            b.append("<li>").append(esc(Store.cut(f[1]))).append(' ').append(u != null ? esc(u.name) : "").append(' ').append(esc(roomItems(site, f[40])))
                    .append(' ').append(u != null ? btn("履歴", "showRireki", String.valueOf(u.id)) : "").append("</li>");
        }
        return page("館内記録", b.append("</ul>").append(btn("戻る", "exitView")).toString());
    }

    /** A room record (itemId/choiceId[$minutes];...[&code;kigou]) in words, from the site's room items (master 606). */
    private static String roomItems(Store.Site site, String record) {
        String[] parts = record.split("&", 2);
        List<String> l = new ArrayList<>();
        for (String e : parts[0].split(";")) {
            String[] t = e.split("\\$"), ids = t[0].split("/");
            for (String[] m : site.masters) {
                for (int i = 1; m[0].equals("606") && i < m.length; i++) {
                    String[] item = m[i].split(";");
                    if (!item[0].equals(ids[0])) continue;
                    String choice = "";
                    for (int j = 2; j + 1 < item.length; j += item[j].equals("$") ? 1 : 2) {
                        if (!item[j].equals("$") && ids.length > 1 && item[j].equals(ids[1])) choice = item[j + 1];
                    }
                    l.add(item[1] + " " + choice + (t.length > 1 ? " " + t[1] + "分" : ""));
                }
            }
        }
        if (parts.length > 1) l.add(parts[1].substring(parts[1].indexOf(';') + 1));
        return String.join("、", l);
    }

    private String handover(Store.Site site) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Map.Entry<String, String[]> e : results(site, -1)) {
            if ((Store.parseInt(e.getValue()[43]) & 1) == 0) continue;
            // the note, then the user's history page and contact
            String r = result(site, e.getKey(), e.getValue(), false);
            Store.User u = store.user(site, Store.parseInt(e.getValue()[19]));
            b.append(r, 0, r.length() - "</li>".length());
            if (u != null) b.append(link("履歴", site.prefix + "/smart/?mode=riyousya_rireki&id=" + u.id)).append(contact(u));
            b.append("</li>");
        }
        return page("申し送り", b.append("</ul>").toString());
    }

    private String myPage(Store.Site site, Map<String, String> q) {
        Store.Carer c = store.carer(site, Store.parseInt(q.getOrDefault("kaigosya_id", "")));
        if (c == null) return page("マイページ", "<p>職員が見つかりません</p>");
        StringBuilder b = new StringBuilder("<p>" + esc(c.name) + "（" + esc(c.kana) + "）</p><p>未読のお知らせ "
                + store.unreadNotices(site, c.id) + " 件</p><h2>本日の予定</h2><ul>");
        for (Store.Service s : store.servicesOn(site, new Date())) {
            if (s.carerId != c.id) continue;
            Store.User u = store.user(site, s.userId);
            String key = site.id + "|" + s.sid;
            String state = store.results.containsKey(key) ? "完了" : store.starts.containsKey(key) ? "実施中" : "予定";
            b.append("<li>").append(hm(s.start)).append("～").append(hm(s.end)).append(' ')
                    .append(u != null ? esc(u.name) + " 様 " : "").append(state).append(u != null ? contact(u) : "").append("</li>");
        }
        return page("マイページ", b.append("</ul>").toString());
    }

    private String paidList(Store.Site site) {
        StringBuilder b = new StringBuilder("<ul>");
        for (String[] p : store.paid) {
            if (p[0].equals(site.id)) b.append("<li>").append(btn(p[2], "selectyuuryou", p[1], p[2])).append("</li>");
        }
        return page("有料サービス", b.append("</ul>").toString());
    }

    private String pushHistory(Store.Site site, Map<String, String> q) {
        int kid = Store.parseInt(q.getOrDefault("kaigosya_id", ""));
        List<Store.Notice> l = new ArrayList<>();
        for (Store.Notice n : store.notices) if (n.site == site && (n.carerId == 0 || n.carerId == kid)) l.add(n);
        Collections.sort(l, (x, y) -> y.time.compareTo(x.time));
        StringBuilder b = new StringBuilder("<ul>");
        for (Store.Notice n : l) {
            String state = store.noticeState.get(site.id + "|" + n.id + "|" + kid);
            b.append("<li>").append(esc(n.time)).append(' ').append("read".equals(state) ? "既読" : "未読").append("<br><b>")
                    .append(esc(n.title)).append("</b><br>").append(text(n.body)).append("</li>");
        }
        return page("お知らせ履歴", b.append("</ul>").toString());
    }

    /** Single sign-on: the app POSTs the caregiver's card (and id); until then a GET shows a waiting page, after it the signed-in page. */
    private String sso(Store.Site site, String path, Map<String, String> q, Map<String, String> form) {
        Store.Carer c = site.signedIn;
        if (form != null) {
            c = store.carerByCard(site, form.get("kaigosya_card_id"));
            if (c == null && form.containsKey("kaigosya_id")) c = store.carer(site, Store.parseInt(form.get("kaigosya_id")));
            if (c == null) return page("ログイン", "<p>職員が登録されていません</p>");
            site.signedIn = c;
        }
        if (c == null) return page("ログイン", "<p>ログインしています…</p>");
        String today = Store.fmt("yyyy-MM-dd").format(new Date());
        StringBuilder b = new StringBuilder("<p>" + esc(c.name) + " さん</p>");
        if ("mobile".equals(q.get("anpi"))) {
            b.append("<h2>本日の安否確認</h2><ul>");
            for (Store.User u : store.users(site)) {
                Map<String, String> a = store.anpi.get(site.id + "|" + u.id + "|" + today);
                b.append("<li>").append(esc(u.name)).append(' ').append(ANPI[a == null ? 0 : Math.min(3, Store.parseInt(a.get("anpi_stat")))])
                        .append(a == null ? "" : " " + esc(a.getOrDefault("device_time", "")) + " " + esc(a.getOrDefault("anpi_memo", ""))).append("</li>");
            }
            return page("安否確認", b.append("</ul>").toString());
        }
        boolean shift = path.startsWith("/orixFL/") || "shisetu".equals(q.get("shisetu"));
        if (shift) {
            b.append("<h2>本日のシフト</h2><ul>");
            for (Store.Service s : store.servicesOn(site, new Date())) {
                Store.Carer who = store.carer(site, s.carerId);
                Store.User u = store.user(site, s.userId);
                b.append("<li>").append(hm(s.start)).append("～").append(hm(s.end)).append(' ').append(who != null ? esc(who.name) : "")
                        .append(" → ").append(u != null ? esc(u.name) + " 様" : "").append("</li>");
            }
            b.append("</ul>");
        }
        b.append("<h2>管理</h2><p>").append(link("利用者一覧", site.prefix + "/smart/kanri/?mode=riyousya_ichiran&kid=" + c.id))
                .append(link("申し送り", site.prefix + "/smart/?mode=moushiokuri"))
                .append(link("館内記録", site.prefix + "/smart/?mode=jisseki_kanri_kannai"))
                .append(link("マイページ", site.prefix + "/smart/?mode=my_page&kaigosya_id=" + c.id)).append("</p>");
        return page(shift ? "シフト表" : "管理メニュー", b.toString());
    }
}
