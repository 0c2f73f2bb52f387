/*
 * A dialog that downloads one file from a URL, shows its progress, and lets the user pause,
 * resume, retry, open or delete it. The constructor takes the file name from the URL, wires the
 * views, and marks the dialog finished if that file already sits under the application's apk path.
 * It then calls setMessage, which registers the URL with the application's shared FileDownloader
 * and keeps the returned controller. The listener callbacks drive the text, progress bar and
 * buttons, while onClick reads the controller's status codes to pick the next action. The static
 * factories also record each new dialog in two application maps.
 */
package com.albetra.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.toolbox.FileDownloader;
import com.albetra.FmTmApplication;
import com.albetra.R;

import java.io.File;
import java.io.IOException;

public class CustomDownLoadDialog extends Dialog implements android.view.View.OnClickListener {
	private Context context;
	// Each dialog keeps its own download, so a second dialog changes nothing in the first.
	private String fileName = null;
	/**
	 * Local target. It starts as the apk path plus fileName, and setMessage replaces it with
	 * filePath when that is non-empty.
	 */
	private String path;
	private String url;
	/**
	 * Full target path from the caller, or null from the contentLength factory. Whether it is null
	 * also picks the cancel, timeout, retry and button behaviour.
	 */
	private String filePath;
	private String mimetype;
	private long contentLength;

	/**
	 * Entries in the shared downloader are keyed by URL, so containsKey(url) tells whether this
	 * URL still has a live entry.
	 */
	private FileDownloader downloader = FmTmApplication.getInstance()
			.getDownloader();
	private FileDownloader.DownloadController controller;
	private TextView text;
	private ProgressBar progressBar;
	private Button delete, leftButton, rightButton;
	/**
	 * While true, the right button opens the file instead of controlling the download.
	 */
	private boolean downloadFinished = false;

	/**
	 * Counts onError calls. Automatic re-adds stop once it reaches 10.
	 */
	private int times;

	public CustomDownLoadDialog(Context context, String url, String mimetype, String filePath, long contentLength) {
		super(context, R.style.CustomDialog);
		this.context = context;
		this.url = url;
		this.mimetype = mimetype;
		this.filePath = filePath;
		this.contentLength = contentLength;
		setContentView(R.layout.dialog_download);
		fileName = url.split(File.separator)[url.split(File.separator).length - 1];
		initLayout();
	}

	/**
	 * @param context
	 * @param url
	 *            下载文件的url
	 * @param mimetype
	 *            附加消息类型
	 * @param contentLength
	 *            目标文件大小
	 */
	public static CustomDownLoadDialog setCustomDownLoadDialog(Activity context,
			String url, String mimetype, long contentLength) {
		// A null filePath makes the target the apk path plus the URL's file name.
		return getDialog(context, url, mimetype, null, contentLength);
	}

	/**
	 * @param context
	 * @param url
	 *            下载文件的url
	 * @param mimetype
	 *            附加消息类型
	 * @param filepath
	 *            下载後的存放路径 [完整路径]
	 */
	public static CustomDownLoadDialog setCustomDownLoadDialog(Activity context,
			String url, String mimetype, String filepath) {
		return getDialog(context, url, mimetype, filepath, 0);
	}

	private static CustomDownLoadDialog getDialog(Activity context, String url, String mimetype,
			String filePath, long contentLength) {
		return createDialog(context, url, mimetype, filePath, contentLength);
	}

	private static CustomDownLoadDialog createDialog(Activity context, String url, String mimetype,
			String filePath, long contentLength) {
		CustomDownLoadDialog downLoadDialog = new CustomDownLoadDialog(context, url, mimetype, filePath,
				contentLength);
		// A later dialog for the same URL, or from the same activity class, replaces the earlier
		// entry in these maps.
		FmTmApplication.getInstance().existDownloadDialogMap.put(url, downLoadDialog);
		FmTmApplication.getInstance().existDownloadDialogMapKeyClassName.put(context.getClass().getName(),
				downLoadDialog);
		return downLoadDialog;
	}

	private void initLayout() {
		synchronized (url) {
			delete = (Button) this.findViewById(R.id.delete);

			text = (TextView) this.findViewById(R.id.prgs);
			progressBar = (ProgressBar) this.findViewById(R.id.progressbar);

			leftButton = (Button) this.findViewById(R.id.leftButton);
			rightButton = (Button) this.findViewById(R.id.rightButton);

			progressBar.setMax(100);

			File path = Environment.getExternalStorageDirectory();

			leftButton.setOnClickListener(this);
			rightButton.setOnClickListener(this);
			delete.setOnClickListener(this);
			// getFileName always points under the apk path, so a caller-given filePath is not
			// checked here.
			File file = new File(getFileName());
			if (file.exists()) {
				downloadFinished = true;
				text.setText(fileName + "已经下载,点击打开进行操作");
				progressBar.setProgress(100);
				rightButton.setText("打开");
			}
		}
		// Must be set before setMessage, which falls back to path when filePath is empty.
		path = getFileName();
		setMessage();
		setOnCancelListener(new OnCancelListener() {

			@Override
		public void onCancel(DialogInterface dialog) {
			// Default-path downloads are always discarded on cancel. Caller-path downloads are
			// discarded only when getNetworkType returns 1, and otherwise keep running after the
			// dialog closes.
			if (filePath == null) {
				if (downloader.containsKey(url)) {
					controller.discard();
				}
			} else {
				if (FMutils.getNetworkType(context) == 1
						&& downloader.containsKey(url)) {
					controller.discard();
				}
			}
		}
		});
	}

	public void setMessage() {
		path = TextUtils.isEmpty(filePath) ? path : filePath;
		// Also called for each retry, and every call replaces controller with the one for the new
		// entry.
		controller = downloader.add(path, url, new Listener<Void>() {

			@Override
		public void onPreExecute() {
			super.onPreExecute();
			// This resets the finished state set in initLayout once a fresh download starts.
			downloadFinished = false;
			text.setText("等待连接……");
		}

		@Override
		public void onProgressChange(long fileSize, long downloadedSize) {
			super.onProgressChange(fileSize, downloadedSize);
			// Example: fileSize 2000 and downloadedSize 500 give 0.25 * 100 = 25. A fileSize of 0
			// gives 0 instead of dividing by zero.
			int progress = fileSize > 0 ? (int) (((double) downloadedSize / (double) fileSize) * 100.0) : 0;
			progressBar.setProgress(progress);
			delete.setBackgroundResource(R.drawable.tips_gray_btn);
			delete.setClickable(false);
			switch (controller.getStatus()) {
			case 1: // 下载中
				text.setText("正在下载" + progress + "%");
				rightButton.setText(" 暂停 ");
				break;
			case 2: // 已暂停
				text.setText("下载已暂停");
				rightButton.setText(" 继续 ");
				break;
			default:
				break;
			}
			// With the default path the right button is disabled during the download. With a
			// caller path it stays clickable for pause and resume.
			if (TextUtils.isEmpty(filePath)) {
				rightButton.setBackgroundResource(R.drawable.tips_green_btn);
				rightButton.setClickable(false);
			} else {
				rightButton.setBackgroundResource(R.drawable.tips_gray_btn);
				rightButton.setClickable(true);
			}
		}

		@Override
		public void onSuccess(Void response) {
			rightButton.setBackgroundResource(R.drawable.tips_green_btn);
			rightButton.setClickable(true);
			if (!TextUtils.isEmpty(filePath)) {
				delete.setBackgroundResource(R.drawable.tips_green_btn);
				delete.setClickable(true);
			} else {
				delete.setBackgroundResource(R.drawable.tips_gray_btn);
				delete.setClickable(false);
			}
			// The entry is removed, so later clicks rely on downloadFinished rather than the
			// controller status.
			downloader.remove(url);
			text.setText("下载完成");
			downloadFinished = true;
			rightButton.setText(" 打开 ");
			String[] split = null;
			try {
				// "/x/app.apk" splits to a last part of "apk" and is installed. "/x/readme" gives
				// one part and goes to the viewer.
				split = path.split("\\.");
			} catch (Exception e1) {
			}
			if (split != null && split.length > 1
					&& split[split.length - 1].equals("apk")) {
				installApp();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), mimetype);
				context.startActivity(intent);
			}
		}

		@Override
		public void onError(FMutilsError error) {
			super.onError(error);
			if (error.networkResponse != null) {
				switch (error.networkResponse.statusCode) {
				case 414:
					text.setText("网站务处理此下载请求");
					break;
				case 410:
					text.setText("下载对象过大，下载失败");
					break;
				case 416:
					// For 416 the partial ".tmp" file is deleted, and the text is left unchanged
					// until the retry text below.
					try {
						new File(path + ".tmp").delete();
					} catch (Exception e) {
					}
					break;
				default:
					text.setText("下载出错请点击下载重试");
					break;
				}
			} else {
				text.setText("下载出错请点击下载重试");
			}
			times++;
			rightButton.setText(" 重试 ");
			// Only caller-path downloads retry on their own, by discarding, removing and
			// re-adding. From the tenth error on, the user must tap retry.
			if (filePath != null && times < 10) {
				controller.discard();
				downloader.remove(url);
				setMessage();
			}
		}

		});

		if (filePath != null) {
			// Only caller-path downloads get this timeout.
			controller.setTimeOut(20000);
		}
	}

	private String getFileName() {
		return FmTmApplication.getInstance().getApkpath() + File.separator
				+ fileName;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			// cancel() also runs the OnCancelListener set in initLayout.
			controller.discard();
			this.cancel();
			break;
		case R.id.rightButton:
			if (downloadFinished) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), mimetype);
				context.startActivity(intent);
				return;
			}
			// No entry means the download finished and was removed, was deleted, or was never
			// added, so setMessage adds it again.
			if (downloader.containsKey(url)) {
				switch (controller.getStatus()) {
				case 1: // 下载中
					controller.pause();
					rightButton.setText(" 继续 ");
					break;
				case 2: // 已暂停
					controller.resume();
					rightButton.setText(" 暂停 ");
					break;
				// Status 5 re-adds the URL through setMessage.
				case 5:
					setMessage();
					rightButton.setText(" 重试 ");
					break;
				case 3: // 已完成
					rightButton.setText(" 打开 ");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(path)), mimetype);
					context.startActivity(intent);
					break;
				default:
					break;
				}
			} else {
				setMessage();
			}
			break;
		case R.id.delete:
			File file = new File(path);
			// When no file exists the click does nothing, and the UI is not reset.
			if (file.exists()) {
				file.delete();
				Toast.makeText(context, "文件已删除", Toast.LENGTH_SHORT).show();
			} else {
				return;
			}
			if (downloader.containsKey(url)) {
				downloader.remove(url);
			}
			downloadFinished = false;
			rightButton.setText(" 下载 ");
			progressBar.setProgress(0);
			text.setText("文件已删除");
			break;
		}
	}

	/**
	 * Sets mode 644 on the file, which gives the owner read-write and everyone else read access.
	 * It then hands the file to the package installer and calls exitAll on the application.
	 */
	public void installApp() {
		String filePath = path;
		chmod("644", filePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		this.context.startActivity(intent);
		FmTmApplication.getInstance().exitAll();
	}

	/**
	 * 更改文件权限
	 * 
	 * @param permission
	 * @param path
	 */
	private void chmod(String permission, String path) {
		try {
			String[] command = { "chmod", permission, path };
			Runtime runtime = Runtime.getRuntime();
			// exec returns as soon as the process starts, without waiting for chmod to finish.
			runtime.exec(command);
		} catch (IOException e) {
			// A failure is only printed, and installApp still launches the installer.
			e.printStackTrace();
		}
	}

}
