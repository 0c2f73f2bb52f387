/*
 * Shows the signed-in user's profile screen. It has a full-screen scaled background, the user
 * name, points with the number tinted orange, and counts of collected items, comments and scans.
 * It also offers ways to edit the name, open those lists, change the head image and log out.
 * onCreate posts code 202 and onResume posts code 201 to the static messageHandler, and static
 * helpers such as initViews, loadTotalCounts, logout and exit take the activity as an argument
 * instead of using this. Network requests go through HttpTask subclasses kept in uploadTask and
 * logoutTask beside LoadingDialogs, and a broadcast receiver is live only between onStart and
 * onStop.
 */
package com.albetra.feimaor.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.base.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.UserInfo;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;

import java.io.ByteArrayOutputStream;

public class FMMyActivity extends Activity implements View.OnClickListener {
    /**
     * Screen size and density are read once, when the instance is constructed, from the
     * application's display metrics, and are not refreshed later in this class.
     */
    int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
    int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;
    private float screenDensity = FeimaorApplication.getInstance().getAppResources()
            .getDisplayMetrics().density;
    /**
     * Static, so one handler is shared by every instance; each onCreate replaces it with a handler
     * built for the newest activity, and both senders check it for null before posting.
     */
    public static Handler messageHandler;
    ImageView headImageView;
    TextView userNameView;
    TextView collectCountView;
    TextView commentCountView;
    TextView scanNumView;
    ProgressBar collectProgressBar;
    ProgressBar commentProgressBar;
    ProgressBar scanProgressBar;
    LoadingDialog uploadDialog;
    LoadingDialog logoutDialog;

    /**
     * Each holds a request while it runs; clearLogoutTask and clearUploadTask set these back to
     * null.
     */
    HttpTask uploadTask;
    HttpTask logoutTask;

    private BroadcastReceiver logoutReceiver;

    /**
     * Recycled and nulled in onDestroy if it is still alive.
     */
    Bitmap cachedBitmap;
    int defaultDelay;
    UserInfo userInfo;
    /**
     * Reset to true at the start of every logout call and set false when the mobile network prompt
     * is shown, which skips the logout request for that call.
     */
    public boolean networkOk = true;
    /**
     * The head image upload in onActivityResult starts only while this is non-null; onDestroy
     * recycles it.
     */
    Bitmap pendingHeadBitmap = null;

    /**
     * Only drops the activity's reference to the logout task; the task object itself is not
     * stopped here.
     */
    static void clearLogoutTask(FMMyActivity activity) {
        activity.logoutTask = null;
    }

    static void clearUploadTask(FMMyActivity activity) {
        activity.uploadTask = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Comes after requestWindowFeature because window features must be requested before any
        // content is set.
        setContentView(R.layout.fm_my);
        // Adds the activity to the application's list; the back key, the back button and exit all
        // take it out again through removeActivity.
        FeimaorApplication.getInstance().addActivity(this);
        RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
        // 背景图片缩放支持多分辨率
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        // Forces the root layout to the full screen size in pixels, for example 480 by 800, so the
        // background fills the whole display.
        main.setLayoutParams(layoutParams);
        BitmapLoader loader = FeimaorApplication.getInstance().getBitmapLoader();
        int targetW = FeimaorApplication.getInstance().getBackgroundWidth();
        int targetH = FeimaorApplication.getInstance().getBackgroundHeight();

        // The background is loaded by resource id scaled to the application's background width;
        // onDestroy releases the same id, so loading and releasing must stay paired.
        Bitmap mainBitmap = loader.loadBitmap(R.drawable.my_bg,
                targetW);
        main.setBackgroundDrawable(new BitmapDrawable(mainBitmap));

        if (screenDensity < 1.0F) {

        } else if (screenDensity == 1.0F) {

        } else if (screenDensity > 1.0F) {

        }

        defaultDelay = 20;
        // 消息处理器
        messageHandler = new MessageHandler(this);
        // Code 202 is posted once on creation and code 201 on every resume, so on first launch the
        // handler receives 202 before 201; what each code triggers is decided by MessageHandler.
        Message msg = new Message();
        msg.what = 202;
        if (messageHandler != null)
            messageHandler.sendMessage(msg);
    }

    // 初始化界面控件并显示用户名和积分
    static void initViews(FMMyActivity activity) {
        // Every clickable row and button below is routed to this activity's onClick, which picks
        // the action by view id.
        RelativeLayout myCollect = (RelativeLayout) activity.findViewById(R.id.myCollect);
        RelativeLayout myComment = (RelativeLayout) activity.findViewById(R.id.myComment);
        RelativeLayout history = (RelativeLayout) activity.findViewById(R.id.history);
        RelativeLayout headImageLayout = (RelativeLayout) activity.findViewById(R.id.headImageLayout);
        Button back = (Button) activity.findViewById(R.id.back);
        Button out = (Button) activity.findViewById(R.id.out);
        Button editUsername = (Button) activity.findViewById(R.id.editUsername);
        back.setOnClickListener(activity);
        out.setOnClickListener(activity);
        headImageLayout.setOnClickListener(activity);
        history.setOnClickListener(activity);
        myComment.setOnClickListener(activity);
        myCollect.setOnClickListener(activity);
        editUsername.setOnClickListener(activity);
        activity.headImageView = (ImageView) activity.findViewById(R.id.headImage);
        activity.scanNumView = (TextView) activity.findViewById(R.id.scanNum);
        TextView pointsView = (TextView) activity.findViewById(R.id.points);
        activity.userNameView = (TextView) activity.findViewById(R.id.userName);
        activity.collectCountView = (TextView) activity.findViewById(R.id.collect);
        activity.commentCountView = (TextView) activity.findViewById(R.id.commentNum);
        activity.collectProgressBar = (ProgressBar) activity.findViewById(R.id.collectBar);
        activity.commentProgressBar = (ProgressBar) activity.findViewById(R.id.commentBar);
        activity.scanProgressBar = (ProgressBar) activity.findViewById(R.id.scanBar);
        // Posting runs the head image work on a later turn of the UI thread's message queue
        // instead of inside this call.
        activity.headImageView.post(new HeadImageRunnable(activity));
        // userInfo must be non-null here, because its name and points are read directly.
        activity.userNameView.setText(activity.userInfo.getUserName());
        String pointsText = activity.getString(R.string.FMMyActivity_points_1) + " "
                + activity.userInfo.getPoints() + " "
                + activity.getString(R.string.FMMyActivity_points_2);
        // 积分数字显示为橙色
        SpannableStringBuilder builder = new SpannableStringBuilder(pointsText);
        // The orange span starts at index 3 and is as long as the points number, so it expects the
        // first string plus its space to take three characters; for 150 points it colors indices
        // 3, 4 and 5. INCLUSIVE_INCLUSIVE lets text inserted at either edge take the color too.
        builder.setSpan(new ForegroundColorSpan(Color.rgb(255, 138, 0)), 3,
                Integer.toString(activity.userInfo.getPoints()).length() + 3,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        pointsView.setText(builder);
    }

    // 请求收藏、评论和扫描的数量
    static void loadTotalCounts(FMMyActivity activity) {
        // The three counts stay hidden behind their progress bars until the count task answers;
        // the request is named myTotal and carries the current user id.
        activity.scanNumView.setVisibility(View.GONE);
        activity.collectCountView.setVisibility(View.GONE);
        activity.commentCountView.setVisibility(View.GONE);
        activity.scanProgressBar.setVisibility(View.VISIBLE);
        activity.collectProgressBar.setVisibility(View.VISIBLE);
        activity.commentProgressBar.setVisibility(View.VISIBLE);
        new TotalCountTask(activity, activity, FeimaorApplication.getInstance().getUserId(),
                FeimaorApplication.getInstance().getAppResources())
                .request("myTotal", null, null, false);
    }

    static void logout(FMMyActivity activity) {
        activity.networkOk = true;
        // When the network type is 8 and the application's GPRS prompt setting is on, a dialog
        // with an exit option and an OK button is shown and no logout request is made.
        if (HttpTask.getNetworkType(activity) == 8 && FeimaorApplication.getInstance().isGprsPromptEnabled()) {
            activity.networkOk = false;
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setContent(activity.getString(R.string.gprsNoNetwork));
            dialog.addButton(activity.getString(R.string.exit_gprs), new ExitGprsClickListener(activity));
            dialog.addButton(activity.getString(R.string.ok), (DialogClickListener2) null);
            dialog.show();
        }
        if (activity.networkOk) {
            // The loading dialog is shown before the request starts, and whatever later closes it
            // is handled by LogoutDismissListener.
            activity.logoutDialog = new LoadingDialog(activity);
            activity.logoutDialog.show();
            activity.logoutDialog.setOnDismissListener(new LogoutDismissListener(activity));
            activity.logoutTask = new LogoutTask(activity, activity, FeimaorApplication.getInstance().getAppResources());
            activity.logoutTask.request("userlogout", "", "", false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the framework's default back handling does not
        // run; leaving the screen is left to removeActivity.
        boolean bRet = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            FeimaorApplication.getInstance().removeActivity(this);
            bRet = true;
            break;
        default:
            bRet = super.onKeyDown(keyCode, event);
            break;
        }
        return bRet;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.back:
            FeimaorApplication.getInstance().removeActivity(this);
            break;
        case R.id.headImageLayout:
            // Two source choices for a new head image; HeadSourceListener receives the index of
            // the one picked.
            String[] menuItems = {
                    getString(R.string.FMMyActivity_libs_selected),
                    getString(R.string.FMMyActivity_photos_selected) };

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.FMMyActivity_selected_head))
                    .setItems(menuItems

                    , new HeadSourceListener(this))
                    .create().show();
            break;
        // 编辑用户名
        case R.id.editUsername:
            intent = new Intent(FMMyActivity.this,
                    FMModificationUsernameActivity.class);
            startActivity(intent);
            break;
        // 跳转到收藏夹
        case R.id.myCollect:
            intent = new Intent(FMMyActivity.this, FMMyCollectActivity.class);
            startActivity(intent);
            break;
        // 跳转到评论列表
        case R.id.myComment:
            intent = new Intent(FMMyActivity.this, FMMyCommentActivity.class);
            startActivity(intent);
            break;
        // 跳转到历史记录
        case R.id.history:
            intent = new Intent(this, FMBarcodeHistoryActivity.class);
            startActivity(intent);
            break;
        case R.id.out:
            // Logout first asks for confirmation; only the yes button carries a listener,
            // LogoutClickListener, while no passes null.
            MessageDialog dialog = new MessageDialog(this);
            dialog.setContent(getString(R.string.FMMyActivity_logout_dialog));
            dialog.addButton(getString(R.string.yes), new LogoutClickListener(this));
            dialog.addButton(getString(R.string.no), (DialogClickListener2) null);
            dialog.show();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap headBitmap = null;
        // RESULT_OK = -1
        if (resultCode == RESULT_OK && data != null) {
            // 如果是访问的图库
            if (data.getData() != null) {
                Uri selectedImage = data.getData();
                // The media store DATA column holds the image file's path, read from the first row
                // of the cursor.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                int columnIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                // Target width is 90 density-independent pixels converted to device pixels, for
                // example 180 at density 2.0 or 90 at density 1.0.
                int targetW = (int) (90 * screenDensity);
                headBitmap = BitmapUtil.decodeScaledBitmap(picturePath, targetW);
            } else {
                // 如果访问的是照相机
                headBitmap = (Bitmap) data.getExtras().get("data");

            }
            if (headBitmap != null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is encoded in memory as JPEG at quality 100, and those bytes are
                    // what the request sends; the decoded bitmap is handed to the task as well.
                    headBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] headImageByte = baos.toByteArray();
                    // With pendingHeadBitmap null, the encoded bytes are dropped and no dialog or
                    // request is started.
                    if (pendingHeadBitmap != null) {
                        uploadDialog = new LoadingDialog(this);
                        uploadDialog.show();
                        uploadDialog
                                .setOnDismissListener(new UploadDismissListener(
                                        this));
                        uploadTask = new UploadHeadTask(this, this,
                                FeimaorApplication.getInstance().getAppResources(),
                                headBitmap);
                        uploadTask.request("uploadUserPic", headImageByte);
                    }
                } catch (Exception e) {
                    // Any failure while encoding or starting the upload is only printed, leaving
                    // the screen as it was.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Configuration config = getResources().getConfiguration();
        // Landscape is answered by requesting portrait, which keeps this screen in portrait.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            int orientation = getResources().getConfiguration().orientation;
        }
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

        } else {
            int hardKeyboardHidden = newConfig.hardKeyboardHidden;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so handler code can react each time the screen comes back to the
        // front.
        Message msg = new Message();
        msg.what = 201;
        if (messageHandler != null)
            messageHandler.sendMessage(msg);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // 注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetra.feimaor");
        logoutReceiver = new LogoutReceiver(this);
        // The receiver is created and registered in onStart and unregistered in onStop, so it
        // hears the "com.albetra.feimaor" action only while the activity is visible. Registering it
        // anywhere else would break that pairing.
        registerReceiver(logoutReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver created in the matching onStart; each start builds a new
        // receiver instance.
        super.onStop();
        // 注销广播接收者
        unregisterReceiver(logoutReceiver);
    }

    static void exit(FMMyActivity activity) {
        // The same removal step that the back key and back button take.
        FeimaorApplication.getInstance().removeActivity(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the background loaded in onCreate under the same resource id.
        FeimaorApplication.getInstance().getBitmapLoader()
                .releaseBitmap(R.drawable.my_bg);
        // 回收图片资源
        if (pendingHeadBitmap != null && !pendingHeadBitmap.isRecycled()) {
            // The isRecycled check before and the null after keep a bitmap from being recycled
            // twice.
            pendingHeadBitmap.recycle();
            pendingHeadBitmap = null;
        }
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }
}
