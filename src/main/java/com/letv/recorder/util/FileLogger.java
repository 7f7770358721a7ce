/*
 * Every level method funnels into one synchronized write, which opens an appending FileWriter when
 * none is held and flushes after each line. Each line is a timestamp, a one-letter level, the tag
 * and the message, in the form time level/tag: msg. The writer is the only shared state, and close
 * and write both lock on this instance.
 */
package com.letv.recorder.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 将日志追加写入外部存储下 LeLog.path 目录中的 push_stream.log，文件在第一次写入时打开，close 后下次写入会重新打开
 */
class FileLogger {
	private Writer writer;
	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	void debug(String tag, String msg) {
		write("D", tag, msg);
	}

	void info(String tag, String msg) {
		write("I", tag, msg);
	}

	void verbose(String tag, String msg) {
		write("V", tag, msg);
	}

	void warn(String tag, String msg) {
		write("W", tag, msg);
	}

	void error(String tag, String msg) {
		write("E", tag, msg);
	}

	private synchronized void write(String level, String tag, String msg) {
		try {
			if (writer == null) {
				File dir = new File(Environment.getExternalStorageDirectory(), LeLog.path);
				dir.mkdirs();
				// The true argument appends, so earlier runs' lines are kept.
				writer = new FileWriter(new File(dir, "push_stream.log"), true);
			}
			writer.write(format.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
			writer.flush();
		} catch (IOException e) {
			// 日志写不进文件时只丢弃这一条
			close();
		}
	}

	synchronized void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
			}
			writer = null;
		}
	}
}
