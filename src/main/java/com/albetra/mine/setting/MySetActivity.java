/*
 * Settings screen that keeps the scan sound, scan vibration and push-notification switches plus
 * the flash mode in the private "settings" SharedPreferences. It also offers cache clearing, an
 * optional version update row, app rating and a link to FeedbackActivity. Each switch click flips
 * its in-memory flag, redraws the switch_on or switch_off background and writes the flag back. The
 * flash mode row opens FlashModeFragment, which calls onFlashModeSelected on this activity to
 * store and display the chosen mode.
 */
package com.albetra.mine.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.Mobi.fmutils.FMutils;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.StartUpdateInfoEntity;

import java.io.File;

/*
 * 设置
 */
public class MySetActivity extends BaseActionBarActivity implements View.OnClickListener,
        FlashModeFragment.OnFlashModeSelectedListener {

    private ImageView scanSound;
    /**
     * These boolean fields mirror the stored preferences so onClick can toggle them without
     * rereading; initLayout loads them.
     */
    private boolean scanSoundState;
    private ImageView scanShake;
    private boolean scanShakeState;
    private ImageView jpushNotify;
    private boolean jpushState;
    private SharedPreferences pref;
    private TextView flashModeTextView;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout versionUpdateLayout;
    private TextView version;
    private TextView versionNum;
    private ImageView versionRight;
    private RelativeLayout supportUsLayout;
    private RelativeLayout feedbackLayout;
    /**
     * Bytes counted by deleteFile during one clear-cache click; reset to 0 before each run.
     */
    private long cacheSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_set);
        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(
                getString(R.string.set)));
        // Must be assigned before initView and initLayout, which both read stored values from it.
        pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        initView();
        initLayout();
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

    private void initView() {
        scanSound = (ImageView) findViewById(R.id.image_switch_scan_sound);
        scanShake = (ImageView) findViewById(R.id.image_switch_scan_shake);
        jpushNotify = (ImageView) findViewById(R.id.image_switch_jpush_notify);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.rlayout_clear_cache);
        versionUpdateLayout = (RelativeLayout) findViewById(R.id.rlayout_version_update);
        version = (TextView) findViewById(R.id.text_version);
        versionRight = (ImageView) findViewById(R.id.image_version_right);
        versionNum = (TextView) findViewById(R.id.text_version_num);
        supportUsLayout = (RelativeLayout) findViewById(R.id.rlayout_support_us);
        feedbackLayout = (RelativeLayout) findViewById(R.id.rlayout_feedback);

        scanSound.setOnClickListener(this);
        scanShake.setOnClickListener(this);
        jpushNotify.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        supportUsLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        findViewById(R.id.flash_mode).setOnClickListener(this);

        flashModeTextView = (TextView) findViewById(R.id.text_flash_mode);
        // With no stored mode, the default "" matches no case in getFlashModeText, which returns
        // null, so the label is left empty.
        String flashMode = pref.getString("flashlightMode", "");
        flashModeTextView.setText(getFlashModeText(flashMode));
    }

    private void initLayout() {
        // All three switches default to on when their key was never written.
        scanSoundState = pref.getBoolean("scanSoundState", true);
        if (scanSoundState) {
            scanSound.setBackgroundResource(R.drawable.switch_on);
        } else {
            scanSound.setBackgroundResource(R.drawable.switch_off);
        }
        scanShakeState = pref.getBoolean("scanShakeState", true);
        if (scanShakeState) {
            scanShake.setBackgroundResource(R.drawable.switch_on);
        } else {
            scanShake.setBackgroundResource(R.drawable.switch_off);
        }
        jpushState = pref.getBoolean("jpushState", true);
        if (jpushState) {
            jpushNotify.setBackgroundResource(R.drawable.switch_on);
        } else {
            jpushNotify.setBackgroundResource(R.drawable.switch_off);
        }
        // 设置界面的版本更新
        if (FmTmApplication.getInstance().getStartEntity() != null) {
            StartUpdateInfoEntity updateInfoEntity = FmTmApplication.getInstance().getStartEntity()
                    .getUpdateInfo();
            // An update type of 0 hides the row; any other value shows it and makes it clickable.
            // The row also stays hidden when no start entity is available.
            if (updateInfoEntity.getUpdateType() == 0) {
                versionUpdateLayout.setVisibility(View.GONE);
            } else {
                versionUpdateLayout.setVisibility(View.VISIBLE);
                String versionNumTemp = updateInfoEntity.getVersionNum();
                // Joins the first character, a dot, then characters 1 and 2, so "123" shows as
                // "1.23"; the version number needs at least three characters or substring throws.
                String versionShow = versionNumTemp.substring(0,1) + "." + versionNumTemp.substring(1,3);
                version.setText(getString(R.string.version_update));
                versionNum.setVisibility(View.VISIBLE);
                versionNum.setText(versionShow);
                versionRight.setVisibility(View.VISIBLE);
                // The click listener is only set here, so the version update case in onClick runs
                // only while the row is shown.
                versionUpdateLayout.setOnClickListener(this);
            }
        } else {
            versionUpdateLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Single handler for every switch and row registered in initView and initLayout,
        // dispatched by view id.
        switch (v.getId()) {
            case R.id.image_switch_scan_sound:
                scanSoundState = !scanSoundState;
                if (scanSoundState) {
                    scanSound.setBackgroundResource(R.drawable.switch_on);
                } else {
                    scanSound.setBackgroundResource(R.drawable.switch_off);
                }
                SharedPreferences.Editor scanEditor = pref.edit();
                scanEditor.putBoolean("scanSoundState", scanSoundState);
                // commit writes the flag synchronously before the click returns.
                scanEditor.commit();
                break;
            case R.id.image_switch_scan_shake:
                scanShakeState = !scanShakeState;
                if (scanShakeState) {
                    scanShake.setBackgroundResource(R.drawable.switch_on);
                } else {
                    scanShake.setBackgroundResource(R.drawable.switch_off);
                }
                SharedPreferences.Editor shakeEditor = pref.edit();
                shakeEditor.putBoolean("scanShakeState", scanShakeState);
                shakeEditor.commit();
                break;
           case R.id.flash_mode:
                // Reads the stored mode fresh so the dialog preselects whatever was last saved.
                String flashMode = pref.getString("flashlightMode", "");
                showFlashModeFragment(flashMode);
                break;
            case R.id.image_switch_jpush_notify:
                jpushState = !jpushState;
                if (jpushState) {
                    jpushNotify.setBackgroundResource(R.drawable.switch_on);
                    // Push is resumed or stopped only when its current state differs from the new
                    // switch position, so repeated clicks make no redundant calls.
                    if (JPushInterface.isPushStopped(getApplicationContext())) {
                        JPushInterface.resumePush(getApplicationContext());
                    }
                } else {
                    jpushNotify.setBackgroundResource(R.drawable.switch_off);
                    if (!JPushInterface.isPushStopped(getApplicationContext())) {
                        JPushInterface.stopPush(getApplicationContext());
                    }
                }
                SharedPreferences.Editor jpushEditor = pref.edit();
                jpushEditor.putBoolean("jpushState", jpushState);
                jpushEditor.commit();
                break;
            case R.id.rlayout_clear_cache:
                // Clears the FMutils cache, then walks the application cache path and the context
                // cache directory. Only files deleted from those two trees add to cacheSize, so
                // whatever clearCache removes is not reflected in the toast.
                FMutils.getController().clearCache();
                File file = new File(FmTmApplication.getInstance().getCachePath());
                cacheSize = 0;
                deleteFile(file);
                cleanApplicationData(this);
                if (cacheSize > 0) {
                    String cacheSizeText = null;
                    // Integer division truncates each unit: 1536 bytes gives 1536/1024 = "1KB",
                    // and 5,000,000 bytes gives 4882/1024 = "4MB".
                    if (cacheSize < 1024) {
                        cacheSizeText = cacheSize + "B";
                    } else if (cacheSize < 1024 * 1024) {
                        cacheSizeText = cacheSize / 1024 + "KB";
                    } else if (cacheSize < 1024 * 1024 * 1024) {
                        cacheSizeText = cacheSize / 1024 / 1024 + "MB";
                    } else {
                        cacheSizeText = cacheSize / 1024 / 1024 / 1024 + "GB";
                    }
                    Toast.makeText(
                            this,
                            String.format(getString(R.string.has_clear_cache),
                                    cacheSizeText), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.no_cache),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rlayout_version_update:
                FmTmApplication.getInstance().downloadApk(this);
                break;
            case R.id.rlayout_support_us:
                FmTmApplication.getInstance().softwareComment(this);
                break;
            case R.id.rlayout_feedback:
                Intent intent = new Intent(this, FeedbackActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 清理缓存
     */
    private void deleteFile(File file) {
        // Recurses through directories, adding each regular file's length to cacheSize before
        // deleting it. A directory is removed only when it is already empty on entry and is not
        // the application cache path itself, so directories that held files remain after this
        // pass.
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                if (file.listFiles().length == 0) {
                    if (!file.getAbsolutePath().equals(
                            FmTmApplication.getInstance().getCachePath())) {
                        file.delete();
                    }
                } else {
                    for (File f : file.listFiles()) {
                        deleteFile(f);
                    }
                }
            } else {
                // Length is counted before the delete call, whatever that call returns.
                cacheSize += file.length();
                file.delete();
            }
        }
    }

    private void cleanApplicationData(Context context) {
        deleteFile(context.getCacheDir());
    }

    @Override
    public void onFlashModeSelected(String flashMode) {
        // apply stores the mode asynchronously; the label updates at once from the passed value.
        pref.edit().putString("flashlightMode", flashMode).apply();
        flashModeTextView.setText(getFlashModeText(flashMode));
    }

    private void showFlashModeFragment(String flashMode) {
        // The current mode travels in the "flashMode" argument, which FlashModeFragment reads when
        // building its dialog.
        DialogFragment flashModeFragment = new FlashModeFragment();
        Bundle args = new Bundle();
        args.putString("flashMode", flashMode);
        flashModeFragment.setArguments(args);
        flashModeFragment.show(getSupportFragmentManager(), "flashMode");
    }

    /**
     * Maps each of the four Camera.Parameters flash constants to its display string; any other
     * value yields null.
     */
    private String getFlashModeText(String flashMode) {
        String flashModeText = null;

        switch (flashMode) {
            case Parameters.FLASH_MODE_TORCH:
                flashModeText = getString(R.string.flash_keep_mode);
                break;
            case Parameters.FLASH_MODE_ON:
                flashModeText = getString(R.string.flash_common_mode);
                break;
            case Parameters.FLASH_MODE_AUTO:
                flashModeText = getString(R.string.flash_auto_mode);
                break;
            case Parameters.FLASH_MODE_RED_EYE:
                flashModeText = getString(R.string.flash_redeye_mode);
                break;
        }

        return flashModeText;
    }
}
