/*
 * List adapter for the items of one shopping plan; each row shows the goods name, quantity, a note
 * line, a marker icon and a delete-mode look. It keeps its own list and count, copied from the
 * constructor's list, and getCount and getView read only these. Callers change rows through
 * setIsDelete, removeData and addData. The last two keep count equal to the list size and trigger
 * a redraw.
 */
package com.albetra.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.albetra.R;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.view.ClearTextView;

import java.util.ArrayList;
import java.util.List;

public class FMShoppingPlanDetailAdapter extends ArrayAdapter<FMShoppingPlanDetailEntity>{

	private Activity activity ;
	private List<FMShoppingPlanDetailEntity> list;
	private int count;
	
	public FMShoppingPlanDetailAdapter(Activity activity,List<FMShoppingPlanDetailEntity> objects){
		super(activity, 0, objects);
		this.activity = activity;
		// The list is a new ArrayList, but the entities in it are the same objects as in the
		// caller's list.
		list = new ArrayList<FMShoppingPlanDetailEntity>();
		list.addAll(objects);
		count = objects.size();
	}
	
	/**
	 * Changes only the entity's flag and does not redraw; the caller must notify for the row to
	 * update.
	 */
	public void setIsDelete(int position,int isDelete){
		list.get(position).setIsDelete(isDelete);
	}
	
	public void removeData(int position){
		list.remove(position);
		count --;
		notifyDataSetChanged();
	}
	
	public void addData(FMShoppingPlanDetailEntity entity){
		// New items go to the top, so existing positions shift down by one.
		list.add(0, entity);
		count ++;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return count;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final FMShoppingPlanDetailEntity entity = list.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(activity).inflate(R.layout.shopping_plan_detail_item, null);
		}
	
		View main = convertView.findViewById(R.id.main);
		ClearTextView name = (ClearTextView) convertView.findViewById(R.id.name);
		
		ClearTextView number = (ClearTextView) convertView.findViewById(R.id.number);
		
		ClearTextView note = (ClearTextView) convertView.findViewById(R.id.note);
	
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.topLayout);
		// Goods with an id get the promotion icon if they have promotion text, else the
		// price-compare icon; promotion text alone also gives the promotion icon; otherwise the
		// icon stays INVISIBLE so the row layout keeps its space.
		if (!TextUtils.isEmpty(entity.getGoodsId())){//比价商品
			icon.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(entity.getPromotionContent())) {
				icon.setImageResource(R.drawable.pro_icon);
			}
			else {
				icon.setImageResource(R.drawable.parity_icon);
			}
		}
		else if(!TextUtils.isEmpty(entity.getPromotionContent())){
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.pro_icon);
		}
		else
		{
			icon.setVisibility(View.INVISIBLE);
		}
		name.setText(entity.getGoodsName());
		
		number.setText("x"+entity.getNumber());
		
		// The note shows the remark if any, else the price after its label, else a default note
		// text.
		if(TextUtils.isEmpty(entity.getRemark())){
			if(TextUtils.isEmpty(entity.getPrice())){
				note.setText(activity.getString(R.string.FMShoppingPlanDetailActivity_note));
			
			} else {
				note.setText(activity.getString(R.string.FMShoppingPlanDetailActivity_price)+entity.getPrice());
		
			}
		}else {
			note.setText(activity.getString(R.string.FMShoppingPlanDetailActivity_point)+entity.getRemark());
		}
		
		
		if(position == (count - 1)){
		}
		
		// isDelete 0 turns off the delete control on all three text views and uses the first
		// background; any other value turns it on and uses the second.
		if(entity.getIsDelete() == 0){
			name.setDeleteEnable(false);
			number.setDeleteEnable(false);
			note.setDeleteEnable(false);
			main.setBackgroundColor(0xFFFBF9E4);	
		}else{
			name.setDeleteEnable(true);
			number.setDeleteEnable(true);
			note.setDeleteEnable(true);
			main.setBackgroundColor(0xFF7FD149);
		}
		
		return convertView;
	}

	
}
