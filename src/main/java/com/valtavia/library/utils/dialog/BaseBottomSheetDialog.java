package com.valtavia.library.utils.dialog;

import android.content.Context;

/**
 * Base of the app's sheets that rise from the bottom (the subclasses place their window in
 * initWindow), with the hooks of BaseDialog.
 */
public abstract class BaseBottomSheetDialog extends BaseDialog {

    public BaseBottomSheetDialog(Context context) {
        super(context);
    }

    public BaseBottomSheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
