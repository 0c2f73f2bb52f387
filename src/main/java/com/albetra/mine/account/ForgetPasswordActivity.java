/*
 * Lets the user recover a forgotten password by entering an account. When the trimmed account is
 * accepted, the FORGET_PASSWORD request is sent through the inherited httpPost. The tip text and
 * the button take the current skin's base color.
 */
package com.albetra.mine.account;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.skin.GlobalSkin;

/**
 * 忘记密码，找回密码
 */
public class ForgetPasswordActivity extends BaseLoginActivity {
    private EditText accountEt;
    private TextView tip;
    private Button findPassword;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.forget_password)));
        initView();
    }

    @Override
    public void changeSkin() {
        // Re-applies the color that initView set, so a skin change reaches these views without
        // rebuilding the screen.
        this.tip.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        this.findPassword.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
    }

    private void initView() {
        accountEt = (EditText) findViewById(R.id.et_account);
        tip = (TextView) findViewById(R.id.text_tip);
        tip.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        findPassword = (Button) findViewById(R.id.btn_find_password);
        findPassword.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        findPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are removed before the account is checked and sent.
                String account = accountEt.getText().toString().trim();
                // The request is sent only when checkAccount accepts the trimmed account.
                if (checkAccount(account))
                    httpPost(FORGET_PASSWORD);
            }
        });
    }
}
