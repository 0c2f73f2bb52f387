/*
 * Builds an overlay for paging through a document: a top bar with back and bar-toggle buttons, a
 * bottom strip of page thumbnails, an enlarged copy of the selected thumbnail and a "page of
 * total" label. buildViews creates these views and must run after thumbnails and pageCount are
 * filled in; selectPage then moves the enlarged copy and updates the label. Touches on the strip
 * are mapped to pages in onTouch, and clicks go to onClick. The PreviewListener hears back
 * presses, page changes at the end of a gesture and bar visibility changes, and the "settings"
 * SharedPreferences hold the selected page and bar visibility.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapUtil;

public class DMControler extends RelativeLayout implements View.OnClickListener, View.OnTouchListener{
	
    Context context; //上下文环境
    
    //小图片列表
    Bitmap thumbnails[]; 
    RelativeLayout thumbnailStrip; //放置小图
    
    RelativeLayout bottomBar; //底部的背景栏
    Button toggleButton; //设置显示隐藏状态栏的按钮
    TextView countLabel; //显示当前的页数和图片总数
    
    RelativeLayout topBar; //放置顶部的按钮
    AbsoluteLayout selectionLayer; //放在thumbnailStrip上面，显示选中的小图
    
    //状态
    float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density 
	;//获取屏幕密度
    int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;//屏幕宽度
    int pageCount = 0;//文件页数
    int currentIndex = 0; //当前选中图片的页数
    /**
     * Orientation from the current Configuration, read in buildViews; in landscape the display
     * height is taken as screenWidth.
     */
    int orientation; 
    int visibleThumbnails = 0; //显示的小图数量
    int maxThumbnails = 0; //屏幕能放下的小图数量
    /**
     * Pixels per page along the strip, set in buildViews. selectPage uses it to place the enlarged
     * thumbnail, and onTouch uses it to turn a touch x back into a page, so placement and
     * hit-testing share one scale.
     */
    float itemSpacing;
    boolean stateVisible;//状态是否可见
    private final int matchParent = LayoutParams.MATCH_PARENT;
    private final int wrapContent = LayoutParams.WRAP_CONTENT;
    
    Bitmap backBitmap;//返回按钮的图标
    /**
     * Toggle icon while the bars are shown; listBitmap is the icon while they are hidden.
     */
    Bitmap pictureBitmap; 
    Bitmap listBitmap;
    Bitmap titleBitmap;
 
    /**
     * Receives back, page and visibility events; onClick, onTouch and toggleStateBar call it
     * without a null check, so it must be set first.
     */
    private PreviewListener pageChangeListener;
    
    /**
     * Only stores the context and marks the bars visible; child views do not exist until
     * buildViews runs, and selectPage does nothing before then.
     */
    public DMControler(Context conText){
        super(conText);
        stateVisible = true;
        this.context = conText;
    }
    

    public DMControler(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	stateVisible = true;
        this.context = context;
    }
    
    public DMControler(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	stateVisible = true;
        this.context = context;
    }
    
    // 对前count个字符串冒泡排序
    static void sortStrings(String[] items, int count) {
    	// Bubble-sorts the first count entries ascending by compareTo and leaves the rest as they
    	// are; for example, [c, a, b, z] with count 3 becomes [a, b, c, z]. A count of 0 or 1
    	// changes nothing.
    	for (int i = 0; i < count - 1; i++) {
    		for (int j = 0; j < count - i - 1; j++) {
    			if (items[j + 1].compareTo(items[j]) < 0) {
    				String tmp = items[j + 1];
    				items[j + 1] = items[j];
    				items[j] = tmp;
    			}
    		}
    	}
    }
    
    /**
     * Queues a TitleUpdateTask on this view's message queue, so it runs on the UI thread even when
     * called from another thread.
     */
    public final void postTitle(String title) {
	post(new TitleUpdateTask(this, title));
    }
    
    // 创建顶部按钮、小图列表和页数显示
    static void buildViews(DMControler controler) {
    	// Must run after thumbnails and pageCount are set, because it fills the strip from
    	// thumbnails and ends by selecting the saved page.
    	controler.orientation = controler.getResources().getConfiguration().orientation;
    	if (controler.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		controler.screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
    	} else if (controler.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		controler.screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
    	}
    	controler.titleBitmap = BitmapUtil.getBitmap(R.drawable.bg_dmbrowse_title);
    	controler.backBitmap = BitmapUtil.getBitmap(R.drawable.btn_dm_back);
    	controler.pictureBitmap = BitmapUtil.getBitmap(R.drawable.btn_dmpicture);
    	controler.listBitmap = BitmapUtil.getBitmap(R.drawable.btn_dmlist);
    	controler.topBar = new RelativeLayout(controler.context);
    	controler.bottomBar = new RelativeLayout(controler.context);
    	controler.thumbnailStrip = new RelativeLayout(controler.context);
    	controler.selectionLayer = new AbsoluteLayout(controler.context);
    	controler.bottomBar.setGravity(Gravity.CENTER);
    	// Both the bar and the strip feed onTouch, which converts either view's coordinates to the
    	// strip's.
    	controler.bottomBar.setOnTouchListener(controler);
    	controler.thumbnailStrip.setOnTouchListener(controler);
    	controler.topBar.setBackgroundDrawable(new BitmapDrawable(controler.titleBitmap));
    	controler.bottomBar.setBackgroundDrawable(new BitmapDrawable(controler.titleBitmap));
    	
    	//返回按钮
    	RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams((int) (50 * controler.density),
    			(int) (44.6 * controler.density));
    	backParams.addRule(RelativeLayout.CENTER_VERTICAL);
    	backParams.setMargins((int) (10 * controler.density), 0, 0, 0);
    	Button backButton = new Button(controler.context);
    	// The ids reuse the FILL_PARENT (-1) and WRAP_CONTENT (-2) constants, which onClick
    	// switches on to tell the two buttons apart.
    	backButton.setId(LayoutParams.FILL_PARENT);
    	backButton.setOnClickListener(controler);
    	backButton.setBackgroundDrawable(new BitmapDrawable(controler.backBitmap));
    	controler.topBar.addView(backButton, backParams);
    	
    	//显示隐藏状态栏的按钮
    	RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams((int) (76.6 * controler.density),
    			(int) (46.6 * controler.density));
    	toggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	toggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
    	toggleParams.setMargins(0, 0, (int) (10 * controler.density), 0);
    	controler.toggleButton = new Button(controler.context);
    	controler.toggleButton.setId(LayoutParams.WRAP_CONTENT);
    	controler.toggleButton.setOnClickListener(controler);
    	controler.toggleButton.setBackgroundDrawable(new BitmapDrawable(controler.pictureBitmap));
    	controler.topBar.addView(controler.toggleButton, toggleParams);
    	
    	// Each thumbnail slot is 34 dp wide, with 10 dp kept free; at density 2 and width 720 this
    	// gives (720 - 20) / 68 = 10 slots.
    	controler.maxThumbnails = (int) (controler.screenWidth - 10 * controler.density) / (int) (34 * controler.density);
    	if (controler.pageCount > controler.maxThumbnails) {
    		// With more pages than slots, every page gets a narrower share of the strip for touch
    		// and selection: 10 slots and 25 pages at density 2 give (680 - 82) / 24 ≈ 24.9 px per
    		// page. Otherwise each page gets one 34 dp slot.
    		controler.itemSpacing = (controler.maxThumbnails * 34 * controler.density - 41 * controler.density)
    				/ (controler.pageCount - 1);
    		controler.visibleThumbnails = controler.maxThumbnails;
    	} else {
    		controler.visibleThumbnails = controler.pageCount;
    		controler.itemSpacing = 34 * controler.density;
    	}
    	// Only the first visibleThumbnails bitmaps are shown, at 34 dp steps, so thumbnails must
    	// hold at least that many.
    	for (int i = 0; i < controler.visibleThumbnails; i++) {
    		ImageView thumbnail = new ImageView(controler.context);
    		thumbnail.setImageBitmap(controler.thumbnails[i]);
    		thumbnail.setBackgroundResource(R.drawable.thumbnail_bg);
    		RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams((int) (30 * controler.density),
    				(int) (40 * controler.density));
    		thumbParams.addRule(RelativeLayout.CENTER_VERTICAL);
    		thumbParams.setMargins((int) (34 * controler.density) * i, 0, 0, 0);
    		controler.thumbnailStrip.addView(thumbnail, thumbParams);
    	}
    	
    	SharedPreferences settings = controler.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    	// Reads the page stored under dmThumbnailIndex, defaulting to 0; the label shows it
    	// counted from 1.
    	controler.currentIndex = settings.getInt("dmThumbnailIndex", 0);
    	int page = controler.currentIndex + 1;
    	controler.countLabel = new TextView(controler.context);
    	controler.countLabel.setText(String.valueOf(page) + " of " + controler.pageCount);
    	controler.countLabel.setTextColor(Color.WHITE);
    	controler.countLabel.setTextSize(18);
    	controler.countLabel.setBackgroundColor(Color.argb(128, 0, 0, 0));
    	controler.countLabel.setPadding((int) (15 * controler.density), (int) (4 * controler.density),
    			(int) (15 * controler.density), (int) (4 * controler.density));
    	RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
    			LayoutParams.WRAP_CONTENT);
    	countParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	countParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	countParams.setMargins(0, 0, 0, (int) (80 * controler.density));
    	RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
    			(int) (44.6 * controler.density));
    	topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
    			(int) (60 * controler.density));
    	bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	controler.bottomBar.setPadding((int) (5 * controler.density), 0, (int) (5 * controler.density), 0);
    	RelativeLayout.LayoutParams stripParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
    			(int) (60 * controler.density));
    	stripParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	stripParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
    			(int) (60 * controler.density));
    	layerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	// Children added later draw on top, so the selection layer covers the strip and the label
    	// covers both.
    	controler.addView(controler.topBar, topParams);
    	controler.addView(controler.bottomBar, bottomParams);
    	controler.addView(controler.thumbnailStrip, stripParams);
    	controler.addView(controler.selectionLayer, layerParams);
    	controler.addView(controler.countLabel, countParams);
    	// Called only after countLabel and selectionLayer exist, since selectPage returns early
    	// while countLabel is null.
    	controler.selectPage(controler.currentIndex);
    	
    	boolean firstEnter = settings.getBoolean("firstEnter", false);
    	controler.stateVisible = settings.getBoolean("showState", true);
    	// The saved bar visibility is applied only when firstEnter is false, which is also its
    	// default. Otherwise the views stay visible while stateVisible still takes the saved
    	// value.
    	if (!firstEnter) {
    		if (controler.stateVisible) {
    			controler.countLabel.setVisibility(View.VISIBLE);
    			controler.bottomBar.setVisibility(View.VISIBLE);
    			controler.thumbnailStrip.setVisibility(View.VISIBLE);
    			controler.selectionLayer.setVisibility(View.VISIBLE);
    			controler.toggleButton.setBackgroundDrawable(new BitmapDrawable(controler.pictureBitmap));
    		} else {
    			controler.countLabel.setVisibility(View.GONE);
    			controler.bottomBar.setVisibility(View.GONE);
    			controler.thumbnailStrip.setVisibility(View.GONE);
    			controler.selectionLayer.setVisibility(View.GONE);
    			controler.toggleButton.setBackgroundDrawable(new BitmapDrawable(controler.listBitmap));
    		}
    	}
    }
    
    /**
     * Refreshes the label and replaces the enlarged thumbnail for page; pages outside the
     * thumbnails array are ignored.
     */
    public final void selectPage(int page) {
    	if(this.countLabel == null) return;
    	if(page < 0 || page >= this.thumbnails.length) return;
    	
    	this.countLabel.setText(String.valueOf(page + 1) + " of " + pageCount);
    	//清空选中的小图
    	this.selectionLayer.removeAllViews();
		// Centers the pages in screenWidth and steps itemSpacing per page. Example at density 2
		// and width 720: with 25 pages over 10 slots and spacing 24.9, page 3 lands at (720 - 680
		// + 8) / 2 + 74.7 ≈ 98; with 5 pages and spacing 68 it lands at (720 - 340 + 8) / 2 + 204
		// = 398.
		int x = (int)(pageCount > visibleThumbnails ? ((this.screenWidth - this.maxThumbnails* 34 * density + 4 * density) / 2 + this.itemSpacing * page) :
		    	((this.screenWidth - this.pageCount * this.itemSpacing + 4 * density) / 2 + this.itemSpacing * page));
	    ImageView thumbnail = new ImageView(this.context);
	    thumbnail.setBackgroundResource(R.drawable.thumbnail_bg);
	    thumbnail.setImageBitmap(this.thumbnails[page]);
	    // The enlarged copy is 37.5 by 50 dp, against the strip's 30 by 40 dp thumbnails.
	    int width = (int) (37.5 * density);
	    int height = (int) (50 * density);
	    int topMargin = (int) (5 * density);
	    AbsoluteLayout.LayoutParams abParams = new AbsoluteLayout.LayoutParams(width, height, x, topMargin);
	    this.selectionLayer.addView(thumbnail, abParams);
	    
		// A new ThumbnailScrollTask is started on each selection.
		new ThumbnailScrollTask(this, page).start();
    }
    
    /**
     * Flips the four bottom views between VISIBLE and GONE, swaps the toggle icon, tells the
     * listener and saves the new state under showState, which buildViews reads back.
     */
    public final void toggleStateBar(){
    	
    	if(stateVisible){
    		countLabel.setVisibility(View.GONE);
    		bottomBar.setVisibility(View.GONE);
    		thumbnailStrip.setVisibility(View.GONE);
    		selectionLayer.setVisibility(View.GONE);
    		//设置按钮的图标
    		toggleButton.setBackgroundDrawable(new BitmapDrawable(listBitmap));
    		stateVisible = false;
    	}else{
    		countLabel.setVisibility(View.VISIBLE);
    		bottomBar.setVisibility(View.VISIBLE);
    		thumbnailStrip.setVisibility(View.VISIBLE);
    		selectionLayer.setVisibility(View.VISIBLE);
    		//设置按钮的图标
    		toggleButton.setBackgroundDrawable(new BitmapDrawable(pictureBitmap));
    		stateVisible = true;
    	}
    	pageChangeListener.onStateChanged(stateVisible);
    	SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);//实例化一个sharedPreferences
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showState", stateVisible);
		// commit writes synchronously, so the saved state is in place when this returns.
		editor.commit();
    }
    


	@Override
	public void onClick(View v) {
		// Ids match those given in buildViews: -1 is the back button and -2 the toggle.
		switch (v.getId()) {
		case LayoutParams.FILL_PARENT:
			//返回
			pageChangeListener.onBack();
			break;
		case LayoutParams.WRAP_CONTENT:
			toggleStateBar();
			//显示隐藏小图
			break;
		}
	}

	public void setOnPageChangeListener(PreviewListener preview) {
		pageChangeListener = preview;
	}
    
    
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {//根据layout的相对坐标设置来判别event.getX()

		// x is taken relative to the strip's left edge, whichever view was touched. Example: x 150
		// px with a spacing of 68 gives page 2.
		float x = event.getX() + v.getLeft() - this.thumbnailStrip.getLeft();
		int page = (int) Math.floor(x / this.itemSpacing);//计算真实页数
		// Touches left of the strip or past the last page are ignored, and a page that is already
		// selected is not redrawn.
		if (page >= 0 && page < this.pageCount) {
			if (this.currentIndex != page) {
				this.currentIndex = page;
				selectPage(this.currentIndex);
			}
		}

		//抬起或取消
		if (1 == event.getAction() || 3 == event.getAction()) {
			// The listener hears only the final page of a gesture, which is the last valid one
			// touched even if the finger ended outside the strip.
			pageChangeListener.onPageChanged(this.currentIndex);
		}
		// Consuming every event keeps move events coming for the rest of the gesture.
		return true;
	}
}
