/*
 * Decodes the Base64 credential setting into bytes, returning an empty array instead of throwing
 * for null or malformed text.
 */
package syvalor.mvpd.ui.security;

import android.util.Base64;

/**
 * Turns the signing credential setting back into the bytes of its key store.
 */
public class CredentialUtil {

	/**
	 * The setting holds the key store as Base64 text. Text that is not Base64 gives no bytes, so
	 * the credential built from it is not valid.
	 */
	public static byte[] decode(String credential) {
		if (credential == null) {
			// An empty array, never null, so callers need no null check.
			return new byte[0];
		}
		try {
			return Base64.decode(credential, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
