// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): the reward of a rewarded ad (our code
// only passes it on).
package com.applovin.mediation;

public interface MaxReward {
}
