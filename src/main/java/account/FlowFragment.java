/*
 * Hands the fixed title 流量 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class FlowFragment extends TitleOnlyFragment {
	public FlowFragment() {
		super("流量");
	}
}
