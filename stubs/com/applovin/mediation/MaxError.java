// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): why a load or show failed.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}
