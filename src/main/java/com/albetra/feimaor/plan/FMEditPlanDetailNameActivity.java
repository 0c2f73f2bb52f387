/*
 * Renames a shopping plan whose name, due date and list index come from the intent. onCreate shows
 * the due time the same way the detail editor does, puts the name in an editable title with the
 * cursor at its end and sizes an icon to the text width. On back, when density is below 1, the new
 * name is checked: an unchanged name just closes. An empty or taken name, or a failed update,
 * keeps the screen open with a toast and a retry runnable posted 400 ms later. A successful update
 * closes the screen and sends message 7 to FMShoppingPlanActivity's static handler. density comes
 * from the instance initializer, before onCreate.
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
import com.albetra.feimaor.model.PlanData;
import com.albetra.feimaor.view.KeyboardLayout;
import com.albetra.feimaor.view.ToastUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FMEditPlanDetailNameActivity extends Activity
{

    String planName;
    CharSequence charSequence;
    EditText titleEdit;
    ImageView iconView;
    /**
     * Position of the plan in PlanManager's list, used to pick the plan to rename; 0 when the
     * extra is missing.
     */
    int index;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_plan_detail_name);
        FeimaorApplication.getInstance().addActivity(this);
        Intent intent = getIntent();
        planName = intent.getStringExtra("planName");
        date = intent.getStringExtra("date");
        index = intent.getIntExtra("index", 0);
        final ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
        scroll.setOnTouchListener(new DetailNameScrollListener(this));
        KeyboardLayout keyboardLayout = (KeyboardLayout)findViewById(R.id.keyboardLayout);
        keyboardLayout.setOnkbdStateListener(new DetailNameKeyboardListener(this));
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
                // Only the exact 16-character form is split into month, day, hour and minutes; any
                // other length leaves an empty underline.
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
        iconView = (ImageView)findViewById(R.id.icon);
        titleEdit = (EditText)findViewById(R.id.title);
        titleEdit.setText(planName);
        // Puts the cursor after the last character; e.g. a 6-character name puts it at 6.
        titleEdit.setSelection(planName.length());
        // The icon width follows the drawn name; -2 is WRAP_CONTENT for the height, and the top
        // margin is 37 dp in pixels.
        int iconWidth = (int)titleEdit.getPaint().measureText(planName);
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(iconWidth, -2);
        params.setMargins(0, (int)(37F * density), 0, 0);
        iconView.setLayoutParams(params);
        // Lets the icon take focus from a touch.
        iconView.setFocusableInTouchMode(true);
        titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        titleEdit.post(new DetailNameFocusRunnable(this));
        titleEdit.addTextChangedListener(new DetailNameWatcher2(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed here; other keys go to the default handling.
        boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Validation and saving run only when density is below 1; on other screens back just
            // closes without saving.
            if(density < 1.0F)
            {
                String content = titleEdit.getText().toString();
                if(TextUtils.isEmpty(content))
                {
                    ToastUtil.makeText(this, getString(R.string.FMEditPlanDetailNameActivity_name_empty), Toast.LENGTH_LONG).show();
                    // The screen stays open; the retry runnable runs 400 ms later on the edit
                    // box's message queue.
                    titleEdit.postDelayed(new DetailNameEmptyRetry(this), 400L);
                } else
                if(content.equals(planName))
                {
                    // An unchanged name closes without calling PlanManager.
                    FeimaorApplication.getInstance().removeActivity(this);
                } else
                if(!PlanManager.getInstance().nameExists(content) || PlanManager.getInstance().getPlans().size() <= 1)
                {
                    // The list entry is renamed in place before updatePlan; a failed update puts
                    // the old name back, so the list keeps its old state.
                    PlanData planData = (PlanData)PlanManager.getInstance().getPlans().get(index);
                    planData.setName(content);
                    if(PlanManager.getInstance().updatePlan(planData))
                    {
                        ToastUtil.makeText(this, getString(R.string.ime_tip), Toast.LENGTH_LONG).show();
                        ((PlanData)PlanManager.getInstance().getPlans().get(index)).setName(content);
                        FeimaorApplication.getInstance().removeActivity(this);
                        // Code 7 is read by FMShoppingPlanActivity's handler; the null check
                        // covers the case where that screen has not set it.
                        Message message = new Message();
                        message.what = 7;
                        if(FMShoppingPlanActivity.handler != null)
                        {
                            FMShoppingPlanActivity.handler.sendMessage(message);
                        }
                    } else
                    {
                        planData.setName(planName);
                        ToastUtil.makeText(this, getString(R.string.FMEditPlanDetailNameActivity_input_fail), Toast.LENGTH_LONG).show();
                        titleEdit.postDelayed(new DetailNameFailRetry(this), 400L);
                    }
                } else
                {
                    // The name is taken and more than one plan exists, so the user is sent back to
                    // the edit box.
                    ToastUtil.makeText(this, getString(R.string.FMEditPlanDetailNameActivity_name_exist), Toast.LENGTH_LONG).show();
                    titleEdit.postDelayed(new DetailNameExistRetry(this), 400L);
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

    static void closeActivity(FMEditPlanDetailNameActivity activity)
    {
        FeimaorApplication.getInstance().removeActivity(activity);
    }

    private float screenHeight;
    float density;
    private String date;
{
    // Instance initializer: runs during construction, before onCreate, so the margin and key
    // handling can read density; the application and its util must exist by then.
    density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
    screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
}
}
