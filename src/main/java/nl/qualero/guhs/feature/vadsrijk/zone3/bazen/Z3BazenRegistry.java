/*
 * Registers the zone-3 boss content and wires it into the game. Deferred registers for items,
 * blocks and entity types fill up when the class loads, along with three pets, and
 * register(modBus) attaches them to the mod bus, adds entity attributes, builds the arenas,
 * installs a checkpoint chooser and a ride check, and hooks a server tick and a command tree.
 * Arena setup runs through two static maps keyed by arena id: arenaLijst fills ARENAS with Arena
 * records and MAKERS with boss factories, then arenas() adjusts heights and lets
 * Z3BazenPlekken.indeel return the final arenas, which are stored back and registered with Arenas
 * together with their maker. The gamemaster subcommands under z3bazen read ARENAS, so they rely on
 * register() having built it first.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.hart.BaronBleu;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.hart.Nestwachter;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.hart.Wortelwurger;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.piepvel.Piepvel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.roofvogel.Kruinroofvogel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Brokkel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Roquefort;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Taleggio;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van de zone-3-bazen, hun doelen, hulpjes, blokken, huisdieren,
 * arena's en de {@code /guhs vadsrijk z3bazen}-helper.
 *
 * De arenaplekken zelf staan in {@link Z3BazenPlekken}.
 */
public final class Z3BazenRegistry {

    /**
     * Deferred registers only collect suppliers when this class initialises; nothing reaches the
     * game registries until register() attaches them to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    /**
     * Every boss, target and helper type goes in here through baas(), and the figurant type is
     * registered directly.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    // De arena-id's.
    public static final String ARENA_ROOF = "z3bazen:kruinroofvogel";
    public static final String ARENA_TALEGGIO = "z3bazen:taleggio";
    public static final String ARENA_BROKKEL = "z3bazen:brokkel";
    public static final String ARENA_ROQUEFORT = "z3bazen:roquefort";
    public static final String ARENA_PIEPVEL = "z3bazen:piepvel";
    public static final String ARENA_WURGER = "z3bazen:wortelwurger";
    public static final String ARENA_WACHTER = "z3bazen:nestwachter";
    public static final String ARENA_BLEU = "z3bazen:bleu";
    /**
     * The nest id ends in "vahoegnir", not "nest", so "tp nest" never matches an ARENAS key and
     * releases no arena, and "spawn vahoegnir" skips the ARENAS lookup and takes its own
     * Z3BazenApi path.
     */
    public static final String ARENA_NEST = "z3bazen:vahoegnir";

    // --- entiteiten ---
    public static final DeferredHolder<EntityType<?>, EntityType<Kruinroofvogel>> KRUINROOFVOGEL =
            baas("vr_z3_baas_kruinroofvogel", Kruinroofvogel::new, 2.6F, 3.2F, 2.6F);
    /**
     * The three floats passed to baas are width, height and eye height, in that order: Taleggio is
     * 1.5 wide and 1.7 tall, with its eyes at 1.3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Taleggio>> TALEGGIO =
            baas("vr_z3_baas_taleggio", Taleggio::new, 1.5F, 1.7F, 1.3F);
    public static final DeferredHolder<EntityType<?>, EntityType<Brokkel>> BROKKEL =
            baas("vr_z3_baas_brokkel", Brokkel::new, 1.5F, 1.7F, 1.3F);
    public static final DeferredHolder<EntityType<?>, EntityType<Roquefort>> ROQUEFORT =
            baas("vr_z3_baas_roquefort", Roquefort::new, 1.5F, 1.8F, 1.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<Piepvel>> PIEPVEL =
            baas("vr_z3_baas_piepvel", Piepvel::new, 1.5F, 1.9F, 1.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<Wortelwurger>> WORTELWURGER =
            baas("vr_z3_baas_wortelwurger", Wortelwurger::new, 3.0F, 3.4F, 2.6F);
    public static final DeferredHolder<EntityType<?>, EntityType<Nestwachter>> NESTWACHTER =
            baas("vr_z3_baas_nestwachter", Nestwachter::new, 2.2F, 3.8F, 3.2F);
    public static final DeferredHolder<EntityType<?>, EntityType<BaronBleu>> BLEU =
            baas("vr_z3_baas_bleu", BaronBleu::new, 1.5F, 1.8F, 1.4F);
    /**
     * Vahoegnir is registered like the other bosses, but its arena takes its maker from Z3BazenApi
     * instead of arena(), so the level and element setup in arena() is not applied to it here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Vahoegnir>> VAHOEGNIR =
            baas("vr_z3_baas_vahoegnir", Vahoegnir::new, 4.0F, 3.6F, 3.0F);

    // Doelen en hulpjes in de gevechten.
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KOOI =
            baas("vr_z3_baas_kooi", Z3Doel::new, 0.9F, 1.0F, 0.5F);
    /**
     * Several target types share the Z3Doel class and differ only in id and size. Each one is
     * still a separate EntityType, so each needs its own attribute entry in register().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> BALLON =
            baas("vr_z3_baas_ballon", Z3Doel::new, 1.4F, 1.5F, 0.7F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> VOEDINGSWORTEL =
            baas("vr_z3_baas_voedingswortel", Z3Doel::new, 1.2F, 2.2F, 1.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KANON =
            baas("vr_z3_baas_kanon", Z3Doel::new, 1.4F, 1.2F, 0.8F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KETEL =
            baas("vr_z3_baas_ketel", Z3Doel::new, 1.4F, 1.8F, 1.2F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KOLOS =
            baas("vr_z3_baas_schimmelkolos", Z3Doel::new, 3.2F, 4.6F, 3.6F);
    /**
     * The helper types share Z3Hulpje in the same way and get their own attribute set, with
     * movement and follow range but no knockback resistance.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Hulpje>> MATROOS =
            baas("vr_z3_baas_matroos", Z3Hulpje::new, 0.9F, 1.1F, 0.85F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Hulpje>> SCHIMMELBOL =
            baas("vr_z3_baas_schimmelbol", Z3Hulpje::new, 0.8F, 0.8F, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Hulpje>> KLODDERTJE =
            baas("vr_z3_baas_kloddertje", Z3Hulpje::new, 0.7F, 0.6F, 0.4F);
    /** Niet-vechtende figuranten: worden niet opgeslagen. */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Figurant>> FIGURANT =
            ENTITIES.register("vr_z3_baas_figurant",
                    () -> EntityType.Builder.of(Z3Figurant::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F).noSave().fireImmune()
                            .clientTrackingRange(12).updateInterval(1)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                    Guhs.id("vr_z3_baas_figurant"))));

    // --- blokken: alles onbreekbaar ---
    private static BlockBehaviour.Properties vast(net.minecraft.world.level.block.Block kopie) {
        // Copies every property of the given vanilla block, then sets hardness to -1, which
        // vanilla treats as unbreakable, raises explosion resistance to 3,600,000 and drops the
        // loot table. Callers chain further changes onto the returned properties.
        return BlockBehaviour.Properties.ofFullCopy(kopie).strength(-1.0F, 3_600_000.0F).noLootTable();
    }

    /**
     * The light function runs for each block state and reads LIT, so the lamppost's state
     * definition must contain that property or getValue throws. A lit state gives 15 and an unlit
     * one gives 0.
     */
    public static final DeferredBlock<Z3Blokken.Lantaarnpaal> LANTAARNPAAL =
            BLOCKS.registerBlock("vr_z3_baas_lantaarnpaal", Z3Blokken.Lantaarnpaal::new,
                    () -> vast(net.minecraft.world.level.block.Blocks.SPRUCE_FENCE).noOcclusion()
                            .lightLevel(s -> s.getValue(Z3Blokken.Lantaarnpaal.LIT) ? 15 : 0));
    /**
     * The altar shines at a fixed level 9 whatever its state, and it uses the amethyst sound set
     * in place of the calcite one it was copied from.
     */
    public static final DeferredBlock<Z3Blokken.Altaar> ALTAAR =
            BLOCKS.registerBlock("vr_z3_baas_altaar", Z3Blokken.Altaar::new,
                    () -> vast(net.minecraft.world.level.block.Blocks.CALCITE).noOcclusion()
                            .sound(net.minecraft.world.level.block.SoundType.AMETHYST)
                            .lightLevel(s -> 9));
    /**
     * A plain Block with no custom class; only its copied mud-brick look, a faint light of 2 and
     * the unbreakable settings make it differ.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> POORT =
            BLOCKS.registerBlock("vr_z3_baas_poort", net.minecraft.world.level.block.Block::new,
                    () -> vast(net.minecraft.world.level.block.Blocks.MUD_BRICKS)
                            .lightLevel(s -> 2));
    public static final DeferredBlock<Z3Blokken.Hendel> HENDEL =
            BLOCKS.registerBlock("vr_z3_baas_hendel", Z3Blokken.Hendel::new,
                    () -> vast(net.minecraft.world.level.block.Blocks.SPRUCE_PLANKS).noOcclusion());
    public static final DeferredBlock<Z3Blokken.Ringknop> RINGKNOP =
            BLOCKS.registerBlock("vr_z3_baas_ringknop", Z3Blokken.Ringknop::new,
                    () -> vast(net.minecraft.world.level.block.Blocks.STRIPPED_OAK_WOOD));
    /**
     * The same plain-Block pattern as the gate, copied from pink concrete and glowing at 12.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> NERF =
            BLOCKS.registerBlock("vr_z3_baas_nerf", net.minecraft.world.level.block.Block::new,
                    () -> vast(net.minecraft.world.level.block.Blocks.PINK_CONCRETE)
                            .lightLevel(s -> 12));
    public static final DeferredBlock<Z3Blokken.Nesttak> NESTTAK =
            BLOCKS.registerBlock("vr_z3_baas_nesttak", Z3Blokken.Nesttak::new,
                    () -> vast(net.minecraft.world.level.block.Blocks.STRIPPED_OAK_WOOD));

    // Huisdieren.
    public static final nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier PET_ROOFVOGEL =
            nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.registreer(
                    new nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier("kruinroofvogel",
                            "guhs:vr_z3_baas_kruinroofvogel", "vr_z3_baas_kruinroofvogel",
                            "textures/vadsrijk/z3bazen/kruinroofvogel.png", "vr_z3_baas_kruinroofvogel",
                            0.20F, "textures/vadsrijk/z3bazen/kruinroofvogel_glowmask.png"));
    /**
     * Pets are registered through Huisdieren.registreer while the static fields initialise, so
     * this happens as soon as the class loads, before register() runs. This entry passes null as
     * the last argument, where the bird pet passes a texture path ending in _glowmask.
     */
    public static final nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier PET_PIEPJE =
            nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.registreer(
                    new nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier("piepje",
                            "guhs:vr_z3_baas_piepvel", "pieppiepmuisje",
                            "textures/entity/pieppiepmuisje.png", "vr_huisdier_piepje", 1.00F, null));
    public static final nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier PET_VAHOEGJE =
            nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren.registreer(
                    new nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier("vahoegje",
                            "guhs:vr_z3_baas_vahoegnir", "vadsrijk/wezens/vahoegje",
                            "textures/vadsrijk/z3bazen/vahoegje.png", "vr_huisdier_vahoegje",
                            0.45F, null));

    /**
     * Every boss, target and helper type is built this way: MONSTER category, the given size and
     * eye height, and client tracking range 16. The resource key reuses the same id through
     * Guhs.id, so the registry name and the key always match. The bound T extends VadsrijkMob
     * means Z3Doel and Z3Hulpje are VadsrijkMob subtypes too.
     */
    private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> baas(
            String id, EntityType.EntityFactory<T> f, float w, float h, float oog) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(w, h).eyeHeight(oog).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Static holder only; it is never instantiated.
     */
    private Z3BazenRegistry() {}

    /**
     * The order of steps matters. The loot class is initialised first, then the three registers
     * are attached, and only after that are attributes, arenas, effects, hooks, the tick and the
     * commands set up. The command and tick handlers read the maps that arenas() fills.
     */
    public static void register(IEventBus modBus) {
        // Laad Z3BazenLoot nu al in.
        Z3BazenLoot.BENOEMD.size();
        // Attaching must happen while the mod is being constructed, before NeoForge fires its
        // registry events, or the entries are never registered.
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);

        // Attributen voor de baas-, doel- en hulptypen.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            // Each type registered through baas appears in exactly one of these three lists.
            // Bosses get full knockback resistance (1.0), follow range 64, speed 0.3 and step
            // height 1.2 on top of basisAttributen.
            for (var t : java.util.List.of(
                    KRUINROOFVOGEL, TALEGGIO, BROKKEL, ROQUEFORT, PIEPVEL,
                    WORTELWURGER, NESTWACHTER, BLEU, VAHOEGNIR)) {
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 64)
                        .add(Attributes.MOVEMENT_SPEED, 0.3)
                        .add(Attributes.STEP_HEIGHT, 1.2)
                        .build());
            }
            // Targets only add full knockback resistance; they get no movement speed or follow
            // range beyond whatever basisAttributen gives.
            for (var t : java.util.List.of(KOOI, BALLON, VOEDINGSWORTEL, KANON, KETEL, KOLOS)) {
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
            }
            // Helpers move at the same 0.3 speed as bosses but follow over 32 blocks, half the
            // bosses' 64, and keep no added knockback resistance.
            for (var t : java.util.List.of(MATROOS, SCHIMMELBOL, KLODDERTJE)) {
                e.put(t.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.MOVEMENT_SPEED, 0.3)
                        .add(Attributes.FOLLOW_RANGE, 32).build());
            }
        });

        Z3BazenLoot.typen();
        // arenas() reads Z3Toegang.VOLGORDE and Z3BazenPlekken, and it must finish before any
        // command or Arenas lookup uses ARENAS.
        arenas();
        Z3BazenEffecten.register();

        // Of rijden in een arena mag, beslist Z3BazenApi.
        nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren.RIJDEN_IN_ARENA
                .add(Z3BazenApi::magRijden);

        // Checkpoints bij flauwvallen in zone 3.
        nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen.CHECKPOINT_KIEZER.add(p -> {
            // bij de roofvogel-zitplekken: terug naar de deur
            for (net.minecraft.core.BlockPos z : java.util.List.of(
                    nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken.ROOF_ZIT_1,
                    nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken.ROOF_ZIT_2)) {
                // 40 * 40 compares squared 3D distance, so a player within 40 blocks of either
                // perch gets ROOF_DEUR. This check comes before the arena test, so it wins even
                // when the player stands inside an arena.
                if (p.distanceToSqr(z.getX(), z.getY(), z.getZ()) < 40 * 40) {
                    return nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken.ROOF_DEUR;
                }
            }
            if (nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.op(
                    p.getX(), p.getY(), p.getZ()) != null) return null; // in een arena: geen checkpoint hier
            // Both Y bounds are strict, so a player inside the werf at exactly Y 96 or Y 252 falls
            // through to the heart checks.
            if (nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Kerkers.inWerf(
                    p.getX(), p.getY(), p.getZ()) && p.getY() > 96 && p.getY() < 252) {
                return nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken.WERF_INGANG;
            }
            // het hart — maar niet in de wortelgang ernaartoe
            double hx = p.getX() - nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.STAM.getX();
            // hx and hz are horizontal offsets from the trunk; Y is checked separately below.
            double hz = p.getZ() - nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.STAM.getZ();
            // This is the squared horizontal distance, compared against squared radii so that no
            // square root is needed.
            double h2 = hx * hx + hz * hz;
            // The corridor is the strip more than 40 blocks toward +X from the trunk and within 20
            // blocks of its Z line.
            boolean gang = hx > 40 && Math.abs(hz) < 20;
            // The heart checkpoint applies in the ring from 76 up to (not including) 150 blocks
            // out, between Y 14 and 52 inclusive, outside the corridor. For example, at offset
            // (100, 0) h2 is 10000 and inside the ring, but hx = 100 > 40 and |hz| = 0 < 20, so
            // the corridor excludes it and the result is null. At offset (0, 100) with Y 30 the
            // result is HART_INGANG.
            if (h2 < Math.pow(150, 2) && h2 >= Math.pow(76, 2) && !gang
                    && p.getY() >= 14 && p.getY() <= 52) {
                return nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken.HART_INGANG;
            }
            return null;
        });

        // The tick is handed to TikWacht under the label "Z3BazenRegistry.tick", while commands go
        // on the game event bus, not the mod bus.
        TikWacht.post("Z3BazenRegistry.tick", Z3BazenRegistry::tick);
        NeoForge.EVENT_BUS.addListener(Z3BazenRegistry::commando);
    }

    // ------------------------------------------------------------------
    // Arena's
    // ------------------------------------------------------------------

    public static final java.util.Map<String, nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena>
            ARENAS = new java.util.LinkedHashMap<>();
    /**
     * MAKERS is keyed by the same ids as ARENAS and holds a factory that creates the boss in a
     * given level. Both maps are LinkedHashMaps, so listing follows arenaLijst order, and putting
     * an existing key again keeps its place.
     */
    private static final java.util.Map<String, java.util.function.Function<
            net.minecraft.server.level.ServerLevel,
            ? extends nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas>>
            MAKERS = new java.util.LinkedHashMap<>();

    /**
     * Builds the Arena, and if the id appears in any Z3Toegang.VOLGORDE list, replaces it with
     * a.met(r, 6, 14), keeping the radius. The stored maker calls maak, and only for a non-null
     * boss applies stelIn with the arena's level and element and passes it to VahoegModus.pas. A
     * null from maak is returned unchanged.
     */
    private static <T extends Z3Baas> void arena(String id, net.minecraft.core.BlockPos c,
            int r, net.minecraft.core.BlockPos deur, int respawn,
            net.minecraft.core.BlockPos bord, String titel, int lv,
            nl.qualero.guhs.feature.vadsrijk.kern.Element e,
            java.util.function.Function<net.minecraft.server.level.ServerLevel, T> maak) {
        var a = new nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena(
                id, c, r, deur, respawn, bord, titel);
        // Arena's uit een kerkervolgorde krijgen een aangepaste hoogte.
        boolean volgorde = nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang
                .VOLGORDE.values().stream().anyMatch(l -> l.contains(id));
        if (volgorde) a = a.met(r, 6, 14);
        ARENAS.put(id, a);
        // The lambda captures lv and e, and it runs each time Arenas asks for a boss, not when the
        // arena is registered.
        MAKERS.put(id, sl -> {
            T b = maak.apply(sl);
            if (b != null) {
                b.stelIn(lv, e, false, java.util.Set.of());
                nl.qualero.guhs.feature.vadsrijk.zone3.bazen.VahoegModus.pas(sl, b);
            }
            return b;
        });
    }

    /**
     * Piepvel gets the 6/14 height even though it is not looked up in VOLGORDE. Only the arenas
     * that indeel returns are registered with Arenas; ARENAS still holds anything put in earlier.
     */
    private static void arenas() {
        arenaLijst();
        // Piepvel krijgt dezelfde hoogte als de kerkerarena's.
        ARENAS.computeIfPresent(ARENA_PIEPVEL,
                (sleutel, oud) -> oud.met(oud.straal(), 6, 14));
        // Z3BazenPlekken deelt de arena's definitief in; daarna worden ze geregistreerd.
        for (var a : nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken
                .indeel(new java.util.ArrayList<>(ARENAS.values()))) {
            // This overwrites the draft entry with indeel's version, and the maker is found by
            // that arena's id.
            ARENAS.put(a.id(), a);
            var m = MAKERS.get(a.id());
            nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.registreer(a, sl -> m.apply(sl));
        }
    }

    /**
     * The arena() arguments are: id, centre, radius, door, respawn value, sign, title key, boss
     * level, element and factory. Kruinroofvogel, for example, gets radius 22, respawn 1_500,
     * level 38 and NATUUR, while most arenas use respawn 300.
     */
    private static void arenaLijst() {
        arena(ARENA_ROOF, Z3BazenPlekken.ROOF_CENTRUM, 22, Z3BazenPlekken.ROOF_DEUR, 1_500,
                Z3BazenPlekken.ROOF_BORD, "vadsrijk.z3bazen.kruinroofvogel",
                38, nl.qualero.guhs.feature.vadsrijk.kern.Element.NATUUR,
                sl -> KRUINROOFVOGEL.get().create(sl, EntitySpawnReason.SPAWNER));
        arena(ARENA_TALEGGIO, Z3BazenPlekken.TALEGGIO_CENTRUM, 15, Z3BazenPlekken.TALEGGIO_DEUR, 300,
                Z3BazenPlekken.TALEGGIO_BORD, "vadsrijk.z3bazen.taleggio",
                38, nl.qualero.guhs.feature.vadsrijk.kern.Element.NATUUR,
                sl -> TALEGGIO.get().create(sl, EntitySpawnReason.SPAWNER));
        arena(ARENA_BROKKEL, Z3BazenPlekken.BROKKEL_CENTRUM, 15, Z3BazenPlekken.BROKKEL_DEUR, 300,
                Z3BazenPlekken.BROKKEL_BORD, "vadsrijk.z3bazen.brokkel",
                39, nl.qualero.guhs.feature.vadsrijk.kern.Element.VUUR,
                sl -> BROKKEL.get().create(sl, EntitySpawnReason.SPAWNER));
        arena(ARENA_ROQUEFORT, Z3BazenPlekken.ROQUEFORT_CENTRUM, 19, Z3BazenPlekken.ROQUEFORT_DEUR, 300,
                Z3BazenPlekken.ROQUEFORT_BORD, "vadsrijk.z3bazen.roquefort",
                40, nl.qualero.guhs.feature.vadsrijk.kern.Element.VUUR,
                sl -> ROQUEFORT.get().create(sl, EntitySpawnReason.SPAWNER));
        // Piepvel uses respawn 600 and level 42 with WATER; its height adjustment comes from
        // arenas(), not from arena().
        arena(ARENA_PIEPVEL, Z3BazenPlekken.PIEP_CENTRUM, 16, Z3BazenPlekken.PIEP_DEUR, 600,
                Z3BazenPlekken.PIEP_BORD, "vadsrijk.z3bazen.piepvel",
                42, nl.qualero.guhs.feature.vadsrijk.kern.Element.WATER,
                sl -> PIEPVEL.get().create(sl, EntitySpawnReason.SPAWNER));
        arena(ARENA_WURGER, Z3BazenPlekken.WURGER_CENTRUM, 18, Z3BazenPlekken.WURGER_DEUR, 300,
                Z3BazenPlekken.WURGER_BORD, "vadsrijk.z3bazen.wortelwurger",
                49, nl.qualero.guhs.feature.vadsrijk.kern.Element.NATUUR,
                sl -> WORTELWURGER.get().create(sl, EntitySpawnReason.SPAWNER));
        arena(ARENA_WACHTER, Z3BazenPlekken.WACHTER_CENTRUM, 18, Z3BazenPlekken.WACHTER_DEUR, 300,
                Z3BazenPlekken.WACHTER_BORD, "vadsrijk.z3bazen.nestwachter",
                49, nl.qualero.guhs.feature.vadsrijk.kern.Element.NATUUR,
                sl -> NESTWACHTER.get().create(sl, EntitySpawnReason.SPAWNER));
        arena(ARENA_BLEU, Z3BazenPlekken.BLEU_CENTRUM, 20, Z3BazenPlekken.BLEU_DEUR, 300,
                Z3BazenPlekken.BLEU_BORD, "vadsrijk.z3bazen.bleu",
                50, nl.qualero.guhs.feature.vadsrijk.kern.Element.WATER,
                sl -> BLEU.get().create(sl, EntitySpawnReason.SPAWNER));
        // het nest: eigen arena, de Vahoegnir komt uit Z3BazenApi
        ARENAS.put(ARENA_NEST, new nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena(
                ARENA_NEST, Z3BazenPlekken.NEST_CENTRUM, 22, Z3BazenPlekken.NEST_DEUR, 10,
                Z3BazenPlekken.NEST_CENTRUM.below(40), "vadsrijk.z3bazen.vahoegnir"));
        // The nest is built directly, without arena(), so it skips the VOLGORDE height check and
        // the stelIn/VahoegModus.pas wrapper; its sign sits 40 blocks below the centre and its
        // respawn value is 10.
        MAKERS.put(ARENA_NEST, nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenApi::maakVahoegnir);
    }

    /**
     * Runs once per server tick in the Post phase, forwarding the server to the four zone-3
     * systems in this fixed order.
     */
    private static void tick(ServerTickEvent.Post e) {
        nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Vast.tick(e.getServer());
        nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Scenes.tick(e.getServer());
        nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Kerkers.tick(e.getServer());
        VahoegModus.kijk(e.getServer());
    }

    // ------------------------------------------------------------------
    // /guhs vadsrijk z3bazen … — de ontwikkelhelper.
    // ------------------------------------------------------------------

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<
            net.minecraft.commands.CommandSourceStack> dev(String naam) {
        // The permission check sits on each subcommand built with dev, gamemaster level 2, while
        // the "z3bazen" literal itself has no requirement.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static net.minecraft.server.level.ServerLevel rijk(
            com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c) {
        // The level comes from Vadsrijk.level for the server, not from the level the command
        // sender is in.
        return nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.level(
                c.getSource().getServer());
    }

    private static int zeg(com.mojang.brigadier.context.CommandContext<
            net.minecraft.commands.CommandSourceStack> c, String s) {
        // Sends the message only to the sender (false means it is not broadcast to other
        // operators) and returns 1, so every branch that ends in zeg counts as one success, error
        // messages included.
        c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(s), false);
        return 1;
    }

    private static void naar(net.minecraft.server.level.ServerPlayer p,
            net.minecraft.server.level.ServerLevel sl,
            net.minecraft.core.BlockPos b) {
        // Loading the target chunk first means the teleport lands in a chunk that already exists;
        // the position is centred on the block and 0.1 above it, and the player's current rotation
        // is kept.
        sl.getChunk(b);
        p.teleportTo(sl, b.getX() + 0.5, b.getY() + 0.1, b.getZ() + 0.5,
                java.util.Set.of(), p.getYRot(), p.getXRot(), true);
    }

    private static nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas
            dichtste(net.minecraft.server.level.ServerPlayer p) {
        // Searches the player's own level within a box inflated 64 blocks along each axis,
        // skipping geplofd bosses, and returns the one with the smallest squared distance, or null
        // if there is none.
        return p.level().getEntitiesOfClass(
                        nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas.class,
                        p.getBoundingBox().inflate(64), b -> !b.geplofd())
                .stream().min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)))
                .orElse(null);
    }

    /**
     * These are suggestions only, since the argument is any word. "hart" has no case in plek and
     * reaches HART_INGANG through the default branch.
     */
    private static final java.util.List<String> PLEKKEN = java.util.List.of(
            "kruinroofvogel", "werf", "taleggio", "brokkel", "loods", "roquefort", "piepvel",
            "hart", "aderloop", "wortelwurger", "kwekerij", "nestwachter", "ringen", "bleu",
            "nest");

    /**
     * Boss names mostly map to their sign, while kruinroofvogel, piepvel and nest map to doors and
     * the room names map to offset spots. Any unknown word, "hart" included, lands at HART_INGANG.
     */
    private static net.minecraft.core.BlockPos plek(String w) {
        return switch (w) {
            case "kruinroofvogel" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.ROOF_DEUR;
            case "werf" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.WERF_INGANG;
            case "taleggio" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.TALEGGIO_BORD;
            case "brokkel" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.BROKKEL_BORD;
            case "loods" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.LOODS.offset(0, 0, -4);
            case "roquefort" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.ROQUEFORT_BORD;
            case "piepvel" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.PIEP_DEUR;
            case "aderloop" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.ADERLOOP;
            case "wortelwurger" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.WURGER_BORD;
            case "kwekerij" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.KWEKERIJ.offset(-10, 0, 0);
            case "nestwachter" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.WACHTER_BORD;
            case "ringen" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.RINGEN.offset(-9, 0, -6);
            case "bleu" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.BLEU_BORD;
            case "nest" -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.NEST_DEUR;
            default -> nl.qualero.guhs.feature.vadsrijk.zone3.bazen
                    .Z3BazenPlekken.HART_INGANG;
        };
    }

    /**
     * This list is shown as spawn suggestions. Apart from "vahoegnir", each name plus "z3bazen:"
     * is an ARENAS key and has its own case in plek.
     */
    public static final java.util.List<String> BAZEN_DEV = java.util.List.of(
            "kruinroofvogel", "taleggio", "brokkel", "roquefort", "piepvel",
            "wortelwurger", "nestwachter", "bleu", "vahoegnir");

    /**
     * Formats a position as "x y z", ready to paste into a teleport command.
     */
    private static String pos(net.minecraft.core.BlockPos b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    /**
     * For vahoegnir it first clears and then summons through Z3BazenApi. Otherwise it forgets the
     * player's access before releasing just this arena, loads the arena's centre chunk so
     * Arenas.reset works on a loaded area, resets, and then teleports. An unknown name still
     * returns 1, with a hint listing BAZEN_DEV.
     */
    private static int spawn(com.mojang.brigadier.context.CommandContext<
            net.minecraft.commands.CommandSourceStack> c, String baas)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var sl = rijk(c);
        if (baas.equals("vahoegnir")) {
            // Vahoegnir: eerst opruimen, dan opnieuw oproepen
            Z3BazenApi.resetVahoegnir(sl);
            return zeg(c, Z3BazenApi.devVahoegnir(p, false));
        }
        String id = "z3bazen:" + baas;
        var a = ARENAS.get(id);
        if (a == null) return zeg(c, "Onbekende baas: " + baas + ". Kies uit " + BAZEN_DEV);
        nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang.vergeet(p);
        nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang.geefVrij(p, id);
        sl.getChunk(a.centrum());
        nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.reset(sl.getServer(), id);
        naar(p, sl, plek(baas));
        return zeg(c, baas + " staat zo klaar (volle Vads) in arena " + id + " rond "
                + pos(a.centrum()) + " (straal " + a.straal() + ", hoogte -" + a.onder()
                + "/+" + a.boven() + "). De kerkervolgorde is voor jou vrijgegeven.");
    }

    /**
     * Each id in VOLGORDE.get("hart") must be an ARENAS key, or a.centrum() fails. isLoaded is
     * checked first, so unloaded arenas are never asked for their boss, and the "z3bazen:" prefix
     * is cut off at the first colon.
     */
    private static String hartGids(net.minecraft.server.level.ServerLevel sl) {
        StringBuilder t = new StringBuilder(
                "Het Hart van de Boom: NIET aan een quest gebonden (de bazen vechten "
                + "altijd; je verhaal telt alleen mee tijdens hoofdverhaal 'Het Hart van de Boom'). "
                + "Je staat in de Hartslag-zaal; de bazen zitten boven in de ring, via de "
                + "wortelgang achter de poort, de Aderloop, de Schimmelkwekerij en de "
                + "Ringenzaal, in deze volgorde:");
        for (String id : nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang.VOLGORDE.get("hart")) {
            var a = ARENAS.get(id);
            t.append("\n- ").append(id.substring(id.indexOf(':') + 1)).append(" @ ")
                    .append(pos(a.centrum()))
                    .append(sl.isLoaded(a.centrum())
                            && nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.baas(sl, id) != null
                            ? " (wakker)" : "");
        }
        return t.append("\nSnel erheen: /guhs vadsrijk z3bazen spawn wortelwurger (of nestwachter, bleu).")
                .toString();
    }

    /**
     * Each line shows the id, centre, radius, the onder/boven heights, a state and, if there is
     * one, the predecessor without its prefix. The state is "(niet geladen)" when the centre chunk
     * is unloaded, and otherwise " wakker" or " leeg" depending on whether Arenas reports a boss.
     * For Taleggio the radius part reads r15.
     */
    private static String arenaLijstTekst(net.minecraft.server.level.ServerLevel sl) {
        StringBuilder t = new StringBuilder("Zone-3-arena's:");
        for (var a : ARENAS.values()) {
            String v = nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang.voorganger(a.id());
            t.append("\n- ").append(a.id())
                    .append(" @ ").append(pos(a.centrum()))
                    .append(" r").append(a.straal())
                    .append(" y-").append(a.onder()).append("/+").append(a.boven())
                    .append(!sl.isLoaded(a.centrum()) ? " (niet geladen)"
                            : nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.baas(sl, a.id()) != null
                            ? " wakker" : " leeg")
                    .append(v != null ? " na " + v.substring(v.indexOf(':') + 1) : "");
        }
        return t.toString();
    }

    /**
     * Every subcommand hangs under the "z3bazen" literal, and the finished builder goes through
     * VadsrijkCommando.wortel before it is registered with the dispatcher.
     */
    private static void commando(RegisterCommandsEvent e) {
        var b = Commands.literal("z3bazen");

        // Any word is accepted. "tp taleggio" lands at TALEGGIO_BORD and releases
        // "z3bazen:taleggio", while "tp werf" or "tp nest" teleports without releasing anything,
        // because no ARENAS key matches.
        b.then(dev("tp").then(Commands.argument("waar", StringArgumentType.word())
                .suggests((c, s) -> net.minecraft.commands.SharedSuggestionProvider
                        .suggest(PLEKKEN, s))
                .executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    String w = StringArgumentType.getString(c, "waar");
                    naar(p, rijk(c), plek(w));
                    // is het een arena, geef die dan vrij voor deze speler
                    if (ARENAS.containsKey("z3bazen:" + w)) {
                        nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang.geefVrij(p, "z3bazen:" + w);
                    }
                    if (w.equals("hart")) {
                        // de hartslag-hint opnieuw kunnen tonen
                        nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Kerkers
                                .vergeetHartHint(p);
                        return zeg(c, hartGids(rijk(c)));
                    }
                    // Places other than the heart report nothing beyond the teleport itself.
                    return 1;
                })));

        b.then(dev("spawn")
                .then(Commands.argument("baas", StringArgumentType.word())
                        .suggests((c, s) -> net.minecraft.commands.SharedSuggestionProvider
                                .suggest(BAZEN_DEV, s))
                        .executes(c -> spawn(c, StringArgumentType.getString(c, "baas")))));

        b.then(dev("arenas").executes(c -> zeg(c, arenaLijstTekst(rijk(c)))));

        b.then(dev("bouw").executes(c -> zeg(c,
                "Noodvloeren: " + Z3Bouw.alles(rijk(c)) + " blokken (alleen in lucht).")));

        // Pushes the nearest zone-3 boss to phase n (2 to 4) by lowering its Vads to just under
        // the next threshold and then dealing one point. With the default thresholds, maxVads 300
        // and phase 1, the target is 300 * 0.66 - 1 = 197. At 250 Vads, heal(-53) is called, then
        // krijgSchade(1, null). The loop checks the phase again each time and stops once a boss
        // runs out of thresholds, so Taleggio asked for phase 4 stops at phase 2.
        b.then(dev("fase").then(Commands.argument("n", IntegerArgumentType.integer(2, 4))
                .executes(c -> {
                    var baas = dichtste(c.getSource().getPlayerOrException());
                    if (!(baas instanceof Z3Baas z)) return zeg(c, "Geen zone-3-baas in de buurt.");
                    int n = IntegerArgumentType.getInteger(c, "n");
                    while (z.fase() < n && !z.geplofd()) {
                        double[] f = z instanceof Vahoegnir ? new double[]{0.75, 0.5, 0.25}
                                : z instanceof Kruinroofvogel ? new double[]{0.70, 0.35}
                                : z instanceof Taleggio ? new double[]{0.50}
                                : z instanceof Piepvel ? new double[]{0.70, 0.40}
                                : new double[]{0.66, 0.33};
                        if (z.fase() - 1 >= f.length) break;
                        double doel = z.maxVads() * f[z.fase() - 1] - 1;
                        // If the Vads are already at or below the target, only the single point of
                        // damage is applied.
                        if (z.vads() > doel) z.heal(doel - z.vads());
                        z.krijgSchade(1, null);
                    }
                    return zeg(c, "Fase nu " + z.fase());
                })));

        // Vahoegnir-helpers: oproepen, herinnering, waar en reset
        b.then(dev("vahoegnir")
                .executes(c -> zeg(c, Z3BazenApi.devVahoegnir(
                        c.getSource().getPlayerOrException(), false)))
                .then(Commands.literal("herinnering")
                        .executes(c -> zeg(c, Z3BazenApi.devVahoegnir(
                                c.getSource().getPlayerOrException(), true))))
                .then(Commands.literal("waar")
                        .executes(c -> zeg(c, Z3BazenApi.vahoegnirWaar(rijk(c)))))
                .then(Commands.literal("reset")
                        .executes(c -> zeg(c, "Vahoegnir opgeruimd: "
                                + Z3BazenApi.resetVahoegnir(rijk(c))
                                + " stuk(s). Het nest is leeg."))));

        // Vahoeg-modus starten in een kerker
        b.then(dev("vahoeg")
                .then(Commands.argument("kerker", StringArgumentType.word())
                        .suggests((c, s) -> net.minecraft.commands.SharedSuggestionProvider
                                .suggest(java.util.List.of("werf", "hart"), s))
                        .executes(c -> {
                            // The dungeon name is suggested as werf or hart but passed on
                            // unchecked, together with the player and the source position.
                            String k = StringArgumentType.getString(c, "kerker");
                            VahoegModus.start(rijk(c), k,
                                    c.getSource().getPlayerOrException(),
                                    c.getSource().getPosition());
                            return zeg(c, "Vahoeg-modus aan in " + k
                                    + " (zegel: " + VahoegModus.zegel() + ").");
                        })));

        // testzegel kiezen: donker / haastig / splitsend / taai, of week (geen testzegel)
        b.then(dev("zegel")
                .then(Commands.argument("naam", StringArgumentType.word())
                        .suggests((c, s) -> net.minecraft.commands.SharedSuggestionProvider
                                .suggest(java.util.List.of("donker", "haastig", "splitsend",
                                        "taai", "week"), s))
                        .executes(c -> {
                            String n = StringArgumentType.getString(c, "naam");
                            // "week" clears the test seal; any other word is upper-cased with
                            // Locale.ROOT so that locale rules cannot change letters such as the i
                            // in "taai". A name that is not a Zegel constant makes valueOf throw
                            // IllegalArgumentException. The field is static, so the choice applies
                            // server-wide.
                            VahoegModus.testZegel = n.equals("week") ? null
                                    : VahoegModus.Zegel.valueOf(n.toUpperCase(java.util.Locale.ROOT));
                            return zeg(c, "Weekzegel: " + VahoegModus.zegel());
                        })));

        b.then(dev("kerkers")
                .then(Commands.literal("reset")
                        .executes(c -> { Z3Kerkers.reset(rijk(c)); return zeg(c, "Kerkerkamers gereset."); }))
                .then(Commands.literal("loods")
                        .executes(c -> {
                            // Index 0 is turned once and index 2 twice, in that order. The solved
                            // state is then read back from Z3Kerkers, not assumed.
                            for (int i : new int[]{0, 2, 2}) Z3Kerkers.draaiLoods(rijk(c), i);
                            return zeg(c, "Loods opgelost: " + Z3Kerkers.loodsOpgelost());
                        }))
                .then(Commands.literal("ringen")
                        .executes(c -> {
                            // Ring 0 is turned once, ring 1 twice and ring 2 four times, and the
                            // reply reports what ringenOpgelost says afterwards.
                            for (int i : new int[]{0, 1, 1, 2, 2, 2, 2}) Z3Kerkers.draaiRing(rijk(c), i);
                            return zeg(c, "Ringen opgelost: " + Z3Kerkers.ringenOpgelost());
                        })));

        b.then(dev("loot").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((c, s) -> net.minecraft.commands.SharedSuggestionProvider
                        .suggest(Z3BazenLoot.BAZEN, s))
                .executes(c -> {
                    // The boss name is suggested from BAZEN but not checked. The chest goes into
                    // the block containing the point 2 blocks ahead along the horizontal look
                    // direction, at the player's feet height. For example, looking along +X from
                    // (10.3, 64, 5.7) gives block 12, 64, 5. The loot is built at level 45.
                    var p = c.getSource().getPlayerOrException();
                    String baas = StringArgumentType.getString(c, "baas");
                    nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist.plaats(p.level(), p,
                            net.minecraft.core.BlockPos.containing(
                                    p.position().add(p.getLookAngle().multiply(2, 0, 2))),
                            Z3BazenLoot.kist(baas, p, 45, p.getRandom(), false, false));
                    return zeg(c, "Een buitkist van " + baas + " voor jou.");
                })));

        b.then(dev("items").executes(c -> {
            var p = c.getSource().getPlayerOrException();
            // Each named item is made at level 45, then one trophy per BAZEN entry and 4 seals are
            // added. The results of Inventory.add are ignored, so anything that does not fit in
            // the inventory is not handed out.
            for (var x : Z3BazenLoot.BENOEMD) {
                p.getInventory().add(Z3BazenLoot.maak(x, 45, p.getRandom()));
            }
            for (String t : Z3BazenLoot.BAZEN) {
                p.getInventory().add(Z3BazenLoot.trofee(t));
            }
            p.getInventory().add(new ItemStack(
                    nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Spul.VAHOEGZEGEL.get(), 4));
            return zeg(c, "Alle zone-3-baasitems, trofeeën en 4 Vahoegzegels.");
        }));

        b.then(dev("herstel").executes(c -> {
            var sl = rijk(c);
            int n = 0;
            // Only restore keys starting with "z3_" are handled, and the reply sums the block
            // counts from each Herstel.terug call.
            for (String k : nl.qualero.guhs.feature.vadsrijk.bazen.Herstel.sleutels(sl)) {
                if (k.startsWith("z3_")) n += nl.qualero.guhs.feature.vadsrijk.bazen.Herstel.terug(sl, k);
            }
            return zeg(c, "Hersteld: " + n + " blokken.");
        }));

        e.getDispatcher().register(nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando.wortel(b));
    }
}
