/*
 * Defines the shared tool and armor material for the Vads gear; both are repaired with items from
 * the vads_repair item tag. The tool material takes, in order, the tag of blocks it cannot mine
 * (the diamond one), durability 1800, mining speed 8.5, attack damage bonus 3.5 and enchantability
 * 12. The armor material is built in the static block because its defense table has to be filled
 * first.
 */
package nl.qualero.guhs.registry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

import nl.qualero.guhs.Guhs;

/** Het materiaal van de Vahoege Vads: gereedschap en pantser op diamantniveau. */
public final class ModArmorMaterials {

    /** Waarmee Vads-spullen gerepareerd worden. */
    public static final TagKey<Item> VADS_REPAIR = TagKey.create(Registries.ITEM, Guhs.id("vads_repair"));

    /** Het gereedschapsmateriaal van de Vahoege Vads. */
    public static final ToolMaterial VADS_TIER =
            new ToolMaterial(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1800, 8.5F, 3.5F, 12, VADS_REPAIR);

    public static final ResourceKey<EquipmentAsset> VADS_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Guhs.id("vahoege_vads"));

    /** Het pantsermateriaal van de Vahoege Vads. */
    public static final ArmorMaterial VADS;

    static {
        // Defense per armor slot; BODY is the slot for animal body armor.
        Map<ArmorType, Integer> afweer = new EnumMap<>(ArmorType.class);
        afweer.put(ArmorType.BOOTS, 3);
        afweer.put(ArmorType.LEGGINGS, 6);
        afweer.put(ArmorType.CHESTPLATE, 8);
        afweer.put(ArmorType.HELMET, 3);
        afweer.put(ArmorType.BODY, 11);
        // Durability multiplier 33, enchantability 12, diamond equip sound, toughness 2.0 and no
        // knockback resistance; VADS_ASSET names the equipment asset used for rendering.
        VADS = new ArmorMaterial(33, afweer, 12, SoundEvents.ARMOR_EQUIP_DIAMOND, 2.0F, 0.0F, VADS_REPAIR, VADS_ASSET);
    }

    private ModArmorMaterials() {}
}
