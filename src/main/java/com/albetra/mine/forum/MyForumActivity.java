/*
 * Hosts two tabs of the user's forum activity, reply notices and own posts, in one fragment
 * container, and the reply tab is shown first. initView labels the MiddleMenu and maps tab clicks
 * to showPostReply or showMyPost. Each of those creates its fragment once and swaps it into the
 * container with replace. Showing the reply tab also refreshes the red dot on tab 0 from the
 * application's unread forum count. Back and the home item set RESULT_OK before exit().
 */
package com.albetra.mine.forum;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.MiddleMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的论坛(帖子 回帖)
 */
public class MyForumActivity extends BaseActionBarActivity {

    /**
     * Tab bar filled in initView; index 0 is replies and index 1 is own posts, following the order
     * the labels are added.
     */
    private MiddleMenu middleMenu;

    /**
     * Both fragments are created on first use and kept for the activity's lifetime, so switching
     * tabs reuses the same instances.
     */
    private MyForumMyPostFragment myPostFragment = null;

    private MyForumPostReplyFragment postReplyFragment = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.my_forum)));

        initView();
    }

    @Override
    public void changeSkin() {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home item sets RESULT_OK, but every selected item reaches exit().
        if(item.getItemId() == android.R.id.home){
            setResult(Activity.RESULT_OK);
        }
        exit();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        middleMenu = (MiddleMenu) findViewById(R.id.middle_menu);

        List<String> texts = new ArrayList<String>();
        texts.add(getString(R.string.post_reply));
        texts.add(getString(R.string.my_post));
        middleMenu.setText(texts);
        middleMenu.setOnItemClick(new MiddleMenu.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0:
                        // 回帖信息
                        showPostReply();
                        break;
                    case 1:
                        // 我的帖子
                        showMyPost();
                        break;
                }
            }
        });

        // 默认显示"回帖信息"
        showPostReply();
    }

    private void showMyPost() {
        if(myPostFragment == null) {
            myPostFragment = new MyForumMyPostFragment();
        }

        // Skips the transaction when this fragment is already attached, so tapping the current tab
        // again does nothing.
        if (!myPostFragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flayout_frag, myPostFragment);
            ft.commit();
        }
    }

    private void showPostReply() {
        // The dot is recomputed every time the reply tab is opened.
        setRedDot();

        if(postReplyFragment == null) {
            postReplyFragment = new MyForumPostReplyFragment();
        }

        if (!postReplyFragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flayout_frag, postReplyFragment);
            ft.commit();
        }
    }

    /**
     * A count above zero shows the dot on tab 0; zero or a negative count hides it.
     */
    public void setRedDot() {
        if (FmTmApplication.getInstance().getUnreadForum() > 0) {
            middleMenu.showRedDot(0);
        } else {
            middleMenu.hideRedDot(0);
        }
    }
}
