/*
 * Hosts a two-item MiddleMenu that switches the R.id.flayout_frag container between the points log
 * fragment (position 0) and the exchange history fragment (position 1), starting on the log. Each
 * fragment is created on first use and kept in a field, so switching back reuses the same instance
 * with whatever data it still holds.
 */
package com.albetra.mine.point;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.MiddleMenu;

import java.util.ArrayList;
import java.util.List;

public class MyPointActivity extends BaseActionBarActivity {
    private MiddleMenu middleMenu;
    private MyPointLogFragment pointLogFragment = null;
    private MyPointExchangeHistoryFragment exchangeHistoryFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.my_point)));
        initView();
    }

    @Override
    public void changeSkin() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The home button calls exit() and still falls through to the superclass handler.
            case android.R.id.home:
                exit();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        middleMenu = (MiddleMenu) findViewById(R.id.middle_menu);
        List<String> texts = new ArrayList<>();
        texts.add(getString(R.string.point_log));
        texts.add(getString(R.string.exchange_history));
        middleMenu.setText(texts);
        middleMenu.setOnItemClick(new MiddleMenu.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position){
                    case 0:
                        showPointLog();
                        break;
                    case 1:
                        showExchangeHistory();
                        break;
                }
            }
        });
        // The log tab is shown when the screen opens, before any menu click.
        showPointLog();
    }

    private void showPointLog(){
        if(pointLogFragment == null){
            pointLogFragment = new MyPointLogFragment();
        }
        // The isAdded check makes tapping the tab already shown do nothing; replace removes the
        // other fragment from the container, so that one is added again when next selected.
        if(!pointLogFragment.isAdded()){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flayout_frag, pointLogFragment);
            ft.commit();
        }
    }

    private void showExchangeHistory(){
        if(exchangeHistoryFragment == null){
            exchangeHistoryFragment = new MyPointExchangeHistoryFragment();
        }
        if(!exchangeHistoryFragment.isAdded()){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flayout_frag, exchangeHistoryFragment);
            ft.commit();
        }
    }

}
