// Stand-in for Voxy's client config: the values this mod reads and sets.
package me.cortex.voxy.client.config;

public class VoxyConfig {
    public static VoxyConfig CONFIG = new VoxyConfig();

    public boolean enabled = true;
    /** Render distance in units of 32 chunks (512 blocks per unit, as the callers count). */
    public float sectionRenderDistance = 2.0f;
    /** Screen size in pixels at which a section is split into its children. */
    public float subDivisionSize = 64.0f;
}
