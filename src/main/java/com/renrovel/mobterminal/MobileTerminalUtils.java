package com.renrovel.mobterminal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.com.ekotrade.mobterminal.R;

public final class MobileTerminalUtils {
	public static String formatDateTime(long timeMillis) {
		return DateFormat.format("yyyy-MM-dd HH:mm:ss", timeMillis).toString();
	}

	// Walks the entries from offset 16 up to table[0]; returns the index of the entry equal to target, or 0.
	private static int findEntryIndex(int[] table, int target, int[] data) {
		if (table == null) {
			return 0;
		}
		// Tables whose declared end exceeds 169 are not walked at all and yield 0.
		if (table[0] <= 169) {
			for (int index = 16; index < table[0]; index++) {
				if (table[index] == target) {
					return index;
				}
				// A zero length from readFieldLength means an unknown entry; the walk stops with 0
				// instead of looping on the same index.
				int length = readFieldLength(table[index], data);
				if (length == 0)
					return 0;
				// Skips the entry's payload; together with the loop increment this moves past the
				// tag and its length bytes to the next tag.
				index += length;
			}
			return 0;
		}
		return 0;
	}

	public static String formatTimeOfDay(long timeMillis) {
		return DateFormat.format("HH:mm:ss", timeMillis).toString();
	}

	public static String formatCompactDateTime(long timeMillis) {
		return DateFormat.format("yyMMddHHmmss", timeMillis).toString();
	}

	// Reads up to 4 bytes following table[index] as a big-endian value.
	public static int readBigEndianInt(int[] table, int index, int[] lengthTable) {
		int result = 0;
		if (table != null) {
			long value = 0L;
			int length = readFieldLength(table[index], lengthTable);
			// Lengths above 4 cannot fit an int, so the result stays 0; a zero length also yields
			// 0.
			if (length <= 4) {
				for (int i = 0; i < length; i++) {
					// Each byte is shifted in most significant first: bytes 0x01, 0x02 after the
					// tag give 0x0102 = 258.
					value = (value << 8) | table[index + i + 1];
				}
				// The mask keeps the value unchanged; the cast keeps the low 32 bits, so a 4-byte
				// value with the top bit set comes out negative.
				result = (int) (0xFFFFFFFFFFFFFFFFL & value);
			}
		}
		return result;
	}

	private static long readDaysAsSeconds(byte[] data, int index) {
	    // A day fraction is turned into milliseconds and then whole seconds, truncating toward
	    // zero: 0.5 days gives 43200000 ms and 43200 s.
	    double milliseconds = readDaysFraction(data, index) * 86400000d;
	    return (long) (milliseconds / 1000);
	}

	/**
	 * Builds a compact label from the largest nonzero unit down; 90061000 ms gives "1d 1h 1m 1s".
	 * Under one second, or negative input, gives "-".
	 */
	public static String formatDuration(long millis) {
		String result = "";
		long seconds = millis / 1000L;
		long minutes = millis / 1000L / 60L;
		long hours = minutes / 60L;
		long days = hours / 24L;

		if (days > 0L) {
			result = result.concat(String.valueOf(days)).concat("d");
		}
		// Each lower unit is shown modulo its parent, so a zero component between nonzero ones
		// still appears, e.g. "1h 0m 5s".
		if (hours > 0L) {
			result = result.concat(result.isEmpty() ? "" : " ").concat(String.valueOf(hours % 24L)).concat("h");
		}
		if (minutes > 0L) {
			result = result.concat(result.isEmpty() ? "" : " ").concat(String.valueOf(minutes % 60L)).concat("m");
		}
		if (seconds > 0L) {
			result = result.concat(result.isEmpty() ? "" : " ").concat(String.valueOf(seconds % 60L)).concat("s");
		}
		return result.isEmpty() ? "-" : result;
	}

	private static String md5Hex(String value) {
		String hash = "";
		// Null or empty input returns an empty string without hashing.
		if ((value != null) && (!value.equals("")))
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.reset();
				// getBytes uses the platform default charset, so non-ASCII input hashes according
				// to that charset.
				digest.update(value.getBytes());
				byte[] hashBytes = digest.digest();
				char[] hexChars = new char[hashBytes.length * 2];
				for (int i = 0; i < hashBytes.length; i++) {
					// Masking with 255 makes the byte unsigned before it is split into two hex
					// digits, high nibble first.
					int byteValue = hashBytes[i] & 255;
					hexChars[(i * 2)] = AppConstants.HEX_DIGITS[(byteValue >> 4)];
					hexChars[(i * 2 + 1)] = AppConstants.HEX_DIGITS[(byteValue & 0xF)];
				}
				hash = new String(hexChars);
			} catch (NoSuchAlgorithmException e) {
				// If MD5 is unavailable the error is logged and an empty string is returned.
				AppLog.writeLog("(md5_Hash) ", e);
			}
		return hash;
	}

	public static void showOnUiThread(final Activity activity, final String title, final String message, final String label) {
		// Nothing is shown for a null or finishing activity.
		if ((activity != null) && (!activity.isFinishing()))
			if (Looper.myLooper() == Looper.getMainLooper()) {
				showAlert(activity, title, message, label);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						MobileTerminalUtils.showAlert(activity, title, message, label);
					}
				});
			}
	}

	/**
	 * Stores resource entry names, not ids, into shared static fields; with a null context the
	 * fields keep their previous values.
	 */
	public static void cacheIconNames(Context context) {
		if (context != null) {
			AppConstants.lastError = context.getResources().getResourceEntryName(R.drawable.wskaznik);
			AppConstants.responseBody = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_0);
			AppConstants.password = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_45);
			AppConstants.iconAngle90 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_90);
			AppConstants.iconAngle135 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_135);
			AppConstants.charsetName = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_180);
			AppConstants.keyboardLayout = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_225);
			AppConstants.promptText = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_270);
			AppConstants.remoteCommand = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_315);
			AppConstants.logFilePath = context.getResources().getResourceEntryName(R.drawable.wskaznik_awaria);
			AppConstants.escapeSequence = context.getResources().getResourceEntryName(R.drawable.wskaznik_czuwanie);
			AppConstants.hostAlias = context.getResources().getResourceEntryName(R.drawable.wskaznik_klaster);
			AppConstants.iconSms = context.getResources().getResourceEntryName(R.drawable.wskaznik_sms);
			AppConstants.cursorShape = context.getResources().getResourceEntryName(R.drawable.koperta_zamknieta_stroke);
			AppConstants.serverAddress = context.getResources().getResourceEntryName(R.drawable.wskaznik_postoj);
			AppConstants.prefsKey = context.getResources().getResourceEntryName(R.drawable.wskaznik_zatrzymanie);
			AppConstants.protocolVersion = context.getResources().getResourceEntryName(R.drawable.wskaznik_start);
			AppConstants.deviceId = context.getResources().getResourceEntryName(R.drawable.wskaznik_finish);
			AppConstants.terminalType = context.getResources().getResourceEntryName(R.drawable.wskaznik_tankowanie);
			AppConstants.clipboardText = context.getResources().getResourceEntryName(R.drawable.wskaznik_ubytek);
			AppConstants.colorScheme = context.getResources().getResourceEntryName(R.drawable.wskaznik_tankowanie_adblue);
			AppConstants.screenTitle = context.getResources().getResourceEntryName(R.drawable.wskaznik_ubytek_adblue);
		}
	}

	public static void saveTimeRange(Context context, AppConstants.SessionRecord range) {
		if ((range != null) && (context != null)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putLong("beginTime", range.byteOffset);
			editor.putLong("endTime", range.timestampMillis);
			// apply writes asynchronously, so a read right after this sees the in-memory values
			// but the disk write may still be pending.
			editor.apply();
		}
	}

	public static void saveTrailSettings(Context context, AppConstants.SettingsData settings) {
		if ((settings != null) && (context != null)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putInt("mapa_sladyDlugosc", settings.totalCount);
			editor.putInt("mapa_sladyGrubosc", settings.originY);
			editor.putInt("ogon_dlugosc", settings.originX);
			editor.apply();
		}
	}

	public static void saveMapViewSettings(Context context, String downloadedMapPath, AppConstants.RetryPolicy mapSettings) {
		if ((mapSettings != null) && (context != null)) {
			// A non-null path selects a named preferences file in private mode; otherwise the
			// default preferences are used.
			SharedPreferences prefs = downloadedMapPath != null ? context.getSharedPreferences(downloadedMapPath, 0) : PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("mapa_mapmode", mapSettings.mapMode);
			editor.putInt("mapa_trybWidokuPojazdow", mapSettings.maxAttempts);
			editor.putInt("mapa_obszary", mapSettings.attemptCount);
			editor.putInt("mapa_sladPojazdu", mapSettings.backoffLevel);
			editor.apply();
		}
	}
}
