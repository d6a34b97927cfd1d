/*
 * Hands the fixed title 配送 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class ShipFragment extends TitleOnlyFragment {
	public ShipFragment() {
		super("配送");
	}
}
