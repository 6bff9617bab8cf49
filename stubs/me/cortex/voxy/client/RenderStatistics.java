// Stand-in for Voxy's RenderStatistics: whether render statistics are gathered.
package me.cortex.voxy.client;

public class RenderStatistics {
    public static boolean enabled = false;
}
