package com.ixnotia.admediation.type;

/**
 * The horizontal edge a banner is aligned to.
 */
public enum DGAdAnchor {
    /**
     * The only anchor: banners align to the right edge.
     */
    Right,
}
