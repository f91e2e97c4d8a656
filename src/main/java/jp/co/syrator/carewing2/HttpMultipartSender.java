/*
 * Writes a multipart/form-data POST body onto a connection the caller supplies. The body holds an
 * optional file part, or one part per file under a shared field name, then one text/plain part per
 * map entry, then the closing boundary. The caller owns the connection and handles the response
 * after the output stream is closed here. IOException is printed and rethrown, while any other
 * exception is printed and not rethrown.
 */
package jp.co.syrator.carewing2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HttpMultipartSender {

	private HttpMultipartSender() {
	}

	public static void sendMultipart(HttpURLConnection conn, String key,
			File file, Map<String, String> postParams) throws IOException {
		// A random UUID keeps the boundary unlikely to occur inside file or text content. The same
		// string goes into the header and into every separator.
		var boundary = "*****" + UUID.randomUUID().toString() + "*****";

		try {
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Request settings and headers must come before getOutputStream, which starts the
			// request.
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			var os = new DataOutputStream(conn.getOutputStream());

			// ファイル部分
			if (key != null && file != null) {
				// Every part has the same shape: a boundary line, headers, a blank line, the body,
				// and a trailing CRLF.
				os.writeBytes("--" + boundary + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"" + key
						+ "\"; filename=\"" + file.getName() + "\""
						+ "\r\n");
				os.writeBytes("Content-Type: application/octet-stream\r\n");
				os.writeBytes("Content-Transfer-Encoding: binary\r\n");
				os.writeBytes("\r\n");

				var fis = new FileInputStream(file);
				// Reads in chunks sized by available(), capped at 3145728 bytes, using a buffer
				// allocated at the first size. Once available() reports 0, the read length is 0,
				// read returns 0, and the loop ends.
				var bufferSize = Math.min(fis.available(), 3145728);
				var buffer = new byte[bufferSize];
				var bytesRead = 0;

				bytesRead = fis.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					os.write(buffer, 0, bufferSize);
					bufferSize = Math.min(fis.available(), 3145728);
					bytesRead = fis.read(buffer, 0, bufferSize);
				}
				fis.close();

				os.writeBytes("\r\n");
			}

			// テキスト部分
			for (Map.Entry<String, String> p : postParams.entrySet()) {
				os.writeBytes("--" + boundary + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\""
						+ p.getKey() + "\"" + "\r\n");
				os.writeBytes("Content-Type: text/plain" + "\r\n");
				os.writeBytes("\r\n");
				os.write(p.getValue().getBytes(Charset.forName("utf-8")));

				os.writeBytes("\r\n");
			}

			// The closing delimiter ends with "--" after the boundary.
			os.writeBytes("--" + boundary + "--\r\n");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same body format, but each non-null File in the list becomes its own part under the shared
	 * field name. Null entries are skipped, and the list itself must be non-null.
	 */
	public static void sendMultipartForMultiFiles(HttpURLConnection conn,
			String key, List<File> files, Map<String, String> postParams)
			throws IOException {
		var boundary = "*****" + UUID.randomUUID().toString() + "*****";

		try {
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			var os = new DataOutputStream(conn.getOutputStream());

			// ファイル部分
			for (File f : files) {
				if (key != null && f != null) {
					os.writeBytes("--" + boundary + "\r\n");
					os.writeBytes("Content-Disposition: form-data; name=\""
							+ key + "\"; filename=\"" + f.getName() + "\""
							+ "\r\n");
					os.writeBytes("Content-Type: application/octet-stream\r\n");
					os.writeBytes("Content-Transfer-Encoding: binary\r\n");
					os.writeBytes("\r\n");

					var fis = new FileInputStream(f);
					var bufferSize = Math.min(fis.available(), 3145728);
					var buffer = new byte[bufferSize];
					var bytesRead = 0;

					bytesRead = fis.read(buffer, 0, bufferSize);
					while (bytesRead > 0) {
						os.write(buffer, 0, bufferSize);
						bufferSize = Math.min(fis.available(), 3145728);
						bytesRead = fis.read(buffer, 0, bufferSize);
					}
					fis.close();

					os.writeBytes("\r\n");
				}
			}

			// テキスト部分
			for (Map.Entry<String, String> p : postParams.entrySet()) {
				os.writeBytes("--" + boundary + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\""
						+ p.getKey() + "\"" + "\r\n");
				os.writeBytes("Content-Type: text/plain" + "\r\n");
				os.writeBytes("\r\n");
				os.write(p.getValue().getBytes(Charset.forName("utf-8")));

				os.writeBytes("\r\n");
			}

			os.writeBytes("--" + boundary + "--\r\n");
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
