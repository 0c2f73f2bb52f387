package com.evnotec.yqbsdk.custom.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evnotec.yqbsdk.util.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A round menu: a main button that opens its items on an arc around it and closes them again. The
 * items spread evenly from fromDegrees to toDegrees (0 is to the right, 90 straight up; an arc may
 * cross 0, as 330 to 30 does) at a distance of the main size plus the child size. Clicking an item
 * closes the menu and reports the item's id.
 */
public class SatelliteMenu extends FrameLayout {

	public interface SateliteClickedListener {
		void eventOccured(int id);
	}

	private final ImageView mainImage;
	private final List<ImageView> itemViews = new ArrayList<ImageView>();
	private SateliteClickedListener listener;
	private float fromDegrees = 60f;
	private float toDegrees = 120f;
	private int mainSize;
	private int childSize;
	private boolean open;

	public SatelliteMenu(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		mainSize = (int) (50 * density + 0.5f);
		childSize = (int) (30 * density + 0.5f);
		mainImage = new ImageView(context);
		// The SDK's bundled main icon, until a downloaded one replaces it.
		mainImage.setImageResource(Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_main"));
		mainImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setOpen(!open);
			}
		});
		addView(mainImage);
		layoutItems();
	}

	public void setMainSize(int size) {
		mainSize = size;
		layoutItems();
	}

	public void setChildSize(int size) {
		childSize = size;
		layoutItems();
	}

	public void setFromDegrees(float degrees) {
		fromDegrees = degrees;
		layoutItems();
	}

	public void setToDegrees(float degrees) {
		toDegrees = degrees;
		layoutItems();
	}

	/** Turns the main button's image, so that it points the way the menu opens. */
	public void setMainRotation(float degrees) {
		mainImage.setRotation(degrees);
	}

	public void setMainImage(int resourceId) {
		mainImage.setImageResource(resourceId);
	}

	public void setMainImage(Drawable drawable) {
		mainImage.setImageDrawable(drawable);
	}

	public void setOnItemClickedListener(SateliteClickedListener listener) {
		this.listener = listener;
	}

	public void addItems(List<SatelliteMenuItem> newItems) {
		for (final SatelliteMenuItem item : newItems) {
			ImageView view = new ImageView(getContext());
			view.setImageResource(item.imgResourceId);
			view.setVisibility(open ? VISIBLE : GONE);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOpen(false);
					if (listener != null) {
						listener.eventOccured(item.id);
					}
				}
			});
			itemViews.add(view);
			addView(view);
		}
		layoutItems();
	}

	private void setOpen(boolean open) {
		this.open = open;
		for (ImageView view : itemViews) {
			view.setVisibility(open ? VISIBLE : GONE);
		}
	}

	/** The menu is a square with the main button at its centre and room for the arc around it. */
	private void layoutItems() {
		int radius = mainSize + childSize;
		int side = 2 * radius + childSize;
		setMinimumWidth(side);
		setMinimumHeight(side);
		mainImage.setLayoutParams(new LayoutParams(mainSize, mainSize, Gravity.CENTER));
		float span = toDegrees - fromDegrees;
		if (span < 0) {
			span += 360;
		}
		int n = itemViews.size();
		for (int i = 0; i < n; i++) {
			double angle = Math.toRadians(fromDegrees + (n == 1 ? span / 2 : span * i / (n - 1)));
			LayoutParams params = new LayoutParams(childSize, childSize, Gravity.CENTER);
			View view = itemViews.get(i);
			view.setLayoutParams(params);
			view.setTranslationX((float) (radius * Math.cos(angle)));
			view.setTranslationY((float) (-radius * Math.sin(angle)));
		}
	}
}
