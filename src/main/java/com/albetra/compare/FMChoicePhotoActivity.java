/*
 * Opens the system picker for an image and forwards the chosen content URI to FMPhotoActivity,
 * then closes itself. The exitOnResume flag links the lifecycle callbacks. onPause sets it once
 * the picker covers this screen, and onActivityResult clears it and exits after launching
 * FMPhotoActivity. onResume exits if the flag is still set, which covers a cancelled pick.
 */
package com.albetra.compare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.FMToast;

/**
 * 从相册取图片
 */
public class FMChoicePhotoActivity extends Activity {
	private boolean exitOnResume = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A blank TextView serves as the content, so nothing visible shows behind the picker.
		TextView textview = new TextView(this);
		textview.setText("");
		setContentView(textview);
        FmTmApplication.getInstance().addActivity(this);
        try {
        	Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 0);
		} catch (Exception e) {
			FMToast.makeText(this, getString(R.string.FMChoicePhotoActivity_install_tip), Toast.LENGTH_SHORT).show();
		}
        
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		exitOnResume = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A cancelled pick reaches here with exitOnResume still set, so the screen closes without starting
		// FMPhotoActivity.
		if(exitOnResume){
			exitOnResume = false;
			exit();
		}
	}
	
	/**
	  * 重写onKeyDown, 当读取到Back键时关闭activity
	  */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键
        	exit();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this result before onResume, so clearing exitOnResume here keeps
        // onResume from calling exit a second time.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 0) && (data != null)) {
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                Uri originalUri = data.getData();
				if(originalUri != null){
	               Intent intent = new Intent(FMChoicePhotoActivity.this, FMPhotoActivity.class);
			       intent.putExtra("fileName", originalUri);
			       startActivity(intent);
				   if(exitOnResume){
					   exitOnResume = false;
					   exit();
				   }
				}
            } catch (Exception e) {
				exit();
            }
        }
    }
    private void exit(){
		FmTmApplication.getInstance().exit(this);
    }
}
