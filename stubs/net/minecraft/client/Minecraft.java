// Stand-in for Minecraft's client Minecraft: only the members this mod calls, plus what a host needs to set it up.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    /** level */
    public volatile ClientLevel f_91073_;
    /** player */
    public volatile LocalPlayer f_91074_;
    /** options */
    public final Options f_91066_;
    /** gameRenderer */
    public final GameRenderer f_91063_;
    /** gui, holding the chat */
    public final Gui f_91065_ = new Gui();
    /** font */
    public final Font f_91062_ = new Font();
    /** screen */
    public Screen f_91080_;

    private final Window window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread gameThread = Thread.currentThread();
    private volatile IntegratedServer singleplayerServer;
    private volatile ClientPacketListener connection;
    private volatile int fps;

    /** The new client becomes the one m_91087_ returns, as the game's constructor does. */
    public Minecraft(Options options, Window window) {
        this.f_91066_ = options;
        this.window = window;
        this.f_91063_ = new GameRenderer(this);
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getWindow */
    public Window m_91268_() {
        return this.window;
    }

    /** getSingleplayerServer */
    public IntegratedServer m_91092_() {
        return this.singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** isLocalServer */
    public boolean m_91091_() {
        return this.singleplayerServer != null;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return this.connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** getFps */
    public int m_260875_() {
        return this.fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    /** setScreen: the old screen is told it is removed, the new one is laid out for the window. */
    public void m_91152_(Screen screen) {
        Screen old = this.f_91080_;
        if (old != null && old != screen) {
            old.m_7861_();
        }
        // A null screen stays null here, while Minecraft puts up its title screen when no level is
        // loaded.
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, this.window == null ? 0 : this.window.m_85445_(),
                    this.window == null ? 0 : this.window.m_85446_());
        }
    }

    /** Runs the task now on the game thread, otherwise queues it for {@link #runTasks()}. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == this.gameThread) {
            task.run();
        } else {
            this.tasks.add(task);
        }
    }

    /** tell: always queues the task for the next {@link #runTasks()}. */
    public void tell(Runnable task) {
        this.tasks.add(task);
    }

    /** For a host, once a tick on the game thread: runs the queued tasks. */
    public void runTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
    }
}
