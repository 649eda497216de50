package compat;

import android.view.View;

/**
 * API 26 autofill call kept out of callers that also run on older versions; callers check
 * Build.VERSION.SDK_INT >= Build.VERSION_CODES.O first.
 */
public final class AutofillHelper {
    private AutofillHelper() {
    }

    /** Keeps the autofill service away from the view (the access-key field). */
    public static void disableAutofill(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }
}
