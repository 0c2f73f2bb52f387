/*
 * Shows a paged gallery of DM items split into a collected list (collect state 1) and an
 * uncollected list, with a toggle button that switches between them. Tapping an item opens a
 * detail dialog, or offers to pause it if its download is running; other entry points start
 * downloads, delete entries and collect or uncollect items through network tasks. onCreate takes
 * the item collection from the application's page state. On first entry it builds the collection
 * from local JSON on device type 213, or requests promotion data otherwise. On re-entry it prunes
 * the per-user download directory, recomputes item statuses from disk, rebuilds both lists and may
 * act on a "downloadUrl" extra. onTouch must record the touch position before onItemClick maps a
 * gallery page to one of four items; downloadTasks, keyed by URL, is shared by the download, click
 * and exit paths.
 */
package com.albetra.feimaor.sale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.albetra.base.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.DmCollection;
import com.albetra.feimaor.model.DmItem;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.DataManager;
import com.albetra.feimaor.view.CustomGallery;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.PageControl;
import com.albetra.feimaor.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FMDMCollectActivity extends Activity implements OnClickListener, OnTouchListener,
        OnItemClickListener {

    /**
     * Loading dialog shown while the promotion task runs; loadPromotion attaches a dismiss
     * listener to it before the task starts.
     */
    LoadingDialog promotionDialog;

    /**
     * Loading dialog and task for a single collect or uncollect request; toggleCollect replaces
     * both on every call.
     */
    LoadingDialog collectDialog;
    HttpTask collectTask;
    /**
     * Item collection behind both lists; onCreate also stores it as the application's page state,
     * and finding it there on a later onCreate selects the re-entry path.
     */
    DmCollection dmData;
    CustomGallery collectGallery;
    CustomGallery noCollectGallery;
    CollectItemAdapter collectAdapter;
    CollectItemAdapter noCollectAdapter;
    /**
     * Rebuilt by refreshLists: items with collect state 1 go here, and items with any other state
     * go to uncollectedItems.
     */
    List collectedItems;
    List uncollectedItems;
    private Button collectButton;
    /**
     * Position of the last touch on the visible gallery, written by onTouch and read by
     * onItemClick to pick one of the four items on a page.
     */
    private float touchX;
    private float touchY;
    /**
     * True while the collected list is shown; starts from the intent extra "collectType" (false
     * when absent) and is flipped by the toggle button.
     */
    boolean collectMode = false;
    /**
     * Maps a download URL to its running task. A key's presence makes startDownload ignore a
     * repeat request, makes onItemClick offer a pause, and makes handleExit ask for confirmation.
     */
    HashMap downloadTasks;
    PageControl pageControl;
    int pageIndex = 0;
    /**
     * Display size in pixels, read when the activity is constructed; onItemClick splits the screen
     * at half of each value. onCreate declares locals with the same names, which hide these fields
     * inside that method.
     */
    private int screenWidth = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().widthPixels;
    private int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;

    /**
     * Converts the dp values used for button padding and the touch offset into pixels.
     */
    private float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;

    HttpTask promotionTask;
    /**
     * Static, so it can be reached without a reference to the activity; each onCreate replaces it
     * with a CollectHandler bound to the new instance.
     */
    public static Handler collectHandler;
    int selectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dm_collect);

        // Registers with the application; handleExit later calls removeActivity on the same
        // registry.
        FeimaorApplication.getInstance().addActivity(this);

        RelativeLayout main = (RelativeLayout) findViewById(R.id.main);

        int width = FeimaorApplication.getInstance().getScreenWidth();
        int height = FeimaorApplication.getInstance().getScreenHeight();

        // Forces the root layout to the application's screen size.
        main.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        BitmapLoader bitmapLoader = FeimaorApplication.getInstance().getCacheManager();

        int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
        int screenHeight = FeimaorApplication.getInstance().getScreenHeight();

        // Background is loaded through the cache manager at screen width; onDestroy releases it by
        // the same resource id.
        Bitmap bitmap2 = bitmapLoader.loadBitmap(R.drawable.dm_bg, screenWidth);

        BitmapDrawable bd1 = new BitmapDrawable(bitmap2);
        main.setBackgroundDrawable(bd1);

        collectHandler=new CollectHandler(this);

        Intent intent = getIntent();

        // Falls back to false, the uncollected list, when the extra is missing.
        this.collectMode = intent.getBooleanExtra("collectType", false);

        downloadTasks = new HashMap();
        collectedItems = new ArrayList();
        uncollectedItems = new ArrayList();

        Button back = (Button) findViewById(R.id.back);
        collectButton = (Button) findViewById(R.id.collect);

        back.setOnClickListener(this);
        collectButton.setOnClickListener(this);

        // The button's look shows the mode: collected uses right gravity, blue text, right padding
        // and the "off" background; uncollected uses left gravity, dark text, left padding and the
        // "on" background. onClick applies the same two styles.
        if (collectMode) {
            collectButton.setText(this.getString(R.string.collected));
            collectButton.setTextColor(Color.rgb(38, 142, 224));
            collectButton.setPadding(0, (int)(9 * density), (int) (31 * density), 0);
            collectButton.setGravity(Gravity.RIGHT);
            collectButton.setBackgroundResource(R.drawable.switch_collect_off);
        } else {
            collectButton.setText(this.getString(R.string.nocollected));
            collectButton.setTextColor(Color.rgb(51, 51, 51));
            collectButton.setPadding((int) (32 * density), (int)(9 * density), 0, 0);
            collectButton.setGravity(Gravity.LEFT);
            collectButton.setBackgroundResource(R.drawable.switch_collect_on);
        }

        // A null page state means this is the first entry in the current application state.
        dmData = FeimaorApplication.getInstance().getPageState();

        if (dmData == null) {// 首次进入
            // On device type 213 the collection comes from DataManager's JSON with no network
            // request; the new collection is saved as page state before the lists are built from
            // it.
            if (FeimaorApplication.getInstance().getDeviceType() == 213) {
                JSONObject data = DataManager.getInstance().getDmJson();
                if (data != null) {
                    dmData = new DmCollection(data);
                    FeimaorApplication.getInstance().setPageState(dmData);
                    refreshLists();// 填充数据
                } else {
                    // Without JSON no collection exists, so the lists are left unbuilt and a
                    // non-cancelable error dialog is shown.
                    showMessage(this.getString(R.string.data_error));
                }
            } else {
                loadPromotion();// 请求促销信息
            }
        } else {
            // Order matters: stale files are deleted first so that refreshItemStatus sees only
            // what remains, and the lists are rebuilt afterwards.
            deleteStaleFiles();
            refreshItemStatus();
            refreshLists();// 填充数据
            // An item matches only when its URL equals the extra exactly; the first match is
            // handled and the method returns.
            String downloadUrl = intent.getStringExtra("downloadUrl");
            if (!TextUtils.isEmpty(downloadUrl)) {
                for (int i = 0; i < dmData.getItems().size(); i++) {
                    if (((DmItem) dmData.getItems().get(i)).getUrl().equals(
                            downloadUrl)) {
                        // Status 2 is what refreshItemStatus sets when the item's unpacked folder
                        // exists and has entries, so the content can be opened directly.
                        if (((DmItem) dmData.getItems().get(i))
                                .getStatus() == 2) {
                            // Without a data store there is no user id, so nothing is opened, but
                            // the return below still runs.
                            if (FeimaorApplication.getInstance()
                                    .getDataStore() != null) {
                                int userId = FeimaorApplication.getInstance()
                                        .getDataStore().getUserInfo().getUserId();
                                String path = "";// 目录

                                // Builds the unpacked folder path, for example URL ".../x/b.zip"
                                // and user 7 give ensureDataSubdir("/7") + "/7/b". With no "/" in
                                // the URL, begin is -1 and path stays empty.
                                int begin = downloadUrl.lastIndexOf("/");
                                if ((begin >= 0) && (begin < downloadUrl.length())) {
                                    path = FeimaorApplication.getInstance().ensureDataSubdir(
                                            File.separator + userId)
                                            + File.separator + userId + File.separator +
                                            downloadUrl.substring(begin + 1);

                                    // Cuts everything from the last ".zip" onward, leaving the
                                    // folder name the archive unpacks to.
                                    int index = path.lastIndexOf(".zip");
                                    if ((index >= 0) && (index < path.length())) {
                                        // 去掉后缀
                                        path = path.substring(0, index);
                                    }
                                }


                                // Sets "firstEnter" to true in the private "settings" preferences
                                // before the viewer starts; commit writes it synchronously.
                                SharedPreferences sp = getSharedPreferences(
                                        "settings", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("firstEnter", true);
                                editor.commit();

                                Intent i1 = new Intent(FMDMCollectActivity.this,
                                        FMDMActivity.class);
                                i1.putExtra("path", path);
                                startActivity(i1);
                            }
                            return;
                        } else {
                            // Any other status asks before downloading; the listener receives the
                            // item's index in the full collection, not in either list.
                            String title = ((DmItem) dmData.getItems().get(i))
                                    .getTitle();
                            // 弹出提示框：是否需要下载？
                            MessageDialog confirmDialog = new MessageDialog(
                                    this);
                            confirmDialog.setMessage(title
                                    + this.getString(R.string.FMDMActivity_download_dm));
                            confirmDialog.setButton(this.getString(R.string.ok),
                                    new DownloadConfirmListener(
                                            this, i));
                            confirmDialog.setButton(this.getString(R.string.cancel),
                                    (DialogClickListener2) null);
                            confirmDialog.show();
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * 检测促销
     */
    final void loadPromotion() {
        // The loading dialog is shown before the task is created, so it is visible for the whole
        // request.
        promotionDialog = new LoadingDialog(this);
        promotionDialog.show();
        promotionDialog.setOnDismissListener(new PromotionDismissListener(this));
        promotionTask = new PromotionTask3(this, this,
                FeimaorApplication.getInstance().getOpCodeA(),
                FeimaorApplication
                        .getInstance().getUtil());
        // Runs the request with action "promotionstart", two null parameters and a false flag.
        promotionTask.execute("promotionstart", null, null, false);
    }

    /**
     * 开始下载
     *
     * @param dmItem
     */
    public final void startDownload(DmItem dmItem) {
        // The user id comes from the data store and is needed for the target path, so a missing
        // store ends with a network-error toast and no download.
        if (FeimaorApplication.getInstance().getDataStore() == null) {
            ToastUtil.makeText(this, this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else {
            int collectState = dmItem.getCollectState();
            String gpdmzh = dmItem.getTitle();
            int userId = FeimaorApplication.getInstance().getDataStore().getUserInfo().getUserId();
            String url = dmItem.getUrl();
            String path = "";// 目录

            // Target path keeps the archive name, extension included: ".../b.zip" for user 5 gives
            // ensureDataSubdir("/5") + "/5/b.zip". With no "/" in the URL, path stays empty.
            int begin = url.lastIndexOf("/");
            if ((begin >= 0) && (begin < url.length())) {
                path = FeimaorApplication.getInstance().ensureDataSubdir(
                        File.separator + userId)
                        + File.separator + userId + File.separator +
                        url.substring(begin + 1);
            }
            // On network type 8 while the application is in GPRS state, only a dialog is shown;
            // its exit button's listener receives the URL and item, and nothing is queued here.
            if (HttpTask.getNetworkType(this) == 8 && FeimaorApplication
                    .getInstance()
                    .isGprsState()) {
                MessageDialog confirmDialog = new MessageDialog(this);
                confirmDialog.setMessage(this
                        .getString(R.string.gprsNoNetwork));
                confirmDialog.setButton(this.getString(R.string.exit_gprs),
                        new ExitGprsDownloadListener(this, url, dmItem));
                confirmDialog.setButton(this.getString(R.string.ok), (DialogClickListener2) null);
                confirmDialog.show();
            } else if (downloadTasks.containsKey(url)) {
                return;
            } else {
                HttpTask downloadTask = new DownloadTask(
                        this,
                        this,
                        FeimaorApplication.getInstance().getUtil(),
                        collectState, gpdmzh, userId);
                if (downloadTasks.containsKey(url)) {
                    downloadTasks.remove(url);
                }
                // The task is registered before it starts, so taps and exit checks made while it
                // runs see the download as in progress.
                downloadTasks.put(url, downloadTask);
                String param = url;
                String param2 = path;
                // Parameters are the source URL and the local target path.
                downloadTask.execute(param, param2);
            }
        }
    }

    /**
     * Asks before deleting; the confirm listener receives the id, list position and URL, and this
     * method returns true in every case.
     */
    public final boolean confirmDelete(int position, String id, String url,
                                       String title) {
        MessageDialog confirmDialog = new MessageDialog(this);
        confirmDialog.setMessage(this
                .getString(R.string.FMDMCollectActivity_delete)
                + title
                + this.getString(R.string.FMDMCollectActivity_deletelast));
        confirmDialog.setButton(this.getString(R.string.ok),
                new DeleteConfirmListener2(
                        this, id, position, url));
        confirmDialog.setButton(this.getString(R.string.cancel),
                (DialogClickListener2) null);
        confirmDialog.show();
        return true;
    }

    /**
     * 收藏/取消收藏
     *
     * @param dmItem
     */
    public final void toggleCollect(DmItem dmItem) {
        // Collect state 0 sends "addCollectDM"; any other value sends "cancelCollectDM".
        int stateType = dmItem.getCollectState();
        collectDialog = new LoadingDialog(this);
        collectDialog.show();
        collectDialog
                .setOnDismissListener(new CollectDismissListener(this));

        // Request body is built by string concatenation, for example pdmid 15 gives
        // {"pdmid":"15"}.
        String id = "{\"pdmid\":\"" + dmItem.getPdmid() + "\"}";
        String actionA = stateType == 0 ? "addCollectDM"
                : "cancelCollectDM";
        // The task gets the original state and the item itself, so the result can be applied to
        // that same item.
        collectTask = new CollectTask(this, this,
                FeimaorApplication.getInstance().getOpCodeA(),
                FeimaorApplication.getInstance()
                        .getUtil(),
                stateType, dmItem);
        // The same JSON body is passed as both the second and third parameter.
        collectTask.execute(actionA, id, id, false);
    }

    /**
     * 收藏/取消收藏
     *
     * @param dmItem
     */
    public final void guardCollectToggle(DmItem dmItem) {
        int type = dmItem.getCollectState();
        int nettype = HttpTask.getNetworkType(this);
        // Network type 8 shows a dialog only while the application is in GPRS state; outside that
        // state nothing happens on this path.
        if (nettype == 8) {

            if (FeimaorApplication.getInstance().isGprsState()) {
                // 启动收藏，和取消收藏，判断网络类型
                MessageDialog confirmDialog = new MessageDialog(this);
                confirmDialog.setMessage(this
                        .getString(R.string.gprsNoNetwork));
                confirmDialog.setButton(this.getString(R.string.exit_gprs),
                        new GprsCollectExitListener(
                                this, dmItem));
                confirmDialog.setButton(this.getString(R.string.ok), (DialogClickListener2) null);
                confirmDialog.show();
            }
        } else if (nettype == 7) {
            toggleCollect(dmItem);
        } else {

            // Collect state 1 picks the "offline, cannot cancel" text. Every other value picks
            // the "cannot collect" text.
            if (type == 1) {
                ToastUtil.makeText(this,
                        this.getString(R.string.FMDMCollectActivity_offline_nocancle_collect), Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil
                        .makeText(
                                this,
                                this.getString(R.string.FMDMCollectActivity_offline_nocollect), Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    /**
     * 删除多余的文件
     */
    final void deleteStaleFiles() {
        // Needs the data store for the user id; without it no file is touched.
        if (FeimaorApplication.getInstance().getDataStore() != null) {
            int userId = FeimaorApplication.getInstance().getDataStore().getUserInfo().getUserId();

            // Same per-user directory that startDownload and refreshItemStatus build paths under.
            String path = FeimaorApplication.getInstance().ensureDataSubdir(
                    File.separator + userId)
                    + File.separator + userId;
            File dir = new File(path);
            if (dir.exists()) {
                // listFiles returns null when the path cannot be listed, which is checked just
                // below.
                File[] files = dir.listFiles();

                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String fName = files[i].getName();

                        boolean isContain = false;
                        if (dmData != null) {
                            for (int j = 0; j < dmData.getItems().size(); j++) {
                                String url = ((DmItem) dmData.getItems().get(j))
                                        .getUrl();
                                // begin is one past the last "/", so begin > 0 means a slash
                                // exists and begin < length means a name follows it.
                                int begin = url.lastIndexOf("/") + 1;
                                if ((begin > 0) && (begin < url.length())) {
                                    String name = url.substring(begin);
                                    String name2 = name
                                            + ".part";
                                    // An entry is kept when it is an item's unpacked folder or its
                                    // ".part" file: URL ".../b.zip" keeps "b" and "b.zip.part",
                                    // while a plain "b.zip" is removed. end > 0 also means a URL
                                    // without ".zip" protects no entry.
                                    int end = name.lastIndexOf(".zip");
                                    if ((end > 0) && (end < name.length()) && ((fName.equals(name.substring(0, end)))
                                            || (fName
                                            .equals(name2)))
                                            ) {
                                        isContain = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // With no collection loaded nothing is deleted, so the directory is not
                        // emptied before data arrives.
                        if (dmData != null && !isContain && files[i].exists()) {
                            if (files[i].isDirectory()) {
                                File[] subs = files[i].listFiles();
                                // The children are removed recursively before the entry itself,
                                // since File.delete leaves a directory in place while it still has
                                // entries.
                                for (int j = 0; j < subs.length; j++) {
                                    if (subs[j].exists()) {
                                        deleteTree(subs[j]);
                                    }
                                }
                                files[i].delete();
                            } else if (files[i].isFile()) {
                                files[i].delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes depth first, children before their parent. listFiles gives null for a plain file, so
     * the loop is skipped and the file itself is deleted.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int k = 0; k < children.length; k++) {
                deleteTree(children[k]);
            }
        }
        f.delete();
    }

    /**
     * 刷新条目状态
     */
    final void refreshItemStatus() {
        // Derives each item's status from disk: 2 when the unpacked folder exists and has entries,
        // 3 when only the ".part" file exists, and 0 otherwise, including an existing but empty
        // folder.
        if (FeimaorApplication.getInstance().getDataStore() != null
                && dmData != null) {
            int userId = FeimaorApplication.getInstance().getDataStore().getUserInfo()
                    .getUserId();

            for (int i = 0; i < dmData.getItems().size(); i++) {
                String url = ((DmItem) dmData.getItems().get(i)).getUrl();
                // Items whose URL has no name after the last "/" or no ".zip" keep whatever status
                // they already had.
                int begin = url.lastIndexOf("/") + 1;
                if ((begin > 0) && (begin < url.length())) {
                    String name = url.substring(begin);
                    String name2 = name + ".part";
                    int end = name.lastIndexOf(".zip");
                    if ((end >= 0) && (end < name.length())) {
                        String string = name.substring(0, end);
                        // For ".../b.zip" and user 7 these are the "7/b" folder and the
                        // "7/b.zip.part" file under ensureDataSubdir("/7").
                        File file = new File(FeimaorApplication.getInstance()
                                .ensureDataSubdir(File.separator + userId) + File.separator
                                + userId + File.separator + string);
                        File file2 = new File(FeimaorApplication.getInstance()
                                .ensureDataSubdir(File.separator + userId) + File.separator
                                + userId + File.separator + name2);
                        if (file.exists()) {
                            if (file.listFiles().length > 0)
                                ((DmItem) dmData.getItems().get(i)).setStatus(2);
                            else
                                ((DmItem) dmData.getItems().get(i)).setStatus(0);
                        } else if (file2.exists()) {
                            ((DmItem) dmData.getItems().get(i)).setStatus(3);
                        } else {
                            ((DmItem) dmData.getItems().get(i)).setStatus(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 刷新列表
     */
    final void refreshLists() {
        // dmData must be set before this runs; both lists are cleared and rebuilt from it on each
        // call.
        collectedItems.clear();
        uncollectedItems.clear();

        for (int i = 0; i < dmData.getItems().size(); i++) {
            DmItem item = (DmItem) dmData.getItems().get(i);
            if (item.getCollectState() == 1) {
                collectedItems.add(item);
            } else {
                uncollectedItems.add(item);
            }
        }
        // Only the list about to be shown is reordered; downloaded items move to the front.
        if (collectMode) {
            // 按已下载的优先显示
            List temp = new ArrayList();
            if (FeimaorApplication.getInstance().getDataStore() != null) {
                int userId = FeimaorApplication.getInstance().getDataStore()
                        .getUserInfo().getUserId();

                // Scanning backward fills temp in reverse order, and the loop below moves each
                // temp item to the front in that order. This restores the original order:
                // [A,B,C,D] with B and D downloaded gives temp [D,B], then [D,A,B,C], then
                // [B,D,A,C].
                for (int i = collectedItems.size() - 1; i >= 0; i--) {
                    String url = ((DmItem) collectedItems.get(i)).getUrl();
                    String path = "";
                    int begin = url.lastIndexOf("/");

                    if ((begin >= 0) && (begin < url.length())) {
                        path = url.substring(begin + 1);

                        int end = path.lastIndexOf(".zip");
                        if ((end >= 0) && (end < path.length())) {
                            path = path.substring(0, end);
                        }
                    }

                    // 判断是否已经下载
                    path = FeimaorApplication.getInstance()
                            .ensureDataSubdir(File.separator + userId)
                            + File.separator + userId + File.separator +
                            path;

                    File file = new File(path);
                    // Downloaded means the unpacked folder exists and lists at least one entry,
                    // the same test that gives status 2.
                    if (file.exists() && file.listFiles().length > 0) {
                        temp.add((DmItem) collectedItems.get(i));
                    }
                }
            }

            for (int i = 0; i < temp.size(); i++) {
                collectedItems.remove(temp.get(i));
                collectedItems.add(0, (DmItem) temp.get(i));
            }
        } else {
            // 按已下载的优先显示
            List temp = new ArrayList();
            if (FeimaorApplication.getInstance().getDataStore() != null) {
                int userId = FeimaorApplication.getInstance().getDataStore()
                        .getUserInfo().getUserId();

                for (int i = uncollectedItems.size() - 1; i >= 0; i--) {
                    String url = ((DmItem) uncollectedItems.get(i)).getUrl();
                    String path = "";
                    int begin = url.lastIndexOf("/");

                    if ((begin >= 0) && (begin < url.length())) {
                        path = url.substring(begin + 1);

                        int end = path.lastIndexOf(".zip");
                        if ((end >= 0) && (end < path.length())) {
                            path = path.substring(0, end);
                        }
                    }

                    // 判断是否已经下载
                    path = FeimaorApplication.getInstance()
                            .ensureDataSubdir(File.separator + userId) + File.separator
                            + userId + File.separator + path;

                    File file = new File(path);
                    if (file.exists() && file.listFiles().length > 0) {
                        temp.add((DmItem) uncollectedItems.get(i));
                    }
                }
            }

            for (int i = 0; i < temp.size(); i++) {
                uncollectedItems.remove(temp.get(i));
                uncollectedItems.add(0, (DmItem) temp.get(i));
            }
        }
        LinearLayout pageParent = (LinearLayout) findViewById(R.id.pageControl);
        collectGallery = (CustomGallery) findViewById(R.id.collectList);
        noCollectGallery = (CustomGallery) findViewById(R.id.noCollectList);

        if (collectMode) {
            // Page count is the item count divided by four, rounded up: 9 items give 2 plus 1, so
            // 3 pages; an empty list gives 0 pages.
            int size = collectedItems.size() / 4;
            if (collectedItems.size() % 4 > 0) {
                size = size + 1;
            }

            // The page indicator is recreated from scratch on each call, so earlier pages and
            // selection are discarded.
            pageParent.removeAllViews();
            pageControl = new PageControl(this);
            Drawable d = this.getResources().getDrawable(R.drawable.icon_pagecontrol);
            Drawable d2 = this.getResources().getDrawable(R.drawable.icon_pagecotrol_sel);
            pageControl.setPages(size, d, d2);
            pageParent.addView(pageControl);

            // The hidden list's adapter is released and dropped, so only the visible gallery keeps
            // an adapter between rebuilds.
            if (noCollectAdapter != null) {
                noCollectAdapter.release();
                noCollectAdapter = null;
            }

            collectGallery.setVisibility(View.VISIBLE);
            noCollectGallery.setVisibility(View.GONE);

            collectAdapter = new CollectItemAdapter(this, collectedItems,
                    collectGallery, collectMode);
            collectGallery.setAdapter(collectAdapter);

            // The touch listener has to be set here for onItemClick's quadrant lookup to see where
            // this gallery was touched.
            collectGallery.setOnTouchListener(this);
            collectGallery.setOnItemClickListener(this);
            collectGallery
                    .setOnItemSelectedListener(new CollectedSelectListener(this));
        } else {
            // Same page count for the uncollected list: ceiling of the count over four.
            int size = uncollectedItems.size() / 4;

            if (uncollectedItems.size() % 4 > 0) {
                size = size + 1;
            }

            pageParent.removeAllViews();
            pageControl = new PageControl(this);
            Drawable d = this.getResources().getDrawable(R.drawable.icon_pagecontrol);
            Drawable d2 = this.getResources().getDrawable(R.drawable.icon_pagecotrol_sel);
            pageControl.setPages(size, d, d2);
            pageParent.addView(pageControl);

            // Mirrors the collected branch: the collected adapter is released while this list is
            // shown.
            if (collectAdapter != null) {
                collectAdapter.release();
                collectAdapter = null;
            }

            collectGallery.setVisibility(View.GONE);
            noCollectGallery.setVisibility(View.VISIBLE);

            noCollectAdapter = new CollectItemAdapter(this, uncollectedItems,
                    noCollectGallery, collectMode);
            noCollectGallery.setAdapter(noCollectAdapter);

            noCollectGallery.setOnTouchListener(this);
            noCollectGallery.setOnItemClickListener(this);
            noCollectGallery
                    .setOnItemSelectedListener(new UncollectedSelectListener(this));
        }
    }

    /**
     * 弹出消息对话框
     *
     * @param message
     */
    private void showMessage(String message) {
        // Non-cancelable, so the dialog can only be closed with its OK button, which runs
        // ErrorOkListener2.
        MessageDialog confirmDialog = new MessageDialog(this);
        confirmDialog.setMessage(message);
        confirmDialog.setCancelable(false);
        confirmDialog.setButton(this.getString(R.string.ok),
                new ErrorOkListener2(this));
        confirmDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                handleExit();
                break;
            case R.id.collect:
                // Flips the mode and applies the matching button style, the same two styles
                // onCreate chooses between.
                if (collectMode) {
                    collectMode = false;
                    collectButton.setGravity(Gravity.LEFT);
                    collectButton.setText(this.getString(R.string.nocollected));
                    collectButton.setTextColor(Color.rgb(51, 51, 51));
                    collectButton.setPadding((int) (32 * density), (int)(9 * density), 0, 0);
                    collectButton.setBackgroundResource(R.drawable.switch_collect_on);
                } else {
                    collectMode = true;
                    collectButton.setGravity(Gravity.RIGHT);
                    collectButton.setText(this.getString(R.string.collected));
                    collectButton.setTextColor(Color.rgb(38, 142, 224));
                    collectButton.setPadding(0, (int)(9 * density), (int) (31 * density), 0);
                    collectButton.setBackgroundResource(R.drawable.switch_collect_off);
                }
                // The refresh work is posted to the button's queue, so it runs after this click
                // handler has returned.
                collectButton.post(new ToggleRunnable(this));
                break;
            default:
                break;
        }
    }

    final void handleExit() {
        // Any entry in downloadTasks means a download is in progress, so leaving first needs the
        // user's confirmation through ExitDownloadListener.
        if (downloadTasks.size() > 0) {
            MessageDialog exitDialog = new MessageDialog(this);
            exitDialog
                    .setMessage(this
                            .getString(R.string.FMDMActivity_cancle_total_download));
            exitDialog.setButton(this.getString(R.string.ok),
                    new ExitDownloadListener(this));
            exitDialog.setButton(this.getString(R.string.cancel),
                    (DialogClickListener2) null);
            exitDialog.show();
        } else {
            FeimaorApplication.getInstance()
                    .removeActivity(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sent through handleExit, so running downloads are never
        // left without the prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // touchY is shifted down by 46dp before onItemClick compares it with half the screen
        // height. Returning false lets the gallery handle the touch as usual.
        touchX = event.getX();
        touchY = event.getY();
        touchY += 46 * density;
        return false;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // 每页四个条目，按触摸位置所在的象限确定下标
        int index = 0;
        // Worked example: on an 800x480 screen, a touch recorded as (600, 100) on gallery position
        // 2 is right of 400 and above 240, so index is 2*4+1 = 9.
        if ((touchX <= screenWidth / 2) && (touchY <= screenHeight / 2)) {
            index = position * 4;
        } else if ((touchX > screenWidth / 2) && (touchY <= screenHeight / 2)) {
            index = position * 4 + 1;
        } else if ((touchX <= screenWidth / 2) && (touchY > screenHeight / 2)) {
            index = position * 4 + 2;
        } else if ((touchX > screenWidth / 2) && (touchY > screenHeight / 2)) {
            index = position * 4 + 3;
        }

        // On a last page with fewer than four items, a touch on an empty quadrant gives an index
        // past the end and is ignored.
        if (collectMode) {
            if (index < collectedItems.size()) {
                String url = ((DmItem) collectedItems.get(index)).getUrl();

                // An item with a running download offers a pause, keyed by its URL; otherwise its
                // detail dialog opens.
                if (downloadTasks.containsKey(url)) {
                    String title = ((DmItem) collectedItems.get(index))
                            .getTitle();
                    MessageDialog clearDialog = new MessageDialog(this);
                    clearDialog.setMessage(title
                            + this.getString(R.string.FMDMActivity_pause_download));
                    clearDialog.setButton(this.getString(R.string.yes),
                            new PauseCollectedListener(this, url));
                    clearDialog.setButton(this.getString(R.string.no),
                            (DialogClickListener2) null);
                    clearDialog.show();
                } else {
                    DetailDialog dialog = new DetailDialog(this,
                            (DmItem) collectedItems.get(index),
                            42);
                    dialog.show();
                }
            }
        } else {
            // Same handling for the uncollected list, with its own pause listener.
            if (index < uncollectedItems.size()) {
                String url = ((DmItem) uncollectedItems.get(index)).getUrl();

                if (downloadTasks.containsKey(url)) {
                    String title = ((DmItem) uncollectedItems.get(index))
                            .getTitle();
                    MessageDialog clearDialog = new MessageDialog(this);
                    clearDialog.setMessage(title
                            + this.getString(R.string.FMDMActivity_pause_download));
                    clearDialog.setButton(this.getString(R.string.yes),
                            new PauseUncollectedListener(
                                    this, url));
                    clearDialog.setButton(this.getString(R.string.no),
                            (DialogClickListener2) null);
                    clearDialog.show();
                } else {
                    DetailDialog dialog = new DetailDialog(this,
                            (DmItem) uncollectedItems.get(index),
                            42);
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the background bitmap cached in onCreate, then whichever list adapters are
        // still held.
        FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.dm_bg);

        if (collectAdapter != null) {
            collectAdapter.release();
            collectAdapter = null;
        }

        if (noCollectAdapter != null) {
            noCollectAdapter.release();
            noCollectAdapter = null;
        }
    }

}
