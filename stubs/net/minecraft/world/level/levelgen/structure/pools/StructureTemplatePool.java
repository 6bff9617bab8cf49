// Stand-in for Minecraft's StructureTemplatePool: elements to draw from, by weight.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    private final List<StructurePoolElement> elements = new ArrayList<>();

    /** Each element goes in as many times as its weight. */
    public StructureTemplatePool(List<StructurePoolElement> elements, List<Integer> weights) {
        for (int i = 0; i < elements.size(); i++) {
            for (int w = 0; w < weights.get(i); w++) {
                this.elements.add(elements.get(i));
            }
        }
    }

    /** One element drawn by weight, or null for an empty pool. */
    public StructurePoolElement getRandomTemplate(RandomSource random) {
        // An empty pool gives null in this stub; Minecraft's draws an index below the size
        // directly, which throws for an empty pool.
        return elements.isEmpty() ? null : elements.get(random.m_188503_(elements.size()));
    }

    /** How an element meets the ground: as built, or following the terrain. */
    public enum Projection {
        RIGID("rigid"),
        TERRAIN_MATCHING("terrain_matching");

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static Projection byName(String name) {
            for (Projection projection : values()) {
                if (projection.name.equals(name)) {
                    return projection;
                }
            }
            throw new IllegalArgumentException("unknown projection " + name);
        }
    }
}
