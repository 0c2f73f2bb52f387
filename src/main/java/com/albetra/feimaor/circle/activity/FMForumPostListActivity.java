/*
 * Hosts a ViewPager of forum theme pages with a tab indicator, a sort menu popup and a post
 * button. onCreate restores the application-wide start entity and theme list from saved state and
 * resolves the starting theme through initState. It also copies the saved list state (entities,
 * page number, total, page index, first visible row) into savedState, so a page can be rebuilt
 * instead of reloaded. Pages hand their list state back through setListBundle, setFirstVisible and
 * setPostInfo, and onSaveInstanceState writes it out. The back button and back key both go through
 * requestLogin. A receiver for "com.albetra.circle.has_login" is registered in onCreate and
 * unregistered by whichever of exit or onDestroy runs first.
 */
package com.albetra.feimaor.circle.activity;

import a_vcard.android.text.TextUtils;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.StartEntity;
import com.albetra.feimaor.circle.util.LoginHelper;
import com.albetra.feimaor.circle.adapter.ForumPagerAdapter;
import com.albetra.feimaor.circle.entity.ThemeEntity;
import com.albetra.feimaor.circle.view.TabPageIndicator;
import com.albetra.feimaor.view.CustomStorkeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 板块区帖子列表界面
 *
 */
public class FMForumPostListActivity extends BaseFragmentCircleActivity {
	
	/**
     * 主题id
     */
    private int themeId;
    /**
     * 当前主题的位置
     */
    private int currentIndex = -1;
    
    /**
     * 当前主题的位置
     */
    int currentPosition = -1;
    
    /**
     * 弹出菜单
     */
    private PopupWindow menuPopup = null;
    private TextView menuItem1 = null;
    private TextView menuItem2 = null;
    private View menuView = null;
    
    /**
     * 返回按钮
     */
    private Button backButton;
    
    /**
     * 菜单按钮
     */
    CustomStorkeView moreButton;
    private ImageView moreIcon;
    
    /**
     * 发贴按钮
     */
    private Button submitButton;
    
    /**
     * viewpager相关
     */
    private ViewPager viewPager;
    ForumPagerAdapter pagerAdapter;
    
    /**
     * viewpager title
     */
    private TabPageIndicator tabIndicator;

    /**
     * 过滤类型
     */
    int typeFilter = 0;
    
    /**
     * Set when the post button had to open the login screen; cleared again through resetNeedLogin.
     */
    boolean needLogin = false;
    /**
     * True on a fresh start, restored from the bundle otherwise, and cleared through resetFirst.
     */
    boolean isFirst = false;
    
    /**
     * 滚动条插值
     */
    private int firstVisible = 0;
    
    private Handler handler;
    
    /**
     * 弹框/刷新保存数据的变量
     */
    private Bundle listBundle = null;
    /**
     * Holds the restored list state for one use: it is nulled after rebuilding page 0 here, or
     * through clearSavedState. currentState keeps the same bundle for onActivityResult.
     */
    Bundle savedState = null;
    private Bundle currentState = null;
    
    /**
     * 保存状态
     */
    private Bundle savedInstanceState = null;
    
    /**
     * 实时更新帖子数据
     */
    private int postId, shareNum;
    /**
     * Kept so exit and onDestroy can unregister it; nulling it after unregistering stops a second
     * unregister.
     */
    private LoginReceiver loginReceiver;

    static void resetNeedLogin(FMForumPostListActivity activity) {
    	activity.needLogin = false;
    }

    static void resetFirst(FMForumPostListActivity activity) {
    	activity.isFirst = false;
    }

    static void clearSavedState(FMForumPostListActivity activity) {
    	activity.savedState = null;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so onActivityResult can tell a restored instance apart. It nulls this after one
		// use, so currentState is applied there at most once.
		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.activity_fm_forum_list);
		
		loginReceiver = new LoginReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.albetra.circle.has_login");
		this.registerReceiver(loginReceiver, intentFilter);
		
		// 恢复保存的启动数据和主题列表
		if (savedInstanceState != null) {
			isFirst = savedInstanceState.getBoolean("isFirst");
			StartEntity startEntity = (StartEntity) savedInstanceState.getSerializable("startEntity");
			FeimaorApplication.getInstance().setStartEntity(startEntity);
			// Written back to the application before initState reads getThemeEntities, so the
			// restored theme list is what the fresh-start branch would see.
			ArrayList themeEntities = savedInstanceState.getParcelableArrayList("themeEntitys");
			FeimaorApplication.getInstance().setThemeEntities(themeEntities);
		} else {
			isFirst = true;
		}
		
		// Must run before the pager is built: it sets currentIndex, currentPosition and the
		// handler used by the menu and by logout.
		initState(savedInstanceState);
		// These locals shadow the postId and shareNum fields. They only carry restored values into
		// PageChangeListener and the page 0 rebuild; the fields are filled later through
		// setPostInfo.
		int shareNum = 0;
		int postId = 0;
		savedState = new Bundle();
		// -1 means no page saved its list state, because fragIndex is written only when listBundle
		// was set.
		int fragIndex = -1;
		if (savedInstanceState != null) {
			fragIndex = savedInstanceState.getInt("fragIndex", -1);
			postId = savedInstanceState.getInt("postId");
			shareNum = savedInstanceState.getInt("shareNum");
			savedState.putParcelableArrayList("listEntity", savedInstanceState.getParcelableArrayList("listEntity"));
			savedState.putInt("pageNumber", savedInstanceState.getInt("pageNumber"));
			savedState.putInt("total", savedInstanceState.getInt("total"));
			savedState.putInt("pageIndex", savedInstanceState.getInt("pageIndex"));
			savedState.putInt("firstVisible", savedInstanceState.getInt("firstVisible"));
		}
		// currentState aliases the bundle before savedState may be nulled below.
		currentState = savedState;

		// 初始化组件
		backButton = (Button) findViewById(R.id.back_btn);
		submitButton = (Button) findViewById(R.id.submit_btn);
		moreButton = (CustomStorkeView) findViewById(R.id.menu_btn);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		moreIcon = (ImageView) findViewById(R.id.menu_btn_icon);

		// 初始化viewpager相关组件
		pagerAdapter = new ForumPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);

		tabIndicator.setViewPager(viewPager);
		// 接收滑动信息
		tabIndicator.setOnPageChangeListener(new PageChangeListener(this, savedInstanceState, fragIndex, postId, shareNum));
		tabIndicator.setCurrentItem(currentIndex);

		// 初始化数据
		if (currentIndex == 0) {
			// The saved list is reused only when restoring and the saved page was index 0;
			// otherwise page 0 loads fresh with the current filter.
			if (savedInstanceState != null && fragIndex == 0 && savedState != null) {
				pagerAdapter.updateFilterWithState(savedState, typeFilter, currentPosition, postId, 0, shareNum, 0);
				savedState = null;
			} else {
				pagerAdapter.updateFilter(typeFilter, currentPosition,false);
			}
		}

		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		moreIcon.setOnClickListener(this);
		moreButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_btn:
			requestLogin();
			break;
		case R.id.menu_btn_icon :
		case R.id.menu_btn :
			if (this.menuPopup != null && this.menuPopup.isShowing()) {
				this.menuPopup.dismiss();
			} else {
				this.initPopupItems();
				Rect frame = new Rect();
				this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The popup's y offset is the visible frame top plus the status_bar_height
				// dimension; for example a top of 50 px plus 75 px places it 125 px down.
				final int statusBarHeight = frame.top + getResources().getDimensionPixelSize(R.dimen.status_bar_height);
				this.menuPopup = new PopupWindow(this.menuView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
				this.menuPopup.setBackgroundDrawable(new BitmapDrawable());
				this.menuPopup.setTouchable(true);
				this.menuPopup.setOutsideTouchable(true);
				this.menuPopup.showAtLocation(moreButton, Gravity.TOP, 0, statusBarHeight);
			}
			break;
		case R.id.menu_item_1:
		case R.id.menu_item_2:
			if (this.menuPopup != null && this.menuPopup.isShowing()) {
				this.menuPopup.dismiss();
			}

			// The tapped item's label is what ThemeSelectTask receives, so the chosen sort is
			// identified by its text; posting to handler runs the task after the popup has been
			// dismissed.
			String filterStr = ((TextView) v).getText().toString();

			// 加载数据
			handler.post(new ThemeSelectTask(this, filterStr));
			break;
		case R.id.submit_btn:
			StartEntity entity = FeimaorApplication.getInstance().getStartEntity();
			// Posting needs a start entity with a user and a non-empty token; failing any of these
			// opens the login screen and sets needLogin.
			if(entity == null ||entity.getUser()==null){
				LoginHelper.showLogin(this);
				needLogin = true;
			}else if(TextUtils.isEmpty(entity.getUser().getToken())){
				LoginHelper.showLogin(this);
				needLogin = true;
			}else{
				Intent intent = new Intent(this, FMPostSubmitActivity.class);
				Bundle bundle = new Bundle();
				// The post screen gets origin 10 and the current theme position; it is started
				// with request code 0.
				bundle.putInt("from", 10);
				bundle.putInt("currentPosition", currentPosition);
				intent.putExtras(bundle);
				this.startActivityForResult(intent, 0);
				this.overridePendingTransition(R.anim.in_from_right, 0);
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, never the request code. Code 0 is ignored. Code 10
		// updates the counts of one post. Codes 3 and 4 only show a tip. Any other code reloads
		// the current page, with a toast first for codes 1 and 2.
		if (resultCode != 0) {
			if (10 == resultCode) {
				Bundle bundle = data.getExtras();
				int postId = bundle.getInt("postId");
				int replyNum1 = bundle.getInt("replyNum");
				int shareNum1 = bundle.getInt("shareNum");
				int goodNum1=bundle.getInt("goodNum");
				// A restored instance rebuilds from currentState once; later results use
				// updateFilter with the new reply, share and good counts.
				if(savedInstanceState!=null){
					pagerAdapter.updateFilterWithState(currentState, typeFilter, currentPosition, postId, replyNum1, shareNum1,goodNum1);
					savedInstanceState=null;
				}else{
					pagerAdapter.updateFilter(typeFilter, currentPosition, false, postId, replyNum1, shareNum1,goodNum1);
				}
			} else if (3 == resultCode) {
				String tip = data.getStringExtra("msg");
				// An empty "msg" extra falls back to the submit_tip_pass string.
				if (TextUtils.isEmpty(tip)) {
					tip = getString(R.string.submit_tip_pass);
				}
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
			}else if (4 == resultCode) {
				Toast.makeText(this, getString(R.string.submit_tip_manager), Toast.LENGTH_SHORT).show();
			} else {
				if (1 == resultCode) {
					Toast.makeText(this, getString(R.string.submit_tip_fail), Toast.LENGTH_SHORT).show();
				} else if (2 == resultCode) {
					Toast.makeText(this, getString(R.string.submit_tip_duplicate), Toast.LENGTH_SHORT).show();
				}
				pagerAdapter.updateFilter(typeFilter, currentPosition, true);
			}
		}
	}

	/**
	 * 加载菜单组件
	 */
	private void initPopupItems() {
		if (this.menuView == null) {
			this.menuView = View.inflate(this, R.layout.include_menu_forum_list, null);
		}
		if (this.menuItem1 == null) {
			this.menuItem1 = (TextView) this.menuView.findViewById(R.id.menu_item_1);
		}
		if (this.menuItem2 == null) {
			this.menuItem2 = (TextView) this.menuView.findViewById(R.id.menu_item_2);
		}
		// The three sort labels are indexed by typeFilter, and the current one is left out. For
		// example, typeFilter 1 leaves most-replies and default for the two menu items.
		int[] ids = { R.string.menu_text_sort_most_replies, R.string.menu_text_sort_hottest, R.string.menu_text_sort_default };
		List menuNames = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			if (i != typeFilter) {
				menuNames.add(ids[i]);
			}
		}
		this.menuItem1.setText(getResources().getString(((Integer) menuNames.get(0)).intValue()));
		this.menuItem2.setText(getResources().getString(((Integer) menuNames.get(1)).intValue()));
		this.menuItem1.setOnClickListener(this);
		this.menuItem2.setOnClickListener(this);
	}

	/**
	 * 初始化状态数据
	 */
	private void initState(Bundle savedInstanceState) {
		// A new PostHandler is made on every call. On a fresh start the position of the theme
		// whose id matches the intent's themeId is searched in the application list; if none
		// matches, currentIndex and currentPosition stay -1.
		this.handler = new PostHandler(this);
		if (savedInstanceState == null) {
			this.themeId = getIntent().getIntExtra("themeId", 0);
			List themeEntities = FeimaorApplication.getInstance().getThemeEntities();
			for (int i = 0; i < themeEntities.size(); i++) {
				if (((ThemeEntity) themeEntities.get(i)).getId() == this.themeId) {
					this.currentIndex = i;
					currentPosition = currentIndex;
					break;
				}
			}
		} else {
			this.themeId = savedInstanceState.getInt("themeId");
			this.currentIndex = savedInstanceState.getInt("index");
			this.currentPosition = savedInstanceState.getInt("currentPosition");
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here and handled like the back button.
		boolean hasHandle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            requestLogin();
            hasHandle = true;
        } else {
            hasHandle = super.onKeyDown(keyCode, event);
        }
        return hasHandle;
	}
	
	private void requestLogin(){
		// Leaves directly only when there is no session id and no user info; otherwise a logout
		// request goes out with handler and code 1.
		if (TextUtils.isEmpty(FeimaorApplication.getInstance().getSessionId()) && FeimaorApplication.getInstance().getUserInfo() == null) {
			exit();
		} else {
			LoginHelper.requestLogout(this, handler, 1);
		}
	}
	
	@Override
    protected void onDestroy() {
        // Skipped when exit already unregistered the receiver and nulled it.
        if (loginReceiver != null) {
            this.unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
        
		super.onDestroy();
	}

	@Override
	protected final void exit() {
		if (this.menuPopup != null && this.menuPopup.isShowing()) {
			this.menuPopup.dismiss();
		} 
        if (loginReceiver != null) {
        	this.unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
        
        // Leaving clears the application's post cache along with the popup and receiver.
        FeimaorApplication.getInstance().getPostCache().clear();
        
		super.exit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate and initState.
        outState.putBoolean("isFirst", isFirst);
		outState.putInt("themeId", themeId);
		outState.putInt("index", currentIndex);
		outState.putInt("currentPosition", currentPosition);
		
		//实时更新帖子数据
		outState.putInt("shareNum", shareNum);
		outState.putInt("postId", postId);
		
		outState.putSerializable("startEntity", FeimaorApplication.getInstance().getStartEntity());
		outState.putParcelableArrayList("themeEntitys", FeimaorApplication.getInstance().getThemeEntities());
		
		// List state, fragIndex and firstVisible are written only after a page handed over a
		// bundle; otherwise onCreate reads fragIndex as -1.
		if(listBundle!=null){
			outState.putParcelableArrayList("listEntity", listBundle.getParcelableArrayList("listEntity"));
			outState.putInt("pageNumber", listBundle.getInt("pageNumber"));
			outState.putInt("total", listBundle.getInt("total"));
			outState.putInt("pageIndex", listBundle.getInt("pageIndex"));
			outState.putInt("fragIndex", listBundle.getInt("fragIndex"));
			//滚动条插值
			outState.putInt("firstVisible", firstVisible);
		}
	}
	
	/**
	 * 插值listview返回之前数据
	 * @param bundle
	 */
	public final void setListBundle(Bundle bundle){
		// Set by a page so its list can be saved with this activity's state.
		this.listBundle = bundle;
	}
	
	/**
	 * 设置滚动条的值
	 * @param firstPosition
	 */
	public final void setFirstVisible(int firstPosition){
		// Written to the saved state as "firstVisible" alongside the list bundle.
		this.firstVisible = firstPosition;
	}
	
	public final void setPostInfo(int postId1,int shareNum1){
		// These values are saved as "postId" and "shareNum" for the next onCreate.
		this.postId = postId1;
		this.shareNum = shareNum1;
	}
}
