/*
 * Runs in three stages: a dialog asks for the reply address and saves it, a background thread
 * dumps the system log and speaks SMTP over a plain socket, and the result is shown as a toast
 * back on the UI thread. The SMTP exchange is strictly ordered: greeting, EHLO, optional AUTH
 * LOGIN, sender, recipient, DATA, message and QUIT, each step requiring its reply code before the
 * next is sent. Any IO failure in that exchange ends it and reports the send as failed.
 */
package com.dalromex.easicall.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * Sends the system log to the log address of VersionManager by SMTP. The user's e-mail address,
 * asked for first and kept in the settings, goes in as the reply address.
 */
public class LogCollector {

	public static void handleSystemLog(final Activity activity) {
		final EditText email = new EditText(activity);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setHint(R.string.log_collect_email_hint);
		email.setText(VippieApplication.getSettings().getLogSenderEmail());
		new AlertDialog.Builder(activity).setTitle(R.string.menu_collect_logs).setView(email)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed; an empty address leaves the Reply-To header out.
						final String replyTo = email.getText().toString().trim();
						VippieApplication.getSettings().saveLogSenderEmail(replyTo);
						// The process and network work must stay off the UI thread; the toast is
						// posted back because Toast needs the UI thread.
						new Thread() {
							@Override
							public void run() {
								final boolean sent = send(replyTo, readSystemLog());
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(activity, sent ? R.string.log_collect_sent : R.string.log_collect_failed,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}.start();
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	private static String readSystemLog() {
		StringBuilder log = new StringBuilder();
		try {
			// -d dumps the current buffer and exits, so the read loop ends; -v time adds a
			// timestamp to each line.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// CRLF endings match what SMTP requires in the message body.
				log.append(line).append("\r\n");
			}
			reader.close();
		} catch (IOException e) {
			// Whatever was read before the failure is still returned and sent.
			Log.e("LogCollector cannot read the log", e);
		}
		return log.toString();
	}

	private static boolean send(String replyTo, String log) {
		Socket socket = null;
		try {
			socket = new Socket(VersionManager.LOG_SMTP_HOST, VersionManager.LOG_SMTP_PORT);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// The server speaks first, so its greeting is read before any command.
			reply(in, "220");
			command(out, in, "EHLO localhost", "250");
			if (VersionManager.LOG_SMTP_AUTH) {
				// 334 asks for the user name and then the password, each base64 encoded; 235
				// accepts them.
				command(out, in, "AUTH LOGIN", "334");
				command(out, in, base64(VersionManager.LOG_SMTP_USER), "334");
				command(out, in, base64(VersionManager.LOG_SMTP_PASS), "235");
			}
			command(out, in, "MAIL FROM:<" + VersionManager.LOG_SMTP_FROM + ">", "250");
			command(out, in, "RCPT TO:<" + VersionManager.LOG_SMTP_TO + ">", "250");
			command(out, in, "DATA", "354");
			StringBuilder mail = new StringBuilder();
			mail.append("From: ").append(VersionManager.LOG_SMTP_FROM).append("\r\n");
			mail.append("To: ").append(VersionManager.LOG_SMTP_TO).append("\r\n");
			if (replyTo.length() > 0) {
				mail.append("Reply-To: ").append(replyTo).append("\r\n");
			}
			mail.append("Subject: ").append(VersionManager.LOG_SMTP_SUBJECT).append("\r\n");
			mail.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
			// A line starting with a dot gets a second one, so it cannot end the message.
			mail.append(log.replace("\r\n.", "\r\n.."));
			// The trailing "\r\n." plus the CRLF that command adds forms the end-of-data line; 250
			// confirms the whole message was taken.
			command(out, in, mail.append("\r\n.").toString(), "250");
			command(out, in, "QUIT", "221");
			return true;
		} catch (IOException e) {
			Log.e("LogCollector cannot send the log", e);
			return false;
		} finally {
			// Runs on success and failure alike; closing the socket also closes its streams.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Log.w(e);
				}
			}
		}
	}

	private static String base64(String text) throws IOException {
		// NO_WRAP keeps the encoding on one line so it goes as a single command.
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	private static void command(Writer out, BufferedReader in, String line, String expected) throws IOException {
		out.write(line + "\r\n");
		out.flush();
		reply(in, expected);
	}

	/**
	 * Reads a reply, which may span several lines, and checks its code.
	 */
	private static void reply(BufferedReader in, String expected) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("SMTP connection closed");
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
		// Only the final line's code is checked, by prefix.
		if (!line.startsWith(expected)) {
			throw new IOException("SMTP reply: " + line);
		}
	}
}
