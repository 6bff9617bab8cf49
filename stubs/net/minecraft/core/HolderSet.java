// Stand-in for Minecraft's HolderSet: a list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int m_203632_() {
        return contents().size();
    }

    default Holder<T> m_203662_(int index) {
        return contents().get(index);
    }

    default boolean m_203333_(Holder<T> holder) {
        return contents().contains(holder);
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    static <T> HolderSet<T> m_205800_(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    /** A plain list of holders. */
    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }
}
