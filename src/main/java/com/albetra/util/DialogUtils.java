/*
 * Static helpers that build and show a CustomDialog over an activity. They cover a plain error
 * notice, a non-cancelable client-data error whose button exits the whole application, a leave
 * confirmation that notifies a caller's Handler, and a too-short-text notice.
 */
package com.albetra.util;

import android.app.Activity;
import android.os.Handler;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.CustomDialog;

public class DialogUtils {
	
	public static void showErrorDialog(Activity act, String errorStr){
		CustomDialog dialog = new CustomDialog(act);
		// Turning off cancel leaves the dialog's button as the way to close it.
		dialog.setCancelable(false);
		dialog.setMessage(errorStr);
		dialog.setLeftButton(act.getString(R.string.ok), null);
		dialog.show();
	}
	
	public static void showClientErrorDialog(Activity act){
		CustomDialog dialog = new CustomDialog(act);
		dialog.setCancelable(false);
		dialog.setMessage(act.getString(R.string.client_data_error));
		dialog.setLeftButton(act.getString(R.string.i_know), new CustomDialog.OnLeftClickListener() {
			@Override
			public void onClickListener() {
				FmTmApplication.getInstance().exitAll();
			}
		});
		dialog.show();
	}
	
	/**
	 * which picks the message text: 2 for a post reply, 3 for a new comment, 4 for a comment
	 * reply. Any other value, including 1, keeps the new-post text.
	 */
	public static void showExitSureDialog(Activity act, final Handler handler, int which){
		String message = act.getString(R.string.new_post_return);
		if(2 == which){
			message = act.getString(R.string.reply_post_return);
		}else if(3 == which){
			message = act.getString(R.string.new_comment_return);
		}else if(4 == which){
			message = act.getString(R.string.reply_comment_return);
		}
		CustomDialog dialog = new CustomDialog(act);
		dialog.setMessage(message);
		dialog.setLeftButton(act.getString(R.string.cancel), null);
		dialog.setRightButton(act.getString(R.string.ok), new CustomDialog.OnRightClickListener() {
			@Override
			public void onClickListener() {
				// The caller's handler receives what 3210 and decides how to leave. Cancel has no
				// listener and sends nothing.
				handler.obtainMessage(3210).sendToTarget();
			}
		});
		dialog.show();
	}
	
	public static void showTextTooLittleDialog(Activity act){
		String message = "发帖字数不足，请重新描述您的内容";
		CustomDialog dialog = new CustomDialog(act);
		dialog.setMessage(message);
		dialog.setLeftButton(act.getString(R.string.ok), null);
		dialog.show();
	}
}
