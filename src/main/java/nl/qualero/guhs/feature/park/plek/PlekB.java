/*
 * Declares the content of one park location, the "knabbelpark" occupants, and wires both into the
 * game. Blocks, items, the duifguhtje entity type and two sounds are held in deferred registers
 * that `register` attaches to the mod bus. The same method adds the entity's attributes and GuhDex
 * page and declares every occupant through `Bezetting.wezen` at a fixed position, limiting each
 * one to GUHMENSION. It also assigns NPC roles and registers the commands. `Bezetting` later calls
 * the factories `zitter`, `zitNpc` and `duif` to build each occupant, while `payloads` and
 * `creative` are separate hooks for network and creative-tab setup.
 */
package nl.qualero.guhs.feature.park.plek;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.guhpixel.blok.LoreBlockItem;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.vogels.Vogeltje;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.ModDimensions;

public final class PlekB {
    /**
     * Fixed spots handed to `Bezetting.wezen` in `register`; the yaw constants are passed to
     * `zitter` as the facing before the structure rotation is applied.
     */
    public static final BlockPos OMA = new BlockPos(6, 2, 2);
    public static final float OMA_YAW = 0f;
    /**
     * Index order matters: `register` pairs `duiven[n - 1]` with id `DUIF_ID + n`, so DUIF_1
     * becomes "parkb_duif_1".
     */
    public static final BlockPos DUIF_1 = new BlockPos(4, 2, 5);
    public static final BlockPos DUIF_2 = new BlockPos(8, 2, 5);
    public static final BlockPos DUIF_3 = new BlockPos(5, 2, 6);
    public static final BlockPos DUIF_4 = new BlockPos(7, 2, 4);
    public static final BlockPos PODIUM = new BlockPos(6, 4, 3);
    /**
     * Paired the same way as the pigeons: KIND_3 is placed under id "parkb_kind_3".
     */
    public static final BlockPos KIND_1 = new BlockPos(4, 2, 6);
    public static final BlockPos KIND_2 = new BlockPos(8, 2, 6);
    public static final BlockPos KIND_3 = new BlockPos(5, 2, 8);
    public static final float KIND_YAW = 180f;
    public static final BlockPos MIKA = new BlockPos(5, 2, 3);
    public static final float MIKA_YAW = 0f;

    public static final BlockPos KIJKER_OOST = new BlockPos(7, 12, 4);
    public static final BlockPos KIJKER_WEST = new BlockPos(1, 12, 4);

    // Height offset so seated NPCs rest on the bench
    public static final double ZIT = 0.4375;

    /**
     * DUIF_ID and KIND_ID are prefixes that get a 1-based number appended, while OMA_ID and
     * MIKA_ID are complete ids.
     */
    public static final String OMA_ID = "parkb_oma";
    public static final String DUIF_ID = "parkb_duif_";
    public static final String KIND_ID = "parkb_kind_";
    public static final String MIKA_ID = "parkb_mika";

    /**
     * These counts drive the loops over the position arrays in `register`. Raising either above
     * its array length (4 and 3) throws ArrayIndexOutOfBoundsException there.
     */
    public static final int DUIVEN = 4;
    public static final int KINDJES = 3;

    /**
     * Every entry below lives in the "guhs" namespace and only resolves after `register` attaches
     * these registers to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    public static final DeferredHolder<SoundEvent, SoundEvent> ROEKOE = SOUNDS.register("parkb.roekoe",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("parkb.roekoe")));
    public static final DeferredHolder<SoundEvent, SoundEvent> APPLAUS = SOUNDS.register("parkb.applaus",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("parkb.applaus")));

    /**
     * Hitbox is 0.45 wide and 0.55 tall, and clients track it within 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DuifguhtjeEntity>> DUIFGUHTJE =
            ENTITY_TYPES.register("duifguhtje", () -> EntityType.Builder.of(DuifguhtjeEntity::new, MobCategory.CREATURE)
                    .sized(0.45f, 0.55f)
                    .eyeHeight(0.45f)
                    .clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("duifguhtje"))));

    public static final DeferredItem<SpawnEggItem> DUIFGUHTJE_SPAWN_EGG =
            ModItems.spawnEgg(ITEMS, "duifguhtje_spawn_egg", DUIFGUHTJE);

    /**
     * The item class is the nested `Kruimels` from `DuivenOma`.
     */
    public static final DeferredItem<Item> KRUIMELS =
            ITEMS.registerItem("park_kruimels", DuivenOma.Kruimels::new, () -> new Item.Properties());

    /**
     * `noOcclusion` keeps faces behind this non-full model rendered, and `PushReaction.BLOCK`
     * stops pistons from moving it.
     */
    public static final DeferredBlock<Verrekijker> VERREKIJKER =
            BLOCKS.registerBlock("park_verrekijker", Verrekijker::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PINK)
                            .strength(1.0f)
                            .sound(SoundType.COPPER)
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    public static final DeferredBlock<Poppenkast> POPPENKAST =
            BLOCKS.registerBlock("park_poppenkast", Poppenkast::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_RED)
                            .strength(1.0f)
                            .sound(SoundType.WOOL)
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    public static final DeferredBlock<Wensboom.Stam> WENSSTAM =
            BLOCKS.registerBlock("park_wensstam", Wensboom.Stam::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PINK)
                            .strength(2.0f)
                            .sound(SoundType.CHERRY_WOOD));

    /**
     * The factory calls `VERREKIJKER.get()` only when the item is built, which relies on blocks
     * being registered before items.
     */
    public static final DeferredItem<BlockItem> VERREKIJKER_ITEM =
            ITEMS.registerItem("park_verrekijker", p -> new LoreBlockItem(VERREKIJKER.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());

    /**
     * Unlike the other two block items, this one is a plain `BlockItem` rather than a
     * `LoreBlockItem`.
     */
    public static final DeferredItem<BlockItem> POPPENKAST_ITEM =
            ITEMS.registerItem("park_poppenkast", p -> new BlockItem(POPPENKAST.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());

    public static final DeferredItem<BlockItem> WENSSTAM_ITEM =
            ITEMS.registerItem("park_wensstam", p -> new LoreBlockItem(WENSSTAM.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());

    private PlekB() {
    }

    /**
     * Attaches the registers, then declares the occupants and roles. It must run once during mod
     * construction, while the mod bus still accepts listeners.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        SOUNDS.register(modBus);

        // Living entity types need their attributes supplied through this event before they can be
        // created.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(DUIFGUHTJE.get(), Vogeltje.createAttributes(4.0).build()));

        GuhDex.creaturePage(GuhVariant.DUIFGUHTJE, DUIFGUHTJE, 8.0);

        // All occupants share this park id. The third argument groups them: "duivenvoer_oma" for
        // the pigeons and their keeper, "poppenkast" for the children and "mika_bankje" for Mika.
        String park = "knabbelpark";
        Bezetting.wezen(OMA_ID, park, "duivenvoer_oma", OMA,
                zitter(GuhNpcEntity.Kind.OMAGUH, OMA_YAW), 4);
        BlockPos[] duiven = {DUIF_1, DUIF_2, DUIF_3, DUIF_4};
        for (int n = 1; n <= DUIVEN; n++) {
            Bezetting.wezen(DUIF_ID + n, park, "duivenvoer_oma", duiven[n - 1],
                    (level, plek, draai) -> duif(level, plek), 20);
        }
        BlockPos[] kindjes = {KIND_1, KIND_2, KIND_3};
        for (int n = 1; n <= KINDJES; n++) {
            Bezetting.wezen(KIND_ID + n, park, "poppenkast", kindjes[n - 1],
                    zitter(GuhNpcEntity.Kind.GUHKINDJE, KIND_YAW), 4);
        }
        Bezetting.wezen(MIKA_ID, park, "mika_bankje", MIKA,
                MikaBankje::maak, 4);

        // Dimension limits are set with the same ids that were declared above.
        for (String id : java.util.List.of(OMA_ID, MIKA_ID)) {
            Bezetting.alleenIn(id, ModDimensions.GUHMENSION);
        }
        for (int n = 1; n <= DUIVEN; n++) Bezetting.alleenIn(DUIF_ID + n, ModDimensions.GUHMENSION);
        for (int n = 1; n <= KINDJES; n++) Bezetting.alleenIn(KIND_ID + n, ModDimensions.GUHMENSION);

        // Each NPC kind is bound to one role object, so every OMAGUH, GUHKINDJE or MOKMIKA NPC
        // uses these instances.
        NpcRollen.zet(GuhNpcEntity.Kind.OMAGUH, new DuivenOma());
        NpcRollen.zet(GuhNpcEntity.Kind.GUHKINDJE, new Poppenkast.KindRol());
        NpcRollen.zet(GuhNpcEntity.Kind.MOKMIKA, new MikaBankje());
        Poppenkast.luister();

        // Command registration goes on the game bus because `RegisterCommandsEvent` fires there,
        // not on the mod bus.
        NeoForge.EVENT_BUS.addListener(PlekBCommando::registreer);
    }

    /**
     * Registers the single server-to-client payload, which `Verrekijker.Kijk.handle` processes on
     * the client.
     */
    public static void payloads(PayloadRegistrar registrar) {
        registrar.playToClient(Verrekijker.Kijk.TYPE, Verrekijker.Kijk.STREAM_CODEC,
                (payload, context) -> Verrekijker.Kijk.handle(payload, context));
    }

    /**
     * Adds the five items in this order to whatever tab supplies the consumer.
     */
    public static void creative(Consumer<ItemStack> output) {
        for (var item : java.util.List.of(KRUIMELS, VERREKIJKER_ITEM, POPPENKAST_ITEM, WENSSTAM_ITEM, DUIFGUHTJE_SPAWN_EGG)) {
            output.accept(new ItemStack(item.get()));
        }
    }

    /**
     * Captures the kind and yaw so each seat becomes a `Bezetting.Maker` that only needs level,
     * position and rotation.
     */
    static Bezetting.Maker zitter(GuhNpcEntity.Kind kind, float yaw) {
        return (p, plek, draai) -> zitNpc(p, kind, plek, yaw, draai);
    }

    /**
     * Returns null when the entity type cannot create an instance. Callers must accept a missing
     * occupant.
     */
    static GuhNpcEntity zitNpc(ServerLevel p, GuhNpcEntity.Kind kind, Vec3 plek, float yaw, Rotation draai) {
        var npc = ModEntities.GUH_NPC.get().create(p, EntitySpawnReason.STRUCTURE);
        if (npc == null) return null;
        npc.setKind(kind);
        // The yaw must be set first because `rotate` reads the current yaw. For example, yaw 0
        // with CLOCKWISE_90 yields 90.
        npc.setYRot(yaw);
        float y = npc.rotate(draai);
        // Lifts the NPC by ZIT above the given position, then sets body and head to the same yaw
        // so it spawns already facing that way.
        npc.snapTo(plek.x, plek.y + ZIT, plek.z, y, 0f);
        npc.setYBodyRot(y);
        npc.setYHeadRot(y);
        // Marks the NPC persistent so it is not removed by normal despawning.
        npc.setPersistenceRequired();
        return npc;
    }

    /**
     * Same null contract as `zitNpc`. The bird gets a random yaw in [0, 360) and no seat offset.
     */
    static DuifguhtjeEntity duif(ServerLevel p, Vec3 plek) {
        var duif = DUIFGUHTJE.get().create(p, EntitySpawnReason.STRUCTURE);
        if (duif == null) return null;
        duif.snapTo(plek.x, plek.y, plek.z, p.getRandom().nextFloat() * 360f, 0f);
        // The home is the block containing the spawn point, so (4.5, 2.0, 5.5) becomes (4, 2, 5).
        duif.zetThuis(BlockPos.containing(plek));
        duif.setPersistenceRequired();
        return duif;
    }
}
