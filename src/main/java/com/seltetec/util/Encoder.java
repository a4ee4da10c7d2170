/*
 * Encodes in three steps: Java serialization, AES-GCM sealing, then URL-safe Base64 without
 * padding; decode undoes them in reverse order. Each encode draws a new salt and IV, so the same
 * object gives different text each time. The bytes are laid out as salt (16), IV (12), then the
 * ciphertext with its 16-byte tag.
 */
package com.seltetec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns a serializable object into text and back, sealed with a password: AES-GCM under a key
 * derived from the password by PBKDF2. The text holds a random salt and IV before the sealed
 * bytes, so decoding with another password, or text that was altered, throws.
 */
public class Encoder {

	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;
	private static final int ITERATIONS = 10000;

	private final char[] password;

	public Encoder(char[] password) {
		// Copied so later changes to the caller's array do not change the key.
		this.password = password.clone();
	}

	public String encode(Object obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.close();

		SecureRandom rnd = new SecureRandom();
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		rnd.nextBytes(salt);
		rnd.nextBytes(iv);

		// The cipher appends the GCM tag, so sealed is the serialized length plus 16 bytes.
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(bos.toByteArray());
		ByteBuffer buf = ByteBuffer.allocate(SALT_LEN + IV_LEN + sealed.length);
		buf.put(salt).put(iv).put(sealed);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(buf.array());
	}

	public Object decode(String text) throws Exception {
		byte[] data = Base64.getUrlDecoder().decode(text);
		// Needs at least one byte after the salt and IV, so 28 decoded bytes or fewer are rejected
		// before any key is derived.
		if (data.length <= SALT_LEN + IV_LEN) {
			throw new IllegalArgumentException("Encoded text too short");
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		buf.get(salt).get(iv);
		// Decrypts only the bytes after the salt and IV, starting at the buffer's current
		// position.
		byte[] plain = cipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(data, buf.position(), buf.remaining());
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(plain));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	private Cipher cipher(int mode, byte[] salt, byte[] iv) throws Exception {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// 10000 rounds of PBKDF2 with HMAC-SHA256 give a 128-bit AES key; the same password and
		// salt always give the same key.
		byte[] key = f.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
}
