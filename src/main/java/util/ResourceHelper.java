package util;

import android.content.Context;
import android.content.res.Resources;

/**
 * The application's resources, kept by AgentApplication.
 */
public class ResourceHelper {
    private final Context context;
    private final Resources resources;

    public ResourceHelper(Context context, Resources resources) {
        this.context = context;
        this.resources = resources;
    }

    public Resources getResources() {
        return resources;
    }
}
