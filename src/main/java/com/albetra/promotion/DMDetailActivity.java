/*
 * Shows one promotion as swipeable pages of images stored on the device. The last path segment of
 * the download URL names a zip file in the application's dm directory, and that name without its
 * extension names the folder the zip is unpacked into. initLayout uses the folder if it holds
 * files, unpacks the zip if only the zip exists, and otherwise downloads the zip. A successful
 * download posts a message that runs initLayout again. Pages and the toolbar seek bar follow each
 * other, and the screen enters full screen one second after opening or after a page change; a tap
 * toggles full screen.
 */
package com.albetra.promotion;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.toolbox.FileDownloader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.StartEntity;
import com.albetra.util.Share;
import com.albetra.view.posterview.PagerView;
import com.albetra.view.posterview.ToolBarRetrievalView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DMDetailActivity extends BaseActionBarActivity {

    /**
     * Location of the zip on the server. It also gives the local file name and, up to its last
     * underscore, the base URL for each page image.
     */
    private String downloadUrl;

    /**
     * Promotion id, placed in the share link and passed to Share.
     */
    private int pdmid;

    private String shopname;

    // 首页图片的链接URL
    private String homePagePicUrl;

    private ToolBarRetrievalView toolBar;

    private RequestQueue mQueue;

    private Handler handler;

    /**
     * For example, a downloadUrl ending in /abc_1.zip gives dmPath/abc_1.zip here, and folderPath
     * becomes dmPath/abc_1.
     */
    private String zipPath;

    private String folderPath;

    private File folderFile;

    private File zipFile;

    private PagerView pager;

    private LinearLayout emptyLayout;
    private RelativeLayout dmLayout;

    /**
     * Separate queue handed to the pager for loading images; mQueue serves only the zip download.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout flags let content draw behind the system bars. The listener shows the toolbar
        // whenever the fullscreen flag is clear, including when the system clears it, and hides
        // the toolbar otherwise.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    toolBar.setVisibility(View.VISIBLE);
                } else {
                    toolBar.setVisibility(View.GONE);
                }
            }
        });

        setContentView(R.layout.activity_dmdetail);
        // Restores the four values from saved state, or reads the extras DMActivity puts in its
        // intent.
        if (savedInstanceState != null) {
            downloadUrl = savedInstanceState.getString("downloadUrl");
            shopname = savedInstanceState.getString("shopname");
            homePagePicUrl = savedInstanceState.getString("homePagePicUrl");
            pdmid = savedInstanceState.getInt("pdmid");
            StartEntity startEntity = (StartEntity) savedInstanceState.getSerializable("startEntity");
            FmTmApplication.getInstance().setStartEntity(startEntity);
        } else {
            downloadUrl = getIntent().getStringExtra("downloadUrl");
            shopname = getIntent().getStringExtra("shopname");
            homePagePicUrl = getIntent().getStringExtra("homePagePicUrl");
            pdmid = getIntent().getIntExtra("pdmid", 0);
        }

        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(shopname));
        mQueue = FMutils.newRequestQueue(this);

        // Requires a non-null downloadUrl. The zip name is everything after its last slash, and
        // folderPath cuts zipPath at its last dot.
        zipPath = FmTmApplication.getInstance().getDmPath() + File.separator
                + downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        folderPath = zipPath.substring(0, zipPath.lastIndexOf("."));

        folderFile = new File(folderPath);
        // Creating the folder here means it always exists before initLayout runs, so initLayout
        // decides by whether the folder holds any files.
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }

        zipFile = new File(zipPath);
        // initHandler must run before any download callback, and initView must run before
        // initLayout, which shows and hides the views that initView finds.
        queue = FMutils.newRequestQueue(this);
        initHandler();
        initView();
        initLayout();

        // A tap cancels the pending automatic full-screen message and then flips the current
        // state.
        pager.setOnTapListener(new PagerView.OnTapListener() {
            @Override
            public void onClick(boolean isClick) {
                fullScreenHandler.removeMessages(0);
                setFullScreen(!isFullScreen());
            }
        });
        // Enters full screen after one second unless a tap cancels this first.
        fullScreenHandler.sendEmptyMessageDelayed(0, 1000);
        hasChenjin = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("downloadUrl", downloadUrl);
        outState.putString("shopname", shopname);
        outState.putString("homePagePicUrl", homePagePicUrl);
        outState.putInt("pdmid", pdmid);
        outState.putSerializable("startEntity", FmTmApplication.getInstance().getStartEntity());
    }

    @Override
    public void changeSkin() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dmdetail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            // The link is built from the promotion id and the user's jiaid, so it requires the
            // start entity and its user info to be set.
            String shareUrl = "http://www.sharehost.example/nsharefm.action" + "?name=d_" + pdmid + "&jiaid="
                    + FmTmApplication.getInstance().getStartEntity().getUserInfo().getJiaid();
            new Share(DMDetailActivity.this, shareUrl, homePagePicUrl, shopname, pdmid + "",
                    17);
        } else if (item.getItemId() == android.R.id.home) {
            exit();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Download failed: shows a toast that depends on network state, then the empty
                    // layout.
                    case 1:
                        if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
                            Toast.makeText(DMDetailActivity.this, getString(R.string.dm_dl_fail), Toast.LENGTH_SHORT)
                                    .show();
                        } else {

                            Toast.makeText(DMDetailActivity.this, getString(R.string.home_offline_mode),
                                    Toast.LENGTH_SHORT).show();
                        }
                        showEmptyLayout();
                        break;
                    // Download finished: initLayout now finds the zip on disk and unpacks it.
                    case 2:
                        initLayout();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initView() {
        emptyLayout = (LinearLayout) findViewById(R.id.llayout_empty);
        dmLayout = (RelativeLayout) findViewById(R.id.rlayout_dm);
        // 可左右滑动的主体
        pager = (PagerView) findViewById(R.id.pager);
        toolBar = (ToolBarRetrievalView) findViewById(R.id.toolbar);
    }

    private void initLayout() {
        // An unpacked folder with at least one file comes first; otherwise a zip on disk is
        // unpacked, and if unzip returns false or throws, the empty layout is shown. A download
        // starts only when neither the files nor the zip exist.
        if (folderFile.exists() && folderFile.isDirectory() && folderFile.listFiles().length > 0) {
            showMainLayout();
        } else if (zipFile.exists()) {
            try {
                if (FmTmApplication.getInstance().unzip(zipPath, folderPath)) {
                    showMainLayout();
                } else {
                    showEmptyLayout();
                }
            } catch (IOException ce) {
                ce.printStackTrace();
                Toast.makeText(DMDetailActivity.this, getString(R.string.unzip_fail), Toast.LENGTH_SHORT).show();
                showEmptyLayout();
            }
        } else {
            downloadDm();
        }
    }

    private void showEmptyLayout() {
        emptyLayout.setVisibility(View.VISIBLE);
        dmLayout.setVisibility(View.GONE);
    }

    private void showMainLayout() {
        emptyLayout.setVisibility(View.GONE);
        dmLayout.setVisibility(View.VISIBLE);
        // Files are sorted before the loop, so page order follows file names.
        if (folderFile.exists() && folderFile.isDirectory() && folderFile.listFiles().length > 0) {
            ArrayList<String> localPaths = new ArrayList<>();
            ArrayList<String> urls = new ArrayList<>();
            // Base URL for the remote copies is downloadUrl up to its last underscore. For
            // example, host/dm/abc_1.zip gives host/dm/abc, and page p1.jpg maps to
            // host/dm/abc/p1.jpg.
            String picPath = downloadUrl.substring(0, downloadUrl.lastIndexOf("_"));
            File picFile;
            File[] files = folderFile.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    // Only names ending in jpg or jpeg become pages. localPaths and urls are filled
                    // together, so their indexes match.
                    if (file.getAbsolutePath().endsWith("jpg") || file.getAbsolutePath().endsWith("jpeg")) {
                        localPaths.add(file.getAbsolutePath());
                        picFile = file;
                        String picName = picFile.getAbsolutePath().substring(
                                picFile.getAbsolutePath().lastIndexOf(File.separator) + 1);
                        String url = picPath + File.separator + picName;
                        urls.add(url);
                    }
                }
            }
            // 图片显示的自定义类
            pager.initialiseData(urls, localPaths, queue);
            // With no jpg or jpeg pages, the seek bar and page listeners stay unset, although the
            // pager still receives the empty lists.
            if (localPaths != null && localPaths.size() > 0) {
                toolBar.setList(localPaths);
                toolBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Jumps only when the drag ends, to the page at the bar's progress.
                        pager.setCurrentItem(seekBar.getProgress());
                    }
                });
                pager.setOnPageChangeListener(new PagerView.OnPagerChangeListener() {
                    @Override
                    public void onChange(int position) {
                        // Keeps the bar on the shown page. Outside full screen, it also restarts
                        // the one-second countdown to full screen.
                        toolBar.setProgress(position);
                        if (!isFullScreen()) {
                            fullScreenHandler.removeMessages(0);
                            fullScreenHandler.sendEmptyMessageDelayed(0, 1000);
                        }
                    }
                });
            }
        }
    }

    /**
     * Downloads the file to zipPath. Success posts what 2 and failure posts what 1, and both are
     * handled on the main thread.
     */
    private void downloadDm() {
        if (!zipFile.exists()) {
            FileDownloader downloader = new FileDownloader(mQueue, 1);
            downloader.add(zipPath, downloadUrl, new Listener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onError(FMutilsError error) {
                    super.onError(error);
                    handler.sendEmptyMessage(1);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.stop();
    }

    /**
     * Any message enters full screen. Messages are sent with what 0, so removeMessages(0) can
     * cancel a pending one.
     */
    private final Handler fullScreenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setFullScreen(true);
        }
    };

    /**
     * 当前是否全屏显示
     */
    private boolean isFullScreen() {
        // True while the fullscreen flag is set on the decor view.
        return (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /**
     * Changes only the fullscreen bit, keeping the layout flags set in onCreate. The visibility
     * listener then shows or hides the toolbar to match.
     */
    private void setFullScreen(boolean fullScreen) {
        View decorView = getWindow().getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        if (fullScreen) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        decorView.setSystemUiVisibility(systemUiVisibility);
    }

}
