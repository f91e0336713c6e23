// Stand-in for the Unity Ads SDK show options, not the real thing.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
