package com.albetra.mine.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.TextView;

import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.MiddleMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 兑换商城: two tabs, the point exchanges (ExchangePointFragment) under the user's points and the
 * score exchanges (ExchangeScoreFragment) under the user's score.
 * Results to the caller: 111 after a login or an exchange here (the caller reloads the user's
 * totals), 112 to go and earn points on the welfare tab.
 */
public class ExchangeStoreActivity extends BaseActionBarActivity {

    private TextView point;

    /** 0 积分, 1 积分券 */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_store);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.home_exchange_store)));
        point = (TextView) findViewById(R.id.text_point);
        MiddleMenu middleMenu = (MiddleMenu) findViewById(R.id.middle_menu);
        List<String> texts = new ArrayList<String>();
        texts.add(getString(R.string.point));
        texts.add(getString(R.string.score));
        middleMenu.setText(texts);
        middleMenu.setOnItemClick(new MiddleMenu.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position != ExchangeStoreActivity.this.position) {
                    showList(position);
                }
            }
        });
        setPoint(0);
        showList(0);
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
        if (requestCode == 22 && resultCode == 112) {
            // The score detail page: not enough points, go and earn some.
            toWelfare();
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 20:
                // Logged in from the list: load it again with this user's points.
                setResult(111);
                showList(position);
                break;
            case 21:
                // Exchanged: ExchangeActivity returns the new points total; the list checks taps against it.
                setResult(111);
                setPoint(data.getIntExtra("point", 0));
                showList(position);
                break;
            case 22:
                // Exchanged on a score detail page: the list shows the new score and stock.
                setResult(111);
                showList(1);
                break;
        }
    }

    private void showList(int position) {
        this.position = position;
        Fragment fragment = position == 1 ? new ExchangeScoreFragment() : new ExchangePointFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.flayout_frag, fragment);
        ft.commit();
    }

    public void setPoint(int points) {
        point.setText(getString(R.string.exchange_store_point, points));
    }

    public void setScore(int score) {
        point.setText(getString(R.string.exchange_store_score, score));
    }

    public void toWelfare() {
        // 去福利赚积分
        setResult(112);
        finish();
    }
}
