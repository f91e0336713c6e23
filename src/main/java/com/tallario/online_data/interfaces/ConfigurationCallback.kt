/*
 * Reports to its implementer whether the ads configuration step succeeded.
 */
package com.tallario.online_data.interfaces

interface ConfigurationCallback {
    fun onConfigurationCallback(isSuccess: Boolean)
}
