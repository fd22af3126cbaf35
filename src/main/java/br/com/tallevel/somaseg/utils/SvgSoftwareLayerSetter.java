/*
 * A Glide listener that switches the target ImageView's layer type on each result. It must be
 * attached only to requests whose target is an ImageViewTarget.
 */
package br.com.tallevel.somaseg.utils;

import android.graphics.drawable.PictureDrawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * A PictureDrawable (an SVG logo) draws only on a software layer: this listener puts the target
 * ImageView on one when the picture arrives, and back to none when the load fails.
 */
public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable> {

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<PictureDrawable> target, boolean isFirstResource) {
        getView(target).setLayerType(ImageView.LAYER_TYPE_NONE, null);
        // Returning false in both callbacks lets Glide still deliver the error or the resource to
        // the target as usual.
        return false;
    }

    @Override
    public boolean onResourceReady(PictureDrawable resource, Object model, Target<PictureDrawable> target,
                                   DataSource dataSource, boolean isFirstResource) {
        getView(target).setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        return false;
    }

    private static ImageView getView(Target<PictureDrawable> target) {
        // A target of any other kind makes this cast throw ClassCastException.
        return ((ImageViewTarget<?>) target).getView();
    }
}
