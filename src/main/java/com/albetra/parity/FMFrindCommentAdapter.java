/*
 * Binds a list of friend comments into rows, each with an avatar, a name, a date, a source, a star
 * rating, comment text and a nested list of replies. Text wider than about three lines is cut and
 * ends in "...>>". A textClickListener on it switches between the full text and the cut text,
 * installing a new listener with the opposite state on each tap. A row with more than three
 * replies shows three of them plus a toggle row, unless its commid equals the expandedId passed to
 * refresh(). Each avatar and reply view is rebuilt on every bind, and tapping a reply opens
 * FMReplyActivity. The owner must call destroy() to stop the adapter's request queue.
 */
package com.albetra.parity;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.image.NetBitmapworkImageView;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMFrindCommentListInfoEntity;
import com.albetra.entity.SimpleReplyEntity;
import com.albetra.view.CustomTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友点评Adapter
 */
public class FMFrindCommentAdapter extends ArrayAdapter<FMFrindCommentListInfoEntity> {

	private final int screenWidth = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().widthPixels;
	private Activity activity;
	private float density = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics().density;
	/**
	 * Commid of the comment whose replies start expanded; -1 selects none.
	 */
	private int expandedId = -1;

	/**
	 * Field initialisers run after super(), so getContext() already returns the activity here.
	 */
	private RequestQueue mQueue = FMutils.newRequestQueue(getContext());
	private ImageLoader loader = new SelfImageoader(mQueue, null);

	private BitmapLoader cacheLoader = FmTmApplication.getInstance().getLoader();
	private String goodsId;
	private int flushFlag;

	public FMFrindCommentAdapter(Activity activity, List<FMFrindCommentListInfoEntity> objects, int flushFlag, String goodsId) {
		super(activity, 0, objects);
		this.activity = activity;
		this.flushFlag = flushFlag;
		this.goodsId = goodsId;
		// Keeps its own copy, so refresh() clears this copy and not the caller's list.
		this.list = new ArrayList<FMFrindCommentListInfoEntity>();
		this.list.addAll(objects);
	}

	public void destroy() {
		mQueue.stop();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reuses a recycled row's holder instead of looking up its views again.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.compare_price_frindcomment_info, parent, false);
			holder = new ViewHolder();
			holder.image = (NetBitmapworkImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.detail = (CustomTextView) convertView.findViewById(R.id.detail);
			holder.from = (TextView) convertView.findViewById(R.id.from);
			holder.star = (RatingBar) convertView.findViewById(R.id.star);
			holder.replyOfReply = (LinearLayout) convertView.findViewById(R.id.reply_of_reply);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FMFrindCommentListInfoEntity data = getItem(position);
		holder.date.setText(data.getDate());
		// getDetail() must not return null, since it is trimmed without a check.
		String detailText = data.getDetail().trim();
		TextPaint paint = holder.detail.getPaint();
		float len = paint.measureText(detailText);
		DisplayMetrics dm = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics();
		// Budget is three lines of the screen width less a 105dp margin. Example: 1080px wide at
		// density 3 gives (1080 - 315) * 3 = 2295px.
		if (len > (dm.widthPixels - 105 * density) * 3) {
			// 然后从第0个字符开始循环 拿出3行大概长度替换，根据手机大小写（可以避免到时候如果分辨率低，字体大的显示就行数占不满3行问题）。
			String cutText = detailText;
			// Cuts just before the first prefix whose width with "...>>" appended exceeds the
			// budget. If no prefix exceeds it, the full text is kept.
			for (int j = 0; j < detailText.length(); j++) {
				float cutWidth = paint.measureText(detailText.substring(0, j) + "...>>");
				if (cutWidth > (dm.widthPixels - 105 * density) * 3) {
					// When j is the first failing length, j - 1 characters are kept. E.g. j = 40
					// keeps 39 characters plus "...>>", and Math.max covers j = 0.
					cutText = detailText.substring(0, Math.max(0, j - 1)) + "...>>";
					break;
				}
			}
			holder.detail.SetText(cutText);
			holder.detail.setVisibility(View.VISIBLE);
			// The margin passed is the same 105 used in the budget, so collapsing again cuts at
			// the same point.
			holder.detail.setOnClickListener(new textClickListener(true, detailText, 105));
		} else {
			holder.detail.SetText(detailText);
			// a recycled row may still carry the expand listener of a previous long comment
			holder.detail.setOnClickListener(null);
		}

		// 设置来自于
		String fromName = data.getFrom();
		// The source line is hidden when the comment has no source.
		if (TextUtils.isEmpty(fromName)) {
			holder.from.setVisibility(View.GONE);
		} else {
			holder.from.setVisibility(View.VISIBLE);
			holder.from.setText(activity.getString(R.string.come_from) + fromName);
		}
		float grade = data.getGrade();
		// A grade of 0 hides the stars.
		if (grade == 0f) {
			holder.star.setVisibility(View.GONE);
		} else {
			holder.star.setVisibility(View.VISIBLE);
			holder.star.setRating(grade);
		}
		String nameText;
		String imageUrl;
		// Guests always show the tourist string in place of any poster name.
		if (data.getGuest() == 1) {// 游客
			nameText = activity.getString(R.string.tourist);
		} else {
			nameText = data.getPostBy();
		}
		holder.name.setText(nameText);
		
		if (data.getGuest() == 1) { // 游客
		}
		
		// No avatar URL for guests, for an empty name or for a missing picurl.
		if (data.getGuest() == 1) {
			imageUrl = null;
		} else if (!TextUtils.isEmpty(nameText)) {
			if (data.getPicurl() != null) {
				imageUrl = data.getPicurl();
			} else {
				imageUrl = null;
			}
		} else {
			imageUrl = null;
		}

		if (data.getGuest() == 1 || TextUtils.isEmpty(imageUrl)) {
		}
		// The error bitmap is set on every bind before the URL is set.
		holder.image.setErrorImageBitmap(cacheLoader.loadBitmap(R.drawable.user_head));
		holder.image.setcornerImageUrl(imageUrl, loader, density);

		// Clears replies left over from the row this view last showed.
		holder.replyOfReply.removeAllViews();
		final List<SimpleReplyEntity> replies = data.getReplylist();
		// getReplylist() must not return null.
		final List<TextView> replyOfReplyTexts = initReplyOfReplyTexts(replies, data);
		if (replyOfReplyTexts.size() > 0) {
			convertView.findViewById(R.id.replies_divider).setVisibility(View.VISIBLE);
			holder.replyOfReply.setVisibility(View.VISIBLE);
			// With more than 3 replies, only the comment whose commid equals expandedId starts expanded.
			// The toggle's label text is the only record of its state.
			if (replyOfReplyTexts.size() > 3) {
				if (expandedId == data.getCommid()) {
					// Final copy so the click listener can reach this row's holder.
					final ViewHolder holder1 = holder;
					for (int j = 0; j < replyOfReplyTexts.size(); j++) {
						holder.replyOfReply.addView(replyOfReplyTexts.get(j));
					}
					final TextView more = new TextView(activity);
					more.setText("收回更多>>");
					more.setGravity(Gravity.CENTER);
					holder.replyOfReply.addView(more);
					more.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// When collapsed, the toggle is removed, replies from index 3 on are
							// appended and the toggle goes back at the end. When expanded,
							// removing the child at index 3 size - 3 times drops the extra
							// replies; for 5 replies r0..r4 and the toggle, two removals leave r0,
							// r1, r2 and the toggle.
							if (more.getText().toString().contains("更多回复")) {
								holder1.replyOfReply.removeView(more);
								for (int j = 3; j < replyOfReplyTexts.size(); j++) {
									holder1.replyOfReply.addView(replyOfReplyTexts.get(j));
								}
								more.setText("收回更多>>");
								holder1.replyOfReply.addView(more);
							} else {
								more.setText("更多回复>>");
								for (int j = 3; j < replyOfReplyTexts.size(); j++) {
									holder1.replyOfReply.removeViewAt(3);
								}
							}
						}
					});
				} else {
					final ViewHolder holder1 = holder;
					// Collapsed start: only the first three replies, then the toggle.
					for (int j = 0; j < 3; j++) {
						holder.replyOfReply.addView(replyOfReplyTexts.get(j));
					}
					final TextView more = new TextView(activity);
					more.setText("更多回复>>");
					more.setGravity(Gravity.CENTER);
					holder.replyOfReply.addView(more);
					more.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (more.getText().toString().contains("更多回复")) {
								holder1.replyOfReply.removeView(more);
								for (int j = 3; j < replyOfReplyTexts.size(); j++) {
									holder1.replyOfReply.addView(replyOfReplyTexts.get(j));
								}
								more.setText("收回更多>>");
								holder1.replyOfReply.addView(more);
							} else {
								more.setText("更多回复>>");
								for (int j = 3; j < replyOfReplyTexts.size(); j++) {
									holder1.replyOfReply.removeViewAt(3);
								}
							}
						}
					});
				}

			} else {
				// Three or fewer replies are all shown, with no toggle.
				for (int j = 0; j < replyOfReplyTexts.size(); j++) {
					holder.replyOfReply.addView(replyOfReplyTexts.get(j));
				}
			}
		} else {
			convertView.findViewById(R.id.replies_divider).setVisibility(View.GONE);
			holder.replyOfReply.setVisibility(View.GONE);
		}
		return convertView;
	}

	private List<TextView> initReplyOfReplyTexts(final List<SimpleReplyEntity> replys, final FMFrindCommentListInfoEntity entity) {
		List<TextView> replyOfReplyTexts = new ArrayList<TextView>();
		// One view per reply, in the list's order.
		for (int i = 0; i < replys.size(); i++) {
			SimpleReplyEntity replyEntity = replys.get(i);
			TextView tv = initOneReplyOfReplyText(replyEntity, entity);
			replyOfReplyTexts.add(tv);
		}
		return replyOfReplyTexts;
	}

	private TextView initOneReplyOfReplyText(final SimpleReplyEntity replyEntity, final FMFrindCommentListInfoEntity entity) {
		String postBy = replyEntity.getPostBy();
		// An empty poster or target is shown with the guest word.
		if (TextUtils.isEmpty(postBy)) {
			postBy = "游客";
		}
		String replyTo = replyEntity.getReplyTo();
		if (TextUtils.isEmpty(replyTo)) {
			replyTo = "游客";
		}
		String detail = replyEntity.getDetail();
		String text = postBy + "回复" + replyTo + "：" + detail;
		TextView tv = (TextView) activity.getLayoutInflater().inflate(R.layout.item_reply, null);
		tv.setTextSize(14);
		tv.setTextColor(0xff333333);
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// Spans colour the poster grey, the connecting word blue and the target grey. Example:
		// poster "Ann" and a two-character connector give 0-3 grey, 3-5 blue, then grey from 5 for
		// the target's length; the detail keeps 0xff333333.
		style.setSpan(new ForegroundColorSpan(0xff666666), 0, postBy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(0xff33bdf5), postBy.length(), postBy.length() + "回复".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(0xff666666), (postBy + "回复").length(), (postBy + "回复").length() + replyTo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(style);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 评论回复
				FMReplyActivity.commentReplyActivity(activity, goodsId, entity.getCommid(), replyEntity.getCommentId(), replyEntity.getFmUid(), replyEntity.getPostBy());
			}
		});
		return tv;
	}

	private List<FMFrindCommentListInfoEntity> list;

	/**
	 * 刷新数据源
	 * 
	 * @param list
	 */
	public void refresh(List<FMFrindCommentListInfoEntity> list, int expandedId) {
		// expandedId selects which comment's reply thread is drawn expanded on the next bind.
		this.expandedId = expandedId;
		// Replaces this adapter's copy and sets expandedId before the rows are redrawn.
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * When flag is true, a tap shows the full text on up to 100 lines. When false, it re-shortens
	 * to the same budget as getView, with inset as the dp margin, and limits the text to 3 lines.
	 * Each tap installs a new listener with the opposite flag.
	 */
	public class textClickListener implements View.OnClickListener {
		private boolean flag;
		private String fullText;
		private int inset;

		public textClickListener(boolean flag, String fullText, int inset) {
			this.flag = flag;
			this.fullText = fullText;
			this.inset = inset;
		}

		@Override
		public void onClick(View v) {
			// The cast holds because this listener is only set on the CustomTextView comment
			// field.
			CustomTextView tv = (CustomTextView) v;
			if (flag) {
				tv.SetText(fullText);
				// 100 lines lets the whole comment show.
				tv.setMaxLine(100);
				tv.setOnClickListener(new textClickListener(false, fullText, inset));
			} else {
				tv.setVisibility(View.VISIBLE);

				TextPaint paint = tv.getPaint();
				float len = paint.measureText(fullText);
				DisplayMetrics dm = FmTmApplication.getInstance().getFMUtil().getDisplayMetrics();
				// Short text is not changed here; only the line limit goes back to 3.
				if (len > (dm.widthPixels - inset * density) * 3) {
					String cutText = fullText;
					for (int i = 0; i < fullText.length(); i++) {
						float cutWidth = paint.measureText(fullText.substring(0, i) + "...>>");
						if (cutWidth > (dm.widthPixels - inset * density) * 3) {
							cutText = fullText.substring(0, Math.max(0, i - 1)) + "...>>";
							break;
						}
					}
					tv.SetText(cutText);
				}
				tv.setMaxLine(3);
				tv.setOnClickListener(new textClickListener(true, fullText, inset));
			}
		}
	}

	/**
	 * Cached on each row view through setTag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		NetBitmapworkImageView image;
		LinearLayout replyOfReply;
		TextView name;
		TextView date;
		CustomTextView detail;
		TextView from;
		RatingBar star;
	}
}
