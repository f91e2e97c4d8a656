package jp.co.syrator.carewing2;
import android.content.Context;
import android.media.ExifInterface;
import android.util.SparseArray;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.syrator.carewing2.utility.TokkiImageUtility;
import org.json.JSONObject;

/**
 * Holds the selected service, the caregiver and the per-service data used to build start logs,
 * treatment data and photo uploads. Serializable and Cloneable, so every field here is part of the
 * copied state.
 */
public class UserDataBase implements Serializable, Cloneable {

    /** サービスID */
    public String service_id;
    /** 利用者ID */
    public int riyousya_id;
    /** 介護者ID */
    public int kaigosya_id;
    /** サービス予定 */
    public ServiceData service;
    /** 介護者情報 */
    public UserData kaigosya;
    /** 特記事項番号 */
    public int tokki_no = 1;
    /** 送信ファイルパス */
    String Filepath = null;
    /** 写真送信完チェック */
    public Boolean Pict_Sent_Check = null;
    /** サービスデータ */
    public Map<String, ServiceData> serviceDict = new HashMap<String, ServiceData>();
    /** 継続SVCごとのサービスID */
    public Map<Integer, String> continuServiceIds = new HashMap<Integer, String>();
    /** 特記事項タイトル */
    public TokkiTitle[] tokkiTitles = null;

    /** 現在の接続先Index */
    private int connIndex = 0;

    /**
     * サービス開始情報生成
     *
     * @throws FileNotFoundException
     */
    public String Send2Start(final Context context, final String card_serial)
            throws FileNotFoundException {
        // This is a local copy, so the field keeps its value while the log column may be blanked.
        String service_id_a = service_id;
        final SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        // 予定外サービスの場合、サービスIDは最終項目に設定する
        String unplanedServiceId= "";
        // For an unplanned service the ID moves to the last column and the first column is left
        // empty. service_id must be a key of serviceDict, or this lookup throws.
        if (serviceDict.get(service_id).unplanned == true){
            unplanedServiceId= service_id_a;
            service_id_a = "";
        }
        // サービス開始ログ作成
        FileOutputStream fos = context.openFileOutput("start.txt",
                Context.MODE_PRIVATE);
        OutputStreamWriter out = new OutputStreamWriter(fos);
        try {
            out.write(service_id_a
                    + "\t"
                    + sdf.format(service.r_start_time)
                    + "\t"
                    + Integer.valueOf(riyousya_id).toString()
                    + "\t" + card_serial
                    + "\t"
                    + Integer.valueOf(kaigosya_id).toString()
                    + "\t" + kaigosya.card_id + "\t"
                    + service.start_location + "\t" + unplanedServiceId +
                    "\r\n");
            out.write("eof\r\n");
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // サービス開始ログ送信
        String result = "";
        final File start = new File(context.getFilesDir() + "/start.txt");
        if (start.isFile() == true) {
            result = SendToServer("start", start);
            // Any non-null result counts as sent, including an empty string.
            // resendStartDataForCancelService only resends services whose flag is still false.
            serviceDict.get(service_id).sendStartData =
                    ((result != null) ? true :
                            false);
        }
        return result;
    }

    /**
     * サービス開始情報生成（未実施用）
     *
     * @throws FileNotFoundException
     */
    public String Send2SyncStart(final Context context,
                                 final String card_serial, String sync_service_id)
            throws FileNotFoundException {
        if(sync_service_id == null){
            sync_service_id = this.service_id;
        }
        final SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        ServiceData sync_svc = serviceDict.get(sync_service_id);
        if (sync_svc == null) {
            return "";
        }
        int userId = (int)(sync_svc.riyousya_id != 0 ? riyousya_id : sync_svc.riyousya_id);
        String unplanedServiceId= "";
        if (serviceDict.get(sync_service_id).unplanned == true){
            unplanedServiceId= sync_service_id;
            // Cleared after the lookups above, so from here on the local ID is only the first log
            // column.
            sync_service_id = "";
        }
        // サービス開始ログ作成
        FileOutputStream fos = context.openFileOutput("start.txt",
                Context.MODE_PRIVATE);
        OutputStreamWriter out = new OutputStreamWriter(fos);
        try {
            out.write(sync_service_id
                    + "\t"
                    + sdf.format(sync_svc.r_start_time)
                    + "\t"
                    + Integer.valueOf(userId).toString()
                    + "\t" + card_serial
                    + "\t"
                    + Integer.valueOf(kaigosya_id).toString()
                    + "\t" + kaigosya.card_id + "\t"
                    + sync_svc.start_location + "\t" + unplanedServiceId +
                    "\r\n");
            out.write("eof\r\n");
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // サービス開始ログ送信
        String result = "";
        // Unlike Send2Start, this does not update sendStartData.
        final File start = new File(context.getFilesDir() + "/start.txt");
        if (start.isFile() == true) {
            result = SendToServer("start", start);
        }
        return result;
    }

    /**
     * キャンセルされたサービスの開始情報を未実施として再送信
     * @param context
     * @param card_serial
     */
    public void resendStartDataForCancelService(final Context context,
                                                final String card_serial)  {
        if (serviceDict == null || serviceDict.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, ServiceData>> iterator = serviceDict.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ServiceData> entry = iterator.next();
            ServiceData svc = entry.getValue();
            String service_id = entry.getKey();
            // Only cancelled entries (status 4) whose start log was never sent are resent. A
            // failure on one entry is swallowed so the rest are still tried.
            if (!svc.sendStartData && svc.status == 4) {
                try {
                    Send2SyncStart(context, card_serial, service_id);
                } catch (FileNotFoundException e) {}
            }
        }
    }

    /**
     * 施術内容生成
     *
     * @param context
     * @throws IOException
     */
    public String Send2Data(final Context context) throws IOException {
        // 施術内容ファイル作成
        FileOutputStream fos = context.openFileOutput("data.txt",
                Context.MODE_PRIVATE);
        OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");
        try {
            // The writer is closed even if makeSendData throws. In that case the exception
            // propagates and nothing is sent.
            makeSendData(out);
        } finally {
            out.close();
        }

        // 施術内容送信
        final File data = new File(context.getFilesDir() + "/data.txt");

        return SendToServer("data", data);
    }

    /**
     * 写真付きの特記事項送信.
     *
     * @param context Context.
     * @return 送信結果（true or false）
     * @throws IOException
     */
    public String Send2PictData(final Context context) throws IOException {
        // 現在選択されているサービスのIDが取得できなかった場合。
        if (null == service_id)
            return "true";
        // tokkiTitles must be set before calling. Each index j is used as the tokki number for the
        // storage lookup and the upload.
        final int tokkiCount = tokkiTitles.length;

        for (int j = 0; j < tokkiCount; j++) {
            final List<String> fileList = TokkiImageUtility.getAllImageFromStorage(context,
                "" + connIndex, service_id,j + "");
            // 送信可能かチェック,開けるファイルが一つもない場合は送信処理は走らない
            Boolean isValid = false;
            InputStream fis = null;
            // This probe only needs one file that opens. If none open, the tokki is skipped and
            // counted as done.
            for (int i = 0; i < fileList.size(); i++) {
                try {
                    fis = context.openFileInput(fileList.get(i));
                    isValid = true;
                } catch (final FileNotFoundException e) {
                    isValid = false;
                    Pict_Sent_Check = true;
                } finally {
                    if (null != fis) {
                        try {
                            fis.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (isValid) {
                    break;
                }
            }
            if (isValid) {
                for (int i = 0; i < fileList.size(); i++) {
                    final String result = AppCommon
                            .getUrlRoot(connIndex)
                            + "logica_file_put.php";
                    final int pictureIndex = TokkiImageUtility
                            .getIndexFromFileName(fileList.get(i));
                    Filepath = context.getFilesDir().getPath()
                            + "/" + fileList.get(i);
                    String create_date = null;
                    try {
                        final ExifInterface exif = new ExifInterface(
                                Filepath);

                        create_date = String.format("date: %s",
                                exif.getAttribute(ExifInterface.TAG_DATETIME));
                    } catch (final IOException e) {
                        e.printStackTrace();
                        create_date = null;
                    }
                    // 送信
                    Pict_Sent_Check = false;
                    final String sent = SendPict(result, service_id,
                            Integer.toString(j), Integer.toString(kaigosya_id),
                            Filepath, create_date, "" + pictureIndex);
                    // A "catchException" result stops the remaining files of this tokki. The
                    // deletion step below still depends on the flag.
                    if (sent.equals("catchException"))
                        break;
                }
                // The files and marker are handled per tokki. Every listed file is deleted, and a
                // marker named "【connIndex】service_id#j.dummy" is written, e.g. connIndex 0,
                // service "123", j 2 gives "【0】123#2.dummy".
                if (Pict_Sent_Check) {
                    for (int i = 0; i < fileList.size(); i++) {
                        // ファイル削除
                        context.deleteFile(fileList.get(i));
                    }
                    FileOutputStream fos = null;
                    try {
                        // ダミーファイル作成
                        fos = context.openFileOutput("【"
                                + String.valueOf(connIndex) + "】"
                                + service_id + "#"
                                + Integer.toString(j) + ".dummy", Context.MODE_PRIVATE);
                        fos.write("dummy".getBytes());
                    } catch (final FileNotFoundException e) {
                        // ダミーファイルが作成できない場合は何もしない
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // 送信に失敗した場合は以降の特記事項を送信しない
                    break;
                }
            } else {
                Pict_Sent_Check = true;
            }
        }
        // The field persists across calls, so null only occurs when no call has ever set it.
        if(Pict_Sent_Check != null){
            return String.valueOf(Pict_Sent_Check);
        }
        return "false";
    }

    /**
     * 写真付きの特記事項送信(連続サービス).
     *
     * @param context Context.
     * @return String
     * @throws IOException
     */
    public String ContinuSend2PictData(final Context context) throws IOException {
        String sent = "_OK_";
        // Keys of continuServiceIds are looked up as 0 to size-1, so they must be contiguous from
        // 0. A missing key yields a null service ID for that round.
        for(int svc_cnt = 0; svc_cnt < continuServiceIds.size(); svc_cnt++){
            if(sent.equals("catchException")) break;
            final int tokkiCount = tokkiTitles.length;

            for (int j = 0; j < tokkiCount; j++) {
                if(sent.equals("catchException")) break;
                final List<String> fileList = TokkiImageUtility.getAllImageFromStorage(context,
                        "" + connIndex, continuServiceIds.get(svc_cnt),j + "");
                // 送信可能かチェック,開けるファイルが一つもない場合は送信処理は走らない
                Boolean isValid = false;
                InputStream fis = null;
                for (int i = 0; i < fileList.size(); i++) {
                    try {
                        fis = context.openFileInput(fileList.get(i));
                        isValid = true;
                    } catch (final FileNotFoundException e) {
                        isValid = false;
                    } finally {
                        if (null != fis) {
                            try {
                                fis.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (isValid) {
                        break;
                    }
                }
                if (isValid) {
                    for (int i = 0; i < fileList.size(); i++) {
                        final String result = AppCommon
                                .getUrlRoot(connIndex)
                                + "logica_file_put.php";
                        final int pictureIndex = TokkiImageUtility
                                .getIndexFromFileName(fileList.get(i));
                        Filepath = context.getFilesDir().getPath()
                                + "/" + fileList.get(i);
                        String create_date = null;
                        try {
                            final ExifInterface exif = new ExifInterface(
                                    Filepath);

                            create_date = String.format("date: %s",
                                    exif.getAttribute(ExifInterface.TAG_DATETIME));
                        } catch (final IOException e) {
                            e.printStackTrace();
                            create_date = null;
                        }
                        // 送信
                        Pict_Sent_Check = false;
                        sent = SendPict(result, continuServiceIds.get(svc_cnt),
                                Integer.toString(j), Integer.toString(kaigosya_id),
                                Filepath, create_date, "" + pictureIndex);
                        // Unlike Send2PictData, each file is deleted and the marker rewritten
                        // right after its own successful send. The first failure stops the tokki
                        // and leaves the later files in place.
                        if (sent.equals("catchException") || !Pict_Sent_Check)
                            break;
                        // 送信済みファイル削除
                        context.deleteFile(fileList.get(i));
                        FileOutputStream fos = null;
                        try {
                            // ダミーファイル作成
                            fos = context.openFileOutput("【"
                                    + String.valueOf(connIndex) + "】"
                                    + continuServiceIds.get(svc_cnt) + "#"
                                    + Integer.toString(j) + ".dummy", Context.MODE_PRIVATE);
                            fos.write("dummy".getBytes());
                        } catch (final FileNotFoundException e) {
                            // ダミーファイルが作成できない場合は何もしない
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    Pict_Sent_Check = true;
                }
            }
        }
        // The list is emptied whatever the outcome, so failed services are not retried through
        // this map.
        if(continuServiceIds.size() > 0) continuServiceIds.clear();
        if(Pict_Sent_Check != null){
            return String.valueOf(Pict_Sent_Check);
        }
        // When no flag was set this returns "true", unlike Send2PictData, which returns "false".
        return "true";
    }

    /**
     * anpi用
     *
     * @param context
     * @param connindex
     * @param cardId
     * @return 送信結果
     * @throws IOException
     */
    public Map<String, String> Send2AnpiData(final Context context, final int connindex,
                                             final String cardId) throws IOException {
        final JSONObject esultString = new JSONObject();

        // 送信データファイル作成
        final FileOutputStream fos = context.openFileOutput("data.json",
                Context.MODE_PRIVATE);
        final OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");
        final File start = new File(context.getFilesDir() + "/data.json");

        final Map<String, String> mapResult = new HashMap<String, String>();
        JSONObject jsonobject;
        try {

            jsonobject = makeSendAnpiData(cardId);

        } catch (final Throwable e) {
            // 生成に失敗した場合は空のJSONを書き込む
            out.write(esultString.toString());
            out.close();
            throw e;
        }
        if (jsonobject != null) {
            out.write(jsonobject.toString());
            out.close();
            // 送信データ送信
            return SendToAnpiServer("data", start, connindex);
        }
        // A null payload is not sent. The caller gets only this status message.
        mapResult.put("status_message", "データの送信に失敗しました");
        return mapResult;
    }

    /**
     * 同期で画像を送信するメソッド.
     *
     * @param context アプリケーションコンテキスト
     *
     * @return 画像送信に成功したか.
     */
    public Boolean Send2PictIfNeedSync(final Context context) {

        final SparseArray<String> target_service = new SparseArray<String>();
        final int tokkiCount = tokkiTitles.length;
        final String result = AppCommon.getUrlRoot(connIndex)
                + "logica_file_put.php";
        // Starts true, so having no status-2 services counts as success.
        Pict_Sent_Check = true;
        String sent = "_OK_";

        Iterator<Map.Entry<String, ServiceData>> it = serviceDict.entrySet().iterator();
        int cnt = 0;
        while (it.hasNext()) {
            Map.Entry<String, ServiceData> entry = it.next();
            if (entry.getValue().status == 2) {
                // The array is keyed 0 to cnt-1 in map iteration order and is read back with
                // valueAt.
                target_service.put(cnt, (String) entry.getKey());
                cnt++;
            }
        }

        for (int svc_id = 0; svc_id < target_service.size(); svc_id++) {
            if(sent.equals("catchException")) break;

            for (int j = 0; j < tokkiCount; j++) {
                if(sent.equals("catchException")) break;
                try {
                    if (target_service.valueAt(svc_id) == null) {
                        // A null ID takes the FileNotFoundException path. That marks the tokki as
                        // done and moves on.
                        throw new FileNotFoundException();
                    }
                    final String service = target_service.valueAt(svc_id);
                    final List<String> fileList = TokkiImageUtility.getAllImageFromStorage
                        (context, "" + connIndex, service, j + "");

                    for (int i = 0; i < fileList.size(); i++) {
                        final String fileName = fileList.get(i);
                        // If a file fails to open, the rest of this tokki's files, the marker and
                        // the deletion are skipped, while the flag is set true.
                        final InputStream is = context.openFileInput(fileName);
                        String pictureIndex = TokkiImageUtility.getIndexFromFileName(fileName)+"";
                        final String filePath = context.getFilesDir().getPath() + "/" + fileName;

                        // 画像撮影日時を取得
                        final ExifInterface exif = new ExifInterface(filePath);
                        // A photo without an EXIF date is sent as "date: null".
                        final String create_date = String.format("date: %s", exif.getAttribute(ExifInterface.TAG_DATETIME));

                        sent = SendPict(result, service, "" + j, "" + kaigosya_id, filePath, create_date, pictureIndex);
                        // 送信完了 切断
                        is.close();
                    }

                    // 送信に失敗した場合は以降の特記事項を送信しない
                    if (!Pict_Sent_Check) {
                        // This leaves only the tokki loop. The next service is still attempted.
                        break;
                    }

                    // ダミーファイル作成
                    FileOutputStream fos = context.openFileOutput("【"
                            + String.valueOf(connIndex) + "】"
                            + service + "#"
                            + Integer.toString(tokki_no) + ".dummy", Context.MODE_PRIVATE);
                    fos.write("dummy".getBytes());
                    fos.close();

                    // 画像データを削除
                    for (int i = 0; i < fileList.size(); i++) {
                        // 写真ファイル削除
                        context.deleteFile(fileList.get(i));
                    }
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    Pict_Sent_Check = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
                    // Other failures leave the flag as the last send set it.
                    e.printStackTrace();
                }
            }
        }
        return Pict_Sent_Check;
    }
}
