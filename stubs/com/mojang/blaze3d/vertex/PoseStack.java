// Stand-in for Minecraft's PoseStack (com.mojang.blaze3d.vertex): the transforms a frame is drawn with; it holds none.
package com.mojang.blaze3d.vertex;

/**
 * Empty here, whereas Minecraft's PoseStack keeps a stack of pose matrices.
 */
public class PoseStack {
}
