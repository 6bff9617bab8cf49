// Stand-in for Voxy's section geometry store: only its capacity; no GPU memory behind it.
package me.cortex.voxy.client.core.rendering.section.geometry;

public class BasicSectionGeometryData implements IGeometryData {
    private final long maxCapacity;

    public BasicSectionGeometryData(long maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    @Override
    public long getMaxCapacity() {
        return this.maxCapacity;
    }
}
