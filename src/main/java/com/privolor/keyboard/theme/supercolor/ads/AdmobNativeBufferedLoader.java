/*
 * Keeps a buffer of preloaded AdMob unified native ads and hands them out as Rx Observables, while
 * moving a loader through lists of placement ids ("waterfalls"). Loader results arrive in
 * onAdResult and are appended to a deque of fresh ads. getNativeAd serves the head of that deque,
 * then an already-seen ad, then waits for a new one. consumeFreshAd moves the served fresh ad to
 * the seen deque and asks for a replacement. Every load passes shared guards: a
 * one-request-at-a-time flag, a full-buffer check, premium status, and configured caps.
 * Configuration is copied from the Builder on the first load call.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdmobNativeBufferedLoader {
    /**
     * Built with the no-argument constructor, so it holds the default loader and no Builder;
     * instances from with(...).build() carry a Builder instead.
     */
    public static final AdmobNativeBufferedLoader INSTANCE = new AdmobNativeBufferedLoader();
    private static final String TAG = "AdmobNativeBuffered";

    private static void logError(String str, Throwable t) {
        Log.e(TAG, str, t);
    }

    private Context context;
    private Builder builder;
    /**
     * Both indices stay -1 until resolvePlacement finds a non-empty first waterfall; hasPlacement
     * needs both above -1.
     */
    private int waterfallIndex = -1;
    private int placementIndex = -1;
    private String currentPlacementId;
    private String configPlacementId; // placement id from config
    /**
     * Copied from builder.threshold in initialize; in isBufferFull a value of 0 or less falls back
     * to the configured buffer size.
     */
    private int bufferSize = -1;
    private boolean waterfallEnabled;
    private List<List<String>> waterfalls;
    private AdmobNativeLoader nativeLoader;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * A blocking deque because takeFreshAd waits on an io thread in takeFirst while loader results
     * are appended with offerLast.
     */
    private BlockingDeque<NativeAdResultAdmobUnified> freshAds = new LinkedBlockingDeque<>(); // new ads
    /**
     * Id of the ad most recently handed to a subscriber; a click uses it to remove that ad from
     * both deques. It is null when the served result was not a unified ad.
     */
    String lastServedId = null;
    private Deque<NativeAdResultAdmobUnified> usedAds = new ArrayDeque<>(); // old ads user already saw
    /**
     * Set by compareAndSet in loadNewAd and requestLoad. Cleared by a result, by an ERROR status,
     * or when a limit refuses the request, so a later call can try again.
     */
    private AtomicBoolean requestInProgress = new AtomicBoolean(false);
    /**
     * While true, the buffer counts as full with a single fresh ad.
     */
    private boolean waterfallActive = false;

    /**
     * Counters checked against AdConfigHelper caps. serveCount drives the empty-buffer display
     * step, and retryCount is reset whenever an ad is consumed or removed after a click.
     */
    private AtomicInteger requestCount = new AtomicInteger(0);
    private AtomicInteger loadedCount = new AtomicInteger(0);
    private AtomicInteger failureCount = new AtomicInteger(0);
    private AtomicInteger eventCount = new AtomicInteger(0);
    private AtomicInteger impressionCount = new AtomicInteger(0);
    private AtomicInteger serveCount = new AtomicInteger(0);
    private AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Only the first request that passes every guard in requestLoad gets a performance trace.
     */
    private boolean firstResponsePending = true;
    /**
     * Makes the no-fill event fire at most once; a successful load also clears it, so no event is
     * logged after any fill.
     */
    private boolean noFillPending = true;

    private static int compareFreshByTime(NativeAdResultAdmobUnified ad1, NativeAdResultAdmobUnified ad2) {
        return Long.compare(ad1.timestamp, ad2.timestamp);
    }

    private static int compareByTime(NativeAdResultAdmobUnified ad1, NativeAdResultAdmobUnified ad2) {
        return Long.compare(ad1.timestamp, ad2.timestamp);
    }

    private Trace loadTrace = null;

    private void onDispose() {
    }

    private void onTerminate() {
    }

    /**
     * Blocks until a fresh ad exists, then puts it back at the head, so serving leaves it buffered
     * until consumeFreshAd removes it. The optional sort drains the deque, sorts by ascending
     * timestamp and pushes each ad onto the front. Timestamps 1,2,3 end up as 3,2,1, newest first.
     * The emitted ad is the head taken before sorting.
     */
    private void takeFreshAd(ObservableEmitter<NativeAdResultAdmobUnified> emitter) {
        try {
            NativeAdResultAdmobUnified result = freshAds.takeFirst();
            freshAds.offerFirst(result);
            if (AdConfigHelper.sortFreshAdsBuffer()) {
                // drainTo takes and removes the buffered ads in one locked step, so an ad added
                // meanwhile stays in the deque.
                List<NativeAdResultAdmobUnified> li = new ArrayList<>();
                freshAds.drainTo(li);
                Collections.sort(li, (ad1, ad2) -> compareFreshByTime(ad1, ad2));
                for (NativeAdResultAdmobUnified adSorted : li) {
                    freshAds.offerFirst(adSorted);
                }
            }
            // If the subscriber disposed while this thread was blocked, nothing is emitted, and
            // the ad is already back in the buffer.
            if (!emitter.isDisposed()) {
                emitter.onNext(result);
                emitter.onComplete();
            }
        } catch (InterruptedException e) {
            Log.v(TAG, "getFreshNativeWhenAvailable", e);
            if (!emitter.isDisposed()) {
                emitter.onComplete();
            }
        }
    }

    /**
     * Only unified results carry an id. Any other result clears it, so a later click removes
     * nothing.
     */
    private void recordLastServedId(String logMessage, NativeAdResult result) {
        if (result.isAdmobUnified()) {
            lastServedId = ((NativeAdResultAdmobUnified) result).adId;
        } else {
            lastServedId = null;
        }
    }

    /**
     * Built once and subscribed to the loader's streams in initialize.
     */
    private Consumer<NativeAdResult> onResult = result -> onAdResult(result);
    private Consumer<AdStatus> onStatus = status -> onAdStatus(status);

    private void onSubscribe(Disposable d) {
    }

    /**
     * On an error at the last placement of the last waterfall, logs no-fill once and ends the
     * trace as failed. On success, ends the trace as successful, appends the ad and counts it,
     * then asks for more. Extra requestLoad calls in one pass do nothing while the flag is held or
     * the buffer is full.
     */
    private void onAdResult(NativeAdResult result) {
        requestInProgress.set(false);
        Log.d(TAG, "request in progress set false");
        if (result instanceof NativeAdResultError) {
            if (isLastPlacement()) {
                if (noFillPending) {
                    noFillPending = false;
                    Bundle params = new Bundle();
                    FirebaseAnalytics.getInstance(context).logEvent("user_rev_no_fill", params);
                }

                if (loadTrace != null) {
                    loadTrace.putAttribute("load_success", "false");
                    loadTrace.stop();
                }
            }
            // Once a waterfall-enabled buffer has loaded anything, an error neither changes
            // placement nor requests again here. The next load comes from consumeFreshAd or
            // setWaterfallActive(false).
            if (waterfallEnabled && loadedCount.get() > 0) {
                return;
            }
            if (AdConfigHelper.retryPlacementsSameWaterfall() || freshAds.size() == 0) {
                downgradePlacement();
            }
        } else if (result instanceof NativeAdResultAdmobUnified) {
            if (loadTrace != null) {
                loadTrace.putAttribute("load_success", "true");
                loadTrace.stop();
            }
            if (noFillPending) {
                noFillPending = false;
            }

            // Appended at the tail while serving reads the head, so older ads go out first unless
            // the sort in takeFreshAd reorders them.
            freshAds.offerLast((NativeAdResultAdmobUnified) result);
            this.loadedCount.incrementAndGet();
            // With waterfalls enabled, keeps filling at once; requestLoad stops when the buffer is
            // full.
            if (waterfallEnabled) {
                requestLoad();
            } else if (hasPlacement() && AdConfigHelper.resetWaterfallIfSuccessfulRequestLast() && this.waterfallIndex == this.waterfalls.size() - 1) {
                List<String> push = this.waterfalls.get(0);
                if (push.size() > 0) {
                    currentPlacementId = push.get(0);
                    this.waterfallIndex = 0;
                    this.placementIndex = 0;
                    this.loadCurrentPlacement();
                } else {
                    requestLoad();
                }
            }
            if (hasPlacement() && AdConfigHelper.retryPlacementsSameWaterfall()) {
                this.retryPlacements();
            } else {
                requestLoad();
            }

        }
    }

    /**
     * Returns to the first placement of the current waterfall unless already there; with one
     * placement, or no position, it just requests again. With waterfall [a,b,c] and current c, the
     * index becomes 0, the id becomes a, and the loader is switched before loading.
     */
    private void retryPlacements() {
        Log.d(TAG, "entered check onRetryPlacementsInWaterfall");
        if (!this.hasPlacement()) {
            this.requestLoad();
            Log.d(TAG, "onRetryPlacementsInWaterfall - no waterfall - load");
        } else {
            List<String> placements = this.waterfalls.get(this.waterfallIndex);
            if (placements.size() <= 1) {
                this.requestLoad();
                Log.d(TAG, "onRetryPlacementsInWaterfall - waterfall size 0 or 1 - load");
            } else {
                this.placementIndex = 0;
                // currentPlacementId is set together with the indices, so it is non-null whenever
                // hasPlacement is true.
                if (!this.currentPlacementId.equals(placements.get(0))) {
                    this.currentPlacementId = placements.get(this.placementIndex);
                    this.loadCurrentPlacement();
                } else {
                    this.requestLoad();
                }
            }
        }

    }

    /**
     * The id must reach the loader before requestLoad, because requestLoad only calls load().
     */
    private void loadCurrentPlacement() {
        Log.d(TAG, "onPlacementChanged; current waterfall = " + this.waterfallIndex + " ; current placement = " + this.placementIndex + " placementId = " + this.currentPlacementId);
        nativeLoader.setPlacementId(this.currentPlacementId);
        this.requestLoad();
    }

    private Consumer<NativeAdResult> logServed(String logMessage) {
        return (result) -> recordLastServedId(logMessage, result);
    }

    private Consumer<Throwable> errorLogger(String logMessage) {
        return (e) -> logError(logMessage, e);
    }

    /**
     * A click removes the served ad. When no seen ads remain and no waterfall fill has happened,
     * it moves down: to the next waterfall at the current list's last placement, otherwise to the
     * next placement.
     */
    private void onAdStatus(AdStatus status) {
        if (AdStatus.CLICK.equals(status)) {
            removeLastServedAd();
            if (usedAds.isEmpty() && (!waterfallEnabled || loadedCount.get() <= 0)) {
                if (this.waterfallIndex > -1) {
                    List<String> placements = this.waterfalls.get(this.waterfallIndex);
                    // With [a,b] and current b, indexOf gives 1, which equals size - 1, so the
                    // next waterfall is tried.
                    if (placements.indexOf(this.currentPlacementId) == placements.size() - 1) {
                        this.downgradeWaterfall();
                    } else {
                        this.downgradePlacement();
                    }
                }
            }
        }
        if (AdStatus.IMPRESSION.equals(status)) {
            impressionCount.incrementAndGet();
        }
        // Frees the request slot without changing the placement, unlike a NativeAdResultError in
        // onAdResult.
        if (AdStatus.ERROR.equals(status)) {
            requestInProgress.set(false);
            Log.d(TAG, "request in progress set false from ERROR");
        }
    }

    /**
     * Gets null when consumeFreshAd finds the fresh deque empty. In single-item mode only the
     * first seen ad is kept and later ones are dropped. FIFO mode appends at the tail, otherwise
     * at the head, and the optional sort can override either order.
     */
    private void addUsedAd(NativeAdResultAdmobUnified nativeAdResult) {
        if (nativeAdResult == null) {
            return;
        }
        if (!AdConfigHelper.isSingleItemSeenBuffer() || usedAds.size() < 1) {
            if (AdConfigHelper.useFifoSeenAds()) {
                usedAds.offerLast(nativeAdResult);
            } else {
                usedAds.offerFirst(nativeAdResult);
            }
            sortUsedAds();
        }
    }

    private void removeLastServedAd() {
        if (freshAds != null && !freshAds.isEmpty()) {
            removeAdById(freshAds);
        }
        if (usedAds != null && !usedAds.isEmpty()) {
            this.removeAdById(usedAds);
        }
    }

    /**
     * Removes only the first ad whose id matches, and resets retryCount only when something was
     * removed.
     */
    private void removeAdById(Deque<NativeAdResultAdmobUnified> queue) {
        if (lastServedId == null) {
            return;
        }
        Iterator<NativeAdResultAdmobUnified> it = queue.iterator();
        while (it.hasNext()) {
            NativeAdResultAdmobUnified ad = it.next();
            if (lastServedId.equals(ad.adId)) {
                it.remove();
                this.retryCount.set(0);
                break;
            }
        }
    }

    /**
     * Moves the head to the tail so repeated serves cycle through seen ads: [x,y,z] becomes
     * [y,z,x] and y is served next.
     */
    private void rotateUsedAds() {
        if (usedAds.size() > 1 && AdConfigHelper.cycleUsedAdsIfNoFreshAdsAvailable()) {
            NativeAdResultAdmobUnified first = usedAds.pollFirst();
            usedAds.offerLast(first);
        }
    }

    /**
     * Sorting ascending and then pushing each ad onto the front leaves the newest at the head.
     */
    private void sortUsedAds() {
        if (AdConfigHelper.sortUsedAdsBuffer()) {
            List<NativeAdResultAdmobUnified> li = new ArrayList<>(usedAds);
            Collections.sort(li, (ad1, ad2) -> compareByTime(ad1, ad2));
            usedAds.clear();
            for (NativeAdResultAdmobUnified adSorted : li) {
                usedAds.offerFirst(adSorted);
            }
        }
    }

    /**
     * Turning it off raises the buffer cap from one, so a load is requested at once.
     */
    public void setWaterfallActive(boolean isActive) {
        this.waterfallActive = isActive;
        if (!this.waterfallActive) {
            loadNewAd();
        }
    }

    /**
     * Call after showing an ad that came from the fresh buffer: moves that head to the seen deque
     * and requests a replacement.
     */
    public void consumeFreshAd() {
        this.retryCount.set(0);
        addUsedAd(freshAds.pollFirst());
        loadNewAd();
    }

    /**
     * With no seen ads and the current id last in its list, drops to the next waterfall. Otherwise
     * it advances one placement if one is left; at the end, with seen ads present, it stays put.
     */
    private void downgradePlacement() {
        Log.d(TAG, "check onDowngradePlacementInWaterfall");
        if (!this.hasPlacement()) {
            return;
        }
        List<String> placements = this.waterfalls.get(this.waterfallIndex);
        if (usedAds.size() == 0 && placements.indexOf(this.currentPlacementId) == placements.size() - 1) {
            this.downgradeWaterfall();
            return;
        }
        if (placements.size() > this.placementIndex + 1) {
            ++this.placementIndex;
            this.currentPlacementId = placements.get(this.placementIndex);
            this.loadCurrentPlacement();
        }

    }

    /**
     * Moves to the first placement of the next waterfall when that list exists and is non-empty;
     * otherwise the position is unchanged.
     */
    private void downgradeWaterfall() {
        Log.d(TAG, "check onDowngradeWaterfall");
        if (!this.hasPlacement()) {
            return;
        }
        int nextWaterfall = this.waterfallIndex + 1;
        if (this.waterfalls.size() > nextWaterfall) {
            List<String> placements = this.waterfalls.get(nextWaterfall);
            if (placements.size() > 0) {
                this.waterfallIndex = nextWaterfall;
                this.placementIndex = 0;
                this.currentPlacementId = placements.get(this.placementIndex);
                this.loadCurrentPlacement();
            }
        }

    }

    /**
     * Evaluated when getNativeAd builds its chain, not when it is subscribed, and the ad is not
     * removed.
     */
    private Observable<NativeAdResultAdmobUnified> peekFreshAd() {
        if (freshAds.isEmpty()) {
            return Observable.empty();
        }
        NativeAdResultAdmobUnified fresh = freshAds.peekFirst();
        return Observable.just(fresh);
    }

    private Observable<NativeAdResultAdmobUnified> waitForFreshAd() {
        return Observable.create((emitter) -> takeFreshAd(emitter));
    }

    /**
     * Rotates before peeking, so each call can return a different seen ad.
     */
    private Observable<NativeAdResultAdmobUnified> peekUsedAd() {
        if (usedAds.isEmpty()) {
            return Observable.empty();
        }
        rotateUsedAds();
        NativeAdResultAdmobUnified used = usedAds.peekFirst();
        return Observable.just(used);
    }

    /**
     * Serves a fresh ad first, then a seen one (only when allowRepeat), then waits for a new load.
     * Results arrive on the main thread. When both buffers are empty, every displaysStep-th such
     * call requests a load. With step 3, the 3rd, 6th and 9th empty calls do; calls with any
     * buffered ad do not advance serveCount.
     */
    public Observable<NativeAdResultAdmobUnified> getNativeAd(boolean allowRepeat) {
        long displaysStep = AdConfigHelper.getLoadAdEmptyBufferDisplaysStep();
        if (displaysStep > 0) {
            if (freshAds.size() == 0 && usedAds.size() == 0) {
                if (serveCount.incrementAndGet() % displaysStep == 0) {
                    loadNewAd();
                }
            }
        }
        // Concat efficiently pulls from the left-most source first, then the next only if the first has nothing.
        Observable<NativeAdResultAdmobUnified> nativeSource = allowRepeat ?
                Observable.concat(peekFreshAd().doOnNext(logServed("getFreshNative() - Served FRESH ad!")), peekUsedAd().doOnNext(logServed("getSeenNative() - Served USED ad!")), waitForFreshAd().subscribeOn(Schedulers.io())) :
                Observable.concat(peekFreshAd().doOnNext(logServed("getFreshNative() - Served FRESH ad!")), waitForFreshAd().subscribeOn(Schedulers.io()));

        // firstElement disposes the concat after the first value, so the blocking wait is
        // subscribed only when both peeks were empty.
        return nativeSource.firstElement()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((d) -> onSubscribe(d))
                .doOnDispose(() -> onDispose())
                .doOnTerminate(() -> onTerminate());

    }

    /**
     * Initializes on the first call. The caps refuse only counts above the limit: with a request
     * cap of 5, the sixth request through the flag is refused. requestCount still grows on
     * refusals. Unlike requestLoad, it starts no trace and can go through retryPlacements.
     */
    public void loadNewAd() {
        if (!initialized.get()) {
            initialize();
        }
        // A full buffer or a premium user skips the request and leaves the flag untouched.
        if (this.isBufferFull()) {
            return;
        } else if (ThemeSettings.isPremiumFeaturesAllowed(this.context)) {
            return;
        }
        // Only the caller that flips the flag starts a request. Each refusal below clears it
        // again.
        if (requestInProgress.compareAndSet(false, true)) {
            Log.d(TAG, "request in progress set true from newload");
            int requests = this.requestCount.incrementAndGet();
            long requestLimit = AdConfigHelper.getMaxAdRequests();
            if (requestLimit > 0 && requests > requestLimit) {
                requestInProgress.set(false);
                return;
            }
            int loads = this.loadedCount.get();
            long loadLimit = AdConfigHelper.getMaxSuccessfulAdRequests();
            if (loadLimit > 0 && loads > loadLimit) {
                requestInProgress.set(false);
                return;
            }
            int impressions = this.impressionCount.get();
            long impressionLimit = AdConfigHelper.getMaxNativeImpressions();
            if (impressionLimit > 0 && impressions > impressionLimit) {
                requestInProgress.set(false);
                return;
            }
            if (this.context != null) {
                int days = ThemeSettings.getDaysSinceInstall(this.context);
                long daysLimit = AdConfigHelper.getNativeDaysLimit();
                if (daysLimit > 0 && days > daysLimit) {
                    requestInProgress.set(false);
                    return;
                }
            }
            // The flag is cleared first because retryPlacements ends in requestLoad, whose
            // compareAndSet would otherwise fail.
            if (this.hasPlacement() && AdConfigHelper.retryPlacementsSameWaterfall()) {
                requestInProgress.set(false);
                Log.d(TAG, "request in progress set false");
                // requestLoad counts this request again.
                this.requestCount.decrementAndGet();
                this.retryPlacements();
            } else {
                nativeLoader.load();
            }
        }
    }

    /**
     * Same guards as loadNewAd. It also traces the first request, named by whether this is the
     * first session; onAdResult stops the trace. Later requests null the trace, so their results
     * stop nothing.
     */
    public void requestLoad() {
        if (!initialized.get()) {
            initialize();
        }
        if (this.isBufferFull()) {
            return;
        } else if (ThemeSettings.isPremiumFeaturesAllowed(this.context)) {
            return;
        }
        if (requestInProgress.compareAndSet(false, true)) {
            int requests = this.requestCount.incrementAndGet();
            long requestLimit = AdConfigHelper.getMaxAdRequests();
            if (requestLimit > 0 && requests > requestLimit) {
                requestInProgress.set(false);
                return;
            }
            int loads = this.loadedCount.get();
            long loadLimit = AdConfigHelper.getMaxSuccessfulAdRequests();
            if (loadLimit > 0 && loads > loadLimit) {
                requestInProgress.set(false);
                return;
            }
            int impressions = this.impressionCount.get();
            long impressionLimit = AdConfigHelper.getMaxNativeImpressions();
            if (impressionLimit > 0 && impressions > impressionLimit) {
                requestInProgress.set(false);
                return;
            }
            if (this.context != null) {
                int days = ThemeSettings.getDaysSinceInstall(this.context);
                long daysLimit = AdConfigHelper.getNativeDaysLimit();
                if (daysLimit > 0 && days > daysLimit) {
                    requestInProgress.set(false);
                    return;
                }
            }
            if (firstResponsePending) {
                String traceName = SessionStats.isFirstSession(this.context) ? "f_waterfall_response" : "waterfall_response";
                loadTrace = FirebasePerformance.getInstance().newTrace(traceName);
                loadTrace.start();
                firstResponsePending = false;
            } else {
                loadTrace = null;
            }
            nativeLoader.load();
        }
    }

    /**
     * Increments and returns the retry count; a consume or a click removal sets it back to zero.
     */
    public int nextRetryCount() {
        return retryCount.incrementAndGet();
    }

    public boolean isFreshEmpty() {
        return freshAds == null || freshAds.isEmpty();
    }

    public boolean hasPlacement() {
        return this.placementIndex > -1 && this.waterfallIndex > -1;
    }

    /**
     * With waterfallActive off and bufferSize 3, three fresh ads make the buffer full. With
     * bufferSize 0 or -1, the AdConfigHelper size is used.
     */
    private boolean isBufferFull() {
        return this.waterfallActive ? this.freshAds.size() >= 1 : (this.bufferSize > 0 ? this.freshAds.size() >= this.bufferSize : this.freshAds.size() >= AdConfigHelper.getNativesBufferSize());
    }

    /**
     * With [[a],[b,c]], c is last and returns true; a gives indexOf -1 against 1 and returns
     * false. With no waterfalls, every placement counts as last.
     */
    private boolean isLastPlacement() {
        if (this.waterfalls != null && !this.waterfalls.isEmpty()) {
            List<String> placements = this.waterfalls.get(this.waterfalls.size() - 1);
            return placements.indexOf(this.currentPlacementId) == placements.size() - 1;
        } else {
            return true;
        }
    }

    // Shared instance backed by the default native loader
    private AdmobNativeBufferedLoader() {
        this.nativeLoader = AdmobNativeLoader.INSTANCE;
    }

    // Private constructor prevents instantiation from other classes
    private AdmobNativeBufferedLoader(Builder builder) {
        this.builder = builder;
        this.context = builder.context;
        this.waterfalls = builder.waterfalls;
    }

    private void resolvePlacement() {
        // Uses the configured id, or the string resource when that is empty. A non-empty first
        // waterfall then overrides it and sets both indices to 0.
        this.currentPlacementId = this.configPlacementId != null && !this.configPlacementId.isEmpty() ? this.configPlacementId : this.context.getString(R.string.admob_native_main);

        if (this.waterfalls != null && this.waterfalls.size() > 0) {
            List<String> placements = this.waterfalls.get(0);
            if (placements.size() > 0) {
                this.currentPlacementId = placements.get(0);
                this.waterfallIndex = 0;
                this.placementIndex = 0;
            }

        }
    }

    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Copies Builder values and replaces the loader with one built from them, then subscribes to
     * its results and status. It must run before results can reach this class, and the flag is set
     * only after the subscriptions exist.
     */
    private void initialize() {
        if (initialized.get()) {
            return;
        }
        bufferSize = builder.threshold;
        configPlacementId = builder.placementId;
        waterfallEnabled = builder.waterfallEnabled;
        resolvePlacement();
        Log.d(TAG,"init placementId = "+currentPlacementId);
        nativeLoader = new AdmobNativeLoader(
                builder.context,
                currentPlacementId, builder.extraId, builder.bufferSize, builder.analyticsParams,
                builder.waterfalls);

        // Stream errors are only logged; the subscriptions are kept in the composite.
        disposables.add(nativeLoader.getAdObservable().subscribe(onResult, errorLogger("Native Ad observer")));
        disposables.add(nativeLoader.getStatusObservable().subscribe(onStatus, errorLogger("Native Ad Status observer")));
        initialized.set(true);

    }

    /**
     * Values are read in initialize at the first load, not in build, so the Builder can still
     * change them until then. threshold becomes this class's buffer cap, while bufferSize goes to
     * AdmobNativeLoader.
     */
    public static final class Builder {

        private Context context;
        private String placementId;
        private String extraId;
        private int threshold;
        private boolean waterfallEnabled;
        private int bufferSize;
        private AdAnalyticsParams analyticsParams = AdAnalyticsParams.DEFAULT;

        private List<List<String>> waterfalls;


        private Builder() {
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setThreshold(int val) {
            this.threshold = val;
            return this;
        }

        public Builder setBufferSize(int size) {
            this.bufferSize = size;
            return this;
        }

        public Builder setExtraId(String extraId) {
            this.extraId = extraId;
            return this;
        }

        public Builder setAnalyticsParams(AdAnalyticsParams params) {
            analyticsParams = params;
            return this;
        }

        /**
         * Stores only the Builder, context and waterfalls here; the rest is read later by
         * initialize.
         */
        public AdmobNativeBufferedLoader build() {
            return new AdmobNativeBufferedLoader(this);
        }

        public Builder setWaterfalls(List<List<String>> waterfalls) {
            this.waterfalls = waterfalls;
            return this;
        }    }

    /**
     * Starts a Builder with the context already set.
     */
    public static Builder with(Context ctx) {
        return new Builder().setContext(ctx);
    }
}
