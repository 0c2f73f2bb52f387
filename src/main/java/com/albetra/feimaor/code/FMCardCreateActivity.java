/*
 * Collects contact details from a form and turns them into a MECARD text that is passed to
 * FMCreateResultActivity for encoding. onCreate sizes the root layout to the screen, paints the
 * cached background bitmap, wires the back and create buttons to onClick and keeps the nine
 * EditText fields that onClick later reads. On create, onClick builds the string field by field,
 * checks phone numbers with isPhoneNumber and the email and URL with inline regular expressions,
 * and stops at the first invalid field with a toast. onDestroy releases the background bitmap
 * through the cache manager.
 */
package com.albetra.feimaor.code;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.view.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMCardCreateActivity extends Activity implements View.OnClickListener
{
      private EditText nameEdit;
      private EditText companyEdit;
      private EditText occupationEdit;
      private EditText addrEdit;
      private EditText emailEdit;
      private EditText companyTelEdit;
      private EditText homeTelEdit;
      private EditText mobilTelEdit;
      private EditText urlEdit;
      /**
       * Static, so each onCreate replaces it and it refers to the handler of the most recently
       * created instance.
       */
      public static Handler handler;
       @Override
       public void onCreate(Bundle savedInstanceState)
       {
    	   super.onCreate(savedInstanceState);
		   requestWindowFeature(Window.FEATURE_NO_TITLE); 
		   setContentView(R.layout.mecard_create);
		   FeimaorApplication.getInstance().addActivity(this);
		   
		   RelativeLayout layout = (RelativeLayout)findViewById(R.id.main);
		   // The root layout takes the screen dimensions held by the application rather than its
		   // size from the XML layout.
		   RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FeimaorApplication.getInstance().getScreenWidth(),
				   																   FeimaorApplication.getInstance().getScreenHeight());
		   layout.setLayoutParams(params);
		   BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
		   int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
		   int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
		   // The background is taken from the application's BitmapLoader at screen width;
		   // onDestroy recycles the same resource id.
		   Bitmap bm2 = loader.loadBitmap(R.drawable.home_bg, screenWidth);
    	   BitmapDrawable bd = new BitmapDrawable(bm2);
    	   layout.setBackgroundDrawable(bd);
		   
		   handler = new CardCreateHandler(this);
		   
		   Button backBtn = (Button)findViewById(R.id.back);
		   Button createBtn = (Button)findViewById(R.id.create);
		   backBtn.setOnClickListener(this);
		   createBtn.setOnClickListener(this);
		   
		   TextView textView = (TextView)findViewById(R.id.text);
		   String nameStr = getString(R.string.FMCardCreateActivity_name);
		   SpannableStringBuilder stylebuilder = new SpannableStringBuilder(nameStr);
		   int mRed = Color.rgb(255, 0, 0);
		   // Colors only the third character (offsets 2 to 3) of the label red; setSpan throws if
		   // the string resource is shorter than three characters.
		   stylebuilder.setSpan(
						    	 new ForegroundColorSpan(mRed),
						    	 2, 3,
						    	 Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		   textView.setText(stylebuilder);
		   
		   
		   
		   nameEdit = (EditText)findViewById(R.id.name);
		   companyEdit = (EditText)findViewById(R.id.company);
		   occupationEdit = (EditText)findViewById(R.id.occupation);
		   companyTelEdit = (EditText)findViewById(R.id.companyTel);
		   mobilTelEdit = (EditText)findViewById(R.id.mobilTel);
		   homeTelEdit = (EditText)findViewById(R.id.homeTel);
		   addrEdit = (EditText)findViewById(R.id.addr);
		   emailEdit = (EditText)findViewById(R.id.email);
		   urlEdit = (EditText)findViewById(R.id.url);
       }
       
	   @Override
	   public void onClick(View v) 
	   {
		   switch(v.getId())
		   {
		     // Only hands this activity to the application's removeActivity; no card is built.
		     case R.id.back:
		    	 FeimaorApplication.getInstance().removeActivity(this);
		     	 break;
		     case R.id.create:
		    	 String name = nameEdit.getText().toString();
		    	 // Name is the only required field; if it is empty no other field is read.
		    	 if(TextUtils.isEmpty(name))
		    	 {
			    	 ToastUtil.makeText(this, getString(R.string.FMCardCreateActivity_name_empty), Toast.LENGTH_SHORT).show();
		    		 return;
		    	 }
		    	 // Fields are appended in a fixed order, each as KEY:value; so name Li and company
		    	 // Acme give MECARD:N:Li;ORG:Acme; and empty optional fields add nothing.
		    	 String result = "MECARD:N:"+name+";";
		    	 String company = companyEdit.getText().toString();
		    	 String occupation =occupationEdit.getText().toString();
		    	 String companyTel = companyTelEdit.getText().toString();
		    	 String mobilTel = mobilTelEdit.getText().toString();
		    	 String homeTel = homeTelEdit.getText().toString();
		    	 String addr = addrEdit.getText().toString();
		    	 String email = emailEdit.getText().toString();
		    	 String url = urlEdit.getText().toString();
		    	 if(!TextUtils.isEmpty(company))
		    	     result += "ORG:"+company+";";
		    	 if(!TextUtils.isEmpty(occupation))
		    	     result += "TIL:"+occupation+";";
		    	  
		    	 // All three phone fields use the same TEL key, so up to three TEL entries appear
		    	 // in the order company, mobile, home. A filled but invalid number stops the whole
		    	 // build with its own toast, and nothing is sent.
		    	 if(!TextUtils.isEmpty(companyTel))
		    	 {
		    		 if(isPhoneNumber(companyTel))
		    		 {
		    		     result += "TEL:"+companyTel+";";
		    		 }
		    		 else
		    		 {
		    			 ToastUtil.makeText(this, getString(R.string.FMCardCreateActivity_companyTel_error), Toast.LENGTH_SHORT).show();
		    			 return;
		    		 }
		    	 }
		    
		    	 if(!TextUtils.isEmpty(mobilTel))
		    	 {
		    		 if(isPhoneNumber(mobilTel))
		    		 {
		    		     result += "TEL:"+mobilTel+";";	 
		    		 }
		    		 else
		    		 {
		    			 ToastUtil.makeText(this, getString(R.string.FMCardCreateActivity_mobilTel_error), Toast.LENGTH_SHORT).show();
		    			 return;
		    		 }
		    	 }
		    	 if(!TextUtils.isEmpty(homeTel))
		    	 {
		    		 if(isPhoneNumber(homeTel))
		    		 {
		    			 result += "TEL:"+homeTel+";";
		    		 }
		    		 else
		    		 {
		    			 ToastUtil.makeText(this, getString(R.string.FMCardCreateActivity_homeTel_error), Toast.LENGTH_SHORT).show();
		    			 return;
		    		 }
		    	 }
		    	 if(!TextUtils.isEmpty(addr))
		    		 result += "ADR:"+addr+";";
		    	 
		    	 if(!TextUtils.isEmpty(email))
		    	 {
		             Pattern p = Pattern
		                            .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
    			     Matcher matcher = p.matcher(email);
    			     if(matcher.matches())
    			     {
    				     result += "EMAIL:"+email+";";
    			     }
    			     else
    			     {
    			    	 ToastUtil.makeText(this, getString(R.string.FMCardCreateActivity_email_error), Toast.LENGTH_SHORT).show();
    			    	 return;
    			     }
		    	 }
		    	 if(!TextUtils.isEmpty(url))
		    	 {
		    		 // The scheme and user-info prefixes are optional; the core needs word
		    		 // characters, a dot or slash, then more word characters, so example.com
		    		 // matches. The trailing part excludes comma, semicolon, space and line
		    		 // breaks, so a URL containing any of them is rejected.
		    		 String link1 = "((https|http|ftp|rtsp|mms)?://)?(([0-9a-z_!~*'().&=+$%-]+:)?([0-9a-z_!~*'().&=+$%-]+@)?([0-9a-z_!~*'().&=+$%-]))?(\\w+([-.]\\w+)*[/.].\\w+([-.]\\w+)*)([^,; \\r\\n]*)";
		    		 Pattern p = Pattern.compile(link1);  
		             Matcher matcher = p.matcher(url);  
		             if(matcher.matches())
		             {
		                 result += "URL:"+url+";";
		             }
		             else
		             {
		            	 ToastUtil.makeText(this, getString(R.string.FMCardCreateActivity_url_error), Toast.LENGTH_SHORT).show();
		            	 return;
		             }
		    	 }
		         // Reached only when every filled field passed its check; the result screen gets
		         // the text under ENCODE_DATA with the zxing encode action and text type.
		         Intent intent = new Intent(this,FMCreateResultActivity.class);
			     intent.setAction("com.google.zxing.client.android.ENCODE");
			     intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			     intent.putExtra("ENCODE_DATA", result);
			     intent.putExtra("from", 49);
			     startActivity(intent); 
		    	 break;
		   }
	   }
	   
	   /**
	    * The whole input must match one alternative: 11 digits, 3 to 8 digits, a 3 or 4 digit area
	    * code, dash and 7 or 8 digits, or such numbers followed by a dash and a 1 to 4 digit
	    * extension. 13812345678 and 010-12345678 pass; numbers with spaces or a leading plus fail.
	    */
	   private static boolean isPhoneNumber(String phone)
	   {
		   String expression = "(\\d{11})|^((\\d{3,8})|(\\d{11,12})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$";  
           CharSequence inputStr = phone;  
    	   Pattern pattern = Pattern.compile(expression);  
    	   Matcher matcher = pattern.matcher(inputStr);  
    	   return matcher.matches();
	   }
	   
	   @Override
	   public void onDestroy()
	   {
		   super.onDestroy();
		   // Releases the bitmap loaded under home_bg in onCreate.
		   FeimaorApplication.getInstance().getCacheManager().recycle(R.drawable.home_bg);
	   }
}
