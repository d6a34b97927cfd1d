/*
 * Hands a fixed Chinese title to TitleOnlyFragment and adds nothing else.
 */
package groupsub;

import com.drararia.westore.TitleOnlyFragment;

public class GroupSubFragment extends TitleOnlyFragment {
	public GroupSubFragment() {
		super("团购订阅");
	}
}
