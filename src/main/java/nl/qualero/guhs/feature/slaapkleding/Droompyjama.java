/*
 * Defines the dream pyjama as one shared armour material, four armour items registered into
 * SlaapkledingFeature.ITEMS, and checks on what a living entity wears. draagtSet and stukken both
 * test the head, chest, legs and feet slots for exactly the matching piece: draagtSet asks for the
 * whole set, and stukken counts the pieces. The item fields only hold deferred entries, so their
 * get() calls work only once the register has run. laad exists so that loading this class queues
 * the four entries before that happens.
 */
package nl.qualero.guhs.feature.slaapkleding;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.Guhs;

/**
 * De droompyjama: vier stuks zacht pantser met een setbonus als alle vier
 * worden gedragen.
 */
public final class Droompyjama {

    /**
     * Declared before MATERIAAL because the material's constructor reads it; in the other order it
     * would receive null during static initialisation.
     */
    public static final ResourceKey<EquipmentAsset> ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Guhs.id("droompyjama"));

    /** Eén punt bescherming per stuk, te repareren met wol. */
    public static final ArmorMaterial MATERIAAL = new ArmorMaterial(
            5,
            new EnumMap<>(Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 1,
                    ArmorType.CHESTPLATE, 1, ArmorType.HELMET, 1,
                    ArmorType.BODY, 1)),
            15, SoundEvents.ARMOR_EQUIP_LEATHER, 0.0F, 0.0F,
            ItemTags.WOOL, ASSET);

    public static final DeferredItem<Item> MUTS = item("droompyjama_muts", ArmorType.HELMET);
    public static final DeferredItem<Item> JASJE = item("droompyjama_jasje", ArmorType.CHESTPLATE);
    public static final DeferredItem<Item> BROEK = item("droompyjama_broek", ArmorType.LEGGINGS);
    public static final DeferredItem<Item> SLOFFEN = item("droompyjama_sloffen", ArmorType.BOOTS);

    /**
     * The game test demands that this stays below 1.
     */
    public static final float FADE_FACTOR = 0.6F;
    /**
     * The game test demands that this stays below 20.
     */
    public static final int VRAAG_TICKS = 4;

    /**
     * The properties supplier is called only at registration, by which point MATERIAAL is already
     * set.
     */
    private static DeferredItem<Item> item(String naam, ArmorType type) {
        return SlaapkledingFeature.ITEMS.registerItem(naam, Item::new,
                () -> new Item.Properties().humanoidArmor(MATERIAAL, type));
    }

    /**
     * A null entity yields false, and the && chain stops at the first slot that does not hold its
     * exact piece.
     */
    public static boolean draagtSet(@Nullable LivingEntity entiteit) {
        return entiteit != null
                && entiteit.getItemBySlot(EquipmentSlot.HEAD).is(MUTS.get())
                && entiteit.getItemBySlot(EquipmentSlot.CHEST).is(JASJE.get())
                && entiteit.getItemBySlot(EquipmentSlot.LEGS).is(BROEK.get())
                && entiteit.getItemBySlot(EquipmentSlot.FEET).is(SLOFFEN.get());
    }

    /** Hoeveel delen van de set er worden gedragen, voor de tooltip-teller. */
    public static int stukken(@Nullable LivingEntity entiteit) {
        if (entiteit == null) {
            return 0;
        }
        // Each matching slot adds one, so muts, jasje and broek without sloffen gives 3.
        int n = 0;
        n += entiteit.getItemBySlot(EquipmentSlot.HEAD).is(MUTS.get()) ? 1 : 0;
        n += entiteit.getItemBySlot(EquipmentSlot.CHEST).is(JASJE.get()) ? 1 : 0;
        n += entiteit.getItemBySlot(EquipmentSlot.LEGS).is(BROEK.get()) ? 1 : 0;
        n += entiteit.getItemBySlot(EquipmentSlot.FEET).is(SLOFFEN.get()) ? 1 : 0;
        return n;
    }

    /**
     * Compares by identity against the four registered items.
     */
    public static boolean isStuk(Item item) {
        return item == MUTS.get() || item == JASJE.get() || item == BROEK.get() || item == SLOFFEN.get();
    }

    /** Klassenlading activeert de registraties: `SlaapkledingFeature.register` doet dat. */
    static void laad() {}

    private Droompyjama() {}
}
