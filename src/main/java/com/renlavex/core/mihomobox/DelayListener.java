package com.renlavex.core.mihomobox;

/**
 * Result callback for {@code Mihomobox.proxyDelayAsync}.
 */
public interface DelayListener {

    /**
     * Called with the measured latency in milliseconds for proxyName.
     */
    void onDelay(long requestId, String proxyName, long latencyMs);
}
