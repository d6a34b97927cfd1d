package com.drararia.westore.activity;

/**
 * One cell of the direct-mail grid: a title and an image resource.
 */
public class GridItem {
	private String title;
	private int imageResId;

	public GridItem(String title, int imageResId) {
		this.title = title;
		this.imageResId = imageResId;
	}

	public String getTitle() {
		return title;
	}

	public int getImageResId() {
		return imageResId;
	}
}
