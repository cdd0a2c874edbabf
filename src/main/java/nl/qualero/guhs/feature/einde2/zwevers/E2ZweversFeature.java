/*
 * Declares and registers this group's content: six mob entity types, one entity type with no
 * factory, a glowing pot block with its item, a rare pearl item, spawn eggs for the six mobs and
 * thirteen sound events. Every entry is a deferred holder on one of four registers, so nothing is
 * built until register attaches those registers to the mod event bus, and the holders' get calls
 * only work after that. register also supplies attributes for the six mobs, adds dex pages and
 * subscribes game-bus events. payloads and creative are separate entry points, one for network
 * setup and one for filling a creative tab.
 */
package nl.qualero.guhs.feature.einde2.zwevers;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.boerderij.BoerderijItems;
import nl.qualero.guhs.feature.landdiertjes.LanddierItems;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModItems;

public final class E2ZweversFeature {

    /**
     * All four registers use the namespace guhs. Static fields are initialized top to bottom, so
     * these must stay above every field that registers into them, or those fields would call a
     * null register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");
    public static final long SALT = 21400450L;

    /**
     * Builds the registry key that EntityType.Builder.build needs. Each type below passes the same
     * string here and to register, and the two must stay equal.
     */
    private static ResourceKey<EntityType<?>> key(final String id) {
        return ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id));
    }


    /**
     * An ambient-category mob with a 0.8 by 0.85 block hitbox, tracked by clients within 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KruimelkwalEntity>> KRUIMELKWAL =
            ENTITY_TYPES.register("kruimelkwal", () -> EntityType.Builder.of(KruimelkwalEntity::new, MobCategory.AMBIENT)
                    .sized(0.8f, 0.85f)
                    .eyeHeight(0.55f)
                    .clientTrackingRange(8)
                    .build(key("kruimelkwal")));

    /**
     * Fire-immune and in MISC rather than a creature category, with a small 0.5 by 0.6 hitbox. It
     * is tracked from 20 chunks away and sends movement updates every 2 ticks, so it stays visible
     * and moves smoothly at long range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LeegtewalvisguhEntity>> LEEGTEWALVISGUH =
            ENTITY_TYPES.register("leegtewalvisguh", () -> EntityType.Builder.of(LeegtewalvisguhEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.6f)
                    .eyeHeight(0.4f)
                    .clientTrackingRange(20)
                    .updateInterval(2)
                    .fireImmune()
                    .build(key("leegtewalvisguh")));

    /**
     * Built with createNothing, so the type has no factory and cannot create instances itself;
     * instances have to be constructed directly. noSave keeps them out of saved chunks and
     * noSummon keeps them out of the summon command. Its 17 by 11 block size is far larger than
     * the mob above, and it gets no attributes, spawn egg or dex page.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LeegtewalvisguhEntity.Rug>> LEEGTEWALVISGUH_RUG =
            ENTITY_TYPES.register("leegtewalvisguh_rug", () -> EntityType.Builder.<LeegtewalvisguhEntity.Rug>createNothing(MobCategory.MISC)
                    .noSave()
                    .noSummon()
                    .sized(17.0f, 11.0f)
                    .clientTrackingRange(16)
                    .build(key("leegtewalvisguh_rug")));

    /**
     * This and the next three are ordinary CREATURE-category mobs tracked within 8 chunks; they
     * differ only in hitbox and eye height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VleermuisLemurguhEntity>> VLEERMUIS_LEMURGUH =
            ENTITY_TYPES.register("vleermuis_lemurguh", () -> EntityType.Builder.of(VleermuisLemurguhEntity::new, MobCategory.CREATURE)
                    .sized(0.5f, 0.6f)
                    .eyeHeight(0.5f)
                    .clientTrackingRange(8)
                    .build(key("vleermuis_lemurguh")));

    public static final DeferredHolder<EntityType<?>, EntityType<OtterPinguinguhEntity>> OTTER_PINGUINGUH =
            ENTITY_TYPES.register("otter_pinguinguh", () -> EntityType.Builder.of(OtterPinguinguhEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 0.95f)
                    .eyeHeight(0.8f)
                    .clientTrackingRange(8)
                    .build(key("otter_pinguinguh")));

    public static final DeferredHolder<EntityType<?>, EntityType<DasMolguhEntity>> DAS_MOLGUH =
            ENTITY_TYPES.register("das_molguh", () -> EntityType.Builder.of(DasMolguhEntity::new, MobCategory.CREATURE)
                    .sized(0.95f, 0.72f)
                    .eyeHeight(0.4f)
                    .clientTrackingRange(8)
                    .build(key("das_molguh")));

    public static final DeferredHolder<EntityType<?>, EntityType<SchildpadEendguhEntity>> SCHILDPAD_EENDGUH =
            ENTITY_TYPES.register("schildpad_eendguh", () -> EntityType.Builder.of(SchildpadEendguhEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 0.58f)
                    .eyeHeight(0.48f)
                    .clientTrackingRange(8)
                    .build(key("schildpad_eendguh")));


    /**
     * Gives light level 12 in every block state, does not occlude neighbouring faces, breaks at
     * strength 0.3 and is destroyed rather than moved by pistons.
     */
    public static final DeferredBlock<KruimelkwalPotBlock> KRUIMELKWAL_POT = BLOCKS.registerBlock("kruimelkwal_pot",
            KruimelkwalPotBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(0.3f)
                    .sound(SoundType.GLASS)
                    .lightLevel(state -> 12)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY));
    /**
     * The factory reads KRUIMELKWAL_POT.get(), which works because blocks are registered before
     * items are created. The item stacks to 16 and takes its name key from the block.
     */
    public static final DeferredItem<BlockItem> KRUIMELKWAL_POT_ITEM = ITEMS.registerItem("kruimelkwal_pot",
            p -> new BoerderijItems.LoreBlock(KRUIMELKWAL_POT.get(), p),
            p -> p.stacksTo(16).useBlockDescriptionPrefix());

    /**
     * Uses LanddierItems.LoreItem's constructor with rare rarity and otherwise default properties.
     */
    public static final DeferredItem<LanddierItems.LoreItem> LEEGTEPAREL = ITEMS.registerItem("leegteparel",
            LanddierItems.LoreItem::new,
            () -> new Item.Properties().rarity(Rarity.RARE));


    /**
     * Only the six mobs get eggs; the rug type has none. Each egg is given the entity holder
     * rather than a resolved type.
     */
    public static final DeferredItem<SpawnEggItem> KRUIMELKWAL_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "kruimelkwal_spawn_egg", KRUIMELKWAL);
    public static final DeferredItem<SpawnEggItem> LEEGTEWALVISGUH_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "leegtewalvisguh_spawn_egg", LEEGTEWALVISGUH);
    public static final DeferredItem<SpawnEggItem> VLEERMUIS_LEMURGUH_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "vleermuis_lemurguh_spawn_egg", VLEERMUIS_LEMURGUH);
    public static final DeferredItem<SpawnEggItem> OTTER_PINGUINGUH_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "otter_pinguinguh_spawn_egg", OTTER_PINGUINGUH);
    public static final DeferredItem<SpawnEggItem> DAS_MOLGUH_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "das_molguh_spawn_egg", DAS_MOLGUH);
    public static final DeferredItem<SpawnEggItem> SCHILDPAD_EENDGUH_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "schildpad_eendguh_spawn_egg", SCHILDPAD_EENDGUH);


    public static final DeferredHolder<SoundEvent, SoundEvent> KWAL      = sound("einde2_zwevers.kwal");
    public static final DeferredHolder<SoundEvent, SoundEvent> KWAL_STUITER = sound("einde2_zwevers.kwal_stuiter");
    public static final DeferredHolder<SoundEvent, SoundEvent> KWAL_POT  = sound("einde2_zwevers.kwal_pot");
    public static final DeferredHolder<SoundEvent, SoundEvent> WALVIS_ZANG = sound("einde2_zwevers.walvis_zang");
    public static final DeferredHolder<SoundEvent, SoundEvent> WALVIS_HAP  = sound("einde2_zwevers.walvis_hap");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEMUR       = sound("einde2_zwevers.lemur");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEMUR_VLEUGEL = sound("einde2_zwevers.lemur_vleugel");
    public static final DeferredHolder<SoundEvent, SoundEvent> OTTER       = sound("einde2_zwevers.otter");
    public static final DeferredHolder<SoundEvent, SoundEvent> OTTER_GLIJ  = sound("einde2_zwevers.otter_glij");
    public static final DeferredHolder<SoundEvent, SoundEvent> DAS         = sound("einde2_zwevers.das");
    public static final DeferredHolder<SoundEvent, SoundEvent> DAS_GRAAF   = sound("einde2_zwevers.das_graaf");
    public static final DeferredHolder<SoundEvent, SoundEvent> EENDGUH     = sound("einde2_zwevers.eendguh");
    public static final DeferredHolder<SoundEvent, SoundEvent> EENDGUH_SCHELP = sound("einde2_zwevers.eendguh_schelp");

    /**
     * Registers a variable-range sound whose registry name and event id both come from naam, so a
     * sound definition has to use the same dotted name. Variable range means the audible distance
     * grows with the volume the sound is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(final String naam) {
        return SOUNDS.register(naam, () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }


    /**
     * Call this once, with the mod bus, while the mod is being constructed, so the registers are
     * attached before the registry events fire.
     */
    public static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);

        // Supplies base attributes for the six mob types when the attribute event fires; the rug
        // type has no factory and is left out. The get calls work here because this event fires
        // after entity types are registered.
        modBus.addListener((final EntityAttributeCreationEvent event) -> {
            event.put(KRUIMELKWAL.get(), KruimelkwalEntity.createAttributes().build());
            event.put(LEEGTEWALVISGUH.get(), LeegtewalvisguhEntity.createAttributes().build());
            event.put(VLEERMUIS_LEMURGUH.get(), VleermuisLemurguhEntity.createAttributes().build());
            event.put(OTTER_PINGUINGUH.get(), OtterPinguinguhEntity.createAttributes().build());
            event.put(DAS_MOLGUH.get(), DasMolguhEntity.createAttributes().build());
            event.put(SCHILDPAD_EENDGUH.get(), SchildpadEendguhEntity.createAttributes().build());
        });

        // Links each creature variant to its entity holder; the rug type gets no page.
        GuhDex.creaturePage(GuhVariant.KRUIMELKWAL, KRUIMELKWAL);
        GuhDex.creaturePage(GuhVariant.LEEGTEWALVISGUH, LEEGTEWALVISGUH);
        GuhDex.creaturePage(GuhVariant.VLEERMUIS_LEMURGUH, VLEERMUIS_LEMURGUH);
        GuhDex.creaturePage(GuhVariant.OTTER_PINGUINGUH, OTTER_PINGUINGUH);
        GuhDex.creaturePage(GuhVariant.DAS_MOLGUH, DAS_MOLGUH);
        GuhDex.creaturePage(GuhVariant.SCHILDPAD_EENDGUH, SCHILDPAD_EENDGUH);

        // Passing the class rather than an instance subscribes its static handler methods to the
        // game bus.
        NeoForge.EVENT_BUS.register(E2ZweversEvents.class);
    }

    /**
     * Lets the mod's payload setup add this group's message.
     */
    public static void payloads(final PayloadRegistrar registrar) {
        E2ZweversPayloads.register(registrar);
    }

    /**
     * Fills a creative tab in a fixed order: the six spawn eggs as listed, then the pot item, then
     * the pearl. Each get needs registration to be finished, so this can only run once tabs are
     * being built.
     */
    public static void creative(final Consumer<ItemStack> uitvoer) {
        for (final var ei : List.of(KRUIMELKWAL_SPAWN_EGG, LEEGTEWALVISGUH_SPAWN_EGG,
                VLEERMUIS_LEMURGUH_SPAWN_EGG, OTTER_PINGUINGUH_SPAWN_EGG, DAS_MOLGUH_SPAWN_EGG, SCHILDPAD_EENDGUH_SPAWN_EGG)) {
            uitvoer.accept(new ItemStack(ei.get()));
        }
        uitvoer.accept(new ItemStack(KRUIMELKWAL_POT_ITEM.get()));
        uitvoer.accept(new ItemStack(LEEGTEPAREL.get()));
    }

    /**
     * Static holder only; never instantiated.
     */
    private E2ZweversFeature() {}
}
