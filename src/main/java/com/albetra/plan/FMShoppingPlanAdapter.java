/*
 * Binds each shopping plan to a list row and handles edits made inside the row: renaming the plan
 * inline, switching its reminder alarm on or off, opening its preview and opening its detail
 * screen. getView fills the row from the entity. While doing so it compares the stored "yyyy-MM-dd
 * HH:mm" date with the current time, then arms or cancels the plan's AlarmManager broadcast
 * according to its timer flag. Edits go through FMShoppingPlanManager, whose plan list is read
 * with the same position as this adapter. The in-memory plan is changed only after updatePlan
 * reports success.
 */
package com.albetra.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.view.FMToast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FMShoppingPlanAdapter extends ArrayAdapter<FMShoppingPlanEntity>{
	
	/**
	 * Used as the Context for inflating rows, building intents, showing toasts and starting
	 * activities.
	 */
	private Activity activity;
	private AlarmManager alarmManager;
	/**
	 * Screen density, read once per adapter, so sizes written as dp (9, 45, 23.33, …) become
	 * pixels by multiplying.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	/**
	 * Set by the name field's focus listener to the last row name that gained focus; public and
	 * never read in this file.
	 */
	public View focusedNameView;
	public int focusedPosition;
	
	public FMShoppingPlanAdapter(Activity activity,List<FMShoppingPlanEntity> objects){
		super(activity,0,objects);
		this.activity = activity;
		this.alarmManager = (AlarmManager) this.activity.getSystemService(Context.ALARM_SERVICE);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view state set below must be set on both branches, or a
		// reused row keeps the previous plan's state.
		final FMShoppingPlanEntity entity = getItem(position);
		if(convertView == null){
			convertView = LayoutInflater.from(activity).inflate(R.layout.shopping_plan_list_item, null);
		}
		
		RelativeLayout main = (RelativeLayout) convertView.findViewById(R.id.main);
		main.setBackgroundResource(R.drawable.bg_planitem);
		TextView planName = (TextView) convertView.findViewById(R.id.planName);
		TextView detail = (TextView) convertView.findViewById(R.id.detail);
		RelativeLayout detailLayout = (RelativeLayout) convertView.findViewById(R.id.detailLayout);
		ImageView preview = (ImageView) convertView.findViewById(R.id.preview);
		RelativeLayout clock = (RelativeLayout) convertView.findViewById(R.id.clock);
		ImageView clockIcon = (ImageView) convertView.findViewById(R.id.clockIcon);
		
		planName.setText(entity.getPlanName());
		Paint paint = planName.getPaint();
		// Text width in pixels, used to size params that are never attached to planName.
		int width = (int)paint.measureText(entity.getPlanName());
		LayoutParams layoutParams = new LayoutParams(width,LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.setMargins((int)(9*density),0,0, (int)(2*density));
		
		planName.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					focusedNameView = v;
					focusedPosition = position;
				}
			}
		});
		// Fires when the keyboard action is pressed in the name field; an empty name is replaced
		// with a generated default before any checks.
		planName.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				String name = v.getText().toString();
				if(TextUtils.isEmpty(name)){
					name = FMShoppingPlanManager.getInstance().createDefaultPlanName();
					v.setText(name);
				}
				
				// Only a changed name is validated and saved; an unchanged one falls through to
				// just closing the keyboard.
				if(!name.equals(FMShoppingPlanManager.getInstance().getPlanList().get(position).getPlanName())){
				
					// A duplicate name is rejected only when there is more than one plan;
					// returning true keeps focus and the keyboard up for another try.
					if(FMShoppingPlanManager.getInstance().searchName(name) && FMShoppingPlanManager.getInstance().getPlanList().size() > 1){
						FMToast.makeText(v.getContext(), v.getResources().getString(R.string.FMEditPlanDetailNameActivity_name_exist), Toast.LENGTH_LONG).show();
						return true;
					}
					
					
					FMShoppingPlanEntity plan = FMShoppingPlanManager.getInstance().getPlanList().get(position);
					String oldName = plan.getPlanName();
					// The name is set before updatePlan so the stored copy carries it; on failure
					// it is put back, keeping memory in step with storage.
					plan.setPlanName(name);
					if(!FMShoppingPlanManager.getInstance().updatePlan(plan)){
						plan.setPlanName(oldName);
						
						FMToast.makeText(v.getContext(), v.getResources().getString(R.string.FMEditPlanDetailNameActivity_input_fail), Toast.LENGTH_LONG).show();
						
						return true;
					}else{
						FMShoppingPlanManager.getInstance().getPlanList().get(position).setPlanName(name) ;
					}
				}
				
				
				// Hides the soft keyboard and drops focus only after a successful or unchanged
				// name.
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				v.clearFocus();
				return true;
			}
		});
		
		// The listener captures the name and id as they are at bind time, so a later rename is not
		// seen until the row is rebound.
		preview.setOnClickListener(new previewListener(entity.getPlanName(),entity.getId()));
		// Without a detail text the preview button is hidden and the detail block sits 39dp from
		// the top; with one it sits at 44dp and has no background.
		if(android.text.TextUtils.isEmpty(entity.getDetail())){
			preview.setVisibility(View.GONE);
			detail.setText("");
			LayoutParams detailParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,(int)(45*density));
			detailParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			detailParams.setMargins(0, (int)(39*density), 0, 0);
			detailLayout.setLayoutParams(detailParams);
		}else{
			preview.setVisibility(View.VISIBLE);
			 // Line breaks are flattened to spaces so the detail shows as one line.
			 detail.setText(entity.getDetail().replace("\n", " "));
			 detailLayout.setBackgroundResource(0);
			LayoutParams detailParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,(int)(45*density));
			detailParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			detailParams.setMargins(0, (int)(44*density), 0, 0);
			detailLayout.setLayoutParams(detailParams);
		}
	 
		if(android.text.TextUtils.isEmpty(entity.getDate())){
			clockIcon.setBackgroundResource(R.drawable.closetimer);
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.clockIcon);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
		}else{
			String dateText =entity.getDate();
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm"); 
	        ParsePosition pos = new ParsePosition(0); 
	        Date planDate = formatter.parse(dateText, pos); 
	        
	        Date curDate = new Date(System.currentTimeMillis());
	        
	        // A date already in the past is cleared on the entity only; this path calls no
	        // updatePlan.
	        if(curDate.after(planDate)){
	        	
	        	entity.setDate(null);
	        	clockIcon.setBackgroundResource(R.drawable.closetimer);
	        	LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        	params.addRule(RelativeLayout.RIGHT_OF,R.id.clockIcon);
	        	params.addRule(RelativeLayout.CENTER_VERTICAL);
	        }else{
	        	
	  StringBuilder builder = new StringBuilder();
	  // For a 16-character "yyyy-MM-dd HH:mm" text, characters 5–6 are the month, 8–9 the day,
	  // 11–12 the hour and 14–15 the minute, joined as "MM.dd", a line break, then "HH:mm".
	  if(dateText.length() == 16){
	   String month = dateText.substring(5, 7);
	   String day = dateText.substring(8, 10);
	   String hour = dateText.substring(11, 13);
	   String minute = dateText.substring(14, 16);
	   builder.append(month).append(".").append(day).append("\n").append(hour).append(":").append(minute);
	  }
	  
	        	// Each bind re-arms or cancels the alarm, so scrolling the list keeps AlarmManager
	        	// in line with the flag.
	        	if(entity.getIstimerAvailable() == 1){
					Intent intent = new Intent(activity, AlarmReceiver.class);
					intent.putExtra("planName", entity.getPlanName());
					intent.putExtra("index", entity.getId());
					// The plan id is the request code, so each plan owns one PendingIntent;
					// FLAG_UPDATE_CURRENT refreshes the extras, and set() with the same
					// PendingIntent replaces any earlier alarm.
					PendingIntent	pendingIntent = PendingIntent.getBroadcast(activity, entity.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	        		alarmManager.set(AlarmManager.RTC_WAKEUP, planDate.getTime(),pendingIntent);
	        		
	        		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		params.addRule(RelativeLayout.CENTER_VERTICAL);
	        		
	        		params = new RelativeLayout.LayoutParams((int)(23.33*density),(int)(23.33*density));
	        		params.addRule(RelativeLayout.RIGHT_OF,R.id.date);
	        		params.addRule(RelativeLayout.CENTER_VERTICAL);
					clockIcon.setBackgroundResource(R.drawable.opentimer);
	        	}else{
	        		Intent intent = new Intent(activity, AlarmReceiver.class);
					intent.putExtra("planName", entity.getPlanName());
					intent.putExtra("index", entity.getId());
					// PendingIntent matching ignores extras, so this one, with the same id and
					// receiver, matches the armed alarm and cancel removes it.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, entity.getId(), intent, 0);
					
	        		alarmManager.cancel(pendingIntent);
	        		clockIcon.setBackgroundResource(R.drawable.closetimer);
	        		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        		params.addRule(RelativeLayout.RIGHT_OF,R.id.clockIcon);
	        		params.addRule(RelativeLayout.CENTER_VERTICAL);
	        	}
	        }
		}
		
		// The clock area and the whole row share one listener class; the flag chooses timer
		// toggling or opening the detail screen.
		clock.setOnClickListener(new clickListener(true,position,entity));
		
		convertView.setOnClickListener(new clickListener(false,position,entity));
		
		return convertView;
	} 
	
	
	/**
	 * Handles taps on a row or its clock; entity and position are the ones captured when the row
	 * was bound.
	 */
	class clickListener implements OnClickListener{
		
		private boolean isClock;
		private int position;
		private PendingIntent pendingIntent;
		private FMShoppingPlanEntity entity;
		
		public clickListener(boolean isClock,int position,FMShoppingPlanEntity entity){
			this.entity = entity;
			this.isClock = isClock;
			this.position = position;
		}
		

		@Override
		public void onClick(View v) {
			// With no date set, the clock tap asks the plan screen, through its static handler
			// with what 4 and the row position, to pick a time; nothing is sent when the handler
			// is null.
			if(isClock){
				ImageView clockIcon = (ImageView) v.findViewById(R.id.clockIcon);
				if(android.text.TextUtils.isEmpty(entity.getDate())){
					
					Message msg = new Message();
					msg.arg1 = position;
					msg.what = 4;
					if(FMShoppingPlanActivity.mHandler!=null){
						FMShoppingPlanActivity.mHandler.sendMessage(msg);
					}
					
				}else{
					String dateText =entity.getDate();
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm"); 
			        ParsePosition pos = new ParsePosition(0); 
			        Date planDate = formatter.parse(dateText, pos);
			        
			        Date curDate = new Date(System.currentTimeMillis());
			        
			        if(dateText.length() == 16){
			         @SuppressWarnings("unused")
					String month = dateText.substring(5, 7);
			         @SuppressWarnings("unused")
					String day = dateText.substring(8, 10);
			         @SuppressWarnings("unused")
					String hour = dateText.substring(11, 13);
			         @SuppressWarnings("unused")
					String minute = dateText.substring(14, 16);
			        }
			        
			        // The toggled state is stored first; it changes in memory only when updatePlan returns
			        // true. A false result leaves the alarm, the flags and the icon untouched, and shows no toast.
			        if(entity.getIstimerAvailable() == 1){
			        	// Turning off stores a copy with flag 0 and no date; the alarm is then
			        	// cancelled with a matching PendingIntent and the date cleared in memory.
			        	if(FMShoppingPlanManager.getInstance().updatePlan(new FMShoppingPlanEntity(entity.getId(), entity.getPlanName(), 0, entity.getCreateDate(), null, entity.getDetail()))){
							Intent intent = new Intent(activity, AlarmReceiver.class);
							intent.putExtra("planName", entity.getPlanName());
							intent.putExtra("index", entity.getId());
							pendingIntent = PendingIntent.getBroadcast(activity, entity.getId(), intent, 0);
						
			        		alarmManager.cancel(pendingIntent);
			        		FMToast.makeText(activity, activity.getString(R.string.FMShoppingPlanAdapter_cancle_set), Toast.LENGTH_SHORT).show(); 
			        		entity.setIstimerAvailable(0);
			        		entity.setDate(null);
			        		FMShoppingPlanManager.getInstance().getPlanList().get(position).setIstimerAvailable(0);
			        		// The clicked view's tag tracks the state: "" when the timer is off,
			        		// "set" when it is on.
			        		v.setTag("");
			        		clockIcon.setBackgroundResource(R.drawable.closetimer);
			        		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			        		params.addRule(RelativeLayout.RIGHT_OF,R.id.clockIcon);
			        		params.addRule(RelativeLayout.CENTER_VERTICAL);
			        	}
			        }else{
			        	// Turning on stores a copy with flag 1 and the existing date, then arms a
			        	// wake-up alarm at that time.
			        	if(FMShoppingPlanManager.getInstance().updatePlan(new FMShoppingPlanEntity(entity.getId(), entity.getPlanName(), 1, entity.getCreateDate(), entity.getDate(), entity.getDetail()))){
			        	Intent intent = new Intent(activity, AlarmReceiver.class);
			        	
			         	intent.putExtra("planName", entity.getPlanName());
						intent.putExtra("index", entity.getId());
			        	pendingIntent = PendingIntent.getBroadcast(activity, entity.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			        	
						alarmManager.set(AlarmManager.RTC_WAKEUP, planDate.getTime(), pendingIntent);
						FMToast.makeText(activity, activity.getString(R.string.FMShoppingPlanAdapter_set_success), Toast.LENGTH_SHORT).show();
						entity.setIstimerAvailable(1);
						FMShoppingPlanManager.getInstance().getPlanList().get(position).setIstimerAvailable(1);
						v.setTag("set");
						LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.CENTER_VERTICAL);	
						
						clockIcon.setBackgroundResource(R.drawable.opentimer);
						
			        	}
			        }
				}
			
			}else{
				// Taps during a scroll are ignored; otherwise the detail screen gets the plan and
				// its list position.
				if(!FMShoppingPlanActivity.scrolling){
					Intent intent = new Intent(activity,FMShoppingPlanDetailActivity.class);
					intent.putExtra("parentData", entity);
					intent.putExtra("index", position);
					activity.startActivity(intent);
				}
			}
			
		}
		
	}
	
	
	/**
	 * Opens the preview screen for one plan, passing the tapped view's vertical screen position
	 * with the plan's name and id.
	 */
	class previewListener implements OnClickListener{
		
		private String name;
		private int id;

		public previewListener(String name,int id){
			this.name = name;
			this.id = id;
		}
	
		@Override
		public void onClick(View v) {
			
			int[] location = new int[2];
			
			v.getLocationOnScreen(location);
			int yLocation = 0;
			
			
			// getLocationOnScreen fills x then y; index 1 is the top edge of the tapped view in
			// screen pixels.
			if(location.length == 2){
				yLocation = location[1];
				
			}
			Intent  intent = new Intent(activity,FMPlanPreviewActivity.class);
			
			// "y" is the row's height on screen, where the preview opens; the name goes under
			// "planName".
			intent.putExtra("y", yLocation);
			intent.putExtra("planName", name);
			intent.putExtra("id", id);
			
			activity.startActivity(intent);
			
		}
		
	}
}
