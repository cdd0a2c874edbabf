// Stand-in for NeoForge's AttachmentType: only the members that the mod calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** A kind of data attached to an entity, made on first use from its default. */
public class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final boolean copyOnDeath;
    private final boolean serializable;

    private AttachmentType(Supplier<T> defaultValue, boolean copyOnDeath, boolean serializable) {
        this.defaultValue = defaultValue;
        this.copyOnDeath = copyOnDeath;
        this.serializable = serializable;
    }

    /** A kind that is saved with its holder, as the data writes and reads itself. */
    public static <T extends net.neoforged.neoforge.common.util.ValueIOSerializable> Builder<T> serializable(Supplier<T> defaultValue) {
        Builder<T> b = new Builder<>(defaultValue);
        b.serializable = true;
        return b;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public T create() { return defaultValue.get(); }

    public boolean copyOnDeath() { return copyOnDeath; }

    /** Whether it is saved with its holder. */
    public boolean isSerializable() { return serializable; }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private boolean copyOnDeath;
        private boolean serializable;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * This stub sets the flag whether or not the kind is serializable, unlike NeoForge, which
         * throws when copyOnDeath is asked of a kind with no serializer.
         */
        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue, copyOnDeath, serializable);
        }
    }
}
