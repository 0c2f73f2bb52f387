/*
 * Opens the system image picker when created and sends the chosen image's file path to
 * FMPhotoActivity, then calls removeActivity on itself. The pausedInBackground flag links these
 * steps: launching the picker pauses this activity. A cancelled pick therefore reaches onResume
 * with the flag set and is removed there. A successful pick is removed inside onActivityResult,
 * which Android calls before onResume and which clears the flag first.
 */
package com.albetra.feimaor.compare;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.view.ToastUtil;

public class FMChoicePhotoActivity extends Activity {

	/**
	 * Set by every onPause and cleared by whichever of onActivityResult or onResume handles the
	 * return first.
	 */
	private boolean pausedInBackground = false;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An empty TextView is the whole content, since this screen only hosts the picker.
        TextView view = new TextView(this);
        view.setText("");
        setContentView(view);
        FeimaorApplication.getInstance().addActivity(this);
        
		// 进图片库选取的操作
		try {
	        // Request code 0 is the value onActivityResult checks; if the picker cannot start, the
	        // install tip is shown instead.
	        Intent intent = new Intent();
	        intent.setType("image/*");
	        intent.setAction(Intent.ACTION_GET_CONTENT);
		    startActivityForResult(intent, 0);
		} catch (Exception e) {
            ToastUtil.makeText(FMChoicePhotoActivity.this, getString(R.string.FMChoicePhotoActivity_install_tip), Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		pausedInBackground = true;   
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (pausedInBackground) {   
			pausedInBackground = false;
			FeimaorApplication.getInstance().removeActivity(FMChoicePhotoActivity.this);
        }
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	FeimaorApplication.getInstance().removeActivity(FMChoicePhotoActivity.this);  
            return true; 
        }  
        return super.onKeyDown(keyCode, event);  
    }
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick skips this block and is handled by onResume; an empty cursor makes
		// getString throw, and the outer catch then calls removeActivity.
		if (resultCode == RESULT_OK && requestCode == 0) {
			if (intent == null) {
				return;
			}
			try {
				final String[] filePathColumn = { MediaStore.Images.Media.DATA };
				//获取照片路径
				if (intent.getData()!=null) {
					final Cursor cursor = getContentResolver().query(intent.getData(), filePathColumn, null, null, null);
					if (cursor!=null) {
						final String fileName;
						try {
							int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
							cursor.moveToFirst();
							fileName = cursor.getString(columnIndex);
						} finally {
							// The finally block closes the cursor even when reading the column
							// fails.
							if (!cursor.isClosed()) {
								cursor.close();
							}
						}
						Intent i = new Intent(FMChoicePhotoActivity.this, FMPhotoActivity.class);
						i.putExtra("fileName", fileName);
						startActivity(i);
						if (pausedInBackground) {   
				              pausedInBackground = false;
				              FeimaorApplication.getInstance().removeActivity(FMChoicePhotoActivity.this);
				        }
					}
				}
			} catch (Exception e) {
				FeimaorApplication.getInstance().removeActivity(FMChoicePhotoActivity.this);
			}
		}
	}
}
