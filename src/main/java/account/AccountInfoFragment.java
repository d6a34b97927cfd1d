/*
 * Hands the fixed title 账户信息 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class AccountInfoFragment extends TitleOnlyFragment {
	public AccountInfoFragment() {
		super("账户信息");
	}
}
