/*
 * Menu screen that opens one of seven code-creation screens (text, URL, phone, SMS, card, email,
 * clipboard) when its row is tapped. It sizes the root layout to the screen, loads the shared
 * background bitmap from the application cache, and releases that bitmap again in onDestroy.
 */
package com.albetra.feimaor.code;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;

/** 
 * 二维码生成选择类
 */

public class FMCreateTwoDimensionCodeActivity extends Activity implements View.OnClickListener {
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.create_code);
    FeimaorApplication.getInstance().addActivity(this);
    // The root layout is sized to the full screen dimensions reported by the application.
    RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
    int mainWidth = FeimaorApplication.getInstance().getScreenWidth();
    int mainHeight = FeimaorApplication.getInstance().getScreenHeight();
    LayoutParams mainParams = new LayoutParams(mainWidth, mainHeight);
    main.setLayoutParams(mainParams);
    BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
    int w = FeimaorApplication.getInstance().getScreenWidth();
    int h = FeimaorApplication.getInstance().getScreenHeight();
    // Loaded through the shared cache keyed by resource id; onDestroy must release the same id.
    Bitmap bg = loader.loadBitmap(R.drawable.home_bg, w);
    main.setBackgroundDrawable(new BitmapDrawable(bg));
    
    Button backBtn = (Button) findViewById(R.id.back);
    RelativeLayout txtRelative = (RelativeLayout) findViewById(R.id.text);
    RelativeLayout urlRelative = (RelativeLayout) findViewById(R.id.url);
    RelativeLayout telRelative = (RelativeLayout) findViewById(R.id.tel);
    RelativeLayout msgRelative = (RelativeLayout) findViewById(R.id.msg);
    RelativeLayout codeRelative = (RelativeLayout) findViewById(R.id.twoCode);
    RelativeLayout emailRelative = (RelativeLayout) findViewById(R.id.email);
    RelativeLayout cutRelative = (RelativeLayout) findViewById(R.id.cut);

    // Every tappable row and the back button report to this activity's onClick.
    backBtn.setOnClickListener(this);
    txtRelative.setOnClickListener(this);
    urlRelative.setOnClickListener(this);
    telRelative.setOnClickListener(this);
    msgRelative.setOnClickListener(this);
    codeRelative.setOnClickListener(this);
    emailRelative.setOnClickListener(this);
    cutRelative.setOnClickListener(this);
  }

  /**
   * Maps each row id to its creation screen with a plain intent carrying no extras; ids not listed
   * fall through and do nothing.
   */
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back:
      // Back goes through the application's activity registry rather than a direct call here.
      FeimaorApplication.getInstance().removeActivity(this);
      break;
    case R.id.text:
      startActivity(new Intent(this, FMTextCreateActivity.class));
      break;
    case R.id.url:
      startActivity(new Intent(this, FMUrlCreateActivity.class));
      break;
    case R.id.tel:
      startActivity(new Intent(this, FMTelephoneCreateActivity.class));
      break;
    case R.id.msg:
      startActivity(new Intent(this, FMSmsCreateActivity.class));
      break;
    case R.id.twoCode:
      startActivity(new Intent(this, FMCardCreateActivity.class));
      break;
    case R.id.email:
      startActivity(new Intent(this, FMEmailCreateActivity.class));
      break;
    case R.id.cut:
      startActivity(new Intent(this, FMClipBoardCreateActivity.class));
      break;
    }
  }
  
  @Override
  public void onDestroy(){
    super.onDestroy();
    // Matches the loadBitmap call in onCreate for the shared background.
    BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
    loader.release(R.drawable.home_bg);
  }
}
