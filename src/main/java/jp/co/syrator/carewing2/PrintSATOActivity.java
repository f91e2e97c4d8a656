/*
 * Prints a care service record on a SATO mobile printer by posting form fields over HTTP to
 * printer-service URLs taken from string resources, one request per printed block. onCreate picks
 * the format archive and starts PrintTask, whose background step runs PrintContents. On SmaCARE
 * with API 30 or above the archive is a file in Downloads; otherwise it is a copy of the
 * subclass's raw resource in the app's external files dir. PrintContents sends blocks in a fixed
 * order: format registration, header, care items, vitals, condition, notes, footer rows and a
 * closing block, stopping at the first response IsGood rejects. getFormatPath supplies the same
 * archive URL to every request, and the activity finishes once the task returns, whether or not
 * printing succeeded.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract public class PrintSATOActivity extends CommonFragmentActivity {
    private static final String TAG = "PrintSATOActivity";
    /**
     * Set once in onCreate from the connectid extra, with the intent's service id applied, and
     * then read on the background thread by PrintContents.
     */
    private UserDataBase currentRecord;
    private static final String FILENAME = "format.spfmtz";
    /**
     * Stays empty unless the SmaCARE and API 30 branch found the Downloads file; getFormatPath
     * tests for empty to choose between the two archive locations.
     */
    private String publicDirectoryPath= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        noTimeOut();

        // On API 26 exactly, the orientation follows the activity beneath; every other level is
        // locked to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.print);
        Intent intent = getIntent();
        int connectid = intent.getIntExtra("connectid",0);
        String serviceid = intent.getStringExtra("service_id");
        currentRecord = AppCommon.getCurrentRecord(connectid);
        currentRecord.setService(serviceid);
        // The result is set to OK before any printing, so the caller sees RESULT_OK even when
        // printing later fails or the format file is missing.
        setResult(Activity.RESULT_OK);
        if (AppCommon.isSmaCARE() && Build.VERSION.SDK_INT >= 30) { // Android 11 以上
            // Printing starts only when the Downloads format file exists; otherwise a
            // non-cancelable dialog finishes the activity when OK is pressed.
            if (checkSmaPriFormatFileExist(true) == true) {
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // ダウンロードフォルダのフォーマットファイルを「file://」スキームで指定する
                publicDirectoryPath = "file://" + new File(directory.getPath()).getPath() + File.separator + FILENAME;
                PrintStart();
            } else {
                MyLog.out(this, this.getString(R.string.MyLogOutErrSATOMobapriFormatNotFound));
                showFailedPrintServiceAlertDialog();
            }
        } else {
            try {
                // The copy must complete before PrintStart because every request names it as the
                // format archive; if it fails the activity finishes without printing.
                copyFormatFile();
            } catch (IOException e) {
                MyLog.out(this, this.getString(R.string.MyLogOutErrSATOMobapriFormatNotFound));
                Toast.makeText(this, R.string.MyLogOutErrSATOMobapriFormatNotFound, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            PrintStart();
        }
    }

    private void PrintStart() {
        // The argument passed to execute is ignored by doInBackground.
        printer = new PrintTask();
        this.printer.execute("");
    }

    private void showFailedPrintServiceAlertDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("印刷エラー");
        ad.setMessage(getString(R.string.ErrPrintSmaPriMsg));

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        ad.setCancelable(false);
        ad.create().show();
    }

    PrintTask printer = null;
    private class PrintTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                PrintContents();
            }
            catch (Exception e){
                Log.d(TAG,e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // Runs on the UI thread once the whole sequence has ended or stopped early.
            finish();
        }
    }
    /**
     * Posts params as a multipart body and returns the response body with each line followed by a
     * newline. On a malformed URL, protocol or I/O failure the stack trace is printed and whatever
     * was read so far, often an empty string, is returned, which IsGood then treats as failure.
     */
    private String httpRequest(Map<String, String> params, String url) {
        StringBuffer result = new StringBuffer();
        try {
            URL _url = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)_url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // text
                HttpMultipartSender.sendMultipart(connection, null, null, params);

                StringBuffer sb = new StringBuffer();
                String line;

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                result.append(sb.toString());

                reader = null;
            }
            finally {
                // In finally so the connection is released even when reading the response throws.
                connection.disconnect();
                connection = null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Subclasses choose the raw resource that copyFormatFile writes out as the format archive.
     */
    abstract int getFormatResId();

    protected String getFormatPath(){
        if (AppCommon.isSmaCARE() && Build.VERSION.SDK_INT >= 30 && !publicDirectoryPath.equals("")) { // Android 11 以上
            return publicDirectoryPath;
        } else {
            return "file://" + getExternalFilesDir(null) + "/" + FILENAME;
        }
    }

    private void PrintContents() {
        String httpResult;

        Map<String, String> paramsF0 = new HashMap<String, String>();
        // This first request goes to the format URL rather than the printer URL; if its response
        // lacks a result of OK nothing is printed.
        paramsF0.put("__format_archive_url", getFormatPath());
        httpResult = httpRequest(paramsF0, getString(R.string.sato_printformat_url));
        Log.d(TAG, httpResult);
        if(!IsGood(httpResult)) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("__format_archive_url", getFormatPath());
        // Format 1 is the header block carrying title, the two names, the kind and the date
        // fields.
        params.put("__format_id_number", "1");
        params.put("title", currentRecord.service.serviceTitle);
        params.put("riyousya_name", currentRecord.riyousya.name);
        params.put("kaigosya_name", currentRecord.kaigosya.name);
        String kigou = currentRecord.service.kigou;
        // The kind text keeps only its first 14 chars, e.g. a 20-char kigou keeps chars 0 to 13;
        // unplanned services replace it entirely, so the cut matters only for planned ones.
        if(kigou.length()>14){
            kigou = kigou.substring(0,14);
        }
        if (currentRecord.service.unplanned)
            if (AppCommon.isSmaCARE())
                kigou = "随時対応";
            else
                kigou = "予定外" ;
        params.put("syubetu",kigou);
        Date d1 = currentRecord.service.r_start_time;
        String date = new SimpleDateFormat("yyyy年MM月dd日(E)").format(d1);
        // The start and end hours and minutes are zero-padded to two digits, giving a tail such as
        // "09:05～10:30" after the formatted date.
        date += String.format("%02d:%02d",currentRecord.service.r_start_time.getHours(),currentRecord.service.r_start_time.getMinutes());
        date += "～";
        date += String.format("%02d:%02d",currentRecord.service.r_end_time.getHours(),currentRecord.service.r_end_time.getMinutes());
        params.put("date",date);
        httpResult = httpRequest(params, getString(R.string.sato_printer_url));
        if(!IsGood(httpResult)) return;

        // One name per sintai entry, looked up with getCheckName from checkItemsKey and that
        // entry's service_id.
        List<String> izenlist = new ArrayList<String>();
        if (currentRecord.service.sintai != null) {
            for (int i = 0; i < currentRecord.service.sintai.length; i++) {
                int service_id = currentRecord.service.sintai[i].service_id;
                izenlist.add(currentRecord.getCheckName(currentRecord.service.checkItemsKey, service_id));
            }
        }
        if (!printList("介護内容", izenlist)) return;

        // Zero means not recorded: each vital is printed only when nonzero, and blood pressure
        // needs both high and low nonzero. The second set of fields follows the first in the same
        // list.
        List<String> vitalsigns = new ArrayList<String>();
        if (currentRecord.service.bloodPressureL != 0 && currentRecord.service.bloodPressureH != 0)
            vitalsigns.add("血圧 " + currentRecord.service.bloodPressureH + " / " + currentRecord.service.bloodPressureL + " mmHg ");
        if (currentRecord.service.temperature != 0)
            vitalsigns.add("体温 " + currentRecord.service.temperature + " ℃ ");
        if (currentRecord.service.pulse != 0)
            vitalsigns.add("脈拍 " + currentRecord.service.pulse + " 回/分 ");

        if (currentRecord.service.bloodPressureL2 != 0 && currentRecord.service.bloodPressureH2 != 0)
            vitalsigns.add("血圧 " + currentRecord.service.bloodPressureH2 + " / " + currentRecord.service.bloodPressureL2 + " mmHg ");
        if (currentRecord.service.temperature2 != 0)
            vitalsigns.add("体温 " + currentRecord.service.temperature2 + " ℃ ");
        if (currentRecord.service.pulse2 != 0)
            vitalsigns.add("脈拍 " + currentRecord.service.pulse2 + " 回/分 ");

        if (currentRecord.service.weight != 0)
            vitalsigns.add("体重 " + currentRecord.service.weight + " kg ");
        if (currentRecord.service.SpO2 != 0)
            vitalsigns.add("SpO2 " + currentRecord.service.SpO2 + " % ");
        if (currentRecord.service.respiratoryRate != 0)
            vitalsigns.add("呼吸 " + currentRecord.service.respiratoryRate + " 回/分 ");
        // 血糖値
        if (AppCommon.SettingVitalList!=0 || AppCommon.isSmaCARE()) {
            if (currentRecord.service.BGL != 0) {
                vitalsigns.add("血糖値 " + currentRecord.service.BGL + " mg/dL ");
            }
        }
        // 飲水量 AOW
        if (AppCommon.SettingVitalList==10 || AppCommon.SettingVitalList==11 || AppCommon.isSmaCARE()) {
            // Water needs SettingVitalList 10 or 11 and urine below needs 1 or 11, so 11 enables
            // both; SmaCARE prints blood sugar, water and urine regardless of the setting.
            if (currentRecord.service.AOW != 0) {
                vitalsigns.add("水分量 " + currentRecord.service.AOW + " cc ");
            }
        }
        // 尿量 HR
        if (AppCommon.SettingVitalList==1 || AppCommon.SettingVitalList==11 || AppCommon.isSmaCARE()) {
            if (currentRecord.service.HR != 0) {
                vitalsigns.add("尿量 " + currentRecord.service.HR + " cc ");
            }
        }

        if (!printList("バイタル", vitalsigns)) return;

        List<String> kenkojotai = new ArrayList<String>();
        // healthSelected[i] is a 1-based index into the selections of the i-th healthCheckLists
        // entry, 0 meaning nothing chosen; e.g. a value of 2 prints the name followed by
        // selections.get(1).
        if (currentRecord.service.healthSelected != null && currentRecord.service.healthSelected.length > 0) {
            for (int i = 0; i < currentRecord.service.healthSelected.length; i++) {

                if (currentRecord.service.healthSelected[i] != 0) {
                    UserDataBase.HealthCheck health = currentRecord.healthCheckLists.get(i);

                    kenkojotai.add(health.name + " " + health.selections.get(currentRecord.service.healthSelected[i] - 1));
                }
            }
        }
        if (!printList("様　子", kenkojotai)) return;

        List<String> tokuki = new ArrayList<String>();
        String txt = AppCommon.getPrintTokki(currentRecord);

        // Non-SmaCARE text is split into sentences by a Japanese sentence BreakIterator, each
        // trimmed; SmaCARE text is split on newlines only.
        if (!AppCommon.isSmaCARE()) { // SmaCARE 以外の場合処理する

            BreakIterator breaker = BreakIterator.getSentenceInstance(Locale.JAPAN);
            breaker.setText(txt);
            int start = breaker.first();
            int end = breaker.next();
            while (end != BreakIterator.DONE) {
                // A sentence over 24 chars becomes several rows, e.g. 50 chars gives rows of 24,
                // 24 and 2.
                String sen = txt.substring(start, end).trim();
                if (sen.length() > 24) {
                    // 24文字で折り返す
                    while (sen.length() > 24) {
                        tokuki.add(sen.substring(0, 24));
                        sen = sen.substring(24);
                    }
                    if (sen.length() > 0)
                        tokuki.add(sen);
                } else
                    tokuki.add(sen);
                start = end;
                end = breaker.next();
            }


        } else {
            // 改行で区切って処理
            String sen[] = txt.split("\n");
            for (int i = 0; i < sen.length; i++){
                String line = sen[i];
                // Empty lines from consecutive newlines are kept as empty entries and still take a
                // slot in printList.
                if (line.length() > 24) {
                    // 24文字で折り返す
                    while (line.length() > 24) {
                        tokuki.add(line.substring(0, 24));
                        line = line.substring(24);
                    }
                    if (line.length() > 0)
                        tokuki.add(line);
                } else
                    tokuki.add(line);
            }
        }
        if (!printList("特　記", tokuki)) return;

        String Addr = "";
        // footer-n holds a count, and the loop reads footer-1 up to footer-(n-1), so a count of 0
        // or 1 prints no footer rows.
        int _addrSize = AppCommon.getPrefData("footer-n", 0);
        if (_addrSize > 1) {
            for (int i = 1; i < _addrSize; i++){
                String prefString = AppCommon.getPrefString("footer-" + i, "");
                // The first character of each stored string picks the format id and the rest is
                // the printed text.
                Addr = prefString.substring(1);
                // 先頭文字で行の種類を決める (L:8, S:6, その他:7)
                String rowKind = "7";

                char prefixWord = prefString.charAt(0);
                switch (prefixWord) {
                    case 'L':
                        rowKind = "8";
                        break;
                    case 'S':
                        rowKind = "6";
                        break;
                }

                // Rows wider than 34 by lengthOfString are cut with divString, each piece sent as
                // its own footer row with the same format id; e.g. 20 full-width chars, width 40,
                // go out as 17 chars and then 3.
                if (lengthOfString(Addr) > 34){
                    while (Addr.length() > 0) {
                        String arrayStringSrc[] = divString(34, Addr);
                        Addr = arrayStringSrc[1];
                        if (!printFooter(rowKind, arrayStringSrc[0]))
                            return;
                    }
                } else if(!printFooter(rowKind, Addr))
                    return;
            }
        }

        Map<String, String> params6 = new HashMap<String, String>();
        params6.put("__format_archive_url", getFormatPath());
        // Format 3 is the closing block, sent only after every earlier block succeeded.
        params6.put("__format_id_number", "3");
        httpResult = httpRequest(params6, getString(R.string.sato_printer_url));
        if(!IsGood(httpResult)) return;
    }
    /**
     * Returns false when the printer response lacks OK, so the caller stops the rest of the
     * sequence.
     */
    private boolean printFooter(String rowKind, String satoFooter){
        Map<String, String> params5 = new HashMap<String, String>();
        params5.put("__format_archive_url", getFormatPath());
        params5.put("__format_id_number", rowKind);
        params5.put("jigyousya_addr", satoFooter);
        String httpResult = httpRequest(params5, getString(R.string.sato_printer_url));
        if (!IsGood(httpResult))
            return false;
        return true;
    }

    /**
     * Sends the caption row with format 4, then packs items into rows sent with format 2. An empty
     * list prints nothing, not even the caption, and counts as success.
     */
    private boolean printList(String caption, List<String> kilist){
        if(kilist.size()==0) return true;
        String httpResult;
        Map<String, String> params2 = new HashMap<String, String>();
        params2.put("__format_archive_url", getFormatPath());
        params2.put("__format_id_number", "4");
        params2.put("head0", caption );
        httpResult = httpRequest(params2, getString(R.string.sato_printer_url));
        if(!IsGood(httpResult)) return false;

        // 項目を1行あたり幅44未満にまとめる (1文字を幅2として数える)
        List<String> line = new ArrayList<String>();
        String str="";
        int len =0;
        for(int i=0; i<kilist.size();i++){
            // Each item is counted as twice its char count plus one for the space. Items of 10, 8
            // and 5 chars add 21 and 17 for 38, then 11 for 49, which is 44 or more, so the first
            // two form a row and the third starts a new one with len 11. A single item can exceed
            // 44, because a row is flushed only when it already holds something.
            len += kilist.get(i).length()*2+1;
            if(!str.equals("") && len>=44){
                line.add(str.trim());
                str = kilist.get(i) + " ";
                len = kilist.get(i).length()*2+1;
            }
            else
                str += kilist.get(i)+ " ";
        }
        // The early return guarantees at least one item, so len is positive here and the last
        // pending row is always added.
        if(len>0){
            line.add(str.trim());
        }
        for(int i=0;i<line.size();i++){
            Map<String, String> params4 = new HashMap<String, String>();
            params4.put("__format_archive_url", getFormatPath());
            params4.put("__format_id_number", "2" );
            params4.put("field0", line.get(i) );
            httpResult = httpRequest(params4, getString(R.string.sato_printer_url));
            if(!IsGood(httpResult)) return false;
        }
        return true;
    }
    /**
     * Parses the response as XML and returns true at the first result element whose text is OK; a
     * missing element, other text or a parse error gives false.
     */
    private boolean IsGood(String xml){
        if(xml!=null){
            XmlPullParser pullParser = Xml.newPullParser();
            try {
                InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
                pullParser.setInput(in, "utf-8");
                int eventType = pullParser.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType==XmlPullParser.START_TAG) {
                        if(pullParser.getName() != null && pullParser.getName().equals("result")) {
                            if(pullParser.nextText().equals("OK")) {
                                in.close();
                                return true;
                            }
                        }
                    }
                    eventType = pullParser.next();
                }
                in.close();
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Copies the raw resource to FILENAME in the app's external files dir, overwriting any earlier
     * copy, in 1024-byte chunks; getFormatPath's fallback points at this file.
     */
    private void copyFormatFile() throws IOException {
        File dir = this.getFilesDir();
        if (!dir.exists())
            dir.mkdirs();

        InputStream input = getResources().openRawResource(getFormatResId());
        File file = new File(getApplicationContext().getExternalFilesDir(null), FILENAME);

        file.setReadOnly();
        file.setWritable(true);
        OutputStream out = new FileOutputStream(file, false);

        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = input.read(buf)) > 0)
            out.write(buf, 0, len);
        out.flush();
        out.close();
        input.close();
    }

    /**
     * Form-encodes as UTF-8, then restores ( ) ' ! ~ and turns + into %20, so "a b(c)" becomes
     * "a%20b(c)"; if UTF-8 is unsupported the input is returned unchanged.
     */
    public String encodeURIComponent(String s)
    {
        String result = null;

        try
        {
            result = URLEncoder.encode(s, "UTF-8")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%7E", "~");
        }
        catch (UnsupportedEncodingException e)
        {
            result = s;
        }

        return result;
    }

    /**
     * Counts display width: chars above 126 count 2, except U+00A5, U+203E and half-width katakana
     * U+FF61 to U+FF9F, which count 1 like ASCII. Two ASCII letters plus two full-width chars give
     * 6.
     */
    private int lengthOfString(String str) {
        int _len = 0;
        for (int i=0; i<str.length();i++) {
            char c = str.charAt(i);
            if (c > 126 && c != '\u00A5' && c != '\u203E' && (c < '\uFF61' || c > '\uFF9F'))
                _len += 2;
            else
                _len += 1;
        }
        return _len;
    }

    /**
     * Splits str into a head at most max wide and the rest. A max of 0 or less puts everything in
     * the rest, and a string no wider than max goes whole into the head. "ABCD" with max 3 gives
     * "ABC" and "D". A full-width char that would cross the limit moves whole to the rest, so the
     * head can be max minus 1 wide, as with two ASCII letters then a full-width char at max 3.
     */
    private String[] divString(int max, String str) {
        int _len = 0;
        _len = lengthOfString(str);
        if (max <= 0)
            return new String[] {"", str};
        if (max >= _len)
            return new String[] {str, ""};
        StringBuffer _sb = new StringBuffer();
        StringBuffer _sb2 = new StringBuffer();
        _len = 0;
        for (int i = 0; i<str.length();i++) {
            char c = str.charAt(i);
            if (c > 126 && c != '\u00A5' && c != '\u203E' && (c < '\uFF61' || c > '\uFF9F'))
                _len += 2;
            else
                _len += 1;

            // The overflow is always reached before the end of str: the total width is above
            // max and every char adds at least 1, so charAt stays in range. The char that crosses
            // max and everything after it go to the second part.
            if (_len > max) {
                while (i < str.length()) {
                    _sb2.append(str.charAt(i));
                    i++;
                }
                break;
            }
            else
                _sb.append(c);
        }
        return new String[]{_sb.toString(), _sb2.toString()};
    }
}
