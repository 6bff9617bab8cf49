// Stand-in for Minecraft's LocalPlayer: a position and the chat it shows messages in. It does not
// extend an entity class here, as this mod only reads its block position and sends it messages.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final Minecraft minecraft;
    public volatile ClientLevel level;
    private volatile double x;
    private volatile double y;
    private volatile double z;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, double x, double y, double z) {
        this.minecraft = minecraft;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** For a host: moves the player. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    /** getBlockX */
    public int m_146903_() {
        return (int) Math.floor(this.x);
    }

    /** getBlockZ */
    public int m_146907_() {
        return (int) Math.floor(this.z);
    }

    /** displayClientMessage: to the overlay line, or to the chat. */
    public void m_5661_(Component message, boolean overlay) {
        if (overlay) {
            this.minecraft.f_91065_.m_93063_(message, false);
        } else {
            this.minecraft.f_91065_.m_93076_().m_93785_(message);
        }
    }
}
