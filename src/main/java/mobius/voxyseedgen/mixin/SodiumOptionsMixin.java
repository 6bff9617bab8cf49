/*
 * Adds the mod's own page to Sodium's settings screen: once the screen's constructor has built its
 * page list, one page from VoxySeedGenSodiumMenu is appended to the end of it.
 */
package mobius.voxyseedgen.mixin;

import java.util.List;

import mobius.voxyseedgen.config.VoxySeedGenSodiumMenu;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the Voxy SeedGen page to Sodium's video settings, after the pages Sodium builds itself.
 */
@Mixin(value = SodiumOptionsGUI.class, remap = false)
public class SodiumOptionsMixin {
    /**
     * Sodium's own page list, shadowed so the injection can add to it; final only stops the field
     * from being reassigned, not the list from growing.
     */
    @Shadow
    @Final
    private List<OptionPage> pages;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void voxyseedgen$addPage(final Screen prevScreen, final CallbackInfo info) {
        // Appending at the constructor's tail puts the page after every page Sodium built.
        this.pages.add(VoxySeedGenSodiumMenu.page());
    }
}
