package kr.co.sysavan.sscore

/**
 * Runs an initialization block once per flag. A concurrent caller waits until the block is done.
 */
class SSInitializeFlag {
    private var initialized = false

    @Synchronized
    fun initializeOnce(block: () -> Unit) {
        if (initialized) return
        // Set first, so a block that comes back here through another initializer does not run twice.
        initialized = true
        block()
    }
}
