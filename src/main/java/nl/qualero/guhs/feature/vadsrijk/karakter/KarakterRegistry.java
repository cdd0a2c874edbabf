/*
 * Wires the character system into the rest of the mod: it adds lambdas to shared hook lists (XP,
 * damage, fainting, area entry, campfire), registers NeoForge event listeners and a server tick
 * task, adds NPC dialogue options, and builds the /karakter command tree. Entry into the realm
 * queues players in WELKOM, and the tick task later turns that into the welcome screen once the
 * player has been quiet long enough. Fainting feeds flauw, which retires one-life characters
 * unless an exemption applies. WELKOM and RUSTIG_SINDS are shared by the entry hook, the tick task
 * and the logout path.
 */
package nl.qualero.guhs.feature.vadsrijk.karakter;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.opslag.Opslag;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;
import nl.qualero.guhs.world.TikWacht;

/**
 * Alle bedrading van het karaktersysteem: haken, events, tikken, NPC-opties en het
 * {@code /karakter}-commando. Taal-prefix: {@code vadsrijk.karakter}.
 */
public final class KarakterRegistry {

    private KarakterRegistry() {}

    /** Koppelt haken, events en commando's van het karaktersysteem. */
    public static void register(IEventBus modBus) {
        // XP-factor en schadefactor per karaktermodus
        Spelers.XP_FACTOR.add(p -> Karakter.modus(p).xpFactor);
        // Only hits on a ServerPlayer inside the realm are scaled by the character mode's damage
        // factor; any other hit passes its current value through unchanged.
        Schade.VOOR_KLAP.add((k, nu) -> k.doel() instanceof ServerPlayer p && Vadsrijk.in(p) ? nu * Karakter.modus(p).schadeFactor : nu);

        Haken.FLAUW.add(KarakterRegistry::flauw);

        // Opslag per karakter; bij een wissel eerst de open opslag sluiten
        Opslag.KARAKTER = Karakter::opslagSleutel;
        // Registered before any switch happens, so the storage that belongs to the old character
        // is closed before the key from opslagSleutel starts pointing at the new one.
        Karakter.VOOR_WISSEL.add(Opslag::sluit);
        Karakter.accountBreed("economie", "garderobe");
        Karakter.accountBreed("boot");

        // Binnenkomst in het Vadsrijk: badge verversen en het juiste scherm kiezen
        Haken.BINNEN.add((p, binnen) -> {
            // While a character action is in progress, entry and exit events are ignored entirely,
            // so no badge refresh or welcome queueing happens mid-switch.
            if (Karakters.bezig(p)) return;
            // Fetched before the badge refresh and the exit branch so the list is loaded for every
            // path below.
            CompoundTag lijst = Karakter.lijst(p);
            Badges.ververs(p);
            if (!binnen) {
                // Leaving the realm drops a pending welcome; re-entering queues it again if the
                // welkom flag is still unset.
                WELKOM.remove(p.getUUID());
                return;
            }
            Karakters.binnengekomen(p);
            // The branches are exclusive in this order: a retired character gets the after-rest
            // flow after 40 ticks, a player never welcomed is queued with the current game time
            // for welkomTick, and only an already welcomed player with two or more characters gets
            // the selection screen straight away.
            if (Karakter.gepensioneerd(p)) {
                Later.na(40, () -> Karakters.naRust(p));
            } else if (!lijst.getBooleanOr("welkom", false)) {
                WELKOM.put(p.getUUID(), p.level().getGameTime());
            } else if (aantal(p) > 1) {
                KarakterScherm.open(p, true);
            }
        });

        // Sluipend rechtsklikken op een kampvuur opent het karakterscherm
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.RightClickBlock e) -> {
            // Registered at HIGH priority and cancelled with a SUCCESS result, so the normal
            // campfire interaction does not also run when a sneaking player in the realm
            // right-clicks one.
            if (e.getEntity() instanceof ServerPlayer p && p.isShiftKeyDown() && Vadsrijk.in(p)
                    && e.getLevel().getBlockState(e.getPos()).getBlock() instanceof CampfireBlock) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
                KarakterScherm.open(p, false);
            }
        });
        Haken.KAMPVUUR.add((p, pos) -> Tips.toon(p, "vadsrijk.karakter.tip.kampvuur"));

        // Login: lijst laden en badges sturen; logout: alles vergeten
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Called only for its side effect of loading the character list at login; the
                // return value is unused.
                Karakter.lijst(p);
                Badges.stuur(p);
                Badges.ververs(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Both forget calls run for every logout; WELKOM and RUSTIG_SINDS are not cleared
            // here, welkomTick drops those entries once the player is no longer found online.
            Karakters.vergeet(e.getEntity().getUUID());
            Badges.vergeet(e.getEntity().level().getServer(), e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener(Badges::naam);
        NeoForge.EVENT_BUS.addListener(Badges::tabNaam);

        TikWacht.post("KarakterRegistry:101", (ServerTickEvent.Post e) -> {
            // The two modulo checks give each task its own phase: the resting-knights tick runs at
            // tick counts 37, 137, 237 and so on, and the welcome check at 3, 13, 23 and so on, so
            // they never land on the same tick.
            if (e.getServer().getTickCount() % 100 == 37) {
                RustendeRidders.tick(e.getServer());
            }
            if (e.getServer().getTickCount() % 10 == 3) {
                welkomTick(e.getServer());
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> npcOpties());
        NeoForge.EVENT_BUS.addListener(KarakterRegistry::commando);
    }

    public static void payloads(PayloadRegistrar registrar) {
        KarakterPayloads.register(registrar);
    }

    // ─── Welkomstscherm ────────────────────────────────────────────────────────

    /** Spelers die nog een welkom tegoed hebben, met het tijdstip van binnenkomst. */
    static final Map<UUID, Long> WELKOM = new ConcurrentHashMap<>();
    static final int WELKOM_RUST = 40; // ticks zonder scene
    /**
     * Game time from which a queued player has been free of scenes and character actions; the
     * entry is reset whenever either becomes busy again.
     */
    private static final Map<UUID, Long> RUSTIG_SINDS = new ConcurrentHashMap<>();

    /**
     * Runs every 10 ticks, so waiting times are checked in steps of 10. Example: entry at game
     * time 1000, quiet from 1010; at 1050 the 40-tick rest is met, and the welcome opens then if
     * the opening scene was already seen, otherwise not before 1300.
     */
    static void welkomTick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Long>> it = WELKOM.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Offline players and players outside the realm lose both their queue entry and their
            // quiet timestamp, so nothing is left behind for them.
            if (p == null || !Vadsrijk.in(p)) { it.remove(); RUSTIG_SINDS.remove(e.getKey()); continue; }
            long nu = p.level().getGameTime();
            if (RijkScenes.bezig(p) || Karakters.bezig(p)) { RUSTIG_SINDS.remove(p.getUUID()); continue; }
            // The first quiet check stores the current time, so the 40-tick rest is counted from
            // the first tick on which the player was seen quiet.
            long stiltSinds = RUSTIG_SINDS.computeIfAbsent(p.getUUID(), k -> nu);
            boolean rijker = Spelers.data(p).gezien.contains("npc:opening");
            // rustmoment + (na het filmpje, OF een poos rondgelopen zonder)
            if (nu - stiltSinds < WELKOM_RUST) continue;
            if (rijker || nu - e.getValue() >= 300) {
                it.remove();
                RUSTIG_SINDS.remove(p.getUUID());
                welkom(p);
            }
        }
    }

    static void welkom(ServerPlayer p) {
        // Setting the welkom flag stops the entry hook from queueing this player again; the welkom
        // vergeet subcommand removes it to allow a repeat.
        CompoundTag lijst = Karakter.lijst(p);
        lijst.putBoolean("welkom", true);
        Karakters.binnengekomen(p);
        KarakterScherm.open(p, true, true);
        p.sendSystemMessage(Component.translatable("vadsrijk.karakter.welkom.chat")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    static int aantal(ServerPlayer p) {
        // Counts existing characters over slots 0 to 2; a player with no characters gets 0.
        int n = 0; for (int i = 0; i < 3; i++) if (Karakter.bestaat(p, i)) n++;
        return n;
    }

    // ─── Zachte gebieden ───────────────────────────────────────────────────────
    // In een zacht gebied leidt flauwvallen niet tot pensioen.
    public static final Set<String> ZACHT = ConcurrentHashMap.newKeySet();
    static {
        ZACHT.add("z5_proefarena");
    }
    /** Extra voorwaarden waaronder flauwvallen zacht is. */
    public static final List<Predicate<ServerPlayer>> ZACHT_ALS = new CopyOnWriteArrayList<>();

    /** Een Eénvads-karakter dat buiten stad, zacht gebied en scene flauwvalt, gaat met pensioen. */
    static void flauw(ServerPlayer p) {
        // Each check is an early return: creative or spectator players, non-one-life modes,
        // running scenes, cities, soft area ids and the ZACHT_ALS predicates all prevent
        // retirement. Outside any known area Gebieden.op gives null, and only the predicates can
        // then save the character.
        if (p.isCreative() || p.isSpectator()) return;
        if (Karakter.modus(p) != Modus.EENVADS) return;
        if (RijkScenes.bezig(p)) return;
        Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
        if (g != null && (g.stad() || ZACHT.contains(g.id()))) return;
        for (Predicate<ServerPlayer> z : ZACHT_ALS) if (z.test(p)) return;
        Karakters.pensioen(p, "flauw");
    }

    // ─── NPC-opties ────────────────────────────────────────────────────────────

    private static boolean optiesGezet;
    static void npcOpties() {
        // Guarded by a flag so a second ServerStartedEvent in the same process does not append
        // duplicate options to QuestMotor.EXTRA.
        if (optiesGezet) return; optiesGezet = true;
        // Matches NPCs by id grootmeester or rekruteerder, or by role kampwacht; the recruiter
        // gets its own text key, all others share the generic one. The option is always shown and
        // opens the screen in its normal mode.
        for (NpcDef d : Npcs.alle())
            if (d.id().equals("grootmeester") || d.id().equals("rekruteerder")
                    || "kampwacht".equals(d.rol()))
                QuestMotor.EXTRA.computeIfAbsent(d.id(), k -> new CopyOnWriteArrayList<>())
                        .add(new QuestMotor.ExtraOptie(
                                d.id().equals("rekruteerder")
                                        ? "vadsrijk.karakter.optie.rekruteerder"
                                        : "vadsrijk.karakter.optie", p -> true,
                                p -> KarakterScherm.open(p, false)));
    }

    // ─── /karakter ─────────────────────────────────────────────────────────────

    /** Subcommando dat alleen voor spelmeesters is. */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Gates a subcommand behind the gamemaster permission level; only the plain /karakter that
        // opens the screen has no such gate.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static void zeg(CommandSourceStack s, String tekst) {
        // The false argument keeps the message with the sender instead of also broadcasting it to
        // operators.
        s.sendSuccess(() -> Component.literal(tekst), false);
    }

    private static CompletableFuture<Suggestions> slotSuggesties(
            CommandContext<CommandSourceStack> c,
            SuggestionsBuilder b) {
        // Suggests the mode ids, not slot numbers; the handlers turn the chosen id into a slot
        // with Modus.slotVan and return 0 when it gives a negative slot.
        return SharedSuggestionProvider.suggest(
                Arrays.stream(Modus.values()).map(m -> m.id), b);
    }

    private static void commando(RegisterCommandsEvent event) {
        // ── /karakter: het scherm openen ──────────────────────────────────────
        var k = Commands.literal("karakter").executes(c -> {
            KarakterScherm.open(c.getSource().getPlayerOrException(), false);
            return 1;
        });

        // ── /karakter lijst ───────────────────────────────────────────────────
        k.then(dev("lijst").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            CompoundTag lijst = Karakter.lijst(p);
            zeg(c.getSource(), "Actief slot " + Karakter.slot(p)
                    + " (sleutel " + Karakter.sleutel(p).tekst() + ")");
            for (int i = 0; i < 3; i++) {
                if (!Karakter.bestaat(p, i)) { zeg(c.getSource(), " " + i + ": (leeg)"); continue; }
                CompoundTag s = Karakter.info(p, i);
                // For the active slot the live SpelerData level and coins are shown, while other
                // slots show the values stored in their info tag, with defaults of level 1 and 0
                // coins.
                boolean act = i == Karakter.slot(p);
                SpelerData d = Spelers.data(p);
                zeg(c.getSource(), " " + i + ": " + s.getStringOr("naam", "?")
                        + " [" + s.getStringOr("modus", "?")
                        + (s.getBooleanOr("pensioen", false) ? ", met pensioen" : "") + "]"
                        + " level " + (act ? d.level() : s.getIntOr("glevel", 1))
                        + ", munten " + Spelers.munten(act ? d.munten : s.getLongOr("munten", 0L))
                        + (act ? "  <- actief" : "")
                        + (s.getBooleanOr("nieuw", false) ? " (nog nooit gespeeld)" : ""));
            }
            zeg(c.getSource(), "versie " + lijst.getIntOr("versie", 0));
            return 1;
        }));

        // ── maak / wissel / naam ──────────────────────────────────────────────
        k.then(dev("maak").then(Commands.argument("slot", StringArgumentType.word()).suggests(KarakterRegistry::slotSuggesties)
                .then(Commands.argument("naam", StringArgumentType.greedyString()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The greedy name argument comes last because it takes the rest of the input,
                    // spaces included.
                    int slot = Modus.slotVan(StringArgumentType.getString(c, "slot"));
                    return slot >= 0 && Karakters.maak(p, slot,
                            StringArgumentType.getString(c, "naam")) ? 1 : 0;
                }))));
        k.then(dev("wissel").then(Commands.argument("slot", StringArgumentType.word()).suggests(KarakterRegistry::slotSuggesties)
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int slot = Modus.slotVan(StringArgumentType.getString(c, "slot"));
                    // A negative slot from an unknown mode id short-circuits, so wissel is never
                    // called with it.
                    return slot >= 0 && Karakters.wissel(p, slot, true) ? 1 : 0;
                })));
        k.then(dev("naam").then(Commands.argument("slot", StringArgumentType.word()).suggests(KarakterRegistry::slotSuggesties)
                .then(Commands.argument("naam", StringArgumentType.greedyString()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int slot = Modus.slotVan(StringArgumentType.getString(c, "slot"));
                    return slot >= 0 && Karakters.hernoem(p, slot,
                            StringArgumentType.getString(c, "naam")) ? 1 : 0;
                }))));

        // ── archief ───────────────────────────────────────────────────────────
        k.then(dev("archief").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ListTag archief = Karakter.lijst(p).getListOrEmpty("archief");
            zeg(c.getSource(), "Archief: " + archief.size() + " ridder(s)");
            for (int i = 0; i < archief.size(); i++) {
                CompoundTag a = archief.getCompoundOrEmpty(i);
                zeg(c.getSource(), " " + i + ": " + a.getStringOr("naam", "?")
                        + " [" + a.getStringOr("modus", "?") + "] level " + a.getIntOr("glevel", 1)
                        + " - " + a.getStringOr("archief_reden", "?")
                        + (a.contains("data") ? " (met data)" : " (alleen snapshot)"));
            }
            return 1;
        }));

        // ── welkom: tonen, of vergeten zodat het bij de volgende binnenkomst weer komt
        k.then(dev("welkom").executes(c -> {
            welkom(c.getSource().getPlayerOrException());
            return 1;
        }).then(Commands.literal("vergeet").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Only the flag is removed; the player is not queued right away, that happens on the
            // next entry into the realm through the entry hook.
            Karakter.lijst(p).remove("welkom");
            zeg(c.getSource(), "Welkomstscherm vergeten: komt weer na de volgende binnenkomst (na het filmpje)");
            return 1;
        })));

        k.then(dev("v1-test").executes(c -> {
            for (String r : KarakterTest.herschik()) zeg(c.getSource(), r);
            return 1;
        }));

        // ── sterf-test: pensioen direct, of "echt" via flauwvallen ────────────
        k.then(dev("sterf-test").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The direct test only works for one-life characters and reports the current mode id
            // otherwise.
            if (Karakter.modus(p) != Modus.EENVADS) {
                c.getSource().sendFailure(Component.literal(
                        "Dit karakter is geen E\u00e9nvads (modus " + Karakter.modus(p).id + ")"));
                return 0;
            }
            Karakters.pensioen(p, "sterf-test");
            return 1;
        }).then(Commands.literal("echt").executes(c -> {
            // The echt variant goes through Flauwvallen.flauw instead of calling pensioen
            // directly, so the exemptions in flauw above are tested too.
            Flauwvallen.flauw(c.getSource().getPlayerOrException());
            return 1;
        })));

        // ── migratie-test op het eigen karakter ───────────────────────────────
        k.then(dev("migratie-test").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            for (String r : KarakterTest.migratie(p)) zeg(c.getSource(), r);
            return 1;
        }));

        // ── scherm: het scherm altijd tonen ───────────────────────────────────
        k.then(dev("scherm").executes(c -> {
            KarakterScherm.open(c.getSource().getPlayerOrException(), true);
            return 1;
        }));

        // ── zaal: beheer van de Rustende Ridders-zaal ─────────────────────────
        k.then(dev("zaal")
                .then(Commands.literal("bouw").executes(c -> {
                    ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                    // Returns 0 without any message when the realm level is not available on this
                    // server.
                    if (sl == null) return 0;
                    RustendeRidders.bouwAnker(sl);
                    zeg(c.getSource(), "Rustende Ridders-zaal gebouwd op "
                            + RustendeRidders.ANKER.toShortString()
                            + " (alleen nodig in een wereld van voor ronde U: de zaal zit nu in de kaart)");
                    return 1;
                }))
                .then(Commands.literal("hier").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Building at the player's position needs a ServerLevel inside the realm; the
                    // reported position is the block below the player.
                    if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(p)) {
                        c.getSource().sendFailure(Component.literal("alleen in het Vadsrijk"));
                        return 0;
                    }
                    RustendeRidders.bouwHier(sl, p.blockPosition());
                    zeg(c.getSource(), "Rustende Ridders-zaal hier gebouwd (" + p.blockPosition().below().toShortString() + ")");
                    return 1;
                }))
                .then(Commands.literal("tp").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                    if (sl == null) return 0;
                    BlockPos a = RustendeRidders.get(c.getSource().getServer()).plek();
                    // Places the player at the anchor's block centre in x, one block up and 3.5
                    // blocks further along z, facing yaw 180; the empty relative set makes all
                    // values absolute.
                    p.teleport(new TeleportTransition(
                            sl, new Vec3(a.getX() + 0.5, a.getY() + 1, a.getZ() + 5 - 1.5), Vec3.ZERO, 180.0F, 0.0F, Set.of(),
                            TeleportTransition.DO_NOTHING));
                    return 1;
                }))
                .then(Commands.literal("test").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The number is the current knight count plus one, so repeated test runs
                    // produce distinct names such as Testridder 1 and Testridder 2.
                    int n = RustendeRidders.get(c.getSource().getServer()).ridders().size() + 1;
                    RustendeRidders.voegToe(c.getSource().getServer(), new RustendeRidders.Ridder(
                            p.getUUID(), 9, "Testridder " + n, p.getGameProfile().name(), 10 + n, Spelers.data(p).klasse, 10 + n, "zwamzoet", "test", System.currentTimeMillis()));
                    zeg(c.getSource(), "Testridder " + n + " toegevoegd aan de zaal");
                    return 1;
                }))
                .then(Commands.literal("leeg").executes(c -> {
                    RustendeRidders d = RustendeRidders.get(c.getSource().getServer());
                    // Clears the list directly, so setDirty is needed to have the empty state
                    // saved; the statues are only rebuilt when the realm level exists.
                    d.ridders.clear();
                    d.vies = true;
                    d.setDirty();
                    ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                    if (sl != null) d.beelden(sl);
                    zeg(c.getSource(), "zaal leeggemaakt");
                    return 1;
                }))
                .then(Commands.literal("lijst").executes(c -> {
                    for (RustendeRidders.Ridder r : RustendeRidders.get(c.getSource().getServer()).ridders()) {
                        zeg(c.getSource(), r.naam() + " (" + r.spelerNaam() + ") level "
                                + r.level() + " " + r.klasse() + " in " + r.gebied()
                                + " - " + r.waarom());
                    }
                    return 1;
                })));

        // The finished tree is passed through VadsrijkCommando.wortel before registration rather
        // than being registered as a standalone root.
        event.getDispatcher().register(VadsrijkCommando.wortel(k));
    }
}
