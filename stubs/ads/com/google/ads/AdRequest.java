// Stand-in for the ad SDK's ad request (the SDK is not served here): it only takes the test
// devices named, as the app's calls need.
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    /**
     * The device is not kept, unlike the SDK's AdRequest, where a device added here is sent test
     * ads.
     */
    public void addTestDevice(String device) {
    }
}
