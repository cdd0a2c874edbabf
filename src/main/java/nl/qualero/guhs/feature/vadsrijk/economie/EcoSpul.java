/*
 * Registers the economy feature's items, blocks and ride entity types on three deferred registers
 * under the "guhs" namespace, partly in fixed fields and partly in loops over RijdierSoort and
 * PluimKleur values. Static initialisation runs top to bottom, so the maps are filled in static
 * blocks before the convenience fields that read them are assigned. The lookup methods at the end
 * resolve a soort to its entity type, map a type back to a soort and choose an icon item. Water
 * soorts get no entry here; they resolve to BootSpul's boat instead.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.PluimKleur;
import nl.qualero.guhs.feature.vadsrijk.tapijt.TapijtEntity;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootSpul;

/**
 * De bewaarplek van al het spul dat de {@code economie}-feature registreert: items, blokken en
 * rijdier-entiteiten, elk via een {@link net.neoforged.neoforge.registries.DeferredRegister}.
 */
public final class EcoSpul {
    /**
     * The three registers fill only after EconomieRegistry.register attaches them to the mod bus,
     * so every DeferredItem, DeferredBlock and DeferredHolder below is unbound until registration
     * has run.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    // ── Munten ──────────────────────────────────────────────────────────────────────

    /** Standaardmunt: brons. */
    public static final DeferredItem<EcoItems.Munt> MUNT_BRONS = ITEMS.registerItem("vr_item_munt_brons",
            p -> new EcoItems.Munt(p, 1L),
            () -> new Item.Properties().stacksTo(99));
    /**
     * The coin constructor arguments grow by a factor of 100 per step: brons gets 1, zilver 100
     * and goud 10 000, so one goud matches 100 zilver or 10 000 brons.
     */
    public static final DeferredItem<EcoItems.Munt> MUNT_ZILVER = ITEMS.registerItem("vr_item_munt_zilver",
            p -> new EcoItems.Munt(p, 100L),
            () -> new Item.Properties().stacksTo(99));
    public static final DeferredItem<EcoItems.Munt> MUNT_GOUD = ITEMS.registerItem("vr_item_munt_goud",
            p -> new EcoItems.Munt(p, 10_000L),
            () -> new Item.Properties().stacksTo(99).rarity(Rarity.UNCOMMON));

    // ── Drankjes ────────────────────────────────────────────────────────────────────

    public static final DeferredItem<EcoItems.Drankje> KLEIN_VADSDRANKJE =
            drankje("vr_item_klein_vadsdrankje", EcoItems.Drankje.Soort.KLEIN_VADS);
    public static final DeferredItem<EcoItems.Drankje> VADSDRANKJE =
            drankje("vr_item_vadsdrankje", EcoItems.Drankje.Soort.VADS);
    public static final DeferredItem<EcoItems.Drankje> ENERGIEDRANKJE =
            drankje("vr_item_energiedrankje", EcoItems.Drankje.Soort.ENERGIE);
    public static final DeferredItem<EcoItems.Drankje> VAHOEGDRANKJE =
            drankje("vr_item_vahoegdrankje", EcoItems.Drankje.Soort.VAHOEG);
    public static final DeferredItem<EcoItems.Drankje> SNELPOOTJESDRANKJE =
            drankje("vr_item_snelpootjesdrankje", EcoItems.Drankje.Soort.SNELPOOTJES);

    // ── Materialen ──────────────────────────────────────────────────────────────────

    public static final DeferredItem<EcoItems.Uitleg> VERBETERSTEENTJE = ITEMS.registerItem("vr_item_verbetersteentje",
            EcoItems.Uitleg::new,
            () -> new Item.Properties().stacksTo(99));
    public static final DeferredItem<EcoItems.Uitleg> HERROLKNABBEL = ITEMS.registerItem("vr_item_herrolknabbel",
            EcoItems.Uitleg::new,
            () -> new Item.Properties().stacksTo(99).rarity(Rarity.RARE));
    public static final DeferredItem<EcoItems.Uitleg> PLUISDRAAD = ITEMS.registerItem("vr_item_pluisdraad",
            EcoItems.Uitleg::new,
            () -> new Item.Properties().stacksTo(99));
    public static final DeferredItem<EcoItems.Uitleg> SMEEDSTOFJE = ITEMS.registerItem("vr_item_smeedstofje",
            EcoItems.Uitleg::new,
            () -> new Item.Properties().stacksTo(99));
    public static final DeferredItem<EcoItems.Uitleg> SMEEDSPLINTER = ITEMS.registerItem("vr_item_smeedsplinter",
            EcoItems.Uitleg::new,
            () -> new Item.Properties().stacksTo(99).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<EcoItems.Uitleg> SMEEDKRISTAL = ITEMS.registerItem("vr_item_smeedkristal",
            EcoItems.Uitleg::new,
            () -> new Item.Properties().stacksTo(99).rarity(Rarity.RARE));

    // ── Rijspul ─────────────────────────────────────────────────────────────────────

    public static final DeferredItem<EcoItems.Fluitje> RIJFLUITJE = ITEMS.registerItem("vr_item_rijfluitje",
            EcoItems.Fluitje::new,
            () -> new Item.Properties().stacksTo(1));

    // Zadels voor de land-rijdieren zonder kleuren; water-rijdieren krijgen hier geen zadel of entiteit
    public static final Map<RijdierSoort, DeferredItem<EcoItems.Zadel>> ZADELS = new EnumMap<>(RijdierSoort.class);
    /**
     * Holds only land soorts, because the loop below skips water soorts, so code needing any
     * soort's type should go through holder() rather than reading this map directly.
     */
    public static final Map<RijdierSoort, DeferredHolder<EntityType<?>, EntityType<RijdierEntity>>> RIJDIEREN =
            new EnumMap<>(RijdierSoort.class);

    // Water-rijdieren komen uit BootSpul; kleur-rijdieren hebben een pluimei in plaats van een zadel
    static {
        // This block must stay below the two map declarations and above the ZADEL_ and rijdier
        // fields that read the maps; if those fields were moved above it, they would be assigned
        // null.
        for (RijdierSoort soort : RijdierSoort.values()) {
            if (soort.water()) continue;
            // A soort with kleuren() true gets no zadel entry, so ZADELS.get returns null for it
            // and icoon() uses the pluimei of the chosen colour instead.
            if (!soort.kleuren()) {
                ZADELS.put(soort, ITEMS.registerItem("vr_item_zadel_" + soort.id(),
                        p -> new EcoItems.Zadel(p, soort),
                        () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
            }
            // Every land soort gets an entity type, with or without a zadel; glijdt() picks
            // TapijtEntity::new as the factory, otherwise RijdierEntity::new, and the size comes
            // from the soort's breedte and hoogte.
            RIJDIEREN.put(soort, rijdier("vr_eco_" + soort.id(), soort.breedte, soort.hoogte,
                    soort.glijdt() ? TapijtEntity::new : RijdierEntity::new));
        }
    }

    /** Zadel per soort. */
    public static final DeferredItem<EcoItems.Zadel> ZADEL_WOLKENSCHAAPJE = ZADELS.get(RijdierSoort.WOLKENSCHAAPJE);
    public static final DeferredItem<EcoItems.Zadel> ZADEL_SLAKKIE = ZADELS.get(RijdierSoort.SLAKKIE);
    public static final DeferredItem<EcoItems.Zadel> ZADEL_KNUFFELHERT = ZADELS.get(RijdierSoort.KNUFFELHERT);
    public static final DeferredItem<EcoItems.Zadel> ZADEL_GUHWOLF = ZADELS.get(RijdierSoort.GUHWOLF);

    // Een pluimei per pluimkleur; goud, sterrennacht en kristal zijn episch
    public static final Map<PluimKleur, DeferredItem<EcoItems.PluimEi>> PLUIMEI = new EnumMap<>(PluimKleur.class);

    static {
        for (PluimKleur kleur : PluimKleur.values()) {
            PLUIMEI.put(kleur, ITEMS.registerItem("vr_item_pluimei_" + kleur.id(),
                    p -> new EcoItems.PluimEi(p, kleur),
                    () -> new Item.Properties().stacksTo(1).rarity(kleur == PluimKleur.GOUD
                            || kleur == PluimKleur.STERRENNACHT || kleur == PluimKleur.KRISTAL
                            ? Rarity.EPIC : Rarity.RARE)));
        }
    }

    /**
     * These fields read RIJDIEREN after the static block has filled it; a soort with water() true
     * has no entry and would give null here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RijdierEntity>> PLUIMGUH =
            RIJDIEREN.get(RijdierSoort.PLUIMGUH);
    public static final DeferredHolder<EntityType<?>, EntityType<RijdierEntity>> KNUFFELHERT =
            RIJDIEREN.get(RijdierSoort.KNUFFELHERT);
    public static final DeferredHolder<EntityType<?>, EntityType<RijdierEntity>> GUHWOLF =
            RIJDIEREN.get(RijdierSoort.GUHWOLF);
    public static final DeferredHolder<EntityType<?>, EntityType<RijdierEntity>> WOLKENSCHAAPJE =
            RIJDIEREN.get(RijdierSoort.WOLKENSCHAAPJE);
    public static final DeferredHolder<EntityType<?>, EntityType<RijdierEntity>> SLAKKIE =
            RIJDIEREN.get(RijdierSoort.SLAKKIE);

    // ── Eco-decorstenen ─────────────────────────────────────────────────────────────

    public static final DeferredBlock<DecoBlock> MINI_KONING_KLODDER = deco("vr_eco_mini_koning_klodder",
            MapColor.COLOR_LIGHT_BLUE, SoundType.SLIME_BLOCK,
            Block.box(3.0, 0.0, 3.0, 13.0, 12.0, 13.0));
    public static final DeferredBlock<DecoBlock> OPPERZWAM_BEELD = deco("vr_eco_opperzwam_beeld",
            MapColor.COLOR_RED, SoundType.STONE,
            Block.box(2.0, 0.0, 2.0, 14.0, 16.0, 14.0));
    public static final DeferredBlock<DecoBlock> KLODDERREUS_KNUFFEL = deco("vr_eco_klodderreus_knuffel",
            MapColor.COLOR_GRAY, SoundType.WOOL,
            Block.box(2.0, 0.0, 2.0, 14.0, 13.0, 14.0));
    /**
     * Block.box works in sixteenths of a block, so 6.0 to 10.0 gives a 4-pixel-wide, full-height
     * pole centred in the block, while the other shapes leave margins of 2 or 3 pixels.
     */
    public static final DeferredBlock<DecoBlock> VADSRIJK_VAANDEL = deco("vr_eco_vadsrijk_vaandel",
            MapColor.COLOR_PINK, SoundType.WOOL,
            Block.box(6.0, 0.0, 6.0, 10.0, 16.0, 10.0));

    /** Alle vadsrijk-decostenen; elk krijgt hieronder een blokitem. */
    public static final List<DeferredBlock<DecoBlock>> DECO = List.of(
            MINI_KONING_KLODDER, OPPERZWAM_BEELD, KLODDERREUS_KNUFFEL, VADSRIJK_VAANDEL);

    static {
        // Each block item is registered under the same path as its block, and b.get() runs inside
        // the factory, which NeoForge calls during item registration, after blocks have already
        // been registered.
        for (var b : DECO) {
            ITEMS.registerItem(b.getId().getPath(), p -> new BlockItem(b.get(), p),
                    () -> new Item.Properties().rarity(Rarity.UNCOMMON));
        }
    }

    // Fabriek-methoden

    private static DeferredItem<EcoItems.Drankje> drankje(String id, EcoItems.Drankje.Soort soort) {
        // Every drankje stacks and behaves according to the properties Drinken.eigenschappen
        // builds from the soort's gedeeld() value, so soorts sharing that value get the same item
        // properties.
        return ITEMS.registerItem(id, p -> new EcoItems.Drankje(p, soort),
                () -> Drinken.eigenschappen(soort.gedeeld()));
    }

    private static DeferredBlock<DecoBlock> deco(String id, MapColor kleur, SoundType geluid, VoxelShape vorm) {
        // All deco blocks share strength 0.6 and differ only in map colour, sound and shape;
        // noOcclusion() keeps neighbouring faces rendered, since the shapes do not fill the whole
        // block.
        return BLOCKS.registerBlock(id, p -> new DecoBlock(p, vorm),
                () -> BlockBehaviour.Properties.of().mapColor(kleur).strength(0.6f).sound(geluid).noOcclusion());
    }

    private static DeferredHolder<EntityType<?>, EntityType<RijdierEntity>> rijdier(
            String id, float breedte, float hoogte, EntityType.EntityFactory<RijdierEntity> maak) {
        // The factory lambda is only run by the register, and the resource key reuses the same id,
        // so the registry name and the key stay identical; eye height is 80 percent of the height,
        // e.g. hoogte 1.5 gives 1.2.
        return ENTITIES.register(id, () -> EntityType.Builder.of(maak, MobCategory.MISC)
                .sized(breedte, hoogte)
                .eyeHeight(hoogte * 0.8f)
                .clientTrackingRange(10)
                .updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    // ── Opzoek-methoden ─────────────────────────────────────────────────────────────

    /** Water-rijdieren gebruiken het zeilbootje uit BootSpul, de rest de eigen entiteit. */
    public static DeferredHolder<EntityType<?>, EntityType<RijdierEntity>> holder(RijdierSoort soort) {
        // All water soorts share the one ZEILBOOTJE holder, so several soorts resolve to the same
        // entity type.
        return soort.water() ? BootSpul.ZEILBOOTJE : RIJDIEREN.get(soort);
    }

    public static EntityType<RijdierEntity> type(RijdierSoort soort) {
        // Calling get() on an unbound holder fails, so this may only be used once entity
        // registration has run, as in the attribute listener in EconomieRegistry.
        return holder(soort).get();
    }

    public static RijdierSoort soort(EntityType<?> type) {
        for (RijdierSoort s : RijdierSoort.values()) {
            // Soorts are checked in enum order and the first match wins, so the shared boat type
            // always maps to the first water soort; a type that matches nothing falls back to
            // PLUIMGUH rather than returning null.
            if (holder(s).get() == type) return s;
        }
        return RijdierSoort.PLUIMGUH;
    }

    /** Icoon per soort: het bootje, het pluimei van de kleur of het zadel. */
    public static ItemStack icoon(RijdierSoort soort, PluimKleur kleur) {
        // kleur is only read for soorts with kleuren() true and must then be non-null for the map
        // lookup; for water soorts and zadel soorts it is ignored.
        Item item = soort.water() ? BootSpul.ICOON.get()
                : soort.kleuren() ? PLUIMEI.get(kleur).get() : ZADELS.get(soort).get();
        return new ItemStack(item);
    }

    private EcoSpul() {}
}
