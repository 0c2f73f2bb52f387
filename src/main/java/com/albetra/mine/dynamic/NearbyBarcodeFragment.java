/*
 * Shows a paged list of nearby scanned goods, 25 entries per page, fetched by POST requests tagged
 * "barcodeLatest". Pull gestures start a GetDataTask, which either calls httpPost for a page or
 * reports that the last page was reached. The request listener passes the JSON text or a failure
 * code to the handler, which turns it into rows in barcodes. The first page's JSON is backed up
 * under KEY and read back when the fragment starts without a network. pageIndex, maxPage and
 * barcodes are shared by the task, the handler and the layout methods, and pageIndex must be set
 * before httpPost runs.
 */
package com.albetra.mine.dynamic;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.NearbyBarcodeEntity;
import com.albetra.entity.NearbyBarcodeListEntity;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NearbyBarcodeFragment extends Fragment {

	/**
	 * Key for the first page's JSON backup; the scroll listener also cancels queue requests
	 * carrying this tag.
	 */
	private final String KEY = "NearbyBarcodeFragment";

	private View view;//父视图
	private NearbyScanDynamicActivity activity;
	private ProgressDialog dialog;//进度条
	private PullToRefreshListView pullToRefreshListView;//中间ListView
	private ListView listView;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private BarcodeAdapter adapter;
	private Handler handler;
	private LinearLayout onlineEmpty;//首页网络正常，数据为空
	private LinearLayout offlineEmpty;//首页网络没有连接，数据为空
	private RequestQueue mQueue;//请求队列
	private ImageLoader loader;//网络图片加载
	private GetDataTask task;//异步加载数据
	/**
	 * Index of the page last requested. Failure paths step it back by one so that the next pull-up
	 * asks for the same page again.
	 */
	private int pageIndex = 0;//获取第N页的数据
	/**
	 * Page count taken from the server total when page 0 is parsed; -1 means no total is known
	 * yet.
	 */
	private int maxPage = -1;//最大页
	private float density;
	private View endView;
	/**
	 * Time of the last successful parse, shown as the "last updated" label on the next pull-down.
	 */
	private String lastUpdate;

	/**
	 * All rows loaded so far. The field lives as long as the fragment instance, so it survives
	 * when the view is recreated.
	 */
	private List<NearbyBarcodeEntity> barcodes = new ArrayList<NearbyBarcodeEntity>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list_with_margin, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = (NearbyScanDynamicActivity)getActivity();

		adapter = new BarcodeAdapter();
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		density = FmTmApplication.getInstance().getDensity();//屏幕密度
		dialog = new ProgressDialog(activity);

		initHandler();
		initView();
		initLayout();
	}

	private void initHandler(){
		//刷新UI
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Codes: 1 is a request failure, 2 is a response carrying its JSON text, 3 is no
				// further page (obj is the 122 or 121 code the pull listener passed in), and 4
				// ends a pull refresh that a scroll interrupted.
				switch (msg.what) {

				case 1: //网络访问失败
					if (dialog.isShowing()){//取消进度对话框
						dialog.dismiss();
					}
					if (pullToRefreshListView.isRefreshing()){//PullToRefreshListView取消刷新状态
						pullToRefreshListView.onRefreshComplete();
					}
					if (pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON){//表明服务器相应错误
						if (activity != null){
							Toast.makeText(activity,getString(R.string.get_data_fail),Toast.LENGTH_SHORT).show();
						}
					}else {//网络没有连接
						if (activity != null){
							Toast.makeText(activity,getString(R.string.home_offline_mode),Toast.LENGTH_SHORT).show();
						}
					}
					// A failed later page is rolled back so it is requested again. A failed page 0
					// leaves nothing to show, so the offline-empty layout appears.
					if (pageIndex > 0){
						pageIndex--;
					}else {
						showEmptyLayout(false);
					}
					break;

				case 2:  //网络连接正常，数据存在
					if (dialog.isShowing()){
						dialog.dismiss();
					}
					if (pullToRefreshListView.isRefreshing()){
						pullToRefreshListView.onRefreshComplete();
					}
					if (pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					String jsonStr = (String)msg.obj;
					// parseJsonStr also fills the list. Only a first page that parsed is backed
					// up, so the offline start path always restores page 0.
					if (parseJsonStr(jsonStr)){
						lastUpdate = DateFormat.getDateTimeInstance().format(new Date());
						if (pageIndex == 0){//第一页，以下步骤在页面恢复时自动加载缓存过的数据
							JsonCacheUtil.backupEntity(KEY, jsonStr);//备份数据
						}
					}else {//没有数据
						// Text that could not be parsed, or that has a non-zero result code,
						// counts as no data.
						if (pageIndex == 0){
							showEmptyLayout(true);
						}
						if (pageIndex > 0){//刷新失败，下次刷新这页
							pageIndex--;
						}
					}
					break;

				case 3: //刷新完成或已到最后一页
					int type = (Integer)msg.obj;
					// 122 is sent by pull-down refresh and 121 by pull-up. Only 121 turns off
					// pull-up, because the list is known to be at its end.
					if (type == 122){
						if (activity != null){
							Toast.makeText(activity,getString(R.string.refresh_complete),Toast.LENGTH_SHORT).show();
						}
					}else if (type == 121){
						if (activity != null){
							Toast.makeText(activity,getString(R.string.load_to_last_page),Toast.LENGTH_SHORT).show();
						}
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//设置listView模式
					}
					if (pullToRefreshListView.isRefreshing()){
						pullToRefreshListView.onRefreshComplete();
					}
					if (pullToRefreshScrollView.isRefreshing()){
						pullToRefreshScrollView.onRefreshComplete();
					}
					// Adding only while fewer than two footers exist keeps endView from being
					// added twice. Pull-down removes it again when the count is above one.
					if (listView.getFooterViewsCount() < 2){
						listView.addFooterView(endView,null,false);
					}
					break;

				case 4: //取消刷新
					pullToRefreshListView.onRefreshComplete();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
	}

	private void initView() {
		// The scroll view carries the empty layouts and the list carries the data. The layout
		// methods keep exactly one of the two visible.
		pullToRefreshScrollView = (PullToRefreshScrollView)view.findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.pull_refresh_list);
		listView = pullToRefreshListView.getRefreshableView();
		endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);

		/** 下拉刷新 */
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				if(!TextUtils.isEmpty(lastUpdate)){
					pullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update)+lastUpdate);
				}
				task = new GetDataTask();
				// Pull-down on the empty layout always reloads page 0.
				task.execute(0,122);
			}

		});

		/** 下拉与上拉刷新 */
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉刷新
				// A fresh reload may have more pages, so the end marker is removed before
				// requesting page 0.
				if (listView.getFooterViewsCount() > 1){
					listView.removeFooterView(endView);
				}
				if(!TextUtils.isEmpty(lastUpdate)){
					pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update)+lastUpdate);
				}
				task = new GetDataTask();
				task.execute(0,122);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉刷新
				task = new GetDataTask();
				// Asks for the page after the current one. GetDataTask may answer with message 3
				// instead, when maxPage says that page does not exist.
				task.execute(pageIndex + 1, 121);
			}

		});
		/**
		 * 滑动监听ListView,用于判断PullToRefreshListView刷新状态
		 */
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				// A touch scroll during a refresh ends the refresh animation and cancels the
				// pending task.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){//触摸滚动
					if (pullToRefreshListView.isRefreshing()){//PullToRefreshListView自动刷新
						handler.sendEmptyMessage(4);
						if (task != null){
							task.cancel(true);//取消异步任务
						}
					}
					mQueue.cancelAll(KEY);//取消网络访问
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

			}

		});

		pullToRefreshListView.setAdapter(adapter);

		/** 按条目点击事件*/
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//位置减1，因为列表头部有下拉刷新视图
				NearbyBarcodeEntity entity = barcodes.get(position -1);
				Intent intent = new Intent(activity,FMComparePriceActivity.class);

				intent.putExtra("goodsId",entity.getGoodsId());//进入比价界面，带上标准库id
				startActivity(intent);
			}

		});

		/** 空数据视图*/
		onlineEmpty = (LinearLayout)view.findViewById(R.id.llayout_online_empty);
		offlineEmpty = (LinearLayout)view.findViewById(R.id.llayout_offline_empty);
		onlineEmpty.setVisibility(View.GONE);
		((TextView)onlineEmpty.findViewById(R.id.detail)).setText(R.string.compares_empty_detail);
		offlineEmpty.setVisibility(View.GONE);
	}

	private void initLayout(){
		// barcodes is still filled when the activity re-adds the same fragment instance, so the
		// rows are shown again without a new request.
		if (barcodes == null || barcodes.size() == 0){
			if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON){
				httpPost();//联网获得数据
			}else{
				String json = JsonCacheUtil.getEntityJsonStr(KEY);//获取备份数据
				// Without a network, the backed-up first page is parsed. If there is no backup, or
				// it does not parse, the offline-empty layout is shown.
				if (!parseJsonStr(json)){//没有备份数据则显示空
					showEmptyLayout(false);
				}
			}
		}else{
			showMainLayout();
		}
	}

	/**
	 * 解析JSON字符串
	 * @param jsonStr
	 * @return true表示解析成功，false表示解析失败
	 */
	private boolean parseJsonStr(String jsonStr) {
		if (!TextUtils.isEmpty(jsonStr)){
			// Returns true only when the text is non-empty, deserializes, has result code 0 and
			// has content. A valid response with an empty list still returns true, and
			// showMainLayout then shows the empty layout for page 0.
			BaseEntity<NearbyBarcodeListEntity> baseEntity = JSON.parseObject(jsonStr, new TypeReference<BaseEntity<NearbyBarcodeListEntity>>() {});//反序列化
			if (baseEntity != null){
				if (baseEntity.getResCode() == 0){
					if (baseEntity.getResContent() != null){
						NearbyBarcodeListEntity barcodeListEntity = baseEntity.getResContent();
						showMainLayout(barcodeListEntity);
						return true;
					}
				}
			}
		}
		return false;
	}

	private void showEmptyLayout(boolean isOnlineEmpty) {
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);
		if (isOnlineEmpty) {// 首页网络正常，数据为空
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		} else {// 首页网络没有连接，数据为空
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * application主动备份的数据
	 * 或者服务器传来的数据
	 * @param barcodeListEntity
	 */
	private void showMainLayout(NearbyBarcodeListEntity barcodeListEntity){
		// Page 0 replaces the list and sets the page count, e.g. a total of 60 gives ceil(60 /
		// 25.0) = 3, so pages 0 to 2.
		if (pageIndex == 0){
			barcodes.clear();
			int total = barcodeListEntity.getTotal();
			maxPage = (int)Math.ceil(total / 25.0);//每页显示的条目数
		}
		// Both pull directions are enabled first. A short page below switches the list back to
		// pull-down only.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		List<NearbyBarcodeEntity> barcodeEntities = barcodeListEntity.getBarcodeList();
		if (barcodeEntities != null && barcodeEntities.size() > 0){
			barcodes.addAll(barcodeEntities);
			showMainLayout();
			// A page with fewer than 25 entries must be the last, so pull-up is turned off and the
			// end marker is added.
			if (barcodeEntities.size() < 25){
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//滑到底
				if (listView.getFooterViewsCount() < 2){
					listView.addFooterView(endView,null,false);
				}
			}
		}else{
			// An empty later page leaves the current rows as they are. Only an empty page 0
			// switches to an empty layout, chosen by the network state.
			if (pageIndex == 0){
				showEmptyLayout(FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON ? true : false);
			}
		}
	}

	private void showMainLayout() {
		// Fewer than 25 rows in total means a single page, so there is nothing to load by pull-up.
		if (barcodes.size() < 25){
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//滑到底
			if (listView.getFooterViewsCount() < 2){
				listView.addFooterView(endView, null, false);
			}
		}
		pullToRefreshScrollView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取附近扫码数据
	 */
	private void httpPost(){
		// The body only carries the page number, e.g. {"pageIndex":2} for the third page.
		String content = "{\"pageIndex\":" + pageIndex + "}";
		// Dismissing the progress dialog cancels the request while it is still pending.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll("barcodeLatest");
			}

		});
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "barcodeLatest", FmTmApplication.getInstance().getFMUtil()),
				content,
				new Listener<JSONObject>(){

					@Override
					public void onPreExecute() {
						super.onPreExecute();
						// The dialog is shown only when no pull refresh is running, because a
						// running refresh already shows its own progress header.
						if (!dialog.isShowing()&&
								pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING &&
								pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING){
							dialog.show();
						}
					}

					@Override
					public void onSuccess(JSONObject obj) {
						handler.obtainMessage(2, obj.toString()).sendToTarget();
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						mQueue.cancelAll("barcodeLatest");
						handler.sendEmptyMessage(1);
					}

				});
		request.setTag("barcodeLatest");
		request.setCacheExpireTime(TimeUnit.DAYS, 2000);
		mQueue.add(request);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the request queue together with the fragment, so no response is delivered after
		// destroy.
		mQueue.stop();
	}

	//异步刷新
	private class GetDataTask extends AsyncTask<Integer, Void, String[]>{

		/**
		 * params[0] is the page to load and params[1] is the code passed back in message 3 when
		 * that page is beyond maxPage.
		 */
		@Override
		protected String[] doInBackground(Integer... params) {
			// A page is requested only while maxPage is unknown (-1) or the target page is below
			// it. With 3 pages, asking for page 3 posts message 3 instead. Page 0 is always
			// requested, even when total was 0 and maxPage is 0.
			if ((maxPage > 0 && params[0] < maxPage) || maxPage == -1 || params[0] == 0){
				// Set before httpPost, because the request body and the handler's later page
				// checks both read pageIndex.
				pageIndex = params[0];
				httpPost();//正常获取数据
			}else {
				handler.obtainMessage(3,params[1]).sendToTarget();//已到达最后一页
			}
			return null;
		}

	}

	//附近扫码列表适配器
	private class BarcodeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return barcodes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			ViewHolder holder = null;
			if (itemView == null){
				holder = new ViewHolder();
				itemView = View.inflate(activity,R.layout.item_nearby_barcode, null);
				holder.goodPic = (NetworkImageView)itemView.findViewById(R.id.image_good_pic);
				holder.goodname = (TextView)itemView.findViewById(R.id.text_good_name);
				holder.from = (TextView)itemView.findViewById(R.id.text_from);
				holder.date = (TextView)itemView.findViewById(R.id.text_date);
				holder.price = (TextView)itemView.findViewById(R.id.text_price);
				itemView.setTag(holder);
			}else {
				holder = (ViewHolder) itemView.getTag();
			}
			// Rows map one-to-one to barcodes. The list's header offset only matters in the click
			// listener.
			NearbyBarcodeEntity entity = barcodes.get(position);
			// Entries without an image URL show the load-failure placeholder. Otherwise a loading
			// placeholder is shown while the image is fetched through the shared loader.
			if (TextUtils.isEmpty(entity.getImageUrl())){
				holder.goodPic.setImageUrl(null,loader);
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.load_fail);
			}else{
				holder.goodPic.setDefaultImageResId(0);
				holder.goodPic.setDefaultImageResId(R.mipmap.image_loading);
				holder.goodPic.setImageUrl(entity.getImageUrl(),loader);
			}
			holder.goodname.setText(entity.getGoodsName());
			holder.from.setText(entity.getFrom());
			holder.date.setText(entity.getDate());
			String goodPrice = entity.getPrice();
			// When getTaobao() returns 1, a marker suffix is appended to the price text.
			if (1 == entity.getTaobao()){
				goodPrice += " [淘宝价]";
			}
			holder.price.setText(goodPrice);
			return itemView;
		}

	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder{
		NetworkImageView goodPic;
		TextView goodname;
		TextView from;
		TextView date;
		TextView price;
	}

}
