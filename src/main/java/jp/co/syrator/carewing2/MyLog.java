/*
 * Writes timestamped log lines into one UTF-8 file per day in the app's external files directory,
 * and prunes, uploads or mails those files. out appends a line, and first writes a
 * device-information header when the day's file is new. deleteOldFils moves log files left in
 * internal storage to the external directory and deletes external ones older than 30 days.
 * Send2Log posts every log file in one multipart request and returns the server's status and
 * message, while sendMail attaches them to an email chooser intent. The client id cached in
 * mClientId is filled by the first out call and printed in each device-information block.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLog {
    /**
     * Set only by out(), once, from preferences; while it is still null the device-information
     * text prints it as "null".
     */
    private static String mClientId = null;

    private static String mAuthCode = null;
    private static final boolean DEBUG = false;  //デバッグ

    /**
     * Appends val with a leading zero when it is below 10, so 7 becomes "07" and 12 stays "12";
     * larger values, such as a four-digit year, are appended unchanged. Returns the same builder
     * so calls can be chained with append.
     */
    static StringBuilder twoDig(StringBuilder buf, int val) {
        if(val < 10) {
            buf.append("0");
        }
        buf.append(val);
        return buf;
    }

    /**
     * Builds a compact yyyyMMddHHmmss string in the default time zone by sending each field
     * through twoDig; a time of 9 hours 5 minutes gives "0905" in the middle of the result.
     */
    static String timeToString(Date time) {
        StringBuilder buf = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        twoDig(buf, cal.get(Calendar.YEAR));
        twoDig(buf, cal.get(Calendar.MONTH) + 1);
        twoDig(buf, cal.get(Calendar.DAY_OF_MONTH));
        twoDig(buf, cal.get(Calendar.HOUR_OF_DAY));
        twoDig(buf, cal.get(Calendar.MINUTE));
        twoDig(buf, cal.get(Calendar.SECOND));
        return buf.toString();
    }

	/** ログ出力
	 @param  context コンテキスト
	 @param  message ログメッセージ
	 */
	static void out(Context context, String message) {
        // A null message is logged as the literal text "null message" rather than failing.
        if(message == null) {
            message = "null message";
        }
        // The client id is read from preferences once, with "---" as the fallback, and kept in the
        // static field, so later preference changes are not seen while the process lives.
        if(mClientId == null) {
            mClientId = AppCommon.getPrefClientId(0, "---");
        }

        //ログ出力
        StringBuilder buf;
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        String nameTxt;
        //ファイル名
        buf = new StringBuilder();
        twoDig(buf, cal.get(Calendar.YEAR));
        twoDig(buf, cal.get(Calendar.MONTH) + 1);
        twoDig(buf, cal.get(Calendar.DAY_OF_MONTH));
        buf.append(".log");
        nameTxt = buf.toString();
        //行頭タイム
        buf = new StringBuilder();
        buf.append(cal.get(Calendar.YEAR)).append("/");
        twoDig(buf, cal.get(Calendar.MONTH) + 1).append("/");
        twoDig(buf, cal.get(Calendar.DAY_OF_MONTH)).append(" ");
        twoDig(buf, cal.get(Calendar.HOUR_OF_DAY)).append(":");
        twoDig(buf, cal.get(Calendar.MINUTE)).append(":");
        twoDig(buf, cal.get(Calendar.SECOND));
        String strTime = buf.toString();
        try {
            // The simple class name of the passed context, for example an Activity subclass, tags
            // each line.
            String classname = "UnknownClass";
            if(context != null) {
                classname = context.getClass().getSimpleName();
            }
            File file = new File(context.getExternalFilesDir(null), nameTxt);

            // Existence must be checked before the FileOutputStream below is opened, because
            // opening it creates the file; checked afterwards it would always be true and the
            // header would never be written.
            boolean exists = file.exists();   //今回作成なら機種情報からログを書き込む
            // Append mode keeps the earlier entries of the day.
            FileOutputStream fos = new FileOutputStream(file, true);
            //文字コードはUTF-8にする
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            if(exists == false) {
                pw.append(outDeviceInfo(context));
            }
            // Each entry is one tab-separated line of time, class name and message, ended with
            // CRLF; a multi-line message such as a stack trace spans several lines.
            pw.append(strTime + "\t" + classname + "\t" + message + "\r\n");
            // Closing flushes the buffered writer; without it the entry could be lost.
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //ログファイル一覧取得
    static List<File> getLogFileNames(Context context, File dir) {
        List<File> names = new ArrayList<>();
        if(dir != null) {
            File[] list = dir.listFiles();
            for (File leaf : list) {
                String filename = leaf.getName();
                if (filename.endsWith(".log")) {
                    names.add(leaf);
                }
            }
        }
        return names;
    }
    /**
     * Looks in the external files directory, where out and outDeviceInfoForStartUp write.
     */
    static List<File> getLogFileNames(Context context) {
        return getLogFileNames(context, context.getExternalFilesDir(null));
    }

    /**
     * Cleans up in three passes: .dummy files in internal storage dated a month or more back are
     * deleted, .log files still in internal storage are moved to the external directory, and
     * external .log files last modified more than 30 days ago are deleted.
     */
    static void deleteOldFils(Context context) {
        List<String> delnames = new ArrayList<String>();
        String filesdir = context.getFilesDir().getPath();
        File lst = new File(filesdir);      //ファイルディレクトリ内のファイル一覧を読み込み
        File[] files = lst.listFiles();
        for(int ii=0; ii<files.length; ii++){
            if(files[ii].isFile()){
                if(files[ii].getName().endsWith(".dummy")) {  //削除対象の拡張子かチェック
                    delnames.add(files[ii].getName());             //対象リストに追加
                    // Both calendars are rebuilt the same way from yyyyMMdd fields and keep the
                    // current time of day, so the comparison below turns on the dates alone.
                    SimpleDateFormat sdread = new SimpleDateFormat("yyyyMMdd");
                    String yearReadOld = sdread.format(files[ii].lastModified());
                    Integer year1 = Integer.parseInt(yearReadOld.substring(0,4));  //　年
                    Integer mounth1 = Integer.parseInt(yearReadOld.substring(4,6));  //月
                    Integer day1 = Integer.parseInt(yearReadOld.substring(6,8));  //　日
                    Calendar oldcal = Calendar.getInstance();
                    oldcal.set(year1,mounth1,day1);
                    Calendar today = Calendar.getInstance();
                    String yearReadtoday = sdread.format(today.getTime());
                    Integer year2 = Integer.parseInt(yearReadtoday.substring(0,4));  //　年
                    Integer mounth2 = Integer.parseInt(yearReadtoday.substring(4,6));  //月
                    Integer day2 = Integer.parseInt(yearReadtoday.substring(6,8));  //　日
                    today.set(year2,mounth2,day2);
                    // Moves the reference back one month; a file whose date is at or before that
                    // point is deleted.
                    today.add(Calendar.MONTH, -1);
                    //一月より古い??
                    if(oldcal.compareTo(today) <= 0) {
                        // 旧ファイルを削除
                        context.deleteFile(files[ii].getName());
                    }
                }
            }
        }
        //filesDirにあるログファイルをexternalFilesDirに移動
        List<File> prevlognames = getLogFileNames(context, context.getFilesDir());
        // Copy then delete, so a failed copy leaves the source in place, and the partial
        // destination is removed on IOException.
        for(File prev : prevlognames) {
            File dest = new File(context.getExternalFilesDir(null), prev.getName());
            try {
                copy(prev, dest);
                prev.delete();
            } catch (IOException e) {
                e.printStackTrace();
                dest.delete();
            }
        }

        //一ヶ月より古いものを削除（現状はとりあえず30日）
        Calendar cal = Calendar.getInstance();
        // The cutoff is exactly 30 days before now, including the time of day, so a file goes once
        // its lastModified falls before that instant.
        cal.add(Calendar.DAY_OF_MONTH, -30);
        List<File> lognames = getLogFileNames(context);
        for(File logfile : lognames) {
            Date filetime = new Date(logfile.lastModified());
            Calendar filecal = Calendar.getInstance();
            filecal.setTime(filetime);
            if(filecal.compareTo(cal) < 0) {
                logfile.delete();
            }
        }
    }
    //ファイルコピー
    static void copy(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Uploads every .log file from the external directory in one multipart POST to the server root
     * for connId plus logica_log_put.php, with kaigosyaId as the kid query parameter. Returns
     * "status" and "message" only when the response parses as JSON; on any failure the map is
     * empty, so callers must treat a missing "status" as failure.
     */
    static Map<String, String> Send2Log(Context context, String fileFieldName, int connId, int kaigosyaId){
        HttpURLConnection conn = null;

        Map<String, String> results = new HashMap<>();
        Map<String, String> retval = new HashMap<>();
        try {
            //宛先となるサーバーのURL
            String urlStr = AppCommon.getUrlRoot(connId)+"logica_log_put.php?kid="+ kaigosyaId;
            URL url = new URL(urlStr);
            conn = (HttpURLConnection)url.openConnection();

            List<File> logfiles = getLogFileNames(context);

            try {
                // The auth code goes as the "code" form field next to the files, which are sent
                // under fileFieldName.
                results.put("code", AppCommon.getClientAuthCode(connId));  //（認証コード追加）
                // POSTによる接続
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // setDoOutput is needed for a request body and must be set before anything is
                // sent.
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                // 送信
                HttpMultipartSender.sendMultipartForMultiFiles(conn, fileFieldName, logfiles, results);

                StringBuffer response = new StringBuffer();
                String line;

                // レスポンスの取得
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Lines are rejoined with "\n", so the parsed text does not depend on the server's
                // line endings.
                while ((line = in.readLine()) != null) {
                    response.append(line + "\n");
                }

                // サーバーから送られてきた値をHash形式に格納
                JSONObject data;
                try {
                    data = new JSONObject(String.valueOf(response));

                    // A response without "status" reports "error", and one without "message"
                    // reports an empty string.
                    String status = "error";
                    String message = "";
                    if (data.has("status") == true) {
                        status = data.getString("status");
                    }
                    if (data.has("message") == true) {
                        message = data.getString("message");
                    }
                    retval.put("status", status);
                    retval.put("message", message);
                } catch (JSONException e) {
                    //サーバーから正しい値を受信できない
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    out(context,sw.toString());
                }
            } finally {
                // Disconnect runs once the connection is open, whether or not the exchange
                // succeeded.
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            out(context, sw.toString());
        }
        return retval;
    }

    /**
     * Opens an app chooser to send every .log file from the external directory as attachments,
     * with getInfo as the body and the recipient chosen by AppCommon.isSmaCARE(). It is started
     * for a result, so the caller's onActivityResult receives requestCode.
     */
    static void sendMail(Activity activity, int requestCode) {
        ArrayList<Uri> uriList = new ArrayList<>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type asks for apps that handle mail messages.
        intent.setType("message/rfc822");

        // Subject
        try {
            // The subject is encoded to UTF-8 and decoded back; the plain literal is used if the
            // charset is reported unsupported.
            intent.putExtra(Intent.EXTRA_SUBJECT, new String("ログファイル".getBytes("utf-8"), "utf-8"));
        } catch (UnsupportedEncodingException e1) {
            intent.putExtra(Intent.EXTRA_SUBJECT, "ログファイル");
        }

        //送信先メールアドレス
        if (AppCommon.isSmaCARE()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support-a@mail.example", });
        } else {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support-b@mail.example", });
        }

        //本文
        intent.putExtra(Intent.EXTRA_TEXT, getInfo(activity));

        List<File> lognames = getLogFileNames(activity);
        for(File logfile : lognames) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uriList.add(FileProvider.getUriForFile(activity, "jp.co.syrator.carewing3.provider", logfile));
            } else {
                uriList.add(Uri.fromFile(logfile));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

        // ActivityNotFoundException is ignored, so with no app able to send, the call simply
        // returns.
        try {
            // インテントの呼び出し
            activity.startActivityForResult(Intent.createChooser(intent, "送信するアプリを選択してください"), requestCode);
        } catch (ActivityNotFoundException e) {
        }

    }

    /**
     * Appends the device-information block to today's log file every time, even when out already
     * wrote one as the file's header; it writes no log line and catches only IOException.
     */
    static void outDeviceInfoForStartUp(Context context) {
        StringBuilder buf;
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        String nameTxt;
        //ファイル名
        buf = new StringBuilder();
        twoDig(buf, cal.get(Calendar.YEAR));
        twoDig(buf, cal.get(Calendar.MONTH) + 1);
        twoDig(buf, cal.get(Calendar.DAY_OF_MONTH));
        buf.append(".log");
        nameTxt = buf.toString();

        try {
            File file = new File(context.getExternalFilesDir(null), nameTxt);
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            pw.append(outDeviceInfo(context));

            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the header block: two blank lines, then application label, version code and name, API
     * level, device, model, product and client id, each on its own line. If the package info
     * cannot be read, a notice framed by blank lines replaces the block.
     */
    static String outDeviceInfo(Context context) {
        StringBuffer buf = new StringBuffer();

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            buf.append("\n");
            buf.append("\n");
            buf.append("application: ").append(context.getString(context.getApplicationInfo().labelRes));
            buf.append("\n");

            buf.append("version: ");
            buf.append("code=").append(String.valueOf(pi.versionCode));
            buf.append(" name=").append(pi.versionName);
            buf.append("\n");

            buf.append("API level: ").append(Build.VERSION.SDK);
            buf.append("\n");

            buf.append("device: ").append(Build.DEVICE);
            buf.append("\n");

            buf.append("model: ").append(Build.MODEL);
            buf.append("\n");

            buf.append("product: ").append(Build.PRODUCT);
            buf.append("\n");
            buf.append("C:").append(mClientId);
            buf.append("\r\n");
            buf.append("\n");
        } catch(PackageManager.NameNotFoundException e) {
            buf.append("\n\nデバイス情報を取得できませんでした\n\n");
        }

        return buf.toString();
    }

    // Device data
    static String getInfo(Context context){
        StringBuffer buf = new StringBuffer();
        PackageManager pm = context.getPackageManager();

        try {
            buf.append("application: ").append(context.getString(context.getApplicationInfo().labelRes));
            buf.append("\n");

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            buf.append("version: ");
            buf.append("code=").append(pi.versionCode);
            buf.append(" name=").append(pi.versionName);
            buf.append("\n");

            buf.append("API level: ").append(Build.VERSION.SDK);
            buf.append("\n");

            buf.append("device: ").append(Build.DEVICE);
            buf.append("\n");

            buf.append("model: ").append(Build.MODEL);
            buf.append("\n");

            buf.append("product: ").append(Build.PRODUCT);
            buf.append("\n");
            buf.append("C:").append(mClientId);
            buf.append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            buf.append("---");
        }
        return (buf.toString());
    }
}
