// Stand-in for Voxy's RenderDataFactory: a section's "mesh" only records whether it holds anything.
package me.cortex.voxy.client.core.rendering.building;

import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;

public class RenderDataFactory {
    public BuiltSection generateMesh(WorldSection section) {
        for (long voxel : section._unsafeGetRawDataArray()) {
            if (!Mapper.isAir(voxel)) {
                return new BuiltSection(section.key, false);
            }
        }
        return BuiltSection.empty(section.key);
    }
}
