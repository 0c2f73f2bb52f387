package com.albetra.mine.comment;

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
 * 我的评论(回复我的 我的评论)
 */
public class MyCommentActivity extends BaseActionBarActivity {

    private MiddleMenu middleMenu;

    private MyCommentGoodFragment goodFragment = null;

    private MyCommentReplyFragment replyFragment = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.mine_comment)));

        initView();
    }

    @Override
    public void changeSkin() {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_OK);
        }
        exit();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // MineActivity clears its unread comment count on this result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        middleMenu = (MiddleMenu) findViewById(R.id.middle_menu);

        // Index 0 is the replies to me (it carries the red dot), index 1 is my comments.
        List<String> texts = new ArrayList<String>();
        texts.add(getString(R.string.comment_reply_to_me));
        texts.add(getString(R.string.mine_comment));
        middleMenu.setText(texts);
        middleMenu.setOnItemClick(new MiddleMenu.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0:
                        showReply();
                        break;
                    case 1:
                        showGood();
                        break;
                }
            }
        });

        // 默认显示"回复我的"
        showReply();
    }

    private void showGood() {
        if (goodFragment == null) {
            goodFragment = new MyCommentGoodFragment();
        }
        if (!goodFragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flayout_frag, goodFragment);
            ft.commit();
        }
    }

    private void showReply() {
        setRedDot();

        if (replyFragment == null) {
            replyFragment = new MyCommentReplyFragment();
        }
        if (!replyFragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flayout_frag, replyFragment);
            ft.commit();
        }
    }

    public void setRedDot() {
        if (FmTmApplication.getInstance().getUnreadComment() > 0) {
            middleMenu.showRedDot(0);
        } else {
            middleMenu.hideRedDot(0);
        }
    }
}
