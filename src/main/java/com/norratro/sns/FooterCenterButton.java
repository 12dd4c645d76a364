/*
 * Holds the four images of the centre button: a released and a pressed image for when the menu is
 * closed, and the same pair for when it is open. Each image stays null until its setter runs, and
 * nothing checks that the pairs are complete.
 */
package com.norratro.sns;

import android.graphics.drawable.BitmapDrawable;

/**
 * フッタ中央のメニュー開閉ボタンのリソース.
 */
public class FooterCenterButton {
	/** 閉じている時の画像. */
	private BitmapDrawable releasedDrawable;
	/** 閉じている時の押下画像. */
	private BitmapDrawable pressedDrawable;
	/** 開いている時の画像. */
	private BitmapDrawable openedReleasedDrawable;
	/** 開いている時の押下画像. */
	private BitmapDrawable openedPressedDrawable;

	public void setReleasedDrawable(BitmapDrawable drawable) {
		releasedDrawable = drawable;
	}

	public BitmapDrawable getReleasedDrawable() {
		return releasedDrawable;
	}

	public void setPressedDrawable(BitmapDrawable drawable) {
		pressedDrawable = drawable;
	}

	public BitmapDrawable getPressedDrawable() {
		return pressedDrawable;
	}

	public void setOpenedReleasedDrawable(BitmapDrawable drawable) {
		openedReleasedDrawable = drawable;
	}

	public BitmapDrawable getOpenedReleasedDrawable() {
		return openedReleasedDrawable;
	}

	public void setOpenedPressedDrawable(BitmapDrawable drawable) {
		openedPressedDrawable = drawable;
	}

	public BitmapDrawable getOpenedPressedDrawable() {
		return openedPressedDrawable;
	}
}
