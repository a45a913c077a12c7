/*
 * Lists child menu entries as rows inflated from the dashboard menu layout, each showing the entry
 * name and an icon picked by that name, and hands a tapped entry to the listener given at
 * construction. The adapter keeps its own copy of the entries, which getCount, getItem and getView
 * read. addAll and clear update that copy together with the base adapter's list before refreshing.
 * Rows are recycled through a ViewHolder stored as the row's tag.
 */
package in.ac.brivozo.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import in.ac.brivozo.R;
import in.ac.brivozo.model.Menu;

import java.util.ArrayList;
import java.util.Collection;

public class ChildMenuAdapter extends ArrayAdapter<Menu.ChildMenu> {

    /**
     * Private copy of the entries; it, not the base adapter's list, decides how many rows exist
     * and what each one shows.
     */
    private final ArrayList<Menu.ChildMenu> menus;
    private final OnClickListenerChildMenu onClickListenerChildMenu;
    private final Context context;

    public interface OnClickListenerChildMenu {
        void onClickChildMenu(Menu.ChildMenu menu);
    }

    static class ViewHolder {
        TextView textViewNavParentChildMenuName;
        ImageView imageViewIcon;
    }

    public ChildMenuAdapter(Context context, ArrayList<Menu.ChildMenu> menus, OnClickListenerChildMenu onClickListenerChildMenu) {
        super(context, R.layout.dashboard_menu, menus);
        this.onClickListenerChildMenu = onClickListenerChildMenu;
        // Copying means later changes to the caller's list do not alter the rows; only addAll and
        // clear do.
        this.menus = new ArrayList<>();
        this.menus.addAll(menus);
        this.context = context;
    }

    @Override
    public void addAll(@NonNull Collection<? extends Menu.ChildMenu> collection) {
        super.addAll(collection);
        this.menus.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        super.clear();
        this.menus.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Menu.ChildMenu getItem(int position) {
        return menus.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;
        final Menu.ChildMenu menu = menus.get(position);

        // A new row is inflated only when there is no recycled view; otherwise the holder saved in
        // the tag gives the child views without another lookup.
        if (view == null) {

            viewHolder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.dashboard_menu, parent, false);
            viewHolder.imageViewIcon = view.findViewById(R.id.imageViewIcon);
            viewHolder.textViewNavParentChildMenuName = view.findViewById(R.id.textViewNavParentMenuName);
            view.setTag(viewHolder);

        } else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.textViewNavParentChildMenuName.setText(menu.getMenuName());

        // The match is case-sensitive: a name such as "Live Archive" gets the archive icon, while
        // "live archive" or any other name gets the join icon. Both branches set an image, so a
        // recycled row never keeps the previous entry's icon.
        if (menu.getMenuName().contains("Archive"))
            viewHolder.imageViewIcon.setImageResource(R.drawable.liveclassarchive);
        else
            viewHolder.imageViewIcon.setImageResource(R.drawable.joinliveclass);

        // SRC_ATOP tints the icon's visible pixels with the primary colour while its transparent
        // areas stay clear.
        viewHolder.imageViewIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // The listener is reset on every bind so a recycled row reports the entry now at this
        // position, not the one it first showed.
        view.setOnClickListener(view1 -> onClickListenerChildMenu.onClickChildMenu(menu));

        return view;
    }

}
