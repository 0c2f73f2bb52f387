/*
 * A progress dialog in the CustomDialog style whose close image and Back key both dismiss it and
 * call exit() on the owning activity.
 */
package com.albetra.view;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.albetra.BaseActionBarActivity;
import com.albetra.R;

public class ProgressDialog extends Dialog {
	
	private BaseActionBarActivity baseActivity;

	public ProgressDialog(BaseActionBarActivity context) {
		super(context, R.style.CustomDialog);
		this.baseActivity = context;
		setContentView(R.layout.dialog_progress);
		ImageView imageClose = (ImageView) findViewById(R.id.image_close);
		imageClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProgressDialog.this.dismiss();
				ProgressDialog.this.baseActivity.exit();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here and returns false without reaching super; all other keys take the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.dismiss();
			this.baseActivity.exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
