// Stand-in for the licensing library's LicenseChecker: no registry serves the library and its
// licensing server can't be had, so every check is refused.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
    {
    }

    /**
     * Always refuses. The answer comes on the main thread after the caller has returned, as a
     * real check answers later.
     */
    public void checkAccess(final LicenseCheckerCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.dontAllow();
            }
        });
    }
}
