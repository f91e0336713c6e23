/*
 * Marks whether a rewarded ad is ready: NONE, or UNITY once one has loaded.
 */
package com.tallario.utils

enum class AdProvider {
    NONE,
    UNITY
}
