// Stand-in for Amazon Publisher Services (DTB; an ad service: not rebuilt here): a bid (our code only passes it
// on to MAX).
package com.amazon.device.ads;

public class DTBAdResponse {
    DTBAdResponse() {
    }
}
