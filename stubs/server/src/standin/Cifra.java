/*
 * Encrypts text with AES/CBC under a fixed key and a fresh random IV, which is placed ahead of the
 * ciphertext; decifrar reverses this and gives null on any failure. Hashes pair a random 8-byte
 * salt with SHA-256, and confere recomputes the digest from the stored salt before comparing with
 * MessageDigest.isEqual.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's own copy of the cipher and hash it shares with the app
 * (br.com.tallevel.somaseg.utils.Security): Base64 of a 16-byte IV and the AES-128/CBC/PKCS5
 * ciphertext; hashes "salt$digest", SHA-256 over salt and password, both parts Base64.
 */
public final class Cifra {

    private static final byte[] CHAVE = "GoSecurity#Mobil".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom ALEATORIO = new SecureRandom();

    private Cifra() {
    }

    public static String cifrar(String texto) {
        try {
            byte[] iv = new byte[16];
            ALEATORIO.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CHAVE, "AES"), new IvParameterSpec(iv));
            byte[] cifrado = aes.doFinal(texto.getBytes(StandardCharsets.UTF_8));
            byte[] saida = new byte[16 + cifrado.length];
            System.arraycopy(iv, 0, saida, 0, 16);
            System.arraycopy(cifrado, 0, saida, 16, cifrado.length);
            return Base64.getEncoder().encodeToString(saida);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text behind a cifrar output, or null when the value is not one. */
    public static String decifrar(String valor) {
        try {
            byte[] entrada = Base64.getMimeDecoder().decode(valor.trim());
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHAVE, "AES"), new IvParameterSpec(entrada, 0, 16));
            return new String(aes.doFinal(entrada, 16, entrada.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String hash(String senha) {
        byte[] sal = new byte[8];
        ALEATORIO.nextBytes(sal);
        return Base64.getEncoder().encodeToString(sal) + "$" + Base64.getEncoder().encodeToString(digest(sal, senha));
    }

    public static boolean confere(String senha, String hash) {
        if (senha == null || senha.isEmpty() || hash == null || !hash.contains("$")) {
            return false;
        }
        String[] partes = hash.split("\\$", 2);
        return MessageDigest.isEqual(digest(Base64.getDecoder().decode(partes[0]), senha), Base64.getDecoder().decode(partes[1]));
    }

    private static byte[] digest(byte[] sal, String senha) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(sal);
            return sha.digest(senha.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
