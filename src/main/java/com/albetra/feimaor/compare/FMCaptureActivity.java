/*
 * Runs a barcode scanner screen on top of the CaptureActivity base class and routes each decoded
 * code to the next step. onCreate borrows cached bitmaps and reads the launch mode from the "from"
 * extra. onInitializeCamera schedules a repeating timer task, and startCamera, once the camera
 * initializes, starts decoding and lays out the flash and icon controls. onScanResult keeps the
 * text in the barcode field, saves a thumbnail and a history entry, then sends a shopping-list or
 * price request for retail formats, or opens the two-dimension screen or adds a plan detail for
 * other formats, depending on whether from is 35. onResume rebinds every control to onClick, and
 * onDestroy releases the same seven cached bitmaps onCreate took.
 */
package com.albetra.feimaor.compare;

import a_vcard.android.text.TextUtils;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.albetra.common.net.HttpTask;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.HistoryItem;
import com.albetra.feimaor.model.PlanDetail;
import com.albetra.feimaor.model.SessionTask;
import com.albetra.feimaor.my.HistoryManager;
import com.albetra.feimaor.parity.FMComparePriceActivity;
import com.albetra.feimaor.plan.PlanManager;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.util.CacheManager;
import com.albetra.feimaor.view.ImageToast;
import com.albetra.feimaor.view.LoadingDialog;
import com.albetra.feimaor.view.ToastUtil;

import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public class FMCaptureActivity extends CaptureActivity implements View.OnClickListener {
	
	/**
	 * Static, so it refers to whichever instance ran onCreate most recently; each onCreate
	 * replaces it with a CaptureHandler bound to that instance.
	 */
	public static Handler handler;
	/**
	 * Rounded thumbnail of the last decoded image; onScanResult recycles the previous one before
	 * replacing it, and onDestroy recycles the last one.
	 */
	private Bitmap resultBitmap;
	Timer timer;
	ProgressBar progressBar;
	private ImageView soundIcon, quakeIcon;
	private Button lightButton;
	private RelativeLayout settingLayout;
	/**
	 * Text of the last scan, set by onScanResult and read by both query methods and both goTo
	 * methods; the query methods place it inside the request JSON exactly as scanned.
	 */
	String barcode;
	/**
	 * Only read here, in goToComparePrice, which calls toString on it, so it has to be assigned
	 * before that method runs.
	 */
	JSONObject productJson;
	SessionTask dataHolder;
	LoadingDialog priceDialog,shoppingListDialog;
	HttpTask priceTask,shoppingListTask;
	/**
	 * Launch mode from the intent, -1 when the extra is absent; 35 sends scans to the
	 * shopping-list and plan-detail paths, any other value to price lookup and the two-dimension
	 * screen.
	 */
	private int from;
	/**
	 * Read only when from is 35, otherwise left at 0; it becomes the owner id of new plan details
	 * and is forwarded to manual input.
	 */
	int sourceId;
	/**
	 * Read once when the instance is constructed; startCamera uses both values to place the icon
	 * column.
	 */
	float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
	int screenHeight = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().heightPixels;
	private boolean flashOn = false;
	/**
	 * Location snapshot taken at construction; these private fields are not reassigned in this
	 * class, so every request from one instance sends the coordinates known when it was created.
	 */
	private double longitude =FeimaorApplication.getInstance().getLongitude();   //经度
	private double latitude = FeimaorApplication.getInstance().getLatitude();	 //纬度
	/**
	 * Borrowed from the application cache manager in onCreate by drawable id and released by the
	 * same ids in onDestroy; onResume wraps them in new drawables on every resume.
	 */
	private Bitmap settingBgBitmap=null,bottomBgBitmap=null,settingBtnBitmap=null,backBitmap=null,oneDimBitmap=null,twoDimBitmap=null,scanBtnBitmap=null;
	/**
	 * cameraReady turns true only after startCamera succeeds and gates flash handling in onClick
	 * and onPause; while flashSuspended is true, onPause leaves the flash as it is.
	 */
	boolean flashSuspended = false,cameraReady =false;
	
	/**
	 * Borrows seven bitmaps that onDestroy must give back, installs a fresh static handler, and
	 * reads the launch mode; the id extra is read only in mode 35.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressBar = (ProgressBar) findViewById(R.id.loadBar);
		FeimaorApplication.getInstance().addActivity(this);
		settingBgBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.zxing_setting_bg);
		bottomBgBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.zxing_bottom_bg);
		settingBtnBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.zxing_setting_btn);
		backBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.zxing_back);
		oneDimBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.one_dimensional_code);
		twoDimBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.two_dimension_code);
		scanBtnBitmap = FeimaorApplication.getInstance().getCacheManager().getBitmap(R.drawable.zxing_scan);
		handler = new CaptureHandler(this);
		Intent intent = getIntent();
		from = intent.getIntExtra("from", -1);
		if (from==35)
			sourceId = intent.getIntExtra("id",0);
		
	}	
	
	/**
	 * Clears the cache, then either shows the GPRS prompt and sends nothing now, leaving the next
	 * step to its two button listeners, or shows a loading dialog and sends the shopping-list
	 * request. It differs from queryPriceList only in the extra "shoppinglist":1 member and in the
	 * listener and task classes.
	 */
	final void queryShoppingList() {
		CacheManager.getInstance().clear();
		int type = HttpTask.getNetworkType(this);
		boolean generate = true;
		// generate stays true unless this branch runs, so each call produces either the prompt or
		// the request, never both.
		if( type == 8 && FeimaorApplication.getInstance().isGprsState()){
			generate = false;			
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCancelable(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.vertical_gprs_dialog);
			Button exit = (Button) window.findViewById(R.id.exit);
			Button exitGPRS = (Button) window.findViewById(R.id.exitGPRS);
			exit.setOnClickListener(new ShoppingListGprsExitListener(this, dialog));
			exitGPRS.setOnClickListener(new ShoppingListGprsContinueListener(this, dialog, type));
		}
		if(generate){
			shoppingListDialog = new LoadingDialog(this);
			shoppingListDialog.show();
		shoppingListDialog.setOnDismissListener(new ShoppingListDialogDismissListener(this));
		
		String session = FeimaorApplication.getInstance().getUtil().doEncrypt(barcode);
		// Built by concatenation, with barcode quoted and the coordinates written as Java double
		// text; for barcode 6901234567892 at 116.3, 39.9 it gives
		// {"shoppinglist":1,"barcode":"6901234567892","session":S,"longitude":116.3,"latitude":39.9}
		// with S being doEncrypt(barcode) in quotes.
		String strRequest = "{\"shoppinglist\":1,\"barcode\":\"" +barcode+ "\",\"session\":\"" + session + "\",\"longitude\":"+longitude+",\"latitude\":"+latitude+"}";
		shoppingListTask = new ShoppingListRequestTask(this, this,FeimaorApplication.getInstance().getOpCodeA(),FeimaorApplication.getInstance().getUtil());
		shoppingListTask.sendRequest("barcode",strRequest, strRequest, true);
		}
	}
	
	/**
	 * Same flow as queryShoppingList, but with the price listeners and PriceRequestTask, and a
	 * request body without the shoppinglist member.
	 */
	final void queryPriceList() {
		CacheManager.getInstance().clear();
		int type = HttpTask.getNetworkType(this);
		boolean generate = true;
		if( type == 8 && FeimaorApplication.getInstance().isGprsState()){
			generate = false;
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCancelable(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.vertical_gprs_dialog);
			Button exit = (Button) window.findViewById(R.id.exit);
			Button exitGPRS = (Button) window.findViewById(R.id.exitGPRS);
			exit.setOnClickListener(new PriceGprsExitListener(this, dialog));
			exitGPRS.setOnClickListener(new PriceGprsContinueListener(this, dialog, type));
			
		}
		
		if(generate){
			priceDialog = new LoadingDialog(this);
			priceDialog.show();
			priceDialog.setOnDismissListener(new PriceDialogDismissListener(this));
			
			String session = FeimaorApplication.getInstance().getUtil().doEncrypt(barcode);
			String strRequest = "{\"barcode\":\"" +barcode+ "\",\"session\":\"" + session + "\",\"longitude\":"+longitude+",\"latitude\":"+latitude+"}";// 调用网络API方法,查询价格
			priceTask = new PriceRequestTask(this, this,FeimaorApplication.getInstance().getOpCodeA(),FeimaorApplication.getInstance().getUtil());
			priceTask.sendRequest("barcode",strRequest, strRequest, true);
		}
	}
	
	/**
	 * Opens the no-price screen, passing only the current barcode.
	 */
	void goToNoGoodsPrice() {
		Intent intent = new Intent(this, FMNoGoodsPriceActivity.class);
		intent.putExtra("barcode", barcode);
		startActivity(intent);
	}
	
	/**
	 * Passes the product JSON text, the barcode and from=23 to the compare screen; productJson
	 * must be non-null at this point.
	 */
	void goToComparePrice() {
		Intent intent = new Intent(this, FMComparePriceActivity.class);
		intent.putExtra("data", productJson.toString());
		intent.putExtra("barcode", barcode);
		intent.putExtra("from", 23);
		startActivity(intent);
	}
	
	/**
	 * setCancelable(false) stops back or an outside touch from closing the dialog, leaving the OK
	 * button with NetworkErrorOkListener as its only wired control.
	 */
	void showNetworkError() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.vertical_network_dialog);
		((ImageView) window.findViewById(R.id.msg)).setImageResource(R.drawable.network_connectionerr);
		((Button) window.findViewById(R.id.ok)).setOnClickListener(new NetworkErrorOkListener(this, dialog));
	}
	
	/**
	 * attachToRoot is false, so the inflated overlay is returned for the caller to add to
	 * container.
	 */
	@Override
    protected View onCreateOverlayView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_sora, container, false);
    }

    /**
     * The null check on timer makes repeated calls schedule a single CameraInitTask, which first
     * runs after 500 ms and then every 500 ms.
     */
    @Override
    protected void onInitializeCamera() {
		if(timer==null){
			timer = new Timer();
			CameraInitTask task = new CameraInitTask(this);
			timer.schedule(task, 500, 500);
		}
	}

    /**
     * On success it hides the spinner, starts decoding, sets cameraReady, then configures the
     * flash row and the icon column, skipping each one whose view is missing; on failure it shows
     * a camera error dialog that cannot be cancelled.
     */
    void startCamera() {
    	if (initializeCamera()) {
    		progressBar.setVisibility(View.GONE);
    		startDecoding();
    		cameraReady = true;
    		LinearLayout lightLayout = (LinearLayout) findViewById(R.id.lightLayout);
    		if (lightLayout != null) {
    			List<String> flashModes = getSupportedFlashModes();
    			if (flashModes != null) {
    				lightLayout.setVisibility(View.VISIBLE);
    				// The first supported mode is saved as the default only when nothing is stored
    				// yet, so an existing value survives later starts; onClick reads this key when
    				// turning the flash on.
    				SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
    				if (TextUtils.isEmpty(prefs.getString("flashlightMode", "")) && flashModes.size() > 0) {
    					String mode = flashModes.get(0);
    					if (!TextUtils.isEmpty(mode)) {
    						SharedPreferences.Editor editor = prefs.edit();
    						editor.putString("flashlightMode", mode);
    						editor.commit();
    					}
    				}
    			} else {
    				// The text "null" is not empty, so once stored, the default-saving branch
    				// above leaves it in place on later starts; the flash row is then hidden.
    				SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
    				editor.putString("flashlightMode", "null");
    				editor.commit();
    				lightLayout.setVisibility(View.GONE);
    			}
    		}
    		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
    		if (imageLayout != null) {
    			CameraManager cameraManager = getCameraManager();
    			if (cameraManager != null) {
    				Rect framingRect = cameraManager.getFramingRect();
    				if (framingRect != null) {
    					int width = framingRect.width();
    					imageLayout.setVisibility(View.VISIBLE);
    					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
    					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    					// position the icon column to the right of the framing rectangle
    					int rectEnd = screenHeight / 2 + width / 2;
    					// The margin is rectEnd plus half of what is left of the half-screen gap
    					// after subtracting 47 dp and 50 dp, with screenHeight used as the width
    					// of the screen. For screenHeight 800, width 400 and density 1.5: rectEnd
    					// is 600, the gap is 400-200-70-75=55, integer halving gives 27, and the
    					// margin is 627.
    					params.setMargins((screenHeight / 2 - width / 2 - (int) (47.0F * density)
    							- (int) (50.0F * density)) / 2 + rectEnd, 0, 0, 0);
    					imageLayout.setLayoutParams(params);
    				}
    			}
    		}
    	} else {
    		// The spinner is hidden in both branches, so a failed start does not leave it showing
    		// behind the dialog.
    		progressBar.setVisibility(View.GONE);
    		final AlertDialog dialog = new AlertDialog.Builder(this).create();
    		dialog.setCancelable(false);
    		dialog.show();
    		Window window = dialog.getWindow();
    		window.setContentView(R.layout.vertical_network_dialog);
    		((ImageView) window.findViewById(R.id.msg)).setImageResource(R.drawable.camera_init_fail);
    		((Button) window.findViewById(R.id.ok)).setOnClickListener(new CameraFailOkListener(this));
    	}
    }

    /**
     * Returns true only when the result intent carries a non-empty format. The bitmap parameter
     * shadows the barcode field, so the scanned text is stored through this.barcode.
     */
    @Override
    protected boolean onScanResult(Intent resultIntent, Bitmap barcode) {
    	// The old thumbnail is recycled before the new one is created, so at most one is held at a
    	// time.
    	if(resultBitmap!=null && !resultBitmap.isRecycled()){
    		resultBitmap.recycle();
    		resultBitmap = null;
    	}
    	if (barcode!=null) {
    		resultBitmap = Bitmap.createBitmap(barcode);
    	}    	
    	
    	boolean flag = false;
    	String qcType = resultIntent.getStringExtra("SCAN_RESULT_FORMAT");
    	if(!TextUtils.isEmpty(qcType)) {
    		this.barcode = resultIntent.getStringExtra("SCAN_RESULT");
    		boolean flagTwoDimensional = false;
    		
    		HistoryManager historyManager = new HistoryManager();
    		// The MD5 of the text names the saved thumbnail; with no image the id is cleared, so
    		// the history item points to no picture.
    		String id = FeimaorApplication.getInstance().getUtil().getMD5Str(this.barcode);
    		if(resultBitmap!=null){
    			resultBitmap = BitmapUtil.scaleBitmap(resultBitmap);
    			resultBitmap = BitmapUtil.toRoundCorner(resultBitmap, 6);
    			historyManager.saveImage(id, resultBitmap,false);
    		} else {
    			id = "";
    		}
    		String curDate = HistoryManager.getCurrentDate();
    		// Only EAN_13, EAN_8 and UPC_E take the product path, with history type 0; every other
    		// format, UPC_A and QR_CODE included, takes the else branch.
    		if(qcType.equals("EAN_13") || qcType.equals("EAN_8") || qcType.equals("UPC_E")) {
    			historyManager.addHistory(new HistoryItem(0, this.barcode, "", "", id, curDate, -1,"","","",""));
    			
    			if(this.from==35) queryShoppingList();
    			else queryPriceList();
    			flagTwoDimensional = false;
    		} else {
    			if(this.from!=35){
    				historyManager.addHistory(new HistoryItem(-1, this.barcode, "", "", id, curDate, -1,"","","",""));
    				flagTwoDimensional = true;
    			} else {
    				// In mode 35 a non-retail code becomes a plan detail under sourceId, with
    				// newlines replaced by spaces; a failed save triggers refresh, then a toast is
    				// shown and removeActivity is called for this activity.
    				PlanDetail planDetail = new PlanDetail(0,sourceId,this.barcode.replace("\n", " "),"","1","","","",0);
    				PlanManager.getInstance().addDetail(planDetail);
    				boolean f = PlanManager.getInstance().saveDetail(planDetail);
    				if (!f)PlanManager.getInstance().refresh();
    				ToastUtil.makeText(this, getString(R.string.FMCaptureActivity_add_detail), Toast.LENGTH_SHORT).show();
    				FeimaorApplication.getInstance().removeActivity(this);
    				flagTwoDimensional = false;
    			}
    		}
    		
    		//此处进入二维码功能
    		if(flagTwoDimensional && this.from!=35) {
    			// from=23 here is the same value that goToComparePrice passes.
    			Intent i = new Intent(this, FMTwoDimensionCodeActivity.class);
    			i.putExtra("text", this.barcode);i.putExtra("curDate", curDate);
    			i.putExtra("from", 23);
    			startActivity(i);
    		}
    		flag = true;
    	}
    	return flag;
    }
    
    /**
     * Turns a lit flash off and resets the button before the base pause, so that on return flashOn
     * is false and matches the icon.
     */
    @Override
    protected void onPause() {
    	if(cameraReady && !flashSuspended){
    		if (this.getSupportedFlashModes() != null && flashOn){
    			flashOn = false;
				this.setFlashMode("off");
				this.lightButton.setBackgroundResource(R.drawable.zxing_light);
    		}
    	}
    	
    	super.onPause();
    }

    /**
     * Dispatches by view id for the controls onResume registers; unknown ids do nothing.
     */
    public void onClick(View v) {
    	Intent intent;
        switch(v.getId()) {
        // Manual entry receives the same from and id, so its result follows the same mode as a
        // camera scan.
        case R.id.input:
        	intent = new Intent(this, FMInputBarcodeActivity.class);
        	intent.putExtra("from", this.from);
        	intent.putExtra("id", sourceId);
        	startActivity(intent);
        	break;
        case R.id.pic:
        	intent = new Intent(this, FMChoicePhotoActivity.class);
        	startActivity(intent);
        	break;
        case R.id.setting:
        	// The tag, not the view's visibility, records whether the panel is open; onResume sets
        	// it to "gone", so this relies on onResume having run.
        	if (((String) settingLayout.getTag()).equals("gone")){
        		settingLayout.setTag("visible");
        		settingLayout.setVisibility(View.VISIBLE);
        	}
        	else{
        		settingLayout.setTag("gone");
        		settingLayout.setVisibility(View.GONE);
        	}
        	break;
        case R.id.light:
        	// Ignored until startCamera has succeeded. Turning off needs the device to list "off";
        	// turning on uses the saved mode, defaulting to "torch", and shows an image toast when
        	// the device lacks that mode.
        	if(cameraReady) {
	        	List<String> flashModes = this.getSupportedFlashModes();
	        	if (flashModes != null) {
	        		if(flashOn) {
	        			if (flashModes.contains("off")) {
	        				flashOn = false;
	        				this.setFlashMode("off");
	        				this.lightButton.setBackgroundResource(R.drawable.zxing_light);
	        			}
	        		} else {
		        		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		        		String expectedMode = prefs.getString("flashlightMode", "torch");
		        		if(flashModes.contains(expectedMode)) {
		        			flashOn = true;
		        			this.setFlashMode(expectedMode);
		    				this.lightButton.setBackgroundResource(R.drawable.zxing_light_sel);
		        		} else {
		        			ImageToast.make(this, R.drawable.not_open_flashlight).show();
		        		}
	        		}
	        	}
        	}
        	break;
        case R.id.cancel_button:
        	FeimaorApplication.getInstance().removeActivity(this);
        	break;
        case R.id.scanSoundIcon:
        	// Flips the application-wide flag, swaps the icon, then passes the new value to the
        	// base scanner; the vibration case below follows the same pattern.
        	if (FeimaorApplication.getInstance().isScanSoundState()){
        		FeimaorApplication.getInstance().setScanSoundState(false);
        		soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.zxing_switch_off));
        	}
        	else{
        		FeimaorApplication.getInstance().setScanSoundState(true);
        		soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.zxing_switch_on));
        	}
        	setBeepEnabled(FeimaorApplication.getInstance().isScanSoundState());
        	break;
        case R.id.scanQuakeIcon:
        	if (FeimaorApplication.getInstance().isScanQuakeState()){
        		FeimaorApplication.getInstance().setScanQuakeState(false);
        		quakeIcon.setImageDrawable(getResources().getDrawable(R.drawable.zxing_switch_off));
        	}
        	else{
        		FeimaorApplication.getInstance().setScanQuakeState(true);
        		quakeIcon.setImageDrawable(getResources().getDrawable(R.drawable.zxing_switch_on));
        	}
        	setVibrationEnabled(FeimaorApplication.getInstance().isScanQuakeState());
        	break;
        default:
        	break;
        }
    }
    
	/**
	 * Runs on every resume: it rebinds icons and listeners, resets the settings tag to "gone", and
	 * reapplies the global sound and vibration flags so that changes made on other screens take
	 * effect.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((ImageView) this.findViewById(R.id.oneIcon)).setBackgroundDrawable(new BitmapDrawable(oneDimBitmap)); // 设置图标样式
		((ImageView) this.findViewById(R.id.twoIcon)).setBackgroundDrawable(new BitmapDrawable(twoDimBitmap)); // 设置图标样式
		final Button cancelButton = (Button) this.findViewById(R.id.cancel_button);
		cancelButton.setBackgroundDrawable(new BitmapDrawable(backBitmap)); // 设置图标样式
		final Button settingButton = (Button)this.findViewById(R.id.setting);
		final Button picButton = (Button)this.findViewById(R.id.pic);
		picButton.setBackgroundDrawable(new BitmapDrawable(scanBtnBitmap));
		settingButton.setBackgroundDrawable(new BitmapDrawable(settingBtnBitmap)); // 设置按钮样式
		final RelativeLayout input = (RelativeLayout) this.findViewById(R.id.input);	

		((LinearLayout)this.findViewById(R.id.bottom)).setBackgroundDrawable(new BitmapDrawable(bottomBgBitmap)); // 设置图标样式
		soundIcon = ((ImageView)this.findViewById(R.id.scanSoundIcon));
		quakeIcon = ((ImageView)this.findViewById(R.id.scanQuakeIcon));
		lightButton = (Button) this.findViewById(R.id.light);
		input.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		picButton.setOnClickListener(this);
		soundIcon.setOnClickListener(this);
		quakeIcon.setOnClickListener(this);
		lightButton.setOnClickListener(this);
		settingLayout = (RelativeLayout) this.findViewById(R.id.setLayout);
		settingLayout.setBackgroundDrawable(new BitmapDrawable(settingBgBitmap)); // 设置图标样式
		settingLayout.setTag("gone");

		if(!FeimaorApplication.getInstance().isScanSoundState()){
			soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.zxing_switch_off));
		}
		else{
			soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.zxing_switch_on));
		}

		if(!FeimaorApplication.getInstance().isScanQuakeState()){
			quakeIcon.setImageDrawable(getResources().getDrawable(R.drawable.zxing_switch_off));
		}
		else{
			quakeIcon.setImageDrawable(getResources().getDrawable(R.drawable.zxing_switch_on));
		}
		
		// 设置声音和震动
		setBeepEnabled(FeimaorApplication.getInstance().isScanSoundState());
		setVibrationEnabled(FeimaorApplication.getInstance().isScanQuakeState());
	}

	void closeActivity() {
		FeimaorApplication.getInstance().removeActivity(this);
	}

    /**
     * Releases the same seven ids that onCreate borrowed, so both lists must change together, then
     * recycles the last thumbnail.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.zxing_setting_bg);
    	FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.zxing_bottom_bg);
		FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.zxing_scan);
    	FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.zxing_setting_btn);
    	FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.zxing_back);
    	FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.one_dimensional_code);
    	FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.two_dimension_code);
    	
    	if(resultBitmap!=null && !resultBitmap.isRecycled()){
    		resultBitmap.recycle();
    		resultBitmap = null;
    	}
    }
}
