package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.syrator.carewing2.utility.TokkiImageUtility;

import org.json.JSONException;
import org.json.JSONObject;

///*********************************************************************************/
///**								For UserData			　　　								    **/
///*********************************************************************************/
public class UserDataBase implements Serializable, Cloneable//ユーザーのイベントデータ
{
    public Map<String, ServiceData> serviceDict = new HashMap<>();
    public TokkiTitle[] tokkiTitles = null;
    private int connIndex = 0;

    //FCMの処理
    //送信タイプ
    /*
     0: ログイン時
     1: ユーザログアウト時
     2: 受信確定時
     4: ＰＵＳＨ通知を受けとった時
     5: 送信先URLが変わった時のデバイスのサインアウト
     */
    public static void Send2PushData(final int conId) {
        // Runs on its own thread so the network call never blocks the caller. The method returns
        // before anything is sent, and results surface only through logs and
        // AppCommon.setShowNotifyBoolean.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pushResult = "HTTP_SEND_NG";
                try {
                    // When the stored flag is 4 and the URL saved from the last notification
                    // differs from this connection's URL, the request goes to the saved URL as
                    // status 5, signing the device out of the old destination.
                    boolean is_url_replaced = false;
                    String push_url = AppCommon.getUrlRoot(conId) + "logica_push_put.php";
                    String androidId = AppCommon.getNotifyUniqId();
                    String key = "KEY_CONF_ST_" + androidId;
                    String sendid = "KEY_NOTIFY_" + androidId;
                    String send_process = String.valueOf(conId);
                    int iStatusCode = AppCommon.getPushDataFlag(send_process);

                    //もし前回取得したURLがあれば、取得したURLにPUSH を送信
                    if (iStatusCode == 4) {
                        //前回PUSH URLの取得
                        String s_pushUrl = AppCommon.getReceiveFromNotifyURL(sendid);
                        // 送信先が異なる場合は前回取得したURLにPUSH送信
                        if (!push_url.equals(s_pushUrl)) {
                            push_url = s_pushUrl;
                            is_url_replaced = true;
                        }
                    }
                    else {
                        is_url_replaced = false;
                    }
                    //最新ステータスコードの取得
                    if (is_url_replaced) {
                        iStatusCode = 5;
                    }
                    else {
                        iStatusCode = AppCommon.getPushDataFlag(send_process);
                    }

                    Map<String, String> pushDataMap = new HashMap<>();
                    String notifyStatusReceive = AppCommon.getNotifyStatusReceive();
                    URL pUrl = new URL(push_url);

                    HttpURLConnection connection = (HttpURLConnection) pUrl.openConnection();

                    // The token request completes asynchronously and its listener only stores the
                    // token for later calls. This request is built with whatever
                    // getRegistrationToken returns now, which may still be null.
                    if (AppCommon.getRegistrationToken() == null) {
                        //新規のToken取得
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    if(AppCommon.getInstance() != null){
                                        MyLog.out(AppCommon.getInstance(),
                                                AppCommon.getInstance().getString(R.string.MyLogOutPushNotificationFailedRegTokenReGet));
                                    }
                                    return;
                                }
                                String registrationToken = task.getResult();
                                AppCommon.setRegistrationToken(registrationToken);
                            }
                        });
                    }

                    try {
                        // Any status other than 0, 1, 2, 4 or 5 leaves the map empty, and the
                        // empty map is still posted.
                        switch (iStatusCode) {
                            case 0:
                                pushDataMap.put("action", "sign_in:kaigosya");
                                // A null current record throws here and is caught below, so no
                                // request is sent and the connection is still disconnected.
                                pushDataMap.put("kaigosya_id", String.valueOf(AppCommon.getCurrentRecord(conId).kaigosya_id));
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                break;
                            case 1:
                                pushDataMap.put("action", "sign_out:kaigosya");
                                pushDataMap.put("kaigosya_id", String.valueOf(AppCommon.getCurrentRecord(conId).kaigosya_id));
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                break;
                            case 2:
                                pushDataMap.put("action", AppCommon.getNotifyStatusConfirm(key));
                                pushDataMap.put("kaigosya_id", String.valueOf(AppCommon.getCurrentRecord(conId).kaigosya_id));
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                pushDataMap.put("notification_id", AppCommon.getNotifyId());
                                break;
                            case 4:
                                pushDataMap.put("action", notifyStatusReceive);
                                pushDataMap.put("kaigosya_id", String.valueOf(AppCommon.getCurrentRecord(conId).kaigosya_id));
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                pushDataMap.put("notification_id", AppCommon.getNotifyId());
                                break;
                            case 5:
                                pushDataMap.put("action", "sign_out:device");
                                pushDataMap.put("kaigosya_id", "0");
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                break;
                            default:
                                break;
                        }
                        HttpMultipartSender.sendMultipart(connection, null, null, pushDataMap);

                        int iRet = connection.getResponseCode();
                        if (iRet == HttpURLConnection.HTTP_OK){
                            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                            StringBuffer res = new StringBuffer();
                            String line = null;
                            while((line = br.readLine()) != null) {
                                res.append(line + "\n");
                            }
                            try {
                                JSONObject json = new JSONObject(res.toString());
                                // A missing "success" key throws JSONException, which leaves the
                                // notify flag unchanged and the result as NG.
                                Boolean success = json.getBoolean("success");
                                // Cleared first so that a request sent to a replaced URL always
                                // leaves the flag false. Otherwise the flag follows the server's
                                // success value.
                                AppCommon.setShowNotifyBoolean(false);
                                if (!is_url_replaced) {
                                    AppCommon.setShowNotifyBoolean(success);
                                }
                                if (success.booleanValue()) {
                                    // API接続完了
                                    pushResult = "HTTP_SEND_OK";
                                } else {
                                    Log.d("UserDataBase", "PUSH / ERROR_MESSAGE -- "+ json.getString("message"));
                                    pushResult = "HTTP_SEND_NG";
                                }
                                // 受信確定フラグの送信に失敗した場合はLoggerに出力
                                Context instance = AppCommon.getInstance();
                                // Only a failed status-2 send is written to MyLog. Other failures
                                // go only to logcat.
                                if (!success.booleanValue() && iStatusCode == 2 && instance != null) {
                                    MyLog.out(instance,
                                            instance.getString(R.string.MyLogOutPushNotificationFailedSendKidokuFlg));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // Only a timeout clears the notify flag. Other non-200 codes leave it
                            // as it was.
                            if(iRet == HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                                AppCommon.setShowNotifyBoolean(false);
                            }
                            pushResult = "HTTP_SEND_NG";
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.d("ERROR", "NullPointException...");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("ERROR", "FAILED TO CONNECT/ 通信に失敗 / DETAIL:" + e);
                    } finally {
                        // Runs on every path once the connection is open, including exceptions
                        // thrown before the request is sent.
                        connection.disconnect();
                        Log.d("CONNECTION_RESULT = ", pushResult);
                    }
                } catch (MalformedURLException e) {
                    // Thrown by new URL when the root URL or the saved notification URL is not
                    // well formed.
                    Log.d("ERROR", "FAILED TO CONNECT/ URLの形式が不正です / DETAIL:" + e);
                    StringWriter ttErr = new StringWriter();
                    e.printStackTrace(new PrintWriter(ttErr));
                    MyLog.out(AppCommon.getInstance(), "SendToPush : " + ttErr.toString());
                } catch (IOException e) {
                    // Raised here only by openConnection. I/O errors while sending are caught by
                    // the inner block.
                    Log.d("ERROR", "FAILED TO CONNECT/ openConnectionに失敗 / DETAIL:" + e);
                    StringWriter ttErr = new StringWriter();
                    e.printStackTrace(new PrintWriter(ttErr));
                    MyLog.out(AppCommon.getInstance(), "SendToPush : " + ttErr.toString());
                } catch (NullPointerException e) {
                    Log.d("ERROR", "FAILED TO CONNECT / NullPointException / DETAIL:" + e);
                    StringWriter ttErr = new StringWriter();
                    e.printStackTrace(new PrintWriter(ttErr));
                    MyLog.out(AppCommon.getInstance(), "SendToPush : " + ttErr.toString());
                } catch (Exception e) {
                    StringWriter ttErr = new StringWriter();
                    e.printStackTrace(new PrintWriter(ttErr));
                    MyLog.out(AppCommon.getInstance(), "SendToPush : " + ttErr.toString());

                }
            }
        }).start();
    }

    //同期が必要なデータがあるか
    public boolean IsNeedSync() {
        // Entries with status 2 or 4 need sync. Any other status does not, and an empty map
        // returns false.
        for (Map.Entry<String, ServiceData> sData : serviceDict.entrySet()) {
            ServiceData data = sData.getValue();
            if (data.status == 2) {
                return true;
            }
            if (data.status == 4) {
                return true;
            }
        }
        return false;
    }

    //画像削除
    public static void Pict_Delete(String key, int nMax, Activity activity) {

        for (int n=0 ; n<nMax ; n++ )
        {
            // File names run from index 0 to nMax - 1, for example key "A" with nMax 2 gives
            // A#0.jpg and A#1.jpg. A zero or negative nMax deletes nothing.
            String sPict = key + "#" + Integer.toString(n) + ".jpg";
            String tmpFile = activity.getFilesDir().getPath() + "/" + sPict;
            File file = new File(tmpFile);
            if (file.exists()) {
                activity.deleteFile(sPict);
            }
        }

    }

    //トッキを画像を消す
    public void deleteTokkiImageIfComplete(Context context) {
        if (serviceDict == null || context == null) {
            return;
        }
        for (Map.Entry<String, ServiceData> sData : serviceDict.entrySet()) {
            String key = sData.getKey();
            ServiceData value = sData.getValue();

            // Only entries whose status is 1 have their images removed.
            if (key == null || value == null || 1 != value.status) {
                //NO Sync　or NULL
                continue;
            }
            // tokkiTitles must be set once any entry has status 1. Images are looked up once per
            // title index.
            int titleCnt = tokkiTitles.length;
            for (int index=0 ; index<titleCnt ; index++) {
                // connIndex and the title index are passed as strings, for example "0" and "2".
                for (String fileName : TokkiImageUtility.getAllImageFromStorage(context, connIndex + "", key, index + "")) {
                    String tmpFile = context.getFilesDir().getPath() + "/" + fileName;
                    File file = new File(tmpFile);
                    if (file.exists()) {
                        context.deleteFile(fileName);
                    }
                }
            }
        }
    }

    //同期が必要な場合はデータを送信し、その後画像を送信する
    public void SendIfNeed(Context context) throws IOException, MyException {
        // Picture sync runs whether or not data sync was needed, but it is skipped when the data
        // send throws.
        if (this.IsNeedSync())
        {
            String strRet = this.Send2Data(context);
            // Success requires the reply to start with "000". A reply shorter than three
            // characters throws StringIndexOutOfBoundsException.
            String str = strRet.substring(0, 3);
            if (!str.equals("000"))
            {
                throw new MyException("同期失敗");
            }
            // Reached only after a "000" reply.
            SendCuccess();
        }
		//画像同期が必要な場合
		Send2PictData(context);
	}
}
