// Stand-in for the licensing library's callback interface: only what the screens implement.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode
    {
    }
}
