/*
 * getEqid requires EqidProvider.init to have run first; getChannelCode returns the channel
 * untyped.
 */
package config

import app.config.AppChannelStore
import identity.EqidProvider

object DeviceInfo {
    /**
     * The device id that the Pulu SDK's start-up keeps (EqidProvider).
     */
    fun getEqid(): String = EqidProvider.eqid()

    fun getChannelCode(): Any = AppChannelStore.channel
}
