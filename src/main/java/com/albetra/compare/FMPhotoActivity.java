/*
 * Lets the user crop a picture and decodes a barcode from the cropped area. onCreate loads the
 * picture named by the "fileName" Uri into the crop view, and shows a hint image until the
 * "cutPhoto" preference is set. Pressing OK cuts the crop view's region out of the full bitmap and
 * passes its pixels to PictureDecoder. A successful decode caches a 100×100 thumbnail, inserts a
 * history record and opens either the price-comparison screen or the two-dimension-code screen.
 * The back button, the back key, the dialog's OK button and a successful decode all close the
 * screen through exit().
 */
package com.albetra.compare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.albetra.feimaor.barcode.client.android.PictureDecoder;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.view.CustomDialog;
import com.albetra.view.CustomPhotoView;
import com.albetra.view.FMToast;

import java.io.IOException;

public class FMPhotoActivity extends Activity implements View.OnClickListener {
	private Uri imageUri;
	/**
	 * The full decoded picture: it is shown in the crop view and every crop is cut from it, so the
	 * recycling checks in onClick and getZoomRotateBitmap skip it by reference.
	 */
	private Bitmap bitmap;
	private CustomPhotoView image;//自定义控件，裁剪框
	private BitmapLoader loader;

	private int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;
	private int screenHeight = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().heightPixels;
	private float density = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().density;
	private ImageView tip;
	/**
	 * Loaded only while the hint is shown, then recycled and cleared on the first touch.
	 */
	private Bitmap tipBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
         requestWindowFeature(Window.FEATURE_NO_TITLE);  //强调：requestWindowFeature要写在setContentView前才顶用
		setContentView(R.layout.photo);
		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);

		tip = (ImageView) findViewById(R.id.tip);
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		// The hint keeps showing until it is touched once; the touch handler stores cutPhoto =
		// true, so later launches take the else branch and hide it.
		boolean cutChecked = settings.getBoolean("cutPhoto", false);
		//该判断是否显示提示图
		if (!cutChecked) {
			if(tipBitmap == null){
				tipBitmap = loader.loadBitmap(
						R.drawable.prompt);
			}
			
			if (tipBitmap != null) {
				tip.setVisibility(View.VISIBLE);
				tip.setImageBitmap(tipBitmap);
				// 点击tip消失
				tip.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						if (tipBitmap != null && !tipBitmap.isRecycled()) {
							tipBitmap.recycle();
							tipBitmap = null;
						}
						if (tip != null) {
							tip.setVisibility(View.GONE);
						}
						
						// 重新存值
						SharedPreferences settings = getSharedPreferences(
								"settings", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("cutPhoto", true);
						editor.commit();
						return false;
					}
				});
			}
		}else {
			tip.setVisibility(View.GONE);
		}
		
		// After recreation the Uri comes from onSaveInstanceState; otherwise it comes from the
		// launching intent's extra under the same key.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("fileName");
		} else {
			imageUri = getIntent().getParcelableExtra("fileName");
		}

		// FileNotFoundException is an IOException, so an unreadable Uri is only logged, bitmap
		// stays null and the dialog below is shown.
		try {
			ParcelFileDescriptor parcelFileDescriptor = getContentResolver()
					.openFileDescriptor(imageUri, "r");
			bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor
					.getFileDescriptor());
			parcelFileDescriptor.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 初始化裁剪界面
		image = (CustomPhotoView) findViewById(R.id.image);
		if (bitmap == null) {//获取不到图片时，提示并返回
			CustomDialog fmDialog = new CustomDialog(this);
			// Not cancellable, so back does not dismiss it; its OK button calls exit.
			fmDialog.setCancelable(false);
			fmDialog.setMessage(getString(R.string.FMPhotoActivity_please_choice_pic));
			fmDialog.setLeftButton(getString(R.string.ok), new CustomDialog.OnLeftClickListener() {
				@Override
				public void onClickListener() {
					exit();
				}
			});
			fmDialog.show();
		} else {
			image.setImage(bitmap);
		}
		Button back= (Button) findViewById(R.id.back);
		Button ok= (Button) findViewById(R.id.ok);
		back.setOnClickListener(this);
		ok.setOnClickListener(this);
		

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fileName", imageUri);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		// Back goes to exit() and is reported as consumed, so the default back handling does not
		// also run; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			isConsumed = true;
		} else
			isConsumed = super.onKeyDown(keyCode, event);
		return isConsumed;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// The four values are used as x, y, width and height, matching the createBitmap
			// arguments; any negative value skips decoding and only shows the toast.
			int[] region = image.getCoordinate();
			if( region[0] >= 0 && region[1] >= 0 && region[2] >= 0 && region[3] >= 0){
				Bitmap cropped = Bitmap.createBitmap(bitmap, region[0], region[1],
						region[2], region[3]);
				if(cropped == null){
					FMToast.makeText(FMPhotoActivity.this,
							getString(R.string.FMPhotoActivity_cannot_be_resolved),
							Toast.LENGTH_SHORT).show();
				}else if(!cropped.isRecycled()){
				int width = cropped.getWidth();
				int height = cropped.getHeight();

				// One int per pixel, with rows packed at stride = width; a 300×200 crop gives
				// 60,000 entries.
				int[] pixels = new int[width * height];
				cropped.getPixels(pixels, 0, width, 0, 0, width, height);

				PictureDecoder decoder = new PictureDecoder();
				Result result = decoder.decode(pixels, width, height);
				
				// No barcode was found in the crop, so only a toast is shown; the crop is still
				// released by the check after this block.
				if (result == null){
					FMToast.makeText(FMPhotoActivity.this,
							getString(R.string.FMPhotoActivity_cannot_be_resolved),
							Toast.LENGTH_SHORT).show();					
				}else{		
					
						int type = -1;
						String barText = result.getText();
						
						
						FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
						// This string is the key for the cached thumbnail and is stored in the
						// history record.
						String md5 = FmTmApplication.getInstance().getFMUtil().getMD5Str(barText);
						if(cropped != null){
							// getZoomRotateBitmap recycles the crop. From here on cropped refers to the
							// 100×100 thumbnail.
							cropped = getZoomRotateBitmap(cropped, 0);
							manager.saveToCache(md5, cropped, false);						
						}else{
							md5 = "";
						}
						
						 String curDate = manager.getCurTime();
						
						// EAN-13 codes are stored with type 0 and open the price comparison. Any
						// other format keeps -1 and opens the two-dimension code screen with the
						// text and date.
						if(result.getBarcodeFormat() ==  BarcodeFormat.EAN_13){
							type = 0;
							FMHistoryBarcodeEntity entity = new FMHistoryBarcodeEntity(
									type, barText, "", "", 
									md5, curDate, -1, "", "","",""); 
							manager.insertRecord(entity);
							Intent intent = new Intent(this, FMComparePriceActivity.class);
							intent.putExtra("barcode", barText);
							intent.putExtra("from", 23);
							startActivity(intent);
						}else{
							// 二维码添加历史记录
							FMHistoryBarcodeEntity entity = new FMHistoryBarcodeEntity(
									type, barText, "", "", 
									md5, curDate, -1, "", "","",""); 
							manager.insertRecord(entity);
							// 跳到二维码处理界面
							Intent intent = new Intent(this,
									FMTwoDimensionCodeActivity.class);
							intent.putExtra("text", barText);
							intent.putExtra("curDate", curDate);
							intent.putExtra("from", 23);
							startActivity(intent);
						}
						exit();
					}
				}
				// Releases the thumbnail after a decode, or the raw crop when decoding failed. The
				// identity check is needed because createBitmap can return the source bitmap
				// itself when the region covers the whole image, and that bitmap is still on
				// screen.
				if(cropped != null && cropped != bitmap && !cropped.isRecycled()){
							cropped.recycle();
				}
			}else{
				FMToast.makeText(FMPhotoActivity.this,
						getString(R.string.FMPhotoActivity_cannot_be_resolved),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.back:
			exit();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 图片缩放 &旋转
	 * @param bmpOrg
	 * @param rotate
	 * @return
	 */
	private Bitmap getZoomRotateBitmap(Bitmap bmpOrg, int rotate){
		// 为保证二维码历史记录缓存图片尺寸大小，做缩放处理
		int width = bmpOrg.getWidth();  
        int height = bmpOrg.getHeight();  
        //按图片缓存大小定
        int newWidth = 100;
        int newHeight = 100;
        // 计算缩放比例  
        float scaleWidth = ((float)newWidth) / width;  
        // The two scales are independent, so with rotate 0 (as onClick passes) the result is
        // always 100×100 and the aspect ratio is dropped: a 400×200 crop scales by 0.25 and 0.5.
        float scaleHeight = ((float)newHeight) / height;  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(rotate);  
		Bitmap resizeBitmap = Bitmap.createBitmap(bmpOrg, 0, 0, width, height,matrix, true);  
		// The argument is recycled unless it is the result itself or the shown picture, so
		// callers must not use it after this call.
		if (resizeBitmap != bmpOrg && bmpOrg != bitmap) {
			bmpOrg.recycle();
		}
		return resizeBitmap;
		
	}

	/**
	 * Hands the activity to the application object it was registered with in onCreate.
	 */
	private void exit() {
		FmTmApplication.getInstance().exit(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
