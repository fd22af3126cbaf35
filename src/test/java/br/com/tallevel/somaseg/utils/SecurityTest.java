/*
 * Checks Security's reversible cipher and passwordValid. passwordValid accepts a password stored
 * either as a salted hash or as a cipher made by encrypt.
 */
package br.com.tallevel.somaseg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    // A stored hash "salt$digest": SHA-256 over the salt bytes and "1234", both parts Base64.
    private static final String HASH_1234 = "c2FsdA==$6jKWHb1XnvVpfDZ/kmeSHuB/FNd/stT7lQDUIh1hVpU=";

    @Test
    public void encryptGivesTextThatDecryptGivesBack() throws Exception {
        String frame = "{\"acao\":\"COMANDO\",\"comando\":\"1\",\"senha\":\"1234\",\"tipoClient\":\"M\"}";
        String cifrado = Security.encrypt(frame);
        // The cipher must neither contain the plain text nor span lines.
        assertFalse(cifrado.contains(frame));
        assertFalse(cifrado.contains("\n"));
        assertEquals(frame, Security.decrypt(cifrado));
        assertEquals("1234", Security.decrypt(Security.encrypt("1234")));
        // A null input gives null instead of throwing.
        assertEquals(null, Security.encrypt(null));
    }

    @Test
    public void passwordValidChecksTheStoredHashOrCipher() throws Exception {
        assertTrue(Security.passwordValid("1234", HASH_1234));
        assertFalse(Security.passwordValid("4321", HASH_1234));
        // An empty typed password is refused even against a valid hash.
        assertFalse(Security.passwordValid("", HASH_1234));

        String cifrada = Security.encrypt("9876");
        assertTrue(Security.passwordValid("9876", cifrada));
        assertFalse(Security.passwordValid("9877", cifrada));
        // An empty stored value matches nothing.
        assertFalse(Security.passwordValid("9876", ""));
        // Two encryptions of the same text differ. So passwordValid cannot work by re-encrypting
        // the typed password and comparing the text.
        assertNotEquals(cifrada, Security.encrypt("9876"));
    }
}
