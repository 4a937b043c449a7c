// Stand-in for Amazon Publisher Services (DTB; an ad service: not rebuilt here): the answer to a bid request.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
