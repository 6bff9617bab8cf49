// Stand-in for Minecraft's ChunkGeneratorStructureState: a level's seed, structure sets and ring placements.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

public class ChunkGeneratorStructureState {
    private final long seed;
    private final List<Holder<StructureSet>> sets;
    private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> rings = new ConcurrentHashMap<>();

    public ChunkGeneratorStructureState(final long seed, final List<Holder<StructureSet>> sets) {
        this.seed = seed;
        this.sets = List.copyOf(sets);
    }

    public long m_254887_() {
        return this.seed;
    }

    public List<Holder<StructureSet>> m_255252_() {
        return this.sets;
    }

    /**
     * The ring starts: ring k (from 0) lies distance * (2k + 1) chunks out and holds spread * (k + 1) starts, evenly
     * spaced from a seeded angle, until count starts are placed.
     */
    public List<ChunkPos> m_255182_(final ConcentricRingsStructurePlacement placement) {
        // Any placement gets positions here, even one from none of this state's structure sets;
        // Minecraft's returns null for those and moves each start toward the placement's preferred
        // biomes.
        return this.rings.computeIfAbsent(placement, p -> {
            final RandomSource random = RandomSource.m_216335_(this.seed);
            final List<ChunkPos> out = new ArrayList<>();
            int ring = 0;
            while (out.size() < p.count()) {
                final int inRing = Math.max(1, p.spread() * (ring + 1));
                final double radius = p.distance() * (2.0 * ring + 1.0);
                final double start = random.m_188500_() * Math.PI * 2.0;
                for (int i = 0; i < inRing && out.size() < p.count(); i++) {
                    final double angle = start + i * Math.PI * 2.0 / inRing;
                    out.add(new ChunkPos((int) Math.round(Math.cos(angle) * radius),
                            (int) Math.round(Math.sin(angle) * radius)));
                }
                ring++;
            }
            return List.copyOf(out);
        });
    }
}
