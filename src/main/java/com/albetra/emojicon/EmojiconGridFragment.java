/*
 * newInstance stores the page number in the fragment arguments. onCreateView reads that number
 * back and picks one of three fixed emoji arrays. The same array then backs both the adapter and
 * onItemClick, so both depend on onCreateView having run. Each tap is tested for the delete cell
 * and sent to one of two listener interfaces. The listener is looked up on every tap, not kept.
 */
package com.albetra.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.albetra.R;
import com.albetra.emojicon.emoji.Emojicon;
import com.albetra.emojicon.emoji.Page1;
import com.albetra.emojicon.emoji.Page2;
import com.albetra.emojicon.emoji.Page3;

/**
 * One page of emoji (Page1, Page2 or Page3) in a grid. The page's last cell, code point 0, is the
 * delete key. Taps go to the first of the parent fragments, the target fragment or the activity
 * that listens for them.
 */
public class EmojiconGridFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String ARG_PAGE = "page";

	private Emojicon[] data;

	public static EmojiconGridFragment newInstance(int page) {
		EmojiconGridFragment fragment = new EmojiconGridFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing arguments bundle or a missing key gives page 1. Any value other than 2 or 3
		// also falls back to Page1, for example 0 or 7.
		int page = getArguments() == null ? 1 : getArguments().getInt(ARG_PAGE, 1);
		data = page == 3 ? Page3.DATA : page == 2 ? Page2.DATA : Page1.DATA;
		GridView grid = (GridView) inflater.inflate(R.layout.emojicon_grid, container, false);
		grid.setAdapter(new EmojiAdapter());
		grid.setOnItemClickListener(this);
		return grid;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Indexing data by position is valid because the adapter reports data.length as its count.
		Emojicon emojicon = data[position];
		if (isBackspace(emojicon)) {
			OnEmojiconBackspaceClickedListener listener = findListener(OnEmojiconBackspaceClickedListener.class);
			if (listener != null) {
				listener.onEmojiconBackspaceClicked(view);
			}
		} else {
			OnEmojiconClickedListener listener = findListener(OnEmojiconClickedListener.class);
			if (listener != null) {
				listener.onEmojiconClicked(emojicon);
			}
		}
	}

	/**
	 * The emoji string must be non-empty, because codePointAt(0) on an empty string throws. Only a
	 * first code point of 0 marks the delete cell.
	 */
	private static boolean isBackspace(Emojicon emojicon) {
		return emojicon.getEmoji().codePointAt(0) == 0;
	}

	/**
	 * Search order is the nearest parent fragment first, then each ancestor, then the target
	 * fragment, then the activity. The first match wins. isInstance(null) is false, so a missing
	 * target fragment or a detached activity is passed over. When nothing matches, the result is
	 * null and the tap is dropped.
	 */
	private <T> T findListener(Class<T> type) {
		for (Fragment f = getParentFragment(); f != null; f = f.getParentFragment()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		if (type.isInstance(getTargetFragment())) {
			return type.cast(getTargetFragment());
		}
		return type.isInstance(getActivity()) ? type.cast(getActivity()) : null;
	}

	private class EmojiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when it is an ImageView; otherwise a new cell is
			// inflated.
			ImageView image = convertView instanceof ImageView ? (ImageView) convertView
					: (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.emojicon_item, parent, false);
			Emojicon emojicon = data[position];
			// A code point that EmojiconHandler does not know gives resource 0, so that cell gets
			// no picture.
			image.setImageResource(isBackspace(emojicon) ? R.drawable.emoji_delete
					: EmojiconHandler.getEmojiResource(emojicon.getEmoji().codePointAt(0)));
			return image;
		}
	}

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}
}
