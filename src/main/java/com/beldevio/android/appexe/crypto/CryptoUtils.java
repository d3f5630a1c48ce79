package com.beldevio.android.appexe.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request fields sent to the comm server by POST (release version 4.0 and later).
 * <p>
 * Only the "dataset" field is encrypted, with AES/CBC/PKCS5Padding. The key is the first 16 bytes
 * of the SHA-256 digest of the request's "ak" field (the access key; "" when absent), so the
 * server, which issued the access key, can decrypt it. A random 16-byte IV is put in front of the
 * cipher text, and IV plus cipher text are Base64-encoded (standard alphabet, no line breaks).
 * All other fields are sent as they are.
 */
public class CryptoUtils {

    private static final CryptoUtils instance = new CryptoUtils();

    private final SecureRandom random = new SecureRandom();

    private CryptoUtils() {
    }

    public static CryptoUtils getInstance() {
        return instance;
    }

    /**
     * Returns a copy of params in which the "dataset" value is replaced by its encrypted form. A
     * map without "dataset" is returned as a plain copy.
     */
    public Map<String, String> encryptParams(Map<String, String> params) {
        Map<String, String> out = new HashMap<String, String>(params);
        String dataset = params.get("dataset");
        if (dataset == null) {
            return out;
        }
        String accessKey = params.get("ak");
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(accessKey != null ? accessKey : ""), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(dataset.getBytes(StandardCharsets.UTF_8));
            byte[] packed = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, packed, 0, iv.length);
            System.arraycopy(encrypted, 0, packed, iv.length, encrypted.length);
            out.put("dataset", Base64.encodeToString(packed, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("dataset encryption failed", e);
        }
        return out;
    }

    private static SecretKeySpec keyFor(String accessKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(accessKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
