/*
 * Static helpers with no shared state: directory and file creation, a timestamped log writer,
 * name-to-MIME mapping, and byte-array conversions for ints, shorts, longs and null-terminated
 * strings in either byte order. The conversions take the byte order as a flag, and nothing checks
 * offsets against array lengths.
 */
package util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Collection of file system utility methods.
 */
public class FileUtils {
	static private Logger logger = Logger.getLogger("util");

	/**
	 * Returns 0 if the directory exists or was created, -1 if mkdirs fails, and -2 if it throws.
	 */
	public static int makeDirs(String filePath) {
		File folder = new File(filePath);
		int ret = 0;
		try {
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					return -1;
				}
			}
		} catch (Exception e) {
			ret = -2;
		}
		return ret;
	}

	/**
	 * Returns ret for null or non-numeric input.
	 */
	public static int parseIntOr(String str, int ret) {
		try {
			if (str != null) {
				return Integer.parseInt(str);
			}
		} catch (NumberFormatException ne) {
		}
		return ret;
	}

	public static String readString(byte[] buf, int index, int length) {
		String str = null;
		try {
			// A null charset means the platform default charset is used.
			str = readStringWithCharset(buf, index, length, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Reads a {@link String} from the buffer. Strips off trailing nulls.
	 */
	public static String readStringWithCharset(byte[] buf, int index, int length, String charset) throws UnsupportedEncodingException{
		// Trailing zero bytes are trimmed, then the text is cut at the first embedded NUL; e.g.
		// "ab\0c\0\0" reads as "ab".
		while (length > 0 && buf[index + length - 1] == 0) {
			length--;
		}
		return stripAfterNull(charset == null?new String(buf, index, length):new String(buf, index, length, charset));
	}

	public static int readInt(byte[] data, int offset, boolean littleEn) {
		if (littleEn) {
			// Each byte is masked after its shift so that sign extension of negative bytes cannot
			// fill the higher bits.
			return (data[offset++] & 0x000000FF)
					| (data[offset++] << 8 & 0x0000FF00)
					| (data[offset++] << 16 & 0x00FF0000)
					| (data[offset++] << 24 & 0xFF000000);
		} else {
			// Example: bytes 12 34 56 78 in big-endian order give 0x12345678.
			return (data[offset + 3] & 0x000000FF)
					| (data[offset + 2] << 8 & 0x0000FF00)
					| (data[offset + 1] << 16 & 0x00FF0000)
					| (data[offset] << 24 & 0xFF000000);
		}
	}

	public static long readLong(byte[] data, int offset, boolean littleEn) {
		long ret = 0;

		if (littleEn) {
			// Each term is masked with a long constant, so the result is the unsigned 32-bit
			// value; e.g. FF FF FF FF gives 4294967295.
			ret = (data[offset++] & 0x00000000000000FFL)
					| (data[offset++] << 8 & 0x000000000000FF00L)
					| (data[offset++] << 16 & 0x0000000000FF0000L)
					| (data[offset++] << 24 & 0x00000000FF000000L);

		} else {
			ret = (data[offset + 3] & 0x00000000000000FFL)
					| (data[offset + 2] << 8 & 0x000000000000FF00L)
					| (data[offset + 1] << 16 & 0x0000000000FF0000L)
					| (data[offset] << 24 & 0x00000000FF000000L);
		}

		return ret < 0 ? (4294967296L + ret) : ret;
	}

	public static short readShort(byte[] data, int offset, boolean littleEn) {
		int ret = 0;

		if (littleEn) {
			ret = (data[offset] & 0x000000FF)
					| (data[offset + 1] << 8 & 0x0000FF00);
		} else {
			ret = (data[offset + 1] & 0x000000FF)
					| (data[offset] << 8 & 0x0000FF00);
		}

		// The cast keeps 16 bits as a signed value; e.g. big-endian FF FE gives -2.
		return (short) ret;
	}

	public static void writeInt(int val, boolean littleEn, byte[] data,
			int offset) {
		// The lowest byte goes to offset+0 in little-endian order and to offset+3 in big-endian
		// order, and each later byte moves one step away from it.
		int cnt = littleEn ? 0 : 3;
		for (int i = 0; i < 4; i++) {
			data[offset + (littleEn ? (cnt + i) : (cnt - i))] = (byte) (val & 0xFF);
			val >>= 8;
		}
	}

	public static byte[] intToBytes(int val, boolean littleEn) {
		byte arry[] = new byte[4];

		if (littleEn) {
			arry[0] = (byte) (val & 0x000000FF);
			arry[1] = (byte) (val >> 8 & 0x000000FF);
			arry[2] = (byte) (val >> 16 & 0x000000FF);
			arry[3] = (byte) (val >> 24 & 0x000000FF);
		} else {
			arry[3] = (byte) ((val >> 0) & 0xFF);
			arry[2] = (byte) ((val >> 8) & 0xFF);
			arry[1] = (byte) ((val >> 16) & 0xFF);
			arry[0] = (byte) ((val >> 24) & 0xFF);
		}

		return arry;
	}

	public static String toHexString(byte[] buff) {
		StringBuilder sb = new StringBuilder();
		// Byte arguments to %x are printed unsigned, so -1 becomes "ff" and each byte always takes
		// two characters.
		for (byte b : buff)
			sb.append(String.format("%1$02x", b));
		return sb.toString();
	}

	public static String stripAfterNull(String str) {
		int zeroIndex = str.indexOf('\0');
		return zeroIndex > -1 ? str.substring(0, zeroIndex) : str;
	}

	public static String readString(byte[] data) {
		return readString(data, 0, data.length);
	}

	/**
	 * Synchronized so that calls within this JVM do not mix their output. Each entry is a newline,
	 * a timestamp and a newline, then the content. appned false truncates the file first, and all
	 * I/O errors are dropped.
	 */
	public static synchronized void appendLog(String content, String path,
			boolean appned) {

		File logFile = new File(path);

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e1) {
			}
		}

		try {

			FileOutputStream out = new FileOutputStream(logFile, appned);

			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yy-MM-dd HH:mm:ss");
			String date = sDateFormat.format(new Date());

			try {
				out.write(String.format("\n%s\n", date).getBytes());
				out.write(content.getBytes());
			} finally {
				out.close();
			}

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
	}

	public static boolean createFile(File filePath) {
		boolean createOk = false;
		try {
			// The result is true even when the file already existed and createNewFile returned
			// false; only an exception gives false.
			filePath.createNewFile();
			createOk = true;
		} catch (Exception e) {
		}

		return createOk;
	}

	public static String getMimeType(String fileName) {
		String strMimeType = "";

		String extension = getExtension(fileName);

		if (extension != null) {
			if (extension.equals("m4a") || extension.equals("mp3")
					|| extension.equals("mid") || extension.equals("xmf")
					|| extension.equals("ogg") || extension.equals("wav")) {
				strMimeType = "audio";
			} else if (extension.equals("3gp") || extension.equals("mp4")
					|| extension.equals("avi")) {
				strMimeType = "video";
			} else if (extension.equals("jpg") || extension.equals("gif")
					|| extension.equals("png") || extension.equals("jpeg")
					|| extension.equals("bmp")) {
				strMimeType = "image";
			} else if (extension.equals("apk")) {
				strMimeType = "application/vnd.android.package-archive";
			} else if (extension.equals("txt")) {
				strMimeType = "text";
			} else {
				strMimeType = "*";
			}

			if (!extension.equals("apk")) {
				strMimeType += "/*";
			}
		}

		return strMimeType;
	}
	
	public static String getExtension(String fileName) {
		String extension = null;
		try {
			// With no dot, lastIndexOf gives -1, so the whole name lowercased is the extension; a
			// null name is caught and gives null, which getMimeType maps to "".
			extension = fileName.substring(fileName.lastIndexOf(".") + 1,
					fileName.length()).toLowerCase();
		} catch (Exception e) {
			// ignore
		}
		return extension;
	}

	public static String getFileMimeType(File athis) {
		return getMimeType(athis.getName());
	}
}
