package com.renrovel.mobterminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MobileTerminalUtils {
	private static boolean fetchServerNumber(
		HttpURLConnection httpURLConnectionServer,
		TerminalConfig.TerminalSettings settings,
		String charset
	) {
		boolean result = false;

		try {

				// Reads the whole response body into memory before parsing; an IOException from
				// getInputStream (for example an HTTP error status) is caught below and yields
				// false.
				byte[] byteArray = MobileTerminalUtils.readStreamBytes(httpURLConnectionServer.getInputStream());

			if ((byteArray == null) || (byteArray.length == 0))
				return false;

				final String stringXML = new String(byteArray, 0, byteArray.length, Charset.forName(charset));

				ValueHolders.StringBox stringBox = new ValueHolders.StringBox<>("");
			// Only the text inside the SN tag is used; a body without that tag leaves settings
			// unchanged.
			if (!MobileTerminalUtils.findXmlTagRange(stringXML, "SN", stringBox))
				return false;

				ArrayList<String> outputArray = new ArrayList<>(Arrays.asList(((String) stringBox.value).split(";")));

			if (outputArray.size() > 0) {
				// Only the first semicolon-separated field is used, so "12;abc" parses "12". split
				// never returns an empty list here, so this branch always runs once the tag is
				// found.
				settings.version = parseVersion(outputArray.get(0), 1);
				result = true;
			}
		} catch (IOException e) {
			AppLog.writeLog("(TerminalXML_PobierzNrSerwera) ", e);
		}

		return result;
	}

	// Collects the lines from the opening to the closing tag, starting at offsetNrString.first;
	// the index of the closing line is stored in offsetNrString.second.
	public static boolean extractTaggedLines(
		List<String> input, String tag,
		List<String> output,
		ValueHolders.Pair<Integer, Integer> offsetNrString
	) {
			output.clear();

		int offset = offsetNrString.first;
		boolean isTaggedStarted = false;

		while (offset < input.size()) {
					String lineX = input.get(offset);

					// A later opening tag restarts collection, so with nested or repeated openings
					// only the lines from the last one are returned.
					if (lineX.indexOf("<".concat(tag).concat(">")) != -1) {
				output.clear();
				output.add(lineX);
				isTaggedStarted = true;
			} else if (lineX.indexOf("</".concat(tag).concat(">")) != -1) {
				if (isTaggedStarted) {
					output.add(lineX);
					offsetNrString.second = offset;

					return true;
				}
			} else if (isTaggedStarted) {
				output.add(lineX);
			}

			offset++;
		}

		// On failure output may still hold a partial block and offsetNrString.second is left
		// unchanged.
		return false;
	}


	private static byte[] readStreamBytes(InputStream inputStream) {
		if (inputStream != null)
			try {
				byte[] buffer = new byte[16384];
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				while (true) {
							int res = inputStream.read(buffer);

							if (res == -1)
						break;

							byteArrayOutputStream.write(buffer, 0, res);
				}

				return byteArrayOutputStream.toByteArray();
			} catch (IOException e) {
				AppLog.writeLog("(inputStream_to_ByteArray) ", e);
			}

		// Null means either no stream or a read failure; callers treat it like an empty body.
		return null;
	}
}
