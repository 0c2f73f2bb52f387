package com.evberel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen built entirely in code: a title bar, an info row with icon, name, install count,
 * size and download button, a list of steps, then either two screenshots or an ad video, then the
 * description. Views are tied together through fixed numeric ids used by RelativeLayout rules, so
 * changing one id means changing every rule that names it.
 */
public class MkynjoNativeDetailActivity
  extends Activity
  implements View.OnTouchListener
{
  private String iconUrl;
  private String appName;
  private String tasksJson;
  private String category;
  private String numberText;
  private String money;
  private String fileSize;
  private String description;
  String adVideoUrl;
  private boolean onWifi = false;
  private String[] thumbnails;
  private boolean hasAdVideo = false;
  private boolean videoAllowed = false;
  private String downloadCount;
  private String tips;
  private LinearLayout contentLayout;
  private RelativeLayout rootLayout;
  private ScrollView scrollView;
  private RelativeLayout topContainer;
  private LinearLayout screenshotsLayout;
  private RelativeLayout videoContainer;
  RelativeLayout videoOverlay;
  private LinearLayout stepsLayout;
  private TextView nameText;
  private TextView sizeText;
  private TextView descriptionText;
  private ImageLoader imageLoader;
  ProgressBar progressBar;
  HashMap adMap;
  private int videoWidth;
  private int videoHeight;
  private int screenWidth;
  private ImageView screenshot1;
  private ImageView screenshot2;
  private TextView downloadCountText;
  private ImageView backIcon;
  private ImageView iconView;
  private RelativeLayout downloadButton;
  private SurfaceView surfaceView;
  SurfaceHolder surfaceHolder;
  MediaPlayer mediaPlayer;
  ImageView playButton;

  /**
   * Builds one step row. paramString1 is the number drawn over the icon, paramString2 is HTML
   * text, paramString3 is an asset file name for the icon, and paramString4 and paramString5
   * follow the text. The number and the connector below the icon appear only when paramBoolean is
   * true. When paramInt is 2, the connector takes the steps panel's own background colour, so it
   * is not visible; any other value draws it in a grey that stands out.
   */
  private View buildStepView(Context paramContext, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, boolean paramBoolean, int paramInt)
  {
    RelativeLayout localRelativeLayout = new RelativeLayout(this);
    localRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));

    LinearLayout localLinearLayout = new LinearLayout(paramContext);
    // The number and the text views below position themselves against this id, so it must stay
    // unique within the row.
    localLinearLayout.setId(8766776);
    RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
    localLinearLayout.setGravity(17);
    localLayoutParams.addRule(5);
    localLinearLayout.setLayoutParams(localLayoutParams);
    localLinearLayout.setOrientation(1);
    localRelativeLayout.addView(localLinearLayout);

    RelativeLayout localRelativeLayout2 = new RelativeLayout(paramContext);
    localRelativeLayout2.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
    localLinearLayout.addView(localRelativeLayout2);
 
    ImageView localImageView = new ImageView(paramContext);
    RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(DpUtil.dip2px(paramContext, 25.0F), DpUtil.dip2px(paramContext, 25.0F));
    localLayoutParams2.addRule(13);
    localImageView.setLayoutParams(localLayoutParams2);
     
    // A missing or unreadable asset is only printed, leaving the icon empty while the rest of the
    // row is still built.
    try
    {
      InputStream localInputStream = getAssets().open(paramString3);
      Bitmap localBitmap = BitmapFactory.decodeStream(localInputStream);
      localInputStream.close();
      localImageView.setImageBitmap(localBitmap);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    localRelativeLayout2.addView(localImageView);

    if (paramBoolean)
    {
      TextView localTextView1 = new TextView(paramContext);
      RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(-2, -2);
      localLayoutParams3.addRule(13);
      localTextView1.setLayoutParams(localLayoutParams3);

      localTextView1.setGravity(17);
      localTextView1.setText(paramString1);
      localTextView1.setTextColor(-1);
      localRelativeLayout2.addView(localTextView1);

      View localView = new View(paramContext);
      RelativeLayout.LayoutParams localLayoutParams4 = new RelativeLayout.LayoutParams(2, DpUtil.dip2px(paramContext, 15.0F));

      localLayoutParams4.addRule(3, 8766776);
      localView.setLayoutParams(localLayoutParams4);
      if (paramInt == 2) {
        localView.setBackgroundColor(-1316632);
      } else {
        localView.setBackgroundColor(-3355444);
      }
      localLinearLayout.addView(localView);
    }

    TextView localTextView2 = new TextView(paramContext);
    localTextView2.setId(8766780);
    RelativeLayout.LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams(-2, -2);
    // RIGHT_OF chains the three text views (icon column, then 8766780, then 8766781, then the last
    // view), so they read left to right on one line.
    localLayoutParams5.addRule(1, 8766776);
    localLayoutParams5.leftMargin = DpUtil.dip2px(paramContext, 10.0F);
    localLayoutParams5.topMargin = DpUtil.dip2px(paramContext, 2.0F);
    localTextView2.setText(Html.fromHtml(paramString2));
    localTextView2.setTextSize(16.0F);
    localTextView2.setTextColor(-13421773);
    localTextView2.setGravity(17);
    localTextView2.setLayoutParams(localLayoutParams5);
    localRelativeLayout.addView(localTextView2);

    TextView localTextView3 = new TextView(paramContext);
    localTextView3.setId(8766781);
    RelativeLayout.LayoutParams localLayoutParams6 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams6.addRule(1, 8766780);
    localTextView3.setLayoutParams(localLayoutParams6);
    localTextView3.setTextSize(18.0F);
    localTextView3.setTextColor(-16736023);
    localTextView3.setText(paramString4);
    localTextView3.setGravity(17);
    localRelativeLayout.addView(localTextView3);

    TextView localTextView4 = new TextView(paramContext);
    RelativeLayout.LayoutParams localLayoutParams7 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams7.addRule(1, 8766781);
    localLayoutParams7.topMargin = DpUtil.dip2px(paramContext, 1.0F);
    localTextView4.setText(paramString5);
    localTextView4.setTextSize(16.0F);
    localTextView4.setTextColor(-13421773);
    localTextView4.setGravity(17);
    localTextView4.setLayoutParams(localLayoutParams7);
    localRelativeLayout.addView(localTextView4);

    return localRelativeLayout;
  }

  /**
   * Fills stepsLayout in this order: step 1 from tips, one row per task in tasksJson numbered 2
   * and up, then the notice row. tips must be non-null here, because length() is called on it.
   * This rewrites this.tips.
   */
  private void buildStepsLayout(Context paramContext)
  {
    this.stepsLayout = new LinearLayout(paramContext);
    this.stepsLayout.setOrientation(1);
    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-1, -2);
    this.stepsLayout.setLayoutParams(localLayoutParams1);
    this.stepsLayout.setId(8766778);
    this.stepsLayout.setPadding(DpUtil.dip2px(paramContext, 15.0F), DpUtil.dip2px(paramContext, 15.0F), 0, DpUtil.dip2px(paramContext, 15.0F));
    this.stepsLayout.setBackgroundColor(-1316632);

    // Shorten the tips to the text before the first full-width comma, dropping a leading "请"
    if ((this.tips.length() > 5) || (this.tips.contains("，")))
    {
      int i = 0;
      if (this.tips.indexOf("请") == 0) {
        i = 1;
      }
      int end = this.tips.indexOf("，") < 0 ? this.tips.length() : this.tips.indexOf("，");
      this.tips = this.tips.substring(i, end);
    }
    // When tasks follow, step 1 uses mode 3 so its connector shows and leads to the next row. With
    // no tasks, step 1 is the last row and its connector is hidden.
    if (isNotBlank(this.tasksJson))
      this.stepsLayout.addView(buildStepView(paramContext, "1", this.tips + "即可得", "gd_step_fcous.png", this.numberText, this.money, true, 3));
    else {
      this.stepsLayout.addView(buildStepView(paramContext, "1", this.tips + "即可得", "gd_step_fcous.png", this.numberText, this.money, true, 2));
    }
    if (isNotBlank(this.tasksJson)) {
      try
      {
        JSONArray localJSONArray = new JSONArray(this.tasksJson);
        // With 3 tasks the rows are numbered 2, 3 and 4. Only the last one gets the line icon and
        // mode 2, so the connector ends there.
        for (int i = 0; i < localJSONArray.length(); i++) {
          JSONObject localJSONObject = localJSONArray.getJSONObject(i);
          if (i == localJSONArray.length() - 1)
            this.stepsLayout.addView(buildStepView(paramContext, String.valueOf(i + 2), localJSONObject.getString("name"), "gd_no_focus_line.png", localJSONObject.getString("step_rmb"), this.money, true, 2));
          else
            this.stepsLayout.addView(buildStepView(paramContext, String.valueOf(i + 2), localJSONObject.getString("name"), "gd_no_focus.png", localJSONObject.getString("step_rmb"), this.money, true, 3));
        }
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }

    }

    // paramBoolean is false, so the label "2" is never drawn. This row has no number and no
    // connector.
    this.stepsLayout.addView(buildStepView(paramContext, "2", "<font color='#00a0e9'>在所有步骤未完成之前请勿卸载程序</font>", "gd_notice.png", "", "", false, 1));
  }

  private void loadImage(ImageView paramImageView, String paramString)
  {
    // Backslashes are stripped so JSON-escaped slashes (\/) in the URL become plain slashes.
    this.imageLoader.displayImage(paramString.replace("\\", ""), paramImageView);
  }

  private static boolean isNotBlank(String paramString)
  {
    // Whitespace-only strings count as blank, the same as null.
    return (paramString != null) && (!paramString.trim().equals(""));
  }

  /**
   * Creates a new player on every call and prepares it asynchronously. Playback is driven from the
   * prepared and completion listeners. If setting the source fails, the exception is only printed
   * and mediaPlayer stays assigned but unprepared. onDestroy still releases it.
   */
  static void playVideo(MkynjoNativeDetailActivity paramActivity)
  {
    paramActivity.mediaPlayer = new MediaPlayer();
    paramActivity.mediaPlayer.setDisplay(paramActivity.surfaceHolder);
    paramActivity.mediaPlayer.setAudioStreamType(3);
    try {
      paramActivity.mediaPlayer.setDataSource(paramActivity.adVideoUrl);
      paramActivity.mediaPlayer.prepareAsync();
      paramActivity.mediaPlayer.setOnPreparedListener(new VideoPreparedListener(paramActivity));
      paramActivity.mediaPlayer.setOnCompletionListener(new VideoCompletionListener(paramActivity));
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Set before any view is created so the views built below pick up this theme.
    setTheme(android.R.style.Theme_Light_NoTitleBar);
    this.imageLoader = ImageLoader.getInstance();
    Intent localIntent = getIntent();
    // With no intent every field stays null. Later steps read tips and thumbnails directly and
    // need them non-null.
    if (localIntent != null) {
      this.iconUrl = localIntent.getStringExtra("icon");
      this.appName = localIntent.getStringExtra("name");
      this.downloadCount = localIntent.getStringExtra("all_down_count");
      this.fileSize = localIntent.getStringExtra("size");
      this.description = localIntent.getStringExtra("description");
      this.tasksJson = localIntent.getStringExtra("tasks");
      this.money = localIntent.getStringExtra("money");
      this.numberText = localIntent.getStringExtra("number");
      this.category = localIntent.getStringExtra("cate");
      this.tips = localIntent.getStringExtra("tips");

      // Example: ["a","b"] loses its brackets, then splits on commas into "a" and "b", each still
      // in quotes. The quotes are removed when loading. This extra must be non-null, or replace()
      // throws.
      String str = localIntent.getStringExtra("thumbnail");
      str = str.replace("[", "");
      str = str.replace("]", "");
 
      this.thumbnails = str.split(",");

      this.adVideoUrl = localIntent.getStringExtra("ad_video");
      if ((this.adVideoUrl != null) && (!this.adVideoUrl.trim().equals("")))
        this.hasAdVideo = true;

      // Fixed 16:9 frame used to size the video container below.
      if (this.hasAdVideo) {
        this.videoWidth = 640;
        this.videoHeight = 360;
      }

      this.adMap = DpUtil.parseMap(localIntent.getStringExtra("ad_map"));
    }

    ConnectivityManager localConnectivityManager = (ConnectivityManager)getSystemService("connectivity");
    // getActiveNetworkInfo returns null when there is no network, which counts as not on Wi-Fi.
    // Type 1 is ConnectivityManager.TYPE_WIFI.
    NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
    this.onWifi = ((localNetworkInfo != null) && (localNetworkInfo.getType() == 1));

    // The ad video is only offered on Wi-Fi
    if (this.onWifi) {
      this.videoAllowed = true;
    }
    this.rootLayout = new RelativeLayout(this);

    this.topContainer = new RelativeLayout(this);
    this.topContainer.setId(8766777);
    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-1, -2);
    this.topContainer.setLayoutParams(localLayoutParams1);

    RelativeLayout localRelativeLayout1 = new RelativeLayout(this);
    localRelativeLayout1.setId(8766760);
    localRelativeLayout1.setBackgroundColor(-16736023);
    localRelativeLayout1.setLayoutParams(new RelativeLayout.LayoutParams(-1, DpUtil.dip2px(this, 50.0F)));

    this.topContainer.addView(localRelativeLayout1);

    RelativeLayout localRelativeLayout2 = new RelativeLayout(this);
    RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams2.addRule(15);
    localLayoutParams2.addRule(9);
    localRelativeLayout2.setLayoutParams(localLayoutParams2);

    BackClickListener localBackClickListener = new BackClickListener(this);
    localRelativeLayout2.setOnClickListener(localBackClickListener);
    localRelativeLayout1.addView(localRelativeLayout2);

    this.backIcon = new ImageView(this);
    this.backIcon.setId(8766761);
    try {
      InputStream localInputStream1 = getAssets().open("gd_back.png");
      Bitmap localBitmap1 = BitmapFactory.decodeStream(localInputStream1);
      localInputStream1.close();
      this.backIcon.setImageBitmap(localBitmap1);
    } catch (Exception localException1) {
      localException1.printStackTrace();
    }
    RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(DpUtil.dip2px(this, 13.0F), DpUtil.dip2px(this, 14.0F));
    localLayoutParams3.leftMargin = DpUtil.dip2px(this, 10.0F);
    localLayoutParams3.addRule(5);
    localLayoutParams3.addRule(15);
    this.backIcon.setLayoutParams(localLayoutParams3);
    localRelativeLayout2.addView(this.backIcon);

    TextView localTextView1 = new TextView(this);
    localTextView1.setText("返回");
    localTextView1.setTextSize(19.0F);
    localTextView1.setTextColor(-1);
    RelativeLayout.LayoutParams localLayoutParams4 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams4.addRule(1, 8766761);
    localLayoutParams4.addRule(15);
    localTextView1.setLayoutParams(localLayoutParams4);
    localRelativeLayout2.addView(localTextView1);

    TextView localTextView2 = new TextView(this);
    localTextView2.setText("软件详情");
    localTextView2.setTextColor(-1);
    RelativeLayout.LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams5.addRule(14);
    localLayoutParams5.addRule(15);
    localTextView2.setLayoutParams(localLayoutParams5);
    localTextView2.setTextSize(19.0F);
    localRelativeLayout1.addView(localTextView2);

    RelativeLayout localRelativeLayout3 = new RelativeLayout(this);
    RelativeLayout.LayoutParams localLayoutParams6 = new RelativeLayout.LayoutParams(-1, -2);
    localLayoutParams6.addRule(3, 8766760);
    localRelativeLayout3.setBackgroundColor(-1);
    localRelativeLayout3.setLayoutParams(localLayoutParams6);              
    this.topContainer.addView(localRelativeLayout3);

    this.iconView = new ImageView(this);
    RelativeLayout.LayoutParams localLayoutParams7 = new RelativeLayout.LayoutParams(DpUtil.dip2px(this, 64.0F), DpUtil.dip2px(this, 64.0F));
    localLayoutParams7.setMargins(DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F));
    localLayoutParams7.addRule(9);
    this.iconView.setId(8766762);
    this.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
    this.iconView.setLayoutParams(localLayoutParams7);
    localRelativeLayout3.addView(this.iconView);

    RelativeLayout localRelativeLayout4 = new RelativeLayout(this);
    RelativeLayout.LayoutParams localLayoutParams8 = new RelativeLayout.LayoutParams(-2, DpUtil.dip2px(this, 94.0F));
    localLayoutParams8.addRule(1, 8766762);
    localLayoutParams8.addRule(13);
    localRelativeLayout4.setId(8766775);
    localRelativeLayout4.setLayoutParams(localLayoutParams8);
    localRelativeLayout3.addView(localRelativeLayout4);

    LinearLayout localLinearLayout = new LinearLayout(this);
    RelativeLayout.LayoutParams localLayoutParams9 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams9.addRule(13);
    localLinearLayout.setLayoutParams(localLayoutParams9);
    localLinearLayout.setOrientation(1);
    localRelativeLayout4.addView(localLinearLayout);

    this.nameText = new TextView(this);
    RelativeLayout.LayoutParams localLayoutParams10 = new RelativeLayout.LayoutParams(-2, -2);
    this.nameText.setLayoutParams(localLayoutParams10);
    this.nameText.getPaint().setFakeBoldText(true);
    this.nameText.setTextSize(19.0F);
    this.nameText.setId(8766763);
    localLinearLayout.addView(this.nameText);

    this.downloadCountText = new TextView(this);
    LinearLayout.LayoutParams localLayoutParams11 = new LinearLayout.LayoutParams(-2, -2);
    this.downloadCountText.setLayoutParams(localLayoutParams11);
    this.downloadCountText.setTextSize(12.0F);
    this.downloadCountText.setPadding(0, 13, 0, 0);
    this.downloadCountText.setId(8766764);
    localLinearLayout.addView(this.downloadCountText);

    this.sizeText = new TextView(this);
    LinearLayout.LayoutParams localLayoutParams12 = new LinearLayout.LayoutParams(-2, -2);
    this.sizeText.setLayoutParams(localLayoutParams12);
    this.sizeText.setTextSize(12.0F);
    this.sizeText.setId(8766765);
    localLinearLayout.addView(this.sizeText);

    this.downloadButton = new RelativeLayout(this);
    RelativeLayout.LayoutParams localLayoutParams13 = new RelativeLayout.LayoutParams(DpUtil.dip2px(this, 74.0F), DpUtil.dip2px(this, 40.0F));

    localLayoutParams13.addRule(11);
    localLayoutParams13.addRule(15);
    localLayoutParams13.rightMargin = DpUtil.dip2px(this, 15.0F);
    this.downloadButton.setLayoutParams(localLayoutParams13);
    localRelativeLayout3.addView(this.downloadButton);

    try {
      InputStream localInputStream2 = getAssets().open("gd_nofocus_download.png");
      Bitmap localBitmap2 = BitmapFactory.decodeStream(localInputStream2);
      localInputStream2.close();
      this.downloadButton.setBackgroundDrawable(new BitmapDrawable(localBitmap2));
    } catch (IOException localIOException1) {
      localIOException1.printStackTrace();
    }

    this.downloadButton.setOnClickListener(new DownloadClickListener(this));
    // onTouch only swaps the background and returns false, so the click listener above still
    // receives the click.
    this.downloadButton.setOnTouchListener(this);

    View localView1 = new View(this);
    RelativeLayout.LayoutParams localLayoutParams14 = new RelativeLayout.LayoutParams(-1, 1);
    // A 1-pixel line aligned to the bottom edge of the name and size block (ALIGN_BOTTOM,
    // 8766775).
    localLayoutParams14.addRule(8, 8766775);
    localView1.setLayoutParams(localLayoutParams14);
    localView1.setBackgroundColor(-3355444);
    localRelativeLayout3.addView(localView1);

    // Must run before the screenshots layout is placed, because that layout is positioned BELOW
    // stepsLayout's id 8766778.
    buildStepsLayout(this);

    this.screenshotsLayout = new LinearLayout(this);

    RelativeLayout.LayoutParams localLayoutParams15 = new RelativeLayout.LayoutParams(-1, -2);
    this.screenshotsLayout.setBackgroundColor(-10066330);
    this.screenshotsLayout.setId(8766779);
    this.screenshotsLayout.setPadding(DpUtil.dip2px(this, 10.0F), DpUtil.dip2px(this, 10.0F), DpUtil.dip2px(this, 10.0F), DpUtil.dip2px(this, 10.0F));
    localLayoutParams15.addRule(3, 8766778);
    this.screenshotsLayout.setOrientation(0);
    this.screenshotsLayout.setLayoutParams(localLayoutParams15);

    WindowManager localWindowManager = (WindowManager)getSystemService("window");
    Display localDisplay = localWindowManager.getDefaultDisplay();
    this.screenWidth = localDisplay.getWidth();

    // f is the height-to-width ratio of the placeholder asset. It stays 0 if the asset cannot be
    // read, and the screenshots then wrap their content.
    float f = 0.0F;
    InputStream localInputStream3 = null;
    Bitmap localBitmap3 = null;
    try {
      localInputStream3 = getAssets().open("gd_image.jpg");
      localBitmap3 = BitmapFactory.decodeStream(localInputStream3);
      localInputStream3.close();

      f = (float) localBitmap3.getHeight() / localBitmap3.getWidth();
    } catch (Exception localException2) {
      localException2.printStackTrace();
    }

    // Each screenshot is half the screen wide with the placeholder's aspect ratio. Example: screen
    // 1080 and an 800x480 image give f = 1.667, so each is 540x900. screenWidth / 2 is integer
    // division, done before multiplying.
    LinearLayout.LayoutParams localLayoutParams16 = f == 0.0F ? new LinearLayout.LayoutParams(-2, -2) : new LinearLayout.LayoutParams(this.screenWidth / 2, (int) (this.screenWidth / 2 * f));

    this.screenshot1 = new ImageView(this);

    localLayoutParams16.weight = 1.0F;
    localLayoutParams16.rightMargin = 7;

    this.screenshot1.setLayoutParams(localLayoutParams16);
    this.screenshot1.setScaleType(ImageView.ScaleType.FIT_XY);

    this.screenshot1.setImageBitmap(localBitmap3);
    this.screenshot2 = new ImageView(this);
    LinearLayout.LayoutParams localLayoutParams17 = f == 0.0F ? new LinearLayout.LayoutParams(-2, -2) : new LinearLayout.LayoutParams(this.screenWidth / 2, (int)(f * (this.screenWidth / 2)));
    
    this.screenshot2.setImageBitmap(localBitmap3);
    localLayoutParams17.weight = 1.0F;
    localLayoutParams17.leftMargin = 8;
    this.screenshot2.setLayoutParams(localLayoutParams17);
    this.screenshot2.setScaleType(ImageView.ScaleType.FIT_XY);
    // The video replaces both screenshots. It needs a non-blank ad_video extra and Wi-Fi.
    if ((this.hasAdVideo) && (this.videoAllowed)) {
      int screenWidthPx = DpUtil.getScreenWidth(this);
      // Example: a 1080-pixel screen gives 1080 * 360 / 640 = 607 pixels of height. The 480
      // fallback applies only when either dimension is 0.
      int i = this.videoWidth > 0 && this.videoHeight > 0 ? screenWidthPx * this.videoHeight / this.videoWidth : 480;
      this.videoContainer = new RelativeLayout(this);
      RelativeLayout.LayoutParams localLayoutParams18 = new RelativeLayout.LayoutParams(-1, i);
      this.videoContainer.setLayoutParams(localLayoutParams18);
      this.screenshotsLayout.addView(this.videoContainer);

      this.surfaceView = new SurfaceView(this);
      RelativeLayout.LayoutParams localLayoutParams19 = new RelativeLayout.LayoutParams(-1, -1);
      localLayoutParams19.addRule(14);
      this.surfaceView.setLayoutParams(localLayoutParams19);
      this.videoContainer.addView(this.surfaceView);

      this.videoOverlay = new RelativeLayout(this);
      RelativeLayout.LayoutParams localLayoutParams20 = new RelativeLayout.LayoutParams(-1, -1);
      this.videoOverlay.setLayoutParams(localLayoutParams20);
      // Colour 0 is fully transparent, so the overlay covers the video without hiding it.
      this.videoOverlay.setBackgroundColor(0);
      this.videoContainer.addView(this.videoOverlay);

      this.progressBar = new ProgressBar(this);
      RelativeLayout.LayoutParams localLayoutParams21 = new RelativeLayout.LayoutParams(-2, -2);
      localLayoutParams21.addRule(13);
      this.progressBar.setLayoutParams(localLayoutParams21);
      this.videoContainer.addView(this.progressBar);

      this.playButton = new ImageView(this);
      RelativeLayout.LayoutParams localLayoutParams22 = new RelativeLayout.LayoutParams(-2, -2);
      localLayoutParams22.addRule(13);
      this.playButton.setLayoutParams(localLayoutParams22);
      try {
        InputStream localInputStream5 = getAssets().open("play.png");
        this.playButton.setImageBitmap(BitmapFactory.decodeStream(localInputStream5));
        localInputStream5.close();
      }
      catch (IOException localIOException2) {
      }
      this.videoContainer.addView(this.playButton);
      this.playButton.setOnClickListener(new PlayClickListener(this));

      this.surfaceHolder = this.surfaceView.getHolder();
      // Type 3 is SURFACE_TYPE_PUSH_BUFFERS.
      this.surfaceHolder.setType(3);

      // Playback setup waits for the surface callback, since the player needs a live holder for
      // its display.
      this.surfaceHolder.addCallback(new SurfaceCallback(this));
    } else {
      this.screenshotsLayout.addView(this.screenshot1);
      this.screenshotsLayout.addView(this.screenshot2);
    }

    this.descriptionText = new TextView(this);
    RelativeLayout.LayoutParams localLayoutParams23 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams23.addRule(3, 8766779);
    this.descriptionText.setPadding(DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F));

    this.descriptionText.setTextSize(14.0F);

    this.descriptionText.setLineSpacing(5.0F, 1.0F);
    this.descriptionText.setLayoutParams(localLayoutParams23);

    this.contentLayout = new LinearLayout(this);
    this.contentLayout.setOrientation(1);
    RelativeLayout.LayoutParams localLayoutParams24 = new RelativeLayout.LayoutParams(-1, -2);
    localLayoutParams24.addRule(3, 8766777);
    this.contentLayout.setLayoutParams(localLayoutParams24);
    this.contentLayout.addView(this.stepsLayout);
    this.contentLayout.addView(this.screenshotsLayout);

    this.scrollView = new ScrollView(this);
    RelativeLayout.LayoutParams localLayoutParams25 = new RelativeLayout.LayoutParams(-1, -2);
    localLayoutParams25.addRule(3, 8766777);
    this.scrollView.setLayoutParams(localLayoutParams25);

    this.rootLayout.addView(this.topContainer);

    // In the video layout, contentLayout is not wrapped in the outer ScrollView. The steps and
    // video stay fixed and only the description scrolls in its own ScrollView. Otherwise,
    // everything below the title bar scrolls together.
    if ((this.hasAdVideo) && (this.videoAllowed)) {
      ScrollView localScrollView = new ScrollView(this);
      RelativeLayout.LayoutParams localLayoutParams26 = new RelativeLayout.LayoutParams(-1, -2);
      localScrollView.setLayoutParams(localLayoutParams26);
      localScrollView.addView(this.descriptionText);

      this.contentLayout.addView(localScrollView);
      this.rootLayout.addView(this.contentLayout);
    } else {
      this.contentLayout.addView(this.descriptionText);
      this.scrollView.addView(this.contentLayout);
      this.rootLayout.addView(this.scrollView);
    }

    setContentView(this.rootLayout);

    if (isNotBlank(this.iconUrl)) {
      // decodeFile returns null when the icon is not cached yet, which leaves the icon view empty.
      Bitmap localBitmap5 = BitmapFactory.decodeFile(ImageLoader.getCachePath(this.iconUrl));

      this.iconView.setImageBitmap(localBitmap5);
    }

    if (isNotBlank(this.appName)) {
      this.nameText.setText(this.appName);
    }

    if (isNotBlank(this.downloadCount)) {
      this.downloadCountText.setText(Html.fromHtml("<font color='#999999'>安装&nbsp;&nbsp;</font><font color='#333333'>" + this.downloadCount + "</font>"));
    }

    if (isNotBlank(this.fileSize)) {
      this.sizeText.setText(Html.fromHtml("<font color='#999999'>大小&nbsp;&nbsp;</font><font color='#333333'>" + this.fileSize + "</font>"));
    }

    if (isNotBlank(this.description)) {
      this.descriptionText.setText(Html.fromHtml(this.description));
    }
    try {
      InputStream localInputStream4 = getAssets().open("gd_image.jpg");
      Bitmap localBitmap4 = BitmapFactory.decodeStream(localInputStream4);
      localInputStream4.close();

      this.screenshot1.setImageBitmap(localBitmap4);
      this.screenshot2.setImageBitmap(localBitmap4);
    }
    catch (Exception localException3)
    {
      localException3.printStackTrace();
    }
    // Only the first two entries are used. An empty "thumbnail" extra still gives one entry, an
    // empty string, which is passed to loadImage.
    if (this.thumbnails.length > 1) {
      loadImage(this.screenshot1, this.thumbnails[0].replace("\"", ""));
      loadImage(this.screenshot2, this.thumbnails[1].replace("\"", ""));
    } else {
      loadImage(this.screenshot1, this.thumbnails[0].replace("\"", ""));
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // stop() is called only while playing. release() always runs, and the field is cleared so no
    // later code reuses a released player.
    if (this.mediaPlayer != null) {
      if (this.mediaPlayer.isPlaying()) {
        this.mediaPlayer.stop();
      }
      this.mediaPlayer.release();
      this.mediaPlayer = null;
    }
  }

  @Override
  public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    if (paramView == this.downloadButton)
    {
      try {
        // Action 0 is ACTION_DOWN and shows the pressed image. Action 1 is ACTION_UP and restores
        // the normal one. A cancelled gesture keeps the pressed image.
        if (paramMotionEvent.getAction() == 0) {
          try {
            InputStream localInputStream1 = getAssets().open("gd_focus_download.png");
            Bitmap localBitmap1 = BitmapFactory.decodeStream(localInputStream1);
            localInputStream1.close();
            this.downloadButton.setBackgroundDrawable(new BitmapDrawable(localBitmap1));
          }
          catch (IOException localIOException1) {
            localIOException1.printStackTrace();
          }
        }
        if (paramMotionEvent.getAction() == 1) {
          try {
            InputStream localInputStream2 = getAssets().open("gd_nofocus_download.png");
            Bitmap localBitmap2 = BitmapFactory.decodeStream(localInputStream2);
            localInputStream2.close();
            this.downloadButton.setBackgroundDrawable(new BitmapDrawable(localBitmap2));
          }
          catch (IOException localIOException2) {
            localIOException2.printStackTrace();
          }
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    // Returning false leaves the event unconsumed so the button's click handling still runs.
    return false;
  }

}
