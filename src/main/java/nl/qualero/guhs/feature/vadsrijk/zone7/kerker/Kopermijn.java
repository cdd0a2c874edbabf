/*
 * Runs one shared lift dungeon as a state machine on the server tick, with every piece of run
 * state held in static fields. registreer() must be called once: it adds the dungeon to the
 * catalogue, hooks tick(), blocks mine mobs from older runs and feeds kills into GEDAAN. A run
 * starts when a permitted member stands in the mine. From then on, the group boards the cage, the
 * cage steps one block at a time to the next stop, and each of stops 1-3 spawns a wave whose slots
 * are tracked in LEVEND and GEDAAN. Stop 4 spawns Boorkop, and baasVerslagen() ends the run.
 * resetRun() discards everything and returns to SLAAPT.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonNet;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonType;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotKerker;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Boorkop;
import nl.qualero.guhs.world.TikWacht;

/**
 * De kopermijn: een liftkerker. Een kooi rijdt langs de stops; op stop 1-3 komt een golf,
 * op stop 4 wacht Boorkop, en vanaf stop 4 gaat de lift weer omhoog naar stop 0.
 *
 * <h3>state-machine</h3>
 * SLAAPT → [lid in de mijn] → WACHT → [iedereen aan boord] → RIJDT → [stap voor stap]
 * → GOLF → [golf verslagen] → WACHT → … → BAAS (stop 4) → KLAAR.
 */
public final class Kopermijn implements Dungeon {

    /** Tag op alle wezens van deze kerker. */
    public static final String RUN_TAG = "guhs_z7grot";
    /** Gezien-sleutel van het guhrad-geheim. */
    public static final String GEHEIM = "z7grot:eerste_guhrad";

    /**
     * tick() switches on the current stage each server tick; bezig() treats every stage except
     * SLAAPT as a running dungeon.
     */
    public enum Staat { SLAAPT, WACHT, DICHT, RIJDT, GOLF, BAAS, KLAAR }

    /**
     * The only instance, handed to the catalogue; because all state below is static there is a
     * single mine run at a time.
     */
    static final Kopermijn INSTANTIE = new Kopermijn();

    public static Staat staat = Staat.SLAAPT;
    /** Stop waar we nu zijn (0-4) en naartoe rijden. */
    public static int stop, doelStop;
    /** Huidige vloer-y van de kooi. */
    public static int vloer = Z7KerkerPlekken.STOP_Y[0];
    /**
     * Group size that scales waves, elite affixes and the boss; set in start() from the queue, or
     * in test mode from the members present (at least 1).
     */
    static int spelers = 1;
    /**
     * wachtT counts consecutive ticks with everyone aboard (60 ticks = 3 seconds before
     * departure); stapT counts ticks between one-block lift steps.
     */
    static int wachtT, stapT, haalT;
    /**
     * Run id behind runTag(); start() recomputes it, so each run gives its mobs a new tag.
     */
    static long nonce;
    /** Lage 20 bits van de opstarttijd; basis voor de run-nonce. */
    static long sessie = (System.nanoTime() & 0xFFFFFL);

    /** Gespawnde golfwezens per slot ("s3_1"). */
    static final Map<String, UUID> LEVEND = new LinkedHashMap<>();
    /** Slots die verslagen of verdwenen zijn (ook "baas"). */
    static final Set<String> GEDAAN = new HashSet<>();
    /**
     * Cached UUID of the current Boorkop; spawnBaas sets it and baas() refreshes it from the
     * Dubbel mark when the cached entity is gone.
     */
    @Nullable static UUID baas;
    /**
     * Members already told their level is too low, so niveauCheck warns each of them once per run;
     * start() empties it.
     */
    static final Set<UUID> GEMELD = new HashSet<>();

    /** Testmodus: geen rij-lidmaatschap nodig, groepsgrootte uit de aanwezigen. */
    public static boolean TEST;

    private Kopermijn() {}

    /** Eenmalige binding: bron + tick + tagging + dood-tracker. */
    static void registreer() {
        // The catalogue source supplies a list holding just the single instance.
        Dungeons.bron(() -> List.of(INSTANTIE));
        TikWacht.post("Z7Kopermijn", e -> tick(e.getServer()));

        // Mijnwezens zonder de tag van de huidige run komen de wereld niet in.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Entities carrying the shared mine tag but not the current run tag are refused when
            // they join the level; since start() changes the nonce, mobs saved from an earlier run
            // do not return when their chunk reloads.
            if (e.getEntity().entityTags().contains("guhs_z7grot")
                    && !e.getEntity().entityTags().contains(runTag())) e.setCanceled(true);
        });

        // When a tracked mob dies, its slot key is found by matching UUIDs and marked done, so
        // golfOver() stops counting it.
        Haken.VERSLAGEN.add(v -> {
            for (var en : LEVEND.entrySet())
                if (en.getValue().equals(v.mob().getUUID())) GEDAAN.add(en.getKey());
        });
    }

    /** Tag van de huidige run. */
    static String runTag() { return "guhs_z7grot_" + nonce; }

    // ── catalogus ─────────────────────────────────────────────────────────────

    @Override public String id() { return "kopermijn"; }
    @Override public DungeonType type() { return DungeonType.GROT; }
    @Override public Component naam() { return Component.translatable("vadsrijk.z7grot.naam"); }
    @Override public Component onderTitel() { return Component.translatable("vadsrijk.z7grot.onder"); }
    @Override public int zone() { return 7; }
    /**
     * The 66 here is the same level shown in the too-low message of niveauCheck; actual access is
     * decided by Z7Toegang.grot.
     */
    @Override public int minLv() { return 66; }

    /** Hoogste level: de elite van stop 3 en de baas. */
    @Override public int maxLv() { return 68; }

    @Override public boolean bevat(double x, double y, double z) {
        return Z7KerkerPlekken.inMijn(x, y, z);
    }

    /**
     * KLAAR still counts as busy; only resetRun() returns the dungeon to SLAAPT.
     */
    @Override public boolean bezig() { return staat != Staat.SLAAPT; }

    /**
     * The catalogue reset clears the run without sending any message to players.
     */
    @Override public void reset(ServerLevel sl) { resetRun(sl, null); }

    /**
     * Reads the clear count that baasVerslagen writes as one more than this value.
     */
    @Override public int clears(ServerPlayer p) { return GrotKerker.clears(p, "kopermijn"); }

    @Override
    public void venster(ServerPlayer p, DungeonNet.Bouw b) {
        // Panel rows use ARGB colours; the boss row passes two extra flags to the builder.
        b.lijn(Component.translatable("vadsrijk.dungeon.baas",
                Component.translatable("vadsrijk.z7kerker.baas.boorkop")), 0xFF7A2A5A, true, false);
        b.lijn(Component.translatable("vadsrijk.z7kerker.baas.boorkop.onder").withStyle(ChatFormatting.ITALIC),
                0xFF9A8094);
        b.kop(Component.translatable("vadsrijk.z7grot.venster.lift"));
        b.lijn(Component.translatable("vadsrijk.z7grot.venster.lift.uitleg"), 0xFF5A3A56);
        b.kop(Component.translatable("vadsrijk.dungeon.buit"));
        b.lijn(Component.translatable("vadsrijk.dungeon.buit.munten", 22120L),
                0xFF5A3A56);
        b.lijn(Component.translatable("vadsrijk.z7grot.venster.stukken", 68),
                0xFF5A3A56);
        // The secret hint is listed only until gevonden() has added GEHEIM to the player's seen
        // set.
        if (!Spelers.data(p).gezien.contains(GEHEIM))
            b.lijn(Component.translatable("vadsrijk.z7grot.venster.geheim"), 0xFF7A4AB0);
    }

    // ── Loodsen ───────────────────────────────────────────────────────────────

    /** Iedereen in de mijnbox (specs buiten beeld). */
    static List<ServerPlayer> inDeMijn(ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players())
            if (!p.isSpectator() && Z7KerkerPlekken.inMijn(p.getX(), p.getY(), p.getZ())) l.add(p);
        return l;
    }

    /** De echte run-leden in de mijn — outsiders tellen niet. */
    static List<ServerPlayer> leden(ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : inDeMijn(sl))
            if (TEST || DungeonRij.lid(p, "kopermijn")
                    || p.isCreative() && DungeonRij.instantie("kopermijn") == null) l.add(p);
        return l;
    }

    /** Leden die op het kooi-platform staan. */
    static List<ServerPlayer> aanBoord(ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        // Boarding is judged against the current floor y, so it follows the cage while it moves.
        for (ServerPlayer p : leden(sl)) if (Liftkooi.aanBoord(p, vloer)) l.add(p);
        return l;
    }

    static void zegAlle(ServerLevel sl, Component c) {
        // Chat goes to everyone in the mine, not only to queue members.
        for (ServerPlayer p : inDeMijn(sl)) p.sendSystemMessage(c);
    }

    // ── de tick-machine ───────────────────────────────────────────────────────

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // With the level missing or the mine's inner point unloaded, nothing runs, so timers and
        // waves freeze until someone keeps the mine loaded.
        if (sl == null || !sl.isLoaded(Z7KerkerPlekken.MIJN_BINNEN)) return;
        tick(sl);
    }

    public static void tick(ServerLevel sl) {
        long nu = sl.getGameTime();
        // Members are computed once per tick and passed to the periodic helpers.
        List<ServerPlayer> leden = leden(sl);

        if (staat == Staat.SLAAPT) {
            if (leden.isEmpty()) return;
            // A run starts on the first tick a member is present and the queue allows it; if the
            // queue refuses, the check repeats every tick.
            if (TEST || DungeonRij.magStarten("kopermijn")) {
                start(sl, leden);
                if (!TEST) DungeonRij.gestart("kopermijn");
            }
            return;
        }

        // De val elke 2 ticks, geheim/level/ophalen/leiband elke 10; de machine zelf per tick.
        if (nu % 2L == 0L) gevallen(sl, leden, nu);
        if (nu % 10L == 0L) {
            geheim(sl, leden);
            niveauCheck(sl, leden);
            ophalen(sl, leden);
            leiband(sl);
        }

        switch (staat) {
            case WACHT -> {
                List<ServerPlayer> boord = aanBoord(sl);
                // Alle leden moeten aan boord zijn voor de lift vertrekt.
                if (!leden.isEmpty() && boord.size() >= leden.size()) {
                    // The first full-boarding tick announces the doors closing, or the ride up
                    // when the cage is at stop 4; the cage departs after 60 ticks.
                    if (++wachtT == 1)
                        zegAlle(sl, Component.translatable(stop == 4
                                ? "vadsrijk.z7grot.lift.omhoog" : "vadsrijk.z7grot.lift.dicht")
                            .withStyle(ChatFormatting.GOLD));
                    if (wachtT >= 3 * 20) {
                        wachtT = 0;
                        // Closes the door on this stop's side; aangekomen() swaps the same two
                        // arguments to open it again.
                        Liftkooi.deur(sl, vloer, Z7KerkerPlekken.STOP_KANT[stop], -2);
                        // Goes one stop down, or from stop 4 back to 0: stop 2 becomes 3, stop 4
                        // becomes 0.
                        doelStop = stop == 4 ? 0 : stop + 1;
                        staat = Staat.RIJDT;
                        // Resetting stapT makes the first block step come four ticks after
                        // departure.
                        stapT = 0;
                    }
                } else {
                    // If someone steps off during the countdown, members see the aboard count and
                    // the countdown starts over from zero.
                    if (wachtT > 0) zegAlle(sl, Component.translatable("vadsrijk.z7grot.lift.wacht",
                            boord.size(), leden.size()).withStyle(ChatFormatting.GRAY));
                    wachtT = 0;
                    // Elke 5 seconden de stand in de bovenbalk.
                    if (nu % 100 == 0)
                        for (ServerPlayer p : leden)
                            p.sendOverlayMessage(Component.translatable(
                                    "vadsrijk.z7grot.lift.instappen", boord.size(), leden.size()).withStyle(ChatFormatting.GOLD));
                }
            }
            case RIJDT -> rijd(sl);
            case GOLF -> {
                // A wave ends when no live slot of the current stop remains; the group then boards
                // again, and stop 3 gets the last-wave line because the next stop is the boss.
                if (golfOver(sl) == 0) {
                    staat = Staat.WACHT;
                    wachtT = 0;
                    zegAlle(sl, Component.translatable(stop == 3
                            ? "vadsrijk.z7grot.golf.klaar.laatste" : "vadsrijk.z7grot.golf.klaar")
                            .withStyle(ChatFormatting.GREEN));
                    sl.playSound(null, 3690.5, vloer + 2, -2435.5, SoundEvents.BELL_BLOCK,
                            SoundSource.BLOCKS, 1.5f, 1.2f);
                } else if (nu % 100 == 0) {
                    for (ServerPlayer p : leden)
                        p.sendOverlayMessage(Component.translatable(
                                "vadsrijk.z7grot.golf.over", golfOver(sl)).withStyle(ChatFormatting.RED));
                }
            }
            case BAAS -> {
                Boorkop b = baas(sl);
                // The run finishes only when the boss is gone and "baas" is done; a boss that
                // vanished without dying is recreated on at most one tick in 40, and only while
                // the pit is loaded.
                if (b == null && GEDAAN.contains("baas")) staat = Staat.KLAAR;
                else if (b == null && nu % 40 == 0 && sl.isLoaded(Z7KerkerPlekken.boorput()))
                    spawnBaas(sl); // baas kwijt maar niet verslagen: opnieuw zetten
            }
            case KLAAR -> {
                // Wie op stop 4 aan boord stapt, rijdt weer omhoog.
                if (!aanBoord(sl).isEmpty() && stop == 4) {
                    staat = Staat.WACHT;
                    wachtT = 0;
                }
            }
            default -> { }
        }
    }

    // ── de runstappen ─────────────────────────────────────────────────────────

    static void start(ServerLevel sl, List<ServerPlayer> leden) {
        // Builds the mine structure on the first run if it is not there yet.
        if (!MijnBouw.gebouwd(sl)) MijnBouw.bouw(sl, false);
        // Nonce uit sessie en speltijd: wezens van een vorige run dragen een andere runtag.
        nonce = (sessie << 20) + (sl.getGameTime() % 1_000_000L);
        staat = Staat.WACHT;
        stop = 0;
        vloer = Z7KerkerPlekken.STOP_Y[0];
        wachtT = 0;
        // Per-run tracking starts empty, so slots and the boss of a previous run cannot end or
        // block this one.
        LEVEND.clear();
        GEDAAN.clear();
        GEMELD.clear();
        baas = null;
        spelers = TEST ? Math.max(1, leden.size()) : DungeonRij.groepsGrootte("kopermijn");

        Liftkooi.wisAlles(sl); // herrun: geen restanten
        // Removes any leftover cage blocks and builds a fresh cage at stop 0.
        Liftkooi.bouwOp(sl, 0, true); // verse kooi op stop 0

        for (ServerPlayer p : leden) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z7grot.start").withStyle(ChatFormatting.GOLD));
            if (spelers > 1) p.sendSystemMessage(Component.translatable(
                    "vadsrijk.grotkerker.start.groep", spelers).withStyle(ChatFormatting.GRAY));
        }
        sl.playSound(null, Z7KerkerPlekken.MIJN_BINNEN, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.4f, 0.6f);
    }

    /** Eén blok per 4 ticks. */
    static void rijd(ServerLevel sl) {
        // The cage moves one block every 4 ticks, so a 20-block drop takes 80 ticks. Arrival is
        // noticed on the step after the last move.
        if (++stapT < 4) return;
        stapT = 0;
        int doelY = Z7KerkerPlekken.STOP_Y[doelStop];
        if (vloer == doelY) { aangekomen(sl); return; }
        int dy = doelY < vloer ? -1 : 1;
        // Riders are moved together with the cage, measured from the old floor before vloer is
        // updated.
        Liftkooi.stap(sl, vloer, dy, aanBoord(sl)); // kooi en wie aan boord is een blok mee
        vloer += dy;
    }

    static void aangekomen(ServerLevel sl) {
        // The stop is updated first so that the door side, the titles and the branch below all use
        // the new stop.
        stop = doelStop;
        Liftkooi.deur(sl, vloer, -2, Z7KerkerPlekken.STOP_KANT[stop]);
        sl.playSound(null, 3690.5, vloer + 2, -2435.5, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.8f, 0.6f);

        // titel per stop
        for (ServerPlayer p : inDeMijn(sl))
            if (stop >= 1 && stop <= 4)
                RijkScenes.titel(p, Component.translatable("vadsrijk.z7grot.stop." + stop).withStyle(ChatFormatting.GOLD),
                        Component.translatable("vadsrijk.z7grot.stop." + stop + ".onder"), 50, 0xE0884A);

        // Stops 1-3 spawn a wave; stop 4 spawns the boss unless it is already dead; stop 0 waits
        // for boarding, or ends the run with a message once the boss is dead.
        if (stop >= 1 && stop <= 3) {
            golf(sl, stop);
            staat = Staat.GOLF;
        } else if (stop == 4) {
            staat = GEDAAN.contains("baas") ? Staat.KLAAR : Staat.BAAS;
            if (staat == Staat.BAAS) spawnBaas(sl);
        } else { // weer boven
            staat = GEDAAN.contains("baas") ? Staat.KLAAR : Staat.WACHT;
            if (GEDAAN.contains("baas"))
                zegAlle(sl, Component.translatable("vadsrijk.z7grot.boven").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // ── golven ────────────────────────────────────────────────────────────────

    /** Eén plek in een golf: soort, level en of het een elite is. */
    record Golflid(String naam, int lv, boolean elite) { }

    /** De bezetting van stop s voor n spelers; extra spelers (hoogstens 3) geven extra wezens. */
    public static List<Golflid> golfVoor(int s, int n) {
        List<Golflid> l = new ArrayList<>();
        // Extra mobs come from each player beyond the first, capped at 3: n=1 gives 0, n=3 gives
        // 2, and n=6 still gives 3.
        int extra = Math.max(0, Math.min(3, n - 1));
        switch (s) {
            case 1 -> {
                // Stop 1 with n=3 (extra 2): four kopervonk plus two vonkje, six in all.
                for (int i = 0; i < 2 + extra; i++) l.add(new Golflid("kopervonk", 66, false));
                for (int i = 0; i < 2; i++) l.add(new Golflid("vonkje", 66, false));
            }
            case 2 -> {
                // Integer division: with n=4 (extra 3), stop 2 gets 1+2=3 boors and 2+1+1=4
                // beetles.
                for (int i = 0; i < 1 + (extra + 1) / 2; i++) l.add(new Golflid("automaat_boor", 67, false));
                for (int i = 0; i < 2 + extra / 2 + 1; i++) l.add(new Golflid("stoomkever", 67, false));
            }
            // Covers stop 3 and any other value: with n=2 (extra 1), two beetles, one kopervonk
            // and a level-68 elite boor.
            default -> {
                for (int i = 0; i < 2 + extra / 2; i++) l.add(new Golflid("stoomkever", 67, false));
                for (int i = 0; i < 1 + (extra + 1) / 2; i++) l.add(new Golflid("kopervonk", 67, false));
                l.add(new Golflid("automaat_boor", 68, true));
            }
        }
        return l;
    }

    static void golf(ServerLevel sl, int s) {
        List<BlockPos> plekken = MijnBouw.plekken(sl, s);
        // Spawn points come from the built mine; if there are none, the stop's gallery position is
        // used as a single spot.
        if (plekken.isEmpty()) {
            BlockPos galerij = Z7KerkerPlekken.galerij(s);
            if (galerij != null) plekken = List.of(galerij);
        }
        List<Golflid> golf = golfVoor(s, spelers);
        int i = 0;
        for (Golflid g : golf) {
            // Spreiding: per slot 7 plekken verder, plus 0-2 willekeurig.
            BlockPos p = plekken.get(((i * 7) + sl.getRandom().nextInt(3)) % plekken.size());
            Set<Affix> af = EnumSet.noneOf(Affix.class);
            if (g.elite()) { // elite: een affix per extra speler, hoogstens twee
                Affix[] alle = Affix.values();
                // The elite gets up to one random affix per extra player, at most two: one player
                // gives none, two give one, three or more give two. Duplicate draws merge in the
                // set.
                for (int a = 1; a < Math.min(3, spelers); a++) af.add(alle[sl.getRandom().nextInt(alle.length)]);
            }
            // Slot keys look like "s2_0"; golfOver and leiband read the stop from them.
            String slot = "s" + s + "_" + i;
            VadsrijkMob m = Z7Mobs.zet(sl, g.naam(), p, g.lv(), g.elite(), af,
                    "grot:kopermijn" + (g.elite() ? "#elite" : "#golf"), "guhs_z7grot", runTag());
            if (m != null) {
                m.zetLevenExtra(1.5);
                Dubbel.merk(m, "z7grot:" + slot);
                LEVEND.put(slot, m.getUUID());
                Z6Vfx.zand(sl, m.position(), 1.0);
            } else GEDAAN.add(slot); // niet gezet: slot telt als gedaan
            i++;
        }
        // The announced count includes slots that failed to spawn.
        zegAlle(sl, Component.translatable("vadsrijk.z7grot.golf.komt", golf.size()).withStyle(ChatFormatting.RED));
        sl.playSound(null, 3690.5, vloer + 2, -2435.5, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 0.8f, 1.6f);
    }

    /** Levende wezens van de HUIDIGE stop (doden uit vorige lagen tellen niet mee). */
    static int golfOver(ServerLevel sl) {
        int n = 0;
        for (var e : LEVEND.entrySet()) {
            // Only slots of the current stop that are not yet done are checked.
            if (!e.getKey().startsWith("s" + stop + "_") || GEDAAN.contains(e.getKey())) continue;
            Entity m = sl.getEntity(e.getValue());
            // A found mob counts while it is alive and not geplofd. A mob that cannot be found is
            // never counted, and it is marked done only when the gallery chunk is loaded.
            if (m instanceof VadsrijkMob v && !v.geplofd() && !v.isRemoved()) n++;
            else if (m == null && sl.isLoaded(Z7KerkerPlekken.galerij(stop)))
                GEDAAN.add(e.getKey()); // chunk geladen en toch weg: telt als dood
        }
        return n;
    }

    /**
     * Leiband: golfwezens die de mijn uit lopen of onder hun stop zakken, terug naar hun galerij.
     */
    static void leiband(ServerLevel sl) {
        for (var e : LEVEND.entrySet()) {
            // Slots that are done, or whose mob is not found, are skipped.
            if (GEDAAN.contains(e.getKey()) || !(sl.getEntity(e.getValue()) instanceof VadsrijkMob m)) continue;
            if (!e.getKey().startsWith("s")) continue;
            // The stop digit sits at index 1 of keys like "s3_1".
            int s = e.getKey().charAt(1) - '0';
            BlockPos g = Z7KerkerPlekken.galerij(s);
            if (g == null) continue;
            // A mob is pulled back when it leaves the mine box or drops more than 2 blocks below
            // its stop floor; with a floor at 40, y 37.5 triggers it.
            if (!Z7KerkerPlekken.inMijn(m.getX(), m.getY(), m.getZ()) || m.getY() < Z7KerkerPlekken.STOP_Y[s] - 2) {
                m.teleportTo(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
            }
        }
    }

    // ── de baas ───────────────────────────────────────────────────────────────

    /** De levende baas van deze run, zo nodig teruggevonden via zijn Dubbel-merk. */
    @Nullable
    static Boorkop baas(ServerLevel sl) {
        // Tries the cached UUID first, then the Dubbel mark, and caches whatever it finds.
        if (baas != null && sl.getEntity(baas) instanceof Boorkop b
                && !b.isRemoved() && !b.geplofd()) return b;
        if (Dubbel.zoek(sl, "z7grot:baas") instanceof Boorkop b && !b.geplofd()) {
            baas = b.getUUID();
            return b;
        }
        return null;
    }

    @Nullable
    public static Boorkop spawnBaas(ServerLevel sl) {
        Boorkop b = Z7KerkerRegistry.BOORKOP.get().create(sl, EntitySpawnReason.SPAWNER);
        // If the entity cannot be created, nothing spawns and the cache is left as it was.
        if (b == null) return null;
        // Stands eight blocks toward -z from the pit, with its home set to the pit's bottom
        // centre.
        BlockPos p = Z7KerkerPlekken.boorput().offset(0, 0, -8); // acht blokken voor de put
        b.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        b.stelIn(68, null, false, EnumSet.noneOf(Affix.class));
        b.zetThuis(Vec3.atBottomCenterOf(Z7KerkerPlekken.boorput()));
        // Scales to the group size, at least 1.
        b.vasteSpelers = Math.max(1, spelers);
        b.schaal(b.vasteSpelers);
        b.spawner = "grot:kopermijn#baas";
        // The same two tags as the waves, so the join filter treats the boss the same way.
        b.addTag("guhs_z7grot");
        b.addTag(runTag());
        Dubbel.merk(b, "z7grot:baas");
        sl.addFreshEntity(b);
        baas = b.getUUID();
        // Intro per lid; true bij de eerste ontmoeting.
        for (ServerPlayer q : leden(sl))
            b.intro(q, Spelers.data(q).gezien.add("baas:grot_kopermijn"));
        return b;
    }

    /** De baas viel: clears ophogen, melden en de run afsluiten. */
    public static void baasVerslagen(ServerLevel sl, Boorkop b, List<ServerPlayer> wie) {
        // Marking "baas" done makes the BAAS branch and the arrival at stop 0 treat the run as
        // finished.
        GEDAAN.add("baas");
        baas = null;
        staat = Staat.KLAAR;
        // Copying into a set drops duplicates, so nobody's clear count rises twice.
        Set<ServerPlayer> iedereen = new HashSet<>(wie);
        for (ServerPlayer p : iedereen) {
            // The new count is the stored count plus one, written back under the same key
            // GrotKerker reads.
            int n = GrotKerker.clears(p, "kopermijn") + 1;
            Spelers.data(p).extra("grotkerker").putInt("kopermijn.clears", n);
            Z7Toegang.meld(p, "grot_klaar");
            p.sendSystemMessage(Component.translatable("vadsrijk.z7grot.klaar").withStyle(ChatFormatting.GOLD));
            RijkScenes.titel(p, Component.translatable("vadsrijk.grotkerker.titel.klaar").withStyle(ChatFormatting.GOLD),
                    Component.translatable("vadsrijk.grotkerker.titel.klaar.onder", n), 70, 0xFFD24A);
        }
        if (!TEST) DungeonRij.klaar(sl, "kopermijn", iedereen);
        zegAlle(sl, Component.translatable("vadsrijk.z7grot.terug").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ── level-gate ────────────────────────────────────────────────────────────

    static void niveauCheck(ServerLevel sl, List<ServerPlayer> leden) {
        for (ServerPlayer p : leden) {
            // Players with access are skipped; GEMELD.add returns false for anyone already warned,
            // so each is warned once.
            if (Z7Toegang.grot(p) || !GEMELD.add(p.getUUID())) continue;
            p.sendSystemMessage(Component.translatable("vadsrijk.z7grot.te_laag", 66).withStyle(ChatFormatting.RED));
            // Te laag: eenmalig melden en uit de rij.
            if (!TEST) DungeonRij.verlaat(p, "kopermijn");
        }
    }

    // ── de schacht: vallen ────────────────────────────────────────────────────

    /** Ticks tussen de val en het uitzetten. */
    public static int VAL_TICKS = 200;
    /** Vallende spelers met de tik waarop ze vielen. */
    static final Map<UUID, Long> GEVALLEN = new HashMap<>();

    /** Binnen de liftschacht (x/z). */
    public static boolean inSchacht(double x, double z) {
        // The shaft is a 9 by 9 square in x and z around the cage centre.
        return Math.abs(x - 3690.5) <= 4.5 && Math.abs(z - -2435.5) <= 4.5;
    }

    public static boolean valt(ServerPlayer p) {
        // A player is falling when inside the shaft with feet more than 1.5 below the floor; with
        // a floor at 40, y below 38.5.
        return inSchacht(p.getX(), p.getZ()) && p.getY() < vloer - 1.5;
    }

    static void gevallen(ServerLevel sl, List<ServerPlayer> leden, long nu) {
        for (ServerPlayer p : leden) {
            // Each falling member is recorded once, together with the tick of the fall.
            if (GEVALLEN.containsKey(p.getUUID()) || !valt(p)) continue;
            GEVALLEN.put(p.getUUID(), nu);
            p.sendSystemMessage(Component.translatable("vadsrijk.z7grot.gevallen").withStyle(ChatFormatting.LIGHT_PURPLE));
            // traag vallen tot de speler eruit gaat
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, VAL_TICKS + 40, 0, false, false));
            p.resetFallDistance();
        }
        var it = GEVALLEN.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = sl.getPlayerByUUID(e.getKey()) instanceof ServerPlayer sp ? sp : null;
            // Entries for players who are offline or outside the mine are dropped without
            // teleporting them.
            if (p == null || !Z7KerkerPlekken.inMijn(p.getX(), p.getY(), p.getZ())) { it.remove(); continue; }
            p.resetFallDistance(); // geen valschade
            // Once VAL_TICKS (200 ticks, 10 seconds) have passed since the fall, the entry is
            // removed first and then the player is sent out.
            if (nu - e.getValue() >= VAL_TICKS) { it.remove(); eruit(sl, p); }
        }
    }

    /** Uit de rij en terug naar boven bij de ingang. */
    static void eruit(ServerLevel sl, ServerPlayer p) {
        p.removeEffect(MobEffects.SLOW_FALLING);
        if (!TEST && DungeonRij.lid(p, "kopermijn")) DungeonRij.verlaat(p, "kopermijn");
        // Only players still in the mine are moved, to a fixed spot four blocks above the stop-0
        // floor.
        if (Z7KerkerPlekken.inMijn(p.getX(), p.getY(), p.getZ())) {
            BlockPos v = new BlockPos(3690, Z7KerkerPlekken.STOP_Y[0] + 4, -2410);
            p.teleportTo(sl, v.getX() + 0.5, v.getY(), v.getZ() + 0.5, Set.of(), 0, p.getXRot(), true);
        }
    }

    // ── boven de kooi = ophalen ───────────────────────────────────────────────

    /** Tellers voor wie boven de kooi staat. */
    private static final Map<UUID, Integer> BOVEN = new HashMap<>();

    static void ophalen(ServerLevel sl, List<ServerPlayer> leden) {
        // Players are never pulled back while the cage is moving.
        if (staat == Staat.RIJDT) return; // niet tijdens het rijden
        for (ServerPlayer p : leden) {
            // The counter resets for anyone within 4.5 blocks above the floor, anyone aboard and
            // anyone falling.
            if (p.getY() <= vloer + 4.5 || Liftkooi.aanBoord(p, vloer) || GEVALLEN.containsKey(p.getUUID())) {
                BOVEN.remove(p.getUUID());
                continue;
            }
            // na 20 controles (10 seconden) terug op de kooi
            int t = BOVEN.merge(p.getUUID(), 1, Integer::sum);
            if (t == 1) p.sendOverlayMessage(Component.translatable("vadsrijk.z7grot.ophalen").withStyle(ChatFormatting.GOLD));
            if (t >= 20) {
                BOVEN.remove(p.getUUID());
                // Places the player on the cage centre, just above the floor.
                p.teleportTo(sl, 3690.5, vloer + 1.05, -2435.5, Set.of(), p.getYRot(), p.getXRot(), true);
            }
        }
    }

    // ── het guhrad-geheim ─────────────────────────────────────────────────────

    /** Wacht een MELD-doel van een actieve quest nog op dit geheim? */
    public static boolean wachtOpGeheim(ServerPlayer p) {
        for (Quest q : Questlog.actieve(p))
            for (int i = 0; i < q.doelen().size(); i++) {
                var d = q.doelen().get(i);
                // True only for an active quest with an unfinished MELD goal for the guhrad find.
                if (d.type() == Quest.Doel.Type.MELD && d.doel().equals("z7:eerste_guhrad")
                        && !Questlog.doelKlaar(p, q, i)) return true;
            }
        return false;
    }

    static void geheim(ServerLevel sl, List<ServerPlayer> leden) {
        for (ServerPlayer p : leden) {
            // The room counts as found within 7 blocks in x and z and less than 6 in y.
            if (Math.abs(p.getX() - Z7KerkerPlekken.GUHRAD_KAMER.getX()) <= 7
                    && Math.abs(p.getZ() - Z7KerkerPlekken.GUHRAD_KAMER.getZ()) <= 7
                    && Math.abs(p.getY() - Z7KerkerPlekken.GUHRAD_KAMER.getY()) < 6) gevonden(p);
        }
    }

    /** Ontdek het guhrad-geheim (idempotent per speler). true = nieuw, false = al bekend. */
    public static boolean gevonden(ServerPlayer p) {
        // Set.add reports whether the secret is new; a repeat visit reports again only when a
        // quest still waits, so a quest taken after the discovery can still complete.
        if (!Spelers.data(p).gezien.add(GEHEIM)) {
            // Al bekend: alleen melden als een quest er nog op wacht.
            if (wachtOpGeheim(p)) Z7Toegang.meld(p, "eerste_guhrad");
            return false;
        }
        // On the first discovery the player gets the report, a title, three chat lines and a
        // sound.
        Z7Toegang.meld(p, "eerste_guhrad");
        RijkScenes.titel(p, Component.translatable("vadsrijk.z7grot.geheim.titel").withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("vadsrijk.z7grot.geheim.onder"), 90, 0xFF7AC8);
        for (int i = 1; i <= 3; i++)
            p.sendSystemMessage(Component.translatable("vadsrijk.z7grot.geheim." + i)
                    .withStyle(i == 1 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.4f, 0.8f);
        return true;
    }

    // ── reset/diagnose ────────────────────────────────────────────────────────

    public static void resetRun(ServerLevel sl, @Nullable String melding) {
        // Discards every tracked wave mob and the boss, when they can be found.
        for (UUID u : LEVEND.values()) {
            Entity e = sl.getEntity(u);
            if (e != null) e.discard();
        }
        Boorkop b = baas(sl);
        if (b != null) b.discard();
        LEVEND.clear();
        GEDAAN.clear();
        GEVALLEN.clear();
        baas = null;
        // The cage is rebuilt at stop 0 only when a run was active and the mine is loaded.
        if (staat != Staat.SLAAPT && sl.isLoaded(Z7KerkerPlekken.MIJN_BINNEN)) {
            Liftkooi.wisAlles(sl);
            Liftkooi.bouwOp(sl, 0, true);
        }
        staat = Staat.SLAAPT;
        stop = 0;
        vloer = Z7KerkerPlekken.STOP_Y[0];
        wachtT = 0;
        if (melding != null) zegAlle(sl, Component.translatable(melding).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    public static String info() {
        // A one-line diagnostic of the stage, stops, floor, group size and slot counts.
        return "kopermijn: " + staat + ", stop " + stop + " -> " + doelStop + ", vloer y " + vloer
                + ", groep " + spelers + ", levend " + LEVEND.size() + ", verslagen " + GEDAAN.size();
    }
}
