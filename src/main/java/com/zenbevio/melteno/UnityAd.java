/*
 * Static bridge through which the game engine drives ads. Cache checks and counts query
 * DGAdMediationManager directly on the caller's thread. Every show, hide, resume, enable and
 * consent call is instead posted as a Runnable to the Utils handler and runs there later. Most
 * calls go through the game handler from PubShareService, which is also cast to Activity or
 * Context for the banner height and the consent dialog. Consent results return to the engine
 * through UnityMessenger.
 */
package com.zenbevio.melteno;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.dralerix.melteno.template.GameHandlerInterface;
import com.dralerix.melteno.template.PubShareService;
import com.dralerix.melteno.template.Utils;
import com.fenrezo.UnityMessenger;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.type.DGAdType;
import com.raldefen.android.common.support.ADSupport;

public class UnityAd {

    public static void initAd() {
        // Only calls loadEcpm on the game handler; nothing is shown.
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                PubShareService.getInstance().getGameHandler().loadEcpm();
            }
        });
    }

    public static void enableAdPlacement(final String placement, final boolean enable) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                DGAdMediationManager.getInstance().enablePlacement(placement, enable);
            }
        });
    }

    public static boolean hasAd(String placement) {
        // Runs synchronously on the caller's thread, unlike the show methods, so the answer
        // reflects the cache at the moment of the call.
        return DGAdMediationManager.getInstance().hasCached(placement);
    }

    public static boolean hasAdWithGrades(String placement, int grades) {
        // grades, like platforms below, is passed unchanged as an int to the mediation manager.
        return DGAdMediationManager.getInstance().hasCached(placement, grades);
    }

    public static boolean hasAdWithPlatforms(String placement, int platforms) {
        return DGAdMediationManager.getInstance().hasCacheByPlatforms(placement, platforms);
    }

    public static int countAd(int type) {
        // The int type goes through DGAdType.parse before counting, so the engine must use the
        // same numbering as that parser.
        return DGAdMediationManager.getInstance().cacheCount(DGAdType.parse(type));
    }

    public static int countAd(int type, int grades) {
        return DGAdMediationManager.getInstance().cacheCount(DGAdType.parse(type), grades);
    }

    public static void showAd(final String placement, final String token, final int platforms) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Note the argument order: token first, then placement.
                PubShareService.getInstance().getGameHandler().showAdWithPlatforms(token, placement, platforms);
            }
        });
    }

    public static float getBannerHeight() {
        // Casts the game handler to Activity, so a handler that is not an Activity makes this
        // throw ClassCastException.
        return ADSupport.getInstance((Activity)PubShareService.getInstance().getGameHandler()).getAdHeight();
    }

    public static void showBanner(final boolean top, final String token) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Same call as hideBanner, but with the second flag true and both string arguments
                // set to the token; the 2.0F and 0 arguments are fixed.
                PubShareService.getInstance().getGameHandler().showBanner(2.0F, true, top, 0, token, token);
            }
        });
    }

    public static void hideBanner() {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Hides by passing false for the second and third flags and empty strings for both
                // string arguments.
                PubShareService.getInstance().getGameHandler().showBanner(2.0F, false, false, 0, "", "");
            }
        });
    }

    public static void showInterstitialAd(final String placement, final String token) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                PubShareService.getInstance().getGameHandler().showGameInterstitialAd(token, placement);
            }
        });
    }

    public static void showRewardedVideo(final String token) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                GameHandlerInterface gameHandler = PubShareService.getInstance().getGameHandler();
                // showRewardVideo takes no token, so the token is set on the handler first.
                gameHandler.setRewardVideoToken(token);
                gameHandler.showRewardVideo();
            }
        });
    }

    public static void showBbanner(final String placement, final String token, final float x, final float y, final float w, final float h, final boolean align) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Converts position and size into edges, truncating toward zero: x 10.7 and w
                // 100.6 give left 10 and right 111, from 111.3.
                Rect rect = new Rect((int)x, (int)y, (int)(x + w), (int)(y + h));
                PubShareService.getInstance().getGameHandler().showBbanner(token, placement, rect, align);
            }
        });
    }

    public static void hideBbanner(final String placement, final boolean purge) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                PubShareService.getInstance().getGameHandler().hideBbanner(placement, purge);
            }
        });
    }
    public static void resumeBbanner(final String placement, final String token) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                PubShareService.getInstance().getGameHandler().resumeBbanner(placement, token);
            }
        });
    }

    public static void showNativeAd(final String placement, final String token, final float x, final float y, final float w, final float h, final boolean align) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The coordinates go through as floats without building a Rect; the token comes
                // last here, after placement.
                PubShareService.getInstance().getGameHandler().showNativeAD(placement, x, y, w, h, token);
            }
        });
    }

    public static void hideNativeAd(final boolean purge) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // purge is forwarded as given; no placement is passed, unlike hideBbanner.
                PubShareService.getInstance().getGameHandler().hideNativeAD(purge);
            }
        });
    }

    public static void resumeNativeAd(final String token) {
        //勿忘需移到UI线程
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                PubShareService.getInstance().getGameHandler().resumeNativeAD(token);
            }
        });
    }

    public static boolean needConsent() {
        // Read directly on the caller's thread while grant and revoke are posted, so calling this
        // right after grantConsent may still report the old state.
        return DGAdMediationManager.needConsent();
    }

    public static void grantConsent() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                DGAdMediationManager.grantConsent();
            }
        });
    }

    public static void revokeConsent() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                DGAdMediationManager.revokeConsent();
            }
        });
    }

    public static void showConsent() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The game handler is cast to Context for the dialog, and the listener sends the
                // granted flag to the engine when the dialog is dismissed.
                DGAdMediationManager.showConsent((Context) PubShareService.getInstance().getGameHandler(), new DGAdConsentDialog.Listener() {
                    @Override
                    public void onDismissWithConsent(boolean granted_consent) {
                        UnityMessenger.onConsentDismissWithResult(granted_consent);
                    }
                });
            }
        });
    }

}
