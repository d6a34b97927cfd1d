/*
 * Hands the fixed title 温馨提示 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class AccountTipsFragment extends TitleOnlyFragment {
	public AccountTipsFragment() {
		super("温馨提示");
	}
}
