/*
 * Takes free text and, when it is not empty, passes it unchanged to FMCreateResultActivity as the
 * data to encode. Unlike the phone and URL screens there is no pattern check, and non-empty input
 * is the only rule. onCreate sizes the layout to the screen, loads the shared background bitmap,
 * stores a handler in the static field, attaches a TextInputWatcher to the edit box and wires both
 * buttons; onDestroy recycles the bitmap.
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

public class FMTextCreateActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so only the handler of the latest instance is reachable; each onCreate replaces it.
     */
    public static Handler handler;

    TextView numberText;
    EditText textEdit;
    CharSequence tipText;

	@Override
  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must precede setContentView, or Android refuses the window feature.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.text_create);
        
        FeimaorApplication.getInstance().addActivity(this);
        
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
        int lw = FeimaorApplication.getInstance().getScreenWidth();
        int lh = FeimaorApplication.getInstance().getScreenHeight();
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(lw, lh);
        mainLayout.setLayoutParams(lps);

        BitmapLoader bitMapLoader = FeimaorApplication.getInstance().getBitmapLoader();
        int width = FeimaorApplication.getInstance().getScreenWidth();
        int height = FeimaorApplication.getInstance().getScreenHeight();
        Bitmap bitMap = bitMapLoader.loadBitmap(R.drawable.home_bg, width);
        mainLayout.setBackgroundDrawable(new BitmapDrawable(bitMap));

        handler = new TextCreateHandler(this);

        Button backButton1 = (Button) findViewById(R.id.back);
        Button sendButton = (Button) findViewById(R.id.create);
        backButton1.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        
        TextView textView = (TextView) findViewById(R.id.text);
        String str = getString(R.string.FMTextCreateActivity_text);
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        int red = Color.rgb(255, 0, 0);
        // Marks the third character (index 2) red, so the string resource needs at least three
        // characters.
        style.setSpan(new ForegroundColorSpan(red), 2, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        textView.setText(style);

        numberText = (TextView) findViewById(R.id.number);
        textEdit = (EditText) findViewById(R.id.edit);
        // numberText and textEdit are assigned before the watcher is built with this activity.
        textEdit.addTextChangedListener(new TextInputWatcher(this));
	}

	@Override
  public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.back: {
	        // Closes through the application registry that onCreate registered this activity with.
	        FeimaorApplication.getInstance().finishActivity(this);
	    }

        break;

	    case R.id.create: {
            String text = textEdit.getText().toString();
            // TextUtils.isEmpty treats null and zero length alike; whitespace-only text is not
            // empty and is sent on.
            if(TextUtils.isEmpty(text)) {
                ToastUtil.makeText(this, getString(R.string.FMTextCreateActivity_text_empty), Toast.LENGTH_SHORT).show();
            }else {
                Intent intent = new Intent(this, FMCreateResultActivity.class);
                intent.setAction("com.google.zxing.client.android.ENCODE");
                intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                // Raw text with no prefix, so a URL or phone number typed here is encoded as plain
                // text rather than as URL: or TEL: data.
                intent.putExtra("ENCODE_DATA", text);

                // This screen sends from value 45; the others send 46, 47 and 48.
                intent.putExtra("from", 45);
                startActivity(intent);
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
        // Uses the resource id that onCreate loaded the background with.
        bitMapLoader.recycleBitmap(R.drawable.home_bg);
	}
}
