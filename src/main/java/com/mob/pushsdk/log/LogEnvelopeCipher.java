/*
 * Wraps each log event in a binary envelope, encrypted and authenticated when a key is available
 * and plain text otherwise. The enabled flag and key come from a "crypto" file in the log
 * directory, which is read once and cached. When encryption is enabled but no key is stored, the
 * first required key request generates a 48-byte key and persists it. Key loading and key creation
 * run under the instance lock in loadKey, and the encode and decode paths work only on copies of
 * the key.
 */
package com.mob.pushsdk.log;

import android.os.SystemClock;
import android.util.AtomicFile;

import com.mob.pushsdk.core.report.DiagnosticReporter;
import com.mob.tools.utils.Data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class LogEnvelopeCipher {

	/**
	 * Every envelope starts with this 4-byte value, followed by a one-byte codec (PLAIN or
	 * ENCRYPTED), so the header is always 5 bytes.
	 */
	private static final int MAGIC = 0x4D504C31;
	private static final int PLAIN = 0;
	private static final int ENCRYPTED = 1;
	private static final int CONFIG_MAGIC = 0x4D504C31;
	/**
	 * After an encryption failure, events skip encryption for this long on the elapsed-realtime
	 * clock and are stored as plain text.
	 */
	private static final long ENCRYPTION_RETRY_MS = 30 * 1000L;
	private static final long ENCRYPTION_WARNING_GAP_MS = 60 * 1000L;

	private final File directory;
	final AtomicInteger failureCount = new AtomicInteger();
	private boolean configLoaded;
	private boolean encryptionEnabled;
	/**
	 * Holds 48 bytes when present: bytes 0-15 go to the payload encoder and bytes 16-47 form the
	 * HMAC key.
	 */
	private byte[] key;
	private long nextWarningTime;
	private volatile long encryptionBackoffUntil;

	LogEnvelopeCipher(File directory) {
		this.directory = directory;
	}

	/**
	 * Called only from the synchronized loadKey. configLoaded is set only after a successful
	 * parse, so a failed read throws and is retried on the next call.
	 */
	private void loadConfig() throws IOException {
		if (configLoaded) {
			return;
		}
		File file = new File(directory, "crypto");
		AtomicFile configFile = new AtomicFile(file);
		File backupFile = new File(file.getPath() + ".bak");
		// With neither the file nor its backup present, the default is encryption on with no key,
		// so the first required key request creates one.
		if (!file.exists() && !backupFile.exists()) {
			encryptionEnabled = true;
			key = null;
			configLoaded = true;
			return;
		}
		// AtomicFile.openRead restores the backup left by an interrupted write, which is why the
		// backup alone also counts as a stored config.
		DataInputStream input = new DataInputStream(configFile.openRead());
		try {
			if (input.readInt() != CONFIG_MAGIC) {
				throw new IOException("Invalid log key format");
			}
			boolean enabled = input.readBoolean();
			int keyLength = input.readInt();
			if (keyLength != 0 && keyLength != 48) {
				throw new IOException("Invalid log key size");
			}
			byte[] storedKey = keyLength == 0 ? null : new byte[keyLength];
			if (storedKey != null) {
				input.readFully(storedKey);
			}
			if (enabled && storedKey == null) {
				throw new IOException("Missing log key");
			}
			encryptionEnabled = enabled;
			key = storedKey;
			configLoaded = true;
		} finally {
			input.close();
		}
	}

	/**
	 * The cached key and flag change only after finishWrite succeeds; on failure the file is
	 * rolled back and the old values stay. Clearing the backoff lets the next event try encryption
	 * at once.
	 */
	private void persistConfig(boolean enabled, byte[] value) throws IOException {
		ensureDirectory();
		AtomicFile configFile = new AtomicFile(new File(directory, "crypto"));
		FileOutputStream output = configFile.startWrite();
		try {
			DataOutputStream data = new DataOutputStream(output);
			data.writeInt(CONFIG_MAGIC);
			data.writeBoolean(enabled);
			data.writeInt(value == null ? 0 : value.length);
			if (value != null) {
				data.write(value);
			}
			data.flush();
			configFile.finishWrite(output);
			key = value;
			encryptionEnabled = enabled;
			encryptionBackoffUntil = 0L;
		} catch (Throwable e) {
			configFile.failWrite(output);
			throw new IOException("Cannot persist log encryption configuration", e);
		}
	}

	private byte[] getKey() throws IOException {
		return loadKey(true);
	}

	/**
	 * With required false, it returns the stored key even when encryption is off and never creates
	 * one, which decoding relies on. With required true, it returns null when encryption is
	 * disabled and otherwise generates a key if none exists.
	 */
	private synchronized byte[] loadKey(boolean required) throws IOException {
		loadConfig();
		if (!required) {
			return key == null ? null : key.clone();
		}
		if (!encryptionEnabled) {
			return null;
		}
		if (key == null) {
			rotateKey();
		}
		return key.clone();
	}

	byte[] encodeEvent(String entry) throws IOException {
		byte[] plainEvent = entry.getBytes("UTF-8");
		try {
			byte[] key = SystemClock.elapsedRealtime() < encryptionBackoffUntil ? null : getKey();
			if (key != null) {
				byte[] encryptionKey = Arrays.copyOf(key, 16);
				byte[] encrypted = Data.AES128Encode(encryptionKey, plainEvent);
				if (encrypted == null) {
					throw new IOException("No encrypted payload");
				}
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(buffer);
				output.writeInt(MAGIC);
				output.writeByte(ENCRYPTED);
				output.write(encrypted);
				// The MAC covers the magic, the codec byte and the ciphertext already in the
				// buffer, and is appended as the final 32 bytes.
				output.write(hmacSha256(key, buffer.toByteArray()));
				return buffer.toByteArray();
			}
		} catch (Throwable e) {
			failureCount.incrementAndGet();
			long now = SystemClock.elapsedRealtime();
			encryptionBackoffUntil = now + ENCRYPTION_RETRY_MS;
			synchronized (this) {
				if (now >= nextWarningTime) {
					nextWarningTime = now + ENCRYPTION_WARNING_GAP_MS;
					DiagnosticReporter.getInstance()
							.report("Encryption unavailable; storing this event as plain text");
				}
			}
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(plainEvent.length + 5);
		DataOutputStream output = new DataOutputStream(buffer);
		output.writeInt(MAGIC);
		output.writeByte(PLAIN);
		output.write(plainEvent);
		return buffer.toByteArray();
	}

	String decodeEnvelope(byte[] value) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		if (value == null || value.length < 5) {
			throw new IOException("Invalid log envelope size");
		}
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(value));
		if (input.readInt() != MAGIC) {
			throw new IOException("Unknown log envelope");
		}
		int codec = input.readUnsignedByte();
		byte[] rawEvent;
		if (codec == PLAIN) {
			rawEvent = Arrays.copyOfRange(value, 5, value.length);
		} else if (codec == ENCRYPTED && value.length >= 5 + 32 + 16) {
			byte[] readKey = loadKey(false);
			if (readKey == null) {
				throw new IOException("Log key unavailable");
			}
			// For an 85-byte envelope, macStart is 53, the MAC is checked over bytes 0-52 and the
			// ciphertext is bytes 5-52.
			int macStart = value.length - 32;
			byte[] macBuffer = Arrays.copyOf(value, macStart);
			byte[] expectedMac = hmacSha256(readKey, macBuffer);
			int diff = 0;
			for (int i = 0; i < 32; i++) {
				diff |= expectedMac[i] ^ value[macStart + i];
			}
			if (diff != 0) {
				throw new IOException("Log authentication failed");
			}
			byte[] encryptionKey = Arrays.copyOf(readKey, 16);
			byte[] encrypted = Arrays.copyOfRange(value, 5, macStart);
			rawEvent = Data.paddingDecode(encryptionKey, encrypted);
		} else {
			throw new IOException("Unknown log codec");
		}
		if (rawEvent == null) {
			throw new IOException("Invalid decoded log size");
		}
		return new String(rawEvent, "UTF-8");
	}

	/**
	 * Keys the HMAC with bytes 16-47 only, so it never shares bytes with the 16 given to the
	 * payload encoder.
	 */
	private static byte[] hmacSha256(byte[] material, byte[] input) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Arrays.copyOfRange(material, 16, 48), "HmacSHA256"));
		return mac.doFinal(input);
	}

	private void rotateKey() throws IOException {
		byte[] newKey = new byte[48];
		new SecureRandom().nextBytes(newKey);
		persistConfig(true, newKey);
	}

	private void ensureDirectory() throws IOException {
		// mkdirs returns false when the directory already exists, so the second isDirectory check
		// accepts a directory created in between.
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("Cannot create log directory");
		}
	}
}
