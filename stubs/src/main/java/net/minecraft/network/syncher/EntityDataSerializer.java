// Stand-in for Minecraft's EntityDataSerializer: the kind of value a synced entity field holds.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }

    /** A serializer whose values are sent with the given codec; values are kept as they are. */
    static <T> EntityDataSerializer<T> forValueType(net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec) {
        // The codec is ignored in this stub, while Minecraft's serializer keeps it for the
        // network.
        return new EntityDataSerializer<>() { };
    }
}
