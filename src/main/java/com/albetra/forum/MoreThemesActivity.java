/*
 * Shows a list of forum themes, opens a tapped theme in its post list, and toggles a theme's
 * subscription with a POST to the server. When the activity is recreated, the theme list comes
 * from the saved instance state; otherwise it comes from the application's shared list, and the
 * adapter reads that list directly. A subscribe tap records the tapped row, httpPost sends the
 * request, and the response goes to the handler. The handler updates the entity, redraws the
 * button and writes the list back to the application. Whether any subscription changed is returned
 * to the caller as the hasChanged extra on leaving.
 */
package com.albetra.forum;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.ForumStartHotthemeEntity;
import com.albetra.skin.GlobalSkin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreThemesActivity extends BaseActionBarActivity {
	
	private ListView themesList;
	
	private ThemesAdapter adapter;
	
	private ImageLoader loader;
	
	/**
	 * Backing list for the adapter. Handler case 3 changes it in place and then stores it back in
	 * the application, so other screens see the new theme types.
	 */
	private ArrayList<ForumStartHotthemeEntity> themes;
	
	/**
	 * Set once any subscribe or cancel succeeds, and sent back as a result extra on both exit
	 * paths (home and back).
	 */
	private boolean hasChanged = false;
	
	private Handler handler;
	
	/**
	 * Subscribe button of the most recently tapped row. A response for that same row redraws only
	 * this view instead of the whole list.
	 */
	private TextView clickSubscribe;
	
	private int clickIndex;
	
	/**
	 * Request queue created by this screen in onCreate and stopped in onDestroy.
	 */
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_themes);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.more_forum)));
		
		// The handler must exist before any request is sent, because every response posts to it.
		initHandler();
		mQueue = FMutils.newRequestQueue(this);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance().getBitmapImageCache());
		
		// After recreation the list saved in onSaveInstanceState is used, so theme types changed
		// here survive.
		if (savedInstanceState != null) {
			themes = savedInstanceState.getParcelableArrayList("themes");
		}
		else {
			themes = FmTmApplication.getInstance().getThemesList();
		}
		
		themesList = (ListView) findViewById(R.id.list_more_themes);
		adapter = new ThemesAdapter();
		themesList.setAdapter(adapter);
		themesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MoreThemesActivity.this, ForumPostListActivity.class);
				intent.putExtra("entity", (Parcelable) themes.get(position));
				startActivity(intent);
			}
			
		});
	}

	@Override
	public void changeSkin() {
		// setSubscribe reads the skin color each time a row is bound, so a redraw recolors the
		// buttons. The post-count color is set only when a row is inflated.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_more_themes, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home reports hasChanged with RESULT_CANCELED, just as exit does, so the caller learns of
		// changes only through the extra.
		if (id == android.R.id.home) {
			Intent intent = new Intent();
			intent.putExtra("hasChanged", hasChanged);
			setResult(RESULT_CANCELED, intent);
			finish();
		} else if (id == R.id.action_rule) {
			 Intent intent = new Intent(MoreThemesActivity.this, WebViewActivity.class);
		     intent.putExtra("url", "http://page.forum-app.example/rec/forumAdmin.htm");
		     startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls exit before the default handling, so the result extra is set first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void exit() {
		Intent intent = new Intent();
		intent.putExtra("hasChanged", hasChanged);
		setResult(RESULT_CANCELED, intent);
		super.exit();
	}
	
	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the list including any theme types changed on this screen.
		outState.putParcelableArrayList("themes", themes);
		super.onSaveInstanceState(outState);
	}
	
	private class ThemesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return themes.size();
		}

		@Override
		public Object getItem(int position) {
			return themes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id; rows have no stable ids.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// New rows are inflated and their child views cached in a ViewHolder tag, while
			// recycled rows reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(MoreThemesActivity.this, R.layout.item_forum_theme, null);
				holder.themeIcon = (NetworkImageView) convertView.findViewById(R.id.image_theme_icon);
				holder.themeName = (TextView) convertView.findViewById(R.id.text_theme_name);
				holder.themeNum = (TextView) convertView.findViewById(R.id.text_theme_num);
				holder.themeNum.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
				holder.themeDescp = (TextView) convertView.findViewById(R.id.text_theme_descp);
				holder.subscribe = (TextView) convertView.findViewById(R.id.text_subscribe);
				holder.line = convertView.findViewById(R.id.theme_line);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			ForumStartHotthemeEntity entity = themes.get(position);
			if (!TextUtils.isEmpty(entity.getThemeIcon()))
				holder.themeIcon.setImageUrl(entity.getThemeIcon(), loader);
			holder.themeName.setText(entity.getThemeName());
			
			// The posts string is a format pattern filled with the theme's post count.
			String numStr = String.format(getResources().getString(R.string.posts), entity.getThemeNum());
			holder.themeNum.setText(numStr);
			holder.themeDescp.setText(entity.getThemeDescp());
			final int themeType = entity.getThemeType();
			setSubscribe(holder.subscribe, themeType);
			final int index = position;
			final ViewHolder clickHolder = holder;
			// The listener is replaced on every bind so it captures this row's position, not the
			// one the recycled view first showed.
			holder.subscribe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the most recently tapped row is remembered; the response in handler
					// case 3 carries the index it was sent for.
					clickSubscribe = clickHolder.subscribe;
					// clickIndex must be set before httpPost, which reads it to pick the theme and
					// to tag the response.
					clickIndex = index;
					httpPost(themes.get(index).getThemeType());
				}
				
			});
			
			// The divider is hidden only under the last row.
			if (position == themes.size() - 1) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Cached child views of one list row, stored as that row view's tag.
	 */
	static class ViewHolder {
		NetworkImageView themeIcon;
		TextView themeName;
		TextView themeNum;
		TextView themeDescp;
		TextView subscribe;
		View line;
	}
	
	// themeType 0: can subscribe, 1: button hidden, 2: subscribed (can cancel)
	private void setSubscribe(TextView subscribe, int themeType) {
		// Types other than 0, 1 and 2 leave the button unchanged.
		switch (themeType) {
		case 0:
			subscribe.setVisibility(View.VISIBLE);
			subscribe.setText(getString(R.string.subscribe));
			subscribe.setTextColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
			subscribe.setBackgroundResource(R.drawable.theme_add_bg);
			break;
		case 1:
			subscribe.setVisibility(View.GONE);
			break;
		case 2:
			subscribe.setVisibility(View.VISIBLE);
			subscribe.setText(getString(R.string.subscribe_cancel));
			subscribe.setTextColor(Color.WHITE);
			subscribe.setBackgroundResource(R.drawable.theme_remove_bg);
			break;
		}
	}
	
	private void httpPost(final int themeType) {
		// Type 0 sends add 1 to subscribe, and any other type sends add 0 to cancel. For example,
		// a theme of type 2 posts add 0 and becomes type 0 on success.
		int add = themeType == 0 ? 1 : 0;
		// The index is copied now, so a later tap cannot redirect this response to another row.
		final int index = clickIndex;
		// Body built by concatenation; for example, themeId 15 with add 1 gives
		// {"themeId":15,"add":1}.
		String postStr = "{\"themeId\":" + themes.get(clickIndex).getThemeId() + ",\"add\":" + add + "}";
		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(this, "forumThemeEdit", FmTmApplication.getInstance().getFMUtil()),
				postStr, new Listener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						// resCode stays -1 if the field is missing, which takes the error branch.
						int resCode = -1;
						try {
							resCode = response.getInt("resCode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (resCode == 0){
							hasChanged = true;
							int themeNewType = 0;
							if (themeType == 0) {
								themeNewType = 2;
								Toast.makeText(MoreThemesActivity.this, R.string.subscribe_succeeded, Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(MoreThemesActivity.this, R.string.subscribe_cancel_succeeded, Toast.LENGTH_SHORT).show();
							}
							// Message 3 carries the row index in arg1 and the new type in obj.
							handler.obtainMessage(3, index, 0, Integer.valueOf(themeNewType)).sendToTarget();
						}
						else {
							String errmsg = null;
							try {
								errmsg = response.getString("errmsg");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// A missing or empty errmsg shows no message at all.
							if (!TextUtils.isEmpty(errmsg))
								handler.obtainMessage(2, errmsg).sendToTarget();
						}
					}
					
					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						// Cancels other queued edit requests that share the tag before reporting
						// the failure.
						mQueue.cancelAll("forumThemeEdit");
						// Sent with no obj, so case 2 falls back to the generic failure text when
						// online.
						handler.sendEmptyMessage(2);
					}
					
				});
		// The tag lets onError cancel these edits as a group.
		request.setTag("forumThemeEdit");
		request.setForceUpdate(true);
		mQueue.add(request);
	}
	
	// what 2: show error message, 3: apply the new subscription state
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					// When offline, the offline notice replaces whatever message was sent.
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON)
						Toast.makeText(MoreThemesActivity.this, msg.obj != null ? (String) msg.obj : getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(MoreThemesActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					int themeType = (Integer) msg.obj;
					// The entity at the index the request was sent for is updated, even if another
					// row was tapped since.
					themes.get(msg.arg1).setThemeType(themeType);
					// If that row is still the last one tapped, only its button is redrawn;
					// otherwise the whole list refreshes so the row picks up its new type.
					if (msg.arg1 == clickIndex)
						setSubscribe(clickSubscribe, themeType);
					else
						adapter.notifyDataSetChanged();
					// Writes the list back to the application so the change outlives this screen.
					FmTmApplication.getInstance().setThemesList(themes);
					break;
				}
				super.handleMessage(msg);
			};
		};
	}

}
