/*
 * Looks up the five views of one camera row once, in the constructor, and keeps them in final
 * fields.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.tallevel.somaseg.R;

/** The views of one card_view_row_camera row of GridCamerasAdapter. */
public class GridCameras_CameraViewHolder {

    public final View frameLayout;
    public final ImageView frameCamera;
    /**
     * A TextureView, the view type LoadThumbFromRTSP takes as its video target.
     */
    public final TextureView frameTexture;
    public final ProgressBar frameProgress;
    public final TextView nomeCamera;

    /**
     * findViewById returns null rather than failing, so a field is null when the row lacks that
     * id.
     */
    public GridCameras_CameraViewHolder(View row) {
        frameLayout = row.findViewById(R.id.card_view_row_camera_frame);
        frameCamera = row.findViewById(R.id.card_view_row_camera_image);
        frameTexture = row.findViewById(R.id.card_view_row_camera_texture);
        frameProgress = row.findViewById(R.id.card_view_row_camera_progress);
        nomeCamera = row.findViewById(R.id.card_view_row_camera_nome);
    }
}
