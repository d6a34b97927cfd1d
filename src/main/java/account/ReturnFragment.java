/*
 * Hands the fixed title 退货 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class ReturnFragment extends TitleOnlyFragment {
	public ReturnFragment() {
		super("退货");
	}
}
