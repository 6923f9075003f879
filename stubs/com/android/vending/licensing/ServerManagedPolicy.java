// Stand-in for the licensing library's policy: the stand-in LicenseChecker refuses without it.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
