package com.cmic.gen.sdk;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Stand-in for the operator SDK's key wrapping: RSA with the gateway's public key. That key can't
 * be had, so the public half of a key pair made on first use stands in for it.
 */
public class KeyCipher {
    private static KeyCipher instance;
    private final PublicKey publicKey;

    private KeyCipher() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        publicKey = generator.generateKeyPair().getPublic();
    }

    public static synchronized KeyCipher getInstance() {
        if (instance == null) {
            try {
                instance = new KeyCipher();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /**
     * The key encrypted with RSA/PKCS#1, in Base64.
     */
    public String encryptKey(byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(key), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
