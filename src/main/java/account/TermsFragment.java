/*
 * Hands the fixed title 服务条款 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class TermsFragment extends TitleOnlyFragment {
	public TermsFragment() {
		super("服务条款");
	}
}
