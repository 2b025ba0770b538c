package com.renrovel.mobterminal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;
import org.json.JSONObject;

// This file is one piece of the MobileTerminalUtils class. It covers packet header parsing,
// time and duration formatting, tag extraction from text lines, and HTTP connection setup.
// Members declared in other parts and used here:
//   readDaysAsSeconds(byte[] data, int offset)
//   md5Hex(String text)
//   findXmlTagRange(String line, String tag, Holders.StringBox holder)
//   private static int readInt(byte[] data, int offset)
//   private static long readLong(byte[] data, int offset)
//   private static byte[] readStreamBytes(InputStream stream)
public final class MobileTerminalUtils {

	/**
	 * Reads a fixed-layout record: ints and longs at fixed offsets up to the packet type at 224,
	 * so the record must hold at least 228 bytes. The label length is one unsigned byte, so it
	 * ranges 0 to 255.
	 */
	public static TerminalData.PacketHeader parseRecord(byte[] record) {
		TerminalData.PacketHeader header = new TerminalData.PacketHeader();
		header.headerVersion = readInt(record, 0);
		int labelLength = record[4] & 0xFF;
		header.payloadLabel = labelLength <= 0 ? "" : new String(record, 5, labelLength, Charset.forName("UTF-8"));
		header.flags = readInt(record, 116);
		header.sourceAddress = readLong(record, 120);
		header.checksum = readLong(record, 128);
		header.packetLength = readDaysAsSeconds(record, 136);
		header.segmentStart = readDaysAsSeconds(record, 144);
		header.segmentEnd = readDaysAsSeconds(record, 152);
		header.ackNumber = readDaysAsSeconds(record, 160);
		header.windowSize = readDaysAsSeconds(record, 168);
		for (int i = 0; i < 16; i++) {
			header.headerWords[i] = readInt(record, 180 + i * 4);
		}
		header.packetType = readInt(record, 224);
		// Values of 0 or 1 are treated as unset and normalised to 0, so later arithmetic starts
		// from zero.
		header.packetLength = header.packetLength > 1L ? header.packetLength : 0L;
		header.segmentStart = header.segmentStart > 1L ? header.segmentStart : 0L;
		header.segmentEnd = header.segmentEnd > 1L ? header.segmentEnd : 0L;
		header.ackNumber = header.ackNumber > 1L ? header.ackNumber : 0L;
		// With flags of 0, sourceAddress is used as a millisecond timestamp and the elapsed whole
		// seconds since it are added to packetLength.
		if (header.flags == 0) {
			header.packetLength += (System.currentTimeMillis() - header.sourceAddress) / 1000L;
			// A timestamp later than the current clock gives a negative sum, which is clamped to
			// 0.
			if (header.packetLength < 0L) {
				header.packetLength = 0L;
			}
			// 540 * 60 = 32400; a windowSize above that clears ackNumber, segmentEnd and
			// segmentStart.
			if (header.windowSize > 540L * 60L) {
				header.ackNumber = 0L;
				header.segmentEnd = 0L;
				header.segmentStart = 0L;
			}
		}
		return header;
	}

	/**
	 * Returns null for a null stream, an unreadable stream or corrupt compressed data, so callers
	 * must check for null.
	 */
	public static ByteArrayOutputStream inflate(InputStream sourceStream) {
		if (sourceStream == null) {
			return null;
		}
		byte[] compressed = readStreamBytes(sourceStream);
		if (compressed == null) {
			return null;
		}
		ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
		InflaterOutputStream inflater = new InflaterOutputStream(decompressed, new Inflater());
		try {
			inflater.write(compressed);
			inflater.flush();
			// Closing finishes the inflater and writes any remaining output into the byte buffer
			// before it is returned.
			inflater.close();
			return decompressed;
		} catch (IOException e) {
			AppLog.writeLog("(decompress) ", e);
			return null;
		}
	}

	/**
	 * Example: 1570 minutes gives "1d:2h:10m"; units that are zero are left out, so 0 gives an
	 * empty string, and a negative value also gives one.
	 */
	public static String formatMinutes(int minutes) {
		if (minutes < 0) {
			return "";
		}
		int days = minutes / (60 * 24);
		minutes -= days * (60 * 24);
		int hours = minutes / 60;
		minutes -= hours * 60;
		String result = days > 0 ? "" + days + "d" : "";
		String hourText = hours > 0 ? "" + hours + "h" : "";
		String minuteText = minutes > 0 ? "" + minutes + "m" : "";
		// This compares references; it works because each empty value here comes from the same ""
		// literal.
		if (hourText != "") {
			result = result != "" ? result + ":" + hourText : hourText;
		}
		if (minuteText != "") {
			result = result != "" ? result + ":" + minuteText : minuteText;
		}
		return result;
	}

	/**
	 * Example: 90061000 ms gives "1d 1h 1m"; anything under one minute gives "-".
	 */
	public static String formatDuration(long milliseconds) {
		long minutes = milliseconds / 1000L / 60L;
		long hours = minutes / 60L;
		long days = hours / 24L;
		String result = "";
		if (days > 0L) {
			result = result + days + "d";
		}
		if (hours > 0L) {
			// hours and minutes hold totals, so the modulo keeps only the part left after the
			// larger unit.
			result = result + (result.isEmpty() ? "" : " ") + hours % 24L + "h";
		}
		if (minutes > 0L) {
			result = result + (result.isEmpty() ? "" : " ") + minutes % 60L + "m";
		}
		return result.isEmpty() ? "-" : result;
	}

	/**
	 * A hostname wins; otherwise an MD5 hex of title plus version stands in for it; otherwise the
	 * result is empty.
	 */
	public static String formatEndpoint(TerminalData.ResponseState response) {
		if (!response.hostname.equals("")) {
			return response.hostname;
		}
		if (!response.title.equals("")) {
			return md5Hex(response.title + response.version);
		}
		return "";
	}

	public static String readTextFile(String path) {
		if (path.equals("")) {
			return "";
		}
		File file = new File(path);
		if (!file.exists()) {
			return "";
		}
		try {
			byte[] bytes = new byte[(int) file.length()];
			FileInputStream stream = new FileInputStream(file);
			try {
				// A single read is not guaranteed to fill the buffer, and the bytes are decoded
				// with the platform default charset.
				stream.read(bytes);
			} finally {
				stream.close();
			}
			return new String(bytes);
		} catch (FileNotFoundException e) {
			AppLog.writeLog("(readTextFromFile:fileNotFound) ", e);
		} catch (IOException e) {
			AppLog.writeLog("(readTextFromFile:cannotReadFile) ", e);
		}
		return "";
	}

	private static String wrapTag(String tag, String value) {
		String content = value == null ? "" : value;
		return "<" + tag + ">" + content + "</" + tag + ">\r\n";
	}

	/**
	 * Only the first line holding both the opening and closing tag is tried; if extraction fails
	 * there, later lines are not checked.
	 */
	private static String findTagContent(List<String> lines, String tag) {
		int lineIndex = -1;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.indexOf("<" + tag + ">") == -1 || line.indexOf("</" + tag + ">") == -1) {
				continue;
			}
			lineIndex = i;
			break;
		}
		Holders.StringBox<String> resultHolder = new Holders.StringBox<>("");
		if (lineIndex >= 0 && findXmlTagRange(lines.get(lineIndex), tag, resultHolder)) {
			return resultHolder.value;
		}
		return "";
	}

	/**
	 * Unlike findTagContent, this keeps searching past lines where extraction fails, starting at
	 * startIndex.
	 */
	private static String findTagContentFrom(List<String> lines, String tag, int startIndex) {
		Holders.StringBox<String> resultHolder = new Holders.StringBox<>("");
		for (int i = startIndex; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.indexOf("<" + tag + ">") == -1 || line.indexOf("</" + tag + ">") == -1) {
				continue;
			}
			if (findXmlTagRange(line, tag, resultHolder)) {
				return resultHolder.value;
			}
		}
		return "";
	}

	public static String optStringOrDefault(JSONObject json, String key, String defaultValue) {
		// A key that holds JSON null gives the default instead of the text "null".
		if (json == null || json.isNull(key)) {
			return defaultValue;
		}
		return json.optString(key, defaultValue);
	}

	public static HttpURLConnection createPostConnection(TerminalData.ResponseState response) {
		try {
			// retryCount is appended after a colon, so the value is placed where a port number
			// goes in the URL.
			URL url = new URL(response.baseUrl.concat(":").concat(String.valueOf(response.retryCount)));
			// This is a static setting, so it turns off redirects for every HttpURLConnection in
			// the process, not only this one.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// 60 * 100 is 6000 ms, while the read timeout is 60000 ms.
			connection.setConnectTimeout(60 * 100);
			connection.setReadTimeout(60 * 1000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Accept-Language", "");
			connection.setRequestProperty("Content-Type", "text/html");
			connection.setRequestProperty("Accept", "text/html, */*");
			return connection;
		} catch (MalformedURLException e) {
			AppLog.writeLog("(utworzNaglowekHTTP) ", e);
		} catch (IOException e) {
			AppLog.writeLog("(utworzNaglowekHTTP) ", e);
		}
		return null;
	}
}
