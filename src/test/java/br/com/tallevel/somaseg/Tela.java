/*
 * Static helpers that act on Robolectric views the way a user would. A window is laid out at the
 * display size before any search, because lists only show their rows after layout and the search
 * skips views that are not shown. The search walks the view tree depth first and drops hidden
 * subtrees. The text tap looks at the front dialog before the activity and fails unless exactly
 * one view matches.
 */
package br.com.tallevel.somaseg;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the tests do on a screen as a user: find views by their text, type, tap. */
final class Tela {

    private Tela() {
    }

    /** Lays the window out at the device's size, so lists show their rows. */
    static View raiz(Activity activity) {
        return desenha(activity.getWindow().getDecorView());
    }

    /** Lays a window's view out at the device's size. */
    static View desenha(View raiz) {
        int largura = raiz.getResources().getDisplayMetrics().widthPixels;
        int altura = raiz.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the root to the full display width and height, whatever it asks for.
        raiz.measure(View.MeasureSpec.makeMeasureSpec(largura, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(altura, View.MeasureSpec.EXACTLY));
        raiz.layout(0, 0, largura, altura);
        return raiz;
    }

    static void digita(Activity activity, int id, String texto) {
        ((TextView) activity.findViewById(id)).setText(texto);
    }

    static void toca(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The shown views of a type whose text contains this text. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> List<T> comTexto(View raiz, Class<T> tipo, String texto) {
        List<T> achados = new ArrayList<>();
        buscar(raiz, tipo, texto, (List<TextView>) achados);
        return achados;
    }

    private static void buscar(View v, Class<? extends TextView> tipo, String texto, List<TextView> achados) {
        // A hidden view ends the walk for its whole subtree, because nothing under it is shown.
        if (!v.isShown()) {
            return;
        }
        // contains makes this a substring match, so "Salvar" also matches a longer label that
        // includes it.
        if (tipo.isInstance(v) && ((TextView) v).getText().toString().contains(texto)) {
            achados.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                buscar(((ViewGroup) v).getChildAt(i), tipo, texto, achados);
            }
        }
    }

    /** Taps the one shown view with this text, on the screen or in the dialog in front. */
    static void toca(Activity activity, String texto) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // A showing dialog takes the tap over the activity behind it; the dialog's window is laid
        // out first so its buttons can be found.
        View raiz = dialogo != null && dialogo.isShowing() ? desenha(dialogo.getWindow().getDecorView()) : raiz(activity);
        List<TextView> achados = comTexto(raiz, TextView.class, texto);
        // No match or several matches fail the test, so ambiguous text never taps the wrong view.
        if (achados.size() != 1) {
            throw new AssertionError(achados.size() + " vistas com \"" + texto + "\"");
        }
        achados.get(0).performClick();
    }
}
