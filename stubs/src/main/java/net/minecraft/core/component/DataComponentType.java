// Stand-in for Minecraft's DataComponentType: only the members that the mod calls.
package net.minecraft.core.component;

public class DataComponentType<T> {
    private final com.mojang.serialization.Codec<T> codec;
    private final net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

    protected DataComponentType(com.mojang.serialization.Codec<T> codec,
            net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** The codec that saves this component, or null when it is not saved. */
    public com.mojang.serialization.Codec<T> codec() { return codec; }

    public net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    public boolean isTransient() { return codec == null; }

    public static class Builder<T> {
        private com.mojang.serialization.Codec<T> codec;
        private net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(com.mojang.serialization.Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * A no-op here; in Minecraft it makes the type cache its encoded values.
         */
        public Builder<T> cacheEncoding() {
            return this;
        }

        public DataComponentType<T> build() {
            // streamCodec stays null when unset; Minecraft derives it from the codec and fails
            // when there is neither.
            return new DataComponentType<>(codec, streamCodec);
        }
    }
}
