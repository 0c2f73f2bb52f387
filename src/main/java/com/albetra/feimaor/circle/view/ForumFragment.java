/*
 * Shows the post list for one theme and type filter and keeps its paging data in step with the
 * hosting FMForumPostListActivity. The pager adapter calls bindFilter, and sometimes restoreState,
 * before the fragment is shown. onActivityCreated then sets up the list and fills it from the
 * network, the in-memory JSON cache or the disk cache. Each batch of parsed posts passes through
 * handleResponse into postList and is published to the activity as a Bundle, which restoreState
 * can replay. A fragmentIndex below zero blocks loading, restoring and requests.
 */
package com.albetra.feimaor.circle.view;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.Mobi.fmutils.RequestManager;
import com.android.Mobi.fmutils.RequestUrlBuilder;
import com.android.Mobi.fmutils.cache.CacheManager;
import com.android.Mobi.fmutils.request.HttpRequest;
import com.android.Mobi.fmutils.callback.ResponseCallback;
import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.circle.util.CircleCacheLoader;
import com.albetra.feimaor.circle.util.CircleJsonParser;
import com.albetra.feimaor.circle.activity.FMForumPostListActivity;
import com.albetra.feimaor.circle.adapter.PostListAdapter;
import com.albetra.feimaor.circle.entity.DetailPostEntity;
import com.albetra.feimaor.view.RTPullListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumFragment extends Fragment {
	private View rootView = null;
	private RTPullListView listView = null;

	private LinearLayout emptyView = null;
	private RelativeLayout loadingView = null;
	private LinearLayout errorView = null;
	private Button retryButton = null;
	private TextView errorText = null;

	/**
	 * Page to request; at 0, the first page, the response also sets total and pageNumber, and
	 * overrides may be written back to the caches.
	 */
	int pageIndex = 0;
	/**
	 * Starts at 25 and is replaced by a positive pageNum from the first page's response.
	 */
	int pageNumber = 25;
	int total = 0;
	int themeId, typeFilter;
	/**
	 * Set from the pager adapter; -1 marks a fragment that must not load.
	 */
	int fragmentIndex = -1;

	ArrayList postList;
	private PostListAdapter postAdapter = null;
	Handler handler;
	RequestManager requestQueue;
	private ResponseCallback imageLoader;
	LinearLayout footerView;
	FMForumPostListActivity activity;
	String fragmentTag;
	private boolean reloadOnCreate = false;
	// postId, replyNum, shareNum, goodNum to patch into the loaded list
	private int[] countOverrides = null;
	boolean footerAttached = false;
	private Bundle pendingState = null;

	/**
	 * Called by ForumPagerAdapter before the fragment is used. For theme 7 and type 2, the tag is
	 * "Fragment_7_2". An empty extras array is kept and counts as no overrides.
	 */
	public final void bindFilter(int id, int typeIndex, int position, boolean reload, int... extras) {
		themeId = id;
		typeFilter = typeIndex;
		fragmentIndex = position;
		reloadOnCreate = reload;
		fragmentTag = "Fragment_" + id + "_" + typeIndex;
		countOverrides = extras;
	}

	/**
	 * Rebuilds the list from a Bundle with the keys that publishToActivity writes, plus
	 * firstVisible for the scroll position. The saved posts are appended to postList, not swapped
	 * in.
	 */
	public final void restoreState(Bundle state) {
		pendingState = state;

		if (fragmentIndex >= 0) {
			if (footerAttached) {
				listView.removeFooterView(footerView);
				footerAttached = false;
			}

			total = state.getInt("total");
			pageNumber = state.getInt("pageNumber");
			pageIndex = state.getInt("pageIndex");

			ArrayList listEntity = state.getParcelableArrayList("listEntity");

			// A non-empty overrides array must hold all four values. Only positive counts are
			// applied, so {42, 5, 0, 9} sets post 42's reply count to 5 and its good count to 9
			// and keeps its share count. Every entry with that postId is patched.
			if (listEntity != null && countOverrides != null && countOverrides.length > 0) {
				for (Iterator i = listEntity.iterator(); i.hasNext();) {
					DetailPostEntity entity = (DetailPostEntity) i.next();

					if (entity.postId == countOverrides[0]) {
						if (countOverrides[1] > 0) {
							entity.setReplyNum(countOverrides[1]);
						}

						if (countOverrides[2] > 0) {
							entity.setShareNum(countOverrides[2]);
						}

						if (countOverrides[3] > 0) {
							entity.setGoodNum(countOverrides[3]);
						}
					}
				}
			}

			if (listEntity == null || listEntity.size() <= 0) {
				showEmpty();
			} else {
				showList();
				postList.addAll(listEntity);
				publishToActivity();

				if (postAdapter != null) {
					postAdapter.setPostList(postList);
				}

				listView.setSelection(state.getInt("firstVisible"));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view hierarchy is kept across view destruction; when it is reused it is detached
		// from its old parent, because a view can have only one parent.
		if (null != rootView) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			
			if (null != parent) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_forum_post_list, container, false);
		}
		
		if (listView == null) {
			listView = (RTPullListView) rootView.findViewById(R.id.mList);
		}
		
		if (emptyView == null) {
			emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view_container);
		}
		
		if (loadingView == null) {
			loadingView = (RelativeLayout) rootView.findViewById(R.id.loading_view_container);
		}
		
		if (errorView == null) {
			errorView = (LinearLayout) rootView.findViewById(R.id.error_view_container);
		}
		
		// The retry listener and the error text are set only the first time these views are looked
		// up.
		if (errorView != null) {
			if (retryButton == null) {
				retryButton = (Button) errorView.findViewById(R.id.retry_button);
				retryButton.setOnClickListener(new RetryClickListener(this));
			}
			
			if (errorText == null) {
				errorText = (TextView) errorView.findViewById(R.id.error_text);
				errorText.setText("帖子列表因网络问题无法显示，请您设置网络后重新加载");
			}
		}
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		activity = (FMForumPostListActivity) getActivity();
		handler = new ForumHandler(this);
		postList = new ArrayList();
		requestQueue = RequestUrlBuilder.createRequestManager(activity);
		imageLoader = new CacheManager(requestQueue, FeimaorApplication.getInstance().imageCache);

		postAdapter = new PostListAdapter(activity, requestQueue, imageLoader, handler, themeId);
		listView.setAdapter(postAdapter);
		listView.setonRefreshListener(new RefreshListener(this));
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setListener(new ScrollStateListener(this));

		// Source order: when the reload flag is set and getNetworkState() returns 211, fetch from
		// the server. Otherwise use the in-memory cached JSON. If there is none and the state is
		// 213, use the disk cache, or show the error view when that is empty too. In any other
		// state, fetch from the server.
		if (fragmentIndex >= 0) {
			if (reloadOnCreate && FeimaorApplication.getInstance().getNetworkState() == 211) {
				loadPosts();
			} else {
				JSONObject forum = FeimaorApplication.getInstance().getCachedJson(fragmentTag);
				
				if (forum == null) {
					if (FeimaorApplication.getInstance().getNetworkState() == 213) {
						forum = CircleCacheLoader.load(fragmentTag);

						if (forum != null) {
							listView.setUpdateTime(new Date().toLocaleString());
							// Copies the disk result into the in-memory cache, which is checked
							// first on the next creation.
							FeimaorApplication.getInstance().putCachedJson(fragmentTag, forum);
							handleResponse(applyCountOverrides(forum));
						} else {
							showNetworkError();
						}
					} else {
						loadPosts();
					}
				} else {
					listView.setUpdateTime(new Date().toLocaleString());
					handleResponse(applyCountOverrides(forum));
				}
			}
		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Patches the post matching countOverrides[0] in place and stops at the first match; counts of
	 * zero or less keep the server value. For the first page, the patched object is written back
	 * to both caches, so later loads show the same counts.
	 */
	private JSONObject applyCountOverrides(JSONObject forum) {
		if (countOverrides != null && countOverrides.length > 0) {
			int postId = countOverrides[0];
			int replyCount = countOverrides[1];
			int shareCount = countOverrides[2];
			int goodCount = countOverrides[3];

			JSONArray postArray = forum.optJSONObject("resContent").optJSONArray("postlist");

			for (int i = 0; i < postArray.length(); i++) {
				try {
					JSONObject jObject = postArray.getJSONObject(i);

					if (jObject != null && jObject.optInt("postId") == postId) {
						if (replyCount > 0) {
							jObject.put("replyNum", replyCount);
						}

						if (shareCount > 0) {
							jObject.put("shareNum", shareCount);
						}

						if (goodCount > 0) {
							jObject.put("goodNum", goodCount);
						}

						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (pageIndex == 0) {
				FeimaorApplication.getInstance().putCachedJson(fragmentTag, forum);
				CircleCacheLoader.save(fragmentTag, forum);
			}
		}

		return forum;
	}

	private void showEmpty() {
		// Only the first page can switch to the empty view; an empty later page leaves the loaded
		// list showing.
		if (pageIndex <= 0) {
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	final void showLoading() {
		listView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}

	private void showList() {
		listView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}

	final void showNetworkError() {
		listView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	final void handleResponse(JSONObject response) {
		if (footerAttached) {
			listView.removeFooterView(footerView);
			footerAttached = false;
		}

		JSONObject contentObject = response.optJSONObject("resContent");

		// A missing or zero pageNum keeps the current page size.
		if (pageIndex == 0) {
			total = contentObject.optInt("total");
			int num = contentObject.optInt("pageNum");

			if (num > 0) {
				pageNumber = num;
			}
		}

		ArrayList tmpList = CircleJsonParser.parsePostList(contentObject.optJSONArray("postlist"));

		if (tmpList.size() <= 0) {
			showEmpty();
		} else {
			showList();
			// Appends rather than replaces, so each page extends the list; the whole list is then
			// published and handed to the adapter.
			postList.addAll(tmpList);
			publishToActivity();

			if (postAdapter != null) {
				postAdapter.setPostList(postList);
			}
		}
	}

	private void publishToActivity() {
		// Snapshot of the whole list and its paging data; restoreState reads the same keys back.
		Bundle b = new Bundle();
		b.putParcelableArrayList("listEntity", postList);
		b.putInt("pageNumber", pageNumber);
		b.putInt("total", total);
		b.putInt("pageIndex", pageIndex);
		b.putInt("fragIndex", fragmentIndex);

		activity.saveFragmentState(b);
	}

	// Requests the first page again without changing pageIndex
	final void refreshPosts() {
		// For theme 7 and type 2 the body is {"themeId":7,"typefilter":2,"pageIndex":0}; the
		// response goes to RefreshLoadListener instead of PageLoadListener.
		if (fragmentIndex >= 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("{\"themeId\":").append(themeId);
			sb.append(",\"typefilter\":").append(typeFilter);
			sb.append(",\"pageIndex\":0}");

			HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(activity, "forumPostList",
					FeimaorApplication.getInstance().getServerAddress()), sb.toString(), new RefreshLoadListener(this));
			request.setTag("forum_list_fragment");
			request.prepare();
			requestQueue.add(request);
		}
	}

	final void loadPosts() {
		if (fragmentIndex >= 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("{\"themeId\":").append(themeId);
			sb.append(",\"typefilter\":").append(typeFilter);
			// Requests whatever page pageIndex currently holds; this method does not change
			// pageIndex.
			sb.append(",\"pageIndex\":").append(pageIndex).append("}");

			HttpRequest request = new HttpRequest(RequestUrlBuilder.buildUrl(activity, "forumPostList",
					FeimaorApplication.getInstance().getServerAddress()), sb.toString(), new PageLoadListener(this));
			request.setTag("forum_list_fragment");
			request.prepare();
			requestQueue.add(request);
		}
	}

}
