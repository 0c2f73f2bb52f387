/*
 * Shows the user's collected items in three tab lists, each filled page by page from a "myCollect"
 * HttpTask request whose JSON body carries pageIndex and the tab number as type. loadData starts a
 * CollectLoadTask. The static showXxxList helpers take the activity as an argument, build a fresh
 * adapter, show the empty-state layout and attach a spinning footer when more pages exist. The
 * refreshXxxList helpers update the count after more rows arrive and drop the footer once the
 * total is reached. The edit button toggles editMode and redraws the current tab's adapter, while
 * the del button joins the selected entries into comma-separated JSON fragments for
 * ShareSender.send. Per-tab data, adapters, footers and loadingMore flags are package fields that
 * these static helpers read and write.
 */
package com.albetra.feimaor.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.albetra.common.http.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.compare.FMWebviewActivity;
import com.albetra.feimaor.data.FeimaoCollectData;
import com.albetra.feimaor.data.ShopCollectData;
import com.albetra.feimaor.data.ShopCollectItem;
import com.albetra.feimaor.data.TaobaoCollectData;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.ShareSender;
import com.albetra.feimaor.view.CustomMenusView;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class FMMyCollectActivity extends Activity implements OnClickListener{

	/**
	 * Reassigned in every onCreate, so it holds the CollectHandler of the most recently created
	 * instance.
	 */
	public static Handler collectHandler;
	
	private CustomMenusView menusView;
	
	RelativeLayout noCollectLayout;
	
	/**
	 * Loaded once from the application's cache manager, shown by every empty tab, and recycled by
	 * resource id in onDestroy.
	 */
	Bitmap noContentBitmap;
	ImageView noContentImage;
	
	FeimaoCollectData feimaoData;
	ShopCollectData shopData;
	TaobaoCollectData taobaoData;
	
	ListView feimaoList;
	ListView shopList;
	ListView taobaoList;
	
	LinearLayout feimaoFooter;
	LinearLayout shopFooter;
	LinearLayout taobaoFooter;
	
	FeimaoCollectAdapter feimaoAdapter;
	ShopCollectAdapter shopAdapter;
	TaobaoCollectAdapter taobaoAdapter;
	
	Button editButton;
	LinearLayout bottomLayout;
	Button deleteButton;
	
	/**
	 * On the shop tab each entry is read as a String holding a row position into shopData. On the
	 * other tabs each entry's text is quoted and joined as is.
	 */
	List selectedItems;
	boolean editMode = false;
	
	LoadingDialog loadingDialog;
	
	/**
	 * Sent as pageIndex in every request; the code shown sets it only to 0.
	 */
	int pageIndex = 0;
	
	HttpTask dataTask;
	
	/**
	 * True while that tab's list has its loading footer attached; set by the show helper and
	 * cleared by the refresh helper.
	 */
	boolean feimaoLoadingMore = false;
	boolean shopLoadingMore = false;
	boolean taobaoLoadingMore = false;
	
	boolean feimaoRefreshing = false;
	boolean shopRefreshing = false;
	boolean taobaoRefreshing = false;
	
	boolean feimaoLoaded;
	boolean shopLoaded;
	boolean taobaoLoaded;
	
	/**
	 * Values match the menu order set in onCreate and the type number sent by loadData.
	 */
	private final int TAB_FEIMAO = 0;
	private final int TAB_SHOP = 1;
	private final int TAB_TAOBAO = 2;
	
	int currentTab = TAB_FEIMAO;
	
	/**
	 * Row counts at the last show or refresh; compared with getTotal to decide when the footer can
	 * go.
	 */
	int feimaoCount;
	int shopCount;
	int taobaoCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_collect_list);
		FeimaorApplication.getInstance().addActivity(this);
		
		RelativeLayout main = (RelativeLayout)findViewById(R.id.main);
		int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		// Sizes the root layout to the screen size reported by the application.
		main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,screenHeight));
		BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
		screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		// Background scaled to screen width; onDestroy recycles it through the cache manager by
		// the same resource id.
		Bitmap src = loader.loadScaledBitmap(R.drawable.comment_bg2,screenWidth);
		Drawable drawable = new BitmapDrawable(src);
		main.setBackgroundDrawable(drawable);
		
		collectHandler = new CollectHandler(this);
		
		noCollectLayout = (RelativeLayout)findViewById(R.id.noCollect);
		noContentBitmap = FeimaorApplication.getInstance().getCacheManager().loadBitmap(R.drawable.no_content_bg);
		
		Button backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(this);
		noContentImage = (ImageView)findViewById(R.id.noContent);
		
		editButton = (Button)findViewById(R.id.delete);
		
		feimaoList = (ListView)findViewById(R.id.list);
		shopList = (ListView)findViewById(R.id.eshopList);
		taobaoList = (ListView)findViewById(R.id.taobaoList);
		
		// Only the first list starts visible, matching menu index 0 and the tab 0 passed to
		// loadData below.
		feimaoList.setVisibility(View.VISIBLE);
		shopList.setVisibility(View.GONE);
		taobaoList.setVisibility(View.GONE);
		
		selectedItems = new ArrayList();
		
		deleteButton = (Button)findViewById(R.id.del);
		
		Button clearButton = (Button)findViewById(R.id.clear);
		
		bottomLayout = (LinearLayout)findViewById(R.id.bottomLayout);
		
		deleteButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		
		List menuItems = new ArrayList();
		menuItems.add(getString(R.string.FMMyCollectActivity_feimao_collect));
		menuItems.add(getString(R.string.FMMyCollectActivity_shop_collect));
		menuItems.add(getString(R.string.FMMyCollectActivity_taobao_collect));
		
		menusView = (CustomMenusView)findViewById(R.id.menusView);
		
		menusView.setMenusText(menuItems, 0);
		
		menusView.setOnClickListener(new MenusClickListener(this));
		
		// First load shows the blocking loading dialog and asks for tab 0.
		loadData(true,0);
	}
	
	/**
	 * With reloading true a new LoadingDialog is shown and given a dismiss listener before the
	 * request starts. Example: pageIndex 0 and tab 2 build the body {"pageIndex":0,"type":2}.
	 */
	final void loadData(boolean reloading,int tab)
	{
		if(reloading){
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			loadingDialog.setOnDismissListener(new LoadingDismissListener(this));
		}

		String jsonString = "{" + 
				"\"pageIndex\":" + pageIndex + "," +
				"\"type\":" + tab +
				"}";
		
		// The tab and reloading flag go into the task, so its result can be routed back to the
		// matching list.
		dataTask = new CollectLoadTask(this,this,FeimaorApplication.getInstance().getOpCodeA(),FeimaorApplication.getInstance().getUtil(),tab,reloading);
		
		dataTask.request("myCollect", jsonString, jsonString, false);
	}
	
	/**
	 * Example: total 25 with pageSize 10 adds the footer; total 8 does not. Repeated calls never
	 * add a second footer, because feimaoLoadingMore stays true until refreshFeimaoList removes
	 * it. An empty list hides both the list and the edit button and shows noCollectLayout instead.
	 */
	static void showFeimaoList(FMMyCollectActivity activity)
	{
		activity.feimaoList.setVisibility(View.VISIBLE);
		activity.shopList.setVisibility(View.GONE);
		activity.taobaoList.setVisibility(View.GONE);
		if(activity.feimaoData.getItems().size() == 0){
			activity.noContentImage.setImageBitmap(activity.noContentBitmap);
			activity.editButton.setVisibility(View.GONE);
			activity.noCollectLayout.setVisibility(View.VISIBLE);
			activity.feimaoList.setVisibility(View.GONE);
		}
		else{
			activity.editButton.setVisibility(View.VISIBLE);
			activity.noCollectLayout.setVisibility(View.GONE);
		}
		activity.feimaoCount = activity.feimaoData.getItems().size();
		// A new adapter is built on every call, so earlier adapter state is discarded.
		activity.feimaoAdapter = new FeimaoCollectAdapter(activity, activity.feimaoData.getItems());
		// more pages remain: show the loading footer once
		if(activity.feimaoData.getTotal() > activity.feimaoData.getPageSize() && !activity.feimaoLoadingMore){
			activity.feimaoLoadingMore = true;
			activity.feimaoFooter = (LinearLayout)LayoutInflater.from(activity.getApplicationContext())
					.inflate(R.layout.bottom_progress_bar, null);
			ImageView loadingImage = (ImageView)activity.feimaoFooter.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loadingImage.startAnimation(animation);
			// The footer is added before setAdapter below, which older ListView versions require.
			activity.feimaoList.addFooterView(activity.feimaoFooter);
		}
		activity.feimaoList.setAdapter(activity.feimaoAdapter);
		activity.feimaoList.setOnScrollListener(new FeimaoScrollListener(activity));
		activity.feimaoList.setOnItemClickListener(new FeimaoItemClickListener(activity));
	}
	
	/**
	 * Same steps as showFeimaoList, applied to the shop list and its own flags.
	 */
	static void showShopList(FMMyCollectActivity activity)
	{
		activity.feimaoList.setVisibility(View.GONE);
		activity.shopList.setVisibility(View.VISIBLE);
		activity.taobaoList.setVisibility(View.GONE);
		if(activity.shopData.getItems().size() == 0){
			activity.noContentImage.setImageBitmap(activity.noContentBitmap);
			activity.editButton.setVisibility(View.GONE);
			activity.noCollectLayout.setVisibility(View.VISIBLE);
			activity.shopList.setVisibility(View.GONE);
		}
		else{
			activity.editButton.setVisibility(View.VISIBLE);
			activity.noCollectLayout.setVisibility(View.GONE);
		}
		activity.shopCount = activity.shopData.getItems().size();
		activity.shopAdapter = new ShopCollectAdapter(activity, activity.shopData.getItems());
		// more pages remain: show the loading footer once
		if(activity.shopData.getTotal() > activity.shopData.getPageSize() && !activity.shopLoadingMore){
			activity.shopLoadingMore = true;
			activity.shopFooter = (LinearLayout)LayoutInflater.from(activity.getApplicationContext())
					.inflate(R.layout.bottom_progress_bar, null);
			ImageView loadingImage = (ImageView)activity.shopFooter.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loadingImage.startAnimation(animation);
			activity.shopList.addFooterView(activity.shopFooter);
		}
		activity.shopList.setAdapter(activity.shopAdapter);
		activity.shopList.setOnScrollListener(new ShopScrollListener(activity));
		activity.shopList.setOnItemClickListener(new ShopItemClickListener(activity));
	}
	
	/**
	 * Same steps as showFeimaoList, applied to the third list and its own flags.
	 */
	static void showTaobaoList(FMMyCollectActivity activity)
	{
		activity.feimaoList.setVisibility(View.GONE);
		activity.shopList.setVisibility(View.GONE);
		activity.taobaoList.setVisibility(View.VISIBLE);
		if(activity.taobaoData.getItems().size() == 0){
			activity.noContentImage.setImageBitmap(activity.noContentBitmap);
			activity.editButton.setVisibility(View.GONE);
			activity.noCollectLayout.setVisibility(View.VISIBLE);
			activity.taobaoList.setVisibility(View.GONE);
		}
		else{
			activity.editButton.setVisibility(View.VISIBLE);
			activity.noCollectLayout.setVisibility(View.GONE);
		}
		activity.taobaoCount = activity.taobaoData.getItems().size();
		activity.taobaoAdapter = new TaobaoCollectAdapter(activity, activity.taobaoData.getItems());
		// more pages remain: show the loading footer once
		if(activity.taobaoData.getTotal() > activity.taobaoData.getPageSize() && !activity.taobaoLoadingMore){
			activity.taobaoLoadingMore = true;
			activity.taobaoFooter = (LinearLayout)LayoutInflater.from(activity.getApplicationContext())
					.inflate(R.layout.bottom_progress_bar, null);
			ImageView loadingImage = (ImageView)activity.taobaoFooter.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loadingImage.startAnimation(animation);
			activity.taobaoList.addFooterView(activity.taobaoFooter);
		}
		activity.taobaoList.setAdapter(activity.taobaoAdapter);
		activity.taobaoList.setOnScrollListener(new TaobaoScrollListener(activity));
		activity.taobaoList.setOnItemClickListener(new TaobaoItemClickListener(activity));
	}
	
	/**
	 * Example: with total 25, 20 rows keep the footer and 25 remove it. Clearing the flag lets a
	 * later show call attach a footer again.
	 */
	static void refreshFeimaoList(FMMyCollectActivity activity)
	{
		activity.feimaoCount = activity.feimaoData.getItems().size();
		activity.feimaoAdapter.notifyDataSetChanged();
		// all items loaded: drop the loading footer
		if(activity.feimaoCount >= activity.feimaoData.getTotal() && activity.feimaoLoadingMore){
			activity.feimaoList.removeFooterView(activity.feimaoFooter);
			activity.feimaoLoadingMore = false;
		}
	}
	
	/**
	 * Same footer rule as refreshFeimaoList for the shop list.
	 */
	static void refreshShopList(FMMyCollectActivity activity)
	{
		activity.shopCount = activity.shopData.getItems().size();
		activity.shopAdapter.notifyDataSetChanged();
		// all items loaded: drop the loading footer
		if(activity.shopCount >= activity.shopData.getTotal() && activity.shopLoadingMore){
			activity.shopList.removeFooterView(activity.shopFooter);
			activity.shopLoadingMore = false;
		}
	}
	
	/**
	 * Same footer rule as refreshFeimaoList for the third list.
	 */
	static void refreshTaobaoList(FMMyCollectActivity activity)
	{
		activity.taobaoCount = activity.taobaoData.getItems().size();
		activity.taobaoAdapter.notifyDataSetChanged();
		// all items loaded: drop the loading footer
		if(activity.taobaoCount >= activity.taobaoData.getTotal() && activity.taobaoLoadingMore){
			activity.taobaoList.removeFooterView(activity.taobaoFooter);
			activity.taobaoLoadingMore = false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// In edit mode, back only leaves edit mode and clears the selection; otherwise it removes
		// the activity through the application. Returning true in both cases stops the default
		// back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(editMode){
				editMode = false;
				editButton.setText("");
				editButton.setBackgroundResource(R.drawable.delete_btn);
				selectedItems.clear();
				bottomLayout.setVisibility(View.GONE);
				if(currentTab == TAB_FEIMAO){
					// Redraws only the current tab's adapter so its rows reflect the new mode.
					feimaoAdapter.notifyDataSetChanged();
				}
				else if(currentTab == TAB_SHOP){
					shopAdapter.notifyDataSetChanged();
				}
				else if(currentTab == TAB_TAOBAO){
					taobaoAdapter.notifyDataSetChanged();
				}
			}
			else{
				FeimaorApplication.getInstance().removeActivity(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		case R.id.delete:
			// Entering edit mode clears any earlier selection first. Leaving through this button
			// keeps selectedItems, unlike the back key.
			if(!editMode){
				selectedItems.clear();
				deleteButton.setText(getString(R.string.delete));
				deleteButton.setBackgroundResource(R.drawable.del_normal_btn);
				editMode = true;
				editButton.setText(getString(R.string.cancel));
				editButton.setBackgroundResource(R.drawable.commit_btn);
				bottomLayout.setVisibility(View.VISIBLE);
				if(currentTab == TAB_FEIMAO){
					feimaoAdapter.notifyDataSetChanged();
				}
				else if(currentTab == TAB_SHOP){
					shopAdapter.notifyDataSetChanged();
				}
				else if(currentTab == TAB_TAOBAO){
					taobaoAdapter.notifyDataSetChanged();
				}
			}
			else{
				editMode = false;
				editButton.setText("");
				editButton.setBackgroundResource(R.drawable.delete_btn);
				bottomLayout.setVisibility(View.GONE);
				if(currentTab == TAB_FEIMAO){
					feimaoAdapter.notifyDataSetChanged();
				}
				else if(currentTab == TAB_SHOP){
					shopAdapter.notifyDataSetChanged();
				}
				else if(currentTab == TAB_TAOBAO){
					taobaoAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.del:
			// Edit mode ends before the selection is used, whether or not anything was chosen.
			editMode = false;
			editButton.setText("");
			editButton.setBackgroundResource(R.drawable.delete_btn);
			bottomLayout.setVisibility(View.GONE);
			if(selectedItems.size() > 0){
				
				if(currentTab == TAB_FEIMAO){
					// Example: entries 12 and 34 give the text "12","34", with commas only between
					// entries.
					String buffer = "";
					for(int i=0; i<selectedItems.size(); ++i){
						if(i == selectedItems.size() - 1){
							buffer += "\"" + selectedItems.get(i) + "\"";
						}
						else{
							buffer += "\"" + selectedItems.get(i) + "\",";
						}
					}
					ShareSender.send(this, buffer, TAB_FEIMAO);
				}
				else if(currentTab == TAB_SHOP){
					String buffer = "";
					for(int i=0; i<selectedItems.size(); ++i){
						// The entry is parsed as a row index; a non-numeric String throws
						// NumberFormatException here.
						int position = Integer.parseInt((String) selectedItems.get(i));
						ShopCollectItem item = (ShopCollectItem) (shopData.getItems().get(position));
						if(i == selectedItems.size() - 1){
							// Example: one selected row yields
							// {"eshopGoodsId":"g1","shopBrandId":"b1"}, and further objects are
							// joined by commas.
							buffer += "{" + 
									"\"eshopGoodsId\":\"" + item.getGoodsId() + "\"," +
									"\"shopBrandId\":\"" + item.getShopBrandId() + "\"" +
									"}";
						}
						else{
							buffer += "{" + 
									"\"eshopGoodsId\":\"" + item.getGoodsId() + "\"," +
									"\"shopBrandId\":\"" + item.getShopBrandId() + "\"" +
									"}" + ",";
						}
					}
					ShareSender.send(this, buffer, TAB_SHOP);
				}
				else if(currentTab == TAB_TAOBAO){
					String buffer = "";
					for(int i=0; i<selectedItems.size(); ++i){
						if(i == selectedItems.size() - 1){
							buffer += "\"" + selectedItems.get(i) + "\"";
						}
						else{
							buffer += "\"" + selectedItems.get(i) + "\",";
						}
					}
					ShareSender.send(this, buffer, TAB_TAOBAO);
				}
			}
			else{
				// With nothing selected, the list is only redrawn to leave edit mode.
				if(currentTab == TAB_FEIMAO){
					feimaoAdapter.notifyDataSetChanged();
				}
				else if(currentTab == TAB_SHOP){
					shopAdapter.notifyDataSetChanged();
				}
				else if(currentTab == TAB_TAOBAO){
					taobaoAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.clear:
			// Asks for confirmation; only the OK button runs ClearConfirmListener, and cancel has
			// no listener.
			MessageDialog clearDialog = new MessageDialog(this);
			clearDialog.setMessage(getString(R.string.FMMyCollectActivity_clear_totalCollect));
			clearDialog.setPositiveButton(getString(R.string.ok), new ClearConfirmListener(this));
			clearDialog.setNegativeButton(getString(R.string.cancel), (DialogClickListener2) null);
			clearDialog.show();
			break;
		}
	}
	
	public final boolean isEditMode()
	{
		return editMode;
	}
	
	public final List getSelectedItems()
	{
		// Returns the live list itself, so callers that change it change this activity's
		// selection.
		return selectedItems;
	}
	
	static void openUrl(FMMyCollectActivity activity, String url)
	{
		if(!TextUtils.isEmpty(url)){
			// prefix urls that carry no known scheme
			String fullUrl = !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp")
					&& !url.startsWith("rtsp") && !url.startsWith("mms") ? "http://" + url : url;
			Intent intent = new Intent(activity, FMWebviewActivity.class);
			intent.putExtra("url", fullUrl);
			intent.putExtra("from", 44);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so it closes only through OK, which runs
	 * CollectErrorListener.
	 */
	static void showErrorDialog(FMMyCollectActivity activity, String message)
	{
		MessageDialog errorDialog = new MessageDialog(activity);
		errorDialog.setCancelable(false);
		errorDialog.setMessage(message);
		errorDialog.setPositiveButton(activity.getString(R.string.ok), new CollectErrorListener(activity));
		errorDialog.show();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	static void close(FMMyCollectActivity activity)
	{
		FeimaorApplication.getInstance().removeActivity(activity);
	}
	
	@Override
	public void onDestroy()
	{
		// Bitmaps are recycled by resource id. The null checks are needed because each adapter
		// exists only after its tab's show helper has run.
		super.onDestroy();
		
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.comment_bg2);
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.no_content_bg);
		
		if(feimaoAdapter != null){
			feimaoAdapter.release();
			feimaoAdapter = null;
		}
		
		if(shopAdapter != null){
			shopAdapter.release();
			shopAdapter = null;
		}
		
		if(taobaoAdapter != null){
			taobaoAdapter.release();
			taobaoAdapter = null;
		}
	}
}
