/*
 * Names a plan passed in the intent as a PlanData and saves it through PlanManager when back is
 * pressed. onCreate fills the edit box with the plan's current name, sizes an icon to the text
 * width and attaches scroll, keyboard, focus and text listeners built with this activity. On back,
 * when density is below 1, an empty or existing name, or a failed save, shows a toast and posts a
 * retry runnable 400 ms later. A good save sends message 3 to FMShoppingPlanActivity, renames the
 * first plan in PlanManager's list and closes.
 */
package com.albetra.feimaor.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PlanData;
import com.albetra.feimaor.view.KeyboardLayout;
import com.albetra.feimaor.view.ToastUtil;

public class FMEditPlanNameActivity extends Activity
{

    PlanData planData;
    EditText nameEdit;
    CharSequence charSequence;
    ImageView iconView;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_plan_name);
        FeimaorApplication.getInstance().addActivity(this);
        Intent intent = getIntent();
        planData = (PlanData)intent.getSerializableExtra("data");
        final ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
        scroll.setOnTouchListener(new PlanNameScrollListener(this));
        KeyboardLayout keyboardLayout = (KeyboardLayout)findViewById(R.id.keyboardLayout);
        keyboardLayout.setOnkbdStateListener(new PlanNameKeyboardListener(this));
        iconView = (ImageView)findViewById(R.id.icon);
        nameEdit = (EditText)findViewById(R.id.edit);
        nameEdit.setText(planData.getName());
        // Puts the cursor after the last character of the current name.
        nameEdit.setSelection(planData.getName().length());
        int iconWidth = (int)nameEdit.getPaint().measureText(planData.getName());
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(iconWidth, -2);
        // Rule 12 is ALIGN_PARENT_BOTTOM, which pins the icon to the layout's bottom edge.
        params.addRule(12);
        // 9 dp left and 2 dp bottom in pixels; at density 0.75 that gives 6 and 1.
        params.setMargins((int)(9F * density), 0, 0, (int)(2.0F * density));
        iconView.setLayoutParams(params);
        iconView.setFocusableInTouchMode(true);
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameEdit.post(new PlanNameFocusRunnable(this));
        nameEdit.addTextChangedListener(new PlanNameWatcher(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Checks and saving run only when density is below 1; on other screens back closes
            // without saving.
            if(density < 1.0F)
            {
                String content = nameEdit.getText().toString();
                if(TextUtils.isEmpty(content))
                {
                    ToastUtil.makeText(this, FMEditPlanNameActivity.this.getString(R.string.FMEditPlanDetailNameActivity_name_empty), Toast.LENGTH_SHORT).show();
                    nameEdit.postDelayed(new PlanNameEmptyRetry(this), 400L);
                } else
                if(PlanManager.getInstance().nameExists(content))
                {
                    ToastUtil.makeText(this, FMEditPlanNameActivity.this.getString(R.string.FMEditPlanNameActivity_edit), Toast.LENGTH_SHORT).show();
                    nameEdit.postDelayed(new PlanNameEditRetry(this), 400L);
                } else
                if(PlanManager.getInstance().savePlan(planData))
                {
                    ToastUtil.makeText(this, FMEditPlanNameActivity.this.getString(R.string.ime_tip), Toast.LENGTH_LONG).show();
                    Message message = new Message();
                    // Code 3 is read by FMShoppingPlanActivity's handler; the null check covers
                    // the case where that screen has not set it.
                    message.what = 3;
                    if(FMShoppingPlanActivity.handler != null)
                    {
                        FMShoppingPlanActivity.handler.sendMessage(message);
                    }
                    ((PlanData)PlanManager.getInstance().getPlans().get(0)).setName(content);
                    FeimaorApplication.getInstance().removeActivity(this);
                } else
                {
                    ToastUtil.makeText(this, FMEditPlanNameActivity.this.getString(R.string.FMEditPlanNameActivity_fail), Toast.LENGTH_SHORT).show();
                    nameEdit.postDelayed(new PlanNameFailRetry(this), 400L);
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

    static void closeActivity(FMEditPlanNameActivity activity)
    {
        FeimaorApplication.getInstance().removeActivity(activity);
    }

    float density;
    private float screenHeight;
{
    // Instance initializer: runs during construction, before onCreate, so the margins and key
    // handling can read density; the application and its util must exist by then.
    density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
    screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
}
}
