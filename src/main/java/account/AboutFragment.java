/*
 * Hands the fixed title 关于我们 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class AboutFragment extends TitleOnlyFragment {
	public AboutFragment() {
		super("关于我们");
	}
}
