/*
 * Lists the user's comments page by page from a "myComment" HttpTask request whose body holds only
 * pageIndex. onCreate adds a header row and calls loadComments, which starts a CommentLoadTask.
 * The static showComments and refreshComments helpers build the adapter, manage the loading footer
 * and track commentCount. Because the header takes list position 0, onItemClick shifts positions
 * down by one before opening FMComparePriceActivity with the clicked comment's goodsId.
 */
package com.albetra.feimaor.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.albetra.common.http.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.data.CommentData;
import com.albetra.feimaor.data.CommentItem;
import com.albetra.feimaor.parity.FMComparePriceActivity;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FMMyCommentActivity extends Activity implements OnClickListener,OnItemClickListener{

	/**
	 * Reassigned in every onCreate, so it holds the CommentHandler of the latest instance.
	 */
	public static Handler commentHandler;
	
	CommentData commentData;
	
	ListView commentList;
	
	LinearLayout footerLayout;
	
	CommentAdapter commentAdapter;
	
	LoadingDialog loadingDialog;
	
	HttpTask dataTask;
	
	int pageIndex = 0;
	
	int commentCount;
	
	/**
	 * True while the loading footer is attached; onItemClick also uses it to ignore taps on the
	 * footer row.
	 */
	boolean loadingMore = false;
	
	boolean pendingRefresh;
	
	boolean noMoreData = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_comment_list);
		FeimaorApplication.getInstance().addActivity(this);
		
		RelativeLayout main = (RelativeLayout)findViewById(R.id.main);
		int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,screenHeight));
		BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
		screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		Bitmap src = loader.loadScaledBitmap(R.drawable.comment_bg,screenWidth);
		Drawable drawable = new BitmapDrawable(src);
		main.setBackgroundDrawable(drawable);
		
		commentHandler = new CommentHandler(this);
		
		Button backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		commentList = (ListView)findViewById(R.id.list);
		
		// The header is added before any adapter is set and becomes position 0, which is why
		// onItemClick subtracts one.
		RelativeLayout headLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.my_comment_list_head, null);
		commentList.addHeaderView(headLayout);
		
		loadComments(true);
	}

	/**
	 * With requestRefresh true a blocking LoadingDialog is shown first. Example: pageIndex 0 gives
	 * {"pageIndex":0}, which is parsed into a JSONObject and serialized again for the request.
	 */
	final void loadComments(boolean requestRefresh)
	{
		if(requestRefresh){
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			loadingDialog.setOnDismissListener(new CommentDismissListener(this));
		}
		
		String jsonString = "{" + "\"pageIndex\":" + pageIndex + "}";
		JSONObject request = null;
		try{
			request = new JSONObject(jsonString);
		}
		catch(JSONException e){}
		dataTask = new CommentLoadTask(this,this,FeimaorApplication.getInstance().getOpCodeA(),FeimaorApplication.getInstance().getUtil(),requestRefresh);
		dataTask.request("myComment", request.toString(), request.toString(), false);
	}
	
	/**
	 * Hides the no-comment layout and adds the footer only once, when total exceeds pageSize, e.g.
	 * 30 over 10. It also builds a fresh adapter each call.
	 */
	static void showComments(FMMyCommentActivity activity)
	{
		((RelativeLayout)activity.findViewById(R.id.noComment)).setVisibility(View.GONE);
		activity.commentCount = activity.commentData.getComments().size();
		((Button)activity.findViewById(R.id.back)).setOnClickListener(activity);
		// more pages remain: show the loading footer once
		if(activity.commentData.getTotal() > activity.commentData.getPageSize() && !activity.loadingMore){
			activity.loadingMore = true;
			activity.footerLayout = (LinearLayout)LayoutInflater.from(activity.getApplicationContext())
					.inflate(R.layout.bottom_progress_bar, null);
			ImageView loadingImage = (ImageView)activity.footerLayout.findViewById(R.id.loading);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			loadingImage.startAnimation(animation);
			activity.commentList.addFooterView(activity.footerLayout);
		}
		activity.commentAdapter = new CommentAdapter(activity, activity.commentData.getComments());
		activity.commentList.setAdapter(activity.commentAdapter);
		activity.commentList.setOnItemClickListener(activity);
		activity.commentList.setOnScrollListener(new CommentScrollListener(activity));
	}
	
	/**
	 * Example: with total 30, 20 comments keep the footer and 30 remove it and clear loadingMore.
	 */
	static void refreshComments(FMMyCommentActivity activity)
	{
		activity.commentCount = activity.commentData.getComments().size();
		activity.commentAdapter.notifyDataSetChanged();
		// all comments loaded: drop the loading footer
		if(activity.commentCount >= activity.commentData.getTotal() && activity.loadingMore){
			activity.commentList.removeFooterView(activity.footerLayout);
			activity.loadingMore = false;
		}
	}
	
	static void showErrorDialog(FMMyCommentActivity activity, String message)
	{
		MessageDialog errorDialog = new MessageDialog(activity);
		errorDialog.setCancelable(false);
		errorDialog.setMessage(message);
		errorDialog.setPositiveButton(activity.getString(R.string.ok), new CommentErrorListener(activity));
		errorDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK){
			FeimaorApplication.getInstance().removeActivity(this);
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
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id)
	{
		// Example: with 10 comments and the footer shown, position 0 is the header, position 11 is
		// the footer, and position 3 opens comment index 2.
		if(position == 0){
			return;
		}
		else if(position - 1 == commentCount && loadingMore){
			return;
		}
		Intent intent = new Intent(this,FMComparePriceActivity.class);
		CommentItem item = (CommentItem) (commentData.getComments().get(position-1));
		intent.putExtra("goodsId", item.getGoodsId());
		startActivity(intent);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	static void close(FMMyCommentActivity activity)
	{
		FeimaorApplication.getInstance().removeActivity(activity);
	}
	
	@Override
	public void onDestroy()
	{
		// Recycles both cached bitmaps by resource id and releases the adapter if showComments
		// ever created it.
		super.onDestroy();
		
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.comment_bg);
		FeimaorApplication.getInstance().getCacheManager().recycleBitmap(R.drawable.no_content_bg);
		
		if(commentAdapter != null){
			commentAdapter.release();
			commentAdapter = null;
		}
	}
}
