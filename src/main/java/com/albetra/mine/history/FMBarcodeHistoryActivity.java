/*
 * Shows the scan history list held by FMHistoryBarcodeManager and lets the user either open an
 * entry or, in edit mode, pick entries and delete them or clear them all. The delState flag and
 * the clearList of selected file paths are shared with FMBarcodeHistoryAdapter, which reads them
 * through isDelState and getClearList each time it builds a row. Every change to that state is
 * therefore followed by notifyDataSetChanged or a full initLayout. When started with from equal to
 * 35, tapping an entry adds it as a detail to the shopping plan with the saved id instead of
 * opening a detail screen. The menu item toggles edit mode, and Back leaves edit mode before it
 * exits.
 */
package com.albetra.mine.history;

import a_vcard.android.text.TextUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.compare.FMTwoDimensionCodeActivity;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.plan.FMShoppingPlanManager;
import com.albetra.view.CustomDialog;
import com.albetra.view.FMToast;

import java.util.ArrayList;
import java.util.List;

public class FMBarcodeHistoryActivity extends BaseActionBarActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private ListView list;
	private FMBarcodeHistoryAdapter adapter;
	private List<FMHistoryBarcodeEntity> data;
	private Button del;
	private BitmapLoader loader;
	private int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	/**
	 * True means edit mode: rows show check marks, the bottom delete bar is visible, and taps
	 * select rows instead of opening them.
	 */
	private boolean delState = false;
	/**
	 * from is filled from the launching intent (-1 when absent) or from saved state; id is read
	 * only when from is 35 and otherwise stays 0.
	 */
	private int from,id = 0;
	/**
	 * File paths of the selected rows; the adapter looks each row's path up here to draw its check
	 * mark, so the path is the selection key.
	 */
	private List<String> clearList;
	private LinearLayout bottomLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_history);
		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout rl_main =  (RelativeLayout) findViewById(R.id.main);
		RelativeLayout topLayout =  (RelativeLayout) findViewById(R.id.topLayout);
		Intent intent = getIntent();
		// Saved state takes priority over the intent, so a recreated activity keeps the from and
		// id values written in onSaveInstanceState.
		if (savedInstanceState != null){
			from = savedInstanceState.getInt("from");
		} else {
			from = intent.getIntExtra("from", -1);
		}
		
		// 从购物清单进入时需要清单id
		if (from == 35){
			if (savedInstanceState != null){
				id = savedInstanceState.getInt("id");
			} else {
				id = intent.getIntExtra("id",0);
			}
		}
		clearList = new ArrayList<String>();

		list = (ListView) findViewById(R.id.list);
		
		// Must run after list is assigned, because initLayout sets the adapter and click listener
		// on it.
		initLayout();
		
		//****** 中间title设置 ******//
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.scan_history)));
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("from", from);
		outState.putInt("id", id);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.history, menu);
	    return super.onCreateOptionsMenu(menu);
	    
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	    // Relies on data already being loaded by initLayout in onCreate; the item is hidden while
	    // the history is empty, and its title follows delState.
	    menu.findItem(R.id.menu_history_clear_text).setTitle(delState?"取消":"编辑").setVisible(data.size()!=0);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue = true;
	    switch (item.getItemId()) {
		    case android.R.id.home:
	    		exit();
		        break;
			case R.id.menu_history_clear_text:
				// Either branch redraws the rows so check marks appear or disappear;
				// invalidateOptionsMenu then reruns onPrepareOptionsMenu to flip the title.
				if(!delState){
					delState = true;
					bottomLayout.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				}else{
					delState = false;
					bottomLayout.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
				invalidateOptionsMenu();
				break;
		    default:
		        retValue = super.onOptionsItemSelected(item);
		        break;
	    }
	    return retValue;
	}
	private void initLayout(){
		// Each call reloads the histories and builds a new adapter, so this is how the screen
		// refreshes after deletes and clears; it also switches between the list and the empty
		// view.
		data = FMHistoryBarcodeManager.getInstance().getHistories();
		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		del = (Button) findViewById(R.id.del);
		Button clear = (Button)findViewById(R.id.clear);
		del.setOnClickListener(this);
		clear.setOnClickListener(this);
		del.setText(getString(R.string.delete));
		adapter = new FMBarcodeHistoryAdapter(this, data);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		RelativeLayout noHistory = (RelativeLayout) findViewById(R.id.noHistory);
		if(data.size()==0){
			Bitmap bitmap = loader.loadBitmap(R.mipmap.online_empty);
			ImageView noContent = (ImageView) findViewById(R.id.noContent);
			noContent.setImageBitmap(bitmap);
			list.setVisibility(View.GONE);
			noHistory.setVisibility(View.VISIBLE);
		}else{
			list.setVisibility(View.VISIBLE);
			noHistory.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * @return the delState
	 */
	public boolean isDelState() {
		return delState;
	}
	public List<String> getClearList() {
		return clearList;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// In edit mode Back only leaves edit mode and drops the selection; the key is
				// consumed in both branches.
				if(delState){
					delState = false;
					clearList.clear();
					bottomLayout.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					invalidateOptionsMenu(); 
				}else{
					exit();
				}
				retValue = true;
				break;
			default:
				retValue = super.onKeyDown(keyCode, event);
				break;
		}
		return retValue;
	}
	
	@Override
	public void changeSkin() {
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.del:
			// Delete always leaves edit mode; with nothing selected it only redraws the rows,
			// otherwise it removes the selected records and rebuilds the list from the manager.
			delState = false;
			bottomLayout.setVisibility(View.GONE);
			if(clearList.size()>0){
				FMHistoryBarcodeManager.getInstance().deleteRecord(clearList);
				clearList.clear();
				initLayout();
			}else{
				adapter.notifyDataSetChanged();
			}
			invalidateOptionsMenu(); 
			break;
		case R.id.clear:
			// Clearing everything asks first; only the right button runs the clear, and the left
			// one has a null listener.
			CustomDialog dialog = new CustomDialog(this);
			dialog.setMessage(getString(R.string.FMBarcodeHistoryActivity_clear_history));
			dialog.setLeftButton(getString(R.string.cancel), null);
			dialog.setRightButton(getString(R.string.ok), new CustomDialog.OnRightClickListener() {
				@Override
				public void onClickListener() {
					delState = false;
					clearList.clear();
					bottomLayout.setVisibility(View.GONE);
					FMHistoryBarcodeManager.getInstance().doClearHistories();
					initLayout();
					invalidateOptionsMenu(); 
				}
			});
			dialog.show();
			break;
		case R.id.back:
			exit();
			break;

		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Every lookup below uses index-1, so the entry read is data.get(position).
		int index = position+1;
		if(index==0)return;
		if(delState){
			String filePath = data.get(index-1).getFilePath();
			ImageView check = (ImageView)view.findViewById(R.id.check);
			String flag = (String) check.getTag();
			// The check view's tag holds the row's path while it is selected and "" otherwise, so
			// tapping the same row twice adds its path and then removes it.
			if(clearList.contains(flag)){
				check.setTag("");
				clearList.remove(flag);
				check.setBackgroundResource(R.drawable.be_selected);
			}else{
				clearList.add(filePath);
				check.setTag(filePath);
				check.setBackgroundResource(R.drawable.selected);
			}
			
			// With two rows selected, for example, the button shows the delete text followed by
			// "(2)".
			int size = clearList.size();
			if(size==0){
				del.setText(this.getString(R.string.delete));
			}else{
				del.setText(this.getString(R.string.delete)+"("+size+")");
			}
		}else{
			int type = data.get(index-1).getType();
			if(from==35){
				// A type 0 entry needs a display name; without one a toast is shown and nothing is
				// added to the plan.
				if(type==0){
					String name = data.get(index-1).getDisplayContent();
					String price = data.get(index-1).getOtherDetail();
					String goodsId = data.get(index-1).getReserved2();
					
					if(TextUtils.isEmpty(name)){
						FMToast.makeText(this, getString(R.string.FMBarcodeHistoryActivity_nofind_goods), Toast.LENGTH_SHORT).show();
					}else{
						FMShoppingPlanDetailEntity planDetail = new FMShoppingPlanDetailEntity(0, id, name, "", "1",getString(R.string.FMCaptureActivity_price)+price, goodsId, "",0);
						// The detail goes into the manager's list first and then into the
						// database; when the database insert fails, removePlanDetail(0) is called
						// and no toast is shown.
						FMShoppingPlanManager.getInstance().insertPlanDetail(planDetail);
						boolean isSuccess = FMShoppingPlanManager.getInstance().insertDBPlanDetail(planDetail);
						if (!isSuccess){
							FMShoppingPlanManager.getInstance().removePlanDetail(0);
						}else{
							FMToast.makeText(this, getString(R.string.FMBarcodeHistoryActivity_add_success), Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					//添加到清单
					String text = data.get(index-1).getTypeDetail();
					// Other types use their typeDetail text as the goods name, with no price or
					// goods id.
					FMShoppingPlanDetailEntity planDetail = new FMShoppingPlanDetailEntity(0, id, text, "", "1","","","",0);
					FMShoppingPlanManager.getInstance().insertPlanDetail(planDetail);
					boolean isSuccess = FMShoppingPlanManager.getInstance().insertDBPlanDetail(planDetail);
					if (!isSuccess){
						FMShoppingPlanManager.getInstance().removePlanDetail(0);
					}else{
						//成功则更新清单简介信息
						String detail = "";
						// The plan summary is rebuilt from the database list after each successful
						// insert.
						List<FMShoppingPlanDetailEntity> detailList = FMShoppingPlanManager.getInstance().getDBPlanDetailList(id);
						// The test 3 - i >= 0 keeps i <= 3, so at most the first three goods names
						// are joined, each after a spaced point mark. With five details, the
						// summary lists details 1 to 3. It is written to the plan with this id.
						for (int i=1;i<=detailList.size();i++){
							if (3-i>=0){
								detail += " "+getString(R.string.FMBarcodeHistoryActivity_potin)+" " + detailList.get(i-1).getGoodsName();
							}
						}
						// Every plan in the manager's list whose id matches gets the new summary
						// text.
						for (FMShoppingPlanEntity plan : FMShoppingPlanManager.getInstance().getPlanList()){
							if (plan.getId() == id){
								plan.setDetail(detail);
							}
						}
						FMToast.makeText(this, getString(R.string.FMBarcodeHistoryActivity_add_success), Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				// Outside the plan flow, type 0 opens price comparison with the barcode text;
				// every other type opens the code screen with its text, file path as "session" and
				// date.
				if(type == 0){
					//商品条码扫描结果
					Intent intent = new Intent(FMBarcodeHistoryActivity.this,FMComparePriceActivity.class); 
					intent.putExtra("barcode",data.get(index-1).getTypeDetail());
					startActivity(intent);
				}else{
					Intent intent = new Intent(FMBarcodeHistoryActivity.this,FMTwoDimensionCodeActivity.class);
					intent.putExtra("text", data.get(index-1).getTypeDetail());
					intent.putExtra("session", data.get(index-1).getFilePath());
					intent.putExtra("curDate", data.get(index-1).getDate());
					startActivity(intent);
				}
			}
		}
		
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return so they match the current delState and clearList.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
