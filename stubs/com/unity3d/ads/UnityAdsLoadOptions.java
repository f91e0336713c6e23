// Stand-in for the Unity Ads SDK load options, not the real thing.
package com.unity3d.ads;

public class UnityAdsLoadOptions {
}
