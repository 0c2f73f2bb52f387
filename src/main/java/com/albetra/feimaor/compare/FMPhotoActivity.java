/*
 * Screen that shows a chosen photo, lets the user pick a crop area and decodes a barcode from it.
 * onCreate decodes the fileName extra scaled to the screen width and shows either the image or an
 * error dialog; a tip overlay appears unless the cutPhoto setting is true. On OK the rectangle
 * from CustomPhotoView is cut from the photo and passed to Decoder. On success it saves a 100x100
 * rounded thumbnail under the barcode's MD5 and adds a history item; EAN-13 results go to
 * FMComparePriceActivity and any other format to FMTwoDimensionCodeActivity. onDestroy recycles
 * the photo and the tip image.
 */
package com.albetra.feimaor.compare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.albetra.sora.Decoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.HistoryItem;
import com.albetra.feimaor.my.HistoryManager;
import com.albetra.feimaor.parity.FMComparePriceActivity;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.view.CustomPhotoView;
import com.albetra.feimaor.view.MessageDialog;
import com.albetra.feimaor.view.ToastUtil;

/**
 * 图片处理界面
 * 
 */
public class FMPhotoActivity extends Activity implements View.OnClickListener {
	private String fileName;
	private Bitmap photo;
	private CustomPhotoView photoView;

	// 屏幕参数
	private int screenWidth = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().widthPixels;
	private int screenHeight = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().heightPixels;
	private float screenDensity = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().density;

	// 提示图片
	ImageView tipView;
	Bitmap tipBitmap;

	/**
	 * Static hook that drops the tip bitmap reference without recycling it.
	 */
	static void clearTipBitmap(FMPhotoActivity activity) {
		activity.tipBitmap = null;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo);
		FeimaorApplication.getInstance().addActivity(this);

		tipView = (ImageView) findViewById(R.id.tip);
		// Read from the settings preferences with false as the default, so the tip is shown until
		// cutPhoto has been stored as true.
		boolean cut = getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getBoolean("cutPhoto", false);

		if (!cut) {
			if (tipBitmap == null) {
				tipBitmap = BitmapUtil.decodeResource(R.drawable.prompt_bg);
			}
			// Decoding can return null; in that case the tip view keeps the visibility its layout
			// gives it.
			if (tipBitmap != null) {
				tipView.setVisibility(View.VISIBLE);
				tipView.setImageBitmap(tipBitmap);
				tipView.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				tipView.setOnTouchListener(new TipTouchListener(this));
			}
		} else {
			tipView.setVisibility(View.GONE);
		}

		Intent i = getIntent();
		fileName = i.getStringExtra("fileName");
		// Decoded with the screen width as the target; a null result means no usable image and
		// leads to the dialog below instead of setImage.
		photo = BitmapUtil.decodeFile(fileName, screenWidth);

		photoView = (CustomPhotoView) findViewById(R.id.image);
		if (photo == null) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setCancelable(false);
			dialog.setContent(getString(R.string.FMPhotoActivity_please_choice_pic));
			dialog.setOkButton(getString(R.string.ok),
					new PhotoErrorOkListener(this));
			dialog.show();
		} else {
			photoView.setImage(photo);
		}

		Button back = (Button) findViewById(R.id.back);
		Button ok = (Button) findViewById(R.id.ok);
		back.setOnClickListener(this);
		ok.setOnClickListener(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FeimaorApplication.getInstance().removeActivity(this);
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			FeimaorApplication.getInstance().removeActivity(this);
			break;
		case R.id.ok:
			String barcode = "";
			// getCropRect gives x, y, width and height in photo pixels; any negative entry counts
			// as no valid selection, and the toast ends the click.
			int[] position = photoView.getCropRect();
			if (position[0] < 0 || position[1] < 0 || position[2] < 0
					|| position[3] < 0) {
				ToastUtil.makeText(this,
						getString(R.string.FMPhotoActivity_cannot_be_resolved), 0).show();
				break;
			}

			// createBitmap throws IllegalArgumentException if the rectangle runs past the photo,
			// and it can return photo itself when the rectangle covers all of it, which is why
			// later recycling compares against photo.
			Bitmap cropped = Bitmap.createBitmap(photo, position[0],
					position[1], position[2], position[3]);
			if (cropped == null) {
				ToastUtil.makeText(this,
						getString(R.string.FMPhotoActivity_cannot_be_resolved), 0).show();
				break;
			}
			if (!cropped.isRecycled()) {
				// A null result means no code was found and gets the same toast as a bad crop.
				Result result = new Decoder().decode(cropped);
				if (result == null) {
					ToastUtil.makeText(this, getString(R.string.FMPhotoActivity_cannot_be_resolved), 0).show();
				} else {
					barcode = result.getText();
					HistoryManager history = new HistoryManager();
					String barcodeMD5 = FeimaorApplication.getInstance()
							.getUtil().getMD5Str(barcode);

					// 做图片缩小处理
					if (cropped != null) {
						int w = cropped.getWidth();
						int h = cropped.getHeight();
						int iWidth = 100;
						int iHeight = 100;
						Matrix matrix = new Matrix();
						// Scales to a fixed 100x100 thumbnail whatever the aspect ratio; e.g. a
						// 400x200 crop gets factors 0.25 and 0.5.
						float scaleWidht = ((float) iWidth / w);
						float scaleHeight = ((float) iHeight / h);
						matrix.postScale(scaleWidht, scaleHeight);
						matrix.postRotate(0.0f);
						Bitmap resizeBitmap = Bitmap.createBitmap(cropped, 0,
								0, w, h, matrix, true);
						// The crop is recycled here only when it is a separate bitmap from both
						// the scaled copy and the photo.
						if (resizeBitmap != cropped && cropped != photo) {
							cropped.recycle();
						}
						// The rounded result with radius 6 takes the place of cropped, so the
						// cleanup at the end of the handler targets this thumbnail.
						cropped = BitmapUtil.roundCorner(resizeBitmap, 6);
						history.saveImage(barcodeMD5, cropped, false);
					} else {
						barcodeMD5 = "";
					}

					String curDate = HistoryManager.getCurrentDate();
					
					//区分二维码和一维码
					if (result.getBarcodeFormat() == BarcodeFormat.EAN_13) {
						history.add(new HistoryItem(0, barcode, "",
								"", barcodeMD5, curDate, -1, "", "", "", ""));
						
						Intent intent=new Intent(this,FMComparePriceActivity.class);
						intent.putExtra("barcode", barcode);
						intent.putExtra("from", 23);
						startActivity(intent);
						
					} else {
						history.add(new HistoryItem(-1, barcode, "",
								"", barcodeMD5,
								curDate, -1, "", "",
								"", ""));
						/*二维码界面 */
						Intent intent=new Intent(this,FMTwoDimensionCodeActivity.class);
						intent.putExtra("text", barcode);
						intent.putExtra("curDate", curDate);
						intent.putExtra("from", 23);
						startActivity(intent);
					}
					// Closed only after a successful decode; on failure the screen stays open for
					// another crop.
					FeimaorApplication.getInstance().removeActivity(this);
				}
			}
			// Final cleanup skips the photo itself, which stays in use until onDestroy.
			if (cropped != null && cropped != photo && !cropped.isRecycled()) {
				cropped.recycle();
			}
			break;
		}
	}

	static void closeActivity(FMPhotoActivity activity) {
		FeimaorApplication.getInstance().removeActivity(activity);
	}

	/**
	 * Both bitmaps are checked so that one already recycled is not recycled twice.
	 */
	protected void onDestroy() {
		super.onDestroy();
		// 销毁
		if (photo != null && !photo.isRecycled()) {
			photo.recycle();
			photo = null;
		}
		if (tipBitmap != null && !tipBitmap.isRecycled()) {
			tipBitmap.recycle();
			tipBitmap = null;
		}
	}
}
