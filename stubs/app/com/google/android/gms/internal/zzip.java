// Stand-in for Google Play services' internal helper zzip: no served Play services version holds it.
// Only the member the app calls: runOnUiThread, which runs the task on the main thread.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public class zzip
{
    public static void runOnUiThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
