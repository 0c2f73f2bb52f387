/*
 * Collects feedback about a product: a message and an email address, both required. The commit
 * button runs the checks in onClick. Only when all of them pass does submitFeedback show a loading
 * dialog and send a "feedback" request with goodsId, detail and email as JSON. An InputTextWatcher
 * is attached to the message field together with the num text view. On each onCreate,
 * resultHandler is replaced with a FeedbackHandler for that instance. The background is decoded in
 * onCreate and recycled in onDestroy.
 */
package com.albetra.feimaor.parity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FMMessageErrorActivity extends Activity implements View.OnClickListener {

    LoadingDialog loadingDialog;

    /**
     * Static, so it points at the handler of the most recently created instance.
     */
    public static Handler resultHandler;

    EditText inputText;
    private EditText emailInput;
    CharSequence hint;
    private String goodsId;
    HttpTask feedbackTask;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //无title设置
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_error);

        // 将Activity压入栈中，用于统一管理
        FeimaorApplication.getInstance().addActivity(this);

        // The root is forced to screen size with RelativeLayout parameters, which assumes its
        // parent in message_error is a RelativeLayout.
        RelativeLayout main = (RelativeLayout) this.findViewById(R.id.main);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(FeimaorApplication.getInstance()
                .getScreenWidth(), FeimaorApplication.getInstance().getScreenHeight());
        main.setLayoutParams(mainParams);
        BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getBitmapLoader();
        int bitmapWidth = FeimaorApplication.getInstance().getScreenWidth();
        FeimaorApplication.getInstance().getScreenHeight();
        Bitmap bigBitmap = bitmapLoader.decodeBitmap(R.drawable.comment_bg, bitmapWidth);
        Drawable framemainDrawable = new BitmapDrawable(bigBitmap);
        main.setBackgroundDrawable(framemainDrawable);

        // goodsId comes only from the intent and is sent with the feedback as given.
        goodsId = getIntent().getStringExtra("goodsId");

        resultHandler = new FeedbackHandler(FMMessageErrorActivity.this);
        Button backButton = (Button) this.findViewById(R.id.back);
        Button commitButton = (Button) this.findViewById(R.id.commit);

        commitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        final TextView num = (TextView) this.findViewById(R.id.num);
        inputText = (EditText) this.findViewById(R.id.input);
        emailInput = (EditText) this.findViewById(R.id.email);
        inputText.addTextChangedListener(new InputTextWatcher(this, num));
    }

    /**
     * Reached only from onClick after every check passes. The dialog is shown before the JSON is
     * built, and its dismiss listener is set right after showing.
     */
    final void submitFeedback() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        loadingDialog.setOnDismissListener(new FeedbackDismissListener(FMMessageErrorActivity.this));

        JSONObject jsonObject = new JSONObject();
        try {
            // String.valueOf turns a missing goodsId into the text "null" rather than failing.
            jsonObject.put("goodsId", String.valueOf(goodsId));
            jsonObject.put("detail", inputText.getText().toString());
            jsonObject.put("email", emailInput.getText().toString());

        } catch (JSONException jsonexception) {
            return;
        }

        // The same JSON string is passed as both payload arguments, with a final argument of true.
        feedbackTask = new FeedbackTask(this,
                this,
                FeimaorApplication.getInstance().getOpCodeA(),
                FeimaorApplication.getInstance().getUtil());
        feedbackTask.sendRequest("feedback", jsonObject.toString(),
                jsonObject.toString(),
                true);
    }

    /**
     * Back is consumed and handled by removing this activity from the application's registry;
     * other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FeimaorApplication.getInstance().removeActivity(this);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        // 如果事件被处理，就返回true;没有被处理就交给父类处理，返回false
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                FeimaorApplication.getInstance().removeActivity(this);
                break;
            case R.id.commit:
                //禁止第一个字符输入*号
                String first = inputText.getText().toString();
                if (first.equals("")) {
                    ToastUtil.makeText(this, this.getString(R.string.FMMessageErrorActivity_input_msg),
                            0).show();
                } else {
                    // An empty email is rejected, so an address is mandatory.
                    if (!emailInput.getText().toString().equals("")) {
                        String emailString = emailInput.getText().toString();
                        String pattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
                        Pattern p = Pattern.compile(pattern);
                        Matcher m = p.matcher(emailString);

                        if (m.matches()) {
                            // The message needs at least three characters: "ab" is rejected, while
                            // "abc" passes this check.
                            if (first.length() > 2) {
                                first = first.substring(0, 1);
                                Pattern p1 = Pattern.compile("^[A-Za-z0-9\u4e00-\u9fa5]+$");
                                Matcher m1 = p1.matcher(first);

                                if (m1.matches()) {
                                    submitFeedback();
                                } else {
                                    ToastUtil.makeText(this,
                                            this.getString(R.string.FMCommentActivity_first_limit),
                                            0).show();
                                }
                            } else {
                                ToastUtil.makeText(this,
                                        this.getString(R.string.FMMessageErrorActivity_suggest_limit),
                                        0).show();
                            }
                        } else {
                            ToastUtil.makeText(this,
                                    this.getString(R.string.FMMessageErrorActivity_email_fail),
                                    0).show();
                        }
                    } else {
                        ToastUtil.makeText(this,
                                this.getString(R.string.FMMessageErrorActivity_input_email),
                                0).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Same exit path as the back key and the back button.
     */
    final void closePage() {
        FeimaorApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the background decoded in onCreate, by the same resource id.
        FeimaorApplication.getInstance().getBitmapLoader().recycleBitmap(R.drawable.comment_bg);
    }
}
