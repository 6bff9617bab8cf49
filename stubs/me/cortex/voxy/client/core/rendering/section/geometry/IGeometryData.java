// Stand-in for Voxy's IGeometryData: the geometry store's capacity.
package me.cortex.voxy.client.core.rendering.section.geometry;

public interface IGeometryData {
    /** Bytes the store can hold. */
    long getMaxCapacity();
}
