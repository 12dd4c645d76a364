/*
 * Holds one footer menu item: the footer.json element that supplies its icon name, position and
 * link URL, plus the normal and pressed images. Both images stay null until their setters are
 * called.
 */
package com.norratro.sns;

import android.graphics.drawable.BitmapDrawable;

/**
 * フッタメニューの項目1つ分のリソース.
 */
public class MenuEntry {
	/** 要素. */
	private FooterElement element;
	/** 通常時の画像. */
	private BitmapDrawable releasedDrawable;
	/** 押下時の画像 (ない場合は null). */
	private BitmapDrawable pressedDrawable;

	/**
	 * constructor
	 * @param element footer.json の要素
	 */
	public MenuEntry(FooterElement element) {
		// getIcon, getPosition and getUrl all read through this element, so it must be non-null
		// before any of them is called.
		this.element = element;
	}

	/**
	 * @return アイコン名
	 */
	public String getIcon() {
		return element.getIcon();
	}

	/**
	 * @return 並び順 (1から)
	 */
	public int getPosition() {
		return element.getIndex();
	}

	/**
	 * @return 遷移先URL
	 */
	public String getUrl() {
		return element.getUrl();
	}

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
}
