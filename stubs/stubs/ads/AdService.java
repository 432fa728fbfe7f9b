/*
 * Stand-in for an ad service host. No ad SDK is named in the app, so this is a plain service of
 * its own: it has the ads given to it with addAd, loads those, and shows a loaded ad once. Every
 * answer is posted to the main looper.
 */
package stubs.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class AdService {

    /** Answers an ad call: event is "loaded", "shown", "closed" or "error" (then error says why). */
    public interface Listener {
        void onAdEvent(String event, int adType, String adId, String error);
    }

    private static final AdService instance = new AdService();

    private final Set<String> ads = new HashSet<String>();
    private final Set<String> loaded = new HashSet<String>();

    private AdService() {
    }

    public static AdService getInstance() {
        return instance;
    }

    /** Gives the service an ad it has. */
    public synchronized void addAd(int adType, String adId) {
        ads.add(key(adType, adId));
    }

    public synchronized void load(int adType, String adId, Listener l) {
        String key = key(adType, adId);
        if (ads.contains(key)) {
            loaded.add(key);
            answer(l, "loaded", adType, adId, null);
        } else {
            answer(l, "error", adType, adId, "no ad " + key);
        }
    }

    /** Shows a loaded ad; it must be loaded again before it is shown again. */
    public synchronized void show(int adType, String adId, Listener l) {
        String key = key(adType, adId);
        if (loaded.remove(key)) {
            answer(l, "shown", adType, adId, null);
            answer(l, "closed", adType, adId, null);
        } else {
            answer(l, "error", adType, adId, "ad not loaded " + key);
        }
    }

    private static String key(int adType, String adId) {
        return adType + "/" + adId;
    }

    private static void answer(final Listener l, final String event, final int adType, final String adId,
            final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onAdEvent(event, adType, adId, error);
            }
        });
    }
}
