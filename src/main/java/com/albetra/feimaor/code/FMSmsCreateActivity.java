/*
 * Collects a phone number and an optional message, checks the number against a phone pattern and
 * hands an SMSTO payload to FMCreateResultActivity through an intent. onCreate sizes the root
 * layout to the screen, loads the shared background bitmap from the application's loader,
 * publishes a new handler in the static field and wires the back and create buttons to onClick.
 * onDestroy returns the same background resource to that loader, so each onCreate is matched by
 * one recycle keyed on R.drawable.home_bg.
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

public class FMSmsCreateActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so it holds the handler of the most recently created instance; each onCreate
     * replaces it.
     */
    public static Handler handler;

    TextView numberText;
    private EditText numberEdit;
    EditText contentEdit;
    CharSequence tipText;

	@Override
  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must run before setContentView, because Android rejects window features requested after
	    // the content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_create);

        FeimaorApplication.getInstance().addActivity(this);
        
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
        int lw = FeimaorApplication.getInstance().getScreenWidth();
        int lh = FeimaorApplication.getInstance().getScreenHeight();
        // Forces the root layout to the full screen size in pixels, as reported by the application
        // singleton.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(lw, lh);
        mainLayout.setLayoutParams(lps);

        BitmapLoader bitMapLoader = FeimaorApplication.getInstance().getBitmapLoader();
        int width = FeimaorApplication.getInstance().getScreenWidth();
        int height = FeimaorApplication.getInstance().getScreenHeight();
        Bitmap bitMap = bitMapLoader.loadBitmap(R.drawable.home_bg, width);
        mainLayout.setBackgroundDrawable(new BitmapDrawable(bitMap));

        handler = new SmsCreateHandler(this);
        Button backButton1 = (Button) findViewById(R.id.back);
        Button sendButton = (Button) findViewById(R.id.create);
        backButton1.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        
        TextView textView = (TextView) findViewById(R.id.text);
        String str = getString(R.string.FMSmsCreateActivity_tel);
        SpannableStringBuilder style = new SpannableStringBuilder(str);

        int red = Color.rgb(255, 0, 0);
        // Colours only the fifth character (index 4 up to 5) red, so the string resource must have
        // at least five characters or setSpan throws.
        style.setSpan(new ForegroundColorSpan(red), 4, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        textView.setText(style);

        numberText = (TextView) findViewById(R.id.number);
        numberEdit = (EditText) findViewById(R.id.edit);
        contentEdit = (EditText) findViewById(R.id.content);
        // The watcher is built with this activity after numberText and contentEdit are assigned,
        // so both views already exist when it is attached.
        contentEdit.addTextChangedListener(new SmsContentWatcher(this));
	}

	@Override
  public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.back: {
	        // Goes through the application's activity registry, which pairs with the addActivity
	        // call in onCreate.
	        FeimaorApplication.getInstance().finishActivity(this);
	    }

        break;

	    case R.id.create: {
            String number = numberEdit.getText().toString();
            if(TextUtils.isEmpty(number)) {
                ToastUtil.makeText(this, getString(R.string.FMSmsCreateActivity_tel_empty), Toast.LENGTH_SHORT).show();
            }else {
                // Mobile number, or a landline number with optional area code and extension
                String peono1 = "(\\d{11})|^((\\d{3,8})|(\\d{11,12})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$";
                Pattern p = Pattern.compile(peono1);
                // Under matches() the whole input must fit one alternative: 12345678901 passes as
                // eleven digits, 010-12345678 as area code and number, 12345 as a bare 3 to 8
                // digit number, while 12 or 12a are rejected.
                if(p.matcher(number).matches()){
                    // Adds :text only when a message was typed, so 12345 with hi gives
                    // SMSTO:12345:hi and 12345 alone gives SMSTO:12345.
                    String content = "SMSTO:" + number;
                    String text = contentEdit.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        content += ":" + text;
                    }
                    // The explicit target class decides which activity opens; the action and the
                    // ENCODE extras describe the plain-text payload it is to encode.
                    Intent intent = new Intent(this, FMCreateResultActivity.class);
                    intent.setAction("com.google.zxing.client.android.ENCODE");
                    intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                    intent.putExtra("ENCODE_DATA", content);
    
                    // Each create screen in this package sends its own from value: 48 here, and
                    // 47, 46 and 45 in the telephone, URL and text screens.
                    intent.putExtra("from", 48);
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
        // Runs after super.onDestroy and uses the same resource id that onCreate passed to
        // loadBitmap.
        bitMapLoader.recycleBitmap(R.drawable.home_bg);
	}

}
