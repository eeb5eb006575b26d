/*
 * Builds debug information for a suspended coroutine frame from the DebugMetadata annotation on
 * its continuation class. The lookups are keyed by the frame's current label, which is read
 * through reflection. getLabel turns the raw label field into a zero-based index, or -1 when it
 * can't be read. The other functions use that index to pick a source line, the spilled variables
 * live at that point, or a label-specific line number. Each returns null or -1 when the annotation
 * is missing or its version is too old.
 */
package app.coroutines.debug

import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

internal const val VERSION_1 = 1
internal const val VERSION_2 = 2

internal fun BaseContinuationImpl.getDebugMetadata() =
    javaClass.getAnnotation(DebugMetadata::class.java)

/**
 * Subtracting one makes the label an array index: a label field of 3 gives 2, and a missing or
 * non-Int value counts as 0 and gives -1. A reflection failure returns -1 directly and skips the
 * subtraction.
 */
internal fun BaseContinuationImpl.getLabel(): Int =
    (try {
        javaClass.getDeclaredField("label").apply {
            isAccessible = true
        }.get(this) as? Int ?: 0
    } catch (e: Exception) {
        return -1
    }) - 1

@JvmName("getStackTraceElement")
internal fun BaseContinuationImpl.getStackTraceElementImpl(): StackTraceElement? {
    val debugMetadata = getDebugMetadata() ?: return null
    val version = debugMetadata.version

    if (version < VERSION_1) return null

    val label = getLabel()
    val lineNumber = if (label < 0) -1 else debugMetadata.lineNumbers[label]

    val moduleName = ModuleNameRetriever.getModuleName(this)
    val baseContinuationImplClassName = if (moduleName == null) {
        "${debugMetadata.className}"
    } else {
        "$moduleName/${debugMetadata.className}"
    }

    return StackTraceElement(
        baseContinuationImplClassName,
        debugMetadata.methodName,
        debugMetadata.sourceFile, lineNumber
    )
}

@JvmName("getSpilledVariableFieldMapping")
internal fun BaseContinuationImpl.getSpilledVariableFieldMapping(): Array<String>? {
    val debugMetadata = getDebugMetadata() ?: return null
    val version = debugMetadata.version

    if (version < VERSION_1) return null

    val result = ArrayList<String>()
    val label = getLabel()

    // The result is a flat array of pairs, variable name then field name, for each index whose
    // label matches. With indexToLabel [0, 1, 1] and label 1 it holds four strings.
    val indexToLabel = debugMetadata.indexToLabel
    for (i in indexToLabel.indices) {
        if (indexToLabel[i] != label) continue
        result.add(debugMetadata.spilledVariableNames[i])
        result.add(debugMetadata.spilledVariableFieldNames[i])
    }

    return result.toTypedArray()
}

internal val BaseContinuationImpl.lineNumber: Int
    get() {
        val debugMetadata = getDebugMetadata() ?: return -1
        // labelLineNumbers is read only from version 2 on; older metadata gives -1, as an unknown
        // label does.
        if (debugMetadata.version < VERSION_2) return -1

        val label = getLabel()
        if (label < 0) return -1
        if (label >= debugMetadata.labelLineNumbers.size) return -1

        return debugMetadata.labelLineNumbers[label]
    }
