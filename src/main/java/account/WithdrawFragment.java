/*
 * Hands the fixed title 提现 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class WithdrawFragment extends TitleOnlyFragment {
	public WithdrawFragment() {
		super("提现");
	}
}
