/*
 * Registers the city-life entity types, hooks the StadsLeven lifecycle into server events and
 * builds the gamemaster "leven" subcommands. register has to run with the mod bus during setup. It
 * attaches the deferred register and the attribute listener. It also adds a per-tick callback,
 * join and leave filters, logout and server-stop cleanup, and the command listener. The commands
 * read and write StadsLeven's static state (aan, devNiveau, GROEPEN) directly, and one helper, tp,
 * serves both the fixed hubs in TP and the playground positions from Speeltuin.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

public final class StadslevenRegistry {

    /**
     * Entity types in the "guhs" namespace; the holders below only resolve after register(modBus)
     * has attached this register to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * noSave keeps these entities out of saved chunk data, so each one exists only while the
     * server runs; the same holds for GUH and KAT.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LevenProp>> PROP =
            ENTITIES.register("vr_sl_prop", () -> EntityType.Builder
                    .<LevenProp>of(LevenProp::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).noSave().fireImmune()
                    .clientTrackingRange(5).updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_sl_prop"))));

    /**
     * Gets GuhEntity's attribute set in the attribute listener in register, together with KAT.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LevenGuh>> GUH =
            ENTITIES.register("vr_sl_guh", () -> EntityType.Builder
                    .<LevenGuh>of(LevenGuh::new, MobCategory.MISC)
                    .sized(0.9f, 0.8f).eyeHeight(0.55f).noSave().fireImmune()
                    .clientTrackingRange(6).updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_sl_guh"))));

    /**
     * Sends position updates every 10 ticks, where PROP and GUH use 2, and takes the vanilla cat
     * attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LevenKat>> KAT =
            ENTITIES.register("vr_sl_kat", () -> EntityType.Builder
                    .<LevenKat>of(LevenKat::new, MobCategory.MISC)
                    .sized(0.6f, 0.7f).noSave().fireImmune()
                    .clientTrackingRange(5).updateInterval(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_sl_kat"))));

    private StadslevenRegistry() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // The attribute event fires after the registries are filled, so GUH.get() and KAT.get()
        // are resolvable here; living entity types need an entry before they can be created.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(GUH.get(), GuhEntity.createAttributes().build());
            e.put(KAT.get(), Cat.createAttributes().build());
        });

        // Hands StadsLeven.tick the server from each event that TikWacht delivers under this
        // label.
        TikWacht.post("StadslevenRegistry:70", e -> StadsLeven.tick(e.getServer()));

        // Server-side: entities die StadsLeven niet toelaat worden bij het betreden van het level gecanceld.
        // LOWEST: als laatste, na de andere join-listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (EntityJoinLevelEvent e) -> {
            // Client-side joins pass untouched, so only the server applies the magErin filter.
            if (!e.getLevel().isClientSide() && !StadsLeven.magErin(e.getEntity())) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent e) -> {
            // Leave events also fire when chunks unload, so StadsLeven.verlaten sees every
            // server-side removal, not only deaths or discards.
            if (!e.getLevel().isClientSide()) StadsLeven.verlaten(e.getEntity());
        });

        // Bij uitloggen verdwijnt de instelling van de speler.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                StadsLeven.NIVEAU.remove(e.getEntity().getUUID()));

        // StadsLeven keeps static state that outlives a single server in the same process, so wis
        // clears it on stop.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> StadsLeven.wis());

        NeoForge.EVENT_BUS.addListener(StadslevenRegistry::commandos);

        // Adds StadsLeven::isLeven as a predicate to Dubbel.NIET_HEURISTISCH.
        Dubbel.NIET_HEURISTISCH.add(StadsLeven::isLeven);
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Delegates all network payload setup to StadslevenPayloads with the registrar it is
        // given.
        StadslevenPayloads.register(registrar);
    }

    /** Hubs voor dev-tp (/guhs vadsrijk leven tp …). */
    static final Map<String, BlockPos> TP = Map.ofEntries(
            Map.entry("knuffelkamp", new BlockPos(-384, 87, 1025)),
            Map.entry("zwamzoet", new BlockPos(0, 64, 59)),
            Map.entry("haven", new BlockPos(90, 65, 470)),
            Map.entry("kandijkom", new BlockPos(704, 91, -1068)),
            Map.entry("honingtak", new BlockPos(1396, 167, -525)),
            Map.entry("lampionhaven", new BlockPos(1848, 67, -467)),
            Map.entry("hoogvads", new BlockPos(2696, 221, -520)),
            Map.entry("saffraanpoort", new BlockPos(3762, 71, -812)),
            Map.entry("rozenkloof", new BlockPos(3476, 74, -708)));

    private static void commandos(RegisterCommandsEvent event) {
        // Every subcommand inherits the gamemaster permission check on this literal; the node is
        // only registered after VadsrijkCommando.wortel wraps it.
        var m = Commands.literal("leven").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        m.then(Commands.literal("status").executes(c -> {
            // The dev level is shown only when set; a null devNiveau means each player's own
            // setting applies.
            var sb = new StringBuilder("Stadsleven: " + (StadsLeven.aan ? "AAN" : "UIT"))
                    .append(StadsLeven.devNiveau != null ? " (dev-niveau " + StadsLeven.devNiveau + ")" : "");
            Entity kijker = c.getSource().getEntity();
            if (kijker instanceof ServerPlayer p) {
                Steden.Stad s = Steden.op(p.position());
                sb.append("\n jouw instelling: ").append(StadsLeven.niveau(p))
                        .append(", stad hier: ").append(s == null ? "-" : s.id());
            }
            // Each stats value is an array of scene count and entity count; ents sums the entity
            // counts, so entries with 3 and 5 entities give 8.
            int ents = 0, guhs = 0;
            for (var e : StadsLeven.stats().entrySet()) {
                sb.append(String.format("\n %s: %d scène(s), %d entities (max %d per stad)",
                        e.getKey().name().toLowerCase(Locale.ROOT), e.getValue()[0], e.getValue()[1],
                        e.getKey().max));
                ents += e.getValue()[1];
            }
            // Guhs are counted over every group in GROEPEN, separately from the stats map.
            for (Groep g : StadsLeven.GROEPEN.values()) guhs += g.guhs();
            sb.append(String.format("\n totaal: %d scènes, %d entities (max %d), %d guhs (max %d); "
                    + "%d plekvakken gescand",
                    StadsLeven.GROEPEN.size(), ents, 140,
                    guhs, 48, Plekken.aantalVakken()));
            c.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
            // The command's result value is the number of scenes.
            return StadsLeven.GROEPEN.size();
        }));

        m.then(Commands.literal("aan").executes(c -> {
            // Only sets the flag; no scene is created here.
            StadsLeven.aan = true;
            c.getSource().sendSuccess(() -> Component.literal("Stadsleven: AAN"), false);
            return 1;
        }));

        m.then(Commands.literal("uit").executes(c -> {
            StadsLeven.aan = false;
            // Turning off also removes every existing scene through allesWeg.
            StadsLeven.allesWeg();
            c.getSource().sendSuccess(() -> Component.literal("Stadsleven: UIT (alles weg)"), false);
            return 1;
        }));

        m.then(Commands.literal("wis").executes(c -> {
            // Leaves aan unchanged, so while it is on the tick can build scenes again.
            StadsLeven.allesWeg();
            c.getSource().sendSuccess(() ->
                    Component.literal("Alle stadsleven-scènes weg (komen vanzelf terug)"), false);
            return 1;
        }));

        // DEV: zet het stadsleven-niveau voor IEDEREEN (vol/zacht/uit), overschrijft de spelers-
        //      voorkeur. 'eigen' = terug naar eigen voorkeur. Alle scènes worden weggehaald.
        m.then(Commands.literal("niveau").then(Commands.argument("niveau", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"vol", "zacht", "uit", "eigen"}, b))
                .executes(c -> {
                    // Upper-casing maps "zacht" to Niveau.ZACHT; "eigen" becomes null, which hands
                    // control back to each player's setting.
                    String n = StringArgumentType.getString(c, "niveau").toUpperCase(Locale.ROOT);
                    StadsLeven.devNiveau = n.equals("EIGEN") ? null : StadsLeven.Niveau.valueOf(n);
                    // Existing scenes are removed so they come back under the new level.
                    StadsLeven.allesWeg();
                    c.getSource().sendSuccess(() -> Component.literal("Stadsleven-niveau voor iedereen: "
                            + (StadsLeven.devNiveau == null ? "eigen instelling van elke speler" : StadsLeven.devNiveau)), false);
                    return 1;
                })));

        // DEV: hier en nu een groep van de gegeven soort zetten waar je staat.
        m.then(Commands.literal("spawn").then(Commands.argument("soort", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(Groep.Soort.values())
                        .map(s -> s.name().toLowerCase(Locale.ROOT)), b))
                .executes(c -> {
                    // A non-player source, such as the console, fails here with a syntax
                    // exception.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Steden.Stad stad = Steden.op(p.position());
                    // Steden.op returns null outside any city area and on the z8_veld playing
                    // field, so both cases end here.
                    if (!Vadsrijk.in(p) || stad == null) {
                        c.getSource().sendFailure(Component.literal(
                                "Alleen in een stad van Het Vadsrijk (zie /guhs vadsrijk leven tp <stad>)."));
                        return 0;
                    }
                    Groep.Soort s;
                    // Unknown names throw IllegalArgumentException from valueOf; this is caught
                    // and reported as a failure.
                    try { s = Groep.Soort.valueOf(StringArgumentType.getString(c, "soort").toUpperCase(Locale.ROOT)); }
                    catch (IllegalArgumentException ex) {
                        c.getSource().sendFailure(Component.literal("Onbekende soort"));
                        return 0;
                    }
                    ServerLevel sl = p.level();
                    // eerst de omgeving verkennen
                    Plekken.budget = 40;
                    // Explores the surroundings before maak chooses a spot, with the budget set
                    // just before the call.
                    Plekken.verken(sl, p.position(), 3);
                    // Always builds at level VOL, whatever devNiveau or the player's own setting
                    // says.
                    Groep g = StadsLeven.maak(sl, s, stad, p.position(), sl.getRandom(), StadsLeven.Niveau.VOL);
                    if (g == null) {
                        c.getSource().sendFailure(Component.literal(
                                "Geen geschikte plek hier (of die is er al / het is nacht). Probeer een eindje verderop."));
                        return 0;
                    }
                    // The new group is stored in GROEPEN under its sleutel, so status counts it
                    // and later ticks see it.
                    StadsLeven.GROEPEN.put(g.sleutel, g);
                    // Coordinates are cast to int, which truncates toward zero: -12.7 is shown as
                    // -12.
                    Vec3 w = g.midden();
                    c.getSource().sendSuccess(() -> Component.literal(String.format(
                            "%s verschenen bij %d %d %d", s.name().toLowerCase(Locale.ROOT),
                            (int) w.x, (int) w.y, (int) w.z)), false);
                    return 1;
                })));

        // tp and speeltuin share one helper and differ only in the boolean flag.
        m.then(Commands.literal("tp").then(Commands.argument("stad", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(TP.keySet(), b))
                .executes(c -> tp(c.getSource(), StringArgumentType.getString(c, "stad"), false))));

        m.then(Commands.literal("speeltuin").then(Commands.argument("stad", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(Speeltuin.alle().keySet(), b))
                .executes(c -> tp(c.getSource(), StringArgumentType.getString(c, "stad"), true))));

        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }

    /**
     * Looks up the destination first and checks the dimension afterwards, so an unknown name is
     * reported even when the Vadsrijk level is not loaded.
     */
    private static int tp(CommandSourceStack src, String stad, boolean speeltuin) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(src.getServer());
        // Looked up for both modes but used only in the playground branch.
        BlockPos h = Speeltuin.van(stad);
        float yaw = 0;
        BlockPos naar;
        if (speeltuin) {
            if (h == null) { src.sendFailure(Component.literal(
                    "Geen speeltuin voor " + stad + " (speeltuinen: " + Speeltuin.alle().keySet() + ")")); return 0; }
            // naast de speeltuin
            naar = h.offset(6, 2, -2);
        } else {
            // Keys are matched exactly, so "Haven" is not found, while the suggestions offer the
            // lower-case keys.
            naar = TP.get(stad);
            if (naar == null) { src.sendFailure(Component.literal("Onbekende stad: " + stad)); return 0; }
        }
        if (sl == null) { src.sendFailure(Component.literal("De Vadsrijk-dimensie is niet geladen")); return 0; }
        // Lands at the block's bottom centre with no velocity, yaw 0 and pitch 15. Hub haven
        // (90,65,470) gives 90.5, 65, 470.5; a playground at (100,70,200) is offset to
        // (106,72,198).
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(naar), net.minecraft.world.phys.Vec3.ZERO, yaw, 15f,
                TeleportTransition.DO_NOTHING));
        src.sendSuccess(() -> Component.literal(speeltuin
                ? "Bij de speeltuin van " + stad + " (kinderen spelen er overdag)" : "In " + stad), false);
        return 1;
    }
}
