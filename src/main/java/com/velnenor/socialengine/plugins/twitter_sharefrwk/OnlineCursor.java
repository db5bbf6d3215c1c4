/*
 * A MatrixCursor whose getExtras always returns the same Bundle, created once per cursor, so
 * extras put into it persist.
 */
package com.velnenor.socialengine.plugins.twitter_sharefrwk;

import android.database.MatrixCursor;
import android.os.Bundle;

public class OnlineCursor extends MatrixCursor {
    private final Bundle mExtras = new Bundle();
    public OnlineCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
