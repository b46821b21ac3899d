package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdTimer;

/**
 * What every placement type provides; DGAdPlacement implements it and the types override it.
 */
public interface DGAdPlacementInterface {
    /**
     * Each placement type supplies its own adapter for a given platform id.
     */
    DGAdAdapter buildAdapter(String platformId);

    void showAD(boolean needVerify);

    void showADByPlatforms(long platformIds);

    void hideAD();

    void onRefresh(DGAdTimer timer);
}
