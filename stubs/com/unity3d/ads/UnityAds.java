// Stand-in for the Unity Ads SDK (com.unity3d.ads), not the real thing: it calls back at once,
// with its state and the next show outcome in public static fields that tests can set.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INTERNAL_ERROR }
    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    public static boolean initialized = false;
    public static final Set<String> loadedPlacements = new HashSet<>();
    // Used by the next show only, then set back to COMPLETED / null.
    public static UnityAdsShowCompletionState nextShowCompletionState = UnityAdsShowCompletionState.COMPLETED;
    public static UnityAdsShowError nextShowError = null;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        initialized = true;
        // Succeeds at once and ignores gameId and testMode; the real SDK initializes
        // asynchronously and can fail.
        listener.onInitializationComplete();
    }

    public static void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener listener) {
        if (!initialized) {
            listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
            return;
        }
        loadedPlacements.add(placementId);
        listener.onUnityAdsAdLoaded(placementId);
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        UnityAdsShowError error = loadedPlacements.remove(placementId) ? nextShowError : UnityAdsShowError.NOT_READY;
        UnityAdsShowCompletionState state = nextShowCompletionState;
        nextShowError = null;
        nextShowCompletionState = UnityAdsShowCompletionState.COMPLETED;
        if (error != null) {
            listener.onUnityAdsShowFailure(placementId, error, "Placement " + placementId + " failed to show: " + error);
            return;
        }
        // Start and complete are called back synchronously with no ad played; the real SDK shows
        // the ad first.
        listener.onUnityAdsShowStart(placementId);
        listener.onUnityAdsShowComplete(placementId, state);
    }
}
