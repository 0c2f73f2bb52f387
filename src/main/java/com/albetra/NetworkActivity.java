/*
 * Base for screens that load over the network: it inflates activity_network, points the content
 * ViewStub at the subclass's layout and takes the request queue and image loader from the shared
 * NetworkSingleton. Requests are cancelled when the screen stops.
 */
package com.albetra;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ViewStub;

import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.util.NetworkSingleton;

public abstract class NetworkActivity extends BaseActionBarActivity {
    private ViewStub contentViewStub;
    private ViewStub errorViewStub;
    private final DialogFragment progressFragment = new ProgressFragment();
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
        contentViewStub = (ViewStub) findViewById(R.id.content);
        errorViewStub = (ViewStub) findViewById(R.id.error);
        // getContentViewResourceId is called during onCreate, so it must not depend on state the
        // subclass sets after super.onCreate; the stub needs its layout before it is inflated.
        contentViewStub.setLayoutResource(getContentViewResourceId());
        NetworkSingleton singleton = NetworkSingleton.getInstance(this);
        requestQueue = singleton.getRequestQueue();
        imageLoader = singleton.getImageLoader();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// The activity itself is passed to the shared queue as the key for cancelling.
    	requestQueue.cancelAll(this);
    }

   
    protected abstract int getContentViewResourceId() ;
}
