// Stand-in for Minecraft's ArmorMaterial: only the members that the mod calls.
package net.minecraft.world.item.equipment;

/** What armor of one material is like: durability factor, defense per piece, the item that repairs it. */
public record ArmorMaterial(int durability, java.util.Map<ArmorType, Integer> defense, int enchantmentValue,
        net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> equipSound, float toughness, float knockbackResistance,
        net.minecraft.tags.TagKey<net.minecraft.world.item.Item> repairIngredient,
        net.minecraft.resources.ResourceKey<EquipmentAsset> assetId) {
}
