/*
 * Lists top-level menu entries in rows from the dashboard menu layout, showing each entry's name
 * with an icon chosen by that name and forwarding taps to the supplied listener. Entries live only
 * in a private copy of the list passed in, so addAll and clear are the way to change them, each
 * followed by a refresh of the list view. Rows are reused through a ViewHolder kept in the row's
 * tag.
 */
package in.ac.brivozo.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import in.ac.brivozo.R;
import in.ac.brivozo.model.Menu;

import java.util.ArrayList;
import java.util.Collection;

public class MenuAdapter extends BaseAdapter {

    private final ArrayList<Menu> menus;
    private final OnClickListenerMenu onClickListenerMenu;
    private final Context context;

    public interface OnClickListenerMenu {
        void onClickMenu(Menu menu);
    }

    static class ViewHolder {
        TextView textViewNavParentMenuName;
        ImageView imageViewIcon;
    }

    public MenuAdapter(Context context, ArrayList<Menu> menus, OnClickListenerMenu onClickListenerMenu) {
        this.onClickListenerMenu = onClickListenerMenu;
        // The caller's list is copied, so changing it afterwards has no effect on what is shown.
        this.menus = new ArrayList<>();
        this.menus.addAll(menus);
        this.context = context;
    }

    public void addAll(@NonNull Collection<? extends Menu> collection) {
        this.menus.addAll(collection);
        notifyDataSetChanged();
    }

    public void clear() {
        this.menus.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Menu getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;
        final Menu menu = menus.get(position);

        // Inflate and look up child views only for a fresh row; recycled rows take their holder
        // from the tag.
        if (view == null) {

            viewHolder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.dashboard_menu, parent, false);
            viewHolder.imageViewIcon = view.findViewById(R.id.imageViewIcon);
            viewHolder.textViewNavParentMenuName = view.findViewById(R.id.textViewNavParentMenuName);
            view.setTag(viewHolder);

        } else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.textViewNavParentMenuName.setText(menu.getMenuName());

        // Names containing "Archive", matched case-sensitively, get the archive icon and all
        // others get the join icon, so each bind overwrites the image of a reused row.
        if (menu.getMenuName().contains("Archive"))
            viewHolder.imageViewIcon.setImageResource(R.drawable.liveclassarchive);
        else
            viewHolder.imageViewIcon.setImageResource(R.drawable.joinliveclass);

        // Icons here are tinted dark blue, unlike the child menu rows, with SRC_ATOP keeping
        // transparent areas clear.
        viewHolder.imageViewIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.blue_dark), PorterDuff.Mode.SRC_ATOP);

        // Capturing the current entry on every bind keeps taps on recycled rows pointing at the
        // right menu.
        view.setOnClickListener(view1 -> onClickListenerMenu.onClickMenu(menu));

        return view;
    }

}
