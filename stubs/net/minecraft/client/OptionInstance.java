// Stand-in for Minecraft's OptionInstance: a value that can be read and set.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /** get */
    public T m_231551_() {
        return this.value;
    }

}
