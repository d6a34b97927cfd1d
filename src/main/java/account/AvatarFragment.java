/*
 * Hands the fixed title 头像 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class AvatarFragment extends TitleOnlyFragment {
	public AvatarFragment() {
		super("头像");
	}
}
