/*
 * Static helpers for the monitoring screens: icon choice for devices and files, file and directory
 * checks, size and extension formatting, a reversible hex encoding of strings, stream settings
 * copied from the current server onto a device, and the two-step date and time range dialog. The
 * dialog path starts at showDateTimePicker, which builds the dialog and calls bindDateTimePicker
 * for the start pass. DateTimeClickListener and ShowPickerRunnable then call bindDateTimePicker
 * again for the end pass on the same view. The remaining helpers are independent of each other.
 */
package com.selravia.mcu.settings;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.device.ChannelGroup;
import app.device.Device;
import app.device.Domain;
import app.device.MediaTarget;
import app.device.Target;
import app.device.Resolution;
import app.device.SelfTarget;
import app.device.TargetInfo;
import app.device.VideoChannel;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.MCUApplication;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Logger;

import util.FileUtils;

public class DeviceUtils {
	
	private static Logger logger = Logger.getLogger("util");
	
	/**
	 * 设备状态图标
	 */
	public static int deviceIcon(Target device) {
		// Default icon; a SelfTarget that is not an encoder also keeps it.
		int icon = R.drawable.x;
		
		// Only encoder SelfTargets change the icon; wired and wireless encoders each have an
		// online and an offline variant, picked by visibility.
		if (device instanceof SelfTarget) {
			SelfTarget st = (SelfTarget)device;
			if (st.isEncoder()) {
				if (st.isWirelessEncoder()) {
					icon = device.isVisible() ? R.drawable.device_wl_online : R.drawable.device_wl_offline;
				} else {
					icon = device.isVisible() ? R.drawable.device_online : R.drawable.device_offline;
				}
			}
		} else if (device instanceof VideoChannel) {
			icon = device.isVisible() ? R.drawable.iv_online : R.drawable.iv_offline;
		} else if (device instanceof Domain) {
			icon = R.drawable.ces;
		} else if (device instanceof ChannelGroup) {
			icon = R.drawable.logic_group;
		}
			
		return icon;
	}
	
	/**
	 * 组在线状态
	 */
	public static int groupStatus(Domain group) {
		int status;
		// Interruption is checked before, between and during the walk, and 24583 is returned
		// instead of a status as soon as the thread is interrupted.
		if (Thread.currentThread().isInterrupted()) {
			status = 24583;
		} else {
			// The group's own registration status comes first; a nonzero value is returned without
			// looking at the children.
			status = group.registerNow();
			if (status == 0) {
				if (!Thread.currentThread().isInterrupted()) {
					Iterator<Target> c = group.getChildren().iterator();
					// Children are visited in order and only Domain children recurse, so the first
					// nonzero status found in a depth-first walk becomes the result; other child
					// types are skipped.
					while (c.hasNext() && status == 0) {
						Target node = c.next();
						if (Thread.currentThread().isInterrupted()) {
							return 24583;
						}
						if (node instanceof Domain) {
							status = groupStatus((Domain)node);
						}
					}
				} else status = 24583;
			}
		}
		return status;
	}
	
	/**
	 * 获取图标
	 */
	public static int fileIcon(String name) {
		int icon = R.drawable.normal_file;
		String mimeType = FileUtils.getMimeType(name);
		if (mimeType.equals("image/*")) {
			icon = R.drawable.picture;
		} else if (mimeType.equals("video/*")) {
			icon = R.drawable.record;
		} else if (mimeType.equals("text/*")) {
			icon = R.drawable.text_file;
		}
		return icon;
	}
	
	/**
	 * 定义文件打开方式
	 */
	public static Intent openFileIntent(File file){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW); 
        String type = FileUtils.getFileMimeType(file);
        // The file URI and its MIME type together let the system choose a viewer for ACTION_VIEW.
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }
	
	/**
	 * Ffmpeg软解码
	 */
	public static Boolean isFfmpegDecodable(Context context) {
		//首先判断是否已经确定是否可以软解码,如果没有，则进行判断
		Boolean result = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored 1 means decodable and any other stored value means not decodable; -1 is the
		// default when the key was never written, and it triggers the CPU check.
		int decodeStatus = pref.getInt("key_ffmpeg_decode_status", -1);
		if (decodeStatus == -1) {
			String cpuInfo = android.codec.DeviceUtils.readCpuInfo();
			// The check is a case-insensitive search for armv7 in the CPU info text; null info
			// counts as no match.
			if (cpuInfo != null &&	cpuInfo.toLowerCase().contains("armv7")) {
				result = true;
			}
			if (result == false) {	//设置配置选项，下次不需要再次判断
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("key_ffmpeg_decode_status", 0);
				editor.commit();
			} else {
				return null;
			}
		} else if (decodeStatus == 1) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * 格式化文件大小
	 */
	public static String formatSize(long bytes) {
		String size;
		// Units step at 1024. 500 gives 500B, 1536 gives 1.50KB (mb is below 1 and kb is 1.5), and
		// 2097152 gives 2.00MB. The decimal separator follows the default locale.
		float mb = bytes / 1024.0f / 1024.0f;
		if (mb < 1) {
			float kb = bytes / 1024.0f;
			if (kb < 1) {
				size = String.format("%dB", bytes);
			} else {
				size = String.format("%.2fKB", kb);
			}
		} else {
			size = String.format("%.2fMB", mb);
		}
		return size;
	}
	
	/**
	 * 显示actionbar
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setActionBarVisible(Activity a, boolean show) {
		// Before Honeycomb there is no ActionBar, so the parent of the window title view is hidden
		// or shown instead; a missing view or bar is ignored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			View v = a.findViewById(android.R.id.title);
			if (v != null) {
				v = (View)v.getParent();
				v.setVisibility(show?View.VISIBLE:View.GONE);
			}
		} else {
			ActionBar bar = a.getActionBar();
			if (bar != null) {
				if (show) {
					bar.show();
				} else {
					bar.hide();
				}
			}
		}
	}
	
	protected static void bindDateTimePicker(Context context, 
			final AlertDialog dialog, View v, boolean start, 
			final Calendar startTime, final Calendar endTime,
			final TimeRangeListener callback) {
		final DatePicker dp = (DatePicker)v.findViewById(R.id.dp);
		final TimePicker tp = (TimePicker)v.findViewById(R.id.tp);
		// The time picker shows a 12-hour clock on both passes.
		tp.setIs24HourView(false);
		
		Calendar cal = Calendar.getInstance();
		// The start pass presets the date to yesterday. The end pass keeps today's date and
		// relabels the two headings for the end date and time. The time picker is not preset here.
		if (start) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		} else {
			((TextView)v.findViewById(R.id.tv1)).setText(R.string._select_end_date);
			((TextView)v.findViewById(R.id.tv2)).setText(R.string._select_end_time);
		}
		dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		
		// Each call replaces the button's listener, which is how the same view moves from the
		// start pass to the end pass.
		final Button button = (Button)v.findViewById(R.id.bt_date_time_picker_next);
		button.setOnClickListener(new DateTimeClickListener(tp, 
				start, dp, startTime, v, endTime, dialog, callback, context));
	}

	/**
	 * 打开截屏
	 */
	public static void openSnapshot(Context context, MediaTarget target) {
		// The snapshot is looked up by the target's name in the fixed snapshot directory and
		// opened through openFileIntent.
		File file = new File("/sdcard/MobileMonitor/Snapshot", target.name);
		context.startActivity(openFileIntent(file));
	}
	
	/**
	 * 准备配置
	 */
	public static void prepareConfig(Context context, Device target) {
		// Settings come from the server entry at MCUApplication.currentServer.serverIndex; when
		// there is none, a RuntimeException with an empty message is thrown before the device is
		// changed.
		ServerConfig server = ServerConfig.getServer(context, 
				MCUApplication.currentServer.serverIndex);
		if (server == null) {
			throw new RuntimeException("");
		}
		// requireNonNull throws NullPointerException for a null device before a TargetInfo is
		// built.
		TargetInfo config = new TargetInfo(Objects.requireNonNull(target));
		config.enabled = server.p2p;
		// Every device gets the server's p2p value, but bitrate, frame rate, codec, stream mode
		// and resolution are copied only for video channels; the stream type and the resolution
		// value are turned into names first.
		if (target instanceof VideoChannel) {
			config.bitrate = server.bitRate;
			config.frameRate = server.frameRate;
			config.codec = server.algorithm;
			config.mode = ServerConfig.streamTypeName(server.streamType);
			config.resolution = Resolution.fromLabel(
					ServerConfig.toResolutionName(server.resolution));
		}
		target.setConfig(config);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showDateTimePicker(final Context context, final Calendar startTime,
			final Calendar endTime, final TimeRangeListener callback) {
		final View v = LayoutInflater.from(context).inflate(R.layout.date_time_picker, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(v);
		builder.setNegativeButton(R.string._cancel, null);
		
		DatePicker dp = (DatePicker)v.findViewById(R.id.dp);
		// DatePicker's calendar view exists only from Honeycomb on, so it is hidden only on those
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dp.setCalendarViewShown(false);
		}
		
		final TimePicker tp = (TimePicker)v.findViewById(R.id.tp);
		
		// The dialog is shown before binding because the click listeners need the AlertDialog that
		// show returns, so they can dismiss it after the end pass.
		final AlertDialog dialog = builder.show();
		bindDateTimePicker(context, dialog, v, true, startTime, endTime, callback);
	}
	
	/**
	 * 是否存在sd卡
	 */
	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 目录下的文件是否存在
	 */
	public static boolean fileExists(String path, String name) {
		File file = new File(path, name);
		return exists(file);
	}
	
	/**
	 * 根据文件类型获取图标
	 */
	public static int fileIconFor(File file) {
		int icon;
		if (file.isDirectory()) {
			icon = R.drawable.dir_normal;
			// The paths are compared as exact strings, so a directory reached under a differently
			// spelled path keeps the normal folder icon.
			if (file.getAbsolutePath().equals("/sdcard/MobileMonitor/Snapshot")) {	//设置截屏文件夹的图标
				icon = R.drawable.dir_snapshot;
			} else if (file.getAbsolutePath().equals("/sdcard/MobileMonitor/Storage")) { //设置录像文件夹的图标
				icon = R.drawable.dir_record;
			}
		} else icon = DeviceUtils.fileIcon(file.getName());
		return icon;
	}
	
	/**
	 * 逐字节取反并倒序，再转为十六进制字符串
	 */
	public static String encodeBytes(String str) {
		// Bytes come from the platform default charset. For "AB", the bytes 0x41 0x42 invert to
		// 0xBE 0xBD and reverse to BD BE, giving "BDBE"; an empty string gives an empty result.
		byte[] bs = str.getBytes();
		Byte[] bb = new Byte[bs.length];
		for (int i = 0; i < bs.length; i++) {
			bb[bs.length - 1 - i] = (byte) ~bs[i];
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bs.length; i++) {
			// There is one %02X per byte, and the Formatter prints a negative Byte as its unsigned
			// value, so each byte takes exactly two digits.
			sb.append("%02X");
		}
		return String.format(sb.toString(), (Object[])bb);
	}
	
	/**
	 * 解码encodeBytes生成的十六进制字符串
	 */
	public static String decodeHex(String str) {
		// Reverses encodeBytes: pair i is parsed, inverted and written from the end, so "BDBE"
		// yields 0x41 0x42, which is "AB". An odd trailing digit is dropped by the halving, and a
		// non-hex pair throws NumberFormatException.
		byte[] bx = new byte[str.length() / 2];
		for (int i = 0; i < bx.length; i++) {
			Byte b = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
			bx[bx.length - 1 - i] = (byte) ~b.byteValue();
		}
		return new String(bx);
	}
	
	/**
	 * 文件是否存在
	 */
	public static boolean exists(File file) {
		// Any exception from the existence check, such as a SecurityException, is reported as not
		// existing.
		try {
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 创建文件夹
	 */
	public static int ensureDir(String dir) {
		// Returns 0 when the directory already exists or was created, -1 when mkdirs fails, and -2
		// when the check or the creation throws.
		File dirFile = new File(dir);
		try {
			if (!dirFile.exists()) {
		        if (!dirFile.mkdirs()) {
		        	return -1;
		        }
		    }
		} catch (Exception e) {
			return -2;
	    }
		return 0;
	}
	
	/**
	 * 获取文件扩展名
	 */
	public static String getExtension(File file) {
		return getExtension(file.getName());
	}
	
	/**
	 * 获取扩展名
	 */
	public static String getExtension(String name) {
		String suffix = null;
        try {
        	// With no dot, lastIndexOf gives -1, so the whole name comes back lowercased (README
        	// gives readme). A name ending in a dot gives an empty string, and a null name is
        	// caught and yields null.
        	suffix = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
        } catch(Exception e) {}
        return suffix;
	}
	
	/**
	 * 计算文件夹的大小
	 */
	public static long directorySize(File directory) {
		long length = 0;
		// Sums file lengths, recursing into each entry that is not a plain file.
		for (File file : directory.listFiles()) {
			if (file.isFile()) length += file.length();
			else length += directorySize(file);
		}
		return length;
	}
}
