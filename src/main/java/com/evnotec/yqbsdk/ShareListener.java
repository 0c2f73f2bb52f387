/*
 * Receives the share image load result and forwards the file to a handler, which starts the share
 * chooser with the image if the file exists or as text only otherwise, then dismisses the wait
 * popup. When a fresh download was asked for, a finished load also stores the download time
 * (banner or regular) in ShareInfo so share() can skip the download for 24 hours.
 */
package com.evnotec.yqbsdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.http.ImageLoadListener;

import java.io.File;
import java.lang.ref.WeakReference;

class ShareListener implements ImageLoadListener {
	String shareTitle;
	String shareTxt;
	WeakReference activityRef;
	private boolean download;

	ShareListener(String shareTitle, String shareTxt, YqbActivity activity,
			boolean download) {
		this.activityRef = new WeakReference(activity);
		this.shareTitle = shareTitle;
		this.shareTxt = shareTxt;
		this.download = download;
	}

	@Override
	public boolean checkTaskFinished() {
		// The task counts as finished when no fresh download was requested.
		return !download;
	}

	@Override
	public void onLoadFinished(File image) {
		handler.obtainMessage(0, image).sendToTarget();
		YqbActivity activity = (YqbActivity) activityRef.get();
		if (activity != null) {
			if (download) {
				ShareInfo shareInfo = new ShareInfo();
				if (activity.openInfo.isBanner()) {
					shareInfo.setDownloadTime_banner(System.currentTimeMillis());
				} else {
					shareInfo.setDownloadTime(System.currentTimeMillis());
				}

				shareInfo.save(activity);
			}

		}

	}

	@Override
	public void onLoadFailed(File image) {
		handler.obtainMessage(0, image).sendToTarget();
	}

	/**
	 * Created when ShareListener is built in YqbActivity.share on the UI thread, so it binds to
	 * the main looper and the share and popup dismissal run there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				YqbActivity activity = (YqbActivity) activityRef.get();
				if (activity != null) {
					File image = (File) msg.obj;
					// A failed load still hands over a File, so existence decides between an image
					// share and a text share.
					if (image.exists())
						activity.share(shareTitle, shareTxt,
								Uri.fromFile(image));
					else
						activity.share(shareTitle, shareTxt, null);
					if (activity.waitView != null) {
						activity.waitView.dismiss();
						activity.waitView = null;
					}

				}
				break;

			}
		}
	};

}
