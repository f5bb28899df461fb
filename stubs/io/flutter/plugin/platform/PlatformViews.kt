// Stand-in for the Flutter engine's platform views (io.flutter.plugin.platform), which no
// registry serves. The Dart side shows and disposes a view through PlatformViewsController.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}

/** Makes the platform views that Dart shows and adds them to [container]. */
class PlatformViewsController(private val context: Context, private val container: ViewGroup) {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = HashMap<Int, PlatformView>()

    val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
            factories.putIfAbsent(viewTypeId, factory) == null
    }

    /** Dart side: shows a view of [viewType]; false when no factory makes that type. */
    fun createView(viewType: String, viewId: Int, args: Any?): Boolean {
        val factory = factories[viewType] ?: return false
        val view = factory.create(context, viewId, args)
        views[viewId] = view
        view.getView()?.let { container.addView(it) }
        return true
    }

    /** Dart side: disposes the view [viewId]; false when there is none. */
    fun disposeView(viewId: Int): Boolean {
        val view = views.remove(viewId) ?: return false
        view.getView()?.let { container.removeView(it) }
        view.dispose()
        return true
    }

    internal fun destroy() {
        for (id in views.keys.toList()) disposeView(id)
    }
}
