/*
 * Lets a logged-in user change their password. onClick reads the three fields and checks them in a
 * fixed order; only when every check passes does submitChange build a JSON body and queue a
 * "modifyPsd" ApiRequest on this screen's RequestQueue. PasswordChangeResponseListener receives
 * the response, and onCreate publishes a PasswordChangeHandler through the static messageHandler.
 * The back button and the Back key both close the screen through the application's activity list,
 * and onDestroy stops the queue.
 */
package com.albetra.feimaor.setting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.Mobi.fmutils.NetworkHelper;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.bitmap.BitmapUtils;
import com.android.Mobi.fmutils.request.ApiRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.view.FMToast;
import com.albetra.feimaor.view.LoadingDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMModificationPassWordActivity
  extends Activity
  implements View.OnClickListener
{
  /**
   * Static and replaced on each onCreate, so it holds the handler built by the most recently
   * created instance.
   */
  public static Handler messageHandler;
  private int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;
  private int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
  private float screenDensity = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
  RequestQueue requestQueue;
  private BitmapUtils bitmapUtils;
  /**
   * Set only when login info exists; otherwise it stays null, and the concatenation writes the
   * word null into the request body.
   */
  private String userId;
  /**
   * Copied from the input fields on each tap of modify, then read by submitChange.
   */
  private String oldPassword;
  private String newPassword;
  LoadingDialog loadingDialog;
  private EditText oldPasswordInput;
  private EditText newPasswordInput;
  private EditText confirmPasswordInput;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(1);
    setContentView(2130903172);
    this.requestQueue = NetworkHelper.newRequestQueue(this);
    this.bitmapUtils = FeimaorApplication.getInstance().getBitmapUtils();
    int statusBarHeight = FeimaorApplication.getInstance().getStatusBarHeight(this);
    FeimaorApplication.getInstance().addActivity(this);
    LinearLayout pwd = (LinearLayout)findViewById(2131165215);
    // The height leaves out the status bar, e.g. 1920 − 75 = 1845 px.
    pwd.setLayoutParams(new RelativeLayout.LayoutParams(this.screenWidth, this.screenHeight - statusBarHeight));
    
    RelativeLayout llTabTitle = (RelativeLayout)findViewById(2131165238);
    
    Bitmap bitmap = this.bitmapUtils.decodeResource(2130837955, this.screenWidth, FeimaorApplication.getInstance().getScreenHeight());
    if (bitmap != null) {
      pwd.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }
    // The title strip background is decoded 45 dp tall, e.g. 90 px at density 2.
    Bitmap bitmapTabTitle = this.bitmapUtils.decodeResource(2130837983, this.screenWidth, (int)(45.0F * this.screenDensity));
    if (bitmapTabTitle != null) {
      llTabTitle.setBackgroundDrawable(new BitmapDrawable(bitmapTabTitle));
    }
    messageHandler = new PasswordChangeHandler(this);
    if (FeimaorApplication.getInstance().getLoginInfo() != null) {
      this.userId = FeimaorApplication.getInstance().getLoginInfo().getUser().getUid();
    }
    Button backPhoto = (Button)findViewById(2131165217);
    Button modify = (Button)findViewById(2131165470);
    this.oldPasswordInput = ((EditText)findViewById(2131165700));
    this.newPasswordInput = ((EditText)findViewById(2131165701));
    this.confirmPasswordInput = ((EditText)findViewById(2131165702));
    backPhoto.setOnClickListener(this);
    modify.setOnClickListener(this);
  }
  
  final void submitChange()
  {
     this.loadingDialog = new LoadingDialog(this);
     // The uid goes in unquoted and the passwords quoted; uid 42 with "abc123" and "xyz789" gives
     // {"fmUid":42,"oldpsd":"abc123","newpsd":"xyz789"}.
     String rqJson = "{\"fmUid\":" + this.userId + ",\"oldpsd\":\"" + this.oldPassword + "\",\"newpsd\":\"" + this.newPassword+"\"}";
     ApiRequest rq = new ApiRequest(this, "modifyPsd", rqJson, FeimaorApplication.getInstance().getAppResources(), new PasswordChangeResponseListener(this));
     rq.setTag("FMModificationPassWordActivity");
     rq.prepare();
     this.requestQueue.add(rq);
 }
  
  /**
   * The length must be 6 to 12, and then every character must be an ASCII letter or digit; "abc12"
   * fails on length, "abc_1234" fails on the underscore, "Abc12345" passes.
   */
  private static boolean isValidPassword(String passPort)
  {
    int len = passPort.length();
    if ((len < 6) || (len > 12)) {
      return false;
    }
    String regex = "^([a-zA-Z0-9]+)$";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(passPort);
    return matcher.matches();
  }
  
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case 2131165217: 
      FeimaorApplication.getInstance().finishActivity(this);
      break;
    case 2131165470: 
      this.oldPassword = this.oldPasswordInput.getText().toString();
      this.newPassword = this.newPasswordInput.getText().toString();
      String confirm = this.confirmPasswordInput.getText().toString();
      
      // Each failing check shows its own toast and returns, so only the first problem is reported.
      if (TextUtils.isEmpty(this.oldPassword))
      {
        FMToast.makeText(this, getString(2131231386), 0).show();
        return;
      }
      if (!isValidPassword(this.oldPassword))
      {
        FMToast.makeText(this, getString(2131231390), 0).show();
        return;
      }
      if ((TextUtils.isEmpty(this.newPassword)) || (TextUtils.isEmpty(confirm)))
      {
        FMToast.makeText(this, getString(2131231387), 0).show();
        return;
      }
      // With the equality check that follows, an invalid new password still never reaches
      // submitChange: if confirm is also invalid it stops here, and otherwise the two strings
      // differ and the mismatch check stops it.
      if ((!isValidPassword(this.newPassword)) && (!isValidPassword(confirm)))
      {
        FMToast.makeText(this, getString(2131231389), 0).show();
        return;
      }
      if (!this.newPassword.equals(confirm))
      {
        FMToast.makeText(this, getString(2131231388), 0).show();
        return;
      }
      submitChange();
      break;
    default:
      break;
    }
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // 4 is KeyEvent.KEYCODE_BACK; the key closes the screen the same way the back button does, and
    // is consumed.
    if (keyCode == 4)
    {
      FeimaorApplication.getInstance().finishActivity(this);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public void onResume()
  {
    super.onResume();
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    // Stops the request queue that onCreate created for this screen.
    this.requestQueue.stop();
  }
}
