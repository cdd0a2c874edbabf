// Stand-in for Minecraft's DataComponents: only the members that the mod calls.
package net.minecraft.core.component;

public class DataComponents {
    /**
     * No type here is given networkSynchronized(...), so streamCodec() is null for each, unlike
     * Minecraft, where these components carry stream codecs.
     */
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = DataComponentType.<net.minecraft.world.item.component.CustomData>builder().persistent(net.minecraft.world.item.component.CustomData.CODEC).build();
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = DataComponentType.<net.minecraft.network.chat.Component>builder().persistent(net.minecraft.network.chat.ComponentSerialization.CODEC).build();
    public static final DataComponentType<net.minecraft.network.chat.Component> ITEM_NAME = DataComponentType.<net.minecraft.network.chat.Component>builder().persistent(net.minecraft.network.chat.ComponentSerialization.CODEC).build();
    /**
     * Built without persistent(...) here, as are all others below that lack it, so codec() is null
     * and isTransient() true; in Minecraft these components have codecs and are saved.
     */
    public static final DataComponentType<net.minecraft.world.item.component.ItemLore> LORE = DataComponentType.<net.minecraft.world.item.component.ItemLore>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = DataComponentType.<net.minecraft.world.item.component.ItemAttributeModifiers>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = DataComponentType.<net.minecraft.world.item.component.ItemContainerContents>builder().persistent(net.minecraft.world.item.component.ItemContainerContents.CODEC).build();
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = DataComponentType.<net.minecraft.world.food.FoodProperties>builder().build();
    public static final DataComponentType<Integer> REPAIR_COST = DataComponentType.<Integer>builder().persistent(com.mojang.serialization.Codec.INT).build();
    public static final DataComponentType<net.minecraft.world.entity.animal.equine.Variant> HORSE_VARIANT = DataComponentType.<net.minecraft.world.entity.animal.equine.Variant>builder().build();
    public static final DataComponentType<net.minecraft.core.Holder<net.minecraft.world.entity.animal.feline.CatVariant>> CAT_VARIANT =
            DataComponentType.<net.minecraft.core.Holder<net.minecraft.world.entity.animal.feline.CatVariant>>builder().build();
    public static final DataComponentType<net.minecraft.world.item.DyeColor> CAT_COLLAR = DataComponentType.<net.minecraft.world.item.DyeColor>builder().build();
    public static final DataComponentType<net.minecraft.resources.Identifier> ITEM_MODEL = DataComponentType.<net.minecraft.resources.Identifier>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.Consumable> CONSUMABLE = DataComponentType.<net.minecraft.world.item.component.Consumable>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.WrittenBookContent> WRITTEN_BOOK_CONTENT = DataComponentType.<net.minecraft.world.item.component.WrittenBookContent>builder().build();
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = DataComponentType.<net.minecraft.world.item.enchantment.ItemEnchantments>builder().build();
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> STORED_ENCHANTMENTS = DataComponentType.<net.minecraft.world.item.enchantment.ItemEnchantments>builder().build();
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = DataComponentType.<net.minecraft.world.item.equipment.Equippable>builder().build();
    public static final DataComponentType<net.minecraft.util.Unit> UNBREAKABLE = DataComponentType.<net.minecraft.util.Unit>builder().build();
    /**
     * Codec.INT here accepts a negative value, which Minecraft's non-negative codec for DAMAGE and
     * REPAIR_COST rejects.
     */
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.<Integer>builder().persistent(com.mojang.serialization.Codec.INT).build();
    public static final DataComponentType<net.minecraft.util.Unit> GLIDER = DataComponentType.<net.minecraft.util.Unit>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR = DataComponentType.<net.minecraft.world.item.component.DyedItemColor>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ResolvableProfile> PROFILE = DataComponentType.<net.minecraft.world.item.component.ResolvableProfile>builder().build();
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = DataComponentType.<Boolean>builder().persistent(com.mojang.serialization.Codec.BOOL).build();
    public static final DataComponentType<net.minecraft.world.item.component.BundleContents> BUNDLE_CONTENTS = DataComponentType.<net.minecraft.world.item.component.BundleContents>builder().persistent(net.minecraft.world.item.component.BundleContents.CODEC).build();
    public static final DataComponentType<net.minecraft.world.item.component.Bees> BEES = DataComponentType.<net.minecraft.world.item.component.Bees>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.UseRemainder> USE_REMAINDER = DataComponentType.<net.minecraft.world.item.component.UseRemainder>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.UseCooldown> USE_COOLDOWN = DataComponentType.<net.minecraft.world.item.component.UseCooldown>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.CustomModelData> CUSTOM_MODEL_DATA = DataComponentType.<net.minecraft.world.item.component.CustomModelData>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.Tool> TOOL = DataComponentType.<net.minecraft.world.item.component.Tool>builder().build();
    public static final DataComponentType<net.minecraft.world.level.saveddata.maps.MapId> MAP_ID = DataComponentType.<net.minecraft.world.level.saveddata.maps.MapId>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.BlockItemStateProperties> BLOCK_STATE = DataComponentType.<net.minecraft.world.item.component.BlockItemStateProperties>builder().build();
    public static final DataComponentType<net.minecraft.world.level.block.entity.BannerPatternLayers> BANNER_PATTERNS = DataComponentType.<net.minecraft.world.level.block.entity.BannerPatternLayers>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.Fireworks> FIREWORKS = DataComponentType.<net.minecraft.world.item.component.Fireworks>builder().build();
    public static final DataComponentType<net.minecraft.core.Holder<net.minecraft.world.entity.decoration.painting.PaintingVariant>> PAINTING_VARIANT = DataComponentType.<net.minecraft.core.Holder<net.minecraft.world.entity.decoration.painting.PaintingVariant>>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> BUCKET_ENTITY_DATA = DataComponentType.<net.minecraft.world.item.component.CustomData>builder().persistent(net.minecraft.world.item.component.CustomData.CODEC).build();
    public static final DataComponentType<net.minecraft.world.item.JukeboxPlayable> JUKEBOX_PLAYABLE = DataComponentType.<net.minecraft.world.item.JukeboxPlayable>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.LodestoneTracker> LODESTONE_TRACKER = DataComponentType.<net.minecraft.world.item.component.LodestoneTracker>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.DamageResistant> DAMAGE_RESISTANT = DataComponentType.<net.minecraft.world.item.component.DamageResistant>builder().build();

    /** The game's components under their own names (custom_name, damage...), so that a saved stack names them. */
    static {
        for (java.lang.reflect.Field f : DataComponents.class.getFields()) {
            if (f.getType() != DataComponentType.class) continue;
            try {
                net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE,
                        net.minecraft.resources.Identifier.withDefaultNamespace(f.getName().toLowerCase(java.util.Locale.ROOT)), (DataComponentType<?>) f.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
