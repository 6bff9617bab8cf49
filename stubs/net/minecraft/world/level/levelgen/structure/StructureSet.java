// Stand-in for Minecraft's StructureSet: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public record StructureSet(java.util.List<StructureSet.StructureSelectionEntry> f_210003_, net.minecraft.world.level.levelgen.structure.placement.StructurePlacement f_210004_) {
    public record StructureSelectionEntry(net.minecraft.core.Holder<Structure> f_210026_, int f_210027_) {
    }
}
