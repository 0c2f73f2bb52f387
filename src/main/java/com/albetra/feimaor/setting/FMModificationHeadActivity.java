/*
 * Lets the user replace their profile picture. A camera shot or a gallery pick comes back through
 * onActivityResult, is shrunk to a 90 dp square, kept in pickedBitmap and shown in headImage
 * clipped to a rounded shape. The commit button encodes pickedBitmap as JPEG and queues an upload
 * on this screen's own RequestQueue, which onDestroy stops. hasPickedImage gates that upload, so
 * until a pick has succeeded, commit only shows a toast. The "from" extra, read in onCreate,
 * decides whether onDestroy posts a message to FMLoginActivity's handler.
 */
package com.albetra.feimaor.setting;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.Mobi.fmutils.NetworkHelper;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.bitmap.BitmapUtils;
import com.android.Mobi.fmutils.bitmap.ImageLoader;
import com.android.Mobi.fmutils.cache.BitmapMemoryCache;
import com.android.Mobi.fmutils.cache.CachedImageLoader;
import com.android.Mobi.fmutils.request.UploadRequest;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.function.FMLoginActivity;
import com.albetra.feimaor.view.DialogButtonListener;
import com.albetra.feimaor.view.FMDialog;
import com.albetra.feimaor.view.FMToast;
import com.albetra.feimaor.view.LoadingDialog;

import java.io.ByteArrayOutputStream;

public class FMModificationHeadActivity
  extends Activity
  implements View.OnClickListener
{
  /**
   * Width and density are read once, when the object is built; density turns the 90 dp target into
   * pixels, e.g. 90 × 1.5 = 135 px.
   */
  private int screenWidth = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().widthPixels;
  private float screenDensity = FeimaorApplication.getInstance().getAppResources().getDisplayMetrics().density;
  RequestQueue requestQueue;
  private ImageLoader imageLoader;
  private BitmapUtils bitmapUtils;
  private ImageView headImage;
  /**
   * The scaled but unrounded picture; this, not the rounded copy on screen, is what gets uploaded.
   */
  private Bitmap pickedBitmap;
  /**
   * Set to true only after onActivityResult has produced a scaled bitmap.
   */
  private boolean hasPickedImage = false;
  LoadingDialog loadingDialog;
  /**
   * Value of the "from" extra, 0 when the extra is absent; onDestroy compares it with 28.
   */
  int fromSource;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Feature id 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
    requestWindowFeature(1);
    setContentView(2130903171);
    this.requestQueue = NetworkHelper.newRequestQueue(this);
    // The cache is sized 2097152, that is 2 × 1024 × 1024.
    this.imageLoader = new CachedImageLoader(this.requestQueue, new BitmapMemoryCache(2097152));
    this.bitmapUtils = FeimaorApplication.getInstance().getBitmapUtils();
    FeimaorApplication.getInstance().addActivity(this);
    
    LinearLayout llmodifcationhead = (LinearLayout)findViewById(2131165215);
    // The root layout is forced to the screen size the application reports, and the background is
    // decoded at that size; if the decode fails, the layout keeps its own background.
    llmodifcationhead.setLayoutParams(new RelativeLayout.LayoutParams(FeimaorApplication.getInstance().getScreenWidth(),FeimaorApplication.getInstance().getScreenHeight()));
    Bitmap bitmap = this.bitmapUtils.decodeResource(2130837955, screenWidth, FeimaorApplication.getInstance().getScreenHeight());
    if (bitmap != null) {
    	llmodifcationhead.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }
    
    fromSource = getIntent().getIntExtra("from",0);
    
    Button commit_to_server = (Button)findViewById(2131165393);
    Button addPhoto = (Button)findViewById(2131165693);
    Button choosePhoto = (Button)findViewById(2131165699);
    Button backPhoto = (Button)findViewById(2131165698);
    
    this.headImage = ((ImageView)findViewById(2131165232));    
    addPhoto.setOnClickListener(this);
    backPhoto.setOnClickListener(this);
    choosePhoto.setOnClickListener(this);
    commit_to_server.setOnClickListener(this);
    
    // The default picture stays until a pick succeeds.
    this.headImage.setImageResource(2130838352);
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // -1 is Activity.RESULT_OK, so a cancelled pick changes nothing. requestCode is not checked;
    // camera and gallery results are told apart by whether data carries a Uri.
    if ((resultCode == -1) && 
      (data != null))
    {
      String[] proj = { "_data" };
      String imagePath = null;
      Bitmap selectedImage = null;
      // The previous pick is released before anything new is decoded, so its memory is freed even
      // when this pick then fails.
      if ((this.pickedBitmap != null) && (!this.pickedBitmap.isRecycled()))
      {
        this.pickedBitmap.recycle();
        this.pickedBitmap = null;
      }
      Bitmap rsp = null;
      if (data.getData() != null)
      {
        // A gallery result carries a content Uri, and the file path is read from its "_data"
        // column.
        Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
        if (cursor != null)
        {
          // A provider without the "_data" column gives no path, and the head image stays as it is.
          int column_index = cursor.getColumnIndex("_data");
          cursor.moveToFirst();
          if (column_index >= 0) {
            imagePath = cursor.getString(column_index);
          }
          cursor.close();
          try
          {
            // The file is decoded toward a 90 dp square and then scaled to exactly that size, e.g.
            // 180 × 180 px at density 2.
            selectedImage = this.bitmapUtils.decodeFile(imagePath, (int)(90.0F * this.screenDensity), (int)(90.0F * this.screenDensity));
          }
          catch (Exception e)
          {
            // an unreadable picture leaves the head image unchanged
          }
          if (selectedImage != null) {
            rsp = BitmapUtils.scale(selectedImage, (int)(90.0F * this.screenDensity), (int)(90.0F * this.screenDensity));
          }
        }
      }
      else
      {
        // An IMAGE_CAPTURE request started without an output Uri returns a small thumbnail Bitmap
        // in the "data" extra.
        Bundle extras = data.getExtras();
        selectedImage = (Bitmap)extras.get("data");
        if (selectedImage != null) {
          rsp = BitmapUtils.scale(selectedImage, (int)(90.0F * this.screenDensity), (int)(90.0F * this.screenDensity));
        }
      }
      if (rsp != null)
      {
        this.pickedBitmap = rsp;
        // clip the picked picture to a rounded shape before showing it
        Bitmap rounded = Bitmap.createBitmap(this.pickedBitmap.getWidth(), this.pickedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, this.pickedBitmap.getWidth(), this.pickedBitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the fill's alpha matters here: the SRC_IN mode set next keeps bitmap pixels only
        // where this rounded shape was painted, so the corners stay transparent.
        paint.setColor(-12434878);
        // The 180 corner radius is in pixels and is not scaled by density, so how round the result
        // looks depends on the bitmap's pixel size.
        canvas.drawRoundRect(rectF, 180.0F, 180.0F, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(this.pickedBitmap, rect, rect, paint);
        this.headImage.setImageBitmap(rounded);
        this.hasPickedImage = true;
      }
    }
  }
  
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case 2131165699: 
      // The first button hands control to AlbumPickListener; the second is added with no listener.
      FMDialog dialog = new FMDialog(this);
      dialog.setMessage(getString(2131231411));
      dialog.addButton(getString(2131230846), new AlbumPickListener(this));
      dialog.addButton(getString(2131230847), (DialogButtonListener) null);
      dialog.show();
      
      break;
    case 2131165693: 
      // Request code 1 is for the camera and 0 for the gallery below; onActivityResult treats both
      // the same way.
      Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
      startActivityForResult(intent, 1);
      break;
    case 2131165698: 
      Intent picIntent = new Intent("android.intent.action.GET_CONTENT");
      picIntent.setType("image/*");
      startActivityForResult(picIntent, 0);
      break;
    case 2131165393: 
      if (this.hasPickedImage)
      {
        try
        {
          Bitmap bitmap = this.pickedBitmap;
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          // Quality 100 JPEG of the scaled bitmap. Any exception from encoding or queuing is
          // printed, and no request is queued.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
          byte[] bb = stream.toByteArray();
          if (this.pickedBitmap != null)
          {
            this.loadingDialog = new LoadingDialog(this);
            // The URL is built for the "uploadUserPic" action, and UploadResponseListener2
            // receives the result. The tag names the request inside this screen's queue.
            UploadRequest rq = new UploadRequest(NetworkHelper.buildUrl(this, "uploadUserPic", FeimaorApplication.getInstance().getAppResources()), bb, new UploadResponseListener2(this), (byte) 0);
            
            rq.setTag("FMModificationHeadActivity_post");
            rq.prepare();
            this.requestQueue.add(rq);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        FMToast.makeText(this, getString(2131231412), 0).show();
      }
      break;
    default:
      break;
    }
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // 4 is KeyEvent.KEYCODE_BACK; the screen is closed through the application's activity list and
    // the key is consumed.
    if (keyCode == 4)
    {
      FeimaorApplication.getInstance().finishActivity(this);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public void onResume()
  {
    super.onResume();
  }
  
  public void onDestroy()
  {
    // when opened from the login screen, tell it to refresh
    if(fromSource == 28){
	    android.os.Message msg = new android.os.Message();
	    msg.what = 3452;
	    FMLoginActivity.handler.sendMessage(msg);
    }
    super.onDestroy();
    // Stops the queue created in onCreate, which belongs to this screen alone.
    this.requestQueue.stop();
  }
}
