// Stand-in for Minecraft's PackType: client resources ("assets") or server data ("data").
package net.minecraft.server.packs;

public enum PackType {
    /**
     * Minecraft also has CLIENT_RESOURCES, for "assets".
     */
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** getDirectory */
    public String m_10305_() {
        return directory;
    }
}
