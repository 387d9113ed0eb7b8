package com.renlavex.core.mihomobox;

/**
 * Implemented in Java and registered through Mihomobox.setSocketProtect.
 */
public interface SocketProtector {
    /**
     * Called by the native core with the fd of a socket to protect.
     */
    boolean protect(long fd);
}
