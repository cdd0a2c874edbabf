/*
 * Registers zone 8's two bosses, three target creatures, the Nachtschaap, the seat entity and the
 * oil-can block with its item on three deferred registers, then wires everything up in register().
 * register() attaches the registers to the mod bus and supplies attributes for every living type.
 * It then sets up loot types, effects, the two arenas and test commands, and adds a
 * per-server-tick task. The static initializer fills BAZEN before any method of the class runs.
 * The tick task calls zittendeReus, which places a seated Roestige Reus at the giant's spot while
 * no boss lives there and its respawn is still far off.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.world.TikWacht;

/**
 * De bazen van zone 8: baas-wezens en hun maak, de twee arenas, het zittende
 * Reusbeeld en het oliekannetje.
 */
public final class Z8BazenRegistry {

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");

    /**
     * Builds every boss-like type the same way: MONSTER category, the given width and height, eye
     * height at 80% of the height, and client tracking range 16. For example, REUS at height 12.4
     * gets an eye height of about 9.92.
     */
    public static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> baas(DeferredRegister<EntityType<?>> reg, String id,
                                                                                        EntityType.EntityFactory<T> factory, float breedte, float hoogte) {
        return reg.register(id, () -> EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(breedte, hoogte).eyeHeight(hoogte * 0.8f).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * The Reus is by far the largest hitbox, at 4.2 wide and 12.4 high, against the Draak's 3.4 by
     * 4.8.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RoestigeReus>> REUS = baas(ENTITIES, "vr_z8_baas_reus", RoestigeReus::new, 4.2F, 12.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<DraakHeimwee>> DRAAK = baas(ENTITIES, "vr_z8_baas_draak", DraakHeimwee::new, 3.4F, 4.8F);

    // Doelwezens (Z3Doel-vorm) van de Bazen.
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> OLIEKAN = baas(ENTITIES, "vr_z8_baas_oliekan", Z3Doel::new, 0.9F, 0.9F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> SMEERPUNT = baas(ENTITIES, "vr_z8_baas_smeerpunt", Z3Doel::new, 1.6F, 1.6F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> SCHAAP = baas(ENTITIES, "vr_z8_baas_schaap", Z3Doel::new, 1.1F, 1.1F);

    /** De Nachtschaap. */
    public static final DeferredHolder<EntityType<?>, EntityType<NachtSchaap>> NACHTSCHAAP =
            baas(ENTITIES, "vr_z8_nachtschaap", NachtSchaap::new, 1.0F, 1.0F);

    /** Het Zitplek — onzichtbaar wezentje waarop een speler zit. */
    public static final DeferredHolder<EntityType<?>, EntityType<Z8Zit>> ZITPLEK =
            ENTITIES.register("vr_z8_zitplek", () -> EntityType.Builder.of(Z8Zit::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F).noSummon().fireImmune().clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z8_zitplek"))));

    /** Baas-id → entiteitstype. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z8Baas>>> BAZEN = new LinkedHashMap<>();

    /**
     * Arena ids are the keys for every Arenas lookup in this class: van, respawnOp and baas.
     */
    public static final String ARENA_REUS = "z8bazen:reus";
    public static final String ARENA_DRAAK = "z8bazen:draak";
    public static final int LV_REUS = 78;   // de Roestige Reus — hardst
    public static final int LV_DRAAK = 77;  // Draak Heimwee
    /**
     * 1200 ticks is one minute at 20 ticks per second. Both arenas share this value.
     */
    public static final int RESPAWN = 1200; // in tikken

    // ============================================================ het oliekannetje
    public static final DeferredBlock<Block> OLIEKANNETJE =
            BLOCKS.registerBlock("vr_z8_oliekannetje", KanBlok::new,
                    () -> BlockBehaviour.Properties.of().strength(0.4F)
                            .sound(SoundType.COPPER).noOcclusion());
    /**
     * Creates a plain BlockItem for the oil can. It must be declared after OLIEKANNETJE because
     * static fields initialize in source order.
     */
    public static final DeferredItem<BlockItem> OLIEKANNETJE_ITEM =
            ITEMS.registerSimpleBlockItem(OLIEKANNETJE);

    static {
        // Runs after the REUS and DRAAK fields are set, so neither value is null. LinkedHashMap
        // keeps insertion order, so iteration yields "reus" before "draak".
        BAZEN.put("reus", REUS);
        BAZEN.put("draak", DRAAK);
        // laadt de trofeeën-klasse mee
        Z8BazenLoot.TROFEEEN.size();
    }

    /** Het kannetje, met een eigen kleine vorm. */
    static class KanBlok extends Block {
        /**
         * Coordinates are in sixteenths of a block: x 4 to 12, y 0 to 9 and z 3 to 13, giving a
         * box 8 wide, 9 high and 10 deep inside the block. Together with noOcclusion, this keeps
         * neighbouring faces rendered.
         */
        private static final VoxelShape VORM =
                Block.box(4, 0, 3, 12, 9, 13);

        KanBlok(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected VoxelShape getShape(
                BlockState state, BlockGetter level,
                BlockPos pos, CollisionContext ctx) {
            // Every state gets the same shape, with no rotation by facing.
            return VORM;
        }
    }

    private Z8BazenRegistry() {
    }

    /**
     * Hooks the three deferred registers to the mod bus so their entries are created when the
     * game's registries are filled.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Each of the six living types registered here gets attributes. The two bosses add full
        // knockback resistance, 64 follow range, speed 0.30 and step height 1.6 to the base set.
        // The targets and the Nachtschaap add only knockback resistance. ZITPLEK is a plain Entity
        // and needs none.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z8Baas>> t : List.of(REUS, DRAAK))
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 64.0)
                        .add(Attributes.MOVEMENT_SPEED, 0.30)
                        .add(Attributes.STEP_HEIGHT, 1.6)
                        .build());
            for (DeferredHolder<EntityType<?>, EntityType<Z3Doel>> t
                    : List.of(OLIEKAN, SMEERPUNT, SCHAAP))
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
            e.put(NACHTSCHAAP.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
        });
        Z8BazenLoot.typen();
        Z8BazenEffecten.register();
        arenas();
        // Per servertik: Nachtschapen beheren en de zittende Reus plaatsen.
        TikWacht.post("Z8Bazen", e -> {
            NachtSchaap.beheer(e.getServer());
            zittendeReus(Vadsrijk.level(e.getServer()));
        });
        // Testcommando's.
        NeoForge.EVENT_BUS.addListener(Z8BazenCommando::register);
    }

    /** Geen payloads. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /**
     * Wraps the factory so that each boss Arenas spawns is first set to the arena's level and
     * element. A null from maak is passed through unchanged.
     */
    private static void arena(Arena a, int lv, Element de,
                              Function<ServerLevel, ? extends Z8Baas> maak) {
        Arenas.registreer(a, sl -> {
            Z8Baas b = maak.apply(sl);
            if (b != null) b.stelIn(lv, de, false, Set.of());
            return b;
        });
    }

    private static void arenas() {
        // If the Reus arena is already registered, both registrations are skipped, so a repeated
        // call cannot register them twice.
        if (Arenas.van(ARENA_REUS) != null) return;
        BlockPos r = Z8BazenPlekken.REUS;
        // Every position is an offset from the anchor in Z8BazenPlekken, so moving the anchor
        // moves the whole arena. Both arenas pass a null element and the shared RESPAWN.
        arena(new Arena(ARENA_REUS, r, 24, r.offset(0, 0, 28), RESPAWN,
                        r.offset(5, 1, 9), "vadsrijk.z8bazen.baas.reus").met(24, 22, 30),
                LV_REUS, null, sl -> REUS.get().create(sl, EntitySpawnReason.SPAWNER));
        BlockPos d = Z8BazenPlekken.DRAAK;
        arena(new Arena(ARENA_DRAAK, d, 19, d.offset(0, 0, 22), RESPAWN,
                        d.offset(7, 1, 7), "vadsrijk.z8bazen.baas.draak").met(19, 22, 24),
                LV_DRAAK, null, sl -> DRAAK.get().create(sl, EntitySpawnReason.SPAWNER));
    }

    /**
     * Het zittende Reusbeeld: zolang er geen baas in de arena leeft en de respawn
     * nog minstens 200 tikken weg is, zit er een Roestige Reus op zijn plek.
     */
    static void zittendeReus(ServerLevel sl) {
        // Runs at most once every 40 ticks, at game times 11, 51, 91 and so on, and only when the
        // level exists and the anchor block is loaded.
        if (sl == null || sl.getGameTime() % 40 != 11 || !sl.isLoaded(Z8BazenPlekken.REUS)) return;
        // echt is the number of ticks left until the arena respawns. With a respawn at 5000 and a
        // game time of 4850, echt is 150, below 200, so nothing is placed. A respawn time already
        // in the past gives a negative value and also returns.
        long echt = Arenas.respawnOp(ARENA_REUS) - sl.getGameTime();
        if (echt < 200) return; // vlak voor de respawn zit er géén
        if (Arenas.baas(sl, ARENA_REUS) != null) return;
        // Any Reus still in the level within 32 blocks of the anchor blocks a new one. This
        // includes a seated Reus placed earlier, which stops a duplicate from being added on every
        // 40-tick check.
        if (!sl.getEntitiesOfClass(RoestigeReus.class, new AABB(Z8BazenPlekken.REUS).inflate(32),
                b -> !b.isRemoved()).isEmpty()) return;
        if (!Dubbel.klaar(sl, Z8BazenPlekken.REUS)) return;
        var zit = REUS.get().create(sl, EntitySpawnReason.SPAWNER);
        if (zit == null) return;
        BlockPos grond = Z8BazenPlekken.opDeGrond(sl, Z8BazenPlekken.REUS);
        zit.arenaId = ARENA_REUS;
        // Centres the Reus on the ground block found below the anchor, with yaw 180 and pitch 0.
        zit.snapTo(grond.getX() + 0.5, grond.getY(), grond.getZ() + 0.5, 180F, 0F);
        zit.stelIn(LV_REUS, null, false, Set.of());
        sl.addFreshEntity(zit);
        // zitNeer is called only after the entity has been added to the level.
        zit.zitNeer();
    }
}
