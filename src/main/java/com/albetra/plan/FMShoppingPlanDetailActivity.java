/*
 * Shows the items of one shopping plan in a pull-to-refresh list, and lets the user add, edit,
 * mark, delete and scan items and set a reminder time for the plan. The plan and its position in
 * FMShoppingPlanManager's plan list come from the launching Intent or from saved state. The items
 * are reloaded from the database on every onResume. Other screens drive row changes by posting
 * numbered messages to the static mHandler, whose cases change both the in-memory data list and
 * the manager. Each change to the items recomputes the quantity total and the short detail text
 * stored on the parent plan, and onDestroy writes the plan back through updatePlan.
 */
package com.albetra.plan;

import a_vcard.android.text.TextUtils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.compare.FMCaptureActivity;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.FMShoppingPlanEntity;
import com.albetra.view.BlurCircle;
import com.albetra.view.ClearTextView;
import com.albetra.view.CustomDialog;
import com.albetra.view.FMToast;
import com.albetra.view.ShoppingDetailListView;
import com.albetra.view.animation.CircleAnimationUtils;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The two interfaces let one activity handle the scan and time clicks and the list's
 * pull-to-refresh. onRefresh on the list is what adds a new item.
 */
public class FMShoppingPlanDetailActivity extends BaseActionBarActivity implements View.OnClickListener, ShoppingDetailListView.OnRefreshListioner {
    private ListView listview;

    /**
     * Set when the instance is constructed, from the application's display metrics. The root
     * layout uses it as a fixed width, and the row slide animations use it as their distance.
     */
    private int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;

    private int screenHeight = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels;

    private BitmapLoader loader;

    /**
     * Scale factor from dp to px, used for the 37 dp top margin computed for the title.
     */
    private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;

    private BroadcastReceiver receiver;

    private Bitmap bg;

    /**
     * Items of the current plan as loaded by initLayout. Every total and the detail text are
     * computed from this list, and message cases use its indices as list positions.
     */
    private List<FMShoppingPlanDetailEntity> data;

    /**
     * Reassigned in every onCreate and cleared when that instance is destroyed, so it points at
     * the handler of the newest live instance of this screen or is null. Callers must null-check
     * it, as this class does for FMShoppingPlanActivity.mHandler.
     */
    public static Handler mHandler;

    private Handler ownHandler;

    /**
     * Mirrors data.size() each time setGif runs, so other code can read the item count of the last
     * shown plan without holding this activity.
     */
    public static int size = 0;

    private BlurCircle gif, tip;

    /**
     * Both arrays are allocated with six slots in onCreate and are not filled in this class.
     */
    private Bitmap[] gifBitmap, tipBitmap;

    private RelativeLayout tipLayout;

    private AlertDialog dateAndTime;

    private TextView time, totalView;

    private FMShoppingPlanDetailAdapter adapter;

    private ShoppingDetailListView mListView;

    /**
     * Plan being shown. onSaveInstanceState serializes it and onCreate restores it, so a recreated
     * activity keeps the same plan without reading the Intent again.
     */
    private FMShoppingPlanEntity parentData;

    /**
     * Position of this plan in FMShoppingPlanManager.getPlanList(). Renames and timer changes are
     * copied to that entry as well as to parentData.
     */
    private int parentIndex;

    /**
     * Set by onActivityResult when a child returns RESULT_OK and cleared by onResume after it has
     * added and opened a new empty item. It therefore acts as a one-shot flag between those two
     * callbacks.
     */
    private boolean resultOk;

    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_plan_detail);

        // Registering with the application lets it track this screen together with its other
        // activities.
        loader = FmTmApplication.getInstance().getLoader();

        FmTmApplication.getInstance().addActivity(this);

        RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
        // Fixes the root layout to the full screen size in pixels, which the broadcast receiver
        // repeats when it swaps in the background bitmap.
        main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));

        // Saved state takes priority over the Intent so that a recreated activity keeps the plan
        // it had. Without an index the Intent falls back to 0.
        if (savedInstanceState != null) {
            parentData = (FMShoppingPlanEntity) savedInstanceState.getSerializable("parentData");
            parentIndex = savedInstanceState.getInt("index");
        } else {
            Intent intent = getIntent();
            parentData = (FMShoppingPlanEntity) intent.getSerializableExtra("parentData");
            parentIndex = intent.getIntExtra("index", 0);
        }

        // All cases run on the main thread, where they touch views and data. msg.what picks the
        // action: 1 deletes a row, 2 toggles a row's isDelete flag, 3 renames the first visible
        // row, 4 refreshes one row from an entity, 5 drops the first item, 6 renames the plan, 7
        // shows the first-use tip, and 8 and 9 refresh the empty-list indicator.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    /**
                     * 处理删除购物清单的逻辑
                     */
                    case 1:
                        // msg.arg1 is an adapter position. Dividing the row from
                        // getFirstVisiblePosition turns it into a child index of the ListView. For
                        // example, position 7 with the first visible position at 5 is child 2.
                        final int position = msg.arg1;
                        if (position < data.size()) {
                            mListView.play("slide_left");

                            final int paddingTop = listview.getChildAt(position - listview.getFirstVisiblePosition()).getScrollY();
                            // Moves the row left by the full screen width plus 60 px over 400 ms,
                            // so it leaves the screen entirely.
                            TranslateAnimation animation = new TranslateAnimation(0, -screenWidth - 60, paddingTop, paddingTop);
                            animation.setDuration(400);

                            if (listview.getChildAt(position - listview.getFirstVisiblePosition()) != null) {
                                View view = listview.getChildAt(position - listview.getFirstVisiblePosition());
                                if (view != null) {
                                    TranslateAnimation deleteAnimation = new TranslateAnimation(0, -screenWidth - 60, paddingTop, paddingTop);
                                    deleteAnimation.setDuration(400);

                                    RelativeLayout main = (RelativeLayout) view.findViewById(R.id.main);
                                    main.startAnimation(animation);

                                    ImageView delete2 = (ImageView) view.findViewById(R.id.delete2);
                                    main.startAnimation(animation);
                                    delete2.startAnimation(deleteAnimation);

                                    RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.topLayout);
                                    if (topLayout != null) {
                                        // Both branches give the sliding row the same red
                                        // background, whichever child views the row layout
                                        // contains.
                                        main.setBackgroundColor(0xffe84c3d);
                                    }

                                    ClearTextView note = (ClearTextView) view.findViewById(R.id.note);
                                    if (note != null) {
                                        main.setBackgroundColor(0xffe84c3d);
                                    }
                                }
                            }

                            // The item is removed from data, the adapter and the database only
                            // when the slide ends, so the row stays in place while it animates
                            // out.
                            animation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The entity is read before removal because removePlanDetail
                                    // needs it after the list has lost it.
                                    FMShoppingPlanDetailEntity d = data.get(position);
                                    data.remove(position);
                                    adapter.removeData(position);
                                    setGif();

                                    int total = 0;
                                    for (int i = 0; i < data.size(); i++) {
                                        // Quantities are stored as strings and parsed here, so
                                        // every item's number must hold an integer. For example,
                                        // numbers "2", "3" and "1" give a total of 6.
                                        int count = Integer.parseInt(data.get(i).getNumber());

                                        total += count;
                                    }
                                    totalView.setText("" + total);

                                    FMShoppingPlanManager.getInstance().removePlanDetail(d);
                                    // Recomputes the plan's short detail text now that one item is
                                    // gone.
                                    updateDetail();
                                }
                            });
                        }

                        break;

                    case 2:
                        int index = msg.arg1;
                        if (index < data.size()) {
                            View view = listview.getChildAt(index - listview.getFirstVisiblePosition());
                            if (view != null) {
                                final int paddingTop = view.getScrollY();
                                // The toggle slides the row right by half the screen over 300 ms
                                // instead of removing it.
                                TranslateAnimation animation = new TranslateAnimation(0, screenWidth / 2, paddingTop, paddingTop);
                                TranslateAnimation deleteAnimation = new TranslateAnimation(0, screenWidth / 2, paddingTop, paddingTop);
                                animation.setDuration(300);
                                deleteAnimation.setDuration(300);

                                // Flips isDelete between 0 and 1. The same msg.arg1 indexes both
                                // data and the manager's getPlanDetailList(), so this case expects
                                // the two lists to hold the same items in the same order.
                                if (data.get(index).getIsDelete() == 0) {
                                    FMShoppingPlanManager.getInstance().getPlanDetailList().get(msg.arg1).setIsDelete(1);

                                    data.get(msg.arg1).setIsDelete(1);
                                    adapter.setIsDelete(index, 1);
                                    FMShoppingPlanDetailEntity d = data.get(msg.arg1);
                                    // Persists the flipped flag before the visual update, so the
                                    // database matches the new state even if the row view cannot
                                    // be restyled.
                                    FMShoppingPlanManager.getInstance().updatePlanDetail(d);
                                    mListView.play("string_scale1");

                                    RelativeLayout main = (RelativeLayout) view.findViewById(R.id.main);
                                    main.startAnimation(animation);

                                    ImageView delete = (ImageView) view.findViewById(R.id.delete);
                                    main.startAnimation(animation);
                                    delete.startAnimation(deleteAnimation);

                                    RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.topLayout);
                                    if (topLayout != null) {
                                        // A flag of 1 gives the row a green background and turns
                                        // on setDeleteEnable for note, name and number. The else
                                        // branch restores the pale background and turns them off
                                        // again.
                                        main.setBackgroundColor(0xff7fd149);
                                    }

                                    ClearTextView note = (ClearTextView) view.findViewById(R.id.note);
                                    if (note != null) {
                                        note.setDeleteEnable(true);
                                        main.setBackgroundColor(0xff7fd149);
                                    }
                                    ClearTextView name = (ClearTextView) view.findViewById(R.id.name);
                                    if (name != null) {
                                        name.setDeleteEnable(true);
                                    }
                                    ClearTextView number = (ClearTextView) view.findViewById(R.id.number);
                                    if (number != null) {
                                        number.setDeleteEnable(true);
                                    }
                                } else {
                                    FMShoppingPlanManager.getInstance().getPlanDetailList().get(msg.arg1).setIsDelete(0);
                                    data.get(msg.arg1).setIsDelete(0);
                                    adapter.setIsDelete(index, 0);
                                    FMShoppingPlanDetailEntity d = data.get(msg.arg1);
                                    FMShoppingPlanManager.getInstance().updatePlanDetail(d);
                                    mListView.play("incompletion_seq1");

                                    RelativeLayout main = (RelativeLayout) view.findViewById(R.id.main);
                                    main.startAnimation(animation);

                                    ImageView delete = (ImageView) view.findViewById(R.id.delete);
                                    main.startAnimation(animation);
                                    delete.startAnimation(deleteAnimation);

                                    RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.topLayout);
                                    if (topLayout != null) {
                                        main.setBackgroundColor(0xfffbf9e4);
                                    }

                                    ClearTextView note = (ClearTextView) view.findViewById(R.id.note);
                                    if (note != null) {
                                        note.setDeleteEnable(false);
                                        main.setBackgroundColor(0xfffbf9e4);
                                    }
                                    ClearTextView name = (ClearTextView) view.findViewById(R.id.name);
                                    if (name != null) {
                                        name.setDeleteEnable(false);
                                    }
                                    ClearTextView number = (ClearTextView) view.findViewById(R.id.number);
                                    if (number != null) {
                                        number.setDeleteEnable(false);
                                    }
                                }
                            }

                        }
                        break;

                    case 3:
                        // Only the first child of the ListView is updated, which is the top
                        // visible row and not necessarily item 0.
                        String goodsName = (String) msg.obj;
                        View view = listview.getChildAt(0);
                        if (view != null) {
                            ClearTextView name = (ClearTextView) view.findViewById(R.id.name);
                            if (name != null) {
                                name.setText(goodsName);
                            }
                        }
                        break;

                    case 4:
                        int rowIndex = msg.arg1;
                        FMShoppingPlanDetailEntity entity = (FMShoppingPlanDetailEntity) msg.obj;
                        // Only an on-screen row is restyled. If the row is scrolled away, the
                        // adapter will draw it from the entity when it becomes visible.
                        View row = listview.getChildAt(rowIndex - listview.getFirstVisiblePosition());
                        if (row != null) {
                            ClearTextView name = (ClearTextView) row.findViewById(R.id.name);
                            if (name != null) {
                                name.setText(entity.getGoodsName());
                            }

                            ClearTextView note = (ClearTextView) row.findViewById(R.id.note);
                            if (note != null) {
                                // The note line prefers the remark and then the price, and shows
                                // the default note text only when both are empty.
                                if (TextUtils.isEmpty(entity.getRemark())) {
                                    if (TextUtils.isEmpty(entity.getPrice())) {
                                        note.setText(getString(R.string.FMShoppingPlanDetailActivity_note));
                                    } else {
                                        note.setText(getString(R.string.FMShoppingPlanDetailActivity_price) + entity.getPrice());
                                    }
                                } else {
                                    note.setText(getString(R.string.FMShoppingPlanDetailActivity_point) + entity.getRemark());
                                }
                            }

                            TextView number = (TextView) row.findViewById(R.id.number);
                            if (number != null) {
                                number.setText("x" + entity.getNumber());
                            }

                        }

                        // Runs even when the row is off screen, so the detail text and total
                        // always follow the edited entity.
                        updateDetail();

                        int total = 0;
                        for (int i = 0; i < data.size(); i++) {
                            int count = Integer.parseInt(data.get(i).getNumber());

                            total += count;
                        }
                        totalView.setText(total + "");

                        break;

                    case 5:
                        // Removes the first item from the list and the adapter but not from the
                        // database. The caller is expected to have dealt with storage.
                        data.remove(0);
                        adapter.removeData(0);
                        setGif();

                        int remainingTotal = 0;
                        for (int i = 0; i < data.size(); i++) {
                            int count = Integer.parseInt(data.get(i).getNumber());

                            remainingTotal += count;
                        }
                        totalView.setText(remainingTotal + "");
                        adapter.notifyDataSetChanged();

                        break;

                    case 6:
                        String name = (String) msg.obj;
                        // Renames the title, parentData, the manager's plan entry at parentIndex
                        // and, through message 2, the plan list screen when that screen's handler
                        // is alive.
                        title.setText(name);
                        Paint paint = title.getPaint();
                        int textWidth = (int) paint.measureText(name);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, (int) (37 * density), 0, 0);
                        parentData.setPlanName(name);

                        FMShoppingPlanManager.getInstance().getPlanList().get(parentIndex).setPlanName(name);

                        if (FMShoppingPlanActivity.mHandler != null) {
                            Message message = new Message();
                            message.obj = name;
                            message.what = 2;
                            FMShoppingPlanActivity.mHandler.sendMessage(message);
                        }
                        break;

                    case 7:
                        // The tip is offered only when at least one item exists.
                        if (data.size() > 0) {
                            showTip();
                        }
                        break;

                    case 8:
                    case 9:
                        setGif();
                        break;

                    default:
                        break;

                }
                // Passes the message on to Handler's default handling after the switch.
                super.handleMessage(msg);
            }
        };

        // Keeps this instance's own handler, so onDestroy can clear the static field only if no
        // newer instance has replaced it, and can still remove this handler's pending messages.
        ownHandler = mHandler;

        gifBitmap = new Bitmap[6];
        tipBitmap = new Bitmap[6];

        setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.shopping_list)));
    }

    /**
     * Stores the same two keys that onCreate reads back, "parentData" and "index".
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("parentData", parentData);
        outState.putInt("index", parentIndex);
    }

    /**
     * Only the result code matters here. Any RESULT_OK makes the next onResume add and open a new
     * empty item.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            resultOk = true;
        }
    }

    /**
     * Called from every onResume. It reloads the items from the database by plan id and builds a
     * new adapter, so changes made on other screens show up when the user returns.
     */
    private void initLayout() {
        data = FMShoppingPlanManager.getInstance().getDBPlanDetailList(parentData.getId());
        mListView = (ShoppingDetailListView) findViewById(R.id.listview);
        Button scan = (Button) findViewById(R.id.scan);
        scan.setOnClickListener(this);
        mListView.setRefreshListener(this);
        // The custom list widget holds the real ListView and the total label. Handler cases and
        // the total code use these inner views directly.
        listview = mListView.mListView;
        totalView = mListView.totalView;

        int total = 0;

        for (int i = 0; i < data.size(); i++) {
            int count = Integer.parseInt(data.get(i).getNumber());

            total += count;
        }
        totalView.setText(total + "");

        adapter = new FMShoppingPlanDetailAdapter(this, data);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bound skips taps on positions beyond the adapter's items, such as extra rows
                // the list widget may add.
                if (position < adapter.getCount()) {
                    new FMShoppingPlanEditDialog(FMShoppingPlanDetailActivity.this, position, parentData.getPlanName(), data.get(position)).show();
                }
            }
        });

        Resources resources = getResources();

        title = (TextView) findViewById(R.id.title);
        title.setText(parentData.getPlanName());
        title.setOnClickListener(this);

        Paint paint = title.getPaint();
        // A layout width equal to the measured text width is computed here, along with a 37 dp top
        // margin.
        int textWidth = (int) paint.measureText(parentData.getPlanName());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) (37 * density), 0, 0);
        time = (TextView) findViewById(R.id.time);
        // With no date the label invites the user to set one, next to the closed timer icon. With
        // a date it shows either the due text or the upcoming time, next to the open timer icon.
        if (TextUtils.isEmpty(parentData.getDate())) {
            time.setText(Html.fromHtml("<u>" + getString(R.string.FMEditPlanDetailActivity_set) + "</u>"));
            time.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.btn_closetimer), null, null, null);
        } else {
            String dateText = parentData.getDate();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            ParsePosition pos = new ParsePosition(0);
            // Parsing with a ParsePosition returns null instead of throwing when the text does not
            // match the pattern.
            Date planDate = formatter.parse(dateText, pos);
            Date curDate = new Date(System.currentTimeMillis());
            if (curDate.after(planDate)) {
                time.setText(Html.fromHtml("<u>" + getString(R.string.FMShoppingPlanDetailActivity_due) + "</u>"));
            } else {
                String timeStr = "";
                // Only a 16-character text in the yyyy-MM-dd HH:mm form is reformatted. Characters
                // 5–6 and 8–9 become MM.dd and 11–12 and 14–15 become HH:mm, on two lines. Any
                // other length shows an empty underlined label.
                if (dateText.length() == 16) {
                    timeStr = dateText.substring(5, 7) + "." + dateText.substring(8, 10) + "\n" + dateText.substring(11, 13) + ":" + dateText.substring(14, 16);
                }
                time.setText(Html.fromHtml("<u>" + timeStr + "</u>"));
            }

            time.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.btn_opentimer), null, null, null);
        }

        time.setOnClickListener(this);

        gif = (BlurCircle) findViewById(R.id.gif);
        tip = (BlurCircle) findViewById(R.id.tip);
        tipLayout = (RelativeLayout) findViewById(R.id.tipLayout);

        // The indicator is updated after a 10 ms post rather than immediately, so the view has
        // been laid out when its animation starts.
        gif.postDelayed(new Runnable() {
            @Override
            public void run() {
                setGif();
            }
        }, 10);
    }

    private void setGif() {
        // An empty plan shows the animated circle. Any item stops the animation and removes the
        // circle from the layout.
        size = data.size();
        if (data.size() == 0) {
            gif.setVisibility(View.VISIBLE);
            gif.startAnimation(CircleAnimationUtils.makeAnimation(gif, false));
        } else {
            gif.clearAnimation();
            gif.setVisibility(View.GONE);
        }
    }

    private void updateDetail() {
        String detail = "";
        // i runs from 1 and the test 3 - i >= 0 holds only for i up to 3, so at most the first
        // three goods names are joined, each preceded by the point string. Items A, B, C and D
        // give " P A P B P C", where P stands for the point text.
        for (int i = 1; i <= data.size(); i++) {
            if (3 - i >= 0) {
                detail = detail + " " + getString(R.string.FMShoppingPlanDetailActivity_point) + " " + data.get(i - 1).getGoodsName();
            }
        }

        // The size check avoids indexing the manager's plan list when parentIndex is past its end.
        // In that case parentData is not updated either.
        if (FMShoppingPlanManager.getInstance().getPlanList().size() > parentIndex) {
            FMShoppingPlanManager.getInstance().getPlanList().get(parentIndex).setDetail(detail);
            // The copy kept on parentData has newlines replaced by spaces, while the manager's
            // entry receives the text unchanged.
            parentData.setDetail(detail.replace("\n", " "));
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean resDefault;
        switch (keyCode) {
            // Back goes through exit() and consumes the key. Every other key keeps the default
            // behaviour.
            case KeyEvent.KEYCODE_BACK:
                exit();
                resDefault = true;
                break;
            default:
                resDefault = super.onKeyDown(keyCode, event);
        }
        return resDefault;
    }

    @Override
    public void onRefresh() {
        // A new item starts with quantity "1" and empty text fields. It is stored right away and
        // then opened in the editor with request code 0.
        final FMShoppingPlanDetailEntity d = new FMShoppingPlanDetailEntity(0, parentData.getId(), "", "", "1", "", "", "", 0);
        FMShoppingPlanManager.getInstance().insertPlanDetail(d);
        adapter.addData(d);
        setGif();

        int total = 0;
        for (int i = 0; i < data.size(); i++) {
            int count = Integer.parseInt(data.get(i).getNumber());

            total += count;
        }
        totalView.setText(total + "");
        // Ends the pull gesture before the editor starts, so the list is not left in its
        // refreshing state.
        mListView.onRefreshComplete();

        Intent intent = new Intent(this, FMEditPlanDetailActivity.class);
        intent.putExtra("data", d);
        intent.putExtra("planName", parentData.getPlanName());
        intent.putExtra("date", parentData.getDate());
        startActivityForResult(intent, 0);
    }

    @Override
    public void changeSkin() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time:
                String dateText = parentData.getDate();
                // A missing or past date opens the picker directly. A future date first asks for
                // confirmation, because a new time would replace it.
                if (TextUtils.isEmpty(dateText)) {
                    setTimer();
                } else {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    ParsePosition pos = new ParsePosition(0);
                    Date planDate = formatter.parse(dateText, pos);
                    Date curDate = new Date(System.currentTimeMillis());
                    if (curDate.after(planDate)) {
                        setTimer();
                    } else {
                        final CustomDialog dialog = new CustomDialog(this);
                        dialog.setMessage(getString(R.string.FMShoppingPlanDetailActivity_setok_tip));
                        dialog.setLeftButton(getString(R.string.no), null);
                        dialog.setRightButton(getString(R.string.yes), new CustomDialog.OnRightClickListener() {
                            @Override
                            public void onClickListener() {
                                setTimer();
                            }
                        });
                        dialog.show();


                    }
                }
                break;

            case R.id.scan:
                Intent scan = new Intent(this, FMCaptureActivity.class);
                // Passes the plan id so the scan screen can attach its result to this plan.
                scan.putExtra("from", 35);
                scan.putExtra("id", parentData.getId());
                startActivity(scan);
                break;

            default:
                break;
        }
    }

    private void showTip() {
        if (data.size() > 0) {
            // "planDetailFirst" defaults to false, so the tip appears until the user has touched
            // it once, after which it stays hidden.
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            boolean first = settings.getBoolean("planDetailFirst", false);
            if (first) {
                tip.clearAnimation();
                tipLayout.setVisibility(View.GONE);
            } else {
                tipLayout.setVisibility(View.VISIBLE);
                tip.startAnimation(CircleAnimationUtils.makeAnimation(tip, true));

                tipLayout.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (tipLayout != null) {
                            tip.clearAnimation();
                        }
                        tipLayout.setVisibility(View.GONE);

                        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("planDetailFirst", true);
                        editor.commit();
                        // Returning false leaves the touch unconsumed, so views underneath still
                        // receive it.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Builds a date and time dialog preset to today and the current hour and minute. On Set, a
     * time in the past shows a toast and opens a new picker. A future time is saved to parentData,
     * to the database and, if that save succeeds, to the manager's plan entry.
     */
    private void setTimer() {
        View view = LayoutInflater.from(this).inflate(R.layout.date_and_time, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time);
        timePicker.setIs24HourView(true);
        final int year = datePicker.getYear();
        // DatePicker months are zero-based, so 1 is added for the title and subtracted again when
        // the picker is initialised.
        final int monthOfYear = datePicker.getMonth() + 1;
        final int dayOfMonth = datePicker.getDayOfMonth();

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        timePicker.setCurrentHour(currentHour);
        timePicker.setCurrentMinute(currentMinute);

        datePicker.init(year, monthOfYear - 1, dayOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                monthOfYear = monthOfYear + 1;
                // Keeps the dialog title in step with the chosen date. The dialog field is
                // assigned below, before any change can fire.
                dateAndTime.setTitle(year + getString(R.string.year) + monthOfYear + getString(R.string.month) + dayOfMonth + getString(R.string.day));
            }
        });

        dateAndTime = new AlertDialog.Builder(this).setView(view).setIcon(android.R.drawable.ic_lock_idle_alarm).setTitle(year + getString(R.string.year) + monthOfYear + getString(R.string.month) + dayOfMonth + getString(R.string.day))
                .setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.set), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int year = datePicker.getYear();
                        String month = Integer.toString(datePicker.getMonth() + 1);
                        String day = Integer.toString(datePicker.getDayOfMonth());
                        String hour = Integer.toString(timePicker.getCurrentHour());
                        String minute = Integer.toString(timePicker.getCurrentMinute());

                        // Pads to two digits so the text fits the yyyy-MM-dd HH:mm pattern. For
                        // example, month 3 and minute 5 become "03" and "05".
                        if (month.length() < 2) {
                            month = "0" + month;
                        }
                        if (day.length() < 2) {
                            day = "0" + day;
                        }
                        if (hour.length() < 2) {
                            hour = "0" + hour;
                        }
                        if (minute.length() < 2) {
                            minute = "0" + minute;
                        }
                        String date = year + "-" + month + "-" + day + " " + hour + ":" + minute;

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        ParsePosition pos = new ParsePosition(0);
                        Date chosenDate = formatter.parse(date, pos);
                        Date curDate = new Date(System.currentTimeMillis());
                        if (curDate.after(chosenDate)) {
                            FMToast.makeText(FMShoppingPlanDetailActivity.this, getString(R.string.overdue_time), Toast.LENGTH_SHORT).show();
                            setTimer();
                        } else {
                            // The label shows MM.dd HH:mm on one line, while the stored date keeps
                            // the full year form.
                            String timeStr = month + "." + day + " " + hour + ":" + minute;
                            time.setText(Html.fromHtml("<u>" + timeStr + "</u>"));
                            time.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_opentimer), null, null, null);
                            parentData.setDate(date);
                            parentData.setIstimerAvailable(1);
                            // The in-memory plan list changes only when the database update
                            // returns true. parentData keeps the new date either way.
                            if (FMShoppingPlanManager.getInstance().updatePlan(parentData)) {
                                FMShoppingPlanManager.getInstance().getPlanList().get(parentIndex).setDate(date);
                                FMShoppingPlanManager.getInstance().getPlanList().get(parentIndex).setIstimerAvailable(1);
                                FMToast.makeText(FMShoppingPlanDetailActivity.this, getString(R.string.FMShoppingPlanDetailActivity_setok), Toast.LENGTH_SHORT).show();
                            } else {
                                FMToast.makeText(FMShoppingPlanDetailActivity.this, getString(R.string.FMShoppingPlanDetailActivity_option_fail), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLayout reloads data and builds a new adapter, and updateDetail then derives the
        // detail text from those fresh items.
        initLayout();
        updateDetail();

        // A returned RESULT_OK adds a new empty entry and opens it for editing once the list is back at the top
        if (resultOk) {
            final FMShoppingPlanDetailEntity d = new FMShoppingPlanDetailEntity(0, parentData.getId(), "", "", "1", "", "", "", 0);
            FMShoppingPlanManager.getInstance().insertPlanDetail(d);
            adapter.addData(d);
            adapter.notifyDataSetChanged();

            int total = 0;
            for (int i = 0; i < data.size(); i++) {
                int count = Integer.parseInt(data.get(i).getNumber());

                total += count;
            }
            totalView.setText(total + "");

            // onScroll fires once the list reaches the top, which can happen at once if it is
            // already there. It then opens the editor for the new item and removes itself, so the
            // editor opens only once.
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (firstVisibleItem == 0) {
                        Intent intent = new Intent(FMShoppingPlanDetailActivity.this, FMEditPlanDetailActivity.class);
                        intent.putExtra("data", d);
                        intent.putExtra("planName", parentData.getPlanName());
                        intent.putExtra("date", parentData.getDate());
                        startActivityForResult(intent, 0);
                        listview.setOnScrollListener(null);
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
            });
            listview.smoothScrollToPosition(0);
            // Cleared here so the next resume does not add another empty item.
            resultOk = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Compares with ownHandler so that destroying an older instance does not clear the handler
        // of a newer one.
        if (mHandler == ownHandler) {
            mHandler = null;
        }
        // Drops queued messages so none of them touch this activity's views after it is gone.
        ownHandler.removeCallbacksAndMessages(null);
        mListView.onDestroy();

        // Writes the plan, including its current detail text, date and name, back to the database
        // when the screen closes.
        FMShoppingPlanManager.getInstance().updatePlan(parentData);
    }

    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        // The receiver exists only between onStart and onStop. onStop unregisters exactly the
        // receiver created here.
        intentFilter.addAction("com.albetra.feimaor");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast loads the cached background image and applies it only if loading
                // returned a bitmap. Load errors are printed and the current background stays.
                String path = FmTmApplication.getInstance().getCachePath() + File.separator + "background/3.jpg";
                try {
                    bg = loader.loadBitmap(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bg != null) {
                    RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
                    main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
                    main.setBackgroundDrawable(new BitmapDrawable(bg));
                }
            }
        };
        registerReceiver(receiver, intentFilter);
    }

    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar home button leaves through exit(), the same path as the back key.
            case android.R.id.home: {
                exit();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
