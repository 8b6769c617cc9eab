package renrevel.library.sheetplayer

import android.content.Context
import android.util.Log

internal object Security {
    init {
        System.loadLibrary("powerplayer")
    }

    var productId: Product? = null
    // Products known by package name. Its entries can't be read from the code, so every package
    // falls back to the engine's answer.
    private val packageProduct: Map<String, Product> = emptyMap()
    external fun signatureValidate(context: Context?)

    external fun getCurrentProduct(context: Context?): Int

    fun getCurrentProductId(context: Context?): Product {
        // Once productId is set, neither the context nor native code is consulted again.
        if (productId != null) {
            return productId!!
        }
        if (context != null) {
            val packageName = context.packageName
            Log.i("xmlscore", "Security setCurrentProductId $packageName")
            productId = packageProduct[packageName]
        }
        // A package found in packageProduct takes precedence. The native fallback is not cached,
        // and an index outside values() throws.
        return productId ?: Product.values()[getCurrentProduct(context)]
    }
}
