/*
 * Connects the party feature to the mod. It registers the fake-player entity type and its
 * attributes, a SERVER config file for fake players, the U-HUD frame supplier and the /nepspeler
 * commands under the Vadsrijk command root. register attaches ENTITIES and the attribute listener
 * to the given mod bus, and game events to NeoForge.EVENT_BUS. Fake players and fill state are
 * wiped at both server start and stop, so none carry over between sessions. Party data is loaded
 * once the server has started and forgotten as it stops. payloads is the separate entry point for
 * network registration.
 */
package nl.qualero.guhs.feature.vadsrijk.party;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.hud.PartyFrames;
import nl.qualero.guhs.feature.vadsrijk.hud.UHudPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.party.PartijenData;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepRol;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepVulling;
import nl.qualero.guhs.world.TikWacht;

/**
 * Aanhaakpunt voor Vadsrijk-party + party-vraag.
 */
public final class PartyRegistry {

    /** Nep-speler-entity. */
    public static final net.neoforged.neoforge.registries.DeferredRegister<EntityType<?>> ENTITIES =
            net.neoforged.neoforge.registries.DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Uses the vanilla player hitbox of 0.6 by 1.8 with eye height 1.62. Clients track it within 8
     * chunks and receive updates every 2 ticks. The key passed to build uses the same path as the
     * registration name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NepSpeler>> NEPSPELER = ENTITIES.register(
            "vr_nepspeler",
            () -> EntityType.Builder.of(NepSpeler::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_nepspeler"))));

    private PartyRegistry() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // NEPSPELER.get() runs only when the attribute event fires, by which time the deferred
        // register has created the entity type.
        modBus.addListener((net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent e) ->
                e.put(NEPSPELER.get(), NepSpeler.attributen().build()));
        // Nep-speler-instelling = SERVER-config (gedeeld voor de hele server).
        net.neoforged.fml.ModList.get().getModContainerById("guhs")
                .ifPresent(c -> c.registerConfig(
                        net.neoforged.fml.config.ModConfig.Type.SERVER,
                        nl.qualero.guhs.feature.vadsrijk.party.nep.NepConfig.SPEC,
                        "guhs-vadsrijk-nepspelers.toml"));
        // PartyDienst and NepSpelers are initialised before any listener that calls them can fire.
        PartyDienst.init();
        NepSpelers.init();
        PartyFrames.EXTRA.add(PartyRegistry::frames);
        // On start, the wipes run before party data is loaded, so no fake player or fill entry
        // from a previous session is still there when the server begins.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            NepSpelers.wisAlles();      // vers spawnen per sessie, niks bewaard
            NepVulling.wisAlles();      // ook leeg bij een verse start
            PartijenData.laad(e.getServer());
        });
        // Mirrors the start listener: fake state is cleared and party data is forgotten.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            NepSpelers.wisAlles();
            NepVulling.wisAlles();
            PartijenData.vergeet();
        });
        // Hands TikWacht a labelled callback that, given an event carrying the server, runs
        // NepSpelers.tick and then NepVulling.tick, in that order.
        TikWacht.post("PartyRegistry:79", e -> { NepSpelers.tick(e.getServer()); NepVulling.tick(e.getServer()); });
        // On logout the player's fake-player entries and party-service memory are released, keyed
        // by UUID.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
            NepSpelers.uitgelogd(e.getEntity().getUUID());
            PartyDienst.vergeet(e.getEntity().getUUID()); // geheugen vrij
        });
        NeoForge.EVENT_BUS.addListener(PartyRegistry::commando);
        DungeonRijBrug.koppel();
    }

    public static void payloads(PayloadRegistrar registrar) {
        PartyPayloads.register(registrar);
    }

    /** De nep-metgezellen als frames voor de persoonlijke U-HUD van de speler. */
    static List<UHudPayloads.Frame> frames(ServerPlayer p) {
        // Frames are built fresh on each call from the player's current companions.
        List<UHudPayloads.Frame> uit = new ArrayList<>();
        // Hoogstens 3 nep-metgezellen.
        for (NepSpeler n : NepSpelers.metgezellen(p)) {
            // Stops the loop after three frames, so any further companions are not shown.
            if (uit.size() >= 3) break;
            // The "[NPC] " prefix adds 6 characters before the name is cut to 32. A 30-character
            // name, for example, becomes 36 and is trimmed to 32.
            String naam = "[NPC] " + n.naam();
            // Arguments follow the Frame constructor order: UUID, label, class, role key, level,
            // health, max health, an empty list, dimension id, position as floats, 1 or 0 from
            // flauw(), and false.
            uit.add(new UHudPayloads.Frame(
                    n.getUUID(), naam.length() > 32 ? naam.substring(0, 32) : naam,
                    n.rol().klasse, n.rol().key(), n.nepLevel(),
                    n.getHealth(), n.getMaxHealth(), List.of(),
                    n.level().dimension().identifier().toString(), (float) n.getX(), (float) n.getY(), (float) n.getZ(), n.flauw() ? 1 : 0, false));
        }
        return uit;
    }

    /**
     * Builds the /nepspeler subtree, which only gamemaster permission level can run, and registers
     * it under the Vadsrijk root.
     */
    private static void commando(RegisterCommandsEvent event) {
        // /nepspeler ... onder de vadsrijk-wortel.
        var m = Commands.literal("nepspeler").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Three forms: no arguments spawns one fake player with a random role, a role id spawns
        // one of that role, and role plus count spawns 1 to 3. The integer bounds are enforced by
        // the argument parser.
        m.then(Commands.literal("spawn")                                            // altijd, overal (testen)
                .executes(c -> spawn(c.getSource(), null, 1))
                .then(Commands.argument("rol", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(NepRol.values()).map(NepRol::id), b))
                        .executes(c -> spawn(c.getSource(),
                                NepRol.vanId(StringArgumentType.getString(c, "rol")), 1))
                        .then(Commands.argument("aantal", IntegerArgumentType.integer(1, 3))
                                .executes(c -> spawn(c.getSource(),
                                        NepRol.vanId(StringArgumentType.getString(c, "rol")),
                                        IntegerArgumentType.getInteger(c, "aantal"))))));
        // Picks the closest wild fake player in the same level within 24 blocks, compared by
        // squared distance to skip the square root.
        m.then(Commands.literal("rekruteer").executes(c -> {        // dichtstbijzijnde wilde nep-speler rekruteren (testen)
            var p = c.getSource().getPlayerOrException();
            NepSpeler n = NepSpelers.alle().stream()
                    .filter(x -> x.wild() && x.level() == p.level() && x.distanceTo(p) < 24)
                    .min(java.util.Comparator.comparingDouble(x -> x.distanceToSqr(p))).orElse(null);
            // Without a candidate, a HELER is spawned 1.5 blocks along +x at the player's level.
            if (n == null) // geen wilde in de buurt? spawn er een (zodat `rekruteer` altijd iets doet)
                n = NepSpelers.spawn(p.level(), p.position().add(1.5, 0, 0), NepRol.HELER,
                        Spelers.level(p), null, null);
            // r is used as a translation key. Only a key ending in ".mee" counts as success, so
            // the command returns 1 for that and 0 otherwise.
            String r = NepSpelers.rekruteer(p, n);
            // n is reassigned above, so the lambda needs this effectively final copy.
            NepSpeler fn = n;
            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.translatable(r, fn.naam()), false);
            return r.endsWith(".mee") ? 1 : 0;
        }));
        // Instelling = SERVER-kant, voor de hele server. Beheer: aan / uit / vul / weg / lijst.
        m.then(Commands.literal("aan").executes(c -> {
            // Turning fake players on only changes the server config. The message is also
            // broadcast to operators because the last argument is true.
            nl.qualero.guhs.feature.vadsrijk.party.nep.NepConfig.zet(true);
            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "Nep-spelers AAN voor de hele server."), true);
            return 1;
        }));
        m.then(Commands.literal("uit").executes(c -> {
            nl.qualero.guhs.feature.vadsrijk.party.nep.NepConfig.zet(false);
            // Turning them off also removes every existing fake player, so none remain active
            // while the setting is off.
            nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.allemaalWeg(true);
            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "Nep-spelers UIT voor de hele server (ze zijn allemaal weg)."), true);
            return 1;
        }));
        m.then(Commands.literal("vul").executes(c -> {              // forceer bij-vul-ronde
            // Without a linked dungeon queue there is nowhere to fill, so the command reports
            // failure and returns 0.
            if (nl.qualero.guhs.feature.vadsrijk.party.Wachtrijen.DUNGEON == null) {
                c.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                        "Geen dungeon-wachtrij gekoppeld (Wachtrijen.DUNGEON is leeg: integratie)."));
                return 0;
            }
            // Forces a fill round using the overworld game time and a true flag. The returned
            // count becomes both the message and the command result.
            int n = nl.qualero.guhs.feature.vadsrijk.party.nep.NepVulling.tick(
                    c.getSource().getServer(), c.getSource().getServer().overworld().getGameTime(), true);
            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    n + " nep-speler(s) in de wachtrijen gezet (alleen waar het mag)."), false);
            return n;
        }));
        m.then(Commands.literal("weg").executes(c -> {              // ruim op
            // The count is read before allemaalWeg runs, so the message reports how many were
            // present.
            int n = nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.alle().size();
            nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.allemaalWeg(true);
            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    n + " nep-speler(s) weg."), false);
            return n;
        }));
        m.then(Commands.literal("lijst").executes(c -> {            // overzicht (beheer)
            var l = nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.alle();
            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    l.size() + " nep-speler(s); server "
                            + (nl.qualero.guhs.feature.vadsrijk.party.nep.NepConfig.aan() ? "aan" : "uit")), false);
            for (var n : l) {
                // Each entry is labelled wild with its area, in a dungeon with its id, or
                // otherwise in a party.
                String wat = n.wild() ? "wild in " + n.gebied : (n.dungeon != null ? "dungeon " + n.dungeon : "party");
                c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        " - " + n.naam() + " (" + n.rol().id() + ", Lv " + n.nepLevel() + ", " + wat
                                + ") @ " + n.blockPosition().toShortString()), false);
            }
            return l.size();
        }));
        // Per-speler: `/nepspeler mij aan|uit` geldt alleen voor jezelf.
        // De client-instelling stuurt hetzelfde aan.
        m.then(Commands.literal("mij")
                .then(Commands.literal("aan").executes(c -> {
                    // Per-player setting keyed by the caller's UUID, the same state the NepStand
                    // packet sets from the client.
                    nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers
                            .zetStand(c.getSource().getPlayerOrException().getUUID(), true);
                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                            "Jouw nep-spelers: aan (server-kant; de client-instelling stuurt dit ook)."), false);
                    return 1;
                }))
                .then(Commands.literal("uit").executes(c -> {
                    nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers
                            .zetStand(c.getSource().getPlayerOrException().getUUID(), false);
                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                            "Jouw nep-spelers: uit (server-kant)."), false);
                    return 1;
                })));
        // The subtree is registered wrapped in the shared Vadsrijk root rather than as a top-level
        // command.
        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }

    /**
     * Spawn nep-spelers bij de speler (testen — altijd, overal). Ze krijgen het
     * huidige gebied mee en een beperkte levensduur.
     */
    private static int spawn(CommandSourceStack src, NepRol rol, int aantal) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        var sl = p.level();
        // Gebied = waar ze tot leven zijn gekomen ("dev" buiten een gebied).
        var g = Gebieden.op(p.blockPosition());
        // Outside any known area the area id falls back to "dev".
        String gebied = g == null ? "dev" : g.id();
        List<NepSpeler> l = new java.util.ArrayList<>();
        for (int i = 0; i < aantal; i++) {
            // A random role is drawn for each fake player, so one command can mix roles.
            NepRol r = rol != null ? rol : NepRol.values()[sl.getRandom().nextInt(NepRol.values().length)];
            // Places each one 2.5 blocks along the horizontal look direction, with the vertical
            // look ignored, then shifts it i × 1.2 along +x. For three spawns the offsets are 0,
            // 1.2 and 2.4.
            var pos = p.position().add(p.getLookAngle().multiply(2.5, 0, 2.5)).add(i * 1.2, 0, 0);
            NepSpeler n = NepSpelers.spawn(sl, pos, r, Spelers.level(p), null, null);
            n.gebied = gebied;
            // Levensduur: 18000 ticks (15 min).
            n.tot = sl.getServer().overworld().getGameTime() + 18000L;
            l.add(n);
        }
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                l.size() + " nep-speler(s): "
                        + String.join(", ", l.stream()
                        .map(n -> n.naam() + " (" + n.rol().id() + ")").toList())
                        + ". Rechtsklik er een voor \"Kom je mee?\"."), false);
        // The count of spawned fake players is returned as the command result.
        return l.size();
    }
}
