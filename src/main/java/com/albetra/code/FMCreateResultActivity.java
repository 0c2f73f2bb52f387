/*
 * Shows the QR code for the text passed in ENCODE_DATA and lets the user change its size and
 * color, save it, or send it by email or SMS. onCreate reads the extras, prepares a temp folder
 * for image files, and wires a three-item size menu and a horizontal list of color swatches. It
 * then encodes once with default values. Size clicks update dimension and swatch clicks update
 * darkColor, and both call encode(), which passes these two fields to the inherited encode(int,
 * int). onDestroy deletes the files in the temp folder and then the folder itself.
 */
package com.albetra.code;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.util.PhotoUtil;
import com.albetra.view.HorizontalListView;
import com.albetra.view.MiddleMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FMCreateResultActivity extends EncodeActivity implements AdapterView.OnItemClickListener{

	private ImageView left;
	private ImageView right;
	private HorizontalListView list;
	private ImageView image;
	/**
	 * Density and screen size are read once, when the activity object is created, from the
	 * application singleton.
	 */
	private float density = FmTmApplication.getInstance().getDensity();
	/**
	 * Swatch palette as packed ARGB; the list position indexes it directly, both for drawing a
	 * swatch and for choosing the code color.
	 */
	private int[] colors = {0xffff0000, 0xff9000ff, 0xff0060ff, 0xff06ff00, 0xffffc600, 0xff000000, 0xff00e4d1, 0xffd25656};
	private int darkColor;
	private String result;
	private int dimension;
	private int screenWidth = FmTmApplication.getInstance().getScreenWidth();
	private int screenHeight = FmTmApplication.getInstance().getScreenHeight();
	private BitmapLoader loader;
	private String tempPath;
	/**
	 * Source code sent by the calling screen; 50 makes sendEmail parse result as a MATMSG message,
	 * and the value defaults to 0 when absent.
	 */
	private int from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_result);
		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);
		this.tempPath = FmTmApplication.getInstance().getCreateCodeResultPath();
		File dirHome = new File(this.tempPath);
		// The folder is created up front because sendEmail writes its PNG there.
		if(!dirHome.exists()){
			dirHome.mkdirs();
		}
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		main.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,screenHeight));
		List<String> menusList = new ArrayList<String>();
		menusList.add(getString(R.string.big));
		menusList.add(getString(R.string.middle));
		menusList.add(getString(R.string.small));
		MiddleMenu middleMenu = (MiddleMenu) findViewById(R.id.middle_menu);
		middleMenu.setText(menusList);
		middleMenu.setOnItemClick(new MiddleMenu.ItemClickListener() {
			
			@Override
			public void onItemClick(int index) {
				// Indexes 0, 1 and 2 are big, middle and small, in the order the labels were
				// added; sizes are 21/32, 14/32 and 7/32 of screen width, e.g. 420, 280 and 140 px
				// on a 640 px screen.
				switch(index){
				case 0:
					dimension = (int)(screenWidth*0.65625);
					image.setLayoutParams(new RelativeLayout.LayoutParams((int)(screenWidth*0.65625),(int)(screenWidth*0.65625)));
					encode();
					break;
				case 1:
					dimension = (int)(screenWidth*0.4375);
					image.setLayoutParams(new RelativeLayout.LayoutParams((int)(screenWidth*0.4375),(int)(screenWidth*0.4375)));
					encode();
					break;
				case 2:
					dimension = (int)(screenWidth*0.21875);
					image.setLayoutParams(new RelativeLayout.LayoutParams((int)(screenWidth*0.21875),(int)(screenWidth*0.21875)));
					encode();
					break;
				}
			}
		});
		Intent intent = getIntent();
		from = intent.getIntExtra("from", 0);
		result = intent.getStringExtra("ENCODE_DATA");
		left = (ImageView) findViewById(R.id.left);
		right = (ImageView) findViewById(R.id.right);
		darkColor = 0xFF000000;
		// These defaults match the big size and black, so the first encode below uses them.
		dimension = (int)(screenWidth*0.65625);
		image = (ImageView) findViewById(R.id.image_view);
		image.setLayoutParams(new RelativeLayout.LayoutParams((int)(screenWidth*0.65625),(int)(screenWidth*0.65625)));
		TextView original = (TextView) findViewById(R.id.result);
		original.setText(result);
		list = (HorizontalListView) findViewById(R.id.list);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (80*density));
		list.setPadding((int)(15*density), 0, (int)(15*density), 0);
		list.setLayoutParams(params);
		list.setAdapter(new Adapter());
		list.setOnItemClickListener(this);
		list.setOnScrollListener(new HorizontalListView.OnScrollListener() {
			
			@Override
			public void onScroll(int firstVisiblePosition, int lastVisiblePosition) {
				// Arrows are only updated when last minus first is at most 6; a first position
				// below 0 hides the left arrow, and a last position past index 7, the final
				// swatch, hides the right one.
				if(lastVisiblePosition-firstVisiblePosition<=6){
					if(firstVisiblePosition<0){
						left.setVisibility(View.GONE);
					}else {
						left.setVisibility(View.VISIBLE);
					}
					if(lastVisiblePosition>colors.length-1){
						right.setVisibility(View.GONE);
					}else {
						right.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		LinearLayout detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
		super.setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar("生成结果"));
		encode();
	}
	
	private void encode(){
		encode(dimension, darkColor);
	}

	/**
	 * Draws one circular swatch per palette entry; getItem and getItemId carry no data, so clicks
	 * rely on position alone.
	 */
	class Adapter extends BaseAdapter{

		@Override
		public int getCount() {
			return colors.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout = new LinearLayout(FMCreateResultActivity.this);
			ImageView view = new ImageView(FMCreateResultActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(50*density), (int)(50*density));
			view.setLayoutParams(params);
			ShapeDrawable oval = new ShapeDrawable(new OvalShape());
	        oval.setIntrinsicWidth((int)(50*density));
	        oval.setIntrinsicHeight((int)(50*density));
	        // Rebuilds the same color from the packed int's alpha, red, green and blue bytes.
	        oval.getPaint().setColor(Color.argb(colors[position]>>24&0xff, colors[position]>>16&0xff, colors[position]>>8&0xff, colors[position]&0xff));
	        view.setImageDrawable(oval);
	        // The first swatch gets a 15 dp left margin and the last a 15 dp right margin; every
	        // swatch has a 15 dp top margin, and all but the last have a 10 dp right margin.
	        if(position==0){
	        	params.setMargins((int)(15*density), (int)(15*density), (int)(10*density), 0);
	        }else if(position==colors.length-1){
	        	params.setMargins(0, (int)(15*density), (int)(15*density), 0);
	        }else {
	        	params.setMargins(0, (int)(15*density), (int)(10*density), 0);
			}
	        layout.addView(view);
			return layout;
		}
	}

	@Override
	public void changeSkin() {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy; removes each entry listed in the temp folder, then the
		// folder itself.
		File dir = new File(tempPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.exists()) {
                    file.delete();
                }
            }
            dir.delete();
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position picks the palette color directly, and encode reuses the current size.
		darkColor = colors[position];
		encode();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
			break;
		case R.id.menu_share:
			// A null return from share(false) is reported as a failed save.
			if(share(false)==null){
				Toast.makeText(this, getString(R.string.FMCreateResultActivity_save_fail), Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(this, getString(R.string.FMCreateResultActivity_save_success), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_encode:
			final String[] lists = new String[] {
					getString(R.string.FMCreateResultActivity_email_transpond),
					getString(R.string.FMCreateResultActivity_sms_transpond)};
			new AlertDialog.Builder(this).setTitle(getString(R.string.FMCreateResultActivity_transpond))
					.setPositiveButton(getString(R.string.cancel), null)
					.setItems(lists, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item order in lists decides the action: 0 for email and 1 for SMS.
							if (which == 0) {// 邮件转发
								sendEmail();
							} else if (which == 1) {// 短信转发
								sendSms();
							}
						}
					}).create().show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void sendSms() {
		try{
			// Any exception while starting the SMS intent, such as no app to handle it, becomes a
			// toast.
			Intent intent=new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse("smsto:"));  
			intent.putExtra("sms_body", result);
			startActivity(intent);  
		}catch (Exception e) {
			Toast.makeText(this, getString(R.string.FMCreateResultActivity_nonsupport_sms), Toast.LENGTH_SHORT).show();
		}
	}

	private void sendEmail() {
		String email = null;
		String title = null;
		String content = null;
		// For from 50 the text is split on semicolons, e.g. "MATMSG:TO:x;SUB:s;BODY:b;" gives
		// "MATMSG:TO:x", "SUB:s" and "BODY:b", and skips of 10, 4 and 5 characters yield x, s and
		// b; a message with only TO leaves title and content null.
		String[] parts = result.split(";");
		if(from==50){
			email = parts[0].substring(parts[0].indexOf("MATMSG:TO:")+10);
			if(parts.length==2){
				title = parts[1].substring(parts[1].indexOf("SUB:")+4);
			}else if(parts.length>=3){
				title = parts[1].substring(parts[1].indexOf("SUB:")+4);
				content = parts[2].substring(parts[2].indexOf("BODY:")+5);
			}
		}else {
			// Other sources send the whole text as the body, with no recipient or subject.
			content = result;
		}
		// The image from share(true) is saved under a timestamped name in the temp folder and
		// attached by file Uri; onDestroy later deletes it along with the rest of the folder.
		String fileName = tempPath + File.separator + FmTmApplication.getInstance().getTimestamp() + ".png";
		PhotoUtil.saveImage(fileName, share(true));
		File file = new File(fileName);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra("subject", file.getName()); 
        intent.putExtra("body", "android123 - email sender");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.setType("application/octet-stream");
		// Recipient, subject and text are added only when non-empty, so the chooser still opens
		// with just the image attached.
		if(!TextUtils.isEmpty(email)){
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
		}
		if(!TextUtils.isEmpty(title)){
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		if(!TextUtils.isEmpty(content)){
			intent.putExtra(Intent.EXTRA_TEXT, content);
		}
		startActivity(Intent.createChooser(intent, getString(R.string.FMCreateResultActivity_change_email)));
	}
	
}
