/*
 * Uses the private key of a SigningCredential for two RSA operations: sign makes a Base64 SHA-256
 * signature of a text, and decrypt turns Base64 cipher text back into a UTF-8 string. Both check
 * their input and the credential first. Every failure, from a missing key to bad padding, is
 * rethrown as AccessEnablerException carrying the cause's message.
 */
package syvalor.mvpd.ui.security;

import android.util.Base64;

import com.adobe.adobepass.accessenabler.api.AccessEnablerException;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Signs the requestor id and opens encrypted user metadata with the requestor's signing
 * credential.
 */
public class Encryptor {

	/**
	 * May be null; each method then throws before using it.
	 */
	private final SigningCredential credential;

	public Encryptor(SigningCredential credential) {
		this.credential = credential;
	}

	/**
	 * SHA-256 with RSA over the UTF-8 text, as Base64 without line breaks.
	 */
	public String sign(String text) throws AccessEnablerException {
		if (text == null || credential == null || !credential.isValid()) {
			throw new AccessEnablerException("Nothing to sign or no valid signing credential.");
		}
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(credential.getPrivateKey());
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the whole signature on one line.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new AccessEnablerException("Unable to sign: " + e.getMessage());
		}
	}

	/**
	 * The cipher text is Base64 of RSA (PKCS#1 v1.5) encrypted bytes for the credential's key.
	 */
	public String decrypt(String cipherText) throws AccessEnablerException {
		if (cipherText == null || credential == null || !credential.isValid()) {
			throw new AccessEnablerException("Nothing to decrypt or no valid signing credential.");
		}
		try {
			// Malformed Base64 throws here, and the throw is reported as a decrypt failure.
			byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, credential.getPrivateKey());
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AccessEnablerException("Unable to decrypt: " + e.getMessage());
		}
	}
}
