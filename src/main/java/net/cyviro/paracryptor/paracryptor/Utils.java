/*
 * Implements the app's password-based file encryption format plus file naming, secure deletion and
 * hex helpers. prepareEncryptFile derives an AES key with PBKDF2, writes a header to a new ".crp"
 * file, and hands back the open cipher, stream and a MAC. The two decrypt preparers parse the same
 * header (versions 2, 3 and 4) and leave the input stream right after it, one for MAC checking and
 * one for decryption. getOrigFileName reads only as far as the stored name, and wipeFile
 * zero-fills and deletes files. The encrypt and decrypt paths must derive the key and MAC key
 * identically.
 */
package net.cyviro.paracryptor.paracryptor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class Utils {
	/**
	 * Sentinel meaning "no package to kill"; wipeFile compares it case-insensitively and then
	 * skips the process kill.
	 */
	public static final String NO_PACKAGE = "null";
	public static final int BLOCK_SIZE = 4 * 1024; // 4 KiB
	public static final int BUFFER_SIZE = 10 * BLOCK_SIZE; // 40 KiB

	public static final boolean NORMAL_ACTION = false;
	public static final boolean SHUTDOWN_ACTION = true;

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private static final int SALT_SIZE_BYTE_VER_2 = 16;
	private static final int SALT_SIZE_BYTE = 32;
	private static final int AES_KEY_SIZE_BIT = 256;
	private static final int PBKDF2_ITERATIONS_BENCHMARK = 7000;
	private static final int PBKDF2_ITERATIONS_MIN = 10000;
	private static final int PBKDF2_CREATION_TARGET_MS = 500;
	private static final int NONCE_LENGTH_BYTE = 16;
	private static final String SECRET_KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String HASH_FOR_HMAC_KEY = "SHA-256";
	private static final String HMAC_ALGO = "HmacSHA256";
	private static final int ENCRYPTED_HEADER_VER_2 = 2;
	private static final int ENCRYPTED_HEADER_VER_3 = 3;
	private static final int ENCRYPTED_HEADER_VER_NEW = 4;
	private static final String EXT_ENCRYPTED_FILE = ".crp";

	/**
	 * Created lazily on first use and shared by createSalt and createIV.
	 */
	private static SecureRandom secureRandom = null;

	private static byte[] createSalt() {
		if (secureRandom == null) {
			secureRandom = new SecureRandom();
		}
		byte[] bytes = new byte[SALT_SIZE_BYTE];
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Returns only the raw PBKDF2 output bytes, re-tagged as an AES key; both decrypt paths call
	 * this with the salt and iteration count read from the header.
	 */
	private static SecretKey getKeyFromPassword(String password, byte[] salt, int iters)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeySpec spec = new PBEKeySpec(password.toCharArray(), salt,
				iters, AES_KEY_SIZE_BIT);
		SecretKeyFactory f = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
		SecretKey key = f.generateSecret(spec);
		return new SecretKeySpec(key.getEncoded(), "AES");
	}

	/**
	 * Times one derivation of PBKDF2_ITERATIONS_BENCHMARK rounds and scales it to the 500 ms
	 * target. For example, if 7000 rounds take 200 ms, the result is 7000/200*500 = 17500. If they
	 * take 700 ms, the result is 5000, which the floor raises to 10000. Any exception leaves iters
	 * at 0, which also ends at the floor.
	 */
	private static int calcIterations(String password, byte[] salt) {
		Log.d(MyLogs.APP_NAME, "Calc iterations start: " + System.currentTimeMillis());
		int iters = 0;
		try {
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt,
					PBKDF2_ITERATIONS_BENCHMARK, AES_KEY_SIZE_BIT);
			SecretKeyFactory f = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);

			long start = System.currentTimeMillis();
			f.generateSecret(spec);
			long stop = System.currentTimeMillis();
			double diff = stop - start;
			iters = (int) ((PBKDF2_ITERATIONS_BENCHMARK / diff) * PBKDF2_CREATION_TARGET_MS);
		} catch (Exception e) {
			Log.e(MyLogs.APP_NAME, "Cannot benchmark PBKDF2!");
			// Ignore the error here, iters should be 0, so will be set to default value
		}
		if (iters < PBKDF2_ITERATIONS_MIN) {
			iters = PBKDF2_ITERATIONS_MIN;
		}
		Log.d(MyLogs.APP_NAME, "Calc iterations stop: " + System.currentTimeMillis());
		Log.d(MyLogs.APP_NAME, "Using " + iters + " PBKDF2 iterations");
		return iters;
	}

	private static byte[] createIV() {
		if (secureRandom == null) {
			secureRandom = new SecureRandom();
		}
		byte[] bytes = new byte[NONCE_LENGTH_BYTE];
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Returns null if the source is missing. The returned EncryptIn holds the encrypt-mode cipher,
	 * the open output stream positioned after the header, the MAC primed with the IV, and the
	 * offset of the reserved MAC slot.
	 */
	public static EncryptIn prepareEncryptFile(String password, String comment, File srcFile)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, IOException, InvalidKeySpecException {

		if (!srcFile.exists()) {
			return null;
		}
		int i = 0;
		File dstFile;
		// Picks the first free name: "a.txt" becomes "a.txt.crp", then "a.txt(1).crp",
		// "a.txt(2).crp" and so on, with no upper bound.
		do {
			String suffix;
			if (i == 0) {
				suffix = EXT_ENCRYPTED_FILE;
			} else {
				suffix = "(" + Integer.toString(i) + ")" + EXT_ENCRYPTED_FILE;
			}
			dstFile = new File(srcFile.getAbsolutePath() + suffix);
			i++;
		} while (dstFile.exists());
		byte[] salt = createSalt();
		int iters = calcIterations(password, salt);
		SecretKey key = getKeyFromPassword(password, salt, iters);
		byte[] iv = createIV();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		BufferedOutputStream out;
		out = new BufferedOutputStream(new FileOutputStream(dstFile), Utils.BLOCK_SIZE);
		Mac hmac;
		int hMacPos;
		try {
			DataOutputStream dout = new DataOutputStream(out);
			// Version-4 header layout: version, salt length, salt, iterations, IV length, IV, name
			// and comment as modified-UTF strings, then MAC length and MAC bytes. writeUTF throws
			// if a string encodes to more than 65535 bytes.
			dout.writeInt(ENCRYPTED_HEADER_VER_NEW);
			dout.writeInt(salt.length);
			dout.write(salt);
			dout.writeInt(iters);
			dout.writeInt(iv.length);
			dout.write(iv);
			dout.writeUTF(srcFile.getName());
			dout.writeUTF(comment);

			hmac = Mac.getInstance(HMAC_ALGO);
			dout.writeInt(hmac.getMacLength());
			// dout wraps the stream from its first byte, so size() is the absolute file offset of
			// the MAC slot. For "a.txt" with an empty comment, that is 4+4+32+4+4+16 + (2+5) +
			// (2+0) + 4 = 77.
			hMacPos = dout.size();
			// Zero bytes reserve room for the tag; its offset travels in EncryptIn with the Mac.
			dout.write(new byte[hmac.getMacLength()]);

			// The MAC key is SHA-256 of the AES key bytes, and the MAC starts with the IV.
			// prepareDecryptFileHMac repeats exactly these steps.
			MessageDigest digest = MessageDigest.getInstance(HASH_FOR_HMAC_KEY);
			digest.update(key.getEncoded());
			byte[] keyHmac = digest.digest();

			hmac.init(new SecretKeySpec(keyHmac, hmac.getAlgorithm()));
			hmac.update(iv);
		} catch (Exception e) {
			out.close();
			MyLogs.saveStack(e);
			throw e;
		}
		return new EncryptIn(cipher, out, hmac, hMacPos, dstFile);
	}

	/**
	 * Returns a File in dstFolder that does not yet exist. A suffix counts as an extension only if
	 * the last dot is within the final 10 characters. For example, "report.pdf" gives
	 * "report.pdf", then "report(1).pdf".
	 */
	private static File getNextFileName(String dstFolder, StringBuilder origName) {
		String filenameWithoutExt = null;
		String fileExt = null;
		int extIdx = origName.lastIndexOf(".");
		int i = 0;

		if (origName.length() >= 0) {
			if ((extIdx >= 0) && ((origName.length() - extIdx) <= 10)) {
				filenameWithoutExt = origName.substring(0, extIdx);
				extIdx += 1;
				fileExt = origName.substring(extIdx, origName.length());
			} else {
				filenameWithoutExt = origName.toString();
			}
		} else {
			return null;
		}

		File existFile;
		do {
			String newName;
			if (i == 0) {
				newName = origName.toString();
			} else {
				if (fileExt != null) {
					newName = filenameWithoutExt + "(" + Integer.toString(i) + ")" + "." + fileExt;
				} else {
					newName = filenameWithoutExt + "(" + Integer.toString(i) + ")";
				}
			}
			newName = dstFolder + "/" + newName;
			existFile = new File(newName);
			// Candidates up to "(999)" are checked. If all of them exist, the method returns null.
			i++;
			if (i > 1000) {
				return null;
			}
		} while (existFile.exists());
		return existFile;
	}

	/**
	 * Parses the header and, only for version 4, reads the stored MAC and builds a Mac keyed as in
	 * prepareEncryptFile and fed the IV. For versions 2 and 3, both the stored MAC and the Mac are
	 * null. It returns null on any malformed field, and the stream is left just past the header.
	 */
	public static DecryptOutHMac prepareDecryptFileHMac(String password, File srcFile)
			throws NoSuchAlgorithmException, InvalidKeyException, IOException, InvalidKeySpecException {
		if (!srcFile.exists()) {
			return null;
		}
		StringBuilder origName;
		Mac hmac = null;
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile), Utils.BLOCK_SIZE);
		DataInputStream din = new DataInputStream(in);

		byte[] encryptedHMac = null;
		try {
			int ver = din.readInt();
			SecretKey key;
			int iters;
			byte[] salt;
			int length;
			if (ver == ENCRYPTED_HEADER_VER_2) {
				length = din.readInt();
				// Version 2 files carry a 16-byte salt. Versions 3 and 4 carry a 32-byte salt, and
				// only version 4 has the MAC field.
				if (length != SALT_SIZE_BYTE_VER_2) {
					din.close();
					return null;
				}
				salt = new byte[length];
				if (din.read(salt) != length) {
					din.close();
					return null;
				}
			} else if ((ver == ENCRYPTED_HEADER_VER_3) || (ver == ENCRYPTED_HEADER_VER_NEW)) {
				length = din.readInt();
				if (length != SALT_SIZE_BYTE) {
					din.close();
					return null;
				}
				salt = new byte[length];
				if (din.read(salt) != length) {
					din.close();
					return null;
				}
			} else {
				din.close();
				return null;
			}
			iters = din.readInt();
			length = din.readInt();

			byte[] iv = new byte[length];
			if (din.read(iv) != length) {
				din.close();
				return null;
			}
			origName = new StringBuilder(din.readUTF());
			if (origName.toString().length() == 0) {
				din.close();
				return null;
			}
			// the intent type is not needed here
			din.readUTF();
			if (ver == ENCRYPTED_HEADER_VER_NEW) {
				int hMacLen = din.readInt();
				encryptedHMac = new byte[hMacLen];
				if (din.read(encryptedHMac) != hMacLen) {
					din.close();
					return null;
				}
			}

			if (ver == ENCRYPTED_HEADER_VER_NEW) {
				key = getKeyFromPassword(password, salt, iters);
				hmac = Mac.getInstance(HMAC_ALGO);
				MessageDigest digest = MessageDigest.getInstance(HASH_FOR_HMAC_KEY);
				digest.update(key.getEncoded());
				byte[] keyHmac = digest.digest();
				hmac.init(new SecretKeySpec(keyHmac, hmac.getAlgorithm()));
				hmac.update(iv);
			}
		} catch (Exception e) {
			in.close();
			MyLogs.saveStack(e);
			throw e;
		}
		return new DecryptOutHMac(in, encryptedHMac, hmac);
	}

	/**
	 * Parses the same header, then opens a CipherInputStream on the remaining bytes and a fresh
	 * output file in the source's folder. The second header string is returned as intentType.
	 */
	public static DecryptOutCipher prepareDecryptFileCipher(String password, File srcFile, boolean overwrite)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeyException, IOException, InvalidKeySpecException {
		if (!srcFile.exists()) {
			return null;
		}
		StringBuilder intentType, newName;
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile), Utils.BLOCK_SIZE);
		CipherInputStream cipherIn;
		BufferedOutputStream out;
		DataInputStream din = new DataInputStream(in);
		File dstFile;
		try {
			int ver = din.readInt();
			SecretKey key;
			Cipher cipher;
			int iters;
			byte[] salt;
			int length;
			if (ver == ENCRYPTED_HEADER_VER_2) {
				length = din.readInt();
				if (length != SALT_SIZE_BYTE_VER_2) {
					din.close();
					return null;
				}
				salt = new byte[length];
				if (din.read(salt) != length) {
					din.close();
					return null;
				}
			} else if ((ver == ENCRYPTED_HEADER_VER_3) || (ver == ENCRYPTED_HEADER_VER_NEW)) {
				length = din.readInt();
				if (length != SALT_SIZE_BYTE) {
					din.close();
					return null;
				}
				salt = new byte[length];
				if (din.read(salt) != length) {
					din.close();
					return null;
				}
			} else {
				din.close();
				return null;
			}
			iters = din.readInt();
			length = din.readInt();

			byte[] iv = new byte[length];
			if (din.read(iv) != length) {
				din.close();
				return null;
			}
			newName = new StringBuilder(din.readUTF());
			// Rejects stored names that contain a path separator or are "." or "..", so the output
			// always lands beside the source file.
			if (newName.toString().length() == 0 || !isPlainFileName(newName.toString())) {
				din.close();
				return null;
			}
			intentType = new StringBuilder(din.readUTF());
			if (ver == ENCRYPTED_HEADER_VER_NEW) {
				int hMacLen = din.readInt();
				// Version 4 carries a MAC field that this path does not use, so it is skipped to
				// reach the ciphertext.
				long skipped = din.skipBytes(hMacLen);
				if (skipped != hMacLen) {
					din.close();
					return null;
				}
			}

			// With overwrite, an existing file of the same name is wiped first; a failed wipe is
			// only logged before the file is reopened for writing. Without overwrite, a numbered
			// free name is chosen instead.
			if (overwrite) {
				dstFile = new File(srcFile.getParent() + "/" + newName.toString());
				if (dstFile.exists()) {
					if (!wipeFile(dstFile, false, NO_PACKAGE, null)) {
						MyLogs.d("prepareDecryptFile: can't delete file " + dstFile.getAbsolutePath());
					}
				}
			} else {
				dstFile = getNextFileName(srcFile.getParent(), newName);
				if (dstFile == null) {
					din.close();
					return null;
				}
			}

			key = getKeyFromPassword(password, salt, iters);
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			cipherIn = new CipherInputStream(in, cipher);

			out = new BufferedOutputStream(new FileOutputStream(dstFile), Utils.BLOCK_SIZE);
		} catch (Exception e) {
			in.close();
			MyLogs.saveStack(e);
			throw e;
		}
		return new DecryptOutCipher(cipherIn, out, intentType.toString(), dstFile);
	}

	/**
	 * True only when File.getName leaves the name unchanged, which means there is no directory
	 * part.
	 */
	private static boolean isPlainFileName(String name) {
		return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
	}

	/**
	 * Reads the header just far enough to return the stored original name. It returns null if the
	 * file is missing, lacks a case-insensitive ".crp" suffix, has an unknown version or wrong
	 * salt length, or on any IOException.
	 */
	public static String getOrigFileName(File srcFile) {
		if (!srcFile.exists()) {
			return null;
		}
		String filename = srcFile.getName();
		if (!filename.toLowerCase().endsWith(EXT_ENCRYPTED_FILE)) {
			return null;
		}
		StringBuilder origName;
		BufferedInputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(srcFile), 1 << 10);
			DataInputStream din = new DataInputStream(in);
			try {
				int ver = din.readInt();
				int length;
				if (ver == ENCRYPTED_HEADER_VER_2) {
					length = din.readInt();
					if (length != SALT_SIZE_BYTE_VER_2) {
						return null;
					}
					if (din.skip(length) != length) {
						return null;
					}
				} else if ((ver == ENCRYPTED_HEADER_VER_3) || (ver == ENCRYPTED_HEADER_VER_NEW)) {
					length = din.readInt();
					if (length != SALT_SIZE_BYTE) {
						return null;
					}
					if (din.skip(length) != length) {
						return null;
					}
				} else {
					return null;
				}
				// iterations are not needed here
				din.readInt();
				length = din.readInt();

				if (din.skip(length) != length) {
					return null;
				}
				origName = new StringBuilder(din.readUTF());
				if (origName.toString().length() == 0) {
					return null;
				}
			} finally {
				// The finally block closes the stream on every early return inside the try.
				din.close();
			}
		} catch (IOException e) {
			MyLogs.saveStack(e);
			return null;
		}

		return origName.toString();
	}

	/**
	 * Returns true if the file was deleted, or if it was absent but its storage is reported as
	 * mounted. An existing file is first overwritten in place with zeros and synced. After a
	 * successful delete, unless silent, a non-empty package name other than NO_PACKAGE triggers
	 * the home screen, a 250 ms pause, and a background-process kill of that package.
	 */
	public static boolean wipeFile(File f, boolean silent, String packageWhichKilled, Context context) {
		boolean success = false;
		if (f.exists() == false) {
			success = MountStorage.isFileInMountedStorage(f);
			if (silent == false) {
				if (success) {
					MyLogs.w("file not exists, but storage mounted: " + f.getAbsolutePath());
				} else {
					MyLogs.e("file not exists, but storage unmounted: " + f.getAbsolutePath());
				}
			}
			return success;
		}

		long len = f.length();
		long offset = 0;
		if (len > 0) {
			try {
				RandomAccessFile out = new RandomAccessFile(f, "rw");
				try {
					byte[] b = new byte[65536];
					// Writes in 64 KiB chunks. For example, len = 150000 takes two full writes
					// (131072 bytes) and then a final 18928-byte write; an exact multiple ends
					// with a zero-length write.
					while (offset + b.length <= len) {
						out.write(b);
						offset += b.length;
					}
					out.write(b, 0, (int) (len - offset));
					// sync pushes the zeros to storage before the file is deleted.
					out.getFD().sync();
				} finally {
					out.close();
				}
			} catch (IOException e) {
				// An overwrite failure is only logged, and the delete is still attempted.
				MyLogs.saveStack(e);
			}
		}
		if (f.delete()) {
			success = true;
			if (silent == false) {
				if (context != null && packageWhichKilled != null && packageWhichKilled.length() > 0 && !packageWhichKilled.equalsIgnoreCase(NO_PACKAGE)) {
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(startMain);
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						MyLogs.saveStack(e);
					}
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					am.killBackgroundProcesses(packageWhichKilled);
					MyLogs.i("wipeFile success kill pckg '" + packageWhichKilled + "'");
				}
				MyLogs.i("wipeFile success " + f.getAbsolutePath());
			}
		} else {
			if (silent == false) {
				MyLogs.e("can't delete file " + f.getAbsolutePath());
			}
		}
		return success;
	}

	/**
	 * Returns two uppercase hex digits per byte, high nibble first. Masking with 0xFF turns the
	 * signed byte -81 into 175, which is written as "AF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0xF];
		}
		return new String(hexChars);
	}

}
