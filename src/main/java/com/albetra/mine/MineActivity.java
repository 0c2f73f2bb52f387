package com.albetra.mine;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.BaseActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.MineEntity;
import com.albetra.entity.StartEntity;
import com.albetra.entity.StartUserInfoEntity;
import com.albetra.mine.account.AccountManageActivity;
import com.albetra.mine.account.LoginActivity;
import com.albetra.mine.collection.MyCollectionActivity;
import com.albetra.mine.comment.MyCommentActivity;
import com.albetra.mine.dynamic.NearbyScanDynamicActivity;
import com.albetra.mine.exchange.ExchangeStoreActivity;
import com.albetra.mine.forum.MyForumActivity;
import com.albetra.mine.history.FMBarcodeHistoryActivity;
import com.albetra.mine.point.MyPointActivity;
import com.albetra.mine.score.MyScoreActivity;
import com.albetra.mine.setting.MySetActivity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.JsonCacheUtil;
import com.albetra.welfare.WelfareActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MineActivity extends BaseActivity implements View.OnClickListener {

    private Handler handler;

    private TextView simulationBarText;    //模拟符号条
    private RelativeLayout titleLayout;   //标题logo条
    private RelativeLayout progLayout;    //loading背景
    private RelativeLayout topLayout;    //我的界面上半部分的背景
    private LinearLayout hasNotLoginLayout; //没登录的布局
    private RelativeLayout hasLoginLayout;  //登录后的布局
    private NetworkImageView headImage;   //头像
    private TextView nameText;           //昵称
    private TextView manageAccountText;    //账户管理
    private TextView loginNowText;     //现在登录

    private TextView pointText;        //积分
    private TextView scoreText;        //得分
    private TextView postText;          //帖子
    private ImageView levelImage;    //等级图标
    private TextView levelIntroductionText; //等级说明
    private TextView forumMessageNumText;         //论坛提示text
    private TextView commentMessageNumText;        //评论提示text
    private TextView scoreIntroduction;    //得分说明
    private TextView pointIntroduction;   //积分说明

    private RelativeLayout dynamicLayout;   //附近动态
    private RelativeLayout historyLayout;   //扫描历史
    private RelativeLayout collectionLayout; //我的收藏
    private RelativeLayout forumLayout;      //我的论坛
    private RelativeLayout commentLayout;    //我的评论
    private RelativeLayout scoreLayout;      //我的得分
    private RelativeLayout pointLayout;      //我的积分
    private RelativeLayout exchangeLayout;    //积分兑换
    private RelativeLayout setLayout;      //设置


    private PullToRefreshScrollView scroll;
    private String lastUpdate;
    private GetDataTask task;

    private float density;//显示图片的规则
    private RequestQueue mQueue;
    private int topLayoutHeight;

    private final int LOGIN_REQUEST = 11;
    private final int MANAGE_REQUEST = 12;
    private final int LOGIN_REQUEST_OF_COLLECTION = 13;
    private final int LOGIN_REQUEST_OF_FORUM = 14;
    private final int LOGIN_REQUEST_OF_COMMENT = 15;
    private final int LOGIN_REQUEST_OF_SCORE = 16;
    private final int LOGIN_REQUEST_OF_POINT = 17;
    private final int LOGIN_REQUEST_OF_EXCHANGE = 18;
    private final int MYFORUM = 19;
    private final int MYCOMMENT = 20;

    private ImageLoader loader;

    private Drawable cutDrawable = null;
    private int barHeight = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mine);

        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            barHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        topLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.mine_home_top_height);
        density = FmTmApplication.getInstance().getDensity();
        mQueue = FMutils.newRequestQueue(MineActivity.this);
        loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
        if (savedInstanceState != null) {
            StartEntity startEntity = (StartEntity) savedInstanceState.getSerializable("startEntity");
            FmTmApplication.getInstance().setStartEntity(startEntity);
        }

        initHandler();
        initView();
        initLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("startEntity", FmTmApplication.getInstance().getStartEntity());
    }

    @Override
    public void changeSkin() {
        topLayout.setBackgroundDrawable(GlobalSkin.getInstance().getSkin().mineTopBg);
        titleLayout.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
    }

    @Override
    public void setTopView() {
        topView = titleLayout;
    }

    private void initHandler() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1://请求失败
                        if (scroll.isRefreshing()) {
                            scroll.onRefreshComplete();
                        }
                        progLayout.setVisibility(View.GONE);
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            Toast.makeText(MineActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MineActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2://请求成功
                        if (scroll.isRefreshing()) {
                            scroll.onRefreshComplete();
                        }
                        String jsonStr = (String) msg.obj;
                        JsonCacheUtil.backupEntity("MineActivity", jsonStr);
                        if (!parseJsonStr(jsonStr)) {
                            showEmptyLayout();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView() {
        progLayout = (RelativeLayout) findViewById(R.id.rlayout_prog);
        topLayout = (RelativeLayout) findViewById(R.id.rlayout_top);
        topLayout.setBackgroundDrawable(GlobalSkin.getInstance().getSkin().mineTopBg);

        simulationBarText = (TextView) findViewById(R.id.text_simulation_bar);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
        simulationBarText.setLayoutParams(titleLp);

        titleLayout = (RelativeLayout) findViewById(R.id.rlayout_title);
        if (FmTmApplication.getInstance().getBuildVersion().equals("app1")) {
            titleLayout.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        } else {
            titleLayout.setBackgroundResource(R.drawable.background_section);
        }

        scroll = (PullToRefreshScrollView) findViewById(R.id.scroll);
        scroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (!TextUtils.isEmpty(lastUpdate)) {
                    scroll.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.last_update) + lastUpdate);
                }
                task = new GetDataTask();
                task.execute();
            }
        });

        hasNotLoginLayout = (LinearLayout) findViewById(R.id.rlayout_has_not_login);
        hasNotLoginLayout.setVisibility(View.GONE);
        loginNowText = (TextView) findViewById(R.id.text_login_now);
        loginNowText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        loginNowText.setOnClickListener(this);

        hasLoginLayout = (RelativeLayout) findViewById(R.id.rlayout_has_login);
        hasLoginLayout.setVisibility(View.GONE);
        headImage = (NetworkImageView) findViewById(R.id.image_head);
        manageAccountText = (TextView) findViewById(R.id.text_manage_account);
        manageAccountText.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.text_name);
        levelImage = (ImageView) findViewById(R.id.image_level);
        levelIntroductionText = (TextView) findViewById(R.id.text_level_introduction);
        levelIntroductionText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        levelIntroductionText.setOnClickListener(this);
        pointText = (TextView) findViewById(R.id.text_point);
        scoreText = (TextView) findViewById(R.id.text_score);
        postText = (TextView) findViewById(R.id.text_post);

        dynamicLayout = (RelativeLayout) findViewById(R.id.rlayout_dynamic);
        historyLayout = (RelativeLayout) findViewById(R.id.rlayout_history);
        collectionLayout = (RelativeLayout) findViewById(R.id.rlayout_collection);
        forumLayout = (RelativeLayout) findViewById(R.id.rlayout_forum);
        commentLayout = (RelativeLayout) findViewById(R.id.rlayout_comment);
        scoreLayout = (RelativeLayout) findViewById(R.id.rlayout_score);
        pointLayout = (RelativeLayout) findViewById(R.id.rlayout_point);
        exchangeLayout = (RelativeLayout) findViewById(R.id.rlayout_exchange);
        setLayout = (RelativeLayout) findViewById(R.id.rlayout_set);
        dynamicLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        collectionLayout.setOnClickListener(this);
        forumLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        scoreLayout.setOnClickListener(this);
        pointLayout.setOnClickListener(this);
        exchangeLayout.setOnClickListener(this);
        findViewById(R.id.contact_us).setOnClickListener(this);
        setLayout.setOnClickListener(this);

        forumMessageNumText = (TextView) findViewById(R.id.text_forum_message_num);
        commentMessageNumText = (TextView) findViewById(R.id.text_comment_message_num);
        scoreIntroduction = (TextView) findViewById(R.id.text_score_introduction);
        pointIntroduction = (TextView) findViewById(R.id.text_point_introduction);
        scoreIntroduction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        pointIntroduction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        scoreIntroduction.setOnClickListener(this);
        pointIntroduction.setOnClickListener(this);
    }

    /**
     * １　先从 Intent 取 json；拿数据
     * ２　取不到时：在线且已登录则网络请求，离线则读缓存，否则显示未登录界面
     */
    public void initLayout() {

        String json = this.getIntent().getStringExtra("MineActivity");
        if (!parseJsonStr(json)) {
            if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                if (FmTmApplication.getInstance().checkLogin() == 1) {
                    httpPost();
                } else {
                    showEmptyLayout();
                }
            } else {
                json = JsonCacheUtil.getEntityJsonStr("MineActivity");
                if (!parseJsonStr(json)) {
                    showEmptyLayout();
                }
            }
        }
    }

    private MineEntity mineEntity = null;

    private boolean parseJsonStr(String json) {
        boolean hasContent = false;
        if (!TextUtils.isEmpty(json)) {
            BaseEntity<MineEntity> baseEntity = JSON.parseObject(
                    json, new TypeReference<BaseEntity<MineEntity>>() {
                    });
            if (baseEntity != null
                    && baseEntity.getResCode() == 0
                    && baseEntity.getResContent() != null) {
                if (mineEntity == null || !mineEntity.equals(baseEntity.getResContent()))
                    mineEntity = (baseEntity.getResContent());

                showMainLayout(mineEntity);
                hasContent = true;
            }
        }
        return hasContent;
    }

    private void showEmptyLayout() {
        progLayout.setVisibility(View.GONE);
        hasNotLoginLayout.setVisibility(View.VISIBLE);
        hasLoginLayout.setVisibility(View.GONE);
        pointText.setText("--");
        scoreText.setText("--");
        postText.setText("--");
        forumMessageNumText.setVisibility(View.GONE);
        commentMessageNumText.setVisibility(View.GONE);
        FmTmApplication.getInstance().getActivityGroup().showRedDot(false);
    }

    private void showMainLayout(MineEntity entity) {  //entity全数据
        if (entity.getFmuid() != 0) {
            progLayout.setVisibility(View.GONE);
            hasNotLoginLayout.setVisibility(View.GONE);
            hasLoginLayout.setVisibility(View.VISIBLE);
            pointText.setText(entity.getPoints() + "");
            scoreText.setText(entity.getScore() + "");
            postText.setText(entity.getPostCnt() + "");

            if (!TextUtils.isEmpty(entity.getProfilepic())) {
                headImage.setDefaultImageResId(0);
                headImage.setmyTag(R.id.image_head);
                headImage.setcornerImageUrl(entity.getProfilepic(), loader, density);
            } else {
                headImage.setcornerImageUrl(null, loader, density);
                headImage.setDefaultImageResId(R.mipmap.default_user_head);
            }
            nameText.setText(entity.getNickname());
            FmTmApplication.getInstance().setLevelImage(levelImage, entity.getLevel());

            //论坛
            forumMessageNumText.setVisibility(View.GONE);
            commentMessageNumText.setVisibility(View.GONE);
            entity.getForummsgnopush();
            if (entity.getUnreadForum() > 0) {
                FmTmApplication.getInstance().setUnreadForum(entity.getUnreadForum());
                forumMessageNumText.setText(String.format(
                        getResources().getString(R.string.unread_msg),
                        entity.getUnreadForum()));
                forumMessageNumText.setVisibility(View.VISIBLE);
                FmTmApplication.getInstance().getActivityGroup().showRedDot(true);
            }

            //评论
            if (entity.getUnreadComment() > 0) {
                FmTmApplication.getInstance().setUnreadComment(entity.getUnreadComment());
                commentMessageNumText.setText(String.format(
                        getResources().getString(R.string.unread_msg),
                        entity.getUnreadComment()));
                commentMessageNumText.setVisibility(View.VISIBLE);
                FmTmApplication.getInstance().getActivityGroup().showRedDot(true);
            }
            if (entity.getUnreadForum() + entity.getUnreadComment() <= 0) {
                FmTmApplication.getInstance().getActivityGroup().showRedDot(false);
            }
        } else {
            showEmptyLayout();   //没有登录
        }
    }

    private void loginSucc() {    //登录成功后重新请求数据
        httpPost();
    }

    private void httpPost() {
        String fid = "myTotal";
        JsonObjectRequest request = new JsonObjectRequest(
                FMutils.PostUrlContent(
                        MineActivity.this,
                        fid,
                        FmTmApplication.getInstance().getFMUtil()), null,
                new Listener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        handler.obtainMessage(2, obj.toString()).sendToTarget();
                    }

                    @Override
                    public void onError(FMutilsError error) {
                        super.onError(error);
                        mQueue.cancelAll("MineActivity");
                        handler.sendEmptyMessage(1);
                    }
                });
        request.setTag("MineActivity");
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_level_introduction:
                Intent levelIntent = new Intent(MineActivity.this, WebViewActivity.class);
                levelIntent.putExtra("url", "http://page.example/rec/accLevelInstruction.htm");
                startActivity(levelIntent);
                break;
            case R.id.text_manage_account:

                if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                    Intent manageIntent = new Intent(this,
                            AccountManageActivity.class);
                    manageIntent.putExtra("forummsgnopush",
                            mineEntity.getForummsgnopush());
                    manageIntent.putExtra("nickname", mineEntity.getNickname());
                    manageIntent.putExtra("profilepic", mineEntity.getProfilepic());
                    manageIntent.putExtra("fmUid", mineEntity.getFmuid());
                    startActivityForResult(manageIntent, MANAGE_REQUEST);
                } else {
                    handler.sendEmptyMessage(1);
                }
                break;

            case R.id.text_login_now:
                startActivityForResult(new Intent(MineActivity.this, LoginActivity.class), LOGIN_REQUEST);
                getParent().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                break;

            case R.id.rlayout_exchange:
                startActivityForResult(new Intent(MineActivity.this,
                        ExchangeStoreActivity.class), LOGIN_REQUEST_OF_EXCHANGE);
                break;

            case R.id.text_score_introduction:
                Intent scoreIntent = new Intent(MineActivity.this, WebViewActivity.class);
                scoreIntent.putExtra("url", "http://page.example/rec/scoreInstruction.htm");
                startActivity(scoreIntent);
                break;
            case R.id.text_point_introduction:
                Intent pointIntent = new Intent(MineActivity.this, WebViewActivity.class);
                pointIntent.putExtra("url", "http://page.example/rec/pointsInstruction.htm");
                startActivity(pointIntent);
                break;

            case R.id.rlayout_dynamic:            //附近动态
                startActivity(new Intent(MineActivity.this, NearbyScanDynamicActivity.class));
                break;

            case R.id.rlayout_history:           //扫描历史
                startActivity(new Intent(MineActivity.this, FMBarcodeHistoryActivity.class));
                break;

            case R.id.rlayout_collection:
                if (FmTmApplication.getInstance().checkLogin() == 0) {
                    startActivityForResult(new Intent(MineActivity.this,
                            LoginActivity.class),
                            LOGIN_REQUEST_OF_COLLECTION);
                    getParent().overridePendingTransition(R.anim.bottom_in,
                            R.anim.top_out);
                } else if (1 == FmTmApplication.getInstance().checkLogin()) {
                    startActivity(new Intent(MineActivity.this, MyCollectionActivity.class));
                }
                break;

            case R.id.rlayout_forum:
                if (FmTmApplication.getInstance().checkLogin() == 0) {
                    startActivityForResult(new Intent(MineActivity.this, LoginActivity.class), LOGIN_REQUEST_OF_FORUM);
                    getParent().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                } else if (1 == FmTmApplication.getInstance().checkLogin()) {
                    startActivityForResult(new Intent(MineActivity.this, MyForumActivity.class), MYFORUM);
                }
                break;

            case R.id.rlayout_comment:
                if (FmTmApplication.getInstance().checkLogin() == 0) {
                    startActivityForResult(new Intent(MineActivity.this, LoginActivity.class), LOGIN_REQUEST_OF_COMMENT);
                    getParent().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                } else if (1 == FmTmApplication.getInstance().checkLogin()) {
                    startActivityForResult(new Intent(MineActivity.this, MyCommentActivity.class), MYCOMMENT);
                }
                break;
            case R.id.rlayout_score:
                if (FmTmApplication.getInstance().checkLogin() == 0) {
                    startActivityForResult(new Intent(MineActivity.this, LoginActivity.class), LOGIN_REQUEST_OF_SCORE);
                    getParent().overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                } else if (1 == FmTmApplication.getInstance().checkLogin()) {
                    startActivity(new Intent(MineActivity.this, MyScoreActivity.class));
                }
                break;
            case R.id.rlayout_point:
                if (FmTmApplication.getInstance().checkLogin() == 0) {
                    startActivityForResult(new Intent(MineActivity.this,
                            LoginActivity.class), LOGIN_REQUEST_OF_POINT);
                    getParent().overridePendingTransition(R.anim.bottom_in,
                            R.anim.top_out);
                } else if (1 == FmTmApplication.getInstance().checkLogin()) {
                    startActivity(new Intent(MineActivity.this, MyPointActivity.class));
                }
                break;
            case R.id.contact_us:
                startActivity(new Intent(MineActivity.this, ContactUsActivity.class));
                break;
            case R.id.rlayout_set:
                startActivity(new Intent(MineActivity.this, MySetActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 处理 activity请求
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case LOGIN_REQUEST:
                if (resultCode == RESULT_OK) {
                    loginSucc();
                }
                break;
            case LOGIN_REQUEST_OF_COLLECTION:
                if (resultCode == RESULT_OK) {
                    loginSucc();
                    startActivity(new Intent(MineActivity.this, MyCollectionActivity.class));
                }
                break;
            case LOGIN_REQUEST_OF_FORUM:
                if (resultCode == RESULT_OK) {
                    loginSucc();
                    startActivityForResult(new Intent(MineActivity.this, MyForumActivity.class), MYFORUM);

                }
                break;
            case LOGIN_REQUEST_OF_COMMENT:
                if (resultCode == RESULT_OK) {
                    loginSucc();
                    startActivityForResult(new Intent(MineActivity.this, MyCommentActivity.class), MYCOMMENT);
                }
                break;
            case LOGIN_REQUEST_OF_SCORE:
                if (resultCode == RESULT_OK) {
                    loginSucc();
                    startActivity(new Intent(MineActivity.this, MyScoreActivity.class));
                }
                break;

            case LOGIN_REQUEST_OF_POINT:
                if (resultCode == RESULT_OK) {
                    loginSucc();
                    startActivity(new Intent(MineActivity.this, MyPointActivity.class));
                }
                break;
            case LOGIN_REQUEST_OF_EXCHANGE:
                if (resultCode == 111) {
                    loginSucc();
                } else if (resultCode == 112) {
                    FmTmApplication.getInstance().getActivityGroup()
                            .setState(4);
                    FmTmApplication.getInstance().getActivityGroup()
                            .startActivity(MineActivity.this, WelfareActivity.class);
                }
                break;
            case MANAGE_REQUEST:
                if (resultCode == RESULT_OK) {
                    int newForummsgnopush = data.getIntExtra(
                            "newForummsgnopush", 0);
                    String newProfilepic = data.getStringExtra(
                            "newProfilepic");
                    String newNickname = data.getStringExtra("newNickname");
                    Log.e("OMG", "result   newProfilepic：" + newProfilepic);
                    StartUserInfoEntity oldUserInfo = FmTmApplication.getInstance().getStartEntity().getUserInfo();
                    Log.e("OMG", "result   userinfo："
                            + (oldUserInfo == null ? null : oldUserInfo.getProfilepic()));

                    //头像
                    if (!TextUtils.isEmpty(newProfilepic)) {
                        if (!mineEntity.getProfilepic().equals(newProfilepic)) {
                            mineEntity.setProfilepic(newProfilepic);
                        }
                    }

                    //昵称
                    if (!TextUtils.isEmpty(newNickname)) {
                        if (!mineEntity.getNickname().equals(newNickname)) {
                            mineEntity.setNickname(newNickname);
                        }
                    }

                    //论坛免打扰
                    if (newForummsgnopush != mineEntity.getForummsgnopush()) {
                        mineEntity.setForummsgnopush(newForummsgnopush);
                    }

                    //改startEntity
                    StartEntity startEntity = FmTmApplication.getInstance().getStartEntity();
                    StartUserInfoEntity userInfoEntity = startEntity.getUserInfo();
                    if (userInfoEntity == null) {
                        userInfoEntity = new StartUserInfoEntity();   //新对象
                    }
                    if (!TextUtils.isEmpty(newNickname)) {
                        userInfoEntity.setNickname(newNickname);
                    }
                    if (!TextUtils.isEmpty(newProfilepic)) {
                        userInfoEntity.setProfilepic(newProfilepic);
                    }
                    startEntity.setUserInfo(userInfoEntity);
                    FmTmApplication.getInstance().setStartEntity(startEntity);

                    //改缓存中的Json串
                    BaseEntity<StartEntity> baseEntity = JSON.parseObject(
                            JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup"), new TypeReference<BaseEntity<StartEntity>>() {
                            });
                    if (baseEntity != null) {
                        baseEntity.setResContent(startEntity);
                        JsonCacheUtil.backupEntity("FmTmActivityGroup", JSON.toJSONString(baseEntity));
                    }
                    Log.e("OMG", "result 改完startEntity后  userinfo："
                            + FmTmApplication.getInstance().getStartEntity().getUserInfo().getProfilepic());

                    //MineActivity 主界面可以显示
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMainLayout(mineEntity);
                        }
                    });
                } else if (resultCode == 10) {   //退出登录
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showEmptyLayout();     //情况回滚
                        }
                    });
                }
                break;
            case MYFORUM:
                FmTmApplication.getInstance().setUnreadForum(0);
                forumMessageNumText.setVisibility(View.GONE);
                if (FmTmApplication.getInstance().getUnreadComment() == 0) {
                    FmTmApplication.getInstance().getActivityGroup().showRedDot(false);
                }
                break;
            case MYCOMMENT:
                FmTmApplication.getInstance().setUnreadComment(0);
                commentMessageNumText.setVisibility(View.GONE);
                if (FmTmApplication.getInstance().getUnreadForum() == 0) {
                    FmTmApplication.getInstance().getActivityGroup().showRedDot(false);
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {  //退出Activity 之前停止 网络请求
        mQueue.stop();
        super.onDestroy();
    }

    private class GetDataTask extends AsyncTask<Integer, Void, String[]> {
        @Override
        protected String[] doInBackground(Integer... params) {
            httpPost();   //下拉刷新
            return null;
        }
    }
}
