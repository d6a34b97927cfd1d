package style;

import com.ichengsi.kutexiong.R;

/**
 * The styleable attribute sets the app's own views read from a style.
 */
public class AppStyles {

    public static class CustomDialogStyleable {
        /** The CustomDialog attributes, indexed as CustomDialog.applyStyle reads them. */
        public static final int[] CustomDialog = R.styleable.CustomDialog;
    }
}
