/*
 * Pairs one footer element with the three images of its button. Position and URL come from the
 * element; the images are set later and stay null until then.
 */
package com.norratro.sns;

import android.graphics.drawable.BitmapDrawable;

/**
 * フッタのボタン1つ分のリソース.
 */
public class FooterButton {
	/** 要素. */
	private FooterElement element;
	/** 通常時の画像. */
	private BitmapDrawable releasedDrawable;
	/** 押下時の画像. */
	private BitmapDrawable pressedDrawable;
	/** 選択中の画像. */
	private BitmapDrawable highlightDrawable;

	/**
	 * constructor
	 * @param element footer.json の要素
	 */
	public FooterButton(FooterElement element) {
		// Position and URL are read through the element on every call, so a null element fails
		// only when they are asked for.
		this.element = element;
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

	public void setHighlightDrawable(BitmapDrawable drawable) {
		highlightDrawable = drawable;
	}

	public BitmapDrawable getHighlightDrawable() {
		return highlightDrawable;
	}
}
