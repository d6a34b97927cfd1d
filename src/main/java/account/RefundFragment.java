/*
 * Hands the fixed title 退款 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class RefundFragment extends TitleOnlyFragment {
	public RefundFragment() {
		super("退款");
	}
}
