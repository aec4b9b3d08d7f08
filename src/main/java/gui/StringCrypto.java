/*
 * Turns a string into one Base64 line and back. encrypt draws a fresh 12-byte IV, seals the UTF-8
 * bytes with AES-GCM and puts the IV in front. decrypt splits the IV off again and checks the tag
 * before it returns any text. Each call builds its own Cipher, so the key and the SecureRandom are
 * the only state that calls on the shared instance have in common.
 */
package gui;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/************************************************************************************************
 * The relay protocol's encryption: AES-GCM under the key that the updater and the relay share,
 * with a fresh IV in front of each message, written as one line of Base64.
 ***********************************************************************************************/
public final class StringCrypto {

	private static final int IV_LENGTH = 12;
	/**
	 * The 16-byte tag ends every sealed array, so a message is 28 bytes longer than its UTF-8
	 * text.
	 */
	private static final int TAG_BITS = 128;

	private static final StringCrypto DEFAULT_INSTANCE = new StringCrypto(new byte[] {
		(byte) 0x3c, (byte) 0x91, (byte) 0x5e, (byte) 0x07, (byte) 0xa2, (byte) 0x6f, (byte) 0xd4, (byte) 0x18,
		(byte) 0x8b, (byte) 0x2d, (byte) 0xf0, (byte) 0x63, (byte) 0x49, (byte) 0xbe, (byte) 0x15, (byte) 0xc7 });

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	private StringCrypto(final byte[] key) {

		this.key = new SecretKeySpec(key, "AES");

	}

	public static StringCrypto getDefaultInstance() {

		return DEFAULT_INSTANCE;

	}

	public final String encrypt(final String text) {

		final byte[] iv = new byte[IV_LENGTH];
		this.random.nextBytes(iv);

		try {

			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, this.key, new GCMParameterSpec(TAG_BITS, iv));
			// doFinal appends the tag to the ciphertext. The 8 bytes of "<relay/>" become 24, so
			// the message is 36 bytes and 48 Base64 characters.
			final byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// copyOf keeps the IV at the front and zero-fills room that the next line overwrites
			// with the sealed bytes.
			final byte[] message = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, message, IV_LENGTH, sealed.length);
			// The basic encoder adds no line breaks.
			return Base64.getEncoder().encodeToString(message);

		} catch (GeneralSecurityException e) {

			// Every JRE carries AES/GCM, so this is not reached.
			throw new IllegalStateException(e);

		}

	}

	/**
	 * Returns null for text that is not a message encrypted under this key.
	 */
	public final String decrypt(final String text) {

		try {

			// trim drops surrounding whitespace, such as a line end, which the basic decoder would
			// reject. A null text throws NullPointerException, and this catch does not take it.
			final byte[] message = Base64.getDecoder().decode(text.trim());
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// A message under 12 bytes makes GCMParameterSpec throw IllegalArgumentException, and
			// one shorter than IV plus tag fails in doFinal.
			cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(TAG_BITS, message, 0, IV_LENGTH));
			return new String(cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH), StandardCharsets.UTF_8);

		} catch (IllegalArgumentException | GeneralSecurityException e) {

			// Bad Base64, a short message and a failed tag check all end here.
			return null;

		}

	}

}
