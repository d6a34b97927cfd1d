/*
 * Hands the fixed title 账户明细 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class AccountDetailFragment extends TitleOnlyFragment {
	public AccountDetailFragment() {
		super("账户明细");
	}
}
