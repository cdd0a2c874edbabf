/*
 * Registers the zone-4 boss entity types and their two arena target types through deferred
 * registers, gives them attributes, sets up two arenas whose factories build and configure a boss,
 * and adds gamemaster-only developer subcommands. register must be called with the mod event bus.
 * It first forces the loot class to load, then attaches both registers and the attribute listener
 * to the mod bus. After that it registers loot types, effects and arenas, and finally listens on
 * the game bus for command registration. The command helpers rebuild an arena id by putting
 * "z4bazen:" in front of a typed key, so a key only resolves when it matches an arena id suffix.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensCommando;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensPlekken;

/**
 * Bedrading van de zone-4-bazen:
 *
 * <ul>
 *   <li><b>Items/entities</b>: de twee bazen (Zeeslurf, Vliegervanger) en hun doelen
 *       (poliep, lier).</li>
 *   <li><b>Attributen, loot, effecten</b> en de twee baas-huisdieren.</li>
 *   <li><b>Arena's</b>: de Zeeslurf-lagune en het vliegervanger-wrak</li>
 *   <li><b>Dev-commando <code>/guhs vadsrijk z4bazen</code></b>: <code>spawn</code>,
 *       <code>reset</code>, <code>fase</code>, de doel-gebruik-toetsen
 *       (<code>poliepen</code>/<code>lieren</code>), <code>loot</code>, <code>items</code>,
 *       <code>tp</code>, <code>bouw</code>/<code>herstel</code> (de tijdelijke testlagune)
 *       en <code>herlaad</code>.</li>
 * </ul>
 */
public final class Z4BazenRegistry {

    /**
     * Static holder only; the private constructor prevents instances.
     */
    private Z4BazenRegistry() {
    }

    /**
     * Both registers use the "guhs" namespace and are attached to the mod bus in register; their
     * holders only resolve after that registration has run.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /** Arena-id van de Zeeslurf-lagune. */
    public static final String ARENA_ZEESLURF = "z4bazen:zeeslurf";

    /** Arena-id van het Vliegervanger-wrak. */
    public static final String ARENA_WRAK = "z4bazen:vliegervanger";

    /** Level van de Zeeslurf. */
    public static final int LEVEL_ZEESLURF = 54;

    /**
     * Level handed to the Vliegervanger when the wreck arena's factory builds it in arenas().
     */
    public static final int LEVEL_WRAK = 56;

    // ======================================================================
    // Entities
    // ======================================================================

    private static <T extends VadsrijkMob> DeferredHolder<EntityType<?>, EntityType<T>> baas(
            String id, EntityType.EntityFactory<T> factory, float w, float h, float ogen) {
        // The builder sits inside a supplier, so the EntityType is only built when the register
        // fires. Each type is a MONSTER with a w by h hitbox, eye height ogen and tracking range
        // 16, and its resource key reuses the same id through Guhs.id.
        return ENTITIES.register(id, () -> EntityType.Builder
                .of(factory, MobCategory.MONSTER)
                .sized(w, h).eyeHeight(ogen).clientTrackingRange(16)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Hitbox 4 wide and 3 high, eyes at 2.2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Zeeslurf>> ZEESLURF = baas(
            "vr_z4_baas_zeeslurf", Zeeslurf::new, 4.0F, 3.0F, 2.2F);

    public static final DeferredHolder<EntityType<?>, EntityType<Vliegervanger>> VLIEGERVANGER = baas(
            "vr_z4_baas_vliegervanger", Vliegervanger::new, 1.0F, 2.2F, 1.9F);

    /** Doelen in de arena's: poliepen bij de Zeeslurf, lieren bij de Vliegervanger. */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> POLIEP = baas(
            "vr_z4_baas_poliep", Z3Doel::new, 1.2F, 1.6F, 1.0F);

    /**
     * Poliep and lier share the Z3Doel class and are told apart only by entity type, which the
     * poliepen and lieren commands filter on.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> LIER = baas(
            "vr_z4_baas_lier", Z3Doel::new, 1.1F, 1.3F, 0.8F);

    // ======================================================================
    // Huisdieren
    // ======================================================================

    public static final Huisdier PET_ZEESLURFJE = Huisdieren.registreer(new Huisdier(
            "zeeslurfje", "guhs:vr_z4_baas_zeeslurf", "vr_z4_baas_zeeslurf",
            "textures/vadsrijk/z4bazen/zeeslurf_blij.png", "vr_huisdier_zeeslurfje",
            0.16F, null));

    /**
     * Like the pet above, it is registered with Huisdieren as a side effect of this class being
     * initialised.
     */
    public static final Huisdier PET_VLIEGERTJE = Huisdieren.registreer(new Huisdier(
            "vliegertje", "guhs:vr_z4_baas_vliegervanger", "vr_huisdier_vliegertje",
            "textures/vadsrijk/z4bazen/vliegertje.png", "vr_huisdier_vliegertje",
            0.6F, null));

    // ======================================================================
    // Wiring
    // ======================================================================

    public static void register(IEventBus modBus) {
        // laadt Z4BazenLoot al voor de registers worden aangemeld
        Z4BazenLoot.BENOEMD.size();
        // Attaching both registers here lets the mod bus create the entity types before the
        // attribute event below calls get() on the holders.
        ITEMS.register(modBus);
        ENTITIES.register(modBus);

        // Runs after entity registration, so x.get() resolves. Both bosses get base attributes
        // plus full knockback resistance, follow range 64, movement speed 0.30 and step height
        // 1.2.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Z4Baas>> x
                    : List.of(ZEESLURF, VLIEGERVANGER)) {
                e.put(x.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                        .add(Attributes.FOLLOW_RANGE, 64.0)
                        .add(Attributes.MOVEMENT_SPEED, 0.30)
                        .add(Attributes.STEP_HEIGHT, 1.2)
                        .build());
            }
            // Targets only add full knockback resistance to the base attributes, so they keep base
            // movement and follow values.
            for (DeferredHolder<EntityType<?>, EntityType<Z3Doel>> x : List.of(POLIEP, LIER)) {
                e.put(x.get(), VadsrijkMob.basisAttributen()
                        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
            }
        });

        // Loot types, effects and arenas are registered only after the registers are attached to
        // the bus.
        Z4BazenLoot.typen();
        Z4BazenEffecten.register();
        arenas();

        // RegisterCommandsEvent is fired on the game bus (NeoForge.EVENT_BUS), not on the mod bus
        // passed in.
        NeoForge.EVENT_BUS.addListener(Z4BazenRegistry::commando);
    }

    /**
     * Both arenas take their positions from Z4BazenPlekken at this moment, so later reloads of
     * those places do not move them; herlaad says the same to the user.
     */
    private static void arenas() {
        // The lagoon arena's factory builds a Zeeslurf at LEVEL_ZEESLURF (54) with the WATER
        // element. In the constructor, 20 * 60 evaluates to 1200.
        Arenas.registreer(new Arena(
                ARENA_ZEESLURF, Z4BazenPlekken.ZEESLURF_CENTRUM, 26,
                Z4BazenPlekken.ZEESLURF_DEUR, 20 * 60,
                Z4BazenPlekken.ZEESLURF_BORD, "vadsrijk.z4bazen.zeeslurf", 22, 14),
                lv -> maak(lv, ZEESLURF.get(), LEVEL_ZEESLURF, Element.WATER));

        // The wreck arena's factory builds a Vliegervanger at LEVEL_WRAK (56) with the FIRE
        // element, and 20 * 30 evaluates to 600.
        Arenas.registreer(new Arena(
                ARENA_WRAK, Z4BazenPlekken.WRAK_CENTRUM, 12,
                Z4BazenPlekken.WRAK_DEUR, 20 * 30,
                Z4BazenPlekken.WRAK_BORD, "vadsrijk.z4bazen.vliegervanger", 5, 30),
                lv -> maak(lv, VLIEGERVANGER.get(), LEVEL_WRAK, Element.VUUR));
    }

    /**
     * Creates the boss with SPAWNER as the spawn reason and configures it through stelIn with an
     * empty set. If type.create yields null, stelIn is skipped and null is handed to the arena.
     */
    private static VadsrijkBaas maak(ServerLevel lv, EntityType<? extends Z4Baas> type,
            int level, Element element) {
        Z4Baas baas = type.create(lv, EntitySpawnReason.SPAWNER);
        if (baas != null) {
            baas.stelIn(level, element, false, Set.of());
        }
        return baas;
    }

    // ======================================================================
    // Dev-commando /guhs vadsrijk z4bazen
    // ======================================================================

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Each dev subcommand is gated separately at gamemaster permission level; the "z4bazen"
        // literal itself has no requirement.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static ServerLevel rijk(CommandContext<CommandSourceStack> ctx) {
        // Always resolves the Vadsrijk level from the server, whatever dimension the sender is in.
        return Vadsrijk.level(ctx.getSource().getServer());
    }

    private static int zeg(CommandContext<CommandSourceStack> ctx, String s) {
        // broadcast false means only the sender sees the message. Returning 1 makes every reply,
        // error texts included, count as a successful command.
        ctx.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    private static void naar(ServerPlayer spits, ServerLevel lv, BlockPos plek) {
        // The target chunk is loaded before teleporting. The player lands on the block centre
        // (x+0.5, y+0.1, z+0.5) with rotation kept, and the empty relative set makes all
        // coordinates absolute.
        lv.getChunk(plek);
        spits.teleportTo(lv, plek.getX() + 0.5, plek.getY() + 0.1, plek.getZ() + 0.5,
                Set.of(), spits.getYRot(), spits.getXRot(), true);
    }

    /**
     * Each key plus "z4bazen:" forms an arena id: "zeeslurf" gives ARENA_ZEESLURF and
     * "vliegervanger" gives ARENA_WRAK.
     */
    public static final List<String> BAZEN_DEV = List.of("zeeslurf", "vliegervanger");
    /**
     * Used only for tab suggestions; the tp argument accepts any word.
     */
    private static final List<String> PLEKKEN = List.of(
            "zeeslurf", "lagune", "grotje", "wrak", "vliegervanger");

    private static BlockPos plek(String key) {
        // Any key not matched, a typo included, falls to the default and goes one block above the
        // lagoon door. For example, "lagune" gives the lagoon centre raised by 10.
        return switch (key) {
            case "lagune" -> Z4BazenPlekken.ZEESLURF_CENTRUM.above(10);
            case "grotje" -> Z4BazenPlekken.ZEESLURF_GROTJE.above(1);
            case "wrak" -> Z4BazenPlekken.WRAK_DEUR.above(1);
            case "vliegervanger" -> Z4BazenPlekken.WRAK_BORD.above(1);
            default -> Z4BazenPlekken.ZEESLURF_DEUR.above(1); // "zeeslurf"
        };
    }

    /**
     * Searches VadsrijkBaas entities in the player's bounding box inflated by 64 on every side (a
     * box, not a sphere). It skips bosses that are geplofd, keeps instances of soort, picks the
     * smallest squared distance and returns null when none is found.
     */
    private static <T> T dichtste(ServerPlayer spits, Class<T> soort) {
        return spits.level().getEntitiesOfClass(VadsrijkBaas.class,
                        spits.getBoundingBox().inflate(64), b -> !b.geplofd() && soort.isInstance(b))
                .stream().min((a, b) -> Double.compare(a.distanceToSqr(spits), b.distanceToSqr(spits)))
                .map(soort::cast).orElse(null);
    }

    /**
     * Inverse of the arena-id naming used above; for example, "zeeslurf" becomes
     * "z4bazen:zeeslurf".
     */
    private static String arena(String key) {
        return "z4bazen:" + key;
    }

    /**
     * Needs a player sender, because getPlayerOrException throws for console senders. An unknown
     * key is reported and still returns 1.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx, String key) throws CommandSyntaxException {
        ServerPlayer spits = ctx.getSource().getPlayerOrException();
        ServerLevel lv = rijk(ctx);
        Arena arena = Arenas.van(arena(key));
        if (arena == null) {
            return zeg(ctx, "Onbekende baas: " + key + ". Kies uit " + BAZEN_DEV);
        }
        // Order: forget the player's Z3Toegang state, load the arena centre's chunk, reset the
        // arena, then teleport the player to plek(key).
        Z3Toegang.vergeet(spits);
        lv.getChunk(arena.centrum());
        Arenas.reset(lv.getServer(), arena.id());
        naar(spits, lv, plek(key));
        return zeg(ctx, key + " staat zo klaar (volle Vads) in arena " + arena.id()
                + " rond " + arena.centrum().toShortString()
                + " (straal " + arena.straal() + ")."
                + (Z4WezensPlekken.echt ? "" : " Let op: placeholder-plek; bouw eventueel eerst met /guhs vadsrijk z4bazen bouw."));
    }

    /** De tijdelijke testlagune: een bak met zandbodem, water, een prismarienrand en een
     * houten vlotje in het midden; bij het grotje een roze kransje, en bij het wrak een
     * houten noodek. Terugdraaien met <code>/guhs vadsrijk z4bazen herstel</code>. */
    private static int bouw(ServerLevel lv) {
        // Returns the number of blocks written; in the bowl only positions whose state actually
        // differs are counted.
        int telling = 0;
        BlockPos c = Z4BazenPlekken.ZEESLURF_CENTRUM;
        BlockState zand = Blocks.SAND.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState lucht = Blocks.AIR.defaultBlockState();
        BlockState rand = Blocks.PRISMARINE_BRICKS.defaultBlockState();
        BlockState plank = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        // straal van de bak; de rand ligt daar 2 blokken buiten
        int r = 22;
        int bodem = Math.min(Z4BazenPlekken.ZEESLURF_GROTJE.getY() - 1, 48); // onder het grotje, hoogstens 48
        // Walks a 49 by 49 square (r+2 = 24 on each side) and keeps columns within distance 24.
        // For example, (24, 0) is kept at d = 24, while (17, 17) has d ≈ 24.04 and is skipped.
        for (int x = -r - 2; x <= r + 2; x++) {
            for (int z = -r - 2; z <= r + 2; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > r + 2) {
                    continue;
                }
                // Each kept column is rewritten from bodem up to y = 66 inclusive, loading its
                // chunk first.
                for (int y = bodem; y <= 66; y++) {
                    BlockPos pos = c.offset(x, 0, z).atY(y);
                    lv.getChunk(pos);
                    // A 5 by 5 plank raft one block below the centre's Y, which takes priority
                    // over every other case.
                    boolean tribune = Math.abs(x) <= 2 && Math.abs(z) <= 2
                            && y == c.getY() - 1;
                    // Outside r: rim up to y 63, air above. Inside r: sand at bodem, water up to
                    // 62, air above. Examples: d = 23, y = 60 gives prismarine; d = 10, y = 64
                    // gives air.
                    BlockState staat = tribune ? plank
                            : d > r ? (y <= 63 ? rand : lucht)
                            : y == bodem ? zand
                            : y <= 62 ? water
                            : lucht;
                    // Unchanged blocks are skipped. Changes go through Herstel under the key
                    // "z4_lagune" so that herstel can undo them.
                    if (!lv.getBlockState(pos).equals(staat)) {
                        Herstel.zet(lv, "z4_lagune", pos, staat);
                        telling++;
                    }
                }
            }
        }
        // het grotje: een roze kransje met straal 4, twee blokken boven het grotje
        BlockPos g = Z4BazenPlekken.ZEESLURF_GROTJE;
        // 16 points 22.5 degrees apart on a radius-4 circle, rounded to blocks. For example, i = 1
        // gives cos·4 ≈ 3.70 → 4 and sin·4 ≈ 1.53 → 2, so the offset is (4, 2, 2). Skipping i = 0,
        // 4, 8, 12 places 12 blocks, counted even if they were already pink.
        for (int i = 0; i < 16; i++) {
            double hoek = 2 * Math.PI * i / 16.0;
            BlockPos pos = g.offset((int) Math.round(Math.cos(hoek) * 4),
                    2, (int) Math.round(Math.sin(hoek) * 4));
            if (i % 4 != 0) { // elke vierde plek blijft open
                Herstel.zet(lv, "z4_lagune", pos, Blocks.PINK_TERRACOTTA.defaultBlockState());
                telling++;
            }
        }
        // het noodek voor de wrak-arena: planken onder het wrak-centrum waar lucht of vloeistof is
        BlockPos wc = Z4BazenPlekken.WRAK_CENTRUM;
        // Disk of squared radius 146 one block below the wreck centre. For example, (12, 1) gives
        // 145 and is kept, while (12, 2) gives 148 and is skipped.
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                if (x * x + z * z > 146) {
                    continue; // rond, geen vierkant
                }
                BlockPos pos = wc.offset(x, -1, z);
                lv.getChunk(pos);
                // A position is "open" when it is air or holds any fluid, so solid blocks already
                // there are left alone.
                boolean open = lv.getBlockState(pos).isAir()
                        || !lv.getFluidState(pos).isEmpty();
                if (open) { // op wat er al ligt niets zetten
                    // Stored under its own Herstel key, "z4_wrak"; the herstel command undoes both
                    // keys.
                    Herstel.zet(lv, "z4_wrak", pos, plank);
                    telling++;
                }
            }
        }
        return telling;
    }

    /**
     * Builds the "z4bazen" literal with every dev subcommand and registers it under the tree
     * returned by VadsrijkCommando.wortel.
     */
    private static void commando(RegisterCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> leaf = Commands.literal("z4bazen");

        leaf.then(dev("tp").then(Commands.argument("waar", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(PLEKKEN, b))
                .executes(ctx -> {
                    naar(ctx.getSource().getPlayerOrException(), rijk(ctx),
                            plek(StringArgumentType.getString(ctx, "waar")));
                    return 1;
                })));

        leaf.then(dev("spawn").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(BAZEN_DEV, b))
                .executes(ctx -> spawn(ctx, StringArgumentType.getString(ctx, "baas")))));

        // Unlike spawn, this only resets the arena: it neither teleports the player nor clears
        // Z3Toegang. Arenas.reset's boolean picks the reply, and both branches return 1.
        leaf.then(dev("reset").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(BAZEN_DEV, b))
                .executes(ctx -> {
                    String id = arena(StringArgumentType.getString(ctx, "baas"));
                    return zeg(ctx, Arenas.reset(ctx.getSource().getServer(), id)
                            ? id + " gereset: de baas staat er zo weer, met volle Vads."
                            : "Onbekende arena " + id);
                })));

        // fase 2 of 3 forceren: per band de Vads net onder de drempel brengen en 1 schade doen
        // (Zeeslurf: 66% -> 33%; Vliegervanger: 60% -> 25%)
        leaf.then(dev("fase").then(Commands.argument("n", IntegerArgumentType.integer(2, 3))
                .executes(ctx -> {
                    // Acts on the nearest living zone-4 boss within the 64-block box; the parser
                    // has already limited n to 2 or 3.
                    Z4Baas baas = dichtste(ctx.getSource().getPlayerOrException(), Z4Baas.class);
                    if (baas == null) {
                        return zeg(ctx, "Geen zone-4-baas in de buurt.");
                    }
                    int doel = IntegerArgumentType.getInteger(ctx, "n");
                    // A band threshold is indexed by fase() − 1, and the loop condition keeps that
                    // index inside the two-element array.
                    double[] banden = baas instanceof Zeeslurf
                            ? new double[] {0.66, 0.33} : new double[] {0.60, 0.25};
                    // This is only a notice; the loop below still runs.
                    if (baas instanceof Zeeslurf z && z.inGrotje()) {
                        zeg(ctx, "(de Zeeslurf zit in zijn grotje: eerst /guhs vadsrijk z4bazen poliepen)");
                    }
                    // Worked example for a Zeeslurf with maxVads 1000, going from phase 1 to 3.
                    // First streep = 1000·0.66 − 1 = 659, so heal(659 − vads) is called when vads
                    // is higher, then 1 damage is dealt. Next streep = 1000·0.33 − 1 = 329.
                    while (baas.fase() < doel && !baas.geplofd() && baas.fase() - 1 < banden.length) {
                        // eerst onder de band duwen
                        double streep = baas.maxVads() * banden[baas.fase() - 1] - 1.0;
                        if (baas.vads() > streep) {
                            baas.heal(streep - baas.vads());
                        }
                        int voor = baas.fase();
                        baas.krijgSchade(1, null);
                        if (baas.fase() == voor) {
                            // Without this break, a boss whose phase does not advance would repeat
                            // the loop without end.
                            break; // fase veranderde niet: stoppen
                        }
                    }
                    return zeg(ctx, "Fase nu " + baas.fase());
                })));

        // doel-gebruik-toetsen: poliepen kapot, lieren binnendraaien
        leaf.then(dev("poliepen").executes(ctx -> {
            // Needs no boss nearby: every POLIEP-type target in the 64-block box takes vads + 1
            // damage, and the reply gives the count.
            ServerPlayer spits = ctx.getSource().getPlayerOrException();
            int n = 0;
            for (Z3Doel poliep : spits.level().getEntitiesOfClass(Z3Doel.class,
                    spits.getBoundingBox().inflate(64), x -> x.getType() == POLIEP.get())) {
                poliep.krijgSchade(poliep.vads() + 1, null); // meer schade dan hij Vads heeft
                n++;
            }
            return zeg(ctx, n + " poliepen kapot.");
        }));
        leaf.then(dev("lieren").executes(ctx -> {
            ServerPlayer spits = ctx.getSource().getPlayerOrException();
            // Lier uses are reported to the nearest Vliegervanger, so without one no lier is
            // touched.
            Vliegervanger v = dichtste(spits, Vliegervanger.class);
            if (v == null) {
                return zeg(ctx, "Geen Vliegervanger in de buurt.");
            }
            int n = 0;
            // Each LIER-type target in the box is passed to doelGebruikt three times, with the
            // player as the user.
            for (Z3Doel lier : spits.level().getEntitiesOfClass(Z3Doel.class,
                    spits.getBoundingBox().inflate(64), x -> x.getType() == LIER.get())) {
                for (int i = 0; i < 3; i++) {
                    v.doelGebruikt(lier, spits); // drie keer per lier
                }
                n++;
            }
            return zeg(ctx, n + " lieren binnengedraaid.");
        }));

        // The loot key is only suggested from Z4BazenLoot.BAZEN and is passed to kist unchecked.
        leaf.then(dev("loot").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(Z4BazenLoot.BAZEN, b))
                .executes(ctx -> {
                    ServerPlayer spits = ctx.getSource().getPlayerOrException();
                    String baas = StringArgumentType.getString(ctx, "baas");
                    // Two blocks ahead along the horizontal look direction (the y component is
                    // zeroed), floored to a block position.
                    BlockPos voor = BlockPos.containing(
                            spits.position().add(spits.getLookAngle().multiply(2, 0, 2)));
                    // The chest contents are rolled at level 55 with the player's random source.
                    BaasKist.plaats(spits.level(), spits, voor,
                            Z4BazenLoot.kist(baas, spits, 55, spits.getRandom()));
                    return zeg(ctx, "Een buitkist van " + baas + " voor jou.");
                })));

        // Gives one item per BENOEMD entry rolled at level 55, plus one trophy for each boss in
        // BAZEN.
        leaf.then(dev("items").executes(ctx -> {
            ServerPlayer spits = ctx.getSource().getPlayerOrException();
            for (Z4BazenLoot.Benoemd b : Z4BazenLoot.BENOEMD) {
                spits.getInventory().add(Z4BazenLoot.maak(b, 55, spits.getRandom()));
            }
            for (String baas : Z4BazenLoot.BAZEN) {
                spits.getInventory().add(Z4BazenLoot.trofee(baas));
            }
            return zeg(ctx, "Alle zone-4-baasitems en beide trofee\u00ebn.");
        }));

        // Builds in the Vadsrijk level and reports the count returned by bouw.
        leaf.then(dev("bouw").executes(ctx -> zeg(ctx, "Testlagune + noodek gebouwd: " + bouw(rijk(ctx))
                + " blokken (terug met /guhs vadsrijk z4bazen herstel).")));
        leaf.then(dev("herstel").executes(ctx -> {
            ServerLevel lv = rijk(ctx);
            // Undoes both keys written by bouw and adds up the restored counts.
            int n = Herstel.terug(lv, "z4_lagune") + Herstel.terug(lv, "z4_wrak");
            return zeg(ctx, "Hersteld: " + n + " blokken.");
        }));

        leaf.then(dev("herlaad").executes(ctx -> {
            // Rereads the places, but the Arena objects keep the positions captured in arenas().
            // The reply also appends the spawner text from Z4WezensCommando.
            Z4BazenPlekken.herlaad();
            return zeg(ctx, "Baasplekken opnieuw gelezen (de arena's zelf veranderen pas na een herstart). "
                    + Z4WezensCommando.spawnersTekst());
        }));

        e.getDispatcher().register(VadsrijkCommando.wortel(leaf));
    }
}
