/*
 * Immutable value for one footer entry: where it goes, its order and its target URL.
 */
package com.norratro.sns;

/**
 * footer.json の footer_elements の1要素.
 */
public class FooterElement {
	/** 配置 ("footer" または "menu"). */
	private String position;
	/** 並び順 (1から). */
	private int index;
	/** 遷移先URL. */
	private String url;

	/**
	 * constructor
	 * @param position 配置 ("footer" または "menu")
	 * @param index 並び順 (1から)
	 * @param url 遷移先URL
	 */
	public FooterElement(String position, int index, String url) {
		this.position = position;
		this.index = index;
		this.url = url;
	}

	/**
	 * @return 配置 ("footer" または "menu")
	 */
	public String getType() {
		return position;
	}

	/**
	 * 画像ファイル名に使うアイコン名. The index names the images, e.g. index 2 reads
	 * footer_2_released.png.
	 * @return アイコン名
	 */
	public String getIcon() {
		// The icon name is just the index as text, so two elements with the same index share the
		// same images.
		return String.valueOf(index);
	}

	/**
	 * @return 並び順
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return 遷移先URL
	 */
	public String getUrl() {
		return url;
	}
}
