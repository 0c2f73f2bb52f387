/*
 * Lets the user set a nickname and a head picture, then returns them to the calling screen.
 * Tapping the picture starts a pick-or-shoot flow through PostSubmitManager; the handler crops the
 * result, and onActivityResult shows the cropped bitmap. Pressing done checks the nickname and
 * sends up to two requests, tagged KEY, on one queue: a name update and an image upload.
 * taskNumber counts the requests still waiting, and when the last success arrives the activity
 * returns RESULT_OK with nickname and profilePic extras. Skip and back both ask for confirmation,
 * then return RESULT_CANCELED.
 */
package com.albetra.mine.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.request.UploadFileRequest;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.PhotoUtil;
import com.albetra.util.PostSubmitManager;
import com.albetra.util.TextVerifyUtil;
import com.albetra.view.CustomDialog;
import com.albetra.view.ProgressDialog;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成昵称与头像的设置
 */
public class CompleteNameAndHeadActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * User id sent in the name request, read from the "fmuid" extra (0 if absent) or restored from
     * saved state.
     */
    private int fmuid;

    private Button done;
    private EditText nicknameEt;
    private ImageView head;
    private ProgressDialog dialog;

    private Handler handler;
    private RequestQueue mQueue;
    /**
     * Handler message codes posted by the request callbacks; they must not clash with the raw
     * codes 7 to 10 that handleMessage also handles.
     */
    private final int ERROR = 11;
    private final int UPLOAD_IMAGE_SUCC = 12;
    private final int UPLOAD_IMAGE_FAIL = 15;
    private final int MODIFY_NAME_SUCC = 13;
    private final int MODIFY_NAME_ERROR = 14;
    /**
     * Tag on every request, so that dismissing the progress dialog can cancel them as a group.
     */
    private final String KEY = "CompleteNameAndHeadActivity";

    private PostSubmitManager postSubmitManager;
    private float density;
    /**
     * Stays null until a crop returns a bitmap; only a non-null value makes done upload a picture.
     */
    private Bitmap headBitmap = null;
    /**
     * Number of requests sent by the latest done press that have not yet reported success.
     */
    private int taskNumber = 0;
    /**
     * Filled from the upload response; stays empty if the upload's resCode is not 0.
     */
    private String profilepic = "";
    private String nickname = "";

    /**
     * Request codes for the crop activity, so onActivityResult can tell crop results from the
     * results it passes on to postSubmitManager.
     */
    private final int SELECT_CROP = 111;
    private final int TAKE_CROP = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_name_and_head);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.complete_name_and_head)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.postSubmitManager = new PostSubmitManager(this);
        this.density = FmTmApplication.getInstance().getDensity();

        mQueue = FMutils.newRequestQueue(this);
        dialog = new ProgressDialog(this);
        // Any dismissal, including the one after the last success, asks the queue to cancel every
        // request tagged KEY.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll(KEY);
            }
        });

        // After the activity is recreated, the id comes from the saved bundle rather than the
        // intent.
        if (savedInstanceState != null) {
            this.fmuid = savedInstanceState.getInt("fmuid");
        } else {
            this.fmuid = getIntent().getIntExtra("fmuid", 0);
        }

        initHandler();
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fmuid", this.fmuid);
    }

    @Override
    public void changeSkin() {
        this.done.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_complete_name_and_head, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Skip uses the same confirmation as the back key, not a direct finish.
        if (item.getItemId() == R.id.action_skip) {
            back();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity closes only through the
        // confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(getString(R.string.no_set));
        dialog.setLeftButton(getString(R.string.yes), new CustomDialog.OnLeftClickListener() {
            public void onClickListener() {
                setResult(RESULT_CANCELED);
                exit();
            }
        });
        // No action is attached to the "no" button.
        dialog.setRightButton(getString(R.string.no), null);
        dialog.show();
    }

    private void initView() {
        done = (Button) findViewById(R.id.btn_done);
        done.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
        done.setOnClickListener(this);

        nicknameEt = (EditText) findViewById(R.id.et_nickname);
        head = (ImageView) findViewById(R.id.image_head);
        head.setOnClickListener(this);
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Codes 7 to 10 are raw numbers, not named constants. 8 and 10 crop the image at
                // the manager's add-pic path with SELECT_CROP or TAKE_CROP, so the cropped result
                // comes back through onActivityResult. 7 and 9 show the matching failure toast.
                switch (msg.what) {
                    case 9:
                        Toast.makeText(CompleteNameAndHeadActivity.this, getString(R.string.take_photo_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case 10:
                        PhotoUtil.crop(CompleteNameAndHeadActivity.this, postSubmitManager.getAddPicPath(), TAKE_CROP);
                        break;
                    case 7:
                        Toast.makeText(CompleteNameAndHeadActivity.this, getString(R.string.select_photo_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case 8:
                        PhotoUtil.crop(CompleteNameAndHeadActivity.this, postSubmitManager.getAddPicPath(), SELECT_CROP);
                        break;
                    case UPLOAD_IMAGE_SUCC:
                        // Counted down before the check below. With both requests sent, the name
                        // success makes it 1 and the upload success makes it 0, in either order.
                        taskNumber--;
                        JSONObject imageResult = (JSONObject) msg.obj;
                        // -1 stays if "resCode" is missing, so a malformed reply is treated as a
                        // failed upload.
                        int imageResCode = -1;
                        try {
                            imageResCode = imageResult.getInt("resCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (imageResCode == 0) {
                            try {
                                JSONObject content = imageResult.getJSONObject("resContent");
                                profilepic = content.getString("profilepic");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(CompleteNameAndHeadActivity.this, getString(R.string.upload_head_failed), Toast.LENGTH_SHORT).show();
                        }

                        // The screen closes only after the last outstanding request has succeeded.
                        if (taskNumber == 0) {
                            Intent intent = new Intent();
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // If no nickname was typed and the upload returned a non-zero resCode,
                            // both values are empty and the screen stays open.
                            if (!TextUtils.isEmpty(nickname) || !TextUtils.isEmpty(profilepic)) {
                                intent.putExtra("nickname", nickname);
                                intent.putExtra("profilePic", profilepic);
                                setResult(RESULT_OK, intent);
                                exit();
                            }
                        }
                        break;
                    case UPLOAD_IMAGE_FAIL:
                        // taskNumber is not decremented on failure, so a later success from the
                        // other request leaves it above zero and the screen stays open. This
                        // dismissal also cancels any other request still tagged KEY.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // NETWORK_ON: 网络可用
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON)
                            Toast.makeText(CompleteNameAndHeadActivity.this, getString(R.string.upload_head_failed), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(CompleteNameAndHeadActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        break;
                    case MODIFY_NAME_SUCC:
                        taskNumber--;
                        JSONObject nameResult = (JSONObject) msg.obj;
                        int nameResCode = -1;
                        try {
                            nameResCode = nameResult.getInt("resCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A non-zero resCode shows the server's errmsg, but the typed nickname is
                        // still kept and later returned.
                        if (nameResCode != 0) {
                            String errmsg = null;
                            try {
                                errmsg = nameResult.getString("errmsg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(CompleteNameAndHeadActivity.this, errmsg, Toast.LENGTH_SHORT).show();
                        }

                        if (taskNumber == 0) {
                            // Unlike the upload branch, the dialog here is dismissed only when
                            // there is something to return.
                            if (!TextUtils.isEmpty(nickname) || !TextUtils.isEmpty(profilepic)) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                Intent intent = new Intent();
                                intent.putExtra("nickname", nickname);
                                intent.putExtra("profilePic", profilepic);
                                setResult(RESULT_OK, intent);
                                exit();
                            }
                        }
                        break;
                    case MODIFY_NAME_ERROR:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON)
                            Toast.makeText(CompleteNameAndHeadActivity.this, getString(R.string.modify_name_fail), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(CompleteNameAndHeadActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_head:
                // The -1 is passed unchanged. The resulting picker results come back through
                // onActivityResult to postSubmitManager.
                postSubmitManager.initBottomPopup(-1);
                break;
            case R.id.btn_done:
                // Reset on each press, so counts left over from an earlier attempt do not carry
                // into this one.
                taskNumber = 0;
                nickname = nicknameEt.getText().toString().trim();
                // An empty nickname skips the name request, so only the picture, if any, is sent.
                if (!TextUtils.isEmpty(nickname)) {
                    // A nickname rejected by isCommon only shows a toast; control falls through,
                    // so a chosen picture is still uploaded.
                    if (!TextVerifyUtil.isCommon(nickname)) {
                        Toast.makeText(this, getString(R.string.only_accept), Toast.LENGTH_SHORT).show();
                    } else {
                        // An 11-character nickname breaks out of the switch, so neither request is
                        // sent, not even the image upload.
                        if (nickname.length() > 10) {
                            Toast.makeText(this, "昵称最多10个字符", Toast.LENGTH_SHORT).show();
                            break;
                        } else {
                            // Incremented before sending, so the counter is never below the number
                            // of replies that can still arrive.
                            taskNumber++;
                            modifyNameHttpPost();
                        }
                    }
                }
                // If there is no nickname and no picture, nothing is sent and the press has no
                // effect.
                if (headBitmap != null) {
                    taskNumber++;
                    uploadImageHttpPost();
                }
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop results are handled here. Every other code goes to postSubmitManager along with the
        // handler.
        if (requestCode == TAKE_CROP || requestCode == SELECT_CROP) {
            // resultCode is not checked; a missing intent, missing extras or a missing bitmap all
            // show this text.
            String failText = null;
            if (requestCode == TAKE_CROP) {
                failText = getString(R.string.take_photo_fail);
            } else if (requestCode == SELECT_CROP) {
                failText = getString(R.string.select_photo_fail);
            }

            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // Overwritten even when the extra is absent, which clears a picture chosen
                    // earlier.
                    headBitmap = extras.getParcelable("data");
                    if (headBitmap == null) {
                        Toast.makeText(CompleteNameAndHeadActivity.this, failText, Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the displayed copy is rounded; headBitmap keeps the plain crop that
                        // gets uploaded.
                        head.setImageBitmap(PhotoUtil.getRoundedCornerBitmap(headBitmap));
                    }
                } else {
                    Toast.makeText(CompleteNameAndHeadActivity.this, failText, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(CompleteNameAndHeadActivity.this, failText, Toast.LENGTH_SHORT).show();
            }
        } else {
            postSubmitManager.onActivityResult(requestCode, resultCode, data, handler);
        }
    }

    private void uploadImageHttpPost() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 JPEG; the whole encoded image is held in memory as one byte array for the
        // request body.
        headBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        UploadFileRequest imageRequest = new UploadFileRequest(FMutils.PostUrlContent(this, "uploadUserPic", FmTmApplication.getInstance().getFMUtil()),
                bitmapBytes, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Both requests share one dialog, so whichever starts first shows it and the other
                // leaves it as is.
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Callbacks only post messages, so all result handling runs on the handler's
                // thread, the one that called onCreate.
                handler.obtainMessage(UPLOAD_IMAGE_SUCC, response).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                handler.sendEmptyMessage(UPLOAD_IMAGE_FAIL);
            }
        });
        imageRequest.setTag(KEY);
        imageRequest.setForceUpdate(true);
        mQueue.add(imageRequest);
    }

    private void modifyNameHttpPost() {
        // The body is built by hand; quote escapes the nickname. For example, fmuid 5 and nickname
        // Tom give {"fmUid":5,"nick":"Tom"}.
        String content = "{\"fmUid\":" + this.fmuid + ",\"nick\":" + JSONObject.quote(nickname) + "}";
        JsonObjectRequest nameRequest = new JsonObjectRequest(FMutils.PostUrlContent(this, "modifyUser", FmTmApplication.getInstance().getFMUtil()),
                content, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                handler.obtainMessage(MODIFY_NAME_SUCC, response).sendToTarget();
            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                handler.sendEmptyMessage(MODIFY_NAME_ERROR);
            }
        });
        nameRequest.setTag(KEY);
        nameRequest.setForceUpdate(true);
        mQueue.add(nameRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so no request outlives the screen.
        mQueue.stop();
    }
}
