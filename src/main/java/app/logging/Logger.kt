/*
 * Every accessor returns the one AndroidLogger made when the object loads. The property's getter
 * is renamed to instanceValue so that it does not clash with the explicit getInstance() method.
 */
package app.logging

/**
 * The score library's log, reached as Logger.getInstance(), Logger.get(), Logger.instance() or
 * Logger.instance. It writes through AndroidLogger to android.util.Log.
 */
object Logger {
    @get:JvmName("instanceValue")
    val instance: Logger2 = AndroidLogger()

    @JvmStatic
    fun getInstance(): Logger2 = instance

    @JvmStatic
    fun get(): Logger2 = instance

    @JvmStatic
    fun instance(): Logger2 = instance
}
