/*
 * Builds a two-page task screen entirely in code: a coloured header with a back button, a money
 * counter and two tabs over a sliding indicator, and a ViewPager whose pages each hold a task
 * list, a percentage counter and a result panel. onCreate builds every view and starts the
 * first-page load through AdLauncher.loadTasks, with the activity itself as the TaskListener, then
 * starts a progress counter. showTaskResult and onTasksLoaded later replace that counter with list
 * rows, or with a failure or empty panel. The second page loads through loadDeepTasks when it is
 * selected while deepLoaded is false, or when onResume finds pending deep tasks. One progressTimer
 * and one progressTimerTask serve both pages, so starting either page's counter cancels the
 * other's.
 */
package com.evberel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Serves as its own page-change, click and task listener. The three header controls route to
 * onClick by view id, and the pager reports to onPageSelected. The first-page load started in
 * onCreate reports back through the TaskListener methods showTaskResult and onTasksLoaded.
 */
public class MkynjoNativeActivity extends Activity implements ViewPager.OnPageChangeListener, android.view.View.OnClickListener, TaskListener {

    public HashMap extras;

    private RelativeLayout rootLayout;
    /**
     * Checked by onTasksLoaded. While false, every list result, whether it has rows or is empty,
     * also copies the stored moneyNumber preference into moneyText.
     */
    public boolean moneyDisplayed = false;
    /**
     * Guard for loadTodayTasks. Once it is true, further calls return at once, so a first-page
     * reload needs this cleared first.
     */
    boolean taskLoaded;
    /**
     * Read by onPageSelected to decide whether to call loadDeepTasks. loadDeepTasks itself sets it
     * back to false before it loads.
     */
    boolean deepLoaded;

    private RelativeLayout headerLayout;
    TextView titleText;
    private RelativeLayout moneyLayout;
    private RelativeLayout itemRoot;
    View highlightView;
    private ImageView backIcon;
    private TextView backText;
    private ImageView moneyIcon;
    TextView moneyText;
    private LinearLayout tabBarLayout;
    private TextView taskSummaryText;
    private TextView deepTaskText;
    private ImageView pointIcon;

    /**
     * Half-screen-wide bar under the tabs. Its layout position stays at the left half, and
     * onPageSelected moves it only through fill-after translate animations.
     */
    private View indicatorView;
    private ViewPager pager;
    /**
     * The two page roots handed to MyPagerAdapter, in pager order. Index 0 is the first page and
     * index 1 the second, which is the numbering onClick and onPageSelected use.
     */
    private ArrayList pages;
    private RelativeLayout pageLayout;
    private RelativeLayout pageLayoutPage2;
    RelativeLayout resultLayoutPage2;
    private RelativeLayout retryLayout;
    private RelativeLayout retryLayoutPage2;

    ProgressBar progressBar;
    TextView percentText;
    ListView listView;
    RelativeLayout footerLayout;

    RelativeLayout usageTipLayout;
    TextView failTitle;
    ImageView failIcon;
    ImageView refreshIcon;
    RelativeLayout resultLayout;
    TextView failMessage;
    /**
     * -1 means nothing needs resetting. Any other value makes onResume recolour highlightView, so
     * highlightView must be non-null whenever this is not -1.
     */
    int selectedPage = -1;

    Handler uiHandler = new MessageHandler(this);

    ProgressBar progressBarPage2;
    TextView percentTextPage2;
    ListView listViewPage2;

    ImageView failIconPage2;

    private TextView loadingText;
    LinearLayout loadingLayout;

    ImageView refreshIconPage2;
    TextView failTitlePage2;
    TextView failMessagePage2;
    /**
     * The single running progress task and its Timer. startProgressTimer replaces both, and
     * stopProgressText completes the task no matter which page it was started for.
     */
    private ProgressTimerTask progressTimerTask;
    private Timer progressTimer;
    /**
     * Created lazily on the first resume, reused on every later resume, and cancelled in
     * onDestroy.
     */
    private Timer startDelayTimer;
    /**
     * One adapter per page. Each is given its own backing list, this activity twice, and a page
     * index of 0 or 1.
     */
    TaskListAdapter adapter;
    TaskListAdapter adapterPage2;

    boolean pendingRefresh;
    boolean tipDismissed;

    /**
     * Backing lists of adapter and adapterPage2. onTasksLoaded appends to items and then notifies
     * adapter so the list redraws.
     */
    List items;
    List itemsPage2;

    /**
     * Treats a width of 480 or less, as returned by DpUtil.getScreenWidth, as a small screen.
     * createItemView uses this to choose smaller text sizes and a narrower badge gap.
     */
    private static boolean isSmallScreen(Activity activity) {
        return DpUtil.getScreenWidth(activity) <= 480;
    }

    /**
     * Resets and starts the percentage counter for one page. A what of 0 means the first page
     * (percentText) and 1 means the second (percentTextPage2). Any other value shows no text but
     * still starts a new task.
     */
    private void startProgressTimer(final int what) {
        if (what == 0) {
            percentText.setText("0%");
            percentText.setVisibility(View.VISIBLE);
        }
        if (what == 1) {
            percentTextPage2.setText("0%");
            percentTextPage2.setVisibility(View.VISIBLE);
        }
        // A fresh Timer and TimerTask are needed on every call, because a cancelled Timer cannot
        // accept new tasks and a TimerTask cannot be scheduled twice. The old pair is cancelled,
        // so only one counter ticks at a time across both pages.
        Timer timer = new Timer();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = timer;
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
        }
        // The new task is given the page index, then its progress, step, count and finished fields
        // are set explicitly before scheduling.
        progressTimerTask = new ProgressTimerTask(this, what);
        progressTimerTask.progress = 0;
        progressTimerTask.step = 3;
        progressTimerTask.finished = false;
        progressTimerTask.count = 0;
        // With a delay of 0 and a period of 50 ms, the first tick runs at once and then about 20
        // times a second. Ticks run on the Timer's own background thread, not on the main thread.
        timer.schedule(progressTimerTask, 0, 50);
    }

    /**
     * Starts a money lookup whose result goes to MoneyCallback. It is called from onCreate, and
     * again from onResume whenever either pending-task list is non-empty.
     */
    private void loadMoneyInfo() {
        AdLauncher.load(this, new MoneyCallback(this));
    }

    /**
     * Loads the second page. It hides the page's spinner and result panel, starts the page-1
     * counter, and hands a DeepTasksCallback to AdLauncher.load.
     */
    final void loadDeepTasks() {
        // The flag is cleared just before it is tested, so the body runs on every call. Each call
        // from onResume or onPageSelected starts a new load and restarts the counter.
        deepLoaded = false;
        if (!deepLoaded) {
            progressBarPage2.setVisibility(View.GONE);
            resultLayoutPage2.setVisibility(View.GONE);
            // Starting this counter also cancels a first-page counter that is still running, since
            // both pages share progressTimer.
            MkynjoNativeActivity.this.startProgressTimer(1);
            AdLauncher.load(this, new DeepTasksCallback(this));
        }
    }

    /**
     * Builds one list row from scratch and returns its outer container, replacing the itemRoot
     * field on each call. The row is 92 dp tall, with a 50 dp image at the left. To its right sit
     * a name line with two badges, an info block below it, a right-aligned number with its unit,
     * and a 1 px bottom divider.
     */
    public final View createItemView(Context context) {
        itemRoot = new RelativeLayout(context);
        // Only the pressed state gets a colour. In every other state the StateListDrawable matches
        // nothing and draws nothing, so the list's white background shows through.
        StateListDrawable rowBackground = new StateListDrawable();
        rowBackground.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(-1316632));
        itemRoot.setBackgroundDrawable(rowBackground);
        RelativeLayout rowLayout = new RelativeLayout(context);
        rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DpUtil.dip2px(context, (float) 92)));
        itemRoot.addView(rowLayout);
        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(DpUtil.dip2px(context, (float) 50), DpUtil.dip2px(context,
                (float) 50));
        layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParam.leftMargin = DpUtil.dip2px(context, (float) 10);
        // The ids in this method are anchors of the RIGHT_OF, BELOW and ALIGN_TOP rules.
        // Renumbering one means updating every rule that names it.
        imageView.setId(625358);
        imageView.setLayoutParams(layoutParam);
        imageView.setAdjustViewBounds(true);
        rowLayout.addView(imageView);
        // Fills the space to the right of the image (625358), leaving a 10 dp gap. The name line,
        // the info block and the number block all hang from this container.
        RelativeLayout imageRightLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParam3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParam3.addRule(RelativeLayout.RIGHT_OF, 625358);
        layoutParam3.leftMargin = DpUtil.dip2px(context, (float) 10);
        imageRightLayout.setLayoutParams(layoutParam3);
        rowLayout.addView(imageRightLayout);
        // The name line gets 11 dp above and below. The info block uses it (625362) as its BELOW
        // anchor, and the number block aligns its top to it.
        RelativeLayout nameLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam2.topMargin = DpUtil.dip2px(context, (float) 11);
        layoutParam2.bottomMargin = DpUtil.dip2px(context, (float) 11);
        nameLayout.setId(625362);
        nameLayout.setLayoutParams(layoutParam2);
        imageRightLayout.addView(nameLayout);
        TextView nameText = new TextView(context);
        layoutParam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam2.addRule(RelativeLayout.CENTER_VERTICAL);
        nameText.setLayoutParams(layoutParam2);
        // Name text is 15 sp on small screens and 19 sp otherwise. A one-argument setTextSize is
        // read in sp.
        if (isSmallScreen(MkynjoNativeActivity.this)) {
            nameText.setTextSize(15);
        } else {
            nameText.setTextSize(19);
        }
        nameText.setId(625359);
        nameText.setTextColor(-13421773);
        nameLayout.addView(nameText);
        // Two fixed 31 x 16 dp badges chain to the right of the name: badge1 after 625359, and
        // badge2 after badge1 (625360). badge2 starts GONE, and once shown it still sits right of
        // badge1 with a 4 dp gap.
        ImageView badge1 = new ImageView(context);
        RelativeLayout.LayoutParams layoutParam4 = new RelativeLayout.LayoutParams(DpUtil.dip2px(MkynjoNativeActivity.this,
                (float) 31),
                DpUtil.dip2px(MkynjoNativeActivity.this, (float) 16));
        layoutParam4.addRule(RelativeLayout.RIGHT_OF, 625359);
        layoutParam4.addRule(RelativeLayout.CENTER_VERTICAL);
        // The gap before badge1 shrinks from 8 dp to 4 dp on small screens, in step with the
        // smaller name text.
        if (isSmallScreen(MkynjoNativeActivity.this)) {
            layoutParam4.leftMargin = DpUtil.dip2px(context, (float) 4);
        } else {
            layoutParam4.leftMargin = DpUtil.dip2px(context, (float) 8);
        }
        badge1.setLayoutParams(layoutParam4);
        badge1.setAdjustViewBounds(true);
        badge1.setId(625360);
        nameLayout.addView(badge1);
        ImageView badge2 = new ImageView(context);
        RelativeLayout.LayoutParams layoutParam5 = new RelativeLayout.LayoutParams(DpUtil.dip2px(MkynjoNativeActivity.this,
                (float) 31),
                DpUtil.dip2px(MkynjoNativeActivity.this, (float) 16));
        layoutParam5.addRule(RelativeLayout.RIGHT_OF, 625360);
        layoutParam5.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParam5.leftMargin = DpUtil.dip2px(context, (float) 4);
        badge2.setLayoutParams(layoutParam5);
        badge2.setAdjustViewBounds(true);
        badge2.setId(625361);
        badge2.setVisibility(View.GONE);
        nameLayout.addView(badge2);
        // Info block below the name line. Category and size text sit side by side inside 625363,
        // with a 10 dp gap between them, and the tips text takes the line below.
        RelativeLayout hasTextLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParam6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam6.addRule(RelativeLayout.BELOW, 625362);
        hasTextLayout.setId(625367);
        hasTextLayout.setLayoutParams(layoutParam6);
        imageRightLayout.addView(hasTextLayout);
        RelativeLayout hasTextLayoutLeftLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParam7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hasTextLayoutLeftLayout.setId(625363);
        hasTextLayoutLeftLayout.setLayoutParams(layoutParam7);
        hasTextLayout.addView(hasTextLayoutLeftLayout);
        TextView categoryText = new TextView(context);
        RelativeLayout.LayoutParams layoutParam7a = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        categoryText.setLayoutParams(layoutParam7a);
        categoryText.setTextSize(12);
        categoryText.setId(625364);
        categoryText.setTextColor(-10066330);
        hasTextLayoutLeftLayout.addView(categoryText);
        TextView sizeText = new TextView(context);
        RelativeLayout.LayoutParams layoutParam7b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam7b.leftMargin = DpUtil.dip2px(context, (float) 10);
        layoutParam7b.addRule(RelativeLayout.RIGHT_OF, 625364);
        sizeText.setLayoutParams(layoutParam7b);
        sizeText.setTextSize(12);
        sizeText.setId(625365);
        sizeText.setTextColor(-10066330);
        hasTextLayoutLeftLayout.addView(sizeText);
        // All three info texts share the 12 sp size and the same grey value, so they read as one
        // secondary block.
        TextView tipsText = new TextView(context);
        RelativeLayout.LayoutParams layoutParam7c = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam7c.addRule(RelativeLayout.BELOW, 625363);
        tipsText.setLayoutParams(layoutParam7c);
        tipsText.setId(625366);
        tipsText.setTextSize(12);
        tipsText.setTextColor(-10066330);
        hasTextLayout.addView(tipsText);
        RelativeLayout hasTextLayoutRightLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParam8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The right-hand block sits at the parent's right edge, its top aligned with the name row
        // (625362).
        layoutParam8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParam8.addRule(RelativeLayout.ALIGN_TOP, 625362);
        layoutParam8.rightMargin = DpUtil.dip2px(context, (float) 10);
        hasTextLayoutRightLayout.setLayoutParams(layoutParam8);
        hasTextLayoutRightLayout.setGravity(Gravity.CENTER);
        imageRightLayout.addView(hasTextLayoutRightLayout);
        // The right-hand block centres its children by its own gravity. The number sits in it, and
        // the unit is placed to the number's right, both centred vertically.
        TextView numberText = new TextView(context);
        RelativeLayout.LayoutParams layoutParam8a = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam8a.addRule(RelativeLayout.CENTER_VERTICAL);
        numberText.setLayoutParams(layoutParam8a);
        // Turning font padding off lets the number's height follow its glyphs, so the large number
        // does not push the block taller than the name row.
        numberText.setIncludeFontPadding(false);
        numberText.setId(625368);
        // The number is 21 sp on small screens and 24 sp otherwise.
        if (isSmallScreen(MkynjoNativeActivity.this)) {
            numberText.setTextSize(21);
        } else {
            numberText.setTextSize(24);
        }
        numberText.setIncludeFontPadding(false);
        numberText.setTextColor(-16736023);
        hasTextLayoutRightLayout.addView(numberText);
        TextView unitText = new TextView(context);
        RelativeLayout.LayoutParams layoutParam8b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam8b.leftMargin = DpUtil.dip2px(MkynjoNativeActivity.this, (float) 4);
        layoutParam8b.addRule(RelativeLayout.RIGHT_OF, 625368);
        layoutParam8b.addRule(RelativeLayout.CENTER_VERTICAL);
        unitText.setLayoutParams(layoutParam8b);
        unitText.setId(625369);
        unitText.setTextSize(12);
        // The 5 dp top padding pushes the 12 sp unit down beside the larger number, because both
        // are centred vertically in the same block.
        unitText.setPadding(0, DpUtil.dip2px(MkynjoNativeActivity.this, (float) 5), 0, 0);
        unitText.setTextColor(-16736023);
        unitText.setVisibility(View.VISIBLE);
        hasTextLayoutRightLayout.addView(unitText);
        View line = new View(context);
        // This is a 1 px divider pinned to the row bottom by ALIGN_PARENT_BOTTOM,
        // standing in for the list divider, which is set to 0 height.
        RelativeLayout.LayoutParams layoutParam9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParam9.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        line.setLayoutParams(layoutParam9);
        line.setBackgroundColor(-1579033);
        rowLayout.addView(line);
        // The caller gets itemRoot, whose only child is rowLayout. All the row content is nested
        // inside that child.
        return itemRoot;
    }

    /**
     * Reloads the first page. It hides the spinner, the result panel and the whole list footer,
     * restarts the page-0 counter, and calls AdLauncher.loadTasks with the argument "1" and a
     * TasksCallback.
     */
    public final void loadTodayTasks() {
        // onResume may call this on many resumes. Only a call made while taskLoaded is false
        // starts a load; later calls do nothing until the flag is cleared.
        if (taskLoaded) {
            return;
        }
        taskLoaded = true;
        progressBar.setVisibility(View.GONE);
        startProgressTimer(0);
        resultLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        // The list itself stays visible, so rows already in items stay on screen behind the
        // counter.
        listView.setVisibility(View.VISIBLE);
        AdLauncher.loadTasks(this, "1", new TasksCallback(this));
        taskLoaded = true;
    }

    /**
     * Ends a page's counter. It hides the percentage text of page what (0 or 1) and calls complete
     * on the current progress task. That task is whichever one was last started, even if it
     * belongs to the other page.
     */
    final void stopProgressText(final int what) {
        if (what == 0) {
            percentText.setVisibility(View.GONE);
        }
        if (what == 1) {
            percentTextPage2.setVisibility(View.GONE);
        }
        // The null check covers a result that arrives before any counter has been started.
        if (progressTimerTask != null) {
            progressTimerTask.complete();
        }
    }

    /**
     * TaskListener failure path for the first page. It replaces the spinner and counter with the
     * result panel, then picks one of two layouts from errorCode.
     */
    @Override
    public final void showTaskResult(String errorCode) {
        progressBar.setVisibility(View.GONE);
        stopProgressText(0);
        resultLayout.setVisibility(View.VISIBLE);
        // Only an errorCode that trims to exactly "1" gets the empty-list layout: the fail image,
        // a title and a come-back-tomorrow message. null, "" and every other value get the
        // tappable refresh image and a network retry message. For example, " 1 " reaches the empty
        // layout and "0" reaches the retry layout.
        if (errorCode == null || !errorCode.trim().equals("1")) {
            failIcon.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.VISIBLE);
            failTitle.setVisibility(View.GONE);
            failMessage.setText("网络不给力,请重试");
        } else {
            failIcon.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.GONE);
            failTitle.setVisibility(View.VISIBLE);
            failTitle.setText("任务汇总列表为空");
            failMessage.setText("当日任务已全部完成,请第二天再来吧");
        }
    }

    /**
     * TaskListener success path for the first page. It appends the received rows to items and
     * refreshes the list, or shows the retry layout if none arrived. advertises must be non-null,
     * since size() is called on it.
     */
    @Override
    public final void onTasksLoaded(List advertises) {
        // The money text changes only when moneyDisplayed is false and the showMoney preference is
        // not "false". An absent moneyNumber preference gives an empty text.
        if (!moneyDisplayed) {
            String moneyNumber = DpUtil.getPrefString(MkynjoNativeActivity.this, "moneyNumber", "");
            if (!PrefUtil.getShowMoney(MkynjoNativeActivity.this).equals("false")) {
                moneyText.setText(moneyNumber);
            }
        }
        // Rows are appended, not replaced, so a second successful load adds its rows after those
        // already shown.
        if (advertises.size() != 0) {
            items.addAll(advertises);
            adapter.notifyDataSetChanged();
        } else {
            failIcon.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.VISIBLE);
            failTitle.setVisibility(View.GONE);
            failMessage.setText("暂时无数据,请重试");
        }
        // Both branches end the same way, hiding the spinner and completing the current counter.
        progressBar.setVisibility(View.GONE);
        stopProgressText(0);
    }

    /**
     * Returns the top edge of the window's visible display frame in pixels. This is the space the
     * status bar takes above the window content.
     */
    public final int getStatusBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * Decodes an image from the app's assets. It returns null if the file cannot be opened or
     * BitmapFactory cannot decode it. The stream is closed in finally on every path, and an
     * IOException from close is ignored. Of the callers in onCreate, only the back icon and the
     * money icon check for null before use.
     */
    public final Bitmap loadAssetBitmap(String fileName) {
        Bitmap bitmap = null;
        InputStream input = null;
        try {
            input = getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(input);
        } catch (final IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Routes header clicks by view id. 625371, the back area, finishes the activity. 625372 and
     * 625373, the two tabs, switch the pager, and the pager then calls onPageSelected. Any other
     * id is ignored.
     */
    @Override
    public void onClick(View currentView) {
        switch (currentView.getId()) {
            case 625371:
                finish();
                break;
            case 625372:
                pager.setCurrentItem(0);
                break;
            case 625373:
                pager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Builds the whole view tree in code, then wires the adapters and listeners and shows the tree
     * with setContentView. Only after that does it start the first-page load and its counter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme comes before setContentView, as a theme must be set before views are shown to
        // take effect.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        headerLayout = new RelativeLayout(this);
        // The 80 dp header holds the 50 dp title bar and the 25 dp tab bar. This leaves 5 dp at
        // its bottom for the indicator.
        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DpUtil.dip2px(this, (float) 80));
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setBackgroundColor(-16736023);
        headerLayout.setId(625355);
        rootLayout.addView(headerLayout);
        RelativeLayout titleBarLayout = new RelativeLayout(this);
        titleBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DpUtil.dip2px(this, (float) 50)));
        titleBarLayout.setId(625353);
        headerLayout.addView(titleBarLayout);
        // Back area. It holds the icon and the label and carries the id 625371, which onClick maps
        // to finish().
        RelativeLayout topLeftLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams topLeftLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topLeftLayoutParams.leftMargin = DpUtil.dip2px(this, (float) 10);
        topLeftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topLeftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        topLeftLayout.setLayoutParams(topLeftLayoutParams);
        topLeftLayout.setId(625371);
        topLeftLayout.setOnClickListener(this);
        titleBarLayout.addView(topLeftLayout);
        backIcon = new ImageView(this);
        RelativeLayout.LayoutParams backIconLayoutParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 13), DpUtil.dip2px(this, (float) 14));
        backIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backIcon.setLayoutParams(backIconLayoutParams);
        backIcon.setId(625350);
        // A missing or undecodable asset leaves the icon empty instead of failing; the money icon
        // uses the same pattern.
        Bitmap backBitmap = loadAssetBitmap("gd_back.png");
        if (backBitmap != null) {
            backIcon.setImageBitmap(backBitmap);
        }
        topLeftLayout.addView(backIcon);
        backText = new TextView(this);
        RelativeLayout.LayoutParams backTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 625350);
        backTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backText.setLayoutParams(backTextLayoutParams);
        backText.setId(625351);
        backText.setText("返回");
        backText.setTextColor(Color.WHITE);
        backText.setTextSize(19);
        topLeftLayout.addView(backText);
        titleText = new TextView(this);
        RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(19);
        titleText.setLayoutParams(titleTextLayoutParams);
        titleBarLayout.addView(titleText);
        moneyLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams moneyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        moneyLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        moneyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        moneyLayoutParams.rightMargin = DpUtil.dip2px(this, (float) 10);
        moneyLayout.setLayoutParams(moneyLayoutParams);
        titleBarLayout.addView(moneyLayout);
        // When the showMoney preference is "false", the money area is INVISIBLE rather than GONE,
        // so it keeps its space in the title bar. Any other value shows it, including one that is
        // not "true".
        if (!PrefUtil.getShowMoney(this).equals("false")) {
            moneyLayout.setVisibility(View.VISIBLE);
        } else {
            moneyLayout.setVisibility(View.INVISIBLE);
        }
        moneyIcon = new ImageView(this);
        RelativeLayout.LayoutParams moneyIconLayoutParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 22), DpUtil.dip2px(this, (float) 20));
        moneyIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        moneyIcon.setLayoutParams(moneyIconLayoutParams);
        moneyIcon.setId(625352);
        Bitmap moneyBitmap = loadAssetBitmap("gd_money.png");
        if (moneyBitmap != null) {
            moneyIcon.setImageBitmap(moneyBitmap);
        }
        moneyLayout.addView(moneyIcon);
        moneyText = new TextView(this);
        RelativeLayout.LayoutParams moneyTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        moneyTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        moneyTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 625352);
        moneyTextLayoutParams.leftMargin = DpUtil.dip2px(this, (float) 5);
        moneyText.setLayoutParams(moneyTextLayoutParams);
        moneyText.setId(625351);
        moneyText.setTextColor(Color.WHITE);
        moneyText.setTextSize(14);
        moneyLayout.addView(moneyText);
        // Runs once moneyText has been created and added to moneyLayout. onResume repeats it
        // whenever pending tasks are found.
        loadMoneyInfo();
        // The tab bar is 25 dp tall, sits below the title bar (625353) and centres its two tabs.
        tabBarLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams tabBarLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                DpUtil.dip2px(this, (float) 25));
        tabBarLayoutParam.addRule(RelativeLayout.BELOW, 625353);
        tabBarLayout.setId(625354);
        tabBarLayout.setGravity(Gravity.CENTER);
        tabBarLayout.setLayoutParams(tabBarLayoutParam);
        headerLayout.addView(tabBarLayout);
        RelativeLayout taskTab = new RelativeLayout(this);
        LinearLayout.LayoutParams taskTabLayoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        taskTabLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Both tabs have weight 1 and wrap their content, so the bar's spare width is split evenly
        // between them.
        taskTabLayoutParams.weight = 1.0f;
        taskTab.setLayoutParams(taskTabLayoutParams);
        // The tab ids 625372 and 625373 are the ones onClick turns into pager indexes 0 and 1.
        taskTab.setId(625372);
        taskTab.setOnClickListener(this);
        tabBarLayout.addView(taskTab);
        taskSummaryText = new TextView(this);
        RelativeLayout.LayoutParams taskSummaryTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        taskSummaryTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        taskSummaryText.setLayoutParams(taskSummaryTextLayoutParams);
        taskSummaryText.setTextSize(13);
        taskSummaryText.setTextColor(Color.WHITE);
        taskSummaryText.getPaint().setFakeBoldText(true);
        taskSummaryText.setText("任务汇总");
        taskTab.addView(taskSummaryText);
        RelativeLayout deepTaskTab = new RelativeLayout(this);
        LinearLayout.LayoutParams deepTaskTabLayoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deepTaskTabLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        deepTaskTabLayoutParams.weight = 1.0f;
        deepTaskTab.setLayoutParams(deepTaskTabLayoutParams);
        deepTaskTab.setId(625373);
        deepTaskTab.setOnClickListener(this);
        tabBarLayout.addView(deepTaskTab);
        deepTaskText = new TextView(this);
        RelativeLayout.LayoutParams deepTaskTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        deepTaskTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        deepTaskText.setLayoutParams(deepTaskTextLayoutParams);
        deepTaskText.setText("深度任务");
        deepTaskText.setId(625370);
        deepTaskText.setTextColor(Color.WHITE);
        deepTaskText.getPaint().setFakeBoldText(true);
        deepTaskText.setTextSize(13);
        deepTaskTab.addView(deepTaskText);
        pointIcon = new ImageView(this);
        RelativeLayout.LayoutParams pointIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pointIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, 625370);
        pointIcon.setLayoutParams(pointIconLayoutParams);
        deepTaskTab.addView(pointIcon);
        pointIcon.setImageBitmap(loadAssetBitmap("gd_point.png"));
        // pointIcon is shown only when the deepTaskPoint preference is exactly "true". The
        // returned value must be non-null, since equals is called on it. Selecting the second
        // page, or a resume, later clears this preference.
        String point = PrefUtil.getDeepTaskPoint(this);
        if (!point.equals("true")) {
            pointIcon.setVisibility(View.GONE);
        }
        // The indicator is exactly half the screen wide, so translating it by halfScreen in
        // onPageSelected moves it from under the left tab to under the right one. It is added to
        // rootLayout, not headerLayout, and it overlaps the header's bottom because its
        // ALIGN_BOTTOM rule names the sibling header.
        indicatorView = new View(this);
        RelativeLayout.LayoutParams indicatorViewLayoutParams = new RelativeLayout.LayoutParams(DpUtil.getScreenWidth(this) / 2,
                DpUtil.dip2px(this, (float) 5));
        // ALIGN_BOTTOM pins the indicator to the bottom edge of the header (625355),
        // inside the 5 dp left below the tab bar.
        indicatorViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 625355);
        indicatorView.setBackgroundColor(-10294259);
        indicatorView.setLayoutParams(indicatorViewLayoutParams);
        indicatorView.setId(625356);
        rootLayout.addView(indicatorView);
        // The pager sits below the header (625355). Its two pages are collected in pages and
        // handed to MyPagerAdapter once both are built.
        pager = new ViewPager(this);
        RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pagerLayoutParams.addRule(RelativeLayout.BELOW, 625355);
        pager.setId(625357);
        pager.setLayoutParams(pagerLayoutParams);
        rootLayout.addView(pager);
        pages = new ArrayList();
        pageLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pageLayout.setLayoutParams(pageLayoutParams);
        pageLayout.setBackgroundColor(-1316632);
        // The first page's list has 10 dp margins on the top, left and right, and it gets a footer
        // before its adapter is set.
        listView = new ListView(this);
        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listViewParams.topMargin = DpUtil.dip2px(this, (float) 10);
        listViewParams.leftMargin = DpUtil.dip2px(this, (float) 10);
        listViewParams.rightMargin = DpUtil.dip2px(this, (float) 10);
        listView.setLayoutParams(listViewParams);
        // Footer holding the loading row and the usage tip bar. It starts GONE, and loadTodayTasks
        // hides it again.
        footerLayout = new RelativeLayout(this);
        footerLayout.setBackgroundColor(-1513240);
        footerLayout.setVisibility(View.GONE);
        // Loading row, 35 dp tall. Its two weight-1 halves put the refresh icon and loading text
        // on the left and the logo on the right, with 20 dp at each outer edge.
        loadingLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DpUtil.dip2px(this,
                (float) 35));
        loadingLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        loadingLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingLayout.setLayoutParams(loadingLayoutParams);
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerLayout.addView(loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        LinearLayout loadingLeftLayout = new LinearLayout(this);
        LinearLayout.LayoutParams loadingLeftLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingLeftLayoutParams.weight = 1;
        loadingLeftLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        loadingLeftLayout.setLayoutParams(loadingLeftLayoutParams);
        loadingLayout.addView(loadingLeftLayout);
        ImageView loadingIcon = new ImageView(this);
        LinearLayout.LayoutParams loadingIconLayoutParams = new LinearLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 14), DpUtil.dip2px(this, (float) 14));
        loadingIconLayoutParams.leftMargin = DpUtil.dip2px(this, (float) 20);
        loadingIcon.setLayoutParams(loadingIconLayoutParams);
        loadingIcon.setImageBitmap(loadAssetBitmap("gd_refresh.png"));
        loadingLeftLayout.addView(loadingIcon);
        loadingText = new TextView(this);
        LinearLayout.LayoutParams loadingTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingTextLayoutParams.leftMargin = DpUtil.dip2px(this, (float) 8);
        loadingText.setLayoutParams(loadingTextLayoutParams);
        loadingText.setTextSize(12);
        loadingText.setTextColor(-6710887);
        loadingText.setText("玩命加载中...");
        loadingLeftLayout.addView(loadingText);
        LinearLayout loadingRightLayout = new LinearLayout(this);
        LinearLayout.LayoutParams loadingRightLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingRightLayoutParams.weight = 1;
        loadingRightLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        loadingRightLayout.setOrientation(LinearLayout.VERTICAL);
        loadingRightLayout.setLayoutParams(loadingRightLayoutParams);
        loadingLayout.addView(loadingRightLayout);
        ImageView loadingLogo = new ImageView(this);
        LinearLayout.LayoutParams loadingLogoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingLogoLayoutParams.gravity = Gravity.RIGHT;
        loadingLogoLayoutParams.rightMargin = DpUtil.dip2px(this, (float) 20);
        loadingLogo.setLayoutParams(loadingLogoLayoutParams);
        loadingLogo.setImageBitmap(loadAssetBitmap("gd_log.png"));
        loadingRightLayout.addView(loadingLogo);
        // Usage tip bar, 30 dp tall at the footer's bottom. It has a logo on the left and a
        // tappable text on the right, handled by UsageTipClickListener, and it starts GONE.
        usageTipLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams usageTipLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                DpUtil.dip2px(this, (float) 30));
        usageTipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        usageTipLayout.setLayoutParams(usageTipLayoutParams);
        usageTipLayout.setVisibility(View.GONE);
        ImageView usageTipLogoIcon = new ImageView(this);
        RelativeLayout.LayoutParams usageTipLogoIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        usageTipLogoIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        usageTipLogoIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        usageTipLogoIconLayoutParams.leftMargin = DpUtil.dip2px(this, (float) 20);
        usageTipLogoIcon.setLayoutParams(usageTipLogoIconLayoutParams);
        usageTipLogoIcon.setImageBitmap(loadAssetBitmap("gd_log.png"));
        usageTipLayout.addView(usageTipLogoIcon);
        TextView usageTipText = new TextView(this);
        RelativeLayout.LayoutParams usageTipTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        usageTipTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        usageTipTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        usageTipTextLayoutParams.rightMargin = DpUtil.dip2px(this, (float) 20);
        usageTipText.setLayoutParams(usageTipTextLayoutParams);
        usageTipText.setTextSize(13);
        usageTipText.setTextColor(-16736023);
        usageTipText.setText("使用说明  >>");
        usageTipText.setOnClickListener(new UsageTipClickListener(this));
        usageTipLayout.addView(usageTipText);
        footerLayout.addView(usageTipLayout);
        // The footer is added before setAdapter is called further down, an order that older
        // Android ListView versions require.
        listView.addFooterView(footerLayout);
        pageLayout.addView(listView);
        listView.setBackgroundColor(Color.WHITE);
        // First-page overlays, each centred over the list: a hidden spinner, the large percentage
        // counter, and the result panel. Later children draw above earlier ones, so the counter
        // and the panel cover the list.
        progressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setVisibility(View.GONE);
        pageLayout.addView(progressBar);
        percentText = new TextView(this);
        percentText.setText("0%");
        percentText.setTextSize(60);
        percentText.setTextColor(-16736023);
        // The 35 dp left padding and 60 dp bottom padding shift the visible digits right of and
        // above the exact centre of the page.
        percentText.setPadding(DpUtil.dip2px(this, (float) 35), 0, 0, DpUtil.dip2px(this, (float) 60));
        RelativeLayout.LayoutParams percentTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        percentTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        percentText.setLayoutParams(percentTextLayoutParams);
        pageLayout.addView(percentText);
        resultLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams resultLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        resultLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        resultLayout.setLayoutParams(resultLayoutParams);
        resultLayout.setVisibility(View.GONE);
        pageLayout.addView(resultLayout);
        // retryLayout (625460) is a 125 x 50 dp slot where failIcon and refreshIcon are stacked in
        // the same place. showTaskResult and onTasksLoaded leave exactly one of them visible.
        retryLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams retryLayoutParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 125), DpUtil.dip2px(this, (float) 50));
        retryLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        retryLayout.setId(625460);
        retryLayout.setLayoutParams(retryLayoutParams);
        resultLayout.addView(retryLayout);
        failIcon = new ImageView(this);
        RelativeLayout.LayoutParams failIconLayoutParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 125), DpUtil.dip2px(this, (float) 50));
        failIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        failIcon.setLayoutParams(failIconLayoutParams);
        failIcon.setImageBitmap(loadAssetBitmap("gd_fail.png"));
        retryLayout.addView(failIcon);
        refreshIcon = new ImageView(this);
        RelativeLayout.LayoutParams refreshIconLayoutParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 125), DpUtil.dip2px(this, (float) 50));
        refreshIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        refreshIcon.setLayoutParams(refreshIconLayoutParams);
        refreshIcon.setVisibility(View.GONE);
        // Taps on refreshIcon go to RefreshClickListener, and RefreshTouchListener receives its
        // raw touch events as well.
        refreshIcon.setOnTouchListener(new RefreshTouchListener(this));
        refreshIcon.setOnClickListener(new RefreshClickListener(this));
        refreshIcon.setImageBitmap(loadAssetBitmap("gd_refresh_normal.png"));
        retryLayout.addView(refreshIcon);
        // Title (625461) under the image slot, then the message under the title, each 10 dp apart
        // and centred horizontally.
        failTitle = new TextView(this);
        RelativeLayout.LayoutParams failTitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        failTitleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        failTitleLayoutParams.addRule(RelativeLayout.BELOW, 625460);
        failTitleLayoutParams.topMargin = DpUtil.dip2px(this, (float) 10);
        failTitle.setLayoutParams(failTitleLayoutParams);
        failTitle.setTextSize(12);
        failTitle.setId(625461);
        failTitle.setTextColor(-16736023);
        resultLayout.addView(failTitle);
        failMessage = new TextView(this);
        RelativeLayout.LayoutParams failMessageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        failMessageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        failMessageLayoutParams.addRule(RelativeLayout.BELOW, 625461);
        failMessageLayoutParams.topMargin = DpUtil.dip2px(this, (float) 10);
        failMessage.setLayoutParams(failMessageLayoutParams);
        failMessage.setTextSize(12);
        failMessage.setTextColor(-16736023);
        resultLayout.addView(failMessage);
        // The first page root goes into pages first, so it becomes pager index 0.
        pages.add(pageLayout);
        // The second page repeats the first page's structure with its own ids, 625463 and 625464.
        // Its list has no footer, and its refresh image reports to RetryClickListener and
        // RetryTouchListener.
        pageLayoutPage2 = new RelativeLayout(this);
        RelativeLayout.LayoutParams pageLayoutPage2LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pageLayoutPage2.setLayoutParams(pageLayoutPage2LayoutParams);
        pageLayoutPage2.setBackgroundColor(-1316632);
        listViewPage2 = new ListView(this);
        RelativeLayout.LayoutParams listViewPage2LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listViewPage2LayoutParams.topMargin = DpUtil.dip2px(this, (float) 10);
        listViewPage2LayoutParams.leftMargin = DpUtil.dip2px(this, (float) 10);
        listViewPage2LayoutParams.rightMargin = DpUtil.dip2px(this, (float) 10);
        listViewPage2.setLayoutParams(listViewPage2LayoutParams);
        listViewPage2.setBackgroundColor(Color.WHITE);
        pageLayoutPage2.addView(listViewPage2);
        progressBarPage2 = new ProgressBar(this);
        RelativeLayout.LayoutParams progressBarPage2LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarPage2LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBarPage2.setLayoutParams(progressBarPage2LayoutParams);
        progressBarPage2.setVisibility(View.GONE);
        pageLayoutPage2.addView(progressBarPage2);
        percentTextPage2 = new TextView(this);
        percentTextPage2.setText("0%");
        percentTextPage2.setTextSize(60);
        percentTextPage2.setTextColor(-16736023);
        percentTextPage2.setPadding(DpUtil.dip2px(this, (float) 35), 0, 0, DpUtil.dip2px(this, (float) 60));
        RelativeLayout.LayoutParams percentTextPage2LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        percentTextPage2LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        percentTextPage2.setLayoutParams(percentTextPage2LayoutParams);
        pageLayoutPage2.addView(percentTextPage2);
        resultLayoutPage2 = new RelativeLayout(this);
        RelativeLayout.LayoutParams resultLayoutPage2LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        resultLayoutPage2LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        resultLayoutPage2.setLayoutParams(resultLayoutPage2LayoutParams);
        resultLayoutPage2.setVisibility(View.GONE);
        resultLayoutPage2.setGravity(Gravity.CENTER);
        pageLayoutPage2.addView(resultLayoutPage2);
        retryLayoutPage2 = new RelativeLayout(this);
        RelativeLayout.LayoutParams retryLayoutPage2LayoutParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 125), DpUtil.dip2px(this, (float) 50));
        retryLayoutPage2LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        retryLayoutPage2.setLayoutParams(retryLayoutPage2LayoutParams);
        retryLayoutPage2.setId(625463);
        resultLayoutPage2.addView(retryLayoutPage2);
        failIconPage2 = new ImageView(this);
        RelativeLayout.LayoutParams failIconPage2LayoutParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 125), DpUtil.dip2px(this, (float) 50));
        failIconPage2LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        failIconPage2.setImageBitmap(loadAssetBitmap("gd_fail.png"));
        failIconPage2.setLayoutParams(failIconPage2LayoutParams);
        retryLayoutPage2.addView(failIconPage2);
        refreshIconPage2 = new ImageView(this);
        RelativeLayout.LayoutParams refreshIconPage2LayoutParams = new RelativeLayout.LayoutParams(DpUtil.dip2px(this,
                (float) 125), DpUtil.dip2px(this, (float) 50));
        refreshIconPage2LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        refreshIconPage2.setImageBitmap(loadAssetBitmap("gd_refresh_normal.png"));
        refreshIconPage2.setLayoutParams(refreshIconPage2LayoutParams);
        refreshIconPage2.setVisibility(View.GONE);
        retryLayoutPage2.addView(refreshIconPage2);
        refreshIconPage2.setOnClickListener(new RetryClickListener(this));
        refreshIconPage2.setOnTouchListener(new RetryTouchListener(this));
        failTitlePage2 = new TextView(this);
        RelativeLayout.LayoutParams failTitlePage2LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        failTitlePage2LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        failTitlePage2LayoutParams.addRule(RelativeLayout.BELOW, 625463);
        failTitlePage2LayoutParams.topMargin = DpUtil.dip2px(this, (float) 10);
        failTitlePage2.setLayoutParams(failTitlePage2LayoutParams);
        failTitlePage2.setTextSize(12);
        failTitlePage2.setId(625464);
        failTitlePage2.setTextColor(-16736023);
        resultLayoutPage2.addView(failTitlePage2);
        failMessagePage2 = new TextView(this);
        RelativeLayout.LayoutParams failMessagePage2LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        failMessagePage2LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        failMessagePage2LayoutParams.addRule(RelativeLayout.BELOW, 625464);
        failMessagePage2LayoutParams.topMargin = DpUtil.dip2px(this, (float) 10);
        failMessagePage2.setLayoutParams(failMessagePage2LayoutParams);
        failMessagePage2.setTextSize(12);
        failMessagePage2.setTextColor(-16736023);
        resultLayoutPage2.addView(failMessagePage2);
        // pages now holds the two roots in pager order, and the adapter is built from that list.
        pages.add(pageLayoutPage2);
        pager.setAdapter(new MyPagerAdapter(pages));
        // Each list is created before the adapter that wraps it, and both adapters are set after
        // the first page's footer was added.
        items = new ArrayList();
        adapter = new TaskListAdapter(this, this.items, this, 0);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        // A transparent cache-colour hint stops the list from filling with a solid colour while
        // scrolling over its white background.
        listView.setCacheColorHint(Color.TRANSPARENT);
        // A plain white selector replaces the list's default highlight. The pressed-state
        // background from createItemView still shows presses on each row.
        listView.setSelector(new ColorDrawable(Color.WHITE));
        // Blocking descendant focus stops a row's children from taking focus, so taps reach the
        // list's OnItemClickListener.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // All four gradient stops are the same opaque white, so the drawable is a solid white
        // rectangle. setCornerRadii takes x and y radius pairs for the four corners in pixels,
        // giving 4 px rounding. It replaces the plain white background set earlier.
        GradientDrawable listBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#ffffffff"),
                Color.parseColor("#ffffffff"), Color.parseColor("#ffffffff"), Color.parseColor("#ffffffff")});
        listBackground.setShape(GradientDrawable.RECTANGLE);
        listBackground.setCornerRadii(new float[] {4, 4, 4, 4, 4, 4, 4, 4});
        listView.setBackgroundDrawable(listBackground);
        itemsPage2 = new ArrayList();
        adapterPage2 = new TaskListAdapter(this, this.itemsPage2, this, 1);
        listViewPage2.setAdapter(adapterPage2);
        listViewPage2.setCacheColorHint(Color.TRANSPARENT);
        listViewPage2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The pager listener is attached before the content view is set, so no page change goes
        // unseen.
        pager.setOnPageChangeListener(this);
        // Every view is attached and almost every listener set before the tree becomes the content
        // view. Only the first list's item and scroll listeners are added just after.
        setContentView(rootLayout);
        listView.setOnItemClickListener(new ItemClickListener(this));
        listView.setOnScrollListener(new ScrollListener(this));
        // The first-page load passes the activity itself as the TaskListener, so its results
        // arrive in showTaskResult and onTasksLoaded. taskLoaded is left false here, so the first
        // loadTodayTasks call from onResume still starts a load.
        AdLauncher.loadTasks(MkynjoNativeActivity.this, "1", MkynjoNativeActivity.this);
        // Starts the page-0 counter, which resets percentText to "0%" and shows it.
        startProgressTimer(0);
    }

    /**
     * Scrolling callbacks required by ViewPager.OnPageChangeListener; the indicator moves only on
     * page selection.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Moves the indicator and, for the second page, clears the point marker and may load deep
     * tasks. Only position 0 has its own branch; every other position is handled as the second
     * page.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                int halfScreen = DpUtil.getScreenWidth(this) / 2;
                // The animation runs between fixed ends, not from the indicator's current
                // position. Page 0 slides from +halfScreen to 0. On a 1080 px wide screen,
                // halfScreen is 540 and the indicator is 540 px wide.
                TranslateAnimation anim = new TranslateAnimation(halfScreen, 0, 0, 0);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(200);
                // fillAfter keeps the indicator drawn at its end position, because its layout
                // position always stays the left half.
                anim.setFillAfter(true);
                indicatorView.setAnimation(anim);
                anim.start();
                break;
            // Any other page slides from 0 to +halfScreen. With the 1080 px example, the indicator
            // ends up covering pixels 540 to 1079, under the right tab.
            default:
                // Visiting the second page stores "false" for deepTaskPoint and hides pointIcon,
                // so the marker stays hidden on the next onCreate.
                PrefUtil.setDeepTaskPoint(this, "false");
                pointIcon.setVisibility(View.GONE);
                halfScreen = DpUtil.getScreenWidth(this) / 2;
                anim = new TranslateAnimation(0, halfScreen, 0, 0);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(200);
                anim.setFillAfter(true);
                indicatorView.setAnimation(anim);
                anim.start();
                // Because loadDeepTasks resets deepLoaded to false, this test passes on each
                // selection of the second page.
                if (!deepLoaded) {
                    loadDeepTasks();
                }
                break;
        }
    }

    /**
     * On every resume, this resets any pending highlight, reloads data for pending tasks, consumes
     * the point preference, and schedules a StartDelayTask.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Resets highlightView to the same colour value used for pressed rows and the page
        // backgrounds.
        if (selectedPage != -1) {
            highlightView.setBackgroundColor(-1316632);
        }
        // When the static pendingTasks list is non-empty, it sends a broadcast whose action is the
        // package name, a dot and ACTION_TASK_UPDATE. It then refreshes the money and asks for a
        // first-page reload, which loadTodayTasks skips while taskLoaded is true.
        if (MkynjoOfferHelpService.pendingTasks.size() > 0) {
            sendBroadcast(new Intent(getPackageName() + "." + IntentActions.ACTION_TASK_UPDATE));
            loadMoneyInfo();
            loadTodayTasks();
        }
        // The deep-task branch mirrors the first one with its own broadcast action, but
        // loadDeepTasks reloads on every call. When both lists are non-empty, loadMoneyInfo runs
        // twice.
        if (MkynjoOfferHelpService.pendingDeepTasks.size() > 0) {
            sendBroadcast(new Intent(getPackageName() + "." + IntentActions.ACTION_DEEP_TASK_UPDATE));
            loadMoneyInfo();
            loadDeepTasks();
        }
        // A "true" point preference is consumed here. It is reset to "false", and pointIcon is
        // shown only if the first page is current, so the marker appears once until the preference
        // is set to "true" again.
        String deepTask = PrefUtil.getDeepTaskPoint(this);
        if (deepTask.equals("true")) {
            PrefUtil.setDeepTaskPoint(this, "false");
            if (pointIcon != null && pager.getCurrentItem() == 0) {
                pointIcon.setVisibility(View.VISIBLE);
            }
        }
        // Fires once, 500 ms after each resume, on a shared Timer thread rather than the main
        // thread.
        if (startDelayTimer == null) {
            startDelayTimer = new Timer();
        }
        startDelayTimer.schedule(new StartDelayTask(this), 500);
    }

    /**
     * Cancels both timers before the superclass call. Timers made with new Timer() run on
     * non-daemon threads, and without this the progress task and the delayed start task would keep
     * running after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (startDelayTimer != null) {
            startDelayTimer.cancel();
        }
        super.onDestroy();
    }

}
