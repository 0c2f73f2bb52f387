/*
 * Shows one photo, loaded from the "picPath" path, on a full screen with zoom. A tap shows or
 * hides the translucent action bar. The delete menu item asks for confirmation, then sets result
 * code 100 and closes. The activity removes nothing itself; the caller acts on the result code.
 * The Up button closes the screen without setting a result.
 */
package com.albetra.forum;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.util.PhotoUtil;
import com.albetra.view.CustomDialog;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DeletePictureActivity extends ActionBarActivity {
	
	private String picPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_photo);
		
		FmTmApplication.getInstance().addActivity(this);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Translucent dark background, so the photo stays visible under the bar when it is shown.
		ColorDrawable actionBarBackground = new ColorDrawable(Color.parseColor("#c0000000"));
		getSupportActionBar().setBackgroundDrawable(actionBarBackground);
		
		// Restored state wins over the intent extra, so recreation shows the same photo.
		if(savedInstanceState != null){
			picPath = savedInstanceState.getString("picPath");
        }else{
        	picPath = getIntent().getStringExtra("picPath");
        }
        
        Bitmap bitmap = PhotoUtil.loadPhoto(picPath);
        
        ImageView photo = (ImageView) findViewById(R.id.iv_photo);
        photo.setImageBitmap(bitmap);
        
		// Adds zoom and tap handling to the plain ImageView that already holds the bitmap.
		PhotoViewAttacher attacher = new PhotoViewAttacher(photo);
		
		attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				if(getSupportActionBar().isShowing()){
					getSupportActionBar().hide();
				}else{
					getSupportActionBar().show();
				}
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putString("picPath", picPath);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_delete_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_delete) {
			CustomDialog dialog = new CustomDialog(this);
			dialog.setMessage(getString(R.string.make_sure_delete_photo));
			dialog.setRightButton(getString(R.string.ok), new CustomDialog.OnRightClickListener(){
				@Override
				public void onClickListener() {
					// The result must be set before exit closes the activity, so the caller
					// receives code 100 as the delete signal.
					setResult(100);
					FmTmApplication.getInstance().exit(DeletePictureActivity.this);
				}
			});
			dialog.setLeftButton(getString(R.string.cancel), null);
			dialog.show();
		}else if(id == android.R.id.home){
			// No result is set on this path, so the caller receives the default cancelled result
			// and does not treat it as a delete.
			FmTmApplication.getInstance().exit(DeletePictureActivity.this);
		}
			

		return true;
	}
}
