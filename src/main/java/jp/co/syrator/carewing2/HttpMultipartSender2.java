/*
 * Sends the same multipart layout from an in-memory byte array. The single file part is always
 * labeled image/jpeg and given a fixed file name, and it is omitted when key or data is null. Text
 * parts are UTF-8, and there is no try/catch, so an IOException reaches the caller directly.
 */
package jp.co.syrator.carewing2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

public class HttpMultipartSender2 {

	private HttpMultipartSender2() {
	}
	public static void sendMultipart(HttpURLConnection conn, String key, byte[] data,
                                     Map<String, String> postParams) throws IOException {
		String boundary = "*****" + UUID.randomUUID().toString() + "*****";

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");

		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream os = new DataOutputStream(conn.getOutputStream());

		// ファイル部分
		if (key != null && data != null) {
			os.writeBytes("--" + boundary + "\r\n");
			// The file name is a fixed literal and does not depend on the data being sent.
			os.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + "abcdefg.jpg" + "\"" + "\r\n");
			os.writeBytes("Content-Type: image/jpeg"  + "\r\n");
			os.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
			os.writeBytes("\r\n");

			int bufferSize = data.length;
			os.write(data, 0, bufferSize);

			os.writeBytes("\r\n");
		}

		// テキスト部分
		for (Map.Entry<String, String> p : postParams.entrySet()) {
			os.writeBytes("--" + boundary + "\r\n");
			os.writeBytes("Content-Disposition: form-data; name=\"" + p.getKey() + "\"" + "\r\n");
			os.writeBytes("Content-Type: text/plain" + "\r\n");
			os.writeBytes("\r\n");
			os.write(p.getValue().getBytes(Charset.forName("utf-8")));

			os.writeBytes("\r\n");
		}

		os.writeBytes("--" + boundary + "--\r\n");
		os.close();
	}

}
