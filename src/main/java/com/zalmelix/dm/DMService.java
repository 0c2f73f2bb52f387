/*
 * Runs as an unbound Android service that registers itself with the shared DownloadManager and
 * turns each download lifecycle callback into a status broadcast, plus updates to a local record
 * store and analytics events. onCreate wires the config, store, reporter and manager and registers
 * a package add/remove receiver, and onDestroy undoes the listener and receiver registration. A
 * record is added when a download starts, updated on progress, marked finished on success and
 * removed once the package installs.
 */
package com.zalmelix.dm;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.dm.download.DownloadManager;
import cn.dm.download.PackageReceiver;
import cn.dm.download.listener.DownloadListener;
import cn.dm.download.model.DownloadItem;

import com.zalmelix.dm.config.ConfigManager;
import com.zalmelix.dm.stats.EventReporter;
import com.zalmelix.dm.store.DownloadRecordStore;
import com.zalmelix.dm.util.Logger;
import com.zalmelix.dm.util.PackageLauncher;
import com.zalmelix.dm.util.StatusBroadcaster;

public class DMService extends Service implements DownloadListener {
	private Logger logger = new Logger(DMService.class.getName());
	private DownloadRecordStore downloadStore;
	private ConfigManager configManager;
	private EventReporter eventReporter;
	private PackageReceiver packageReceiver;
	private DownloadManager downloadManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means nothing can bind; the service does its work only through the
		// download callbacks.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logger.debug("onCreate()");
		downloadStore = new DownloadRecordStore(this);
		// Config is initialized before the field is assigned, so later callbacks such as
		// onInstallSuccess find it ready.
		ConfigManager.getInstance(this).init();
		configManager = ConfigManager.getInstance(getApplication());
		eventReporter = EventReporter.getInstance(this);
		downloadManager = DownloadManager.getInstance(this);
		// This registration is paired with removeListener in onDestroy; without it the manager
		// would keep calling a destroyed service.
		downloadManager.addListener(this);
		registerPackageReceiver();
	}

	private void registerPackageReceiver() {
		packageReceiver = new PackageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		// Package broadcasts carry a "package:" data URI, so without this scheme the filter would
		// match neither action.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
	}

	@Override
	public void onDownloadCancel(DownloadItem download) {
		logger.debug("onDownloadCancel");
		StatusBroadcaster.send(this, DownloadEvent.Cancel.getLabel());
	}

	@Override
	public void onDownloadFailed(final DownloadItem download) {
		logger.debug("onDownloadFailed");
		// The error code is appended to the label, giving for example "Download_Failed_" followed
		// by the code.
		StatusBroadcaster.send(this, DownloadEvent.Failed.getLabel() + "_" + download.getErrorCode());
		eventReporter.report("download_failed", download.getPackageName());
		// new Handler() uses the looper of the calling thread; after 500 ms the failed item's
		// download URL is handed to PackageLauncher.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PackageLauncher.open(DMService.this, download.getDownloadUrl());
			}
		}, 500);
	}

	@Override
	public void onDownloadPause(DownloadItem download) {
		logger.debug("onDownloadPause");
		StatusBroadcaster.send(this, DownloadEvent.Pause.getLabel());
	}

	@Override
	public void onDownloadResume(DownloadItem download) {
		logger.debug("onDownloadResume");
		StatusBroadcaster.send(this, DownloadEvent.Resume.getLabel());
	}

	@Override
	public void onDownloadStart(DownloadItem download) {
		logger.debug("onDownloadStart");
		StatusBroadcaster.send(this, DownloadEvent.Start.getLabel());
		downloadStore.addRecord(download);
		eventReporter.report("download_start", download.getPackageName());
	}

	@Override
	public void onDownloadSuccess(DownloadItem download) {
		logger.debug("onDownloadSuccess");
		// The stored record is marked finished before the success broadcast is sent.
		downloadStore.markFinished(download);
		StatusBroadcaster.send(this, DownloadEvent.Success.getLabel());
		eventReporter.report("download_finish", download.getPackageName());
	}

	@Override
	public void onDownloadWaiting(DownloadItem download) {
		logger.debug("onDownloadWaiting");
		StatusBroadcaster.send(this, DownloadEvent.Waiting.getLabel());
	}

	@Override
	public void onInstallSuccess(DownloadItem download) {
		logger.debug("onInstallSuccess");
		StatusBroadcaster.send(this, DownloadEvent.InstallSuccess.getLabel());
		String packageName = download.getPackageName();
		// With a null or empty package name, record removal, reporting and auto-start are all
		// skipped, though the broadcast above still goes out.
		if (!TextUtils.isEmpty(packageName)) {
			downloadStore.removeRecord(download.getId());
			eventReporter.report("install_finish", packageName);
			// Items flagged with 1 are started right after installation
			if (download.getAutoStart() == 1) {
				downloadManager.openApp(this, download);
				eventReporter.report("auto_start", packageName);
				// The item's launch data goes to the config manager only after the app has been
				// opened.
				configManager.onAppStarted(download.getLaunchData());
			}
		}
	}

	@Override
	public void onProgressChange(DownloadItem download) {
		logger.debug("onProgressChange");
		// Progress only updates the store; unlike the other callbacks, no status broadcast is
		// sent.
		downloadStore.updateProgress(download);
	}

	@Override
	public void onUninstallSuccess(DownloadItem download) {
		logger.debug("onUninstallSuccess");
		StatusBroadcaster.send(this, DownloadEvent.UninstallSuccess.getLabel());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloadManager.removeListener(this);
		// Unregisters the receiver from onCreate; Android throws IllegalArgumentException if it
		// was never registered.
		unregisterReceiver(packageReceiver);
	}

}
