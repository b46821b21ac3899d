/*
 * Checks that UnityAdjust.adjustTrackUrl fills the brace macros of a tracking URL and queues the
 * request on DGAdNetwork's shared Volley queue. The queue is stopped first so nothing is sent. Its
 * requests are then read back and cancelled.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;

import com.android.volley.RequestQueue;
import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.MediationTestSupport;
import com.ixnotia.admediation.common.DGAdNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityAdjustTest {

    @Test
    public void trackUrlFillsTheMacrosAndQueuesTheRequest() throws Exception {
        // a fresh request queue, without the requests that earlier tests left in flight
        MediationTestSupport.reset();
        AnalyticsTestSupport.setUp();
        // This advertising id becomes the {gaid} value; {idfa} and {fireadid} get no value and
        // come out empty.
        Utils.setPlayAdId("gaid-1");
        // A stopped queue sends nothing; the request is read back and cancelled.
        RequestQueue queue = DGAdNetwork.getInstance(Utils.getContext()).getRequestQueue();
        queue.stop();
        // The space in "big banner" is form-encoded, so the creative reads big+banner.
        UnityAdjust.adjustTrackUrl("https://app.adjust.com/{tracker}?campaign={campaign_macro}&adgroup={adgroup}"
                + "&creative={creative}&idfa={idfa}&gps_adid={gaid}&fire_adid={fireadid}",
                "trk1", "coloring.daily.paint.by.number", "banner", "big banner");
        final List<String> urls = new ArrayList<>();
        // List.add returns true, so the filter records each queued URL and cancels every request.
        queue.cancelAll(request -> urls.add(request.getUrl()));
        queue.start();

        assertEquals(Arrays.asList("https://app.adjust.com/trk1?campaign=coloring.daily.paint.by.number"
                + "&adgroup=banner&creative=big+banner&idfa=&gps_adid=gaid-1&fire_adid="), urls);
    }
}
