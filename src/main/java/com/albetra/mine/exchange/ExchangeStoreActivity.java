package com.albetra.mine.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.TextView;

import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;

/**
 * 兑换商城: the user's points over the list of point exchanges (ExchangePointFragment).
 * Results to the caller: 111 after a login or an exchange here (the caller reloads the user's
 * totals), 112 to go and earn points on the welfare tab.
 */
public class ExchangeStoreActivity extends BaseActionBarActivity {

    private TextView point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_store);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.home_exchange_store)));
        point = (TextView) findViewById(R.id.text_point);
        setPoint(0);
        showList();
    }

    @Override
    public void changeSkin() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 20:
                // Logged in from the list: load it again with this user's points.
                setResult(111);
                showList();
                break;
            case 21:
                // Exchanged: ExchangeActivity returns the new points total.
                setResult(111);
                setPoint(data.getIntExtra("point", 0));
                break;
        }
    }

    private void showList() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.flayout_frag, new ExchangePointFragment());
        ft.commit();
    }

    public void setPoint(int points) {
        point.setText(getString(R.string.exchange_store_point, points));
    }

    public void toWelfare() {
        // 去福利赚积分
        setResult(112);
        finish();
    }
}
