/*
 * Shows the decode screen layout and attaches a DecodeClickListener, created with this activity,
 * to its decode button.
 */
package com.ant.liao;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.albetra.feimaor.R;

public class GifviewActivity extends Activity 
{
	
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_sora);
	        
	        final Button decodeButton = (Button) findViewById(R.id.decode);
	        decodeButton.setOnClickListener(new DecodeClickListener(this));
	 	}
}
