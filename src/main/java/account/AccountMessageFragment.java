/*
 * Hands the fixed title 我的消息 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class AccountMessageFragment extends TitleOnlyFragment {
	public AccountMessageFragment() {
		super("我的消息");
	}
}
