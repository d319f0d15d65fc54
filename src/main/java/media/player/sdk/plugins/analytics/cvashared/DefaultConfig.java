/*
 * Builds a random 36-character id laid out like a version-4 UUID: dashes at positions 8, 13, 18
 * and 23, '4' at 14, and uppercase hex digits elsewhere.
 */
package media.player.sdk.plugins.analytics.cvashared;

import java.util.Arrays;
import java.util.Random;

public class DefaultConfig {
	public static String generateId() {
		char[] dictionary = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
		char[] uuid = new char[36];
		Arrays.fill(uuid, '0');

		int randomValue = 0;
		Random rnd = new Random();
		for (int i = 0; i < uuid.length; i++) {
			if (i == 8 || i == 13 || i == 18 || i == 23) {
				uuid[i] = '-';
			} else if (i == 14) {
				uuid[i] = '4';
			} else {
				// Each digit takes the low four bits of a random pool that is refilled when it
				// drops to 2 or below. At position 19, a value of 13 becomes (13&3)|8 = 9.
				if ( randomValue <= 0x2 ) {
					randomValue = 0x2000000 + (rnd.nextInt(0x1000000) | 0) | 0;
				}
				int value = randomValue & 0xf;
				randomValue = randomValue >> 4;
				int realValue = i == 19 ? ((value & 0x3) | 0x8) : value;
				uuid[i] = dictionary[realValue];
			}
		}

		return new String(uuid);
	}
}
