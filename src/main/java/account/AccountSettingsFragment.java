/*
 * Hands the fixed title 账户设置 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class AccountSettingsFragment extends TitleOnlyFragment {
	public AccountSettingsFragment() {
		super("账户设置");
	}
}
