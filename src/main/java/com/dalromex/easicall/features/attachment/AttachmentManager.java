package com.dalromex.easicall.features.attachment;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.http.ResellerHttpAuthorizationHelper;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files sent in messages. The file goes to the web service att.ashx, which gives it an id; the
 * message then carries "ATTACHMENT:<type>:<id>:<extension>" (type 0 image, 1 video, 2 audio), from
 * which the receiver downloads it into ATTACHMENTS_DIR as "<id><extension>" ("thumb_<id><extension>"
 * for a thumbnail). A file recorded or picked here is kept there under a local id made by
 * generateLocalAttId.
 * 
 * att.ashx, with the stored login and password in l and p:
 * - upload: multipart/form-data POST with fields l, p, a=add, t (the recipient's login) and the file
 *   as part "datafile" (with its file name and content type); the reply is the new id (more than
 *   three digits), or a shorter status code: 406 bad login, 400 no file.
 * - download: form POST l, p, a=get, id, and for an image w and h (0 for the whole image, else the
 *   size of a thumbnail); the reply is the file's bytes with HTTP 200, or HTTP 404 for an unknown
 *   id or a user who is neither its sender nor its recipient.
 * 
 * While a file moves, its progress (0-100) is kept under its id and told to the listeners.
 */
public class AttachmentManager {

	public static final Integer ATTACHMENT_NONE = Integer.valueOf(-1);

	public static final String ATTACHMENTS_DIR = "/sdcard/Vippie/attachments/";

	private static final String URL_ATTACHMENTS = VersionManager.VIPPIE_WEB_SERVER + "/att.ashx";
	private static final String BOUNDARY = "----attachment-boundary";
	private static final int TIMEOUT_MS = 30000;
	private static final Pattern ATT_MESSAGE = Pattern.compile("^ATTACHMENT:([0-2]):([0-9]+):(\\.?[A-Za-z0-9]*)$");

	private static long sLastLocalId;

	private final ConcurrentHashMap<Long, Integer> mProgress = new ConcurrentHashMap<Long, Integer>();
	private final CopyOnWriteArraySet<IOnProgressChangeListener> mListeners = new CopyOnWriteArraySet<IOnProgressChangeListener>();

	public static String buildAttMessage(long id, int type, String extension) {
		return "ATTACHMENT:" + type + ":" + id + ":" + extension;
	}

	/**
	 * The attachment type of a message body, -1 for a body that is no attachment.
	 */
	public static int getAttMessageType(String body) {
		Matcher m = match(body);
		return m == null ? -1 : Integer.parseInt(m.group(1));
	}

	/**
	 * -1 for a body that is no attachment.
	 */
	public static Long getAttMessageId(String body) {
		Matcher m = match(body);
		return m == null ? Long.valueOf(-1) : Long.valueOf(m.group(2));
	}

	/**
	 * "" for a body that is no attachment.
	 */
	public static String getAttMessageExtension(String body) {
		Matcher m = match(body);
		return m == null ? "" : m.group(3);
	}

	private static Matcher match(String body) {
		if (body == null) {
			return null;
		}
		Matcher m = ATT_MESSAGE.matcher(body.trim());
		return m.matches() ? m : null;
	}

	/**
	 * A new local id, the time in milliseconds, never twice the same.
	 */
	public static synchronized long generateLocalAttId() {
		long id = System.currentTimeMillis();
		if (id <= sLastLocalId) {
			id = sLastLocalId + 1;
		}
		sLastLocalId = id;
		return id;
	}

	/**
	 * The file name without directory and extension: "/x/1234.jpg" gives "1234".
	 */
	public static String parseAttachmentIdFromPath(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * Copies the file, making the target's directory; false when it fails.
	 */
	public static boolean copyFile(String source, String target) {
		try {
			File file = new File(target);
			file.getParentFile().mkdirs();
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					copyAll(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.e("AttachmentManager: copying " + source + " failed", e);
			return false;
		}
	}

	public void addProgressListener(IOnProgressChangeListener listener) {
		mListeners.add(listener);
	}

	public void removeProgressListener(IOnProgressChangeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * The progress of the file moving under this id, or ATTACHMENT_NONE itself.
	 */
	public Integer getFileProgress(Long id) {
		Integer progress = id == null ? null : mProgress.get(id);
		return progress == null ? ATTACHMENT_NONE : progress;
	}

	/**
	 * Uploads the file for the recipient's login. Blocks; returns the new id, or a status code of
	 * three characters at most: the server's, "1" when it could not be reached, "999" when the
	 * memory ran out.
	 */
	public String sendFile(String path, String login, String contentType) {
		File file = new File(path);
		Long key = parseLocalId(path);
		Settings settings = VippieApplication.getSettings();
		try {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			writeField(head, "l", settings.getUserName());
			writeField(head, "p", settings.getPassword());
			writeField(head, "a", "add");
			writeField(head, "t", login == null ? "" : login);
			head.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"datafile\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
			byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

			HttpURLConnection connection = open();
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			connection.setFixedLengthStreamingMode((int) (head.size() + file.length() + tail.length));
			try {
				OutputStream out = connection.getOutputStream();
				try {
					head.writeTo(out);
					InputStream in = new FileInputStream(file);
					try {
						copy(in, out, file.length(), key);
					} finally {
						in.close();
					}
					out.write(tail);
				} finally {
					out.close();
				}
				return readText(connection);
			} finally {
				connection.disconnect();
			}
		} catch (OutOfMemoryError e) {
			Log.e("AttachmentManager: out of memory sending " + path);
			return "999";
		} catch (IOException e) {
			Log.e("AttachmentManager: sending " + path + " failed", e);
			return "1";
		} finally {
			setProgress(key, null);
		}
	}

	/**
	 * Downloads the file into ATTACHMENTS_DIR as "<id><extension>". Blocks.
	 */
	public void getFile(String user, long id, String extension) {
		download(user, id, 0, 0, extension, id + extension);
	}

	/**
	 * Downloads the image; with a width and a height it is a thumbnail of that size, saved as
	 * "thumb_<id><extension>". Blocks.
	 */
	public void getFileImage(String user, long id, int width, int height, String extension) {
		String name = (width > 0 && height > 0 ? "thumb_" : "") + id + extension;
		download(user, id, width, height, extension, name);
	}

	private void download(String user, long id, int width, int height, String extension, String name) {
		Long key = Long.valueOf(id);
		File target = new File(ATTACHMENTS_DIR, name);
		File part = new File(ATTACHMENTS_DIR, name + ".part");
		try {
			StringBuilder form = new StringBuilder();
			form.append("l=").append(URLEncoder.encode(user, "UTF-8"));
			form.append("&p=").append(URLEncoder.encode(VippieApplication.getSettings().getPassword(), "UTF-8"));
			form.append("&a=get&id=").append(id);
			form.append("&w=").append(width).append("&h=").append(height);
			HttpURLConnection connection = open();
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w("AttachmentManager: attachment " + id + " not got: " + connection.getResponseCode());
				return;
			}
			part.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			try {
				write(in, part, connection.getContentLength(), width > 0 ? null : key);
			} finally {
				in.close();
			}
			// Renamed only when complete, so the file exists only when whole.
			part.renameTo(target);
		} catch (IOException e) {
			Log.e("AttachmentManager: getting attachment " + id + " failed", e);
			part.delete();
		} finally {
			if (width <= 0) {
				setProgress(key, null);
			}
		}
	}

	private static HttpURLConnection open() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(FastPostHttp.resolveUrl(URL_ATTACHMENTS)).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
		return connection;
	}

	private static void writeField(ByteArrayOutputStream out, String name, String value) throws IOException {
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n")
				.getBytes("UTF-8"));
	}

	private static String readText(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			copyAll(in, out);
			in.close();
		}
		return out.toString("UTF-8").trim();
	}

	private void write(InputStream in, File file, long length, Long key) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out, length, key);
		} finally {
			out.close();
		}
	}

	private static void copyAll(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * With a key and a known length, the progress is kept and told as it changes.
	 */
	private void copy(InputStream in, OutputStream out, long length, Long key) throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
			done += n;
			if (key != null && length > 0) {
				setProgress(key, Integer.valueOf((int) (done * 100 / length)));
			}
		}
	}

	private void setProgress(Long key, Integer progress) {
		if (key == null) {
			return;
		}
		Integer old = progress == null ? mProgress.remove(key) : mProgress.put(key, progress);
		if (progress == null ? old != null : !progress.equals(old)) {
			for (IOnProgressChangeListener listener : mListeners) {
				listener.onProgressChanged(key, progress == null ? ATTACHMENT_NONE.intValue() : progress.intValue());
			}
		}
	}

	private static Long parseLocalId(String path) {
		try {
			return Long.valueOf(parseAttachmentIdFromPath(path));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
