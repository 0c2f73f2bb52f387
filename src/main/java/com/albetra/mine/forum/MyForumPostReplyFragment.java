/*
 * Shows the current user's forum replies in a paged pull-to-refresh list, loading 25 entries per
 * page from the "replyForumList" request. Pull gestures start a GetDataTask, which checks the page
 * against maxPage and either calls httpPost or reports the end of the list. Responses and failures
 * return to the main thread as handler messages, then go through parseJsonStr into showMainLayout
 * or showEmptyLayout. The first page's JSON is saved under KEY, so that an offline start can
 * render it. The pageIndex, maxPage and posts fields are shared by the handler, the task and the
 * adapter.
 */
package com.albetra.mine.forum;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetworkImageView;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.emojicon.EmojiconTextView;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.ForumPostReplyEntity;
import com.albetra.entity.ForumPostReplyListEntity;
import com.albetra.forum.ForumPostDetailActivity;
import com.albetra.util.JsonCacheUtil;
import com.albetra.view.ProgressDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MyForumPostReplyFragment extends Fragment {

	private final String KEY = "MyForumPostReplyFragment";
	private View view;
	private MyForumActivity activity;
	private RequestQueue mQueue;

	/**
	 * Page of the latest request; the request body reads it, and a failed later page steps it back
	 * by one.
	 */
	private int pageIndex = 0;
	/**
	 * Stays -1 until a first page has been parsed, and then holds ceil(total / 25).
	 */
	private int maxPage = -1;
	private float density;

	private PullToRefreshListView pullToRefreshListView;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private View endView;
	private LinearLayout onlineCollectionEmpty;
	private LinearLayout onlineExchangeEmpty;
	private LinearLayout onlineEmpty;
	private LinearLayout offlineEmpty;

	private ProgressDialog dialog;
	private ImageLoader loader;
	/**
	 * Time text stamped after each successful parse, shown as the last-updated label on the next
	 * pull.
	 */
	private String lastUpdate;

	private PostAdapter adapter;
	/**
	 * Latest task started by a pull; a touch scroll during a refresh cancels it.
	 */
	private GetDataTask task;

	/**
	 * Rows in the adapter; the click listener also reads them, so page 0 replaces the list and
	 * later pages append to it.
	 */
	private List<ForumPostReplyEntity> posts = new ArrayList<ForumPostReplyEntity>();

	private ListView listView;
	private Handler handler;

	@Override
	public void onDestroyView() {
		// Leaving the view resets the application's unread forum count and makes the activity
		// redraw its red dot.
		super.onDestroyView();
		FmTmApplication.getInstance().setUnreadForum(0);
		activity.setRedDot();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The cast requires the host activity to be a MyForumActivity.
		activity = (MyForumActivity) getActivity();

		adapter = new PostAdapter();
		mQueue = FMutils.newRequestQueue(activity);
		loader = new SelfImageoader(mQueue, FmTmApplication.getInstance()
				.getBitmapImageCache());

		density = FmTmApplication.getInstance().getDensity();

		dialog = new ProgressDialog(activity);

		// The handler must exist before initLayout, because initLayout may call httpPost, whose
		// callbacks post to it.
		initHandler();
		initView();
		initLayout();
	}

	private void initHandler() {
		handler = new Handler() {

			// 1: request failed, 2: request succeeded, 3: no more pages, 4: refresh cancelled
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Both pull views are stopped because either one may have started the request.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}
					// NETWORK_ON: network available
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						if (activity != null) {
							Toast.makeText(
									activity,
									getString(R.string.get_data_fail),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						if (activity != null) {
							Toast.makeText(
									activity,
									getString(R.string.home_offline_mode),
									Toast.LENGTH_SHORT).show();
						}
					}
					// A failed first page shows the offline empty layout; a failed later page
					// keeps the list and steps pageIndex back.
					if (pageIndex > 0) {
						pageIndex--;
					} else {
						showEmptyLayout(false);
					}
					break;
				case 2:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}
					// On success, msg.obj carries the raw JSON text of the response.
					String jsonStr = (String) msg.obj;
					if (parseJsonStr(jsonStr)) {
						lastUpdate = DateFormat.getDateTimeInstance().format(
								new Date());
						if (pageIndex == 0) {
							// Only a first page is cached, since it is the page initLayout renders
							// when the network is off.
							JsonCacheUtil.backupEntity(KEY, jsonStr);
						}
					} else {
						if (pageIndex == 0) {
							showEmptyLayout(true);
						}
						if (pageIndex > 0) {
							pageIndex--;
						}
					}
					break;
				case 3:
					// Message 3 carries the pull type, 122 or 121, that GetDataTask received as
					// params[1].
					int type = (Integer) msg.obj;
					// 122: refresh, 121: load more
					if (type == 122) {
						if (activity != null) {
							Toast.makeText(activity,
									getString(R.string.refresh_complete),
									Toast.LENGTH_SHORT).show();
						}
					} else if (type == 121) {
						if (activity != null) {
							Toast.makeText(activity,
									getString(R.string.load_to_last_page),
									Toast.LENGTH_SHORT).show();
						}
						// Pull-up is turned off at the last page; showMainLayout(entity) sets
						// Mode.BOTH again when a later page arrives.
						pullToRefreshListView
								.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					if (pullToRefreshScrollView.isRefreshing()) {
						pullToRefreshScrollView.onRefreshComplete();
					}
					if (listView.getFooterViewsCount() < 2) {
						listView.addFooterView(endView, null, false);
					}
					break;
				case 4:
					// Sent by the scroll listener when a touch scroll interrupts a running
					// refresh.
					pullToRefreshListView.onRefreshComplete();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initView() {
		pullToRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);

		// Footer shown at the end of the list, added with isSelectable false so taps on it are
		// ignored.
		endView = LayoutInflater.from(activity).inflate(R.layout.view_end, null);

		listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// The label uses lastUpdate from the previous successful load, so it stays
						// unset until one page has parsed.
						if (!TextUtils.isEmpty(lastUpdate)) {
							pullToRefreshScrollView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getString(R.string.last_update)
													+ lastUpdate);
						}

						task = new GetDataTask();
						// The scroll view appears only with the empty layouts, so its pull always
						// reloads page 0.
						task.execute(new Integer[] { 0, 122 });
					}
				});
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A new first page may not be the last, so the end footer added earlier is
						// taken out.
						if (listView.getFooterViewsCount() > 1) {
							listView.removeFooterView(endView);
						}
						if (!TextUtils.isEmpty(lastUpdate)) {
							pullToRefreshListView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getString(R.string.last_update)
													+ lastUpdate);
						}

						task = new GetDataTask();
						task.execute(new Integer[] { 0, 122 });
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						task = new GetDataTask();
						// Asks for the page after the current one; for example, with pageIndex 1
						// it asks for page 2, and GetDataTask decides whether that page exists.
						task.execute(new Integer[] { pageIndex + 1,
								121 });
					}
				});
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (pullToRefreshListView.isRefreshing()) {
						handler.sendEmptyMessage(4);
						if (task != null) {
							task.cancel(true);
						}
					}
					// Touching the list while a refresh runs ends the indicator and cancels the
					// task.
					mQueue.cancelAll(KEY);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		pullToRefreshListView.setAdapter(adapter);

		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracting one skips a header row ahead of the first post in the list's
				// positions.
				ForumPostReplyEntity entity = posts.get(position - 1);
				Intent intent = new Intent(activity,
						ForumPostDetailActivity.class);
				intent.putExtra("postId", entity.getReplyPostId());
				activity.startActivity(intent);
			}
		});

		onlineCollectionEmpty = (LinearLayout) view
				.findViewById(R.id.llayout_online_collection_empty);
		onlineExchangeEmpty = (LinearLayout) view
				.findViewById(R.id.llayout_online_exchange_empty);
		onlineEmpty = (LinearLayout) view
				.findViewById(R.id.llayout_online_empty);
		offlineEmpty = (LinearLayout) view
				.findViewById(R.id.llayout_offline_empty);

		onlineCollectionEmpty.setVisibility(View.GONE);
		onlineExchangeEmpty.setVisibility(View.GONE);
		onlineEmpty.setVisibility(View.GONE);
		offlineEmpty.setVisibility(View.GONE);
	}

	private void initLayout() {
		// With rows already present, as when the view is recreated while posts survives, the list
		// is shown again without a fetch.
		if (posts == null || posts.size() == 0) {
			if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
				httpPost();
			} else {
				// Offline start: the cached first page is parsed, and if it is absent or unusable
				// the offline empty layout is shown.
				String json = JsonCacheUtil.getEntityJsonStr(KEY);
				if (!parseJsonStr(json)) {
					showEmptyLayout(false);
				}
			}
		} else {
			showMainLayout();
		}
	}

	/**
	 * Returns true only when the text parses to a BaseEntity with resCode 0 and a content object.
	 * In that case the page is also rendered, so callers treat false as the only cue to show an
	 * empty state.
	 */
	private boolean parseJsonStr(String jsonStr) {
		boolean result = false;
		if (!TextUtils.isEmpty(jsonStr)) {
			BaseEntity<ForumPostReplyListEntity> baseEntity = JSON
					.parseObject(
							jsonStr,
							new TypeReference<BaseEntity<ForumPostReplyListEntity>>() {
							});
			if (baseEntity != null && baseEntity.getResCode() == 0
					&& baseEntity.getResContent() != null) {
				ForumPostReplyListEntity forumPostReplyListEntity = baseEntity
						.getResContent();

				showMainLayout(forumPostReplyListEntity);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Hides the list and shows the scroll view, which holds the empty layouts; isOnline picks the
	 * online or offline message.
	 */
	private void showEmptyLayout(boolean isOnline) {
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshScrollView.setVisibility(View.VISIBLE);

		if (isOnline) {
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.VISIBLE);
			offlineEmpty.setVisibility(View.GONE);
		} else {
			onlineCollectionEmpty.setVisibility(View.GONE);
			onlineExchangeEmpty.setVisibility(View.GONE);
			onlineEmpty.setVisibility(View.GONE);
			offlineEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Merges one parsed page into posts and shows it. Page 0 also clears the old rows and sets
	 * maxPage: for example, total 60 gives ceil(2.4) = 3, so pages 0 to 2 can be fetched.
	 */
	private void showMainLayout(
			ForumPostReplyListEntity forumPostReplyListEntity) {
		if (pageIndex == 0) {
			posts.clear();
			int total = forumPostReplyListEntity.getTotal();
			maxPage = (int) Math.ceil(total / 25.0);
		}
		// Pull-up is allowed again first, and is turned off below when the page turns out to be
		// short.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		List<ForumPostReplyEntity> postReplyEntities = forumPostReplyListEntity
				.getPostlist();
		if (postReplyEntities != null && postReplyEntities.size() > 0) {
			posts.addAll(postReplyEntities);
			showMainLayout();

			// A page with fewer than 25 rows is taken as the last page, whatever maxPage says.
			if (postReplyEntities.size() < 25) {
				pullToRefreshListView
						.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				if (listView.getFooterViewsCount() < 2) {
					listView.addFooterView(endView, null, false);
				}
			}
		} else {
			if (pageIndex == 0) {
				// An empty first page shows the online empty layout when the network state is NETWORK_ON,
				// and the offline one otherwise. An empty later page leaves the list as it is.
				showEmptyLayout(FmTmApplication.getInstance()
						.getNetworkState() == FmTmApplication.NETWORK_ON);
			}
		}
	}

	private void showMainLayout() {
		// Checks the whole list, so a first page of, say, 10 rows disables pull-up and adds the
		// end footer.
		if (posts.size() < 25) {
			pullToRefreshListView
					.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			if (listView.getFooterViewsCount() < 2) {
				// Counting the footers keeps repeated calls from adding endView more than once.
				listView.addFooterView(endView, null, false);
			}
		}
		pullToRefreshScrollView.setVisibility(View.GONE);
		pullToRefreshListView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends a request for the page in pageIndex, with a body such as {"pageIndex":2}. The response
	 * arrives as message 2 and any error as message 1.
	 */
	private void httpPost() {
		String content = "{\"pageIndex\":" + pageIndex + "}";
		// Dismissing the progress dialog, including by the user, cancels every request tagged
		// "replyForumList".
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll("replyForumList");
			}
		});

		JsonObjectRequest request = new JsonObjectRequest(FMutils.PostUrlContent(activity, "replyForumList", FmTmApplication.getInstance().getFMUtil()), content, new Listener<JSONObject>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The dialog appears only for loads not started by a pull, since a pull shows its
                // own indicator.
                if (!dialog.isShowing()
                        && pullToRefreshListView.getState() != PullToRefreshBase.State.REFRESHING
                        && pullToRefreshScrollView.getState() != PullToRefreshBase.State.REFRESHING) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The JSON is sent back as a string, so parseJsonStr and the cache see the same
                // text.
                handler.obtainMessage(2, jsonObject.toString()).sendToTarget();

            }

            @Override
            public void onError(FMutilsError error) {
                super.onError(error);
                handler.sendEmptyMessage(1);
            }
        });
        request.setTag("replyForumList");
        // The cache lifetime for this request is given in days.
        request.setCacheExpireTime(TimeUnit.DAYS, 2000);
        mQueue.add(request);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the queue created in onViewCreated, so no callbacks run after the fragment is
		// destroyed.
		mQueue.stop();
	}

	/**
	 * Takes params[0] as the page to fetch and params[1] as the pull type, 122 for refresh or 121
	 * for load more.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground(Integer... params) {
			// A maxPage of -1 means no first page has been parsed yet, so any page is allowed.
			// Otherwise page 0 and pages below maxPage are fetched. For example, with maxPage 3 a
			// pull-up asking for page 3 posts message 3 instead of a request.
			if (params[0] == 0 || (maxPage > 0 && params[0] < maxPage) || maxPage == -1) {
				// pageIndex has to be set before httpPost, which reads it when building the
				// request body.
				pageIndex = params[0];
				httpPost();
			} else {
				// The page is out of range, so no request is sent, and the handler ends the
				// refresh and adds the end footer.
				handler.obtainMessage(3, params[1])
						.sendToTarget();
			}
			return null;
		}
	}

	/**
	 * Binds each entry in posts to a reply row; rows are reused through the ViewHolder kept in the
	 * view's tag.
	 */
	private class PostAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return posts.size();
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(activity,
						R.layout.item_post_reply_of_my_forum, null);
				holder.postByPic = (NetworkImageView) convertView
						.findViewById(R.id.image_post_by_pic);
				holder.postBy = (TextView) convertView
						.findViewById(R.id.text_post_by);
				holder.postLevel = (ImageView) convertView
						.findViewById(R.id.image_post_level);
				holder.job = (ImageView) convertView
						.findViewById(R.id.image_job);
				holder.host = (ImageView) convertView
						.findViewById(R.id.image_host);
				holder.time = (TextView) convertView.findViewById(R.id.text_time);
				holder.detail = (EmojiconTextView) convertView
						.findViewById(R.id.text_post_detail);
				holder.originTitle = (EmojiconTextView) convertView
						.findViewById(R.id.text_origin_title);
				holder.typeName = (TextView) convertView
						.findViewById(R.id.text_type_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ForumPostReplyEntity entity = posts.get(position);
			if (!TextUtils.isEmpty(entity.getPostByPic())) {
				// A new URL clears the default image first, so a recycled row does not keep an old
				// placeholder.
				holder.postByPic.setDefaultImageResId(0);
				holder.postByPic.setmyTag(R.id.image_post_by_pic);
				holder.postByPic.setcornerImageUrl(entity.getPostByPic(), loader,
						density);
			} else {
				// An empty URL clears any earlier image request on a recycled row before the
				// default head is set.
				holder.postByPic.setcornerImageUrl(null, loader,density);
				holder.postByPic.setDefaultImageResId(R.mipmap.default_user_head);
			}
			holder.postBy.setText(entity.getPostBy());
			FmTmApplication.getInstance().setLevelImage(holder.postLevel, entity.getPostLv());
			// forumAdmin 1 and 2 pick the small and big keeper icons; any other value hides the
			// icon, which matters for reused rows.
			switch (entity.getForumAdmin()) {
			default:
				holder.job.setVisibility(View.GONE);
				break;
			case 1:
				holder.job.setVisibility(View.VISIBLE);
				holder.job.setBackgroundResource(R.mipmap.icon_house_keeper_small);
				break;
			case 2:
				holder.job.setVisibility(View.VISIBLE);
				holder.job.setBackgroundResource(R.mipmap.icon_house_keeper_big);
				break;
			}
			if (1 == entity.getHost()) {
				holder.host.setVisibility(View.VISIBLE);
			} else {
				holder.host.setVisibility(View.GONE);
			}
			holder.time.setText(entity.getPostTime());
			holder.detail.setText(entity.getPostDetail());
			holder.originTitle.setText(entity.getReplyTitle());
			// The "from" string is a format pattern that takes the reply's post type name.
			String from = String.format(getResources()
					.getString(R.string.from),
					entity.getReplyPostTypeName());
			holder.typeName.setText(from);

			return convertView;
		}

	}
	
	/**
	 * Child views of one row, looked up once when the row is inflated.
	 */
	private static class ViewHolder {
		NetworkImageView postByPic;
		TextView postBy;
		ImageView postLevel;
		ImageView job;
		ImageView host;
		TextView time;
		EmojiconTextView detail;
		EmojiconTextView originTitle;
		TextView typeName;
	}
}
