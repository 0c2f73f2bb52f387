package com.evberel;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Opens a task row's detail screen with the ad's fields (and the whole ad as "ad_map", and the
 * page), keeps the row highlighted until the screen resumes, and has the list reloaded then
 * (pendingRefresh). The footer is no task.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
    private static final String[] FIELDS = {"icon", "name", "all_down_count", "size", "description", "tasks",
            "money", "number", "cate", "tips", "thumbnail", "ad_video"};
    private final MkynjoNativeActivity activity;

    ItemClickListener(MkynjoNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof Map)) {
            return;
        }
        Map ad = (Map) item;
        int page = parent == activity.listView ? 0 : 1;
        activity.selectedPage = page;
        activity.highlightView = view;
        view.setBackgroundColor(Color.LTGRAY);
        activity.pendingRefresh = true;
        Intent intent = new Intent(activity, MkynjoNativeDetailActivity.class);
        for (String field : FIELDS) {
            Object value = ad.get(field);
            intent.putExtra(field, value == null ? "" : value.toString());
        }
        intent.putExtra("ad_map", new JSONObject(ad).toString());
        intent.putExtra("page", page);
        activity.startActivity(intent);
    }
}
