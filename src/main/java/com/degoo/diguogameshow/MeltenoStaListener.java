package com.degoo.diguogameshow;

/**
 * Answers of MeltenoSta, delivered on the main looper.
 */
public interface MeltenoStaListener {
    /**
     * The IP lookup's answer: the public ip, its country code and whether the server flags the ip
     * as a VPN or proxy. After a failed lookup ip and cc are empty and isV is false.
     */
    void onIP(String ip, String cc, boolean isV);

    /**
     * Like onIP, delivered on the main looper; the string is passed through as it is.
     */
    void onNetworkInfo(String unpackRelation);
}
