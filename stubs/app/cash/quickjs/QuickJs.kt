// Stands in for app.cash.quickjs.QuickJs (quickjs-android 0.9.2), whose native library loads only on Android:
// the members the project calls (create, set, evaluate, close), handed on to Rhino. Compiled to target/test-classes,
// which precede the real class on the test and start class path.
package app.cash.quickjs

import java.io.Closeable
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.WrapFactory

class QuickJs private constructor(private val scope: ScriptableObject) : Closeable {
    companion object {
        @JvmStatic
        fun create(): QuickJs = QuickJs(enter { it.initStandardObjects() })

        private fun <T> enter(block: (Context) -> T): T {
            val cx = Context.enter()
            try {
                cx.optimizationLevel = -1
                cx.languageVersion = Context.VERSION_ES6
                cx.wrapFactory = WrapFactory().apply { isJavaPrimitiveWrap = false }
                return block(cx)
            } finally {
                Context.exit()
            }
        }
    }

    private var closed = false

    /** Exposes [obj]'s [type] interface methods to the scripts under the global [name]. */
    fun <T> set(name: String, type: Class<T>, obj: T) {
        check(!closed) { "QuickJs closed" }
        require(type.isInterface) { "Only interfaces can be bound. Received: $type" }
        enter { ScriptableObject.putProperty(scope, name, NativeJavaObject(scope, obj, type)) }
    }

    fun evaluate(script: String, fileName: String): Any? {
        check(!closed) { "QuickJs closed" }
        return enter { cx ->
            try {
                when (val result = cx.evaluateString(scope, script, fileName, 1, null)) {
                    null, is Undefined -> null
                    else -> Context.jsToJava(result, Any::class.java)
                }
            } catch (e: RhinoException) {
                throw QuickJsException(e.details(), e.scriptStackTrace)
            }
        }
    }

    fun evaluate(script: String): Any? = evaluate(script, "?")

    override fun close() {
        closed = true
    }
}
