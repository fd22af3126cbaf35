/*
 * Supplies grid cells that each show one thumbnail per camera, loading it once per position and
 * then serving it from a disk-backed bitmap cache. getView first checks mKeys for a cache key
 * stored for the position. If one exists, it asks the cache for the bitmap. Otherwise it starts
 * one load for that position: RTSP cameras load on a new thread that renders into the cell's
 * texture view, and other cameras load through a web loader. Each load result, or an error
 * drawable when the load yields null, is added to the cache, its key is stored in mKeys and the
 * adapter redraws, so the next getView takes the cached path. onDestroy closes the cache in the
 * background.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;

import java.util.ArrayList;
import java.util.HashMap;

public class GridCamerasAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private ArrayList<Camera> mListCameras;
    private String aspect;
    private int width;
    private String url;
    private BitmapDiskCache bitmapDiskCache;
    /**
     * Reference to this adapter for callbacks created inside the anonymous Thread, where `this`
     * would mean the Thread rather than the adapter.
     */
    private GridCamerasAdapter mAdapter;

    /**
     * Positions whose thumbnail load has already started, so repeated getView calls for a pending
     * position do not start a second load.
     */
    private ArrayList<Integer> mViewsAttached;
    /**
     * Maps a list position to the key the cache returned for its stored thumbnail; a key's
     * presence moves getView onto the cache-read path.
     */
    private HashMap<Integer, String> mKeys;

    public GridCamerasAdapter(Context context, ArrayList<Camera> listCameras, int width, String aspect, BitmapDiskCache bitmapDiskCache) {
        this.mContext= context;
        this.mListCameras = listCameras;
        this.width = width;
        this.aspect = aspect;
        this.bitmapDiskCache = bitmapDiskCache;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapter = this;
        mViewsAttached = new ArrayList<>();
        mKeys = new HashMap<>();
    }

    @Override
    public int getCount() {
        // A null or empty list yields zero cells.
        if(mListCameras != null && mListCameras.size() >0 ){
            return mListCameras.size();
        }
        return 0;
    }

    @Override
    public Camera getItem(int position) {
        // Returns null for a null or empty list; for a non-empty list, an out-of-range position
        // throws from ArrayList.get.
        if(mListCameras != null && mListCameras.size() >0 ){
            return mListCameras.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        GridCameras_CameraViewHolder holder;
        // Inflates only when no recycled view is offered; the holder travels in the view's tag so
        // recycled views skip the view lookups.
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.card_view_row_camera,
                    parent, /*boolean attachToRoot=*/false);
            holder = new GridCameras_CameraViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GridCameras_CameraViewHolder) convertView.getTag();
        }
        holder.frameCamera.setScaleType(ImageView.ScaleType.FIT_XY);

        Camera camera = getItem(position);
        if(camera instanceof CameraRtsp) {
            // A key exists, so the thumbnail was stored earlier and is read back asynchronously
            // from the cache.
            if (mKeys.containsKey(position)) {
                String key = mKeys.get(position);
                GridCameras_CameraViewHolder finalHolder = holder;
                bitmapDiskCache.get(key, bitmap -> {
                    if(bitmap != null) {
                        finalHolder.frameCamera.setImageBitmap(bitmap);
                        finalHolder.frameProgress.setVisibility(View.GONE);
                        finalHolder.frameTexture.setVisibility(View.GONE);
                    } else {
                        finalHolder.frameCamera.setImageDrawable(null);
                        bitmapDiskCache.add(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error), newKey -> {
                            mKeys.put(position,newKey);
                            notifyDataSetChanged();
                        });
                    }
                });
            } else {
                holder.frameCamera.setImageDrawable(null);
                // First visit for this position: marks it before loading so later getView calls
                // while the load runs take the else branch and only keep the spinner visible.
                if (!mViewsAttached.contains(position)) {
                    mViewsAttached.add(position);
                    holder.frameTexture.setVisibility(View.VISIBLE);
                    holder.frameProgress.setVisibility(View.VISIBLE);
                    GridCameras_CameraViewHolder finalHolder = holder;
                    new Thread() {
                        @Override
                        public void run() {
                            // The loader draws into the cell's texture view; its callback receives
                            // the requested position as pos, so the key is stored under that
                            // position even if the holder is later recycled for another one.
                            new LoadThumbFromRTSP(mContext, finalHolder.frameTexture, camera, position,
                                    (Bitmap bitmap, int pos) -> {
                                        if(bitmap == null){
                                            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error);
                                        }
                                        bitmapDiskCache.add(bitmap, key -> {
                                            mKeys.put(pos,key);
                                            mAdapter.notifyDataSetChanged();
                                        });
                                    });
                        }
                    }.start();
                } else {
                    holder.frameProgress.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Same cache-first flow for non-RTSP cameras, without the texture view.
            if(mKeys.containsKey(position)){
                    String key = mKeys.get(position);
                GridCameras_CameraViewHolder finalHolder = holder;
                bitmapDiskCache.get(key, bitmap -> {
                    if(bitmap != null) {
                        finalHolder.frameCamera.setImageBitmap(bitmap);
                        finalHolder.frameProgress.setVisibility(View.GONE);
                    } else {
                        finalHolder.frameCamera.setImageDrawable(null);
                        bitmapDiskCache.add(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error), newKey -> {
                            mKeys.put(position,newKey);
                            notifyDataSetChanged();
                        });
                    }
                });
            }else {
                holder.frameCamera.setImageDrawable(null);
                if (!mViewsAttached.contains(position)) {
                    // Loads through LoadThumbFromWeb, with cacheBitmap as the callback that stores
                    // the result.
                    mViewsAttached.add(position);
                    holder.frameProgress.setVisibility(View.VISIBLE);
                    //Carregar a URL da camera via web.
                    new LoadThumbFromWeb(mContext, camera, position, this::cacheBitmap).startLoad();
                } else {
                    holder.frameProgress.setVisibility(View.VISIBLE);
                }
            }
        }
        //Metade da largura da tela por card; altura conforme o aspecto (16x9, senao 4x3).
        int larguraCard = (int) Math.floor(width/2);
        double aspectResult;

        if(aspect.equals("16x9")){
            aspectResult = (double) 16/9;
        }else{
            aspectResult = (double) 4/3;
        }

        // Example with width 1080: card width 540; "16x9" gives 540 / 1.777… = 303.75, stored as
        // 303; any other aspect string uses 4/3 and gives 405.
        int alturaCard = (int) Math.floor(larguraCard /  aspectResult);

        holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(larguraCard,alturaCard));
        holder.nomeCamera.setText(camera.getNome());

        return convertView;
    }

    /**
     * Callback for the web loader; a null bitmap becomes the error drawable, so the position
     * always ends up with a key and leaves the loading state.
     */
    public void cacheBitmap(Bitmap bitmap, int pos){
        Bitmap finalBitmap;
        if(bitmap == null){
            finalBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error);
        } else {
            finalBitmap = bitmap;
        }
        bitmapDiskCache.add(finalBitmap, key -> {
            mKeys.put(pos,key);
            mAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Closes the cache on AsyncTask's shared thread pool so the close runs off the calling thread;
     * the adapter should not be asked for views afterwards.
     */
    public void onDestroy(){
        new closeBitmapDiskCache().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class closeBitmapDiskCache extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... voids) {
            try {
                bitmapDiskCache.close();
            } catch (Exception err){
                System.out.println(err.getMessage());
            }
            return true;
        }
    }
}
