/*
 * Wraps JCA calls for byte comparison, AES-CBC decryption, HMAC-SHA256 and SHA256withRSA signature
 * checks, and turns provider and key failures into CryptoException carrying only the original
 * message.
 */
package app.support;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.Logger;
import app.exception.CryptoException;

public class CryptoUtils {

    public static boolean bytesEqual(byte[] bs1, byte[] bs2) {
        // A null on either side gives false, even when both are null.
        if (bs1 == null || bs2 == null) {
            return false;
        }
        if (bs1.length != bs2.length) {
            return false;
        }
        return Arrays.equals(bs1, bs2);
    }

    /**
     * The key and IV must match what was used to encrypt; a wrong key, a bad IV or bad padding all
     * surface as CryptoException.
     */
    public static byte[] decryptAes(byte[] input, SecretKeySpec aesKey, IvParameterSpec aesIv) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * An empty shared secret makes SecretKeySpec throw IllegalArgumentException, which neither
     * catch handles.
     */
    public static byte[] hmacSha256(byte[] input, byte[] sharedSecret) throws CryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec key = new SecretKeySpec(sharedSecret, "HmacSHA256");
            mac.init(key);
            return mac.doFinal(input);

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e.getMessage());
        } catch (InvalidKeyException e) {
            Logger.logException(e);
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * A signature that does not match returns false; a bad key or malformed signature bytes throw
     * CryptoException instead.
     */
    public static boolean verifySignature(PublicKey key, byte[] bytes, byte[] signature) throws CryptoException {
        try {
            Signature rsaSignature = Signature.getInstance("SHA256withRSA");
            rsaSignature.initVerify(key);
            rsaSignature.update(bytes);
            return rsaSignature.verify(signature);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }


    public static boolean verifyCertificateSignature(X509Certificate certificate, byte[] bytes, byte[] signature) throws CryptoException {
        return verifySignature(certificate.getPublicKey(), bytes, signature);
    }
}
