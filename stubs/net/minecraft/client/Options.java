// Stand-in for Minecraft's client Options: only the members this mod calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov;
    private final OptionInstance<Integer> renderDistance;
    /** A server's view distance when it sets one, otherwise 0. */
    public int serverRenderDistance;

    public Options(int fov, int renderDistance) {
        this.fov = new OptionInstance<>(fov);
        this.renderDistance = new OptionInstance<>(renderDistance);
    }

    /** fov */
    public OptionInstance<Integer> m_231837_() {
        return this.fov;
    }

    /** getEffectiveRenderDistance: the server's view distance when it set one, else the option. */
    public int m_193772_() {
        // Here a server's distance wins outright; Minecraft takes the smaller of it and the
        // option.
        return this.serverRenderDistance > 0 ? this.serverRenderDistance : this.renderDistance.m_231551_();
    }
}
