/*
 * Hands the fixed title 认证结果 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class CertifyResultFragment extends TitleOnlyFragment {
	public CertifyResultFragment() {
		super("认证结果");
	}
}
