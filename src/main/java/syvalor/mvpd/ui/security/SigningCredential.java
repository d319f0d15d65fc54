/*
 * Loads a PKCS#12 key store from a stream and keeps the private key and X.509 certificate of the
 * first usable key entry. isValid tells whether both were found, and the package-private getters
 * pass them to Encryptor.
 */
package syvalor.mvpd.ui.security;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The requestor's signing key and certificate, read from a PKCS#12 key store opened with its
 * password. The first entry that holds a private key is used.
 */
public class SigningCredential {

	private PrivateKey privateKey;
	private X509Certificate certificate;

	/**
	 * A store that cannot be read, a wrong password or a store without a key leaves the
	 * credential invalid.
	 */
	public SigningCredential(InputStream keyStoreStream, String password) {
		// A null password opens the store with an empty one.
		char[] pass = password == null ? new char[0] : password.toCharArray();
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(keyStoreStream, pass);
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Entries that hold only a certificate are skipped.
				if (!keyStore.isKeyEntry(alias)) {
					continue;
				}
				Key key = keyStore.getKey(alias, pass);
				Certificate cert = keyStore.getCertificate(alias);
				// A key entry whose key or certificate has another type is passed over, and the
				// search goes on to the next alias.
				if (key instanceof PrivateKey && cert instanceof X509Certificate) {
					privateKey = (PrivateKey) key;
					certificate = (X509Certificate) cert;
					break;
				}
			}
		} catch (Exception e) {
			// Any exception leaves both fields null, so isValid returns false.
			privateKey = null;
			certificate = null;
		}
	}

	/**
	 * True when both the private key and its certificate were read.
	 */
	public boolean isValid() {
		return privateKey != null && certificate != null;
	}

	PrivateKey getPrivateKey() {
		return privateKey;
	}

	X509Certificate getCertificate() {
		return certificate;
	}
}
