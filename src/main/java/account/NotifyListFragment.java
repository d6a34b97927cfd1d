/*
 * Hands the fixed title 通知列表 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class NotifyListFragment extends TitleOnlyFragment {
	public NotifyListFragment() {
		super("通知列表");
	}
}
