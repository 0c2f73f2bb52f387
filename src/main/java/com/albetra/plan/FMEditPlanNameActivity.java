/*
 * Names a new shopping plan that arrives as a serialized entity, which first receives a default
 * name from FMShoppingPlanManager. A text watcher keeps the entity's name in step with the field:
 * it caps input at 20 characters, falls back to a fresh default when the field is cleared, and
 * sends each accepted name as message 2 to FMShoppingPlanActivity's static handler. Hiding the
 * keyboard commits the name, and so does Back on low-density screens. An empty field is refilled
 * from the entity. A name already found by searchName brings the keyboard back with a toast.
 * Otherwise the entity is inserted, message 3 is sent, and element 0 of the manager's plan list is
 * renamed before the activity exits.
 */
package com.albetra.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.view.FMToast;
import com.albetra.view.KeyboardLayout;
import com.albetra.view.KeyboardLayout.onKybdsChangeListener;

public class FMEditPlanNameActivity extends Activity {

	private EditText edit;
	private FMShoppingPlanEntity data;
    private CharSequence temp;
	/**
	 * Read once when the instance is created; onKeyDown compares it with 1.0, and the margin
	 * arithmetic scales by it.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	private float screenHeight =FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_plan_name);
		FmTmApplication.getInstance().addActivity(FMEditPlanNameActivity.this);
		
		Intent intent = this.getIntent();
		data = (FMShoppingPlanEntity) intent.getSerializableExtra("data");
		// This default is what refills an empty field when the edit is committed.
		data.setPlanName(FMShoppingPlanManager.getInstance()
				.createDefaultPlanName());
		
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
					String name = edit.getText().toString();
					if (TextUtils.isEmpty(name)) {
						// setText runs the watcher, which stores this same text back into data and
						// sends message 2. The re-read name therefore equals data's name, and the
						// second empty check catches only an empty name in data.
						edit.setText(data.getPlanName());
					}
					name = edit.getText().toString();
					if (TextUtils.isEmpty(name)) {
						FMToast.makeText(
								FMEditPlanNameActivity.this,
								getString(R.string.FMEditPlanDetailNameActivity_name_empty),
								Toast.LENGTH_SHORT).show();
						edit.postDelayed(new Runnable() {
							public void run() {
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

								imm.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}, 400);
						return;
					}
					// 在数据库中查找有没相同的名字
					if (FMShoppingPlanManager.getInstance().searchName(name)) {
						// The keyboard has just been hidden, so toggling it after 400 ms brings it
						// back for another try.
						FMToast.makeText(
								FMEditPlanNameActivity.this,
								getString(R.string.FMEditPlanNameActivity_edit),
								Toast.LENGTH_SHORT).show();
						edit.postDelayed(new Runnable() {
							public void run() {
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

								imm.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}, 400);
						return;
					}

					// data is inserted, not name; the watcher keeps data's name equal to the field
					// text of 1 to 20 chars.
					if (FMShoppingPlanManager.getInstance().insertDBPlan(data)) {

						if(FMShoppingPlanActivity.mHandler!=null){
							Message msg = new Message();
							msg.what = 3;
							FMShoppingPlanActivity.mHandler.sendMessage(msg);
						}
						// The size check skips the rename when the manager's list is empty.
						if (FMShoppingPlanManager.getInstance().getPlanList()
								.size() > 0) {
							FMShoppingPlanManager.getInstance().getPlanList()
									.get(0).setPlanName(name);							
						}
						exit();
					} else {
						FMToast.makeText(
								FMEditPlanNameActivity.this,
								getString(R.string.FMEditPlanNameActivity_fail),
								Toast.LENGTH_SHORT).show();
						edit.postDelayed(new Runnable() {
							public void run() {
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}, 400);
					}
					
					// After a failed insert the activity stays open with the keyboard toggled
					// back.
					break;
				default:
					break;
				}	
			}});

		edit = (EditText) findViewById(R.id.planName);
		Paint paint = edit.getPaint();
		int textWidth = (int) paint.measureText(data.getPlanName());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins((int) (9 * density), 0,
				0, (int) (2 * density));
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);// 设置行有完成按钮
		// post waits for the view to be attached, and the further 400 ms delay passes before
		// showSoftInput is called.
		edit.post(new Runnable() {
			public void run() {
				edit.postDelayed(new Runnable() {
					public void run() {
					InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.showSoftInput(edit, 0);
				
					}
				}, 400);
			}
		});
		edit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Any exception in the watcher is caught and dropped, leaving data's name at its
				// last stored value.
				try{
				String text = edit.getText().toString();
				if (!TextUtils.isEmpty(text)) {
					// Example: pasting 25 characters calls setText with the first 20. That
					// re-enters this method, and the nested call stores those 20 and sends message
					// 2. The outer call then shows the limit toast, puts the cursor at 20 and
					// returns.
					if (text.length()>20){
						text = text.substring(0, 20);
						edit.setText(text);
						Paint paint = edit.getPaint();
						int textWidth = (int) paint.measureText(text);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.setMargins((int) (9 * density), 0,
								0, (int) (2 * density));
						FMToast.makeText(
								FMEditPlanNameActivity.this,
								getString(R.string.FMEditPlanDetailNameActivity_name_limit),
								Toast.LENGTH_SHORT).show();
						edit.setSelection(20);
						return;
					}
					data.setPlanName(text);
					Message msg = new Message();
					msg.obj = text;
					msg.what = 2;
					if(FMShoppingPlanActivity.mHandler!=null){
						FMShoppingPlanActivity.mHandler.sendMessage(msg);
					}
					Paint paint = edit.getPaint();	
					int textWidth = (int) paint.measureText(text);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.setMargins((int) (9 * density), 0,0, (int) (2 * density));
				    
				}
				else{
					// A cleared field gets a fresh default name in data and sends no message 2, so
					// FMShoppingPlanActivity keeps the last non-empty text.
					data.setPlanName(FMShoppingPlanManager.getInstance()
							.createDefaultPlanName());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.setMargins((int) (9 * density), 0, 0,
							(int) (2 * density));
				}
				}catch(Exception e){
					
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;

			}

		});
		edit.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_NULL comes with an Enter key event, not with the Done action set above.
				// Returning false leaves Done and other actions to TextView's default handling.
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

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the field has focus, the first touch anywhere is consumed: it hides the keyboard
		// and clears focus, and no view receives it. Later touches are dispatched normally.
		if (edit.hasFocus()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(edit.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			edit.clearFocus();
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
	/**
	 * Follows the same order as the keyboard-hidden branch: refill, empty check, duplicate check,
	 * insert. On success it also shows the long ime_tip toast, and it renames element 0 of the
	 * list without checking the list's size.
	 */
	private void save(){
		String name = edit.getText().toString();
		if (TextUtils.isEmpty(name)) {
			edit.setText(data.getPlanName());
		}
		name = edit.getText().toString();
		if (TextUtils.isEmpty(name)) {
			FMToast.makeText(
					FMEditPlanNameActivity.this,
					getString(R.string.FMEditPlanDetailNameActivity_name_empty),
					Toast.LENGTH_SHORT).show();
			edit.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 400);
			return;
		}
		// 在数据库中查找有没相同的名字
		if (FMShoppingPlanManager.getInstance().searchName(name)) {
			FMToast.makeText(
					FMEditPlanNameActivity.this,
					getString(R.string.FMEditPlanNameActivity_edit),
					Toast.LENGTH_SHORT).show();
			edit.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 400);
			return;
		}

		if (FMShoppingPlanManager.getInstance().insertDBPlan(data)) {
			FMToast.makeText(FMEditPlanNameActivity.this, getString(R.string.ime_tip),
					Toast.LENGTH_LONG).show();

			
			Message msg = new Message();
			msg.what = 3;
			if(FMShoppingPlanActivity.mHandler!=null){
				FMShoppingPlanActivity.mHandler.sendMessage(msg);
			}
			FMShoppingPlanManager.getInstance().getPlanList()
					.get(0).setPlanName(name);
			exit();
		} else {
			FMToast.makeText(
					FMEditPlanNameActivity.this,
					getString(R.string.FMEditPlanNameActivity_fail),
					Toast.LENGTH_SHORT).show();
			edit.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 400);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. At density 0.75 save() runs and may keep the screen open on an
		// empty or duplicate name; at 1.0 or above the activity exits without inserting.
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
		FmTmApplication.getInstance().exit(FMEditPlanNameActivity.this);
		// Zero animation resources turn off the window transition for the close.
		overridePendingTransition(0, 0);
	}
}
