package com.ixnotia.admediation.type;

/**
 * Where ad click-throughs open.
 */
public enum DGAdBrowserAgent {
    /**
     * The only agent: click-throughs open inside the app.
     */
    IN_APP,
}
