/*
 * Runs a landscape barcode scanner on top of the ZXing CaptureActivity base and sends each decoded
 * result to one of three places, chosen by the "from" extra: a price screen, a text-code screen,
 * or a shopping plan. Camera start is deferred: initCamera(SurfaceHolder) stores the holder, and a
 * timer posts message 1694 to the static mHandler, which calls the private initCamera() on the
 * main thread. That method also schedules a delayed re-read of the "config" preference, which
 * posts 1697 to rerun initLayout. handleDecodeInternally records scans in barcode history and then
 * opens the compare screen or, when from is 35, goes to the plan path; for product formats that
 * path is httpPlanPost, whose reply adds a plan detail. Sound, vibration and torch toggles are
 * kept in the "settings" preferences, and exit() resets "config" to 0 before closing through the
 * application.
 */
package com.albetra.compare;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.FMComparePriceEntity;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.Location;
import com.albetra.mine.history.FMBarcodeHistoryActivity;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.plan.FMShoppingPlanManager;
import com.albetra.view.CustomDialog;
import com.albetra.view.FMToast;
import com.albetra.view.FMVerticalToast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so a single onClick switch serves every view registered
 * in onCreate and initLayout.
 */
public class FMCaptureActivity extends CaptureActivity implements View.OnClickListener {

    /**
     * Static, so the value is shared by every instance of this activity. It is loaded from the
     * "config" key of the "Camera_Config" preferences in initCamera(). In initLayout, a value of 1
     * shows the capture prompt and 2 does nothing.
     */
    private static int cameraConfig = 0;

    /**
     * Read once when the instance is constructed; screenHeight feeds the left-margin formula for
     * imageLayout in initCamera(), where the landscape screen height is the horizontal span.
     */
    private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
    private int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;
    private int screenHeight = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels;

    private ImageView scanSoundIcon;
    private ImageView scanQuakeIcon;
    private ProgressBar loadBar;
    private ImageButton light;
    /**
     * Tracks whether the torch is currently on, so the light button knows which way to toggle and
     * onPause knows to switch it off.
     */
    private boolean lightState = false;
    private Bitmap settingBgBitmap = null;
    private RelativeLayout setLayout;

    private Timer timer;
    private ImageView imageView;
    private RelativeLayout promptLayout;
    private SharedPreferences preferences;

    private Bitmap imageBitmap;
    /**
     * With from equal to 35, product results go to httpPlanPost and other results go straight into
     * the plan with this id; any other value, including -1 for a missing extra, takes the non-plan
     * paths.
     */
    private int from;
    private int id;

    /**
     * Last decoded text, set in handleDecodeInternally; httpPost, httpPlanPost and both start
     * methods read it, so they give meaningful results only after a decode.
     */
    private String barcode;
    private FMComparePriceEntity data;
    private RequestQueue mQueue;

    private BitmapLoader loader;

    private Bitmap setBitmap = null;
    private Bitmap cancelBitmap = null;
    private Bitmap picBitmap = null;

    /**
     * Public and static, and reassigned in every onCreate, so a posted message reaches the most
     * recently created instance; the timers in initCamera post to it from their own threads.
     */
    public static Handler mHandler;
    /**
     * Holds the raw response of the last successful httpPost whose resCode was 0.
     */
    private JSONObject json;
    /**
     * Saved by the initCamera(SurfaceHolder) override so the deferred initCamera() can pass the
     * same holder to the base class.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * initSuccess is set once the camera opens; initFail is set when the failure dialog is
     * confirmed. onPause checks both, and the light button checks initSuccess, so the camera
     * manager is used only after a successful open.
     */
    private boolean initFail = false;
    private boolean initSuccess = false;

    /**
     * Stay 0.0 when the application has no location; they are sent only by httpPlanPost.
     */
    private double latitude;
    private double longitude;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks the activity to close, so the rest of onCreate still runs and the
        // fields below are set up even in portrait.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        }

        setContentView(R.layout.activity_sora);

        // Each instance gets its own request queue, which onDestroy stops.
        mQueue = FMutils.newRequestQueue(this);
        loader = FmTmApplication.getInstance().getLoader();
        FmTmApplication.getInstance().addActivity(this);

        loadBar = (ProgressBar) findViewById(R.id.loadBar);
        preferences = getSharedPreferences("Camera_Config", Context.MODE_PRIVATE);

        setBitmap = loader.loadBitmap(R.drawable.icon_settings);
        cancelBitmap = loader.loadBitmap(R.drawable.icon_return);
        picBitmap = loader.loadBitmap(R.drawable.picture);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // Message 1520 restarts the scanner preview with no delay.
                    case 1520:
                        restartPreviewAfterDelay(0L);
                        break;

                    // Message 1521 runs one of the two server calls: arg1 1 runs httpPost and arg1
                    // 2 runs httpPlanPost; any other arg1 does nothing.
                    case 1521:
                        int msgArg1 = msg.arg1;
                        if (msgArg1 == 1) {
                            httpPost();
                        } else if (msgArg1 == 2) {
                            httpPlanPost();
                        }
                        break;
                    case 1697:
                        initLayout();
                        break;
                    case 1694:
                        // The timer tick that posts 1694 can arrive after finish() was called;
                        // this check keeps a closing activity from opening the camera.
                        if (!isFinishing()) {
                            initCamera();
                        }
                        break;
                    case 1:
                        exit();
                        break;

                }
                super.handleMessage(msg);
            }

        };

        Intent intent = getIntent();
        // Saved state takes precedence over the intent, so from and id survive recreation; a
        // missing "from" extra yields -1, and id is read only in plan mode, otherwise keeping its
        // default of 0.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from");
        } else {
            from = intent.getIntExtra("from", -1);
        }

        if (from == 35) {
            if (savedInstanceState != null) {
                id = savedInstanceState.getInt("id");
            } else {
                id = intent.getIntExtra("id", 0);
            }
        }
        findViewById(R.id.cancel).setOnClickListener(this);

        SharedPreferences setPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Both toggles default to true when never stored; the vibration state is stored under the
        // key "scanShakeState", which setScanQuakeState also writes.
        scanSoundState = setPref.getBoolean("scanSoundState", true);
        scanQuakeState = setPref.getBoolean("scanShakeState", true);
        Location location = FmTmApplication.getInstance().getLocation();

        // getLocation may return null, in which case both coordinates keep their 0.0 defaults.
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written every time, even when id was never read, so onCreate can restore
        // them from the bundle.
        outState.putInt("from", from);
        outState.putInt("id", id);
    }

    /**
     * Posts the last decoded barcode to the "barcode" endpoint with shoppinglist 1, an encrypted
     * session value and the stored coordinates. On success it adds the goods to the plan
     * identified by id and exits.
     */
    private void httpPlanPost() {

        String session = FmTmApplication.getInstance().getFMUtil().doEncrypt(barcode);
        // JSONObject.quote escapes quotes and backslashes in the scanned text and the session,
        // keeping the body valid JSON; the doubles are appended as Java prints them, for example
        // 0.0 with no location.
        String jsonStr = "{\"shoppinglist\":1," + "\"barcode\":" + JSONObject.quote(barcode) + ",\"session\":" + JSONObject.quote(session) + "," +
                "\"longitude\":" + longitude + ",\"latitude\":" + latitude + "}";

        JsonObjectRequest planRequest = new JsonObjectRequest(this, "barcode", jsonStr, FmTmApplication.getInstance().getFMUtil(), new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Defaults are chosen so that a missing or partial response falls into the
                    // failure branch below. If "resCode" is absent, getInt throws, exit() runs,
                    // and resCode stays -1.
                    int resCode = -1;
                    String goodsName = getString(R.string.FMBarcodeHistoryActivity_noGoodsInfo);
                    String goodsId = "";
                    String totalprice = "";
                    JSONObject resContent = null;
                    int contentLength = 0;
                    try {
                        resCode = response.getInt("resCode");
                        resContent = response.optJSONObject("resContent");
                        if (null != resContent) {
                            contentLength = resContent.toString().length();
                            goodsName = resContent.optString("goodsName");
                            goodsId = resContent.optString("goodsId");
                            totalprice = resContent.optString("totalprice");
                        }

                        if (resCode == 4) {
                            response.getString("errmsg");
                        }
                    } catch (JSONException e) {
                        exit();
                    }

                    if (resCode == 0 && contentLength > 2 || resCode == 3) { // a resContent other than "{}" or code 3 counts as success

                        // The MD5 of the barcode is the same cache file name
                        // handleDecodeInternally uses for the scan thumbnail, so this history row
                        // points at that image.
                        String filepath = FmTmApplication.getInstance().getFMUtil().getMD5Str(barcode);

                        // On the decode path a history row without goods data was already
                        // inserted; this one carries the name, price and goods id from the server.
                        FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(0, barcode, goodsName, totalprice, filepath, "", -1, goodsId, "", "", "");
                        FMHistoryBarcodeManager.getInstance().insertRecord(historyEntity);
                        // The price field gets the localized price label followed by totalprice,
                        // or stays empty when the server sent no price.
                        FMShoppingPlanDetailEntity planDetail = new FMShoppingPlanDetailEntity(0, id, goodsName, "", "1", totalprice.isEmpty() ? "" : getString(R.string.FMCaptureActivity_price) + totalprice, goodsId, "", 0);
                        FMShoppingPlanManager.getInstance().insertPlanDetail(planDetail);
                        // The in-memory insert comes first, and removePlanDetail(0) runs only when
                        // insertDBPlanDetail returns false.
                        if (!FMShoppingPlanManager.getInstance().insertDBPlanDetail(planDetail)) {
                            FMShoppingPlanManager.getInstance().removePlanDetail(0);
                        }

                        FMToast.makeText(FMCaptureActivity.this, getString(R.string.FMCaptureActivity_add_detail), Toast.LENGTH_SHORT).show();

                        // Closing through exit() also resets the "config" preference to 0.
                        exit();
                    } else if (resCode == 4) {
                        // resCode 4 shows the network-error dialog, whose OK button restarts the
                        // preview.
                        dialog();
                    } else {
                        restartPreviewAfterDelay(0L);
                        FMVerticalToast.makeText(FMCaptureActivity.this, R.drawable.add_detail_fail, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    restartPreviewAfterDelay(0L);
                    FMVerticalToast.makeText(FMCaptureActivity.this, R.drawable.add_detail_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                try {
                    FMVerticalToast.makeText(FMCaptureActivity.this, R.drawable.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        });
        // The tag marks these requests in the queue separately from the "Cap_post" requests of
        // httpPost.
        planRequest.setTag("planTag");
        mQueue.add(planRequest);
    }

    /**
     * Sends the barcode and session only, without location or the shoppinglist flag, and parses
     * the reply with fastjson. In this file it is reached only through message 1521 with arg1 1.
     */
    private void httpPost() {

        String session = FmTmApplication.getInstance().getFMUtil().doEncrypt(barcode);
        String jsonStr = "{\"barcode\":" + JSONObject.quote(barcode) + ",\"session\":" + JSONObject.quote(session) + "}";

        final JsonObjectRequest request = new JsonObjectRequest(this, "barcode", jsonStr, FmTmApplication.getInstance().getFMUtil(), new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {

                    // The anonymous TypeReference keeps the generic argument, so resContent is
                    // deserialized as FMComparePriceEntity instead of a generic map.
                    BaseEntity<FMComparePriceEntity> baseEntity = JSON.parseObject(response.toString(), new TypeReference<BaseEntity<FMComparePriceEntity>>() {
                    });
                    int resCode = baseEntity.getResCode();

                    if (resCode == 0) {

                        json = response;
                        data = baseEntity.getResContent();

                        // When getError() is true, neither a screen nor a message is shown.
                        if (!data.getError()) {
                            startFMComparePriceActivity();
                        }

                    } else if (resCode == 4) {
                        dialog();
                    } else if (resCode == 99) {
                        final CustomDialog dialog = new CustomDialog(FMCaptureActivity.this);
                        dialog.setCancelable(false);
                        dialog.setMessage(getString(R.string.client_data_error));
                        dialog.setLeftButton(getString(R.string.i_know), new CustomDialog.OnLeftClickListener() {
                            @Override
                            public void onClickListener() {
                                FmTmApplication.getInstance().exitAll();
                            }
                        });
                        dialog.show();

                    } else {
                        // Every other resCode opens the no-goods screen for the barcode.
                        startFMNoGoodsPriceActivity();
                    }

                } catch (Exception e) {

                }
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                try {
                    FMVerticalToast.makeText(FMCaptureActivity.this, R.drawable.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        });

        request.setForceUpdate(true);
        request.setTag("Cap_post");
        mQueue.add(request);
    }

    private void startFMNoGoodsPriceActivity() {
        Intent intent = new Intent(FMCaptureActivity.this, FMNoGoodsPriceActivity.class);
        intent.putExtra("barcode", barcode);
        startActivity(intent);
    }

    private void startFMComparePriceActivity() {
        Intent intent = new Intent(FMCaptureActivity.this, FMComparePriceActivity.class);
        intent.putExtra("barcode", barcode);
        // The compare screen receives the barcode and the fixed from value 23.
        intent.putExtra("from", 23);
        startActivity(intent);
    }

    private void dialog() {
        // The custom layout is set on the window after show(), once the alert dialog has built its
        // own content, so the custom layout is what is displayed.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setCancelable(false);
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.vertical_network_dialog);
        ImageView msg = (ImageView) window.findViewById(R.id.msg);

        msg.setImageResource(R.drawable.network_connectionerr);

        // 为按钮绑定事件监听器
        Button ok = (Button) window.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The preview is restarted only while the activity is not finishing.
                if (!isFinishing()) {
                    dlg.dismiss();
                    restartPreviewAfterDelay(0L);
                }

            }
        });
    }

    /**
     * Runs on every onResume and again on message 1697, so each call re-registers listeners,
     * refreshes the toggle icons and marks the settings panel tag as "gone".
     */
    private void initLayout() {
        ImageView oneIcon = (ImageView) findViewById(R.id.oneIcon);
        ImageView twoIcon = (ImageView) findViewById(R.id.twoIcon);

        View cancel_button = findViewById(R.id.cancel_button);

        View setting = findViewById(R.id.setting);
        View pic = findViewById(R.id.pic);
        View input = findViewById(R.id.input);
        scanSoundIcon = (ImageView) findViewById(R.id.scanSoundIcon);
        scanQuakeIcon = (ImageView) findViewById(R.id.scanQuakeIcon);
        light = (ImageButton) findViewById(R.id.light);
        ImageButton history = (ImageButton) findViewById(R.id.history);

        int width = (int) (46.66 * density);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);

        input.setOnClickListener(this);
        cancel_button.setOnClickListener(this);
        setting.setOnClickListener(this);
        pic.setOnClickListener(this);
        scanSoundIcon.setOnClickListener(this);
        scanQuakeIcon.setOnClickListener(this);
        light.setOnClickListener(this);
        history.setOnClickListener(this);

        setLayout = (RelativeLayout) findViewById(R.id.setLayout);
        // onClick reads this tag, not the actual visibility, to decide whether to open or close
        // the panel.
        setLayout.setTag("gone");

        if (getScanSoundState()) {
            scanSoundIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_v));
        } else {
            scanSoundIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_v));
        }

        if (getScanQuakeState()) {
            scanQuakeIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_v));
        } else {
            scanQuakeIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_v));
        }

        // These two views are also used by initCamera()'s failure branch, which relies on this
        // method having run first in onResume.
        promptLayout = (RelativeLayout) findViewById(R.id.eofmiui);
        imageView = (ImageView) findViewById(R.id.tip);

        if (cameraConfig == 1) {

            // The application's build version string selects which of the two prompt images is
            // loaded.
            if (FmTmApplication.getInstance().getBuildVersion().equals("app1")) {
                imageView.setImageDrawable(new BitmapDrawable(loader.loadBitmap(R.drawable.prompt_capture)));
                promptLayout.setVisibility(View.VISIBLE);
            } else {
                imageView.setImageDrawable(new BitmapDrawable(loader.loadBitmap(R.drawable.prompt_capture_app2)));
                promptLayout.setVisibility(View.VISIBLE);
            }

        } else if (cameraConfig == 2) {
        }
    }

    @Override
    protected void initCamera(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        if (timer == null) {
            timer = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the first run means the 500 ms period never repeats.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }

                    Message msg = new Message();
                    msg.what = 1694;
                    mHandler.sendMessage(msg);
                }
            };
            timer.schedule(task, 500, 500);
        }
    }

    private void initCamera() {
        // Opens the camera through the base class using the holder saved by the override; the
        // branches below depend on whether it opened.
        super.initCamera(mSurfaceHolder);
        if (getCameraManager().isOpen()) {
            // On success the spinner is hidden, and initSuccess enables the torch button and the
            // torch reset in onPause.
            loadBar.setVisibility(View.GONE);
            initSuccess = true;

            if (light != null) {
                // When the torch is unsupported, "null" is stored as the flashlight mode and the
                // button is hidden.
                if (getCameraManager().isTorchSupported()) {
                    light.setVisibility(View.VISIBLE);
                    SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    settings.getString("flashlightMode", "");
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                    editor.putString("flashlightMode", "null");
                    editor.commit();

                    light.setVisibility(View.GONE);
                }
            }

            // Places imageLayout to the right of the framing rectangle; without a framing rect,
            // the layout keeps its current parameters and visibility.
            LinearLayout imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
            if (imageLayout != null) {
                CameraManager cameraManager = getCameraManager();
                if (cameraManager != null) {
                    Rect rect = cameraManager.getFramingRect();

                    // cameraConfig is static and comes from the "config" preference. When it is
                    // 0, a one-shot timer reads it again after 1 s and posts 1697, which reruns
                    // initLayout; the prompt layout then appears if the stored value has become 1
                    // by then.
                    cameraConfig = preferences.getInt("config", 0);

                    if (cameraConfig == 0) {
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                cameraConfig = preferences.getInt("config", 0);
                                Message msg = new Message();
                                msg.what = 1697;
                                mHandler.sendMessage(msg);
                            }
                        };
                        timer.schedule(task, 1000);
                    }

                    if (rect != null) {
                        int frameWidth = rect.width();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // Left margin for imageLayout: half of what is left of (screenHeight/2 -
                        // frameWidth/2) after 47dp and 50dp are taken off, plus the right edge of the frame
                        // (screenHeight/2 + frameWidth/2). Example: screenHeight 1080, frameWidth 600, density 2
                        // gives (540-300-94-100)/2 = 23, plus 840, so 863 px. Integer division
                        // truncates each step.
                        int leftMargin = ((screenHeight / 2 - frameWidth / 2 - (int) (47 * density) - (int) (50 * density)) / 2) + (screenHeight / 2 + frameWidth / 2);
                        params.setMargins(leftMargin, 0, 0, 0);
                        imageLayout.setVisibility(View.VISIBLE);
                        imageLayout.setLayoutParams(params);
                    }
                }
            }
        } else {
            // The camera did not open; the spinner is hidden either way.
            loadBar.setVisibility(View.GONE);
            if (Build.MODEL.contains("MI") || Build.MODEL.contains("MI")) {
                if (FmTmApplication.getInstance().getBuildVersion().equals("app1")) {
                    imageView.setImageDrawable(new BitmapDrawable(loader.loadBitmap(R.drawable.prompt_capture)));
                    promptLayout.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageDrawable(new BitmapDrawable(loader.loadBitmap(R.drawable.prompt_capture_app2)));
                    promptLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // On models not matched above, the prompt layout is shown along with a
                // non-cancelable dialog whose OK button exits and sets initFail.
                promptLayout.setVisibility(View.VISIBLE);
                final AlertDialog dlg = new AlertDialog.Builder(this).create();
                dlg.setCancelable(false);
                dlg.show();

                Window window = dlg.getWindow();
                window.setContentView(R.layout.vertical_network_dialog);
                ImageView msg = (ImageView) window.findViewById(R.id.msg);

                msg.setImageResource(R.drawable.camera_init_fail1);

                // 为按钮绑定事件监听器
                Button ok = (Button) window.findViewById(R.id.ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isFinishing()) {
                            exit();
                            initFail = true;
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void handleDecodeInternally(Result rawResult, Bitmap image) {
        // The previous scan's bitmap is recycled, so only the latest one is held.
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            imageBitmap.recycle();
            imageBitmap = null;
        }

        if (image != null) {
            imageBitmap = Bitmap.createBitmap(image);
        }

        String format = rawResult.getBarcodeFormat().toString();

        if (!TextUtils.isEmpty(format)) {
            boolean openTwoDimensionCode = false;
            barcode = rawResult.toString();

            int type = -1;
            String filePath = "";
            FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
            // The path stays the MD5 name only when a thumbnail was saved; with no image it is
            // emptied, so the history row has no image path.
            filePath = FmTmApplication.getInstance().getFMUtil().getMD5Str(this.barcode);
            if (imageBitmap != null) {
                imageBitmap = loader.getZoomRotateBitmap(imageBitmap, 100, 100);
                manager.saveToCache(filePath, imageBitmap, true);
            } else {
                filePath = "";
            }
            String curDate = manager.getCurTime();
            // EAN_13, EAN_8 and UPC_E count as product codes and get type 0; every other format,
            // QR included, keeps type -1.
            if (format.equals("EAN_13") || format.equals("EAN_8") || format.equals("UPC_E")) {
                type = 0;

                FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(type, this.barcode, "", "", filePath, curDate, -1, "", "", "", "");

                manager.insertRecord(historyEntity);
                // For product codes, plan mode asks the server for goods data before adding;
                // otherwise the compare screen opens straight away.
                if (from == 35) {
                    httpPlanPost();
                } else {
                    startFMComparePriceActivity();
                }
            } else {
                if (from != 35) {
                    FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(type, this.barcode, "", "", filePath, curDate, -1, "", "", "", "");
                    manager.insertRecord(historyEntity);
                    openTwoDimensionCode = true;

                } else {
                    // In plan mode, non-product text is added directly as the detail name, with
                    // newlines turned into spaces, without any server call.
                    FMShoppingPlanDetailEntity planDetail = new FMShoppingPlanDetailEntity(0, id, this.barcode.replace("\n", " "), "", "1", "", "", "", 0);
                    FMShoppingPlanManager.getInstance().insertPlanDetail(planDetail);
                    if (!FMShoppingPlanManager.getInstance().insertDBPlanDetail(planDetail)) {
                        FMShoppingPlanManager.getInstance().removePlanDetail(0);
                    }

                    FMToast.makeText(this, getString(R.string.FMCaptureActivity_add_detail), Toast.LENGTH_SHORT).show();

                    exit();
                }

            }

            // Opens the text screen with the decoded text and the same curDate stored in the
            // history row.
            if (openTwoDimensionCode && from != 35) {
                Intent intent = new Intent(this, FMTwoDimensionCodeActivity.class);
                intent.putExtra("text", this.barcode);
                intent.putExtra("curDate", curDate);
                intent.putExtra("from", 23);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        // Turns off a lit torch before pausing; the checks keep the camera manager from being
        // queried unless the camera opened and the failure dialog was not confirmed.
        if (initSuccess && !initFail) {
            if (getCameraManager().isOpen()) {
                if (getCameraManager().isTorchSupported() && lightState) {
                    lightState = false;
                    getCameraManager().setTorch(false);
                    light.setImageResource(R.drawable.icon_light);
                }
            }
        }

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.pic:
                Intent pic = new Intent(this, FMChoicePhotoActivity.class);
                startActivity(pic);
                break;
            case R.id.input:
                Intent input = new Intent(this, FMInputBarcodeActivity.class);
                input.putExtra("from", from);
                input.putExtra("id", id);
                startActivity(input);
                break;
            case R.id.history:
                Intent history = new Intent(this, FMBarcodeHistoryActivity.class);
                startActivity(history);
                break;
            // The setting and cancel views both open or close the settings panel, using the tag
            // set in initLayout.
            case R.id.setting:
            case R.id.cancel:
                if (((String) setLayout.getTag()).equals("gone")) {
                    setLayout.setTag("visible");
                    setLayout.setVisibility(View.VISIBLE);
                } else {
                    setLayout.setTag("gone");
                    setLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.light:
                // The torch toggles only after a successful camera open and when supported, and
                // the icon is switched to match lightState.
                if (initSuccess) {
                    if (getCameraManager().isTorchSupported()) {

                        if (lightState) {
                            lightState = false;
                            getCameraManager().setTorch(false);
                            light.setImageResource(R.drawable.icon_light);
                        } else {
                            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                            settings.getString("flashlightMode", "torch");

                            lightState = true;
                            getCameraManager().setTorch(true);
                            light.setImageResource(R.drawable.icon_lightopen);
                        }
                    }
                }
                break;
            case R.id.cancel_button:
                exit();
                break;
            case R.id.scanSoundIcon:
                // The new state is persisted first, then the inherited beepManager is asked to
                // update its preferences; the vibration toggle below follows the same order.
                if (getScanSoundState()) {
                    setScanSoundState(false);
                    scanSoundIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_v));
                } else {
                    setScanSoundState(true);
                    scanSoundIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_v));
                }
                beepManager.updatePrefs();
                break;
            case R.id.scanQuakeIcon:
                if (getScanQuakeState()) {
                    setScanQuakeState(false);
                    scanQuakeIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_off_v));
                } else {
                    setScanQuakeState(true);
                    scanQuakeIcon.setImageDrawable(getResources().getDrawable(R.drawable.switch_on_v));
                }
                beepManager.updatePrefs();
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds listeners and refreshes icons each time the scanner comes back to the front.
        initLayout();
    }

    private void exit() {
        // commit() writes "config" as 0 synchronously before closing, so the next scanner start
        // reads 0 and schedules the delayed re-check in initCamera().
        Editor editor = preferences.edit();
        editor.putInt("config", 0);
        editor.commit();

        FmTmApplication.getInstance().exit(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the request queue created in onCreate, after the base class has been destroyed.
        mQueue.stop();
    }

    public void setScanSoundState(boolean state) {
        // Updates the field and commits it to the "settings" preferences, where onCreate reads it
        // on the next start.
        scanSoundState = state;
        SharedPreferences setPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        Editor editor = setPref.edit();
        editor.putBoolean("scanSoundState", scanSoundState);
        editor.commit();
    }

    private boolean scanSoundState;

    public boolean getScanSoundState() {
        return scanSoundState;
    }

    public void setScanQuakeState(boolean state) {
        // Stored under "scanShakeState", the same key onCreate reads when restoring this state.
        scanQuakeState = state;
        SharedPreferences setPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        Editor editor = setPref.edit();
        editor.putBoolean("scanShakeState", scanQuakeState);
        editor.commit();
    }

    private boolean scanQuakeState;

    public boolean getScanQuakeState() {
        return scanQuakeState;
    }
}
