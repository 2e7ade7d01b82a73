// Stand-in for the ad SDK's banner sizes (the SDK is not served here).
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
