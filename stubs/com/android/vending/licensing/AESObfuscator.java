// Stand-in for the licensing library's obfuscator: nothing is cached, so nothing is obfuscated.
package com.android.vending.licensing;

public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
