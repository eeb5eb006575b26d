/*
 * Finds the Java module name of a continuation's class by calling Class.getModule,
 * Module.getDescriptor and ModuleDescriptor.name through reflection. The three Method handles are
 * looked up once and cached. If that lookup fails, an empty marker is cached instead, so later
 * calls return null without looking again.
 */
package app.coroutines.debug

import java.lang.reflect.Method
import kotlin.coroutines.jvm.internal.BaseContinuationImpl

internal object ModuleNameRetriever {
    fun getModuleName(continuation: BaseContinuationImpl): String? {
        val ctx = cachedMethods ?: loadModuleMethods(continuation)
        // The comparison is by identity: the marker means the earlier lookup failed.
        if (ctx === EMPTY_CACHE) return null
        val getModuleMethod = ctx.moduleMethod ?: return null
        val module = getModuleMethod.invoke(continuation.javaClass) ?: return null
        val getDescriptorMethod = ctx.descriptorMethod ?: return null
        // Any null along the chain ends in null; an unnamed module, for one, has no descriptor.
        val descriptor = getDescriptorMethod.invoke(module) ?: return null
        val getNameMethod = ctx.nameMethod ?: return null
        return getNameMethod.invoke(descriptor) as? String
    }

    private fun loadModuleMethods(continuation: BaseContinuationImpl): ModuleMethods {
        try {
            val getModuleMethod: Method = Class::class.java.getDeclaredMethod("getModule")
            val getDescriptorMethod: Method = continuation.javaClass.classLoader
                .loadClass("java.lang.Module").getDeclaredMethod("getDescriptor")
            val getNameMethod: Method = continuation.javaClass.classLoader
                .loadClass("java.lang.module.ModuleDescriptor").getDeclaredMethod("name")
            val methods = ModuleMethods(getModuleMethod, getDescriptorMethod, getNameMethod)
            cachedMethods = methods
            return methods
        } catch (ignored: Exception) {
            cachedMethods = EMPTY_CACHE
            return EMPTY_CACHE
        }
    }

    private var cachedMethods: ModuleMethods? = null

    private val EMPTY_CACHE = ModuleMethods(null, null, null)

    class ModuleMethods(
        @JvmField val moduleMethod: Method?,
        @JvmField val descriptorMethod: Method?,
        @JvmField val nameMethod: Method?
    )
}
