/*
 * Receiver for the Bundle that AppHandler delivers on the main thread.
 */
package com.torvitra.solitaires.klondike2;

import android.os.Bundle;

public interface AppActivity {
    void refresh(Bundle bundle);
}
