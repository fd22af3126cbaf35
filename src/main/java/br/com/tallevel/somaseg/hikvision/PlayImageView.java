/*
 * Shows a camera's snapshots in one grid cell by chaining one-shot loads on the main thread.
 * startPreview resets the state and calls carregar. Each load's callback shows the bitmap or
 * counts a failure, then reposts carregar after INTERVALO_MS. stopPreview ends the chain. Celula
 * supplies the cell size for onMeasure and the margins the parent uses to place the view.
 */
package br.com.tallevel.somaseg.hikvision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.AppCompatImageView;

import br.com.tallevel.somaseg.GridCameras.LoadThumbFromWeb;
import br.com.tallevel.somaseg.R;

/**
 * A cell of CameraLayoutActivity showing an HTTP camera (Hikvision, Intelbras, D-Guard): its
 * snapshot, fetched again one second after each answer, as the camera wall does. After ten
 * failures in a row it stops and shows the error image. Sized and placed like PlaySurfaceView.
 */
public class PlayImageView extends AppCompatImageView {

    private static final int INTERVALO_MS = 1000;
    private static final int MAX_ERROS = 10;

    private final int index;
    private final Celula celula = new Celula();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable proxima = this::carregar;
    private Camera camera;
    private boolean parado = true;
    /**
     * Incremented by every stopPreview. A load callback acts only while the generation it captured
     * is still current, so answers from a stopped or restarted preview are dropped.
     */
    private int geracao;
    private int erros;

    public PlayImageView(Context context, int index) {
        super(context);
        this.index = index;
    }

    public void setParam(int width, int height, int numOfCams) {
        celula.setParam(width, height, numOfCams);
        requestLayout();
    }

    public int getTopMargin(int index) {
        return celula.topo(index);
    }

    public int getLeftMargin(int index) {
        return celula.esquerda(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until setParam has given a nonzero width, the view measures as an ordinary ImageView.
        if (celula.largura > 0) {
            setMeasuredDimension(celula.largura, celula.altura);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Starts showing this camera's snapshots (again). The cell's size comes from setParam. */
    public void startPreview(Camera camera, int numOfCams) {
        stopPreview();
        this.camera = camera;
        parado = false;
        erros = 0;
        carregar();
    }

    public void stopPreview() {
        parado = true;
        geracao++;
        handler.removeCallbacks(proxima);
    }

    private void carregar() {
        final int esta = geracao;
        new LoadThumbFromWeb(getContext(), camera, index, (bitmap, pos) -> {
            // parado covers a plain stopPreview; the geracao check covers a startPreview that came
            // after it, before this answer arrived.
            if (parado || esta != geracao) {
                return;
            }
            if (bitmap != null) {
                erros = 0;
                setImageBitmap(bitmap);
            } else if (++erros >= MAX_ERROS) {
                setImageResource(R.drawable.error);
                return;
            }
            handler.postDelayed(proxima, INTERVALO_MS);
        }).startLoad();
    }
}
