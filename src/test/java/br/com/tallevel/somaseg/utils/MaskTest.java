/*
 * Checks that the watchers from Mask.insert format an EditText while digits are typed one at a
 * time, for the phone and code masks.
 */
package br.com.tallevel.somaseg.utils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaskTest {

    /**
     * Appends each key separately so the watcher runs after every keystroke, as with typing,
     * instead of once for the whole text. Returns the field's final text.
     */
    private static String digita(String mask, String teclas) {
        EditText campo = new EditText(RuntimeEnvironment.getApplication());
        campo.addTextChangedListener(Mask.insert(mask, campo));
        for (char c : teclas.toCharArray()) {
            campo.append(String.valueOf(c));
        }
        return campo.getText().toString();
    }

    @Test
    public void formatsPhoneAndCodeAsTyped() {
        assertEquals("(67", digita(Mask.CELULAR_MASK, "67"));
        assertEquals("(67) 99999-9999", digita(Mask.CELULAR_MASK, "67999999999"));
        // A twelfth digit is dropped once the phone mask is full.
        assertEquals("(67) 99999-9999", digita(Mask.CELULAR_MASK, "679999999991"));
        assertEquals("123-4", digita(Mask.CODE_MASK, "1234"));
        assertEquals("123-456", digita(Mask.CODE_MASK, "123456"));
    }
}
