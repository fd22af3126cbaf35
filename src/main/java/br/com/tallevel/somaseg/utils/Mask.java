/*
 * Builds a TextWatcher that reformats an EditText after every edit. The text is reduced to its
 * digits, the digits are laid back into the mask, and the cursor is moved to the end.
 */
package br.com.tallevel.somaseg.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a field as it is typed: each '#' of the mask takes the next digit typed, and the other
 * characters of the mask are written between them.
 */
public final class Mask {

    public static final String CELULAR_MASK = "(##) #####-####";
    public static final String CODE_MASK = "###-###";

    private Mask() {
    }

    private static String unmask(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            // Set while the watcher writes its own result, because setText fires afterTextChanged
            // again and would otherwise re-enter.
            private boolean atualizando;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (atualizando) {
                    return;
                }
                String digitos = unmask(s.toString());
                StringBuilder formatado = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // Stopping when the digits run out leaves no trailing literal. For "(##)
                    // #####-####" and the digits 119, the result is "(11) 9" and not "(11)
                    // 9####-". Digits past the last '#' are dropped.
                    if (i >= digitos.length()) {
                        break;
                    }
                    if (m == '#') {
                        formatado.append(digitos.charAt(i++));
                    } else {
                        formatado.append(m);
                    }
                }
                atualizando = true;
                editText.setText(formatado.toString());
                // The cursor always goes to the end, even when the edit was made in the middle of
                // the text.
                editText.setSelection(formatado.length());
                atualizando = false;
            }
        };
    }
}
