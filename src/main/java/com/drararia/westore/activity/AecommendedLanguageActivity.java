/*
 * Passes the title 语言 to TitleOnlyFragment and adds nothing else.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class AecommendedLanguageActivity extends TitleOnlyFragment {
	public AecommendedLanguageActivity() {
		super("语言");
	}
}
