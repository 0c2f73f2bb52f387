/*
 * Collects an email address, subject and body, checks the address, then builds a MATMSG payload
 * and opens FMCreateResultActivity with the ENCODE action and "from" set to 50. Each onCreate puts
 * a fresh ResultHandler bound to this instance in the static handler, so it points at the most
 * recently created screen. closeActivity lets code outside the class close that screen through the
 * application registry, and a ContentWatcher receives edits to the body field.
 */
package com.albetra.feimaor.code;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.ToastUtil;

import java.util.regex.Pattern;

/** 
 * 邮件二维码生成类
 */

public class FMEmailCreateActivity extends Activity implements View.OnClickListener {
  private EditText emailEdit;
  private EditText titleEdit;
  EditText contentEdit;
  TextView counterView;
  /**
   * Static and replaced on every onCreate, so it refers to whichever instance was created last.
   */
  public static Handler handler;
  CharSequence pendingText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.email_create);
    FeimaorApplication.getInstance().addActivity(this);
    
    RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
    int mainWidth = FeimaorApplication.getInstance().getScreenWidth();
    int mainHeight = FeimaorApplication.getInstance().getScreenHeight();
    LayoutParams mainParams = new LayoutParams(mainWidth, mainHeight);
    main.setLayoutParams(mainParams);
    BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
    int w = FeimaorApplication.getInstance().getScreenWidth();
    int h = FeimaorApplication.getInstance().getScreenHeight();
    Bitmap bg = loader.loadBitmap(R.drawable.home_bg, w);
    main.setBackgroundDrawable(new BitmapDrawable(bg));
    // Must run before other code posts to handler, since the field is only set here.
    handler = new ResultHandler(this);
    
    Button backBtn = (Button) findViewById(R.id.back);
    Button commitBtn = (Button) findViewById(R.id.create);
    backBtn.setOnClickListener(this);
    commitBtn.setOnClickListener(this);
    TextView email = (TextView) findViewById(R.id.text);
    String text = getString(R.string.FMCreateResultActivity_email_addr);
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    int c = Color.rgb(255, 0, 0);
    // Colors only the fifth character of the localized label red (range 4 to 5), so the span
    // depends on how that string is laid out.
    builder.setSpan(new ForegroundColorSpan(c), 4, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    email.setText(builder);
    counterView = (TextView) findViewById(R.id.number);
    emailEdit = (EditText) findViewById(R.id.email);
    titleEdit = (EditText) findViewById(R.id.title);
    contentEdit = (EditText) findViewById(R.id.content);
    // Package-visible fields such as contentEdit and counterView let the watcher reach them.
    contentEdit.addTextChangedListener(new ContentWatcher(this));
  }

  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back:
      FeimaorApplication.getInstance().removeActivity(this);
      break;
    case R.id.create:
      String email = emailEdit.getText().toString();
      // An empty address stops the flow before the pattern check.
      if(TextUtils.isEmpty(email)) {
        ToastUtil.makeText(this, getString(R.string.FMCreateResultActivity_email_addr_empty), Toast.LENGTH_SHORT).show();
        return;
      }
      if(!Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$").matcher(email).matches()) {
        ToastUtil.makeText(this, getString(R.string.FMCreateResultActivity_email_addr_error), Toast.LENGTH_SHORT).show();
        return;
      }
      // Segments go TO, SUB, BODY, each closed by ';'. FMCreateResultActivity splits on ';' and
      // reads them by position, so a ';' typed into the title or body becomes a full-width '；'.
      String content = "MATMSG:TO:" + email + ";";
      String title = titleEdit.getText().toString().replace(";", "；");
      String body = contentEdit.getText().toString().replace(";", "；");
      if(!TextUtils.isEmpty(title)) {
        content += "SUB:" + title + ";";
      }
      if(!TextUtils.isEmpty(body)) {
        content += "BODY:" + body + ";";
      }
      Intent intent = new Intent(this, FMCreateResultActivity.class);
      // The action and ENCODE_TYPE extras are what the EncodeActivity base reads to build a text
      // QR code.
      intent.setAction("com.google.zxing.client.android.ENCODE");
      intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
      intent.putExtra("ENCODE_DATA", content);
      // 50 tells the result screen to show email detail rows and an email send button.
      intent.putExtra("from", 50);
      startActivity(intent);
      break;
    }
  }

  // 供外部处理器关闭当前界面
  static void closeActivity(FMEmailCreateActivity activity) {
    // Closes through the registry, just as the back button does.
    FeimaorApplication.getInstance().removeActivity(activity);
  }
  
  @Override
  public void onDestroy(){
    super.onDestroy();
    BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
    loader.release(R.drawable.home_bg);
  }
}
