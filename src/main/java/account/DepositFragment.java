/*
 * Hands the fixed title 存款 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class DepositFragment extends TitleOnlyFragment {
	public DepositFragment() {
		super("存款");
	}
}
