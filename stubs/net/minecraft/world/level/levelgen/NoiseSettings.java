// Stand-in for Minecraft's NoiseSettings: the height range and the noise cell size of a dimension.
package net.minecraft.world.level.levelgen;

/** Cells are noiseSizeHorizontal * 4 blocks wide and noiseSizeVertical * 4 blocks high. */
public record NoiseSettings(int f_158688_, int f_64508_, int f_64512_, int f_64513_) {
    public int m_189212_() {
        return this.f_64513_ * 4;
    }

    public int m_189213_() {
        return this.f_64512_ * 4;
    }
}
