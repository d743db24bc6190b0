package com.zkteco;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's native crypto library, which can't be had: the
 * static calls that the filter makes, done with the JDK's own classes. Each
 * handle is one end of a connection with its own RSA-2048 key pair; the ends
 * swap public keys (Base64 X.509) and factors (RSA-encrypted, Base64), then
 * both encrypt with AES-128 keyed by SHA-256 of the two factors, smaller first.
 * Each call returns 0 on success and 1 on any failure.
 */
public class ZKCryptoClientService {

	private static final AtomicLong lastHandle = new AtomicLong();
	private static final Map<Long, Connection> connections = new ConcurrentHashMap<Long, Connection>();

	private static class Connection {
		private KeyPair keyPair;
		private PublicKey peerKey;
		private byte[] factor;
		private byte[] peerFactor;
	}

	public static long init() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			Connection connection = new Connection();
			connection.keyPair = generator.generateKeyPair();
			long handle = lastHandle.incrementAndGet();
			connections.put(handle, connection);
			return handle;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** type 4: own factor; 3: peer's public key; 1: peer's factor encrypted with the own key */
	public static int setParameter(long handle, int type, byte[] buf, int len) {
		try {
			Connection connection = connections.get(handle);
			byte[] value = Arrays.copyOf(buf, len);
			if (type == 4) {
				connection.factor = value;
			} else if (type == 3) {
				connection.peerKey = KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(Base64.getDecoder().decode(value)));
			} else if (type == 1) {
				connection.peerFactor = rsa(Cipher.DECRYPT_MODE, connection.keyPair.getPrivate(),
						Base64.getDecoder().decode(value));
			} else {
				return 1;
			}
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/** type 2: own public key; 4: own factor encrypted with the peer's key */
	public static int getParameter(long handle, int type, byte[] buf, int[] size) {
		try {
			Connection connection = connections.get(handle);
			byte[] value;
			if (type == 2) {
				value = connection.keyPair.getPublic().getEncoded();
			} else if (type == 4) {
				value = rsa(Cipher.ENCRYPT_MODE, connection.peerKey, connection.factor);
			} else {
				return 1;
			}
			return output(Base64.getEncoder().encode(value), buf, size);
		} catch (Exception e) {
			return 1;
		}
	}

	public static int encryptDataBase64(long handle, byte[] in, int inLen, byte[] out, int[] outSize) {
		try {
			byte[] encrypted = aes(Cipher.ENCRYPT_MODE, handle, Arrays.copyOf(in, inLen));
			return output(Base64.getEncoder().encode(encrypted), out, outSize);
		} catch (Exception e) {
			return 1;
		}
	}

	public static int decryptDataBase64(long handle, byte[] in, int inLen, byte[] out, int[] outSize) {
		try {
			byte[] encrypted = Base64.getDecoder().decode(Arrays.copyOf(in, inLen));
			return output(aes(Cipher.DECRYPT_MODE, handle, encrypted), out, outSize);
		} catch (Exception e) {
			return 1;
		}
	}

	private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	private static byte[] aes(int mode, long handle, byte[] data) throws Exception {
		Connection connection = connections.get(handle);
		byte[] first = connection.factor;
		byte[] second = connection.peerFactor;
		if (ByteBuffer.wrap(first).compareTo(ByteBuffer.wrap(second)) > 0) {
			first = connection.peerFactor;
			second = connection.factor;
		}
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(first);
		digest.update(second);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest.digest(), 0, 16, "AES"));
		return cipher.doFinal(data);
	}

	private static int output(byte[] value, byte[] out, int[] size) {
		if (value.length > size[0]) {
			return 1;
		}
		System.arraycopy(value, 0, out, 0, value.length);
		size[0] = value.length;
		return 0;
	}
}
