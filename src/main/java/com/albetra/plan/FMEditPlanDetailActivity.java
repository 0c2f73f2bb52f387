/*
 * Edits the goods name of one shopping-plan detail entity that arrives serialized in the intent.
 * Every text change is written into that entity and sent as message 3 to
 * FMShoppingPlanDetailActivity's static handler, so the list follows the typing. Hiding the soft
 * keyboard commits the edit. An empty name sends messages 5 and 7, shows a cancel toast and exits.
 * Otherwise the entity is inserted through FMShoppingPlanManager and the activity exits with
 * RESULT_OK. Back saves only on screens with density below 1.0.
 */
package com.albetra.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.view.FMToast;
import com.albetra.view.KeyboardLayout;
import com.albetra.view.KeyboardLayout.onKybdsChangeListener;

public class FMEditPlanDetailActivity extends Activity {

	private String date;
	private String planName;
	private FMShoppingPlanDetailEntity data;
	private EditText goodsName;
	/**
	 * Display density from the app-wide metrics, read once when the instance is created; onKeyDown
	 * compares it with 1.0.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	private float screenHeight =FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_plan_detail);
		FmTmApplication.getInstance().addActivity(FMEditPlanDetailActivity.this);
		Intent intent = this.getIntent();
		planName = intent.getStringExtra("planName");
		date = intent.getStringExtra("date");
		data = (FMShoppingPlanDetailEntity) intent
				.getSerializableExtra("data");
		ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
		// Returning true consumes every touch, so the scroll view never scrolls under the finger.
		scroll.setOnTouchListener(new OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {        		
        		return true;
        	}  	
        });
		KeyboardLayout  mainView=(KeyboardLayout)findViewById(R.id.keyboardLayout);
		mainView.setOnkbdStateListener(new onKybdsChangeListener(){
			@Override
			public void onKeyBoardStateChange(int state) {
				switch (state){
				// keyboard hidden
				case KeyboardLayout.KEYBOARD_STATE_HIDE:
					String content=goodsName.getText().toString();
					// An empty field sends message 5 first and then message 7 before leaving.
					if(TextUtils.isEmpty(content)){
						Message msg = new Message();
						msg.what = 5;
						if(FMShoppingPlanDetailActivity.mHandler!=null){
							FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
						}
						
						Message tipMsg = new Message();
						tipMsg.what = 7;
						if(FMShoppingPlanDetailActivity.mHandler!=null){
							FMShoppingPlanDetailActivity.mHandler.sendMessage(tipMsg);
						}
						
						FMToast.makeText(FMEditPlanDetailActivity.this,
								getString(R.string.FMEditPlanDetailActivity_cancle),
								Toast.LENGTH_SHORT).show();
						exit();
					}else{
					// data already carries the edited name, because the text watcher copies each
					// change into it.
					if(FMShoppingPlanManager.getInstance().insertDBPlanDetail(data)){
						// On a failed insert the activity stays open with only a toast.
						setResult(RESULT_OK);
						exit();
					}else{
						FMToast.makeText(FMEditPlanDetailActivity.this,
								getString(R.string.FMEditPlanDetailActivity_fail),
								Toast.LENGTH_SHORT).show();
					}
				}
				}	
			}});
		findViewById(R.id.name).setVisibility(View.GONE);
		goodsName = (EditText) findViewById(R.id.goodsName);
		goodsName.setVisibility(View.VISIBLE);
		// The text is set before the watcher is attached, so the initial value sends no message 3.
		goodsName.setText(data.getGoodsName());
		goodsName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// post waits for the view to be attached to its window, and the extra 400 ms delay gives
		// it time before showSoftInput is called.
		goodsName.post(new Runnable() {
			public void run() {
				goodsName.postDelayed(new Runnable() {
					public void run() {
					InputMethodManager imm = (InputMethodManager) goodsName.getContext(). getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.showSoftInput(goodsName, 0);
				
					}
				}, 400);
			}
		});
		goodsName.addTextChangedListener(new TextWatcher() {

			// Runs on every change, including a cleared field, so an empty string can be stored in
			// data and sent with message 3.
			public void afterTextChanged(Editable s) {
				String name = goodsName.getText().toString();
					data.setGoodsName(name);
					Message msg = new Message();
					msg.obj = name;
					msg.what = 3;
					if(FMShoppingPlanDetailActivity.mHandler!=null){
						FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
					}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {


			}

			
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {


			}

		});
		goodsName.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_NULL comes with an Enter key event, not with the Done action. Returning
				// false leaves Done and other actions to TextView's default handling.
				if (actionId == EditorInfo.IME_NULL) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Reached only from Back on low-density screens. Unlike the keyboard path, an empty name sends
	 * only message 5 and shows no toast. A non-empty name sends message 7 before the insert,
	 * whether or not the insert succeeds.
	 */
	private void save(){
		String name = goodsName.getText().toString();
		if(TextUtils.isEmpty(name)){			
			Message msg = new Message();
			msg.what = 5;
			if(FMShoppingPlanDetailActivity.mHandler!=null){
				FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
			}
			exit();
		}else{
			Message msg = new Message();
			msg.what = 7;
			if(FMShoppingPlanDetailActivity.mHandler!=null){
				FMShoppingPlanDetailActivity.mHandler.sendMessage(msg);
			}
		if(FMShoppingPlanManager.getInstance().insertDBPlanDetail(data)){
			FMToast.makeText(FMEditPlanDetailActivity.this, getString(R.string.ime_tip),
					Toast.LENGTH_LONG).show();
			exit();
		}else{
			FMToast.makeText(FMEditPlanDetailActivity.this,
					getString(R.string.FMEditPlanDetailActivity_fail),
					Toast.LENGTH_SHORT).show();
		}
	    }
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		// Back is always consumed. At density 0.75 it calls save(); at 1.0 or above it exits
		// without inserting, leaving the commit to the keyboard-hidden path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
             if(density<1.0){
            save();
             } 
            else
            {
            	exit();
            }
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void exit() {
		FmTmApplication.getInstance().exit(FMEditPlanDetailActivity.this);
		// Zero animation resources turn off the window transition for the close.
		overridePendingTransition(0, 0);
	}
}
