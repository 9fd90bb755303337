/*
 * Shows the grid of items picked for sending, one square ImageView per element of
 * photosToSendList. Each element's type decides the cell. "ImageForAdding" shows the add button;
 * jpg, png, webp and jpeg files show their thumbnail under a delete icon; mp4 shows its thumbnail
 * under a video delete icon. Any other type leaves the cell blank.
 */
package com.evvavel.noimd.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.evvavel.noimd.R;
import com.evvavel.noimd.models.Gallery;

import java.util.ArrayList;

public class GridViewSendNewsCustomAdapter extends ArrayAdapter

{
    private ArrayList<Gallery> photosToSendList;
    private int galleryThumbSize;

    public GridViewSendNewsCustomAdapter(Context context, ArrayList<Gallery> photosToSendList) {
        // The superclass holds no items, so getCount reads the size of photosToSendList.
        super(context, 0);
        this.photosToSendList = photosToSendList;
        galleryThumbSize = context.getResources().getInteger(R.integer.gallery_width);
    }

    @Override
    public int getCount() {
        return photosToSendList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(galleryThumbSize, galleryThumbSize));
        } else {
            imageView =(ImageView)convertView;
        }
        // A recycled cell is bound again too, cleared first so nothing of its last item shows.
        imageView.setBackgroundDrawable(null);
        imageView.setImageDrawable(null);
        String type = photosToSendList.get(position).getType();
        // The comparisons are case-sensitive, so a type of "JPG" matches no branch and its cell
        // stays blank.
        if(type.equals("ImageForAdding"))
            imageView.setImageResource(R.drawable.btn_add_photo);
        else if( type.equals("jpg") ||
                type.equals("png") ||
                type.equals("webp") ||
                type.equals("jpeg") )
        {
            // Drawable.createFromPath returns null when the file can't be decoded, which leaves
            // the cleared background empty.
            imageView.setBackgroundDrawable(Drawable.createFromPath(photosToSendList.get(position).getThumbnail()));
            imageView.setImageResource(R.drawable.icon_delete_photo);
        }
        else if(type.equals("mp4"))
        {
            imageView.setBackgroundDrawable(Drawable.createFromPath(photosToSendList.get(position).getThumbnail()));
            imageView.setImageResource(R.drawable.icon_video_delete);
        }
        return imageView;
    }
}
