package app.coroutines.debug

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class BlockingContinuation : Continuation<Unit> {
    public override val context: CoroutineContext = EmptyCoroutineContext

    /**
     * The result, initially null.
     *
     * We use `this` instance of [BlockingContinuation] as a lock (via wait/notify)
     * to wait for the result in [awaitResult], and to then instead send it in
     * [resumeWith] .
     */
    var result: Result<Unit>? = null

    public override fun resumeWith(result: Result<Unit>): Unit =
        synchronized(this) {
            this.result = result
            (this as Object).notifyAll()
        }

    fun awaitResult(): Unit =
        synchronized(this) {
            while (true) {
                val result = this.result
                if (result == null) (this as Object).wait()
                else return result.getOrThrow()
            }
        }
}
