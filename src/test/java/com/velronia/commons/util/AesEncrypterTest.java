package com.velronia.commons.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.velronia.commons.exception.VelroniaException;

/**
 * AesEncrypter's command: a file encrypted with a password or a key file and decrypted back, and
 * the header it writes in front of the encrypted bytes.
 */
public class AesEncrypterTest {

	private static final File DIR = new File("aes");

	private static File file(String name) {
		DIR.mkdirs();
		return new File(DIR, name);
	}

	/** Runs the command and returns what it printed on standard output and standard error */
	private static String run(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream oldOut = System.out, oldErr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
		try {
			AesEncrypter.main(args);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		return out.toString();
	}

	private static byte[] plainFile(File f) throws Exception {
		byte[] data = new byte[5000];
		new Random(7).nextBytes(data);
		Files.write(f.toPath(), data);
		return data;
	}

	@Test
	public void encryptsAndDecryptsAFileWithAPasswordOrAKeyFile() throws Exception {
		byte[] data = plainFile(file("plain.bin"));
		assertTrue(run("-f", "aes/plain.bin", "-m", "e", "-p", "s3cret", "-o", "aes/enc.bin").contains("Work completed"));
		run("-f", "aes/enc.bin", "-m", "d", "-p", "s3cret", "-o", "aes/dec.bin");
		assertArrayEquals(data, Files.readAllBytes(file("dec.bin").toPath()));
		assertFalse(new String(Files.readAllBytes(file("enc.bin").toPath()), "ISO-8859-1").contains(new String(data, 100, 20, "ISO-8859-1")));

		String said = run("-f", "aes/enc.bin", "-m", "d", "-p", "wrong", "-o", "aes/bad.bin");
		assertTrue(said, said.contains("Password is incorrect. Cannot decrypt."));
		assertEquals(0, file("bad.bin").length());

		assertTrue(run("-k", "aes/my.key", "-createKey").contains("Key created successfully"));
		run("-f", "aes/plain.bin", "-m", "e", "-k", "aes/my.key", "-o", "aes/enck.bin");
		run("-f", "aes/enck.bin", "-m", "d", "-k", "aes/my.key", "-o", "aes/deck.bin");
		assertArrayEquals(data, Files.readAllBytes(file("deck.bin").toPath()));
		// The key is the key file's 16 bytes: AES-128 in ECB mode with them decrypts what follows the 25-byte header
		byte[] enc = Files.readAllBytes(file("enck.bin").toPath());
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Files.readAllBytes(file("my.key").toPath()), "AES"));
		assertArrayEquals(data, aes.doFinal(enc, 25, enc.length - 25));
		run("-k", "aes/other.key", "-createKey");
		assertTrue(run("-f", "aes/enck.bin", "-m", "d", "-k", "aes/other.key", "-o", "aes/bad.bin").contains("Password is incorrect"));
	}

	@Test
	public void theHeaderTellsAnEncryptedFileItsLengthAndAWrongKey() throws Exception {
		byte[] data = plainFile(file("plain2.bin"));
		AesEncrypter aes = new AesEncrypter();
		aes.process(file("plain2.bin"), file("enc2.bin"), "pw", true);
		DataInputStream in = new DataInputStream(new FileInputStream(file("enc2.bin")));
		assertEquals("AES", in.readUTF());
		assertEquals("pw".hashCode(), in.readInt());
		assertEquals(128, in.readInt());
		assertEquals(data.length, in.readLong());
		assertEquals(1, in.readInt());
		in.close();
		assertTrue(aes.isFileEncrypted(file("enc2.bin")));
		assertFalse(aes.isFileEncrypted(file("plain2.bin")));
		assertEquals(data.length, aes.getOriginalFileLength(file("enc2.bin"), "pw".hashCode()));
		assertEquals(-3, aes.getOriginalFileLength(file("enc2.bin"), "other".hashCode()));
		assertEquals(-2, aes.getOriginalFileLength(file("plain2.bin"), "pw".hashCode()));
		assertEquals(-1, aes.getOriginalFileLength(file("none.bin"), "pw".hashCode()));

		try {
			aes.process(file("enc2.bin"), file("out2.bin"), "other", false);
			fail("decrypted with a wrong password");
		} catch (VelroniaException e) {
			assertEquals(2, e.getErrorCode());
		}
		try {
			aes.process(file("plain2.bin"), file("out2.bin"), "pw", false);
			fail("decrypted a file that is not encrypted");
		} catch (VelroniaException e) {
			assertEquals(1, e.getErrorCode());
		}
		String said = run("-f", "aes/plain2.bin", "-m", "d", "-p", "pw", "-o", "aes/out2.bin");
		assertTrue(said, said.contains("aes/plain2.bin does not appear to be a valid encrypted file."));
	}
}
