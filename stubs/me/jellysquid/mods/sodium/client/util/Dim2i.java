// Stand-in for Sodium's Dim2i: a rectangle on screen.
package me.jellysquid.mods.sodium.client.util;

public record Dim2i(int x, int y, int width, int height) {

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getLimitX() {
        return this.x + this.width;
    }

    public int getLimitY() {
        return this.y + this.height;
    }

    public boolean containsCursor(double x, double y) {
        return x >= this.x && x < this.getLimitX() && y >= this.y && y < this.getLimitY();
    }
}
