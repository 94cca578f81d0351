/*
 * Builds navigation-drawer rows from DrawerItem entries, each showing a name and an icon, using
 * the layout id passed in. Rows are recycled, with a ViewHolder kept in each view's tag so the
 * lookups run only once per view.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {
    Context context;
    int layoutResourceId;
    List<DrawerItem> drawerItemList;

    public CustomDrawerAdapter(Context context, int layoutResourceId, List<DrawerItem> listItems) {
        super(context, layoutResourceId, listItems);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.drawerItemList = listItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // The context must be an AppCompatActivity, since the inflater is taken from it by a
            // cast.
            LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
            holder = new ViewHolder();
            view = inflater.inflate(layoutResourceId, parent, false);
            holder.itemName = view.findViewById(R.id.custom_drawer_items_names);
            holder.icons = view.findViewById(R.id.custom_drawer_items_icons);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        DrawerItem drawerItem = drawerItemList.get(position);
        holder.itemName.setText(drawerItem.getItemName());
        // getImageResourceId must return a valid drawable id, or getDrawable throws
        // Resources.NotFoundException.
        holder.icons.setImageDrawable(view.getResources().getDrawable(drawerItem.getImageResourceId()));
        return view;
    }
}
