// Stand-in for Minecraft's RecipeSerializer: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public class RecipeSerializer<T> {
    private final com.mojang.serialization.MapCodec<T> codec;
    private final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

    public RecipeSerializer(com.mojang.serialization.MapCodec<T> codec,
                            net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public com.mojang.serialization.MapCodec<T> codec() { return codec; }

    public net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
}
