/*
 * Hands the fixed title 添加银行卡 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class BankCardAddFragment extends TitleOnlyFragment {
	public BankCardAddFragment() {
		super("添加银行卡");
	}
}
