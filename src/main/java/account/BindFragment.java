/*
 * Hands the fixed title 账号绑定 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class BindFragment extends TitleOnlyFragment {
	public BindFragment() {
		super("账号绑定");
	}
}
