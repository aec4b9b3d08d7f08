/*
 * Checks that the shared StringCrypto round-trips text and gives null for any text it did not
 * produce.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringCryptoTest {

	private final StringCrypto crypto = StringCrypto.getDefaultInstance();

	@Test
	public void encryptsToOneLineThatDecryptsBack() {

		// The accented characters check that the UTF-8 conversion survives the round trip.
		final String xml = "<?xml version=\"1.0\"?><relay confirm=\"\u00e9t\u00e9\"/>";
		final String encrypted = this.crypto.encrypt(xml);
		assertFalse(encrypted.contains("\n") || encrypted.contains("confirm"));
		assertEquals(xml, this.crypto.decrypt(encrypted));

	}

	@Test
	public void decryptsForeignTextToNull() {

		final char[] tampered = this.crypto.encrypt("<relay/>").toCharArray();
		// The 36-byte message of "<relay/>" is 48 Base64 characters. Character 20 falls in byte
		// 15, inside the ciphertext, so changing it breaks the tag check.
		tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
		assertNull(this.crypto.decrypt("<relay/>"));
		assertNull(this.crypto.decrypt("AAAA"));
		assertNull(this.crypto.decrypt(new String(tampered)));

	}

}
