// Library replacement for appcompat's AlertDialog: its Builder is the framework's, and builds a framework AlertDialog.
package android.support.v7.app;

import android.content.Context;

public final class AlertDialog {
    private AlertDialog() {
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
