/*
 * Hands the fixed title 我的钱包 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class WalletFragment extends TitleOnlyFragment {
	public WalletFragment() {
		super("我的钱包");
	}
}
