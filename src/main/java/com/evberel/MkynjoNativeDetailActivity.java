/*
 * Shows a detail screen for one app offer, with every view built in code rather than from layout
 * XML. onCreate reads the offer's fields from the launching Intent and builds, top to bottom, a
 * title bar, an info row with icon, name, install count, size and a download button, a steps
 * panel, a strip of screenshots or an ad video, and a description. buildStepsLayout turns the tips
 * text and the "tasks" JSON array into numbered rows through buildStepView. RelativeLayout rules
 * find views by the numeric IDs passed to setId, so changing one ID means changing every rule that
 * names it. The static playVideo creates the MediaPlayer that onDestroy stops and releases, and
 * onTouch swaps the download button's background while it is pressed.
 */
package com.evberel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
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

public class MkynjoNativeDetailActivity
  extends Activity
  implements View.OnTouchListener
{
  /**
   * URL from the "icon" extra. onCreate uses it only to find a file in ImageLoader's cache, not to
   * fetch the icon.
   */
  private String iconUrl;
  private String appName;
  /**
   * Raw "tasks" extra. buildStepsLayout parses it as a JSON array of objects, and each object must
   * have "name" and "step_rmb".
   */
  private String tasksJson;
  private String category;
  /**
   * From the "number" extra. It is shown as the reward amount on the first step row.
   */
  private String numberText;
  /**
   * Unit text from the "money" extra, placed after every reward amount in the step rows.
   */
  private String money;
  private String fileSize;
  private String description;
  /**
   * Package-visible because the static playVideo reads it as the MediaPlayer data source.
   */
  String adVideoUrl;
  /**
   * True only when the active network is Wi-Fi. A missing active network counts as not Wi-Fi.
   */
  private boolean onWifi = false;
  /**
   * Thumbnail URLs taken from the "thumbnail" extra after its brackets are removed and it is split
   * on commas. Each entry may still be wrapped in double quotes.
   */
  private String[] thumbnails;
  /**
   * Set when the "ad_video" extra is non-blank. Together with videoAllowed, it decides whether the
   * video panel replaces the screenshots.
   */
  private boolean hasAdVideo = false;
  private boolean videoAllowed = false;
  private String downloadCount;
  /**
   * Instruction text from the "tips" extra. buildStepsLayout shortens it in place before using it
   * in the first step.
   */
  private String tips;
  private LinearLayout contentLayout;
  private RelativeLayout rootLayout;
  private ScrollView scrollView;
  private RelativeLayout topContainer;
  private LinearLayout screenshotsLayout;
  private RelativeLayout videoContainer;
  /**
   * Transparent layer added over the SurfaceView. It exists only in video mode.
   */
  RelativeLayout videoOverlay;
  private LinearLayout stepsLayout;
  private TextView nameText;
  private TextView sizeText;
  private TextView descriptionText;
  private ImageLoader imageLoader;
  ProgressBar progressBar;
  /**
   * Map parsed by DpUtil.parseMap from the "ad_map" extra.
   */
  HashMap adMap;
  /**
   * Both dimensions are set to 640 by 360 only when an ad video is present. They give the aspect
   * ratio of the video container.
   */
  private int videoWidth;
  private int videoHeight;
  /**
   * Raw pixel width of the default display. The screenshot sizes are computed from it.
   */
  private int screenWidth;
  private ImageView screenshot1;
  private ImageView screenshot2;
  private TextView downloadCountText;
  private ImageView backIcon;
  private ImageView iconView;
  private RelativeLayout downloadButton;
  private SurfaceView surfaceView;
  /**
   * Holder of the video SurfaceView. It is assigned only in video mode, and playVideo draws into
   * it.
   */
  SurfaceHolder surfaceHolder;
  /**
   * Created by playVideo. onDestroy stops and releases it, then sets it to null.
   */
  MediaPlayer mediaPlayer;
  ImageView playButton;

  /**
   * Builds one step row. number is the number drawn over the icon, stepHtml is HTML text,
   * iconAsset is an asset file name for the icon, and reward and unit follow the text. The number
   * and the connector below the icon appear only when showNumber is true. When connectorMode is 2,
   * the connector takes the steps panel's own background colour, so it is not visible; any other
   * value draws it in a grey that stands out.
   */
  private View buildStepView(Context context, String number, String stepHtml, String iconAsset, String reward, String unit, boolean showNumber, int connectorMode)
  {
    // The row is a RelativeLayout, so the IDs given to its children below only have to be unique
    // within one row. Every row can reuse the same IDs.
    RelativeLayout row = new RelativeLayout(this);
    row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout iconColumn = new LinearLayout(context);
    // Reused in every row. The step text's RIGHT_OF rule uses it to anchor the text to this
    // column.
    iconColumn.setId(8766776);
    RelativeLayout.LayoutParams iconColumnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    iconColumn.setGravity(Gravity.CENTER);
    iconColumnParams.addRule(RelativeLayout.ALIGN_LEFT);
    iconColumn.setLayoutParams(iconColumnParams);
    iconColumn.setOrientation(LinearLayout.VERTICAL);
    row.addView(iconColumn);

    RelativeLayout iconFrame = new RelativeLayout(context);
    iconFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    // The frame holds both the icon and the number label, so the label can be centred on top of
    // the icon.
    iconColumn.addView(iconFrame);
 
    ImageView stepIcon = new ImageView(context);
    // 25 dp square, centred in the frame. The number label is added after it and centred too, so
    // it is drawn over the icon.
    RelativeLayout.LayoutParams stepIconParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(context, 25.0F), DpUtil.dip2px(context, 25.0F));
    stepIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    stepIcon.setLayoutParams(stepIconParams);
     
    try
    {
      // If the asset cannot be opened, the exception is printed and the row is still built, with
      // an empty icon.
      InputStream input = getAssets().open(iconAsset);
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      input.close();
      stepIcon.setImageBitmap(bitmap);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    iconFrame.addView(stepIcon);

    if (showNumber)
    {
      TextView numberLabel = new TextView(context);
      RelativeLayout.LayoutParams numberLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      numberLabelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      numberLabel.setLayoutParams(numberLabelParams);

      numberLabel.setGravity(Gravity.CENTER);
      numberLabel.setText(number);
      numberLabel.setTextColor(Color.WHITE);
      iconFrame.addView(numberLabel);

      // The connector is added to the vertical icon column, so it sits directly under the icon
      // frame. Its width is 2 raw pixels, not dp.
      View connector = new View(context);
      RelativeLayout.LayoutParams connectorParams = new RelativeLayout.LayoutParams(2, DpUtil.dip2px(context, 15.0F));

      connectorParams.addRule(RelativeLayout.BELOW, 8766776);
      connector.setLayoutParams(connectorParams);
      if (connectorMode == 2) {
        connector.setBackgroundColor(-1316632);
      } else {
        connector.setBackgroundColor(Color.LTGRAY);
      }
      iconColumn.addView(connector);
    }

    TextView stepText = new TextView(context);
    // Anchors the reward text, so the row reads left to right as icon column, step text, reward,
    // unit.
    stepText.setId(8766780);
    RelativeLayout.LayoutParams stepTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    stepTextParams.addRule(RelativeLayout.RIGHT_OF, 8766776);
    stepTextParams.leftMargin = DpUtil.dip2px(context, 10.0F);
    stepTextParams.topMargin = DpUtil.dip2px(context, 2.0F);
    // The step text is parsed as HTML, so task names and the notice row may carry markup such as
    // font colours.
    stepText.setText(Html.fromHtml(stepHtml));
    stepText.setTextSize(16.0F);
    stepText.setTextColor(-13421773);
    stepText.setGravity(Gravity.CENTER);
    stepText.setLayoutParams(stepTextParams);
    row.addView(stepText);

    TextView rewardText = new TextView(context);
    // Anchors the unit text placed to its right.
    rewardText.setId(8766781);
    RelativeLayout.LayoutParams rewardTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rewardTextParams.addRule(RelativeLayout.RIGHT_OF, 8766780);
    rewardText.setLayoutParams(rewardTextParams);
    rewardText.setTextSize(18.0F);
    rewardText.setTextColor(-16736023);
    rewardText.setText(reward);
    rewardText.setGravity(Gravity.CENTER);
    row.addView(rewardText);

    TextView unitText = new TextView(context);
    RelativeLayout.LayoutParams unitTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    unitTextParams.addRule(RelativeLayout.RIGHT_OF, 8766781);
    unitTextParams.topMargin = DpUtil.dip2px(context, 1.0F);
    unitText.setText(unit);
    unitText.setTextSize(16.0F);
    unitText.setTextColor(-13421773);
    unitText.setGravity(Gravity.CENTER);
    unitText.setLayoutParams(unitTextParams);
    row.addView(unitText);

    return row;
  }

  private void buildStepsLayout(Context context)
  {
    // Vertical panel holding one row per step. onCreate adds it first in contentLayout.
    this.stepsLayout = new LinearLayout(context);
    this.stepsLayout.setOrientation(LinearLayout.VERTICAL);
    RelativeLayout.LayoutParams stepsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    this.stepsLayout.setLayoutParams(stepsLayoutParams);
    // The screenshot strip's BELOW rule refers to this ID.
    this.stepsLayout.setId(8766778);
    // 15 dp padding on the left, top and bottom, with none on the right.
    this.stepsLayout.setPadding(DpUtil.dip2px(context, 15.0F), DpUtil.dip2px(context, 15.0F), 0, DpUtil.dip2px(context, 15.0F));
    // Same colour that buildStepView gives a connector in mode 2, which is why such connectors
    // blend in.
    this.stepsLayout.setBackgroundColor(-1316632);

    // Shorten the tips to the text before the first full-width comma, dropping a leading "请"
    if ((this.tips.length() > 5) || (this.tips.contains("，")))
    {
      // Example: a tips text of "请下载安装，试玩" starts with "请", so start is 1, and the comma is at
      // index 5, so the result is "下载安装". A text of 5 characters or fewer with no comma is kept as
      // it is, even with a leading "请".
      int start = 0;
      if (this.tips.indexOf("请") == 0) {
        start = 1;
      }
      int end = this.tips.indexOf("，") < 0 ? this.tips.length() : this.tips.indexOf("，");
      this.tips = this.tips.substring(start, end);
    }
    // The first step gets a visible grey connector (mode 3) only when task rows follow it.
    // Otherwise it gets mode 2, which blends into the panel.
    if (isNotBlank(this.tasksJson))
      this.stepsLayout.addView(buildStepView(context, "1", this.tips + "即可得", "gd_step_fcous.png", this.numberText, this.money, true, 3));
    else {
      this.stepsLayout.addView(buildStepView(context, "1", this.tips + "即可得", "gd_step_fcous.png", this.numberText, this.money, true, 2));
    }
    if (isNotBlank(this.tasksJson)) {
      try
      {
        // A tasks string that is not a JSON array throws here, and only the first step and the
        // notice row are shown.
        JSONArray tasks = new JSONArray(this.tasksJson);
        // Task rows are numbered from 2, because the first step is 1. The last task uses a
        // different icon and a hidden connector, and the earlier tasks get visible connectors.
        for (int i = 0; i < tasks.length(); i++) {
          JSONObject task = tasks.getJSONObject(i);
          if (i == tasks.length() - 1)
            this.stepsLayout.addView(buildStepView(context, String.valueOf(i + 2), task.getString("name"), "gd_no_focus_line.png", task.getString("step_rmb"), this.money, true, 2));
          else
            this.stepsLayout.addView(buildStepView(context, String.valueOf(i + 2), task.getString("name"), "gd_no_focus.png", task.getString("step_rmb"), this.money, true, 3));
        }
      }
      catch (JSONException e)
      {
        // A missing "name" or "step_rmb" key throws JSONException. Rows added before the bad entry
        // stay, and the rest are skipped.
        e.printStackTrace();
      }

    }

    // showNumber is false, so the label "2" is never drawn. This row has no number and no
    // connector.
    this.stepsLayout.addView(buildStepView(context, "2", "<font color='#00a0e9'>在所有步骤未完成之前请勿卸载程序</font>", "gd_notice.png", "", "", false, 1));
  }

  private void loadImage(ImageView imageView, String url)
  {
    // Removes backslashes before loading, so an escaped path such as "a\/b.png" becomes "a/b.png".
    // The shared ImageLoader then displays the image.
    this.imageLoader.displayImage(url.replace("\\", ""), imageView);
  }

  private static boolean isNotBlank(String text)
  {
    // Returns false for null, for an empty string, and for a string that contains only whitespace.
    return (text != null) && (!text.trim().equals(""));
  }

  /**
   * Static and package-visible, so it takes the activity as a parameter and works on that
   * activity's fields. surfaceHolder must already be set, which happens only in the video branch
   * of onCreate.
   */
  static void playVideo(MkynjoNativeDetailActivity activity)
  {
    activity.mediaPlayer = new MediaPlayer();
    activity.mediaPlayer.setDisplay(activity.surfaceHolder);
    activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    try {
      activity.mediaPlayer.setDataSource(activity.adVideoUrl);
      // prepareAsync returns at once. Preparation finishes later and is reported to the prepared
      // listener.
      activity.mediaPlayer.prepareAsync();
      activity.mediaPlayer.setOnPreparedListener(new VideoPreparedListener(activity));
      activity.mediaPlayer.setOnCompletionListener(new VideoCompletionListener(activity));
    } catch (Exception e) {
      // If any step fails, the error is printed, and mediaPlayer keeps the new player even though
      // it was never prepared.
      e.printStackTrace();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The theme is set after super.onCreate but before setContentView, so the views built below
    // are created under it.
    setTheme(android.R.style.Theme_Light_NoTitleBar);
    this.imageLoader = ImageLoader.getInstance();
    Intent intent = getIntent();
    if (intent != null) {
      this.iconUrl = intent.getStringExtra("icon");
      this.appName = intent.getStringExtra("name");
      this.downloadCount = intent.getStringExtra("all_down_count");
      this.fileSize = intent.getStringExtra("size");
      this.description = intent.getStringExtra("description");
      this.tasksJson = intent.getStringExtra("tasks");
      this.money = intent.getStringExtra("money");
      this.numberText = intent.getStringExtra("number");
      this.category = intent.getStringExtra("cate");
      this.tips = intent.getStringExtra("tips");

      String thumbnail = intent.getStringExtra("thumbnail");
      // Example: the extra ["a.png","b.png"] becomes "a.png","b.png" once the brackets are
      // removed. Splitting on commas then gives two entries that still have their quotes, and the
      // quotes are removed when the thumbnails are loaded.
      thumbnail = thumbnail.replace("[", "");
      thumbnail = thumbnail.replace("]", "");
 
      this.thumbnails = thumbnail.split(",");

      this.adVideoUrl = intent.getStringExtra("ad_video");
      if ((this.adVideoUrl != null) && (!this.adVideoUrl.trim().equals("")))
        this.hasAdVideo = true;

      if (this.hasAdVideo) {
        // Fixed dimensions. Only their ratio matters, and it is used to size the video container.
        this.videoWidth = 640;
        this.videoHeight = 360;
      }

      this.adMap = DpUtil.parseMap(intent.getStringExtra("ad_map"));
    }

    // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService("connectivity");
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    this.onWifi = ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI));

    // The ad video is only offered on Wi-Fi
    if (this.onWifi) {
      this.videoAllowed = true;
    }
    this.rootLayout = new RelativeLayout(this);

    // ID 8766777 anchors both contentLayout and scrollView below the top section.
    this.topContainer = new RelativeLayout(this);
    this.topContainer.setId(8766777);
    RelativeLayout.LayoutParams topContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    this.topContainer.setLayoutParams(topContainerParams);

    RelativeLayout titleBar = new RelativeLayout(this);
    // ID 8766760 lets the white info row be placed below the title bar.
    titleBar.setId(8766760);
    titleBar.setBackgroundColor(-16736023);
    titleBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DpUtil.dip2px(this, 50.0F)));

    this.topContainer.addView(titleBar);

    RelativeLayout backLayout = new RelativeLayout(this);
    RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    backLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    backLayout.setLayoutParams(backLayoutParams);

    // The listener is set on the whole back layout, so a tap on either the arrow or the text
    // triggers it.
    backLayout.setOnClickListener(new BackClickListener(this));
    titleBar.addView(backLayout);

    this.backIcon = new ImageView(this);
    // The back text's RIGHT_OF rule refers to this ID.
    this.backIcon.setId(8766761);
    try {
      InputStream input = getAssets().open("gd_back.png");
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      input.close();
      this.backIcon.setImageBitmap(bitmap);
    } catch (Exception e) {
      e.printStackTrace();
    }
    RelativeLayout.LayoutParams backIconParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this, 13.0F), DpUtil.dip2px(this, 14.0F));
    backIconParams.leftMargin = DpUtil.dip2px(this, 10.0F);
    backIconParams.addRule(RelativeLayout.ALIGN_LEFT);
    backIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
    this.backIcon.setLayoutParams(backIconParams);
    backLayout.addView(this.backIcon);

    TextView backText = new TextView(this);
    backText.setText("返回");
    backText.setTextSize(19.0F);
    backText.setTextColor(Color.WHITE);
    RelativeLayout.LayoutParams backTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    backTextParams.addRule(RelativeLayout.RIGHT_OF, 8766761);
    backTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
    backText.setLayoutParams(backTextParams);
    backLayout.addView(backText);

    TextView titleText = new TextView(this);
    titleText.setText("软件详情");
    titleText.setTextColor(Color.WHITE);
    RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    titleTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    titleTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
    titleText.setLayoutParams(titleTextParams);
    titleText.setTextSize(19.0F);
    titleBar.addView(titleText);

    RelativeLayout infoRow = new RelativeLayout(this);
    RelativeLayout.LayoutParams infoRowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    infoRowParams.addRule(RelativeLayout.BELOW, 8766760);
    infoRow.setBackgroundColor(Color.WHITE);
    infoRow.setLayoutParams(infoRowParams);              
    this.topContainer.addView(infoRow);

    this.iconView = new ImageView(this);
    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this, 64.0F), DpUtil.dip2px(this, 64.0F));
    iconParams.setMargins(DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F));
    iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    // The info block is placed to the right of this ID.
    this.iconView.setId(8766762);
    this.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
    this.iconView.setLayoutParams(iconParams);
    infoRow.addView(this.iconView);

    RelativeLayout infoBlock = new RelativeLayout(this);
    // 94 dp is the 64 dp icon plus its 15 dp top and bottom margins, so the info block matches the
    // icon's full height.
    RelativeLayout.LayoutParams infoBlockParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DpUtil.dip2px(this, 94.0F));
    infoBlockParams.addRule(RelativeLayout.RIGHT_OF, 8766762);
    infoBlockParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    // The divider uses ALIGN_BOTTOM on this ID, so it lies along the bottom of the info row.
    infoBlock.setId(8766775);
    infoBlock.setLayoutParams(infoBlockParams);
    infoRow.addView(infoBlock);

    LinearLayout infoColumn = new LinearLayout(this);
    RelativeLayout.LayoutParams infoColumnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    infoColumnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    infoColumn.setLayoutParams(infoColumnParams);
    infoColumn.setOrientation(LinearLayout.VERTICAL);
    infoBlock.addView(infoColumn);

    this.nameText = new TextView(this);
    RelativeLayout.LayoutParams nameTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    this.nameText.setLayoutParams(nameTextParams);
    this.nameText.getPaint().setFakeBoldText(true);
    this.nameText.setTextSize(19.0F);
    this.nameText.setId(8766763);
    infoColumn.addView(this.nameText);

    this.downloadCountText = new TextView(this);
    LinearLayout.LayoutParams downloadCountTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    this.downloadCountText.setLayoutParams(downloadCountTextParams);
    this.downloadCountText.setTextSize(12.0F);
    // 13 raw pixels of top padding, not dp, so the gap above the install count changes with screen
    // density.
    this.downloadCountText.setPadding(0, 13, 0, 0);
    this.downloadCountText.setId(8766764);
    infoColumn.addView(this.downloadCountText);

    this.sizeText = new TextView(this);
    LinearLayout.LayoutParams sizeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    this.sizeText.setLayoutParams(sizeTextParams);
    this.sizeText.setTextSize(12.0F);
    this.sizeText.setId(8766765);
    infoColumn.addView(this.sizeText);

    this.downloadButton = new RelativeLayout(this);
    // 74 by 40 dp, aligned to the right edge with a 15 dp margin.
    RelativeLayout.LayoutParams downloadButtonParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this, 74.0F), DpUtil.dip2px(this, 40.0F));

    downloadButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    downloadButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
    downloadButtonParams.rightMargin = DpUtil.dip2px(this, 15.0F);
    this.downloadButton.setLayoutParams(downloadButtonParams);
    infoRow.addView(this.downloadButton);

    try {
      InputStream input = getAssets().open("gd_nofocus_download.png");
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      input.close();
      this.downloadButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
    } catch (IOException e) {
      e.printStackTrace();
    }

    this.downloadButton.setOnClickListener(new DownloadClickListener(this));
    // Both listeners are needed. onTouch only changes the background and returns false, so the
    // click listener still receives the tap.
    this.downloadButton.setOnTouchListener(this);

    View divider = new View(this);
    RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
    dividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, 8766775);
    divider.setLayoutParams(dividerParams);
    divider.setBackgroundColor(Color.LTGRAY);
    infoRow.addView(divider);

    // Must run after the extras are read, because it uses tips, tasksJson, numberText and money.
    buildStepsLayout(this);

    this.screenshotsLayout = new LinearLayout(this);

    RelativeLayout.LayoutParams screenshotsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    this.screenshotsLayout.setBackgroundColor(-10066330);
    // contentLayout is a vertical LinearLayout, so the steps, the screenshots and the description
    // stack in the order they are added to it.
    this.screenshotsLayout.setId(8766779);
    this.screenshotsLayout.setPadding(DpUtil.dip2px(this, 10.0F), DpUtil.dip2px(this, 10.0F), DpUtil.dip2px(this, 10.0F), DpUtil.dip2px(this, 10.0F));
    screenshotsLayoutParams.addRule(RelativeLayout.BELOW, 8766778);
    this.screenshotsLayout.setOrientation(LinearLayout.HORIZONTAL);
    this.screenshotsLayout.setLayoutParams(screenshotsLayoutParams);

    WindowManager windowManager = (WindowManager)getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    // Raw pixel width of the default display, used below to make each screenshot half the screen
    // wide.
    this.screenWidth = display.getWidth();

    // aspectRatio is the height-to-width ratio of the placeholder asset. It stays 0 if the asset
    // cannot be read, and the screenshots then wrap their content.
    float aspectRatio = 0.0F;
    InputStream placeholderInput = null;
    Bitmap placeholder = null;
    try {
      placeholderInput = getAssets().open("gd_image.jpg");
      placeholder = BitmapFactory.decodeStream(placeholderInput);
      placeholderInput.close();

      aspectRatio = (float) placeholder.getHeight() / placeholder.getWidth();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Each screenshot is half the screen wide with the placeholder's aspect ratio. Example: screen
    // 1080 and an 800x480 image give aspectRatio = 1.667, so each is 540x900. screenWidth / 2 is
    // integer division, done before multiplying.
    LinearLayout.LayoutParams screenshot1Params = aspectRatio == 0.0F ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(this.screenWidth / 2, (int) (this.screenWidth / 2 * aspectRatio));

    this.screenshot1 = new ImageView(this);

    // Equal weights give the two screenshots equal shares of the row. The 7 and 8 margins are raw
    // pixels.
    screenshot1Params.weight = 1.0F;
    screenshot1Params.rightMargin = 7;

    this.screenshot1.setLayoutParams(screenshot1Params);
    this.screenshot1.setScaleType(ImageView.ScaleType.FIT_XY);

    // Shows the placeholder until loadImage replaces it. placeholder is null if the asset could
    // not be read.
    this.screenshot1.setImageBitmap(placeholder);
    this.screenshot2 = new ImageView(this);
    LinearLayout.LayoutParams screenshot2Params = aspectRatio == 0.0F ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(this.screenWidth / 2, (int)(aspectRatio * (this.screenWidth / 2)));
    
    this.screenshot2.setImageBitmap(placeholder);
    screenshot2Params.weight = 1.0F;
    screenshot2Params.leftMargin = 8;
    this.screenshot2.setLayoutParams(screenshot2Params);
    this.screenshot2.setScaleType(ImageView.ScaleType.FIT_XY);
    if ((this.hasAdVideo) && (this.videoAllowed)) {
      int screenWidthPx = DpUtil.getScreenWidth(this);
      // videoWidth and videoHeight are 640 and 360 whenever hasAdVideo is true. A 1080 px screen
      // therefore gives 1080 * 360 / 640 = 607 px, multiplied first and then divided as integers.
      int containerHeight = this.videoWidth > 0 && this.videoHeight > 0 ? screenWidthPx * this.videoHeight / this.videoWidth : 480;
      this.videoContainer = new RelativeLayout(this);
      RelativeLayout.LayoutParams videoContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, containerHeight);
      this.videoContainer.setLayoutParams(videoContainerParams);
      this.screenshotsLayout.addView(this.videoContainer);

      this.surfaceView = new SurfaceView(this);
      RelativeLayout.LayoutParams surfaceViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      surfaceViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      this.surfaceView.setLayoutParams(surfaceViewParams);
      this.videoContainer.addView(this.surfaceView);

      // The overlay is added after the surface, so it is drawn above it. The progress bar and play
      // button are added later still and sit on top of both.
      this.videoOverlay = new RelativeLayout(this);
      RelativeLayout.LayoutParams videoOverlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      this.videoOverlay.setLayoutParams(videoOverlayParams);
      this.videoOverlay.setBackgroundColor(Color.TRANSPARENT);
      this.videoContainer.addView(this.videoOverlay);

      this.progressBar = new ProgressBar(this);
      RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.progressBar.setLayoutParams(progressBarParams);
      this.videoContainer.addView(this.progressBar);

      this.playButton = new ImageView(this);
      RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.playButton.setLayoutParams(playButtonParams);
      try {
        // If the play icon cannot be read, the error is ignored and the button is left without an
        // image.
        InputStream input = getAssets().open("play.png");
        this.playButton.setImageBitmap(BitmapFactory.decodeStream(input));
        input.close();
      }
      catch (IOException e) {
      }
      this.videoContainer.addView(this.playButton);
      this.playButton.setOnClickListener(new PlayClickListener(this));

      // Kept in a field so that playVideo can attach the MediaPlayer's output to this surface.
      this.surfaceHolder = this.surfaceView.getHolder();
      // The push-buffers type is needed for video on older Android versions. Newer versions set
      // the surface type automatically.
      this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

      this.surfaceHolder.addCallback(new SurfaceCallback(this));
    } else {
      // The screenshots are added only when there is no video. They are still created and loaded
      // in both cases.
      this.screenshotsLayout.addView(this.screenshot1);
      this.screenshotsLayout.addView(this.screenshot2);
    }

    this.descriptionText = new TextView(this);
    RelativeLayout.LayoutParams descriptionTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    descriptionTextParams.addRule(RelativeLayout.BELOW, 8766779);
    this.descriptionText.setPadding(DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F), DpUtil.dip2px(this, 15.0F));

    this.descriptionText.setTextSize(14.0F);

    this.descriptionText.setLineSpacing(5.0F, 1.0F);
    this.descriptionText.setLayoutParams(descriptionTextParams);

    this.contentLayout = new LinearLayout(this);
    this.contentLayout.setOrientation(LinearLayout.VERTICAL);
    RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    contentLayoutParams.addRule(RelativeLayout.BELOW, 8766777);
    this.contentLayout.setLayoutParams(contentLayoutParams);
    this.contentLayout.addView(this.stepsLayout);
    this.contentLayout.addView(this.screenshotsLayout);

    this.scrollView = new ScrollView(this);
    RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    scrollViewParams.addRule(RelativeLayout.BELOW, 8766777);
    this.scrollView.setLayoutParams(scrollViewParams);

    this.rootLayout.addView(this.topContainer);

    // In video mode only the description scrolls, inside its own ScrollView, and the steps and
    // video stay fixed. Otherwise the whole content scrolls as one.
    if ((this.hasAdVideo) && (this.videoAllowed)) {
      ScrollView descriptionScrollView = new ScrollView(this);
      RelativeLayout.LayoutParams descriptionScrollViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      descriptionScrollView.setLayoutParams(descriptionScrollViewParams);
      descriptionScrollView.addView(this.descriptionText);

      this.contentLayout.addView(descriptionScrollView);
      this.rootLayout.addView(this.contentLayout);
    } else {
      this.contentLayout.addView(this.descriptionText);
      this.scrollView.addView(this.contentLayout);
      this.rootLayout.addView(this.scrollView);
    }

    setContentView(this.rootLayout);

    if (isNotBlank(this.iconUrl)) {
      // Decodes only a file already in ImageLoader's cache. decodeFile returns null when the file
      // is missing, which leaves the icon blank.
      Bitmap iconBitmap = BitmapFactory.decodeFile(ImageLoader.getCachePath(this.iconUrl));

      this.iconView.setImageBitmap(iconBitmap);
    }

    if (isNotBlank(this.appName)) {
      this.nameText.setText(this.appName);
    }

    if (isNotBlank(this.downloadCount)) {
      // Example: a count of 1200 shows a grey "安装" label, two non-breaking spaces, and then 1200
      // in the darker colour. The size line below uses the same pattern with "大小".
      this.downloadCountText.setText(Html.fromHtml("<font color='#999999'>安装&nbsp;&nbsp;</font><font color='#333333'>" + this.downloadCount + "</font>"));
    }

    if (isNotBlank(this.fileSize)) {
      this.sizeText.setText(Html.fromHtml("<font color='#999999'>大小&nbsp;&nbsp;</font><font color='#333333'>" + this.fileSize + "</font>"));
    }

    if (isNotBlank(this.description)) {
      this.descriptionText.setText(Html.fromHtml(this.description));
    }
    // Resets both screenshots to the placeholder before loadImage is asked to fill them. If the
    // asset fails, they keep the image set earlier.
    try {
      InputStream input = getAssets().open("gd_image.jpg");
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      input.close();

      this.screenshot1.setImageBitmap(bitmap);
      this.screenshot2.setImageBitmap(bitmap);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Only the first two thumbnails are used. With a single one, screenshot2 keeps the
    // placeholder. Surrounding quotes are removed, so "a.png" becomes a.png.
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
    // Stops the player only if it is playing, always releases it, and sets the field to null so
    // later checks see it is gone.
    if (this.mediaPlayer != null) {
      if (this.mediaPlayer.isPlaying()) {
        this.mediaPlayer.stop();
      }
      this.mediaPlayer.release();
      this.mediaPlayer = null;
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // Touches on any other view are passed through untouched.
    if (view == this.downloadButton)
    {
      try {
        // Press shows the focused download background, and release restores the normal one. The
        // asset is decoded again on every touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          try {
            InputStream input = getAssets().open("gd_focus_download.png");
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            this.downloadButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
          try {
            InputStream input = getAssets().open("gd_nofocus_download.png");
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            this.downloadButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Returning false leaves the event unconsumed, so the button's click listener still runs.
    return false;
  }

}
