/*
 * Shows an edit form for one shopping-plan item and saves the edited name, note and quantity when
 * the dialog is flung away or closed with the back key. The constructor fills the fields and
 * chooses which of the search, compare-price and promotion links to show. onCreate builds the
 * slide animations and a fling detector, and onStart plays the slide-in. Saving happens only at
 * the end of the slide-out: it writes through FMShoppingPlanManager, sends a message to the detail
 * screen's handler and dismisses.
 */
package com.albetra.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.R;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.home.SearchResultActivity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.promotion.AusleseActivity;
import com.albetra.view.FMToast;

public class FMShoppingPlanEditDialog extends Dialog implements android.view.View.OnClickListener{
	private Activity activity;
	private FMShoppingPlanDetailEntity data; 
	private EditText goodsName;
	private EditText note;
	private EditText number;
	/**
	 * Quantity mirrored from the number field; the watcher sets it to 0 while the field is empty,
	 * and the buttons keep it between 1 and 9999.
	 */
	private int count;
	/**
	 * Position of the item in the manager's cached detail list, used for the cache update and sent
	 * as arg1 of the save message.
	 */
	private int index;
	/**
	 * Goods name as it was when the dialog opened; the search link sends this, not the edited
	 * text.
	 */
	private String goodsNameText;
	private String priceStr = "";
	private GestureDetector gestureDetector;
	private View contentView;
	private Animation inAnimation;
	private Animation outAnimation;

	public FMShoppingPlanEditDialog(Activity activity,int index,String titleName,FMShoppingPlanDetailEntity data) {
		super(activity,R.style.CustomDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_plan_edit);
		
		this.activity = activity;
		this.data = data;
		this.index = index;
		this.goodsNameText = data.getGoodsName();
		
		LinearLayout search = (LinearLayout)findViewById(R.id.search);
		LinearLayout comparePrice = (LinearLayout)findViewById(R.id.comparePrice);
		LinearLayout sale = (LinearLayout)findViewById(R.id.sale);
		View reduction = findViewById(R.id.reduction);
		View add = findViewById(R.id.add);
		TextView title=(TextView)findViewById(R.id.title);
		search.setOnClickListener(this);
		comparePrice.setOnClickListener(this);
		sale.setOnClickListener(this);
		reduction.setOnClickListener(this);
		add.setOnClickListener(this);
		
		goodsName = (EditText)findViewById(R.id.goodsName);
		note = (EditText)findViewById(R.id.note);
		number = (EditText)findViewById(R.id.number);
		
		
		goodsName.setText(data.getGoodsName());
		goodsName.setSelection(data.getGoodsName().length());
		note.setText(data.getRemark());
		number.setText(data.getNumber());
		
		// The item's number must be a decimal integer string, or parseInt throws here.
		count =  Integer.parseInt(data.getNumber());
		
		number.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = number.getText().toString();
				if(TextUtils.isEmpty(text)){
					// With count at 0, a plus tap and a minus tap both give 1.
					count = 0;
				}else if(text.equals("0")){
					FMToast.makeText(FMShoppingPlanEditDialog.this.activity, FMShoppingPlanEditDialog.this.activity.getString(R.string.FMShoppingPlanEditDialog_beyond), Toast.LENGTH_SHORT).show();
					count = 1;
					number.setText(""+count);
					number.setSelection(1);
				}else{
					int typed = Integer.parseInt(text);
					if(typed>9999){
						number.setText(""+count);
						number.setSelection(4);
						FMToast.makeText(FMShoppingPlanEditDialog.this.activity, FMShoppingPlanEditDialog.this.activity.getString(R.string.FMShoppingPlanEditDialog_exceed), Toast.LENGTH_SHORT).show();
					}else{
						count = typed;
					}
				}
			}
		});
		
		// A goods id shows compare-price, plus the promotion link when promotion content exists;
		// without one, promotion content alone shows the promotion link, and with neither the
		// search link is shown.
		if (!TextUtils.isEmpty(data.getGoodsId())) {
			comparePrice.setVisibility(View.VISIBLE);
			
			if (!TextUtils.isEmpty(data.getPromotionContent())) {
				sale.setVisibility(View.VISIBLE);
			}
		} else if (!TextUtils.isEmpty(data.getPromotionContent())) {
			sale.setVisibility(View.VISIBLE);
		} else {
			search.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both animations play on this view, so it must be set before onStart runs.
		contentView = this.findViewById(android.R.id.content);

		inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.plan_list_in);
		outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.plan_list_out);
		outAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				String name = goodsName.getText().toString();
				if(TextUtils.isEmpty(name)){
					FMToast.makeText(FMShoppingPlanEditDialog.this.activity, activity.getString(R.string.FMShoppingPlanEditDialog_please_input_goodsname), Toast.LENGTH_SHORT).show();
				}else{
					String remark = note.getText().toString();
					String numberText = number.getText().toString();
					if(TextUtils.isEmpty(numberText)){
						numberText = "1";
					}
					
					data.setGoodsName(name);
					data.setRemark(remark);
					data.setNumber(numberText);
					//数据库操作
					FMShoppingPlanManager.getInstance().updatePlanDetail(index, data);
					FMShoppingPlanManager.getInstance().updatePlanDetail(data);
					// The message carries what 4, the item index and the entity; it is sent only
					// while the detail screen's static handler is set.
					Message msg = new Message();
					msg.arg1 = index;
					msg.obj = data;
					msg.what = 4;
					if(FMShoppingPlanDetailActivity.mHandler != null)
						FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
					FMShoppingPlanEditDialog.this.dismiss();
				}
			}
		});
		
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			
			
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling in any direction starts the slide-out and so the save.
				contentView.startAnimation(outAnimation);
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		contentView.startAnimation(inAnimation);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			contentView.startAnimation(outAnimation);
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch reaches the detector before normal dispatch, so flings over child views are
		// still seen.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.search:
			// Each link case dismisses without saving before opening the next screen.
			this.dismiss();
			Intent searchIntent = new Intent(activity,SearchResultActivity.class);
			searchIntent.putExtra("text", goodsNameText);
			activity.startActivity(searchIntent);
			break;
		case R.id.reduction:
			// Floors at 1; setting the text re-enters the watcher, which stores the same value in
			// count.
			count -- ;
			if (count <= 1) {
				count = 1;
			}
			
			number.setText(""+count);
			break;
		case R.id.add:
			count ++;
			if(count>9999){
				count = 9999;
				FMToast.makeText(this.activity, activity.getString(R.string.FMShoppingPlanEditDialog_exceed), Toast.LENGTH_SHORT).show();
			}
			number.setText(""+count);
			break;
		case R.id.comparePrice:
			this.dismiss();
			Intent intent = new Intent(activity, FMComparePriceActivity.class);
			intent.putExtra("goodsId", data.getGoodsId());
			activity.startActivity(intent);
			break;
		case R.id.sale:
			this.dismiss();
			Intent relatedSale = new Intent(activity,AusleseActivity.class);
			// Promotion content must be a decimal integer string to be sent as the promotion id.
			relatedSale.putExtra("pmainid", Integer.valueOf(data.getPromotionContent()));
			activity.startActivity(relatedSale);
			break;
		default:
			break;
		}
	}
	
}
