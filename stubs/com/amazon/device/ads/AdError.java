// Stand-in for Amazon Publisher Services (DTB; an ad service: not rebuilt here): a failed bid (our code only
// passes it on).
package com.amazon.device.ads;

public class AdError {
    AdError() {
    }
}
