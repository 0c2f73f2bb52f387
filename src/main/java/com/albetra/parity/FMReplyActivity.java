/*
 * Lets the user write a reply to a goods comment and posts it to the server as a JSON body.
 * onCreate reads the goods and comment ids from the Intent extras, restores any draft saved in the
 * application, and labels the box with the reply target. Pressing send checks the length, disables
 * the button and posts. A success response goes to the Handler as message 5, which returns the new
 * reply to the caller with result code 1 and clears the draft. Leaving through exit() instead
 * stores the current text as the draft, so reopening the screen restores it.
 */
package com.albetra.parity;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.SimpleReplyEntity;
import com.albetra.util.DialogUtils;
import com.albetra.view.EditTextPreIme;

import org.json.JSONException;
import org.json.JSONObject;

public class FMReplyActivity extends FragmentActivity implements View.OnClickListener {

    private RelativeLayout reply;
    private EditTextPreIme editText;
    private Button send;
    private TextView tip;
    private CharSequence lastText;
    private RequestQueue mQueue;
    private Handler mHandler;
    private String replyToWho;
    private String goodsId;
	/**
	 * These ids are copied from the launch extras; getInt yields 0 for any key the caller did not
	 * supply.
	 */
	private int commentReplyFmUid;
	private int commentId;
    private int replyCommentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_reply_activity);

        Bundle bundle = getIntent().getExtras();
        goodsId = bundle.getString("goodsId");
		commentId = bundle.getInt("commentId");
        replyCommentId = bundle.getInt("replyCommentId");
        commentReplyFmUid = bundle.getInt("replyFmUid");
        replyToWho = bundle.getString("replyToWho");

        // set layout
        reply = (RelativeLayout) findViewById(R.id.reply);
        editText = (EditTextPreIme) reply.findViewById(R.id.reply_content);
        // A non-empty draft left by an earlier exit() is put back into the box.
        if (!TextUtils.isEmpty(FmTmApplication.getInstance().getReplyCommentText())) {
        	editText.setText(FmTmApplication.getInstance().getReplyCommentText());
        }
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the IME send action and Enter are reported as handled and do nothing more,
				// so a reply is posted only through the send button.
				if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					return true;
				}
				return false;
			}
		});
        
        editText.dispatchKeyEventPreIme(new KeyEvent(commentId, commentId) {});
        
        send = (Button) reply.findViewById(R.id.send);
        tip = (TextView) reply.findViewById(R.id.tip);
        // A missing or empty target name falls back to a fixed guest label in the prompt.
        if (TextUtils.isEmpty(replyToWho)) {
        	replyToWho = "游客";
        }
        tip.setText("回复 " + replyToWho + ":");

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastText = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        send.setOnClickListener(this);

        mQueue = FMutils.newRequestQueue(this);

        // Created in onCreate, so it delivers messages on the main thread. Message 5 carries a
        // SimpleReplyEntity in obj, and message 321 leaves through exit().
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 5:
                        SimpleReplyEntity simpleReplyEntity = (SimpleReplyEntity) msg.obj;

                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("postBy", simpleReplyEntity.getPostBy());
                        bundle.putInt("fmUid", simpleReplyEntity.getFmUid());
                        bundle.putString("replyTo", simpleReplyEntity.getReplyTo());
                        bundle.putString("detail", simpleReplyEntity.getDetail());
						bundle.putInt("commentId", simpleReplyEntity.getCommentId());
                        // The caller gets back the server's new commentId under commentId, and the
                        // commentId this screen was opened with under replyCommentId.
                        bundle.putInt("replyCommentId", commentId);
                        intent.putExtras(bundle);

                        mQueue.stop();
                        // Clearing the draft here, before finish, keeps a posted reply from being
                        // restored the next time the screen opens.
                        FmTmApplication.getInstance().setReplyCommentText(null);
                        // Result code 1 tells the caller a reply was posted. commentReplyActivity
                        // also launches with request code 1.
                        setResult(1, intent);
                        finish();
                        break;
                    case 321:
                        exit();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                send();
                break;
        }
    }

    private void send() {
        String detail = editText.getText().toString().trim();
        // Length is counted after trim, so "  ab  " counts as 2. It gets the too-short dialog and
        // no request is sent.
        if (detail.length() < 4) {
            DialogUtils.showTextTooLittleDialog(this);
        } else {
            // Disabling the button blocks a second post while one is in flight. Every failure path
            // below turns it back on, while success finishes the activity.
            send.setClickable(false);
            InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            commentHttpPost();
        }
    }

    private void commentHttpPost() {
        String fid = "commentReply";
        // escape the reply text for use inside a JSON string literal
        String detail = editText.getText().toString().trim().replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r\n","\n").replace("\n", "\\n");
        // goodsId and message go inside quotes, while the three ids are written as bare numbers.
        String content = "{\"goodsId\":\"" + goodsId + "\",\"commentId\":" + commentId + ",\"replyCommentId\":"
                + replyCommentId + ",\"replyFmUid\":" + commentReplyFmUid + ",\"message\":\"" + detail + "\"}";

		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(FMReplyActivity.this, fid, FmTmApplication.getInstance().getFMUtil()), content,
				new Listener<JSONObject>() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // -1 marks a missing or unreadable resCode, which then takes the generic
                        // error branch.
                        int resCode = -1;
                        String errmsg = null;
                        try {
                            resCode = response.getInt("resCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Only failures need errmsg. If the server sends none, the local
                        // data_error string is shown instead.
                        if (resCode != 0) {
                            try {
                                errmsg = response.getString("errmsg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errmsg = getString(R.string.data_error);
                            }
                        }

                        if (resCode == 0) {
                            JSONObject resContent = response.optJSONObject("resContent");
                            mHandler.obtainMessage(5,getSimpleReplyEntity(resContent)).sendToTarget();
                        } else if (resCode == 99) {
                            DialogUtils.showClientErrorDialog(FMReplyActivity.this);
                            send.setClickable(true);
                        } else {
                            DialogUtils.showErrorDialog(FMReplyActivity.this, errmsg);
                            send.setClickable(true);
                        }
                    }

                    @Override
                    public void onError(FMutilsError error) {
                        super.onError(error);
                        send.setClickable(true);
                        Toast.makeText(FMReplyActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT)
                                .show();
                    }

                });

        request.setTag("fm_reply_activity");
        request.setForceUpdate(true);
        mQueue.add(request);
    }

    private void exit() {
        // Any non-empty text, even under four characters, is kept as the draft. An empty box
        // clears the draft.
        if ((editText.getText() != null) && !TextUtils.isEmpty(editText.getText())) {
            FmTmApplication.getInstance().setReplyCommentText(editText.getText().toString());
        } else {
            FmTmApplication.getInstance().setReplyCommentText(null);
        }
        // Stops this screen's own request queue, created in onCreate, before finishing.
        mQueue.stop();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back goes through exit() so the draft is saved, and it is consumed so the default back
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Builds the reply from the resContent object; optString and optInt give an empty string and 0
     * for missing keys. The id is read from commentId, and from commid only when that is missing
     * or 0. For example, {"commid":42} yields 42.
     */
    public static SimpleReplyEntity getSimpleReplyEntity(JSONObject replyObject) {
        SimpleReplyEntity entity = new SimpleReplyEntity();

        entity.setPostBy(replyObject.optString("postBy"));
        entity.setReplyTo(replyObject.optString("replyTo"));
        entity.setDetail(replyObject.optString("detail"));
        int commid = replyObject.optInt("commentId");
        if (commid == 0) {
        	commid = replyObject.optInt("commid");
        }
        entity.setCommentId(commid);
        entity.setFmUid(replyObject.optInt("fmUid"));

        return entity;
    }

    /**
     * Starts this screen for a result with request code 1. The extra keys here must match those
     * read in onCreate, where replyFmUid is read into commentReplyFmUid.
     */
    public static void commentReplyActivity(Activity activity, String goodsId,
			 int commentId, int replyCommentId, int replyFmUid, String replyToWho) {
        Intent intent = new Intent(activity, FMReplyActivity.class);
        Bundle bundle = new Bundle();

        bundle.putInt("commentId", commentId);
        bundle.putInt("replyCommentId", replyCommentId);
        bundle.putInt("replyFmUid", replyFmUid);
        bundle.putString("goodsId", goodsId);
        bundle.putString("replyToWho", replyToWho);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 1);
    }

}
