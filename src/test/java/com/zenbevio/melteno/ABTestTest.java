/*
 * Checks ABTest's code handling. The first setABCode wins until updateCode replaces it and reports
 * the new code to Adjust. Keywords are parsed for the group and the build number. RemoteConfig
 * falls back to defaults when it has no implementation. Each test first resets the shared context
 * and statics through AnalyticsTestSupport.setUp.
 */
package com.zenbevio.melteno;

import static com.zenbevio.melteno.AnalyticsTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ABTestTest {

    @Before
    public void setUp() {
        AnalyticsTestSupport.setUp();
    }

    @Test
    public void firstCodeSticksAndAnUpdateOverwritesItAndGoesToAdjust() {
        assertTrue(ABTest.isUndefined());
        ABTest.setABCode(1, 7);
        // This second call is ignored: the asserts below still read 1 and 7.
        ABTest.setABCode(2, 8);
        assertFalse(ABTest.isUndefined());
        assertEquals(1, ABTest.getCode());
        assertEquals(7, ABTest.getVersionCode());

        ABTest.updateCode(2, 9);
        assertEquals(2, ABTest.getCode());
        assertEquals(9, ABTest.getVersionCode());
        // Only updateCode logs to Adjust, with the new code as the ab_code callback parameter.
        assertEquals(Arrays.asList("trackEvent token_abtest {ab_code=2}"), logs("Adjust"));
    }

    @Test
    public void keywordsGiveTheGroupAndTheBuildAfterTheMarker() {
        // The null and the keyword without the marker are skipped. In Campaign_ABTEST_B12x the
        // letter B gives group 2, and the digits after it give build 12, ending at the x.
        String[] keywords = {null, "organic", "Campaign_ABTEST_B12x"};
        assertEquals(2, ABTest.parseABCode(keywords));
        assertEquals(12, ABTest.parseBuildCode(keywords));
        // Without the marker the group is 0.
        assertEquals(0, ABTest.parseABCode(new String[]{"organic"}));
    }

    @Test
    public void remoteConfigAnswersItsDefaultsWithoutAnImpl() {
        assertEquals(0, ABTest.getRemoteCode());
        assertFalse(RemoteConfig.getBoolean("x"));
        assertEquals(0.0, RemoteConfig.getDouble("x"), 0);
        assertEquals("", RemoteConfig.getString("x"));
        final List<Boolean> answers = new ArrayList<>();
        // With no implementation, the callback runs before fetch returns, with fetched and
        // synchronous both false.
        RemoteConfig.fetch(null, (fetched, synchronous) -> answers.addAll(Arrays.asList(fetched, synchronous)));
        assertEquals(Arrays.asList(false, false), answers);
    }
}
