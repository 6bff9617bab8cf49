// Stand-in for Forge's DataPackRegistriesHooks: the data-pack registries, the game's plus any a mod adds (none here).
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.resources.RegistryDataLoader;

public final class DataPackRegistriesHooks {
    private DataPackRegistriesHooks() {
    }

    public static List<RegistryDataLoader.RegistryData<?>> getDataPackRegistries() {
        return RegistryDataLoader.f_243803_;
    }
}
