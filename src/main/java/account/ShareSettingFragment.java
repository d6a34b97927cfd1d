/*
 * Hands the fixed title 分享设置 to TitleOnlyFragment and adds nothing else.
 */
package account;

import com.drararia.westore.TitleOnlyFragment;

public class ShareSettingFragment extends TitleOnlyFragment {
	public ShareSettingFragment() {
		super("分享设置");
	}
}
