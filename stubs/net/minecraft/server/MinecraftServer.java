// Stand-in for Minecraft's MinecraftServer: levels, registries, packs, players and a task queue run on its thread.
// The host fills it with the setters and calls runTick() once a tick on the server thread.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class MinecraftServer implements Executor {
    /** tickTimes: how long each of the last 100 ticks took, in nanoseconds. */
    public final long[] f_129748_ = new long[100];

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList();
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile RegistryAccess.Frozen registryAccess;
    private volatile PackRepository packRepository = new PackRepository();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    public void setRegistryAccess(RegistryAccess.Frozen registryAccess) {
        this.registryAccess = registryAccess;
    }

    public void setPackRepository(PackRepository packRepository) {
        this.packRepository = packRepository;
    }

    public synchronized void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** The thread that runs the server's tasks (the one that made it, unless set). */
    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    /** getLevel, or null. */
    public synchronized ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return m_129880_(Level.f_46428_);
    }

    /** getAllLevels */
    public synchronized Iterable<ServerLevel> m_129785_() {
        // This stub returns a copy of the levels, while Minecraft's getAllLevels returns a live
        // view of its level map.
        return new ArrayList<>(levels.values());
    }

    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() {
        return registryAccess;
    }

    /** getPackRepository */
    public PackRepository m_129891_() {
        return packRepository;
    }

    /** The structure templates every level reads. */
    public StructureTemplateManager structureTemplates() {
        return structureTemplates;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return players;
    }

    /** submit: runs the work on the server thread (at once when already on it). */
    public <V> CompletableFuture<V> m_18691_(Supplier<V> work) {
        if (Thread.currentThread() == serverThread) {
            return CompletableFuture.completedFuture(work.get());
        }
        return CompletableFuture.supplyAsync(work, this);
    }

    /** execute: queues the work for the server thread. */
    @Override
    public void execute(Runnable work) {
        // This stub always queues the work, even on the server thread, while Minecraft's execute
        // runs it at once when called from that thread.
        tasks.add(work);
    }

    /** For the host, once a tick on the server thread: runs the queued work and records the tick's time. */
    public void runTick() {
        long began = System.nanoTime();
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        // Only the queued work is timed here, while Minecraft's tickTimes covers the whole tick.
        f_129748_[tickCount++ % f_129748_.length] = System.nanoTime() - began;
    }
}
