// Stand-in for Minecraft's Window (com.mojang.blaze3d.platform): sizes only, no real window.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale;

    /**
     * Width and height stay as given to the constructor, whereas Minecraft's Window tracks the
     * real window's framebuffer size.
     */
    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** getWidth */
    public int m_85441_() {
        return this.width;
    }

    /** getHeight */
    public int m_85442_() {
        return this.height;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return (int) Math.ceil(this.width / this.guiScale);
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return (int) Math.ceil(this.height / this.guiScale);
    }

}
