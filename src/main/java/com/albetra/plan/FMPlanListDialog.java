/*
 * Lets the user add one goods item, passed in through intent extras, to a shopping plan: either an
 * existing plan picked from a list, or a new plan named on the spot. The plan list and every
 * insert go through the FMShoppingPlanManager singleton. Each new plan or detail is placed at
 * index 0 in memory, then written to the database, and dropped from memory again if that write
 * fails. The editingName flag switches the screen between list mode and name entry mode. The
 * create link, the Back key, the save button and the keyboard-hide callback each flip the same set
 * of views so the two modes stay consistent.
 */
package com.albetra.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.view.FMToast;
import com.albetra.view.KeyboardLayout;

import java.util.ArrayList;
import java.util.List;

public class FMPlanListDialog extends Activity implements OnClickListener{

	private KeyboardLayout mainView;// 主Layout
	private ListView list;
	private List<String> data;
	/**
	 * Screen density scale, used to turn dp sizes into pixels for the list rows; for example, 4 dp
	 * of padding at density 2.0 gives 8 px.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	private Adapter adapter;
	private View save;
	private Button back;
	private EditText edit;
	/**
	 * Goods values read once from the intent in onCreate and copied into every detail entity this
	 * screen creates.
	 */
	private String goodsId,goodsName,remark,promotionContent;
	private LinearLayout editLayout;
	private boolean editingName  = false;
	private boolean exit = false;
	/**
	 * Holds the name as the text watcher last capped it at 20 characters.
	 */
	private String maxName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plan_list_dialog);

		Intent intent = getIntent();
		goodsId = intent.getStringExtra("goodsId");
		goodsName = intent.getStringExtra("goodsName");
		remark = intent.getStringExtra("remark");
		// The extra is read as an int and turned into text, so a missing promotionContent becomes
		// the string "0".
		promotionContent = String.valueOf(intent.getIntExtra("promotionContent", 0));

		mainView = (KeyboardLayout) findViewById(R.id.keyboardLayout);
		mainView.setOnClickListener(this);
		// When the soft keyboard hides, the screen falls back to list mode, the same state Back
		// restores, and also shows the root layout's first child again.
		mainView.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
			public void onKeyBoardStateChange(int state) {
				switch (state) {
				// 键盘隐藏
				case KeyboardLayout.KEYBOARD_STATE_HIDE:
					editingName = false;
					exit = true;
					save.setVisibility(View.GONE);
					edit.setVisibility(View.GONE);
					editLayout.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					back.setVisibility(View.VISIBLE);
					mainView.getChildAt(0).setVisibility(View.VISIBLE);
					break;
				}
			}
		});

		// initData fills data before the adapter is built, so the list shows plan names on its
		// first draw.
		data = new ArrayList<String>();
		initData();

		edit = (EditText) findViewById(R.id.edit);
		editLayout = (LinearLayout) findViewById(R.id.editLayout);

		edit.addTextChangedListener(new TextWatcher() {  

			@Override  
			public void afterTextChanged(Editable s) {  
				String name = edit.getText().toString();//获取文本框输入内容

				// Caps the name at 20 characters. Text of exactly 20 is kept in maxName, and
				// longer text is cut to its first 20 characters with the cursor at the end. setText runs
				// this watcher again, but maxName is at most 20 long, so it stops there.
				if(!TextUtils.isEmpty(name)){
					if(name.length() == 20){
						maxName = name;
					}
					if(name.length() > 20){
						maxName = name.substring(0, 20);
						edit.setText(maxName);
						edit.setSelection(maxName.length());
						FMToast.makeText(FMPlanListDialog.this, getString(R.string.FMEditPlanDetailNameActivity_name_limit), 0).show();
					}
				}

			}
			@Override  
			public void beforeTextChanged(CharSequence s, int start, int count,  
					int after) {  
			}  
			@Override  
			public void onTextChanged(CharSequence s, int start, int before,  
					int count) {  
			}  
		});
		
		//保存
		save = findViewById(R.id.save);
		save.setOnClickListener(this);
		save.setVisibility(View.GONE);
		//返回
		back = (Button) findViewById(R.id.exit);
		back.setOnClickListener(this);
		
		list = (ListView) findViewById(R.id.list);
		// The adapter is backed by the data list itself, so the rows it shows are whatever
		// initData put there.
		adapter = new Adapter(getApplicationContext(), data);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// With no plans the list holds only the new-plan prompt, and tapping it does
				// nothing. Otherwise row positions equal plan list indices, because initData
				// copies the plans in order.
				if(FMShoppingPlanManager.getInstance().getPlanList().size() != 0){
					final FMShoppingPlanEntity plan = FMShoppingPlanManager.getInstance().getPlanList().get(position);

					// Detail entity that ties this goods item to the tapped plan's id; the goods
					// values come from the intent.
					FMShoppingPlanDetailEntity planDetail = new FMShoppingPlanDetailEntity(0,
							plan.getId(), 
							goodsName,
							"", 
							"1", 
							remark,
							goodsId,
							promotionContent, 0);
					//在单例中插入到第一条
					FMShoppingPlanManager.getInstance().insertPlanDetail(planDetail);
					//插入数据库
					if(!FMShoppingPlanManager.getInstance().insertDBPlanDetail(planDetail)){
						// insertPlanDetail put planDetail at index 0, so when the database insert fails
						// that entry is removed to keep memory and database alike.
						FMShoppingPlanManager.getInstance().removePlanDetail(0);
					}else{
						// Rebuilds the plan's summary from the database. The loop keeps only i up
						// to 3, which is the first three detail names, each prefixed by a space,
						// the separator string and a space. With five details, only entries 0, 1
						// and 2 appear.
						String detail = "" ;
						//获取详情
						List<FMShoppingPlanDetailEntity> detailList = FMShoppingPlanManager.getInstance().getDBPlanDetailList(plan.getId());
						for(int i = 1; i <= detailList.size();i++){
							if(3 - i >= 0){
								detail += " " + getString(R.string.FMBarcodeHistoryActivity_potin) + " " + detailList.get(i - 1).getGoodsName();
							}
						}
						// Stores the summary on the in-memory plan at the tapped position.
						FMShoppingPlanManager.getInstance().getPlanList().get(position).setDetail(detail);
					}
					
					// The toast and finish run whether or not the database insert succeeded.
					FMToast.makeText(FMPlanListDialog.this, getString(R.string.FMPlanListDialog_add_success), 0).show();
					FMPlanListDialog.this.finish();
				}
			}

		});
		
		Resources resources = getResources();
		TextView createView = (TextView)findViewById(R.id.create);
		createView.setOnClickListener(this);
		SpannableString create = new SpannableString(resources.getString(R.string.create));
		// Colors only the first character of the create label orange; the span covers index 0 up
		// to 1.
		create.setSpan(new ForegroundColorSpan(resources.getColor(R.color.orange)), 0,1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		createView.setText(create);
	}
	
	/**
	 * Rebuilds the row labels from the manager's plan list. With no plans it holds a single
	 * new-plan prompt, so the list is not blank.
	 */
	public void initData(){
		data.clear();
		if(FMShoppingPlanManager.getInstance().getPlanList().isEmpty()){
			data.add(getString(R.string.FMPlanListDialog_new_create));
		}
		for(int i = 0 ; i < FMShoppingPlanManager.getInstance().getPlanList().size(); i++){
			data.add(FMShoppingPlanManager.getInstance().getPlanList().get(i).getPlanName());
		}
	}

	/**
	 * Back leaves name entry mode without closing the screen and toggles the soft keyboard 400 ms
	 * later; outside name entry it closes the screen. Returning true for Back stops the default
	 * handling, while other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean result = true;  
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if(editingName){
				back.setVisibility(View.VISIBLE);
				editingName = false;
				exit = true;
				edit.setVisibility(View.GONE);
				editLayout.setVisibility(View.GONE);
				save.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				edit.postDelayed(new Runnable() {
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}, 400);
			}else{
				finish();
			}
		} else { 
			result = super.onKeyDown(keyCode, event); 
		} 
		return result; 
	} 

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Taps on the root layout outside its children, and on the back button, both close the
		// screen.
		case R.id.keyboardLayout:
		case R.id.exit:
			FMPlanListDialog.this.finish();
			break;
		case R.id.create:
			// editingName marks name entry mode; Back, save and the keyboard listener read it.
			editingName = true;
			save.setVisibility(View.VISIBLE);
			edit.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			// Toggles the soft keyboard so that it opens for typing the name when it was hidden.
			InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			//过渡动画
			back.setVisibility(View.GONE);
			mainView.getChildAt(0).setVisibility(View.GONE);
			break;
		case R.id.save:
			// Outside name entry mode, save only closes the screen.
			if(editingName){
				String name = edit.getText().toString();
				// An empty name shows a toast and stays in name entry; the keyboard toggle runs
				// 400 ms later.
				if(TextUtils.isEmpty(name)){
					FMToast.makeText(FMPlanListDialog.this, getString(R.string.FMEditPlanDetailNameActivity_name_empty), 0).show();
					edit.postDelayed(new Runnable() {  
						public void run() {  
							InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
						}  
					}, 400);  
				}else {
					// When searchName reports a match for the name, a toast is shown and name
					// entry continues, so no plan is created.
					if(FMShoppingPlanManager.getInstance().searchName(name)){
						FMToast.makeText(FMPlanListDialog.this, getString(R.string.FMEditPlanNameActivity_edit), 0).show();

						edit.postDelayed(new Runnable() {  
							public void run() {  
								InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
							}  
						}, 400);  
					}else{
						back.setVisibility(View.VISIBLE);
						editingName = false;
						edit.setVisibility(View.GONE);
						editLayout.setVisibility(View.GONE);
						save.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
						initData();
						
						FMToast.makeText(FMPlanListDialog.this, getString(R.string.FMPlanListDialog_add_success), 0).show();
						
						// New plan with id 0, the typed name, the manager's creation date, an
						// empty detail and the goods name.
						FMShoppingPlanEntity plan = new FMShoppingPlanEntity(0, 
								name, 
								0,
								FMShoppingPlanManager.getInstance().getCreateDate(),
								"",
								goodsName);
						//在内存中插入到第一条
						FMShoppingPlanManager.getInstance().insertPlan(plan);
						//存入数据库
						if(!FMShoppingPlanManager.getInstance().insertDBPlan(plan)){
							FMShoppingPlanManager.getInstance().removePlan(0);
						}else{
							// insertPlan placed the new plan at index 0, so its id is read from
							// there for the detail entity.
							int id = FMShoppingPlanManager.getInstance().getPlanList().get(0).getId();

							FMShoppingPlanDetailEntity planDetail = new FMShoppingPlanDetailEntity(0,
									id, 
									goodsName,
									"", 
									"1", 
									remark,
									goodsId,
									promotionContent, 0);
							//在单例中插入单品到第一条
							FMShoppingPlanManager.getInstance().insertPlanDetail(planDetail);
							//插入数据库
							if(!FMShoppingPlanManager.getInstance().insertDBPlanDetail(planDetail)){
								FMShoppingPlanManager.getInstance().removePlanDetail(0);
							}else{
								// Same first-three-names summary as in the list tap handler,
								// stored on the new plan at index 0.
								String detail = "" ;
								//获取详情
								List<FMShoppingPlanDetailEntity> detailList = FMShoppingPlanManager.getInstance().getDBPlanDetailList(id);
								for(int i = 1; i <= detailList.size();i++){
									if(3 - i >= 0){
										detail += " " + getString(R.string.FMBarcodeHistoryActivity_potin) + " " + detailList.get(i - 1).getGoodsName();
									}
								}
								FMShoppingPlanManager.getInstance().getPlanList().get(0).setDetail(detail);
							}
						}

						FMPlanListDialog.this.finish();
						// Shows again the root layout's first child that the create click hid.
						mainView.getChildAt(0).setVisibility(View.VISIBLE);
					}
				}
			}else{
				FMPlanListDialog.this.finish();
			}
			break;
		}
	}
	
	/**
	 * Row adapter that builds a fresh TextView for each position rather than reusing convertView;
	 * every row gets 13 sp single-line gray text with 4 dp padding.
	 */
	class Adapter extends ArrayAdapter<String> {
		private Context mContext;
		private int size;
		public Adapter(Context context, List<String> items) {
			super(context, 0, items);
			mContext = context;
			size = items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String item = getItem(position);
			TextView view = new TextView(mContext);
			view.setText(item);
			view.setTextSize(13);
			view.setSingleLine();

			view.setPadding((int)(4 * density), (int)(4 * density), (int)(4 * density), (int)(4 * density));
			if(position == 0){
				view.setTextColor(Color.rgb(102, 102, 102));
			}else{
				view.setTextColor(Color.rgb(102, 102, 102));
			}
			return view;
		}
	}
}
