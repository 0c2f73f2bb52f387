/*
 * Fills a list with shop comments, one shop_comment_info row per entity, showing the poster, date
 * and text. The source line is prefixed with the come_from string and hidden when empty, and the
 * star rating is hidden when the grade is 0. Rows are recycled, so each call sets visibility on
 * both branches to undo whatever a previous item left.
 */
package com.albetra.parity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShopCommentListInfoEntity;

import java.util.List;

public class FMShopCommentAdapter extends ArrayAdapter<FMShopCommentListInfoEntity> {

    private Activity activity;
    private int screenWidth = FmTmApplication.getInstance().getScreenWidth();

    public FMShopCommentAdapter(Activity activity, List<FMShopCommentListInfoEntity> items) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(activity, 0, items);

        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FMShopCommentListInfoEntity item = getItem(position);
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.shop_comment_info, null);
        }

        TextView name = (TextView)view.findViewById(R.id.name);
        TextView date = (TextView)view.findViewById(R.id.date);
        TextView detail = (TextView)view.findViewById(R.id.detail);
        TextView from = (TextView)view.findViewById(R.id.from);
        RatingBar star = (RatingBar)view.findViewById(R.id.star);

        name.setText(item.getPostBy());
        date.setText(item.getDate());
        detail.setText(item.getDetail());

        String fromStr = item.getFrom();

        if (TextUtils.isEmpty(fromStr)) {
            from.setVisibility(View.GONE);
        } else {
            from.setVisibility(View.VISIBLE);
            from.setText(activity.getString(R.string.come_from) + fromStr);
        }

        float starVal= item.getGrade();

        // A grade of exactly 0 shows no rating; any other value, such as 3.5, is set on the bar
        // unchanged.
        if (starVal == 0) {
        	star.setVisibility(View.GONE);
        } else {
        	star.setVisibility(View.VISIBLE);
        	star.setRating(starVal);
        }
        
        return view;
    }

}
