/*
 * A FrameLayout that centres a main image and places item images on a circle around it. The items
 * are shown or hidden together through a shared expanded flag. Every setter that changes a size or
 * an angle reruns layoutItems, and so does addItems. layoutItems sets the view's minimum size and
 * each item's offset from the centre. Clicking the main image toggles the flag. Clicking an item
 * collapses the menu first and then reports the item's id to the listener, if one is set.
 */
package com.evnotec.yqbsdk.custom.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evnotec.yqbsdk.util.DisplayUtil;
import com.evnotec.yqbsdk.util.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A main button that, when tapped, shows its items spread along an arc around it. Degrees are
 * counted anticlockwise from the right (90 is up); the first item sits at fromDegrees, the last
 * at toDegrees. Tapping the main button again, or an item, hides them.
 */
public class SatelliteMenu extends FrameLayout {

	public interface SateliteClickedListener {
		public void eventOccured(int id);
	}

	private ImageView mainImage;
	private List<ImageView> itemViews = new ArrayList<ImageView>();
	private SateliteClickedListener itemClickedListener;
	/**
	 * The defaults lay the items on an arc from upper right to upper left, above the main button.
	 */
	private float fromDegrees = 60;
	private float toDegrees = 120;
	private int childSize;
	private int mainSize;
	/**
	 * This one flag drives every item's visibility. It starts false, so items are created hidden.
	 */
	private boolean expanded;

	public SatelliteMenu(Context context) {
		super(context);
		childSize = DisplayUtil.dip2px(context, 30);
		mainSize = DisplayUtil.dip2px(context, 50);
		mainImage = new ImageView(context);
		mainImage.setImageResource(Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_main"));
		mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mainImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!expanded);
			}
		});
		addView(mainImage);
		layoutItems();
	}

	public void setMainImage(int resource) {
		mainImage.setImageResource(resource);
	}

	public void setMainImage(Drawable drawable) {
		mainImage.setImageDrawable(drawable);
	}

	public void setChildSize(int childSize) {
		this.childSize = childSize;
		layoutItems();
	}

	public void setMainSize(int mainSize) {
		this.mainSize = mainSize;
		layoutItems();
	}

	public void setFromDegrees(float fromDegrees) {
		this.fromDegrees = fromDegrees;
		layoutItems();
	}

	public void setToDegrees(float toDegrees) {
		this.toDegrees = toDegrees;
		layoutItems();
	}

	/** Turns the main image by degrees, clockwise. */
	public void setMainRotation(float degrees) {
		mainImage.setRotation(degrees);
	}

	public void addItems(List<SatelliteMenuItem> items) {
		for (final SatelliteMenuItem item : items) {
			ImageView itemView = new ImageView(getContext());
			itemView.setImageResource(item.getImgResourceId());
			itemView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// An item added while the menu is expanded is visible at once.
			itemView.setVisibility(expanded ? View.VISIBLE : View.GONE);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu collapses before the callback, so the listener always runs with the
					// items hidden.
					setExpanded(false);
					if (itemClickedListener != null) {
						itemClickedListener.eventOccured(item.getId());
					}
				}
			});
			// items in their order, under the main button
			addView(itemView, itemViews.size());
			itemViews.add(itemView);
		}
		layoutItems();
	}

	public void setOnItemClickedListener(SateliteClickedListener itemClickedListener) {
		this.itemClickedListener = itemClickedListener;
	}

	private void setExpanded(boolean expanded) {
		this.expanded = expanded;
		for (ImageView itemView : itemViews) {
			itemView.setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
	}

	/** The main button in the middle; each item on a circle around it, from fromDegrees to toDegrees. */
	private void layoutItems() {
		// At density 1, the default 50 px main and 30 px items give a radius of 25 + 30 = 55 px to
		// each item's centre. The side is then 2 * (55 + 30) = 170 px, which leaves room for an
		// item at any angle.
		int radius = mainSize / 2 + childSize;
		int side = 2 * (radius + childSize);
		setMinimumWidth(side);
		setMinimumHeight(side);
		mainImage.setLayoutParams(new LayoutParams(mainSize, mainSize, Gravity.CENTER));
		// An arc that wraps past 0, such as 300 to 60, becomes 300 to 420, so the items still run
		// anticlockwise, across the right side.
		float to = toDegrees < fromDegrees ? toDegrees + 360 : toDegrees;
		int count = itemViews.size();
		for (int i = 0; i < count; i++) {
			// The items are spread evenly with both ends used: three items from 60 to 120 sit at
			// 60, 90 and 120. A single item sits at fromDegrees, which also avoids dividing by
			// zero.
			double degrees = count == 1 ? fromDegrees : fromDegrees + (to - fromDegrees) * i / (count - 1);
			ImageView itemView = itemViews.get(i);
			itemView.setLayoutParams(new LayoutParams(childSize, childSize, Gravity.CENTER));
			itemView.setTranslationX((float) (radius * Math.cos(Math.toRadians(degrees))));
			// Screen y grows downward, so the sine is negated to make 90 degrees point up.
			itemView.setTranslationY((float) (-radius * Math.sin(Math.toRadians(degrees))));
		}
	}
}
