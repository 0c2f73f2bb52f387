package com.albetra.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.albetra.R;
import com.albetra.emojicon.emoji.Emojicon;

/**
 * The emoji keyboard: the three emoji pages in a pager. The static helpers type an emoji into an
 * EditText or delete the char (or emoji) before its cursor.
 */
public class EmojiconsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewPager pager = (ViewPager) inflater.inflate(R.layout.emojicons, container, false);
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return EmojiconGridFragment.newInstance(position + 1);
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		return pager;
	}

	/** Puts the emoji in place of the selection, or at the cursor. */
	public static void input(EditText editText, Emojicon emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
	}

	/** Deletes the selection, or else the whole char or emoji before the cursor. */
	public static void backspace(EditText editText) {
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (end > 0) {
			text.delete(Character.offsetByCodePoints(text, end, -1), end);
		}
	}
}
