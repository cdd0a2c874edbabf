// Stand-in for Minecraft's CraftingRecipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** A recipe of the crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    /** The ingredients it takes, as the recipe book places them. */
    PlacementInfo placementInfo();

    /** Where the recipe book files a crafting recipe, and its group. */
    record CraftingBookInfo(CraftingBookCategory category, String group) {
        public static final com.mojang.serialization.MapCodec<CraftingBookInfo> MAP_CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                        CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(CraftingBookInfo::category),
                        com.mojang.serialization.Codec.STRING.optionalFieldOf("group", "").forGetter(CraftingBookInfo::group)
                ).apply(i, CraftingBookInfo::new));
        /**
         * Sent as the map codec's data here, while Minecraft writes the category and the group
         * string as separate fields.
         */
        public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, CraftingBookInfo> STREAM_CODEC =
                net.minecraft.network.codec.ByteBufCodecs.fromCodecWithRegistries(MAP_CODEC.codec());
    }
}
