/*
 * Wraps AES encryption for values exchanged with the server, and checks typed passwords against
 * stored values. encrypt and decrypt are inverses over one fixed key. passwordValid chooses
 * between decrypt-and-compare and a salted SHA-256 by whether the stored value contains '$'.
 */
package br.com.tallevel.somaseg.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher the app shares with the monitoring server: command passwords on the HTTP path and
 * every WebSocket frame travel as encrypt's output, and the server answers WebSocket frames in the
 * same form.
 *
 * encrypt gives Base64 (no line breaks) of a random 16-byte IV followed by the AES-128/CBC/PKCS5
 * ciphertext of the UTF-8 text, so it fits a form body and a text frame. The stored password
 * values that passwordValid checks are either that form or a salted hash "salt$digest", both
 * parts Base64, the digest being SHA-256 over the salt bytes and the UTF-8 password.
 */
public final class Security {

    private static final byte[] KEY = "GoSecurity#Mobil".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    private Security() {
    }

    /** The text encrypted, or null for null. */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            // A fresh IV on each call makes two encryptions of the same text differ, so encrypted
            // outputs cannot be compared with each other. decrypt reads the IV back from the first
            // 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] cifrado = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte text pads to one 16-byte block, giving 16 + 16 = 32 bytes and 44
            // Base64 characters.
            byte[] saida = new byte[IV_SIZE + cifrado.length];
            System.arraycopy(iv, 0, saida, 0, IV_SIZE);
            System.arraycopy(cifrado, 0, saida, IV_SIZE, cifrado.length);
            return Base64.encodeToString(saida, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a missing cipher, becomes an unchecked exception, so callers
            // of encrypt never handle a checked one.
            throw new IllegalStateException("AES indisponível", e);
        }
    }

    /** The text that encrypt turned into this value. */
    public static String decrypt(String value) throws Exception {
        // trim drops surrounding whitespace, such as a trailing newline, before decoding.
        byte[] entrada = Base64.decode(value.trim(), Base64.DEFAULT);
        // 16 bytes or fewer means there is no ciphertext after the IV. A wrong key or broken
        // padding fails later, in doFinal.
        if (entrada.length <= IV_SIZE) {
            throw new IllegalArgumentException("Valor cifrado inválido");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(entrada, 0, IV_SIZE));
        byte[] texto = cipher.doFinal(entrada, IV_SIZE, entrada.length - IV_SIZE);
        return new String(texto, StandardCharsets.UTF_8);
    }

    /**
     * Whether the typed password is the one the stored value stands for: a salted hash
     * "salt$digest" or an encrypt output. An empty password or stored value never matches.
     */
    public static boolean passwordValid(String typed, String stored) throws Exception {
        if (typed == null || typed.isEmpty() || stored == null || stored.isEmpty()) {
            return false;
        }
        // Any '$' selects the salted-hash form. Base64 never contains '$', so an encrypt output
        // always takes the decrypt branch.
        int separador = stored.indexOf('$');
        if (separador < 0) {
            // isEqual compares the whole arrays rather than stopping at the first difference. A
            // stored value that is not valid ciphertext throws instead of returning false.
            return MessageDigest.isEqual(decrypt(stored).getBytes(StandardCharsets.UTF_8),
                    typed.getBytes(StandardCharsets.UTF_8));
        }
        byte[] salt = Base64.decode(stored.substring(0, separador), Base64.DEFAULT);
        byte[] esperado = Base64.decode(stored.substring(separador + 1), Base64.DEFAULT);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The salt is hashed first and the password after it, matching a digest made as
        // SHA-256(salt followed by password).
        sha.update(salt);
        return MessageDigest.isEqual(sha.digest(typed.getBytes(StandardCharsets.UTF_8)), esperado);
    }
}
