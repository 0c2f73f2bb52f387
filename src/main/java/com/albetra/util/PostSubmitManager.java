/*
 * Helps a post-writing screen switch between the soft keyboard and an emoji panel, pick or take
 * one photo, and check the characters of text. The photo path lives in addPicPath. The bottom
 * popup starts the gallery with request 10 or the camera with request 11, and the delete screen
 * uses request 12. The activity must pass its results to onActivityResult, which checks the file
 * and reports the outcome to a handler as an empty message.
 */
package com.albetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.emojicon.EmojiconHandler;
import com.albetra.forum.DeletePictureActivity;
import com.albetra.view.BottomPopup;

import java.io.File;

public class PostSubmitManager {

	/**
	 * Marker value meaning that no background color is passed to the popup.
	 */
	private final int POPUP_NO_BG_COLOR = -123456;

	private Activity activity;
	private InputMethodManager imm;
	private BottomPopup bottomPopup;
	private FrameLayout emojicons;
	private ImageView imageEmojiKey;
	private String addPicPath;

	/**
	 * Leaves the input manager, emoji panel and toggle icon null, so the keyboard and emoji
	 * methods need the three-argument constructor.
	 */
	public PostSubmitManager(Activity activity) {
		addPicPath = null;
		this.activity = activity;
	}

	public PostSubmitManager(Activity activity, FrameLayout emojicons, ImageView imageView) {
		addPicPath = null;
		this.activity = activity;
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.emojicons = emojicons;
		imageEmojiKey = imageView;
	}

	public String getAddPicPath() {
		return addPicPath;
	}

	public void setAddPicPath(String addPicPath) {
		this.addPicPath = addPicPath;
	}

	/**
	 * The tag always matches the icon shown: emoji here and in showKeyboard, keyboard in
	 * showEmojicons.
	 */
	public void resetBottomReply() {
		imageEmojiKey.setBackgroundResource(R.mipmap.emoji);
		imageEmojiKey.setTag(R.mipmap.emoji);
		emojicons.setVisibility(View.GONE);
		// Hiding needs the focused view's window token, so nothing is hidden when no view has
		// focus.
		if (activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void showKeyboard() {
		imageEmojiKey.setBackgroundResource(R.mipmap.emoji);
		imageEmojiKey.setTag(R.mipmap.emoji);
		emojicons.setVisibility(View.GONE);
		if (activity.getCurrentFocus() != null) {
			imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
		}
	}

	public void showEmojicons() {
		imageEmojiKey.setBackgroundResource(R.mipmap.keyboard);
		imageEmojiKey.setTag(R.mipmap.keyboard);
		emojicons.setVisibility(View.VISIBLE);
		if (activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * The popup is built once together with its listener; later calls only change the background
	 * and show it again, so the texts come from the first call.
	 */
	public void initBottomPopup(int resourceId) {
		String[] texts = new String[] { activity.getString(R.string.select_photo), activity.getString(R.string.take_photo) };
		if (bottomPopup == null) {
			bottomPopup = new BottomPopup(activity, texts, new BottomPopup.PopupClickListener() {
				@Override
				public void click(int position) {
					if (position == 0) {
						PhotoUtil.selectPhoto(activity, 10);
					} else if (position == 1) {
						// The path is stored before the camera starts, because the camera result
						// for request 11 is checked against this file rather than the returned
						// intent.
						addPicPath = FmTmApplication.getInstance().getTakePhotoPath() + File.separator + System.currentTimeMillis() + "_takePhoto.jpg";
						PhotoUtil.takePhoto(activity, 11, addPicPath);
					}
					bottomPopup.dismiss();
				}
			});
		}
		// Skipped for the no-argument overload, which keeps the popup's own background.
		if (resourceId != POPUP_NO_BG_COLOR) {
			bottomPopup.setBackgroundColor(resourceId);
		}
		bottomPopup.show();
	}

	public void initBottomPopup() {
		initBottomPopup(POPUP_NO_BG_COLOR);
	}

	public BottomPopup getBottomPopup() {
		return bottomPopup;
	}

	/**
	 * Opens the delete screen with request 12; only a result code of 100 from it clears the path.
	 */
	public void seeAndDeleteBigPic() {
		Intent intent = new Intent(activity, DeletePictureActivity.class);
		intent.putExtra("picPath", addPicPath);
		activity.startActivityForResult(intent, 12);
	}

	/**
	 * Gallery result: message 8 when the chosen file exists and is not empty, otherwise 7, with
	 * the path cleared if one was found. Camera result: resultCode and data are ignored, and
	 * message 10 or 9 depends only on the file at addPicPath. Delete result: needs resultCode 100
	 * and sends 100.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Handler handler) {
		if (requestCode == 10) {
			if (data == null) {
				handler.sendEmptyMessage(7);
			} else {
				addPicPath = PhotoUtil.getPath(activity, data.getData());
				if (!TextUtils.isEmpty(addPicPath)) {
					File file = new File(addPicPath);
					if (file.exists() && file.length() > 0) {
						handler.sendEmptyMessage(8);
					} else {
						addPicPath = null;
						handler.sendEmptyMessage(7);
					}
				} else {
					handler.sendEmptyMessage(7);
				}
			}
		} else if (requestCode == 11) {
			if (!TextUtils.isEmpty(addPicPath)) {
				File file = new File(addPicPath);
				if (file.exists() && file.length() > 0) {
					handler.sendEmptyMessage(10);
				} else {
					addPicPath = null;
					handler.sendEmptyMessage(9);
				}
			} else {
				handler.sendEmptyMessage(9);
			}
		} else if (requestCode == 12 && resultCode == 100) {
			addPicPath = null;
			handler.sendEmptyMessage(100);
		}
	}
	
	/**
	 * 是否是合法的字符
	 */
	public static boolean isLegal(String str) {
		// Returns true for an empty string and throws on null. A char passes if it is a common
		// character, a SoftBank emoji with a resource, or the start of a code point above 0xff
		// that has an emoji resource. The first char that meets none of these makes the result
		// false.
		boolean result = true;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (!TextVerifyUtil.isCommonCharacter(ch)) {
				int emojiResource = 0;
				if (EmojiconHandler.isSoftBankEmoji(ch)) {
					emojiResource = EmojiconHandler.getSoftbankEmojiResource(ch);
				}
				if (emojiResource == 0) {
					int codePoint = Character.codePointAt(str, i);
					// Code points up to 0xff are never looked up, so an uncommon one of these
					// fails unless it is a SoftBank emoji.
					if (codePoint > 0xff) {
						emojiResource = EmojiconHandler.getEmojiResource(codePoint);
						
					}
				}
				if (emojiResource == 0) {
					result = false;
					break;
				}else {
					// Skips the low half of a matched emoji that takes two chars.
					i += Character.charCount(Character.codePointAt(str, i)) - 1;
				}
			}
		}
		return result;
	}
}
