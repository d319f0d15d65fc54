/*
 * Encodes bytes as a single line of standard Base64 text with Android's Base64 class.
 */
package media.player.sdk.plugins.analytics.cvashared;

import android.util.Base64;

/**
 * Encodes raw bytes as text for report parameters.
 */
public class ByteEncoder {
	/**
	 * Base64 without line breaks; the URL builder escapes '+', '/' and '='.
	 */
	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
