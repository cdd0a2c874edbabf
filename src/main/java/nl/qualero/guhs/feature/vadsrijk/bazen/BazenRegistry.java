/*
 * Registers the boss entity types, two unbreakable blocks and the item register on the mod bus,
 * then hooks the rest of the boss feature into the game bus. The hooks are per-type attributes,
 * two arenas, reactions to a lit light-mushroom block, a per-tick hook, a server-start restore,
 * crown-throw click handlers and the /bazen developer commands. Nothing here takes effect until
 * register is called with the mod bus. Delayed work goes through later into the shared LATER list,
 * and tick drains it against the overworld game clock before running the effect, temple and spy
 * updates.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.bazen.koning.ElementKlodder;
import nl.qualero.guhs.feature.vadsrijk.bazen.koning.KoningKlodder;
import nl.qualero.guhs.feature.vadsrijk.bazen.mika.LokMika;
import nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion;
import nl.qualero.guhs.feature.vadsrijk.bazen.mika.SpionBallon;
import nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.LichtzwamBlok;
import nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.Opperzwam;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registers van Bazen (entiteiten, blokken, voorwerpen) aan de MOD-bus en de
 * bijbehorende luisteraars en commando's aan de GAME-bus.
 */
public final class BazenRegistry {

    private BazenRegistry() {}

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    /**
     * Entries only become real registry objects once these registers are attached to the mod bus
     * in register.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Boss types go through entity with width, height and eye height in blocks; they all become
     * MONSTER types tracked by clients up to 16 chunks away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KoningKlodder>> KONING_KLODDER =
            entity("vr_baas_koning_klodder", KoningKlodder::new, 3.3F, 3.0F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<ElementKlodder>> KK_KLODDER =
            entity("vr_baas_kk_klodder", ElementKlodder::new, 1.0F, 0.85F, 0.5F);

    public static final DeferredHolder<EntityType<?>, EntityType<Opperzwam>> OPPERZWAM =
            entity("vr_baas_opperzwam", Opperzwam::new, 1.6F, 3.4F, 2.6F);

    public static final DeferredHolder<EntityType<?>, EntityType<MikaSpion>> MIKA_SPION =
            entity("vr_baas_mika_spion", MikaSpion::new, 1.2F, 1.2F, 0.9F);
    /**
     * Uses exactly the same hitbox and eye height as MIKA_SPION.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LokMika>> LOK_MIKA =
            entity("vr_baas_lok_mika", LokMika::new, 1.2F, 1.2F, 0.9F);
    public static final DeferredHolder<EntityType<?>, EntityType<SpionBallon>> SPION_BALLON =
            entity("vr_baas_spion_ballon", SpionBallon::new, 1.6F, 2.6F, 1.5F);

    /** Hulpslijmpje — apart geregistreerd (niet via [entity]): categorie MISC
     *  en een kleinere volgafstand voor clients. */
    public static final DeferredHolder<EntityType<?>, EntityType<HulpSlijmpje>> HULPSLIJMPJE =
            ENTITIES.register("vr_baas_hulpslijmpje", () -> EntityType.Builder.<HulpSlijmpje>of(
                            HulpSlijmpje::new, MobCategory.MISC)
                    .sized(0.52F, 0.52F).eyeHeight(0.30F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_baas_hulpslijmpje"))));

    /** Lichtzwam-blok — onbreekbaar; geeft licht 13 als hij brandt, anders 1. */
    public static final DeferredBlock<LichtzwamBlok> LICHTZWAM = BLOCKS.registerBlock(
            "vr_baas_lichtzwam", LichtzwamBlok::new,
            () -> BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000F).noLootTable()
                    .noOcclusion().sound(SoundType.FUNGUS)
                    .lightLevel(s -> s.getValue(LichtzwamBlok.LIT) ? 13 : 1));

    /** Onbreekbare poort, gebaseerd op paddenstoelsteel. */
    public static final DeferredBlock<Block> ZWAMPOORT = BLOCKS.registerBlock(
            "vr_baas_zwampoort", Block::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.MUSHROOM_STEM).strength(-1.0F, 3_600_000F).noLootTable());

    /**
     * The builder runs inside the supplier, so the type is only built when the register fires. The
     * ResourceKey is made from the same id as the registry name, so both always match.
     */
    private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> entity(
            String id, EntityType.EntityFactory<T> f, float w, float h, float oog) {
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(w, h).eyeHeight(oog).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    // -----------------------------------------------------------------
    // Server-tick-wachtrij: taken die na een aantal ticks op de spelklok van
    // de overworld draaien. Taken van een andere server vervallen.
    // -----------------------------------------------------------------

    private record Taak(MinecraftServer server, long op, Runnable wat) {}

    /**
     * Holds tasks with an absolute due game time. It is shared between later and tick, and every
     * access synchronizes on the list itself.
     */
    private static final List<Taak> LATER = new ArrayList<>();

    /**
     * The due time is absolute. At overworld game time 1000 with ticks 40 the task waits for the
     * first tick pass where the time is at least 1040. Zero or negative ticks make it due on the
     * next pass.
     */
    public static void later(MinecraftServer server, int ticks, Runnable wat) {
        synchronized (LATER) {
            LATER.add(new Taak(server, server.overworld().getGameTime() + ticks, wat));
        }
    }

    /** MOD-bus-registraties. */
    public static void register(IEventBus modBus) {
        // forceer class-init van BazenLoot.
        BazenLoot.BENOEMD.size();
        // The deferred registers are attached before any listener that calls get() on their
        // holders.
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
        BazenMuziek.SOUNDS.register(modBus);
        // Each of the seven entity types registered above gets its attribute set here, so a new
        // type needs an entry too. The six boss types start from VadsrijkMob.basisAttributen() and
        // override single values; the helper slime uses its own set.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            // Knockback resistance 1.0 makes the Koning Klodder fully immune to knockback. A
            // follow range of 48 lets it track players across its arena.
            var baasKoning = VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .add(Attributes.FOLLOW_RANGE, 48.0);
            e.put(KONING_KLODDER.get(), baasKoning.build());
            e.put(OPPERZWAM.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .add(Attributes.FOLLOW_RANGE, 48.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.24)
                    .build());
            e.put(MIKA_SPION.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.FOLLOW_RANGE, 32.0)
                    .add(Attributes.MOVEMENT_SPEED, 0.30)
                    .build());
            e.put(LOK_MIKA.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.MOVEMENT_SPEED, 0.3)
                    .build());
            e.put(KK_KLODDER.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.MOVEMENT_SPEED, 0.3)
                    .build());
            // Geen snelheids-attribuut voor de ballon.
            e.put(SPION_BALLON.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .build());
            e.put(HULPSLIJMPJE.get(), HulpSlijmpje.attributen().build());
        });
        BazenLoot.typen();
        // Both boss arenas are registered once, here, before any level loads.
        arenas();
        BazenEffecten.register();

        // Lichtzwam aangestoken: nabije donkere Opperzwammen reageren.
        LichtzwamBlok.AANGESTOKEN.add((sl, pos, p) -> {
            // The search box is the lit block inflated by 40 in every direction, so it is 81
            // blocks wide. Only Opperzwammen passing donker are told, and each one is passed the
            // position of the lit block.
            for (var o : sl.getEntitiesOfClass(Opperzwam.class,
                    new net.minecraft.world.phys.AABB(pos).inflate(40), Opperzwam::donker)) {
                o.aangestoken(sl, pos);
            }
        });
        // Lichtzwam aangestoken: ook de Zwamtempel krijgt het door.
        LichtzwamBlok.AANGESTOKEN.add(ZwamtempelToegang::lichtzwamAangestoken);

        // The tick method is registered under this label. It is the only caller of the LATER
        // drain.
        TikWacht.post("BazenRegistry.tick", BazenRegistry::tick);

        // The /bazen tree is rebuilt on every RegisterCommandsEvent by commando.
        NeoForge.EVENT_BUS.addListener(BazenRegistry::commando);
        // Bij elke server-start alles herstellen.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStartedEvent e) ->
                Herstel.allesTerug(e.getServer()));
        nl.qualero.guhs.feature.vadsrijk.bazen.koning.ElementKlodder.registreerSchild();

        // Klikken: eerst de tempeldeur, daarna het gooien van de kroon met de hoofdhand.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.HIGH,
                (final net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract e) -> {
            // This listener runs at HIGH priority, so the temple-door check sees the click before
            // normally prioritized listeners. A door click is cancelled with FAIL and returns
            // early, so the same click can never also throw the crown.
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                    && nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam
                            .Zwamtempel.klikDeur(p, e.getPos())) {
                e.setCanceled(true);
                e.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
                return;
            }
            // Only the main-hand pass may throw. Interaction events fire once per hand, so this
            // limits a click to one throw attempt.
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                    && e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
                if (gooiKroon(p)) {
                    e.setCanceled(true);
                    e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
                }
            }
        });
        // This is the same main-hand crown throw for clicks on a specific point of an entity. It
        // runs at normal priority and skips the door check.
        NeoForge.EVENT_BUS.addListener((final net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific e) -> {
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                    && e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
                if (gooiKroon(p)) {
                    e.setCanceled(true);
                    e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
                }
            }
        });
        // This covers right-clicking with an item in hand, including clicks on nothing, so the
        // crown can be thrown without aiming at an entity.
        NeoForge.EVENT_BUS.addListener((final net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem e) -> {
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                    && e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
                if (gooiKroon(p)) {
                    e.setCanceled(true);
                    e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
                }
            }
        });
    }

    /** Als [p] in het Vadsrijk de kroon van een nabije Koning Klodder draagt,
     *  laat die Koning Klodder de kroon gooien. Geeft true als dat lukte. */
    static boolean gooiKroon(final net.minecraft.server.level.ServerPlayer p) {
        // Only server levels inside the Vadsrijk qualify. Anywhere else the click is left
        // untouched.
        if (!(p.level() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
        if (!nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(sl)) return false;
        // The search covers 48 blocks around the player and keeps only kings whose crown carrier
        // is this exact player object. The loop returns on its first match, so if several kings
        // match, only one of them is asked to throw. An empty result falls through to false.
        for (final KoningKlodder k : sl.getEntitiesOfClass(KoningKlodder.class,
                p.getBoundingBox().inflate(48),
                kk -> kk.kroonDrager() == p)) {
            return k.gooiKroon(p);
        }
        return false;
    }

    /** Geen pakketten in Bazen. */
    public static void payloads(final PayloadRegistrar registrar) {}

    // -----------------------------------------------------------------
    // Arena's
    // -----------------------------------------------------------------

    private static void arenas() {
        // Each arena gets a factory that makes a fresh boss per fight with fixed setup values.
        // create may return null, so the null check skips stelIn and passes the null on to Arenas.
        Arenas.registreer(new Arena("bazen:koning_klodder", BazenPlekken.KK_CENTRUM,
                        32, BazenPlekken.KK_DEUR, 1200, BazenPlekken.KK_BORD, "vadsrijk.bazen.koning_klodder"),
                sl -> {
                    final KoningKlodder k = KONING_KLODDER.get().create(sl, EntitySpawnReason.SPAWNER);
                    if (k != null) k.stelIn(8, Element.WATER, false, Set.of());
                    return k;
                });
        // The Opperzwam arena has its own size and timing values and a NATUUR-element boss.
        Arenas.registreer(new Arena("bazen:opperzwam", BazenPlekken.OZ_CENTRUM,
                        22, BazenPlekken.OZ_DEUR, 300, BazenPlekken.OZ_BORD, "vadsrijk.bazen.opperzwam"),
                sl -> {
                    final Opperzwam o = OPPERZWAM.get().create(sl, EntitySpawnReason.SPAWNER);
                    if (o != null) o.stelIn(19, Element.NATUUR, false, Set.of());
                    return o;
                });
    }


    /**
     * The overworld time is read once, so every task in this pass is compared to the same moment.
     */
    private static void tick(final ServerTickEvent.Post e) {
        final MinecraftServer s = e.getServer();
        final long nu = s.overworld().getGameTime();
        // Due tasks are gathered under the lock and run after the loop. A task may then call later
        // without changing LATER while it is being iterated.
        final java.util.List<Taak> klaar = new java.util.ArrayList<>();
        synchronized (LATER) {
            final java.util.Iterator<Taak> it = LATER.iterator();
            while (it.hasNext()) {
                final Taak t = it.next();
                // Server identity is compared by reference. A task queued on an earlier server
                // instance is dropped here, not run.
                if (t.server() != s) { it.remove(); continue; }
                // Due tasks keep their insertion order, and each one runs at most once because it
                // is removed as it is collected.
                if (nu >= t.op()) { klaar.add(t); it.remove(); }
            }
        }
        // These three updates run on every server tick, after the queued tasks.
        klaar.forEach(t -> t.wat().run());
        BazenEffecten.tick(s);
        nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.Zwamtempel.tick(s);
        nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion.beheer(s);
    }

    // -----------------------------------------------------------------
    // Ontwikkelaar-commando's — /bazen ...  (alleen voor gamemasters)
    // -----------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> dev(final String naam) {
        // Every subcommand built through dev requires gamemaster permission. The bare root literal
        // has no requirement of its own.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * The target is always the Vadsrijk level of the server, whichever dimension the command
     * source is in.
     */
    private static ServerLevel rijk(final CommandContext<CommandSourceStack> c) {
        return nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.level(c.getSource().getServer());
    }

    /**
     * The feedback is not broadcast to other operators. Returning 1 is Brigadier's success count,
     * so callers can return zeg directly.
     */
    private static int zeg(final CommandContext<CommandSourceStack> c, final String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /**
     * The search box reaches 64 blocks on each axis, so a corner boss can be about 110 blocks
     * away. Bosses where geplofd is true are ignored, and the closest one by squared distance
     * wins. The result is null when none are left.
     */
    private static VadsrijkBaas dichtste(final ServerPlayer p) {
        return p.level().getEntitiesOfClass(VadsrijkBaas.class,
                        p.getBoundingBox().inflate(64), b -> !b.geplofd()).stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)))
                .orElse(null);
    }

    /**
     * The chunk is fetched first so the target area is loaded before the player arrives.
     */
    private static void naar(final ServerPlayer p, final ServerLevel sl, final BlockPos b) {
        sl.getChunk(b); // chunk eerst laden
        // Adding 0.5 centres the player on the block and adding 0.1 lifts them slightly above its
        // floor. The empty set makes all coordinates absolute, and the player keeps their current
        // rotation.
        p.teleportTo(sl, b.getX() + 0.5, b.getY() + 0.1, b.getZ() + 0.5, Set.of(),
                p.getYRot(), p.getXRot(), true);
    }

    private static void commando(final RegisterCommandsEvent event) {
        final var b = Commands.literal("bazen");

        // The suggestions are only hints. Any other word, including markt, falls to the default
        // case and lands 4 blocks south of the market stall.
        b.then(dev("tp").then(Commands.argument("waar", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        List.of("koning", "tempel", "opperzwam", "markt", "mika"), s))
                .executes(c -> {
                    final ServerPlayer p = c.getSource().getPlayerOrException();
                    final ServerLevel sl = rijk(c);
                    switch (StringArgumentType.getString(c, "waar")) {
                        case "koning" -> naar(p, sl, BazenPlekken.KK_DEUR);
                        case "tempel" -> naar(p, sl, BazenPlekken.TEMPELDEUR_VOOR.south(4));
                        case "opperzwam" -> naar(p, sl, BazenPlekken.OZ_DEUR);
                        // The hat top at index 0 is rounded down to a block, and the player lands
                        // 4 blocks east of it.
                        case "mika" -> {
                            final BlockPos hoed = net.minecraft.core.BlockPos.containing(
                                    nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion.hoedTop(sl, 0));
                            naar(p, sl, hoed.east(4));
                        }
                        default -> naar(p, sl, BazenPlekken.MIKA_KRAAM.south(4));
                    }
                    return 1;
                })));

        // Any word other than tempel or mika builds the Koning Klodder area. The message reports
        // the block count that the builder returns.
        b.then(dev("bouw").then(Commands.argument("wat", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        List.of("koning", "tempel", "mika"), s))
                .executes(c -> {
                    final ServerLevel sl = rijk(c);
                    final String w = StringArgumentType.getString(c, "wat");
                    final int n = switch (w) {
                        case "tempel" -> BazenBouw.tempel(sl);
                        case "mika" -> BazenBouw.mika(sl);
                        default -> BazenBouw.koning(sl);
                    };
                    return zeg(c, "Noodbouw " + w + ": " + n + " blokken (alleen in lucht).");
                })));

        // The ontmasker reply depends only on the boolean returned by MikaSpion.ontmasker for the
        // executing player.
        b.then(dev("mika").then(Commands.literal("ontmasker")
                .executes(c -> zeg(c, nl.qualero.guhs.feature.vadsrijk.bazen.mika
                        .MikaSpion.ontmasker(c.getSource().getPlayerOrException())
                                ? "De Mika-spion is ontmaskerd!"
                                : "Geen vermomde Mika-spion gevonden (staat hij al te vechten, "
                                + "of is hij nog weg?).")))
                .then(Commands.literal("reset").executes(c -> {
                    final ServerLevel sl = rijk(c);
                    final var m = nl.qualero.guhs.feature.vadsrijk.bazen.mika
                            .MikaSpion.zoek(sl, false);
                    // The current spy is found without creating one and removed. The second
                    // lookup, with true, is called only for its effect, and its result is ignored.
                    if (m != null) m.discard();
                    nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion.zoek(sl, true);
                    return zeg(c, "Akim de Kaasguh staat weer bij zijn kraam.");
                })));

        // Brigadier limits n to 2..4, and n - 2 indexes the threshold array. The Koning Klodder
        // and the Opperzwam have only two thresholds, so n = 4 is refused for them.
        b.then(dev("fase").then(Commands.argument("n", IntegerArgumentType.integer(2, 4))
                .executes(c -> {
                    final VadsrijkBaas baas = dichtste(c.getSource().getPlayerOrException());
                    if (baas == null) return zeg(c, "Geen baas in de buurt.");
                    final int n = IntegerArgumentType.getInteger(c, "n");
                    // breng de levenskracht net onder de drempel van fase n
                    final double[] drempels = baas instanceof KoningKlodder
                            ? new double[]{0.60, 0.35}
                            : baas instanceof Opperzwam
                            ? new double[]{0.66, 0.33}
                            : new double[]{0.70, 0.40, 0.15};
                    if (n - 2 >= drempels.length) return zeg(c, "Die fase heeft deze baas niet.");
                    // With maxVads 1000 on a Koning Klodder and n = 3, the threshold 0.35 gives a
                    // target of 349. A boss at 800 then takes 451 damage credited to the player. A
                    // boss already at or below the target takes none.
                    final double doel = baas.maxVads() * drempels[n - 2] - 1.0;
                    if (baas.vads() > doel) baas.krijgSchade(baas.vads() - doel,
                            c.getSource().getPlayerOrException());
                    return zeg(c, "Fase nu " + baas.fase());
                })));

        b.then(dev("loot").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        List.of("koning_klodder", "opperzwam", "mika_spion"), s))
                .executes(c -> {
                    final ServerPlayer p = c.getSource().getPlayerOrException();
                    final String baas = StringArgumentType.getString(c, "baas");
                    // The look vector has its vertical part zeroed before scaling by 2, so the
                    // chest goes two blocks ahead horizontally and BlockPos.containing rounds it
                    // to a block. Looking straight up or down leaves almost no horizontal offset.
                    // The boss name is passed to BazenLoot.kist unchecked.
                    BaasKist.plaats(p.level(), p,
                            net.minecraft.core.BlockPos.containing(
                                    p.position().add(p.getLookAngle().multiply(2, 0, 2))),
                            BazenLoot.kist(baas, p, 20, p.getRandom()));
                    return zeg(c, "Een buitkist van " + baas + " voor jou.");
                })));

        b.then(dev("items").executes(c -> {
            final ServerPlayer p = c.getSource().getPlayerOrException();
            // Every named boss item is given, followed by a trophy for each of the three bosses.
            for (final BazenLoot.Benoemd x : BazenLoot.BENOEMD) {
                p.getInventory().add(BazenLoot.maak(x, 20, p.getRandom()));
            }
            for (String t : List.of("koning_klodder", "opperzwam", "mika_spion")) {
                p.getInventory().add(BazenLoot.trofee(t));
            }
            return zeg(c, "Alle benoemde baasitems + trofeeën (lv 20).");
        }));

        // This counts only the Vadsrijk level. The server-start listener uses the server-wide
        // overload instead.
        b.then(dev("herstel").executes(c ->
                zeg(c, "Hersteld: " + Herstel.allesTerug(rijk(c)) + " blokken.")));

        b.then(dev("tempel")
                .then(Commands.literal("reset").executes(c -> {
                    nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam
                            .Zwamtempel.resetAlles(rijk(c));
                    return zeg(c, "Zwamtempel gereset.");
                }))
                .then(Commands.literal("open").executes(c -> {
                    // Start de ceremonie direct, ongeacht de voortgang.
                    nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam
                            .Zwamtempel.ceremonie(rijk(c), rijk(c).getGameTime());
                    return 1;
                }))
                .then(Commands.literal("oplossing")
                        .executes(c -> zeg(c, nl.qualero.guhs.feature.vadsrijk.bazen
                                .opperzwam.Zwamtempel.oplossing()))));

        // Only the single nearest boss is checked. If that is another boss type, the reply says
        // none is near even when a Koning Klodder stands further away.
        b.then(dev("split").executes(c -> {
            final VadsrijkBaas baas = dichtste(c.getSource().getPlayerOrException());
            if (baas instanceof KoningKlodder k) { k.splits((ServerLevel) k.level()); return 1; }
            return zeg(c, "Geen Koning Klodder in de buurt.");
        }));

        b.then(dev("spawn").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(
                        List.of("koning_klodder", "opperzwam", "mika_spion"), s))
                .executes(c -> {
                    final ServerPlayer p = c.getSource().getPlayerOrException();
                    final ServerLevel sl = p.level();
                    // The spawn point is 6 blocks ahead horizontally. The yaw is turned by 180 so
                    // the boss faces the player, and the pitch is flattened to 0.
                    final Vec3 v = p.position().add(p.getLookAngle().multiply(6, 0, 6));
                    // Any unknown name spawns a Koning Klodder. If create returns null, the
                    // command reports failure with count 0.
                    final VadsrijkBaas baas = switch (StringArgumentType.getString(c, "baas")) {
                        case "opperzwam" -> OPPERZWAM.get().create(sl, EntitySpawnReason.COMMAND);
                        case "mika_spion" -> MIKA_SPION.get().create(sl, EntitySpawnReason.COMMAND);
                        default -> KONING_KLODDER.get().create(sl, EntitySpawnReason.COMMAND);
                    };
                    if (baas == null) return 0;
                    // The element is left null here, unlike the arena factories. The boss spawns
                    // in the player's current level, which is not necessarily the Vadsrijk.
                    baas.stelIn(baas instanceof Opperzwam ? 19
                            : baas instanceof MikaSpion ? 15 : 8,
                            null, false, Set.of());
                    baas.snapTo(v.x, v.y, v.z, p.getYRot() + 180, 0);
                    sl.addFreshEntity(baas);
                    // The spy is switched to fighting only after it has been added to the level.
                    if (baas instanceof nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion ms) {
                        ms.vechtNu(sl);
                    }
                    return zeg(c, "Losse baas (zonder arena) gespawnd.");
                })));

        // The finished tree is registered under the root that VadsrijkCommando.wortel builds
        // around it.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
    // -----------------------------------------------------------------
    // ZwamtempelToegang — koppeling van het lichtzwam-blok aan de Zwamtempel
    // -----------------------------------------------------------------

    static final class ZwamtempelToegang {
        /** Geeft een aangestoken lichtzwam door aan de Zwamtempel. */
        static void lichtzwamAangestoken(final ServerLevel sl, final BlockPos pos,
                final ServerPlayer p) {
            // This is registered as the second AANGESTOKEN listener, so it runs after the nearby
            // Opperzwammen have reacted. The level, position and player are forwarded unchanged.
            nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam
                    .Zwamtempel.lichtzwamAangestoken(sl, pos, p);
        }
    }
}
