/*
 * Hands the fixed title 帮助 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class AccountHelpFragment extends TitleOnlyFragment {
	public AccountHelpFragment() {
		super("帮助");
	}
}
