/*
 * Static logging facade that sends each message to Android's Log, to one shared FileLogger, or to
 * both, chosen by LogType; KLogConsoleOnly and any unlisted type mean console only. Debug, info,
 * verbose and warn output, and stack-trace dumps, happen only while isDeveloper is true, while
 * error output ignores that switch. Messages get a thread name and id prefix while isDeveloper is
 * on. Error messages also get the banner text, with "<br>" turned into newlines for the console
 * but kept in the file. The class also holds a static url and timer for other code.
 */
package com.letv.recorder.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class LeLog {
	/**
	 * Checked on every call by each level except e, and by getPrefix, so turning it off drops both
	 * those messages and the prefix.
	 */
	public static boolean isDeveloper = true; // 开关，在发布的时候可以关闭

	/**
	 * 写入log文件路径 若有特殊路径根据自己的需要修改此路径
	 */
	public static String path = "/Android/data/com.lecloud/push_stream";

	/**
	 * Shared by every level's file output; freeLogFiles closes it.
	 */
	private static FileLogger fileLogger = new FileLogger();
	private static String banner = "<br>"
			+ "  \u2503\uff3c\u256d\u256d\u256d\u256d\u256d\uff0f\u2503<br>"
			+ "  \u2503\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u2503 \u3000<br>"
			+ "  \u2503\u3000\u3000\u3000\u2501\u3000\u3000\u3000\u2503<br>"
			+ "  \u2503\u3000\u2533\u251b\u3000\u2517\u2533\u3000\u2503\u7cdf\u7cd5\uff0c\u618b\u4e0d\u4f4f\u62c9\u51fa\u6765\u4e86\u5566\uff5e<br>"
			+ "  \u2503\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u2503<br> "
			+ " \u2503\u3000  \u2570\u252c\u252c\u252c\u256f\u3000 \u2503<br> "
			+ " \u2503\u3000\u3000 \u2570\u2014\u256f\u3000  \u2503 <br> "
			+ " \u2517\u2501\u2513\u3000\u3000\u3000\u250f\u2501\u251b<br>"
			+ "\u3000\u3000  \u2503\u3000\u3000\u3000\u2503\u3000\u3000<br> "
			+ "\u3000\u3000 \u2503\u3000\u3000\u3000\u2503 <br>"
			+ "\u3000\u3000  \u2503\u3000\u3000\u3000\u2517\u2501\u2501\u2501\u2513 <br>"
			+ "\u3000\u3000  \u2503\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u2523\u2501\u2501\u2501\u2501\u2513 <br>"
			+ "\u3000\u3000  \u2503\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u250f\u2501\u2501\u2501\u2501\u251b \u3000\u3000\u25e2<br> "
			+ "\u3000\u3000 \u2517\u2513\u2513\u250f\u2501\u2533\u2513\u250f\u251b \u3000\u3000\u3000\u3000\u3000\u3000\u25e2\u25e4\u25e2\u25e3<br>"
			+ "\u3000\u3000 \u3000 \u2503\u252b\u252b\u3000\u2503\u252b\u252b \u3000\u3000\u3000\u3000\u3000\u3000\u25e2\u25e3\u25e2\u25e4\u2588\u25e3<br> "
			+ "\u3000\u3000 \u3000\u2517\u253b\u251b\u3000\u2517\u253b\u251b \u3000\u3000\u3000\u3000\u3000\u25e2\u2588\u25e2\u25e3\u25e5\u25e3\u2588\u25e3<br> ";

	public static void d(LogType type, String tag, String msg) {
		if (isDeveloper) {
			// The prefix is added before routing so console and file copies match.
			msg = getPrefix() + msg;
			switch (type) {
			case KLogFileOnly:
				fileLogger.debug(tag, msg);
				break;
			case KLogConsoleFile:
				Log.d(tag, msg);
				fileLogger.debug(tag, msg);
				break;
			case KLogConsoleOnly:
			default:
				Log.d(tag, msg);
				break;
			}
		}
	}

	/**
	 * The one-argument form logs to console and file under tag push_stream, while d(tag, msg) goes
	 * to the console only.
	 */
	public static void d(String msg) {
		d(LogType.KLogConsoleFile, "push_stream", msg);
	}

	public static void d(String tag, String msg) {
		d(LogType.KLogConsoleOnly, tag, msg);
	}

	public static void e(LogType type, String tag, String msg) {
		// The banner is added even when isDeveloper is false; the prefix is then empty.
		msg = banner + getPrefix() + msg;
		switch (type) {
		case KLogFileOnly:
			fileLogger.error(tag, msg);
			break;
		case KLogConsoleFile:
			// Only the console copy swaps "<br>" for newlines; the file keeps the markup.
			Log.e(tag, msg.replaceAll("<br>", "\n"));
			fileLogger.error(tag, msg);
			break;
		case KLogConsoleOnly:
		default:
			Log.e(tag, msg.replaceAll("<br>", "\n"));
			break;
		}
	}

	public static void e(LogType type, String tag, String msg, Throwable tr) {
		// getStackTraceString can return an empty string, which leaves the message followed by a
		// bare newline.
		e(type, tag, msg + "\n" + getStackTraceString(tr));
	}

	/**
	 * The tag is always "push_stream", and a null throwable logs the message without a trace.
	 */
	public static void e(String msg, Throwable tr) {
		if (tr == null) {
			e(LogType.KLogConsoleFile, "push_stream", msg);
		} else {
			e(LogType.KLogConsoleFile, "push_stream", msg, tr);
		}
	}

	/**
	 * 释放掉打开的文件
	 */
	public static void freeLogFiles() {
		fileLogger.close();
	}

	public static String getPrefix() {
		// For example, thread "main" with id 1 gives "[main-1]".
		return isDeveloper ? ("[" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId() + "]")
				: "";
	}

	public static String getStackTraceString(Throwable tr) {
		if (tr == null) {
			return "";
		}

		// 异常链中含有UnknownHostException时不输出堆栈
		Throwable t = tr;
		// Walks the whole cause chain, so an UnknownHostException at any depth suppresses the
		// trace.
		while (t != null) {
			if (t instanceof UnknownHostException) {
				return "";
			}
			t = t.getCause();
		}

		StringWriter sw = new StringWriter();
		// Autoflush is off; the explicit flush below pushes all text into the StringWriter before
		// it is read.
		PrintWriter pw = new PrintWriter(sw, false);
		tr.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static void i(LogType type, String tag, String msg) {
		if (isDeveloper) {
			msg = getPrefix() + msg;
			switch (type) {
			case KLogFileOnly:
				fileLogger.info(tag, msg);
				break;
			case KLogConsoleFile:
				Log.i(tag, msg);
				fileLogger.info(tag, msg);
				break;
			case KLogConsoleOnly:
			default:
				Log.i(tag, msg);
				break;
			}

		}
	}

	/**
	 * Accepts a Context but does nothing.
	 */
	public static void init(Context context) {
	}

	public static void logStackTrace(LogType type, String tag,
			String caption) {
		if (isDeveloper) {
			StringBuilder sb = new StringBuilder(getPrefix() + caption
					+ " stacktrace:" + "\n");
			// Taken from the calling thread, so the trace starts with frames inside this logging
			// call before reaching the caller.
			StackTraceElement[] stackTraceElements = Thread.currentThread()
					.getStackTrace();
			for (StackTraceElement e : stackTraceElements) {
				sb.append("    " + e + "\n");
			}
			// Logged at verbose level, so type picks console, file or both.
			v(type, tag, sb.toString());
		}
	}

	/**
	 * Only stored; nothing in this class reads it except getUrl.
	 */
	private static String url;

	public static void setUrl(String url) {
		LeLog.url = url;
	}

	public static String getUrl() {
		return url;
	}

	public static void v(LogType type, String tag, String msg) {
		if (isDeveloper) {
			msg = getPrefix() + msg;
			switch (type) {
			case KLogFileOnly:
				fileLogger.verbose(tag, msg);
				break;
			case KLogConsoleFile:
				Log.v(tag, msg);
				fileLogger.verbose(tag, msg);
				break;
			case KLogConsoleOnly:
			default:
				Log.v(tag, msg);
				break;
			}

		}
	}

	public static void w(LogType type, String tag, String msg) {
		if (isDeveloper) {
			msg = getPrefix() + msg;
			switch (type) {
			case KLogFileOnly:
				fileLogger.warn(tag, msg);
				break;
			case KLogConsoleFile:
				Log.w(tag, msg);
				fileLogger.warn(tag, msg);
				break;
			case KLogConsoleOnly:
			default:
				Log.w(tag, msg);
				break;
			}
		}
	}

	/**
	 * Logs to console and file under tag push_stream.
	 */
	public static void w(String msg) {
		w(LogType.KLogConsoleFile, "push_stream", msg);
	}

	/**
	 * Public mutable value that nothing in this class reads or writes.
	 */
	public static long timer = 0;

}
