package com.zenbevio.melteno;

import com.dralerix.melteno.template.TestGameHandler;
import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;
import com.raldefen.android.common.support.ADSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the context and game handler the host activity registers, ads as the mediation
 * reports them, and the lines the stand-ins log.
 */
public class AnalyticsTestSupport {

    /**
     * Registers the app context and the game handler, as the host activity does, and drops the
     * remote config and analytics listener that a started activity leaves in the statics.
     */
    public static void setUp() {
        Utils.setContext(RuntimeEnvironment.getApplication());
        TestGameHandler.register();
        // Without an impl, RemoteConfig answers its defaults.
        RemoteConfig.setImpl(null);
        UnitySta.setListener(null);
    }

    /** An ad of the mediation, e.g. platform "facebook_1", wrapped as ADSupport hands it on. */
    public static ADSupport.AdInfo ad(String platformId, DGAdType type, double price, boolean highGrade) throws Exception {
        DGAdAdapter adapter = new DGAdAdapter(platformId, null, type) {
            // Nothing is loaded; the tests need only the price and the grade.
            @Override
            public void loadAd() {
            }
        };
        // The price is per thousand impressions: 2.5 is logged as a revenue of 0.0025.
        adapter.setPrice(price);
        adapter.setGrade(highGrade ? DGAdCacheGroupGrade.High : DGAdCacheGroupGrade.Default);
        // The constructor is taken as declared and made accessible, so the wrapper is built as
        // ADSupport builds it.
        Constructor<ADSupport.AdInfo> ctor = ADSupport.AdInfo.class.getDeclaredConstructor(DGAdInfo.class);
        ctor.setAccessible(true);
        return ctor.newInstance(DGAdInfo.build(adapter));
    }

    /** The messages logged under a stand-in's tag, e.g. "Adjust". */
    public static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        // The messages come in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }
}
