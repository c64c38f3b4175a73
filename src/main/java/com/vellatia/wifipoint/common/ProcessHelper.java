/*
 * Works out the name of the process the code runs in and classifies it as the main process, the
 * process named by TD_SERVICE_NAME, or unknown. init stores the main name, resolves the current
 * name through up to three sources and caches name and type in static fields. The two getters call
 * init lazily when the cached name is empty or the type is still unknown.
 */
package com.vellatia.wifipoint.common;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vellatia.wifipoint.util.FileUtils;
import com.vellatia.wifipoint.util.RunningProcessUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ProcessHelper {

	private static final String TAG = "ProcessHelper";

	public static final String EMPTY_NAME = "";
	public static final String TD_SERVICE_NAME = "com.talkingdata.sdk.TDAntiCheatingService";

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProcessTypeDef {
    }
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_TD_SERVICE = 1;
	public static final int TYPE_MAIN = 2;

	public static String mainProcessName = EMPTY_NAME;

	private static String currentProcessName;
	private static int processType = TYPE_UNKNOWN;

	/**
	 * mainProcessName is stored before resolving, since resolveProcessType compares against it.
	 */
	public static void init(String mainName) {
		mainProcessName = mainName;
		currentProcessName = resolveCurrentProcessName();
		processType = resolveProcessType(currentProcessName);
	}

	public static void release() {
	}

	public static String getCurrentProcessName(String mainName) {
		if (TextUtils.isEmpty(currentProcessName)) {
			init(mainName);
		}
		return currentProcessName;
	}

	/**
	 * A process matching neither name stays TYPE_UNKNOWN, so every call re-runs init and
	 * overwrites mainProcessName with mainName.
	 */
	public static int getProcessType(String mainName) {
		if (processType == TYPE_UNKNOWN) {
			init(mainName);
		}
		return processType;
	}

	/**
	 * 若没有匹配的进程，返回。
	 * {@link #TYPE_UNKNOWN}
	 */
	public static @ProcessTypeDef
	int resolveProcessType(@Nullable String processName) {
		int result = TYPE_UNKNOWN;
		if (!TextUtils.isEmpty(processName)) {
			// Equality with the main name is tested first; any name ending in TD_SERVICE_NAME, for
			// example one with a prefix and colon before it, gives TYPE_TD_SERVICE.
			if (processName.equals(mainProcessName)) {
				result = TYPE_MAIN;
			} else if (processName.endsWith(TD_SERVICE_NAME)) {
				result = TYPE_TD_SERVICE;
			}
		}
		return result;
	}

	/**
	 * Only TYPE_TD_SERVICE maps to a real name; TYPE_MAIN and all other values give EMPTY_NAME.
	 */
	public static String getProcessNameForType(int processType) {
		switch (processType) {
		case TYPE_MAIN:
			return EMPTY_NAME;
		case TYPE_TD_SERVICE:
			return TD_SERVICE_NAME;
		default:
			return EMPTY_NAME;
		}
	}

	private static String resolveCurrentProcessName() {
		int pid = android.os.Process.myPid();
		String processName = getProcessNameByPid(AppContextProvider.getContext(), pid);
		// Moves to the next source only when the previous one gave null or empty.
		if (TextUtils.isEmpty(processName)) {
			processName = ProcessNameProvider.getCurrentProcessName();
			if (TextUtils.isEmpty(processName)) {
				// Last resort: read the name from /proc/<pid>/cmdline
                processName = readProcessCmdline(pid);
            }
		}
		return processName;
	}

	static String getProcessNameByPid(Context context, int pid) {
		for (ActivityManager.RunningAppProcessInfo info : RunningProcessUtil.getRunningAppProcesses(RunningProcessUtil.getActivityManager(context))) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return null;
	}

	/**
	 * Reads the process command line from procfs.
	 */
	static String readProcessCmdline(int pid) {
		String cmdLine = FileUtils.readFile("/proc/" + pid + "/cmdline");
		// cmdline holds NUL-separated arguments; trim drops trailing NULs because they sort below
		// the space character, and null passes through unchanged.
		return cmdLine == null ? cmdLine : cmdLine.trim();
	}
	
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProcessStateDef {
    }

}
