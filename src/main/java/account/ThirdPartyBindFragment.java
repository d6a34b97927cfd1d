/*
 * Hands the fixed title 第三方账号绑定 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class ThirdPartyBindFragment extends TitleOnlyFragment {
	public ThirdPartyBindFragment() {
		super("第三方账号绑定");
	}
}
