/*
 * Shows a square thumbnail grid for one news entry's gallery, each cell loaded through the shared
 * image loader. When the entry carries a video, the first cell shows that video's thumbnail under
 * a play icon, and every other cell is bound straight to its image URL. The adapter creates and
 * recycles plain ImageViews and holds no per-cell state.
 */
package com.evvavel.noimd.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvavel.noimd.R;
import com.evvavel.noimd.models.NewsEntry;
import com.evvavel.noimd.utils.Utils;

import java.util.List;

public class GridViewGalleryCustomAdapter extends ArrayAdapter
{
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions optionsForGallery;
    private ImageLoadingListener animateFirstListener;
    private int galleryThumbSize;
    private List<NewsEntry.GalleryModel> galleryThumb;
    private NewsEntry.VideoEntry videoEntry;


    /**
     * The superclass is given no items, so the cell count and every URL come from galleryThumb.
     * With a video entry, galleryThumb's first element supplies the video's thumbnail.
     */
    public GridViewGalleryCustomAdapter(Context context, List<NewsEntry.GalleryModel> galleryThumb,
                                        NewsEntry.VideoEntry videoEntry) {
        super(context, 0);
        this.videoEntry = videoEntry;
        this.galleryThumb = galleryThumb;
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton, so it is configured only the first time any
        // caller reaches it.
        if (!imageLoader.isInited()) {
            imageLoader.init(Utils.initImageLoader(context));
        }
        // Pictures are cached on disk only, not in memory, and the placeholder shows while a load
        // runs. No failure image is set.
        optionsForGallery = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .showImageOnLoading(R.drawable.placeholder)
                .build();
        animateFirstListener = new Utils.AnimateDisplayListener();
        // The same integer serves as both width and height in pixels, so each cell is square.
        galleryThumbSize = context.getResources().getInteger(R.integer.gallery_width);
    }


    @Override
    public int getCount() {
        return galleryThumb.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(galleryThumbSize, galleryThumbSize));
        } else {
            imageView =(ImageView)convertView;
        }
        // A recycled cell is bound again too, so it shows this position's picture.
        // When the entry has a video, cell 0 holds the video's thumbnail. The bitmap goes into
        // the background so the play icon, set as the foreground image, draws on top of it.
        if (videoEntry != null && position == 0)
        {
            imageView.setImageResource(R.drawable.placeholder);
            // A final copy is needed so the anonymous listener below can reach the view.
            final ImageView thumbView = imageView;
            // loadImage hands back a bitmap rather than binding a view, so the callback must place
            // the picture itself. Failed or cancelled loads do nothing.
            imageLoader.loadImage(galleryThumb.get(position).getThumbGalleryUrl(), optionsForGallery,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {}

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // A background drawable is stretched to the view's bounds, so the
                            // bitmap fills the square cell behind the icon.
                            thumbView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), loadedImage));
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {}
                    });
            // Set straight after the load starts, so the icon is what the cell shows while the
            // thumbnail loads.
            imageView.setImageResource(R.drawable.icon_play_video);
        }
        else
        imageLoader.displayImage(galleryThumb.get(position).getThumbGalleryUrl(),
                imageView, optionsForGallery, animateFirstListener);
        return imageView;
    }
}
