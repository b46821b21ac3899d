package com.lanvavo.diguogameshow;

public interface MeltenoStaListener {
    /**
     * The answer to MeltenoSta.queryIP, on the UI thread. Without an answer from the IP service,
     * ip and country are "" and isUTC is false.
     */
    void onIP(String ip, String country, boolean isUTC);
}
