/*
 * Shows a QR code that the EncodeActivity base builds from the ENCODE_DATA extra, and lets the
 * user recolor it from a horizontal palette, resize it through a big/middle/small menu whose
 * listener calls applySize, save it to the media store, or share it by email or SMS. The "from"
 * extra picks the detail view: 50 means a MATMSG email payload and 48 an SMS payload, each parsed
 * into rows with a send button, while any other value hides the detail area. After each setColors
 * call the code calls getBitmap() again and puts the result in the image view. sendEmail writes
 * PNG attachments into a temp directory made in onCreate, and onDestroy empties and removes it.
 */
package com.albetra.feimaor.code;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.encode.EncodeActivity;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.CustomMenusView;
import com.albetra.feimaor.view.HorizontalListView;
import com.albetra.feimaor.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 
 * 二维码展示类
 * 需要Encode数据，所以继承EncodeActivity
 */

public class FMCreateResultActivity extends EncodeActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
  private HorizontalListView menuList;
  private String data;
  /**
   * Holds the "from" extra: 50 selects email parsing and sending, 48 selects SMS, and any other
   * value shows neither.
   */
  private int contentType;
  ImageView image;

  /**
   * onItemClick indexes this palette directly by list position, so the color list must offer at
   * most these eight entries.
   */
  int[] colors = {0xFFFF0000, 0xFF9000FF, 0xFF0060FF,
      0xFF06FF00, 0xFFFFC600, Color.BLACK, 0xFF00E4D1,
      0xFFD25656
  };

  /**
   * Set in onCreate, then used by sendEmail for attachments and deleted in onDestroy.
   */
  private String tempDir;
  /**
   * Read once when the instance is built, so the application object must already exist; it turns
   * dp into pixels, e.g. 80 dp at density 2.0 gives 160 px.
   */
  float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;

  // 供外部监听器调整二维码尺寸
  static void applySize(FMCreateResultActivity activity, int size) {
    // Passes 0 as the second setSize argument, the same value onCreate uses and the save branch
    // restores.
    activity.setSize(size, 0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.create_result);
    FeimaorApplication.getInstance().addActivity(this);
    // The temp directory lives under the application's storage path and is created on demand; the
    // result of mkdirs is not checked.
    String sdcard = FeimaorApplication.getInstance().getStoragePath();
    tempDir = sdcard + File.separator + "temp";
    File tempDirFile = new File(tempDir);
    if (!tempDirFile.exists()) {
      tempDirFile.mkdirs();
    }
    RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
    int mainWidth = FeimaorApplication.getInstance().getScreenWidth();
    int mainHeight = FeimaorApplication.getInstance().getScreenHeight();
    // Forces the root layout to the full screen size reported by the application.
    LayoutParams mainParams = new LayoutParams(mainWidth, mainHeight);
    main.setLayoutParams(mainParams);
    BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
    int w = FeimaorApplication.getInstance().getScreenWidth();
    int h = FeimaorApplication.getInstance().getScreenHeight();
    // The background comes from the shared bitmap cache keyed by resource id, and onDestroy
    // releases the same id.
    Bitmap bg = loader.loadBitmap(R.drawable.home_bg, w);
    main.setBackgroundDrawable(new BitmapDrawable(bg));
    List<String> list = new ArrayList<String>();
    list.add(getString(R.string.big));
    list.add(getString(R.string.middle));
    list.add(getString(R.string.small));
    CustomMenusView menusView = (CustomMenusView) findViewById(R.id.menusView);
    // Index 0 marks "big" as the initial menu selection; MenuClickListener receives this activity
    // so it can call applySize.
    menusView.setMenusText(list, 0);
    menusView.setOnClickListener(new MenuClickListener(this));
    
    Intent i = getIntent();
    // A missing "from" extra gives 0, which falls into the branch that hides the detail section.
    contentType = i.getIntExtra("from", 0);
    data = i.getStringExtra("ENCODE_DATA");
    Button backBtn = (Button) findViewById(R.id.back);
    Button sendBtn = (Button) findViewById(R.id.commit);
    // left and right are fields declared further down; Java lets methods use fields in any
    // declaration order.
    left = (ImageView) findViewById(R.id.left);
    right = (ImageView) findViewById(R.id.right);
    
    LinearLayout saveLayout = (LinearLayout) findViewById(R.id.save);
    LinearLayout transpondLayout = (LinearLayout) findViewById(R.id.transpond);
    backBtn.setOnClickListener(this);
    sendBtn.setOnClickListener(this);
    left.setOnClickListener(this);
    right.setOnClickListener(this);
    saveLayout.setOnClickListener(this);
    transpondLayout.setOnClickListener(this);

    setColors(Color.BLACK);
    // 0.65625 of the screen width sets both encoder size and view size, e.g. 720 px wide gives
    // (int) 472.5 = 472 px square.
    setSize((int)(screenWidth * 0.65625), 0);
    image = (ImageView) findViewById(R.id.image);
    image.setLayoutParams(new LayoutParams((int)(screenWidth * 0.65625), (int)(screenWidth * 0.65625)));
    image.setImageBitmap(getBitmap());
    TextView date = (TextView) findViewById(R.id.date);
    TextView result = (TextView) findViewById(R.id.result);
    date.setText(FeimaorApplication.getInstance().formatNowLocalized());
    result.setText(data);
    menuList = (HorizontalListView) findViewById(R.id.list);
    // -1 is MATCH_PARENT; the strip is 80 dp tall with 10 dp margins and 15 dp padding on each
    // side.
    LayoutParams params = new LayoutParams(-1, (int)(80 * density));
    params.setMargins((int)(10 * density), 0, (int)(10 * density), 0);
    menuList.setPadding((int)(15 * density), 0, (int)(15 * density), 0);
    menuList.setLayoutParams(params);
    menuList.setAdapter(new ColorListAdapter(this));
    menuList.setOnItemClickListener(this);
    menuList.setOnScrollListener(new ScrollListener(this));
    
    LinearLayout detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
    if (contentType == 50) {
      sendBtn.setVisibility(View.VISIBLE);
      sendBtn.setText(getString(R.string.FMCreateResultActivity_send_email));
      String[] items = data.split(";");
      String email = "";
      String subject = "";
      String content = "";
      // Skips the 10-character "MATMSG:TO:" prefix to leave just the address.
      email = items[0].substring(items[0].indexOf("MATMSG:TO:") + 10);
      // A two-segment payload reads its second segment as the subject; three or more read subject
      // then body.
      if(items.length == 2) {
        subject = items[1].substring(items[1].indexOf("SUB:") + 4);
      }else if(items.length >= 3) {
        subject = items[1].substring(items[1].indexOf("SUB:") + 4);
        content = items[2].substring(items[2].indexOf("BODY:") + 5);
      }
      // One row per segment; backgrounds are picked so a lone row gets the single-item style and
      // otherwise the first is top, the middle one center and the last bottom.
      for (int j = 0; j < items.length; j++) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.result_detail_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView value = (TextView) view.findViewById(R.id.content);
        if (j == 0) {
          if(TextUtils.isEmpty(subject) && TextUtils.isEmpty(content)) {
            view.setBackgroundResource(R.drawable.list_item_nor_bg);
          } else {
            view.setBackgroundResource(R.drawable.list_top_nor_bg);
          }
          icon.setImageResource(R.drawable.result_icon_email);
          title.setText(getString(R.string.FMCreateResultActivity_mailbox));
          value.setText(email);
        } else if(j == 1) {
          if(TextUtils.isEmpty(subject)) {
            view.setBackgroundResource(R.drawable.list_bottom_nor_bg);
            if(!TextUtils.isEmpty(content)) {
              icon.setImageResource(R.drawable.result_icon_content);
              title.setText(getString(R.string.FMCreateResultActivity_text));
              value.setText(content);
            }
          } else {
            if(TextUtils.isEmpty(content)) {
              view.setBackgroundResource(R.drawable.list_bottom_nor_bg);
            } else {
              view.setBackgroundResource(R.drawable.list_center_nor_bg);
            }
            icon.setImageResource(R.drawable.result_icon_theme);
            title.setText(getString(R.string.FMCreateResultActivity_theme));
            value.setText(subject);
          }
        } else if(j == 2) {
          view.setBackgroundResource(R.drawable.list_bottom_nor_bg);
          if(!TextUtils.isEmpty(content)) {
            icon.setImageResource(R.drawable.result_icon_content);
            title.setText(getString(R.string.FMCreateResultActivity_text));
            value.setText(content);
          }
        }
        detailLayout.addView(view);
        // Adds a divider after every row but the last, e.g. three segments get dividers after rows
        // 0 and 1, and a single segment gets none.
        if (j != items.length - 1 && items.length != 1) {
          LayoutParams lp = new LayoutParams(-1, -2);
          lp.setMargins((int)(18 * density), 0, (int)(18 * density), 0);
          ImageView line = new ImageView(this);
          line.setBackgroundResource(R.drawable.icon_line);
          detailLayout.addView(line, new LinearLayout.LayoutParams(lp));
        }
      }
    } else if (contentType == 48) {
      sendBtn.setVisibility(View.VISIBLE);
      sendBtn.setText(getString(R.string.FMCreateResultActivity_send_sms));
      // The SMS payload is split on ':', so segment 0 is the prefix, segment 1 the number and
      // segment 2 the message; at least two segments are needed or items[1] throws.
      String[] items = data.split(":");
      String tel = items[1];
      String content = "";
      if(items.length >= 3) {
        content = items[2];
      }
      // Loops length - 1 times to skip the prefix segment, e.g. three segments give a number row
      // and a content row.
      for (int j = 0; j < items.length - 1; j++) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.result_detail_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView value = (TextView) view.findViewById(R.id.content);
        if (j == 0) {
          if(TextUtils.isEmpty(content)) {
            view.setBackgroundResource(R.drawable.list_item_nor_bg);
          } else {
            view.setBackgroundResource(R.drawable.list_top_nor_bg);
          }
          icon.setImageResource(R.drawable.result_icon_tel);
          title.setText(getString(R.string.FMCreateResultActivity_tel));
          value.setText(tel);
        } else if(j == 1) {
          view.setBackgroundResource(R.drawable.list_bottom_nor_bg);
          icon.setImageResource(R.drawable.result_icon_sms);
          title.setText(getString(R.string.FMCreateResultActivity_sms_content));
          value.setText(content);
        }
        detailLayout.addView(view);
        // Only a three-segment payload gets a divider, placed between the number and content rows.
        if (j != items.length - 2 && items.length != 2) {
          LayoutParams lp = new LayoutParams(-1, -2);
          lp.setMargins((int)(18 * density), 0, (int)(18 * density), 0);
          ImageView line = new ImageView(this);
          line.setBackgroundResource(R.drawable.icon_line);
          detailLayout.addView(line, new LinearLayout.LayoutParams(lp));
        }
      }
    } else {
      // For other types the send button, the detail heading and the detail list are all hidden.
      sendBtn.setVisibility(View.GONE);
      TextView detail = (TextView) findViewById(R.id.detail);
      detail.setVisibility(View.GONE);
      detailLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Pixel width read at construction, before onCreate runs; it sizes the code and the save margin.
   */
  int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
  ImageView left;
  ImageView right;

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Re-encodes in the chosen color and replaces the shown bitmap.
    setColors(colors[position]);
    image.setImageBitmap(getBitmap());
  }

  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back:
      // Closing goes through the application's activity registry, as on the other screens.
      FeimaorApplication.getInstance().removeActivity(this);
      break;
    case R.id.commit:
      // Send dispatches on the same type codes that made the button visible.
      if (contentType == 48) {
        sendSms();
      } else if (contentType == 50) {
        sendEmail();
      }
      break;

    case R.id.save:
      int width = getBitmap().getWidth();
      // Before saving, the second setSize argument becomes half the leftover screen width, e.g.
      // (720 - 472) / 2 = 124; it is reset to 0 once saving is done.
      setSize(width, (screenWidth - width) / 2);
      String u = MediaStore.Images.Media.insertImage(getContentResolver(), getBitmap(), "", "");
      // insertImage returns null when the insert fails, so an empty result means failure.
      if ((TextUtils.isEmpty(u))) {
        ToastUtil.makeText(this, getString(R.string.FMCreateResultActivity_save_fail), Toast.LENGTH_SHORT).show();
      } else {
        // Asks the media scanner to rescan DCIM/Camera so galleries can pick up the new image.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
            + Environment.getExternalStorageDirectory() + File.separator + "DCIM" + File.separator + "Camera")));
        ToastUtil.makeText(this, getString(R.string.FMCreateResultActivity_save_success), Toast.LENGTH_SHORT).show();
      }
      setSize(width, 0);
      break;

    case R.id.transpond:
      String[] items = {
          getString(R.string.FMCreateResultActivity_email_transpond),
          getString(R.string.FMCreateResultActivity_sms_transpond)
      };

      // ShareItemListener handles the email/SMS choice; the cancel button has no listener and only
      // dismisses the dialog.
      new AlertDialog.Builder(this)
          .setTitle(getString(R.string.FMCreateResultActivity_transpond))
          .setPositiveButton(getString(R.string.cancel), null)
          .setItems(items, new ShareItemListener(this)).create()
          .show();
      break;
    }
  }

  /**
   * Opens an SMS composer with no recipient and the full encoded text as its body; if no activity
   * can handle it, the exception becomes a toast.
   */
  final void sendSms() {
    try {
      Intent i = new Intent(Intent.ACTION_SENDTO);
      i.setData(Uri.parse("smsto:"));
      i.putExtra("sms_body", data);
      startActivity(i);
    } catch (Exception ex) {
      ToastUtil.makeText(this, getString(R.string.FMCreateResultActivity_nonsupport_sms), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Parses the payload the same way onCreate does for type 50, and otherwise sends the whole
   * payload as body text.
   */
  final void sendEmail() {
    String email = null;
    String subject = null;
    String content = null;
    String[] items = data.split(";");
    if (contentType == 50) {
      email = items[0].substring(items[0].indexOf("MATMSG:TO:") + 10);
      if(items.length == 2) {
        subject = items[1].substring(items[1].indexOf("SUB:") + 4);
      }else if(items.length >= 3) {
        subject = items[1].substring(items[1].indexOf("SUB:") + 4);
        content = items[2].substring(items[2].indexOf("BODY:") + 5);
      }
    } else {
      content = data;
    }
    // The attachment is named from the current time and written to tempDir before being wrapped as
    // a file URI.
    String bitmapPath = tempDir + File.separator + FeimaorApplication.getInstance().formatNow() + ".png";
    FeimaorApplication.getInstance().saveBitmap(bitmapPath, getBitmap());
    File file = new File(bitmapPath);

    Intent it = new Intent(Intent.ACTION_SEND);
    // These plain "subject" and "body" extras are set alongside the standard EXTRA_* keys below.
    it.putExtra("subject", file.getName());
    it.putExtra("body", "android123 - email sender");
    it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    it.setType("application/octet-stream");
    // Only non-empty fields are added, so the mail client shows blanks for anything missing.
    if (!TextUtils.isEmpty(email)) {
      it.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    }
    if (!TextUtils.isEmpty(subject)) {
      it.putExtra(Intent.EXTRA_SUBJECT, subject);
    }
    if (!TextUtils.isEmpty(content)) {
      it.putExtra(Intent.EXTRA_TEXT, content);
    }
    startActivity(Intent.createChooser(it, getString(R.string.FMCreateResultActivity_change_email)));
  }

  @Override
  public void onDestroy() {
    // Frees the cached background and then deletes each file in tempDir before removing the
    // directory itself.
    super.onDestroy();
    BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
    loader.release(R.drawable.home_bg);
    File dir = new File(tempDir);
    if (dir.exists()) {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.exists()) {
          file.delete();
        }
      }
      dir.delete();
    }
  }
}
