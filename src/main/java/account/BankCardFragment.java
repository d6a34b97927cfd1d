/*
 * Hands the fixed title 银行卡 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class BankCardFragment extends TitleOnlyFragment {
	public BankCardFragment() {
		super("银行卡");
	}
}
