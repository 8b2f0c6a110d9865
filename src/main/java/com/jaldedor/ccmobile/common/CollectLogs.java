/*
 * collect and sendLog share the lines list: collect refills it from logcat's output, and sendLog
 * writes it into the text of an ACTION_SEND chooser. Calling sendLog without collect first sends
 * only the preface, or whatever lines an earlier call left.
 */
package com.jaldedor.ccmobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the device's log with logcat and hands it to an e-mail app.
 */
public class CollectLogs {
	private static final String LogTAG = "ccMobile";
	private final Context context;
	/**
	 * One entry per logcat line, without its line break.
	 */
	private final ArrayList<String> lines = new ArrayList<String>();

	public CollectLogs(Context context) {
		this.context = context;
	}

	/**
	 * Runs logcat in dump mode and keeps its lines. Returns false when the log can't be read. Call
	 * it off the UI thread.
	 */
	public boolean collect() {
		// Cleared first, so each call holds only the latest dump; a call that fails while reading
		// keeps the lines read before the failure.
		lines.clear();
		try {
			// -d makes logcat print what is buffered and exit instead of following the log, so the
			// loop below reaches end of stream.
			Process logcat = new ProcessBuilder("logcat", "-d").start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			// All output is read before waiting, and only exit status 0 gives true, so lines can
			// be collected while the call still answers false.
			return logcat.waitFor() == 0;
		} catch (IOException e) {
			Log.e(LogTAG, "Log Collection Failed: " + e.getMessage());
		} catch (InterruptedException e) {
			Log.e(LogTAG, "Log Collection Interrupted");
		}
		// Reached after either exception.
		return false;
	}

	/**
	 * Starts an e-mail to the address with the subject, and the preface followed by the collected
	 * lines as its text.
	 */
	public void sendLog(String email, String subject, String preface) {
		// Example: preface "P" with lines "a" and "b" gives "P\n\na\nb\n"; every line, the last
		// one included, ends with a newline.
		StringBuilder text = new StringBuilder(preface).append("\n\n");
		for (String line : lines) {
			text.append(line).append("\n");
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type asks for apps that send e-mail.
		send.setType("message/rfc822");
		send.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		Intent chooser = Intent.createChooser(send, "Send Log");
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an activity, such as the
			// application, needs a new task.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
