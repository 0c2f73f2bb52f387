package com.evberel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The rows of one page of the task screen (page 0 tasks, 1 deep tasks), built by the screen's
 * createItemView: an ad's icon and name, its category and size, its tip, and what it pays (number,
 * then money, the unit).
 */
class TaskListAdapter extends BaseAdapter {
    private final Context context;
    private final List items;
    private final MkynjoNativeActivity host;
    final int page;

    TaskListAdapter(Context context, List items, MkynjoNativeActivity host, int page) {
        this.context = context;
        this.items = items;
        this.host = host;
        this.page = page;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : host.createItemView(context);
        Map ad = (Map) items.get(position);
        text(row, 625359, ad.get("name"));
        text(row, 625364, ad.get("cate"));
        text(row, 625365, ad.get("size"));
        text(row, 625366, ad.get("tips"));
        text(row, 625368, ad.get("number"));
        text(row, 625369, ad.get("money"));
        ImageView icon = (ImageView) row.findViewById(625358);
        icon.setImageBitmap(null);
        Object url = ad.get("icon");
        if (url != null) {
            ImageLoader.getInstance().displayImage(url.toString(), icon);
        }
        return row;
    }

    private static void text(View row, int id, Object value) {
        ((TextView) row.findViewById(id)).setText(value == null ? "" : value.toString());
    }
}
