package com.eltavo.player.service

// Acquires the multicast lock and hands back the lambda the service
// returns for it.
internal class AcquireMulticastLockProvider(
    private val service: WebSocketService,
) : () -> () -> Unit {
    /**
     * Acquisition happens on each invoke, not when the provider is built.
     */
    override fun invoke(): () -> Unit = service.acquireMulticastLock()
}
