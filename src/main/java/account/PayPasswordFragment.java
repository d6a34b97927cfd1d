/*
 * Hands the fixed title 支付密码 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class PayPasswordFragment extends TitleOnlyFragment {
	public PayPasswordFragment() {
		super("支付密码");
	}
}
