/*
 * Reads a URL, checks it against a case-insensitive URL pattern and passes a URL:url; payload to
 * FMCreateResultActivity for encoding. onCreate sizes the root layout to the screen, loads the
 * shared background bitmap, sets up a prompt with one red character, stores a new handler in the
 * static field and wires the back and create buttons. onClick shows a toast for empty or
 * non-matching input and starts the result screen otherwise. onDestroy recycles the background
 * bitmap under the id it was loaded with.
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

public class FMUrlCreateActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so it always refers to the handler of the most recently created instance.
     */
    public static Handler handler;
	private EditText urlEdit;

	@Override
  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must be called before setContentView for the title bar to be removed.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.url_create);
        
        FeimaorApplication.getInstance().addActivity(this);
        
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
        int lw = FeimaorApplication.getInstance().getScreenWidth();
        int lh = FeimaorApplication.getInstance().getScreenHeight();
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(lw, lh);
        mainLayout.setLayoutParams(lps);

        BitmapLoader bitMapLoader = FeimaorApplication.getInstance().getBitmapLoader();
        int width = FeimaorApplication.getInstance().getScreenWidth();
        int height = FeimaorApplication.getInstance().getScreenHeight();
        // Loaded at screen width from the shared loader; onDestroy recycles it by the same id.
        Bitmap bitMap = bitMapLoader.loadBitmap(R.drawable.home_bg, width);
        mainLayout.setBackgroundDrawable(new BitmapDrawable(bitMap));

        handler = new UrlCreateHandler(this);

        Button backButton1 = (Button) findViewById(R.id.back);
        Button sendButton = (Button) findViewById(R.id.create);
        backButton1.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        
        TextView textView = (TextView) findViewById(R.id.text);
        String str = getString(R.string.FMUrlCreateActivity_text);
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        int red = Color.rgb(255, 0, 0);
        // Colours the third character (index 2) red; the string resource needs at least three
        // characters.
        style.setSpan(new ForegroundColorSpan(red), 2, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        textView.setText(style);

        urlEdit = (EditText) findViewById(R.id.edit);
	}

	@Override
  public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.back: {
	        // Finishes through the application registry that addActivity in onCreate filled.
	        FeimaorApplication.getInstance().finishActivity(this);
	    }

        break;

	    case R.id.create: {
            String url = urlEdit.getText().toString();
            if(TextUtils.isEmpty(url)) {
                ToastUtil.makeText(this, getString(R.string.FMUrlCreateActivity_text_empty), Toast.LENGTH_SHORT).show();
            }else {
                // Optional scheme and user info, then a host or path made of word characters
                String urlstr1 = "((https|http|ftp|rtsp|mms)?://)?(([0-9a-z_!~*'().&=+$%-]+:)?([0-9a-z_!~*'().&=+$%-]+@)?([0-9a-z_!~*'().&=+$%-]))?(\\w+([-.]\\w+)*[/.].\\w+([-.]\\w+)*)([^,; \\r\\n]*)";
                Pattern p = Pattern.compile(urlstr1, Pattern.CASE_INSENSITIVE);
                if(p.matcher(url).matches()){
                    Intent intent = new Intent(this, FMCreateResultActivity.class);
                    intent.setAction("com.google.zxing.client.android.ENCODE");
                    intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                    intent.putExtra("ENCODE_DATA", "URL:" + url + ";");

                    // This screen sends from value 46; the text, telephone and SMS screens send
                    // 45, 47 and 48.
                    intent.putExtra("from", 46);
                    startActivity(intent);
                }else{
                    ToastUtil.makeText(this, getString(R.string.FMUrlCreateActivity_text_error), Toast.LENGTH_SHORT).show();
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
        // Matches the loadBitmap call in onCreate by the resource id R.drawable.home_bg.
        bitMapLoader.recycleBitmap(R.drawable.home_bg);
	}

}
