/*
 * Reads a phone number, checks it against the same phone pattern the SMS screen uses and passes a
 * TEL:number; payload to FMCreateResultActivity for encoding. onCreate sets up a full-screen
 * layout with the shared background bitmap, a prompt with one red character and the two buttons,
 * and stores a new handler in the static field. onClick handles back and create. The background
 * bitmap loaded in onCreate is given back to the application's loader in onDestroy under the same
 * resource id.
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
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.ToastUtil;

import java.util.regex.Pattern;

public class FMTelephoneCreateActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so it points at the handler of the newest instance; each onCreate overwrites it.
     */
    public static Handler handler;

    private EditText phoneEdit;

	@Override
  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Has to come before setContentView, since window features cannot be requested once
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.telephone_create);
        
        FeimaorApplication.getInstance().addActivity(this);
        
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
        int lw = FeimaorApplication.getInstance().getScreenWidth();
        int lh = FeimaorApplication.getInstance().getScreenHeight();
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(lw, lh);
        mainLayout.setLayoutParams(lps);

        BitmapLoader bitMapLoader = FeimaorApplication.getInstance().getBitmapLoader();
        int width = FeimaorApplication.getInstance().getScreenWidth();
        int height = FeimaorApplication.getInstance().getScreenHeight();
        // Requested at screen width from the application-wide loader; onDestroy recycles it under
        // the same id.
        Bitmap bitMap = bitMapLoader.loadBitmap(R.drawable.home_bg, width);
        mainLayout.setBackgroundDrawable(new BitmapDrawable(bitMap));


        handler = new TelephoneCreateHandler(this);
        Button backButton1 = (Button) findViewById(R.id.back);
        Button sendButton = (Button) findViewById(R.id.create);
        backButton1.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        
        TextView textView = (TextView) findViewById(R.id.text);
        // Reuses the SMS screen's prompt, empty and error strings, so both screens show the same
        // wording; the red span on index 4 needs at least five characters.
        String str = getString(R.string.FMSmsCreateActivity_tel);
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        int red = Color.rgb(255, 0, 0);
        style.setSpan(new ForegroundColorSpan(red), 4, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(style);
        phoneEdit = (EditText) findViewById(R.id.edit);
	}

	@Override
  public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.back: {
	        // Finishes through the application registry that addActivity in onCreate added this
	        // activity to.
	        FeimaorApplication.getInstance().finishActivity(this);
	    }

        break;

	    case R.id.create: {
            String number = phoneEdit.getText().toString();
            if(TextUtils.isEmpty(number)) {
                ToastUtil.makeText(this, getString(R.string.FMSmsCreateActivity_tel_empty), Toast.LENGTH_SHORT).show();
            }else {
                // Mobile number, or a landline number with optional area code and extension
                String peono1 = "(\\d{11})|^((\\d{3,8})|(\\d{11,12})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$";
                Pattern p = Pattern.compile(peono1);
                // The whole input must fit: 12345678901, 0123-1234567 and 1234567-12 pass, while
                // 12 or letters fail and show the error toast.
                if(p.matcher(number).matches()){
                    Intent intent = new Intent(this, FMCreateResultActivity.class);
                    intent.setAction("com.google.zxing.client.android.ENCODE");
                    intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                    // Wraps the number without escaping, so 010-12345678 becomes TEL:010-12345678;
                    // as the text to encode.
                    intent.putExtra("ENCODE_DATA", "TEL:" + number + ";");
    
                    // The from value sent by this screen is 47; the SMS, URL and text screens send
                    // 48, 46 and 45.
                    intent.putExtra("from", 47);
                    startActivity(intent);
                }else{
                    ToastUtil.makeText(this, getString(R.string.FMSmsCreateActivity_tel_error), Toast.LENGTH_SHORT).show();
                }
            }
	    }
        break;
      default:
          break;
      }
	}
	
	
	@Override
  public void onDestroy() {
	    super.onDestroy();
	    
	    BitmapLoader bitMapLoader = FeimaorApplication.getInstance().getBitmapLoader();
        // Recycles the bitmap under the same resource id that onCreate loaded it with.
        bitMapLoader.recycleBitmap(R.drawable.home_bg);
	}

}
