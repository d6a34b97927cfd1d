/*
 * Hands the fixed title 个人资料 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class ProfileFragment extends TitleOnlyFragment {
	public ProfileFragment() {
		super("个人资料");
	}
}
