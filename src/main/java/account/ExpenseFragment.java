/*
 * Hands the fixed title 消费记录 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class ExpenseFragment extends TitleOnlyFragment {
	public ExpenseFragment() {
		super("消费记录");
	}
}
