/*
 * Flutter calls create once for each embedded view, and every call builds its own SheetPlayerHost,
 * so no two views share a host.
 */
package sheetplayer

import android.content.Context
import android.view.View
import com.telnotra.rypeilian.ryActivity.SheetPlayerHost
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * The score as a view inside a Flutter page (view type com.yyxk/sheetplayer_android): each one is
 * a SheetPlayerHost, released when Flutter disposes of it.
 */
class SheetPlayerViewFactory : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // viewId and args are not used, so every view starts from the same host setup.
        val host = SheetPlayerHost(context)
        return object : PlatformView {
            override fun getView(): View = host.view

            override fun dispose() = host.release()
        }
    }
}
