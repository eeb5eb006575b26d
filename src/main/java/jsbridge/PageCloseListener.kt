package jsbridge

/** Told when the page asks, through the JS bridge, to be closed. */
interface PageCloseListener {
    fun onClose()
}
