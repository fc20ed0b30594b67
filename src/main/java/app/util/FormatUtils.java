/*
 * Static string helpers for human-readable sizes and durations, resolving a possibly relative URL
 * against a referer, wildcard or substring matching, MD5 hex digests and URL encoding.
 */
package app.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FormatUtils {
	/**
	 * Each unit starts strictly above its threshold, so 1048576 gives 1024KB and 1572864 gives
	 * 1.5MB. 2147483648 gives 2GB once the trailing .0 is dropped. KB values are truncated, so
	 * 1536 gives 1KB.
	 */
	public static String formatFileSize(long size) {
		String result = null;
		if (size > (1 << 30)) {
			DecimalFormat format = new DecimalFormat("0.0");
			result = format.format((double) size / (1 << 10) / (1 << 10)
					/ (1 << 10));
			if (result.endsWith(".0")) {
				result = result.substring(0, result.length() - 2);
			}
			result += "GB";
		} else if (size > (1 << 20)) {
			DecimalFormat format = new DecimalFormat("0.0");
			result = format.format((double) size / (1 << 10) / (1 << 10));
			if (result.endsWith(".0")) {
				result = result.substring(0, result.length() - 2);
			}
			result += "MB";
		} else if (size > (1 << 10)) {
			result = size / (1 << 10) + "KB";
		} else {
			result = size + "B";
		}
		return result;
	}

	public static String formatDuration(long duration) {
		// The milliseconds are added to midnight of a fixed day and printed as a clock time, so
		// the result wraps after 24 hours. 65000 gives 00:01:05, which becomes 01:05 and then
		// 1:05.
		String fmt = DateFormats.format(DateFormats.parse("2000-01-01 00:00:00",
				"yyyy-MM-dd HH:mm:ss").getTime()
				+ duration, "HH:mm:ss");
		if (fmt.startsWith("00:")) {
			fmt = fmt.substring(3);
		}
		if (fmt.startsWith("0")) {
			fmt = fmt.substring(1);
		}
		return fmt;
	}

	/**
	 * 查找url地址
	 * 
	 * @param referer 基础地址，urlStr为相对地址时拼接在其之后<br>
	 *              为空则直接返回urlStr
	 * @param urlStr 用作网络请求的地址，以http开头时直接返回
	 */
	public static String resolveUrl(String referer, String urlStr) {
		if (StringUtils.isEmpty(urlStr)) {
			return null;
		}
		if (StringUtils.isEmpty(referer)) {
			return urlStr;
		}
		referer = referer.trim();
		String url = urlStr.trim();

		// Anything starting with http, https included, is returned trimmed, and other schemes are
		// treated as relative.
		if (url.startsWith("http")) {
			return url;
		}

		String result = null;
		Uri uri = ContentInfoUtils.parseUri(referer);
		if (url.startsWith("/")) {
			// getPort is -1 when the referer names no port, so a port appears only when explicit.
			// The referer's query and fragment are dropped.
			int port = uri.getPort();
			String portStr = "";
			if (port > 0) {
				portStr = ":" + port;
			}
			result = uri.getScheme() + "://" + uri.getHost() + portStr + url;
		} else {
			int port = uri.getPort();
			String portStr = "";
			if (port > 0) {
				portStr = ":" + port;
			}
			// A referer without a path counts as "/", so the slash found below follows the host.
			result = uri.getScheme() + "://" + uri.getHost() + portStr
					+ StringUtils.defaultIfEmpty(uri.getPath(), "/");

			result = result.substring(0, result.lastIndexOf("/"));

			result += "/" + url;
		}
		return result;
	}

	public static boolean isHttpUrl(String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return true;
		}
		return false;
	}

	/**
	 * 判断字符串是否匹配给定规则</br>
	 * 规则含*时作为通配符整体匹配，否则判断字符串是否包含规则
	 */
	public static boolean matchesPattern(String rule, String text) {
		if (rule == null || text == null) {
			return false;
		}
		
		if(rule.contains("*")){
			// Only * is translated, other characters keep their regex meaning, and the whole text
			// must match. For example, *.mp4 becomes .*?.mp4 and matches a.mp4.
			Pattern pattern = Pattern.compile(rule.replace("*", ".*?"));
			Matcher matcher = pattern.matcher(text);
			return matcher!=null && matcher.matches();
		} else {
			return text.contains(rule);
		}
	}
	
	public static String md5(String text) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Masking maps the signed byte to 0..255, and values below 16 get a leading zero. The
			// result is 32 lowercase hex characters, with 0x0A becoming 0a.
			int value = b & 255;
			if (value < 16) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(value));
		}
		return hex.toString();
	}
	
	public static String urlEncode(String value) {
		try {
			// Form encoding turns spaces into +, and if encoding fails the value is returned
			// unencoded.
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return value;
		}
	}
}
