/*
 * Log destination choice; KLogConsoleFile means both console and file.
 */
package com.letv.recorder.util;

/**
 * 日志输出位置：仅控制台、仅文件、控制台和文件
 */
public enum LogType {
	KLogConsoleOnly, KLogFileOnly, KLogConsoleFile
}
