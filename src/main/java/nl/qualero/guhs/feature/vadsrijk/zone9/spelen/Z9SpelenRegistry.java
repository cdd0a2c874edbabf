/*
 * Registers the zone-9 content under the "guhs" namespace: one play entity type, one block for
 * each SpelBlok.Soort and one bow item. The entity and block registers are declared before the
 * static block that fills BLOKKEN, so BLOCKS already exists when that block runs. register must
 * receive the mod event bus so the three registers run during registration, and it only calls
 * Z9Spelen.init after all three are attached. payloads simply hands the registrar on to
 * Z9SpelPayloads.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;

/**
 * Registraties van zone 9: entiteiten, blokken en items.
 */
public final class Z9SpelenRegistry {
    /** Spelwereld-entiteiten. */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /** Spelwereld-blokken. */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");

    /**
     * Builds a 0.8-block cube that is never written to chunk saves, cannot be created with /summon
     * and ignores fire. It is tracked within 6 chunks and synced every tick. The ResourceKey id
     * must match the name passed to register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z9Ding>> DING =
        ENTITIES.register("vr_z9_spelding", () -> EntityType.Builder
            .<Z9Ding>of(Z9Ding::new, MobCategory.MISC)
            .sized(0.8f, 0.8f)
            .noSave()
            .noSummon()
            .fireImmune()
            .clientTrackingRange(6)
            .updateInterval(1)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z9_spelding"))));

    /**
     * Eén blok per {@link SpelBlok.Soort}; het block-id komt uit de soort.
     */
    public static final Map<SpelBlok.Soort, DeferredBlock<SpelBlok>> BLOKKEN = new EnumMap<>(SpelBlok.Soort.class);
    static {
        // Runs once at class load, so BLOKKEN holds every soort before any other code can read it.
        // Each block's registry name comes from s.id(), so two soorten with the same id would
        // collide.
        for (SpelBlok.Soort s : SpelBlok.Soort.values()) {
            // A destroy time of -1 makes the block unbreakable by mining, and a resistance of
            // 3,600,000 survives explosions. Players pass through it, it hides no neighbouring
            // faces and it drops nothing.
            BLOKKEN.put(s, BLOCKS.registerBlock(s.id(), p -> new SpelBlok(p, s),
                () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL)
                    .strength(-1.0f, 3_600_000f)
                    .sound(SoundType.WOOL)
                    .noCollision()
                    .noOcclusion()
                    .noLootTable()));
        }
    }

    /** Items — de leenboog van Z9. */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * Holds one per stack. The constructor arguments are passed to LeenItem unchanged.
     */
    public static final DeferredItem<LeenItem> BOOG = ITEMS.registerItem("vr_z9_leenboog",
        p -> new LeenItem(p, true, ItemUseAnimation.BOW, "z9_appel"),
        () -> new Item.Properties().stacksTo(1));

    private Z9SpelenRegistry() {}

    /** Registreert alle registers op de mod-bus en start Z9Spelen. */
    public static void register(IEventBus modBus) {
        // All three registers are attached before init, so init runs only after every holder above
        // has been queued for registration.
        ENTITIES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        Z9Spelen.init();
    }

    /** Registreert de payloads van zone 9. */
    public static void payloads(PayloadRegistrar registrar) { Z9SpelPayloads.register(registrar); }
}
