/*
 * Hands the fixed title 账户安全 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class SecurityFragment extends TitleOnlyFragment {
	public SecurityFragment() {
		super("账户安全");
	}
}
