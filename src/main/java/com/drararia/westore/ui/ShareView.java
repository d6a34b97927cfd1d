package com.drararia.westore.ui;

/**
 * Holds the interfaces of what a screen shares; SharePopup reads them.
 */
public class ShareView {

	/**
	 * The shared page: its title, text, link, image URL and a second form of the image (a local path
	 * or an encoded/full URL); SharePopup falls back to the title when the text is empty.
	 */
	public interface ShareCallback {
		String getShareTitle();

		String getShareText();

		String getShareUrl();

		String getShareImageUrl();

		String getShareImagePath();
	}

	/**
	 * The same contract, under the name the detail screens implement.
	 */
	public interface ShareContent extends ShareCallback {
	}
}
