/*
 * Holds four on/off switches: structures, trees, water features and foliage.
 */
package mobius.voxyseedgen.terrain;

public record TerrainSettings(boolean structures, boolean trees, boolean waterFeatures, boolean foliage)
{
}
