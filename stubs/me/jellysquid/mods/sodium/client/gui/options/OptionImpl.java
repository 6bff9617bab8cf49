// Stand-in for Sodium's OptionImpl: an option bound to its storage's data. setValue holds a pending
// value; applyChanges writes it through the binding (the storage's save is up to the caller).
package me.jellysquid.mods.sodium.client.gui.options;

import java.util.function.BiConsumer;
import java.util.function.Function;
import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.network.chat.Component;

public class OptionImpl<S, T> implements Option<T> {
    private final OptionStorage<S> storage;
    private final Component name;
    private final Component tooltip;
    private final OptionImpact impact;
    private final BiConsumer<S, T> writer;
    private final Function<S, T> reader;
    private final Control<T> control;
    private T value;
    private T modifiedValue;

    private OptionImpl(Builder<S, T> builder) {
        this.storage = builder.storage;
        this.name = builder.name;
        this.tooltip = builder.tooltip;
        this.impact = builder.impact;
        this.writer = builder.writer;
        this.reader = builder.reader;
        this.control = builder.control.apply(this);
        this.reset();
    }

    public static <S, T> Builder<S, T> createBuilder(Class<T> type, OptionStorage<S> storage) {
        return new Builder<>(storage);
    }

    @Override
    public Component getName() {
        return this.name;
    }

    @Override
    public Component getTooltip() {
        return this.tooltip;
    }

    @Override
    public OptionImpact getImpact() {
        return this.impact;
    }

    @Override
    public Control<T> getControl() {
        return this.control;
    }

    @Override
    public T getValue() {
        return this.modifiedValue;
    }

    @Override
    public void setValue(T value) {
        this.modifiedValue = value;
    }

    /** Forgets the pending value and reads the stored one again. */
    @Override
    public void reset() {
        this.value = this.reader.apply(this.storage.getData());
        this.modifiedValue = this.value;
    }

    @Override
    public OptionStorage<?> getStorage() {
        return this.storage;
    }

    @Override
    public boolean hasChanged() {
        return !java.util.Objects.equals(this.value, this.modifiedValue);
    }

    @Override
    public void applyChanges() {
        this.writer.accept(this.storage.getData(), this.modifiedValue);
        this.value = this.modifiedValue;
    }

    public static class Builder<S, T> {
        private final OptionStorage<S> storage;
        private Component name;
        private Component tooltip;
        private OptionImpact impact;
        private BiConsumer<S, T> writer;
        private Function<S, T> reader;
        private Function<OptionImpl<S, T>, Control<T>> control;

        private Builder(OptionStorage<S> storage) {
            this.storage = storage;
        }

        public Builder<S, T> setName(Component name) {
            this.name = name;
            return this;
        }

        public Builder<S, T> setTooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder<S, T> setControl(Function<OptionImpl<S, T>, Control<T>> control) {
            this.control = control;
            return this;
        }

        public Builder<S, T> setBinding(BiConsumer<S, T> writer, Function<S, T> reader) {
            this.writer = writer;
            this.reader = reader;
            return this;
        }

        public Builder<S, T> setImpact(OptionImpact impact) {
            this.impact = impact;
            return this;
        }

        public OptionImpl<S, T> build() {
            // Unlike Sodium's builder, which also requires a tooltip, this stub lets the tooltip
            // stay null.
            if (this.name == null || this.control == null || this.writer == null || this.reader == null) {
                throw new IllegalStateException("An option needs a name, a control and a binding");
            }
            return new OptionImpl<>(this);
        }
    }
}
