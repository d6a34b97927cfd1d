/*
 * Hands the fixed title 编辑资料 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class ProfileEditFragment extends TitleOnlyFragment {
	public ProfileEditFragment() {
		super("编辑资料");
	}
}
