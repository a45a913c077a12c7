/*
 * Feeds a ViewPager with one full-size image page per string, loading each through Glide when the
 * page is created and removing it when the pager discards it. The string list is shared with the
 * caller, and add and removeAll change it in place before asking the pager to rebuild.
 */
package in.ac.brivozo.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

public class SliderAdapter extends PagerAdapter {

    private final List<String> strings;

    public SliderAdapter(List<String> strings) {
        this.strings = strings;
    }

    @Override
    public int getCount() {
        return strings.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fresh ImageView per page; the view itself is returned as the page key, which
        // isViewFromObject then compares by identity.
        ImageView imageView = new ImageView(container.getContext());
        Glide.with(container.getContext()).load(strings.get(position)).into(imageView);
        // FIT_XY stretches the image to fill the page, ignoring its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view instantiateItem added, so the cast holds for keys this adapter
        // created.
        container.removeView((ImageView) object);
    }

    /**
     * Every page counts as changed, so add and removeAll rebuild the pages the pager shows.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The page title is the image string itself.
        return strings.get(position);
    }

    public void add(String string) {
        strings.add(string);
        notifyDataSetChanged();
    }

    public void removeAll() {
        strings.clear();
        notifyDataSetChanged();
    }

}
