/*
 * Edits the goods name of one plan detail, shown under the plan name and its due time. onCreate
 * reads the plan name, due date and a PlanDetail from the intent and shows the date as underlined
 * text: a prompt to set it, the overdue text, or the month and day above the hour and minutes. It
 * also hooks scroll, keyboard, focus and text listeners built with this activity. On back, when
 * density is below 1, it signals FMShoppingPlanDetailActivity's static handler, then either closes
 * for an empty name or saves the detail through PlanManager. density comes from the instance
 * initializer, which runs during construction, before onCreate.
 */
package com.albetra.feimaor.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PlanDetail;
import com.albetra.feimaor.view.KeyboardLayout;
import com.albetra.feimaor.view.ToastUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FMEditPlanDetailActivity extends Activity
{

    EditText goodsNameEdit;
    PlanDetail planData;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_plan_detail);
        FeimaorApplication.getInstance().addActivity(this);
        Intent intent = getIntent();
        planName = intent.getStringExtra("planName");
        date = intent.getStringExtra("date");
        // This object is the one later passed to PlanManager.saveDetail.
        planData = (PlanDetail)intent.getSerializableExtra("data");
        final ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
        scroll.setOnTouchListener(new DetailScrollListener(this));
        KeyboardLayout keyboardLayout = (KeyboardLayout)findViewById(R.id.keyboardLayout);
        keyboardLayout.setOnkbdStateListener(new DetailKeyboardListener(this));
        TextView title = (TextView)findViewById(R.id.title);
        ImageView icon = (ImageView)findViewById(R.id.icon);
        title.setText(planName);
        // The icon is as wide as the drawn title; e.g. text measuring 120.4 px gives 120, and -2
        // is WRAP_CONTENT for the height.
        int iconWidth = (int)title.getPaint().measureText(planName);
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(iconWidth, -2);
        // A 37 dp top margin in pixels; at density 1.5 that is 55.
        params.setMargins(0, (int)(37F * density), 0, 0);
        icon.setLayoutParams(params);
        TextView time = (TextView)findViewById(R.id.time);
        // No date means no time is set yet, so the prompt is shown.
        if(TextUtils.isEmpty(date))
        {
            time.setText(Html.fromHtml((new StringBuilder("<u>")).append(getString(R.string.FMEditPlanDetailActivity_set)).append("</u>").toString()));
        } else
        {
            String str = date;
            java.text.SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            java.text.ParsePosition position = new ParsePosition(0);
            Date date = format.parse(str, position);
            // A due time earlier than the current clock shows the overdue text instead of the
            // time.
            if((new Date(System.currentTimeMillis())).after(date))
            {
                time.setText(Html.fromHtml((new StringBuilder("<u>")).append(getString(R.string.overdue)).append("</u>").toString()));
            } else
            {
                // "yyyy-MM-dd HH:mm" is shown as "MM.dd\nHH:mm"
                String time2 = "";
                // Only the exact 16-character form is split: characters 5-6 are the month, 8-9 the
                // day, 11-12 the hour and 14-15 the minutes. Any other length leaves an empty
                // underline.
                if(str.length() == 16)
                {
                    String month = str.substring(5, 7);
                    String day = str.substring(8, 10);
                    String hour = str.substring(11, 13);
                    String minutes = str.substring(14, 16);
                    time2 = (new StringBuilder(String.valueOf(month))).append(".").append(day).append("\n").append(hour).append(":").append(minutes).toString();
                }
                time.setText(Html.fromHtml((new StringBuilder("<u>")).append(time2).append("</u>").toString()));
            }
        }
        goodsNameEdit = (EditText)findViewById(R.id.goodsName);
        goodsNameEdit.setText(planData.getGoodsName());
        goodsNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Posted so it runs on the UI thread after the view is attached and laid out.
        goodsNameEdit.post(new DetailFocusRunnable(this));
        goodsNameEdit.addTextChangedListener(new DetailNameWatcher(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed here; other keys go to the default handling.
        boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The save path runs only on screens with density below 1; everywhere else back just
            // closes.
            if(density < 1.0F)
            {
                if(TextUtils.isEmpty(goodsNameEdit.getText().toString()))
                {
                    // Codes 5 and 7 are read by FMShoppingPlanDetailActivity's handler; the null
                    // check covers the case where that screen has not set it.
                    Message message = new Message();
                    message.what = 5;
                    if(FMShoppingPlanDetailActivity.uiHandler != null)
                    {
                        FMShoppingPlanDetailActivity.uiHandler.sendMessage(message);
                    }
                    FeimaorApplication.getInstance().removeActivity(this);
                } else
                {
                    Message message = new Message();
                    message.what = 7;
                    if(FMShoppingPlanDetailActivity.uiHandler != null)
                    {
                        FMShoppingPlanDetailActivity.uiHandler.sendMessage(message);
                    }
                    // On a failed save the screen stays open, so the typed text is kept.
                    if(PlanManager.getInstance().saveDetail(planData))
                    {
                        ToastUtil.makeText(this, getString(R.string.ime_tip), Toast.LENGTH_LONG).show();
                        FeimaorApplication.getInstance().removeActivity(this);
                    } else
                    {
                        ToastUtil.makeText(this, getString(R.string.FMEditPlanDetailActivity_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            } else
            {
                FeimaorApplication.getInstance().removeActivity(this);
            }
        } else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    static void closeActivity(FMEditPlanDetailActivity activity)
    {
        FeimaorApplication.getInstance().removeActivity(activity);
    }

    private float screenHeight;
    private String planName;
    private String date;
    private float density;
{
    // Instance initializer: runs while the object is built, before onCreate, so onCreate and
    // onKeyDown can read density. The application instance and its util must already exist at that
    // point.
    density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
    screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
}
}
