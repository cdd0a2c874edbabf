// Stand-in for Minecraft's Recipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public interface Recipe<T extends RecipeInput> {
    /** Whether the input makes this recipe. */
    boolean matches(T input, net.minecraft.world.level.Level level);

    /** The result for this input. */
    net.minecraft.world.item.ItemStack assemble(T input);

    /** The ingredients it takes, as the recipe book places them; a recipe without a grid takes none there. */
    default PlacementInfo placementInfo() { return PlacementInfo.create(java.util.List.of()); }

    /** How the recipe book shows it; the stand-in has no recipe book views of its own. */
    default java.util.List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() { return java.util.List.of(); }

    /** What every recipe carries: whether unlocking it is announced. */
    record CommonInfo(boolean showNotification) {
        public static final com.mojang.serialization.MapCodec<CommonInfo> MAP_CODEC =
                com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_notification", true).xmap(CommonInfo::new, CommonInfo::showNotification);
        public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, CommonInfo> STREAM_CODEC =
                net.minecraft.network.codec.ByteBufCodecs.BOOL.<net.minecraft.network.RegistryFriendlyByteBuf>cast().map(CommonInfo::new, CommonInfo::showNotification);
    }
}
