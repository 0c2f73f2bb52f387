/*
 * Shows one shopping plan's items in a pull-style list, with their integer price total, a due-time
 * label, a looping animation while the list is empty and a one-time animated tip. onCreate reads
 * the plan and its index from the launching intent and sets up the full-screen background;
 * onResume then reloads the items from PlanManager and rebinds every view, so the screen is
 * rebuilt each time it returns to the front. updateLoadingGif and showTip decode six bitmap frames
 * each into field arrays, and onDestroy recycles whatever frames are still held. A broadcast
 * receiver is registered in onStart and unregistered in onStop.
 */
package com.albetra.feimaor.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PlanData;
import com.albetra.feimaor.model.PlanDetail;
import com.albetra.feimaor.compare.FMCaptureActivity;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.view.DialogClickListener2;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.RefreshListener;
import com.albetra.feimaor.view.ShoppingDetailListView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FMShoppingPlanDetailActivity extends Activity implements View.OnClickListener,RefreshListener{
    ShoppingDetailListView listView;
    ListView itemListView;
    DetailAdapter adapter;
    List<PlanDetail> details;
    TextView totalView;
    TextView timeView;
    /**
     * Static handler replaced by a new RefreshHandler in every onCreate, so it always refers to
     * the most recently created instance of this screen.
     */
    public static Handler uiHandler;
    /**
     * The screen size and density are read from the application's resources when the field is
     * initialised, so the application instance must exist before this activity is constructed.
     */
    int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
    int screenHeight = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().heightPixels;
    float density = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
    PlanData planData;
    private ImageView gifView;
    private ImageView tipView;
    RelativeLayout tipLayout;
    AlertDialog dialog;
    int planIndex;
    TextView titleView;
    ImageView iconView;
    private AnimationDrawable gifAnimation;
    AnimationDrawable tipAnimation;
    /**
     * Frames are kept in fields rather than only inside the drawable so they can be recycled
     * explicitly when the animation stops or the activity is destroyed.
     */
    private Bitmap[] gifFrames;
    Bitmap[] tipFrames;
    Bitmap bitmap;
    /**
     * Static copy of the current item count, written by updateLoadingGif each time it runs.
     */
    public static int itemCount;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shopping_plan_detail);
        FeimaorApplication.getInstance().addActivity(this);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
        // Forces the root layout to the exact screen size in pixels rather than relying on the
        // layout file.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        mainLayout.setLayoutParams(param);
        BitmapLoader loader = FeimaorApplication.getInstance().getBitmapLoader();
        int sampleSize = FeimaorApplication.getInstance().getSampleSize();
        FeimaorApplication.getInstance().getSampleHeight();
        // The background comes from the shared loader at the application's sample size, and
        // onDestroy evicts it from that loader again.
        Bitmap bg = loader.loadBitmap(R.drawable.plan_bg, sampleSize);
        Drawable bgDrawable = new BitmapDrawable(bg);
        mainLayout.setBackgroundDrawable(bgDrawable);
        Intent intent = getIntent();
        planData = (PlanData) intent.getSerializableExtra("parentData");
        // Position of this plan in PlanManager's plan list, defaulting to 0 when the extra is
        // absent; updateSummary uses it to find the list entry.
        planIndex = intent.getIntExtra("index", 0);
        uiHandler = new RefreshHandler(this);
        gifFrames = new Bitmap[6];
        tipFrames = new Bitmap[6];
    }
    
    /**
     * Toggles the empty-list animation: with no items it builds the animation once and starts it,
     * and with items it hides the view and frees the frames. details and gifView must already be
     * set by onResume before this runs.
     */
    final void updateLoadingGif(){
        
        itemCount = details.size();
        if(details.size() == 0){
            // The animation is built lazily and only once; a later call reuses it unless the
            // non-empty branch has nulled it.
            if(gifAnimation == null){                                                                                          
                gifAnimation = new AnimationDrawable(); 
                for(int i = 0;i < gifFrames.length;i++){                                                                      
                    int id = 0;  
                    if(i == 0){
                        id = R.drawable.plan_gif1;
                    }else if(i == 1){
                        id = R.drawable.plan_gif2;
                    }else if(i == 2){
                        id = R.drawable.plan_gif3;
                    }else if(i == 3){
                        id = R.drawable.plan_gif4;
                    }else if(i == 4){
                        id = R.drawable.plan_gif5;
                    }else if(i == 5){
                        id = R.drawable.plan_gif6;
                    }
                    gifFrames[i] = BitmapUtil.decodeResource(id);                                                   
                    // Each of the six frames is shown for 200 ms, so one full loop takes 1.2
                    // seconds.
                    gifAnimation.addFrame(new BitmapDrawable(gifFrames[i]), 200);  
                    gifAnimation.setOneShot(false);                                                                
                } 
                gifView.setImageDrawable(gifAnimation);  
                // The drawable is read back from the view so the field refers to the instance the
                // view actually draws.
                gifAnimation = (AnimationDrawable) gifView.getDrawable();
            }
            gifView.setVisibility(View.VISIBLE);
            // Checked first so that repeated calls do not restart a loop that is already playing.
            if(gifAnimation.isRunning()==false){
                gifAnimation.start();
            }
        }else{
            gifView.setVisibility(View.GONE);
            // Frames are freed only when the animation was running; if it had already stopped, the
            // bitmaps stay in gifFrames until onDestroy.
            if(gifAnimation != null && gifAnimation.isRunning()){
                gifAnimation.stop();
                for(int i = 0;i < gifFrames.length;i++){
                    if(gifFrames[i] != null && !gifFrames[i].isRecycled()){
                        gifFrames[i].recycle();
                        gifFrames[i] = null;
                    }
                }
                gifAnimation = null;
            }
        }
    }
    
    /**
     * Builds a short summary from at most the first three item names, each preceded by a space,
     * the point string and another space; with items A, B, C, D the loop runs for i = 1, 2, 3 and
     * stops because 3 - 4 is negative.
     */
    final void updateSummary(){
        String summaryText = "";
        for(int i = 1;i <= details.size() && (3 - i) >= 0;i++){
            summaryText += " " + getString(R.string.FMShoppingPlanDetailActivity_point) + " " + 
            details.get(i-1).getName();
        }
        // Guards against planIndex being past the end of the plan list; the list entry gets the
        // raw text while planData gets a copy with newlines replaced by spaces.
        if(PlanManager.getInstance().getPlans().size() > planIndex){
            ((PlanData) PlanManager.getInstance().getPlans().get(planIndex)).setSummary(summaryText);
            planData.setSummary(summaryText.replace("\n", " "));
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and the activity is finished through the application so its own
        // activity bookkeeping is kept in step.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FeimaorApplication.getInstance().finishActivity(this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final void onAddDetail() {
        PlanDetail data = new PlanDetail(0, planData.getId(), "", "", 1+"", "", "", "",0);
        PlanManager.getInstance().addPlan(data);
        adapter.addDetail(data);
        updateLoadingGif();
        int totalValue = 0;
        for(int i = 0;i < details.size();i++){
            // Every item's price must be an integer string, otherwise Integer.parseInt throws
            // NumberFormatException; the total is an int sum with no overflow check.
            totalValue += Integer.parseInt(details.get(i).getPrice());
        }
        totalView.setText(totalValue + "");
        // Called after the list data has changed so the pull list can leave its refreshing state.
        listView.setReadyState();
        Intent intent = new Intent(FMShoppingPlanDetailActivity.this,FMEditPlanDetailActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("planName", planData.getName());
        intent.putExtra("date", planData.getDate());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.back:
            FeimaorApplication.getInstance().finishActivity(this);
            break;
        case R.id.scan:
            Intent intent = new Intent(FMShoppingPlanDetailActivity.this,
                    FMCaptureActivity.class);
            // Passes the plan id along with the scan intent so the capture screen can tie its
            // result to this plan.
            intent.putExtra("from", 35);
            intent.putExtra("id", planData.getId());
            intent.setAction("com.google.zxing.client.android.SCAN");
            startActivity(intent);
            break;
        case R.id.setTime:
            // A plan with no date, or one whose time has already passed, goes straight to the
            // picker; a future date first asks the user to confirm changing it.
            String timeText = planData.getDate();
            if(TextUtils.isEmpty(timeText)){
                showDateTimePicker();
            }else{
                // Stored dates are expected in the form yyyy-MM-dd HH:mm; parsing with a
                // ParsePosition returns null on failure instead of throwing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                ParsePosition pos = new ParsePosition(0);
                Date d = sdf.parse(timeText,pos);
                Date date = new Date(System.currentTimeMillis());
                if(date.after(d)){
                    showDateTimePicker();
                }else{
                    MessageDialog dialog = new MessageDialog(FMShoppingPlanDetailActivity.this);
                    dialog.setMessage(getString(R.string.FMShoppingPlanDetailActivity_setok_tip));
                    dialog.setPositiveButton(getString(R.string.yes),new ConfirmListener(FMShoppingPlanDetailActivity.this));
                    // The negative button has no listener, so choosing it only closes the dialog.
                    dialog.setNegativeButton(getString(R.string.no),(DialogClickListener2) null);
                    dialog.show();
                }
            }
            break;
        case R.id.title:
            Intent intent1 = new Intent(FMShoppingPlanDetailActivity.this,FMEditPlanDetailNameActivity.class);
            intent1.putExtra("planName", planData.getName());
            intent1.putExtra("date", planData.getDate());
            intent1.putExtra("index", planIndex);
            startActivity(intent1);
            break;
        }
    }
    
    /**
     * Shows the animated first-use tip while the plan has items and the tip was not dismissed yet.
     */
    final void showTip(){
        // The tip is considered only when the plan already has items, since it refers to the list
        // content.
        if(details.size() > 0){
            SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
            // A true planDetailFirst flag in the settings preferences hides the tip; while it is
            // false, the tip is shown on every resume.
            if(sp.getBoolean("planDetailFirst", false)){
                tipLayout.setVisibility(View.GONE);
            }else{
                tipLayout.setVisibility(View.VISIBLE);
                if(tipAnimation == null){                                                                                          
                    tipAnimation = new AnimationDrawable(); 
                    for(int i = 0;i < tipFrames.length;i++){                                                                      
                        int id = 0;  
                        if(i == 0){
                            id = R.drawable.plan_detail_tip1;
                        }else if(i == 1){
                            id = R.drawable.plan_detail_tip2;
                        }else if(i == 2){
                            id = R.drawable.plan_detail_tip3;
                        }else if(i == 3){
                            id = R.drawable.plan_detail_tip4;
                        }else if(i == 4){
                            id = R.drawable.plan_detail_tip5;
                        }else if(i == 5){
                            id = R.drawable.plan_detail_tip6;
                        }
                        tipFrames[i] = BitmapUtil.decodeResource(id);                                                   
                        // Tip frames last 400 ms each, twice as long as the empty-list frames.
                        tipAnimation.addFrame(new BitmapDrawable(tipFrames[i]), 400);  
                        tipAnimation.setOneShot(false);                                                                
                    } 
                    tipView.setImageDrawable(tipAnimation);  
                    tipAnimation = (AnimationDrawable) tipView.getDrawable();
                }    
                // The tip animation is started through a runnable posted 10 ms later rather than
                // directly, and touching the overlay is handled by TipTouchListener.
                tipView.postDelayed(new TipStartRunnable(this), 10);
                tipLayout.setOnTouchListener(new TipTouchListener(this));
            }
        }
    }
    
    /**
     * Shows a dialog with a date picker left at its own initial date and a 24-hour time picker set
     * to the current hour and minute in the default time zone; the confirm button hands both
     * pickers to DateTimeConfirmListener.
     */
    final void showDateTimePicker(){
        View view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.date_and_time, null);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.date);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.time);
        timePicker.setIs24HourView(true);
        
        int year = datePicker.getYear();
        // DatePicker months are zero-based, so March comes back as 2 and is shown as 3 in the
        // title; the init call below subtracts the 1 again.
        int month = datePicker.getMonth() + 1;
        int day = datePicker.getDayOfMonth();
        
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);
        datePicker.init(year, month - 1, day, new DatePickerListener(this));
        // The dialog is kept in a field so other code in this class can reach it after it is
        // shown.
        dialog = new AlertDialog.Builder(this).setView(view)
                .setIcon(android.R.drawable.ic_lock_idle_alarm)
                .setTitle(year + this.getString(R.string.year) + month + this.getString(R.string.month) +
                        day + this.getString(R.string.day))
                .setNegativeButton(this.getString(R.string.cancel), null)           
                .setPositiveButton(this.getString(R.string.set),
                        new DateTimeConfirmListener(FMShoppingPlanDetailActivity.this,datePicker,timePicker)).show();
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Items are reloaded from PlanManager on every resume, so edits made in screens opened
        // from here show up on return.
        details = PlanManager.getInstance().getDetails(planData.getId());
        listView = (ShoppingDetailListView) findViewById(R.id.listview);
        Button scan = (Button) findViewById(R.id.scan);
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);
        scan.setOnClickListener(this);
        listView.setRefreshListioner(this);
        itemListView = listView.innerListView;
        totalView = listView.totalTextView;
        int totalValue = 0;
        // The same price sum as in onAddDetail, with the same integer-string requirement on each
        // price.
        for(int i = 0;i < details.size();i++){
            totalValue += Integer.parseInt(details.get(i).getPrice());
        }
        totalView.setText(totalValue + "");
        adapter = new DetailAdapter(FMShoppingPlanDetailActivity.this, details);
        itemListView.setAdapter(adapter);
        itemListView.setOnItemClickListener(new ContentScroller(FMShoppingPlanDetailActivity.this));
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(planData.getName());
        titleView.setOnClickListener(this);
        // The icon is made as wide as the measured title text in pixels and placed 37 dp from the
        // top; at density 2.0 that margin is 74 px.
        int textWidth = (int) titleView.getPaint().measureText(planData.getName());
        RelativeLayout.LayoutParams param  = new RelativeLayout.LayoutParams(textWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, (int)(37 * density), 0, 0);
        iconView.setLayoutParams(param);
        timeView = (TextView) findViewById(R.id.time);
        // The time label shows a set prompt when there is no date, a due text once the time has
        // passed, and otherwise the date reformatted for two lines.
        if(TextUtils.isEmpty(planData.getDate())){
            timeView.setText(Html.fromHtml("<u>"+getString(R.string.FMEditPlanDetailActivity_set)+"</u>"));
        }else{
            String timeText = planData.getDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(timeText,pos);
            Date date = new Date(System.currentTimeMillis());
            if(date.after(d)){
                timeView.setText(Html.fromHtml("<u>"+getString(R.string.FMShoppingPlanDetailActivity_due)+"</u>"));
            }else{
                // Only a full 16-character yyyy-MM-dd HH:mm value is reformatted: characters 5 to
                // 7 and 8 to 10 become MM.dd, a newline follows, then characters 11 to 13 and 14
                // to 16 become HH:mm; any other length leaves an empty underlined label.
                if(timeText.length() == 16){
                    timeText = timeText.substring(5, 7) + "." + timeText.substring(8, 10) + "\n" 
                    + timeText.substring(11, 13) + ":" + timeText.substring(14, 16);
                }else{
                    timeText = "";
                }
                timeView.setText(Html.fromHtml("<u>"+timeText+"</u>"));
            }
        }
        LinearLayout setTime = (LinearLayout) findViewById(R.id.setTime);
        setTime.setOnClickListener(this);
        gifView = (ImageView) findViewById(R.id.gif);
        tipView = (ImageView) findViewById(R.id.tip);
        tipLayout = (RelativeLayout) findViewById(R.id.tipLayout);
        // The empty-list animation is started through a runnable posted 10 ms later rather than
        // inline.
        gifView.postDelayed(new GifStartRunnable(FMShoppingPlanDetailActivity.this), 10);
        // showTip reads details and tipLayout, so it must run after both are assigned above.
        showTip();
        updateSummary();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        FeimaorApplication.getInstance().getBitmapLoader().evict(R.drawable.plan_bg);
        // listView is assigned only in onResume, so this assumes the activity was resumed at least
        // once before being destroyed.
        listView.release();
        PlanManager.getInstance().removePlan(planData);
        for(int i = 0;i < gifFrames.length;i++){
            if(gifFrames[i] != null && !gifFrames[i].isRecycled()){
                gifFrames[i].recycle();
                gifFrames[i] = null;
            }
        }
        for(int i = 0;i < tipFrames.length;i++){
            if(tipFrames[i] != null && !tipFrames[i].isRecycled()){
                tipFrames[i].recycle();
                tipFrames[i] = null;
            }
        }
        gifAnimation = null;
        tipAnimation = null;
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }
    
    /**
     * Created anew in each onStart, so every register call in onStart is matched by exactly one
     * unregister call in onStop.
     */
    private BroadcastReceiver receiver;
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts carrying this exact action string reach ActionReceiver.
        filter.addAction("com.albetra.feimaor");
        receiver = new ActionReceiver(FMShoppingPlanDetailActivity.this);
        this.registerReceiver(receiver, filter);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here balances the registration in onStart; without it the receiver would
        // stay registered after this activity stops.
        this.unregisterReceiver(receiver);
    }
}
