/*
 * Shows the URL array from the "gallery" extra as a swipeable pager of images, opening on the
 * "position" extra (0 when absent). onCreate hides the action bar, makes sure the shared
 * ImageLoader is set up, and then gives the array to ImagePagerAdapter. The adapter builds one
 * ImageView per page only when the pager asks for it, and has the loader fill it. For that reason
 * the loader must be initialised before the pager lays out its first pages.
 */
package com.evvavel.noimd.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvavel.noimd.R;
import com.evvavel.noimd.utils.Utils;

/**
 * Full-screen pictures of the "gallery" extra, one per page, opened at the "position" extra.
 */
@SuppressWarnings("deprecation")
public class ImagePagerActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_image_pager);

        // The loader is process-wide and only initialised here when no earlier screen has done it,
        // so the adapter's displayImage calls find a configured loader.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(Utils.initImageLoader(this));
        }

        String[] urls = getIntent().getStringArrayExtra("gallery");
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(urls));
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    private static class ImagePagerAdapter extends PagerAdapter {
        private final String[] urls;
        /**
         * Every page uses these options: the placeholder shows while loading and on failure, and
         * downloads go to the disk cache set up by Utils.initImageLoader.
         */
        private final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .showImageOnFail(R.drawable.placeholder)
                .cacheOnDisk(true)
                .build();

        ImagePagerAdapter(String[] urls) {
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // matches a page to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Loading runs asynchronously; the view is added at once, showing the placeholder
            // until the image arrives.
            ImageLoader.getInstance().displayImage(urls[position], imageView, options);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page key is the view, so removing it is all that releasing a page takes.
            container.removeView((View) object);
        }
    }
}
