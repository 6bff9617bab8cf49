// Stand-in for Minecraft's ToFloatFunction: a float-valued function with known bounds, as splines use it.
package net.minecraft.util;

public interface ToFloatFunction<C> {
    float m_183321_(C input);

    float m_183538_();

    float m_183537_();
}
