/*
 * Shows each file in a shared list as one zoomable page, loading the image by path into the page's
 * PhotoView. Each page's inflated root view is also the key object for that page, which is why
 * isViewFromObject compares the two by identity. A null list counts as zero pages.
 */
package pager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bravolin.wappstatussaver.R;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;

/**
 * One zoomable page per file. Shares the caller's list, so removing an entry there and calling
 * notifyDataSetChanged drops its page.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Activity activity;
    /**
     * This is the caller's own list, not a copy, so a removal made there changes getCount and the
     * pages after the next notifyDataSetChanged.
     */
    private final ArrayList<File> files;

    public ImagePagerAdapter(Activity activity, ArrayList<File> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_full_image, container, false);
        PhotoView photoView = view.findViewById(R.id.photo);
        // Glide loads asynchronously, so the page is returned before its image is drawn.
        Glide.with(activity).load(files.get(position).getPath()).into(photoView);
        container.addView(view);
        // The returned view is the object the pager later hands back to destroyItem and
        // isViewFromObject.
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /** Rebuilds every page on notifyDataSetChanged, so a deleted file's page goes away. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
