/*
 * Hands the fixed title 编辑银行卡 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class BankCardEditFragment extends TitleOnlyFragment {
	public BankCardEditFragment() {
		super("编辑银行卡");
	}
}
