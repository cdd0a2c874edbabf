package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg;
import nl.qualero.guhs.world.TikWacht;

/**
 * Grotkerkers: per grot een run met pakmobs per kamer, een elite, een poort en
 * een sluis, en tot slot een grotbaas. Na de clear (of als de grot leeg raakt)
 * reset de grot voor de volgende groep.
 */
public final class GrotKerker {

    public static final String DATA = "grotkerker";
    /** Alles wat bij deze feature hoort, hierop te filteren (resets pakken alleen dit). */
    public static final String TAG = "guhs_grotkerker";

    /** Na hoeveel ticks een verslagen grot vanzelf reset (10 min). */
    public static int RESET_NA = 12000;
    /** Na hoeveel ticks een leeg geraakte run wordt gewist (1 min) — zo blijft geen
     * halfdode run hangen als iedereen na de start de grot verlaat. */
    public static int LEEG_NA = 1200;
    /** Test-knop: ook een klare run wissen zodra de grot leeg staat. */
    public static boolean LEEG_RESET_NA_KLAAR = false;

    /**
     * SLAAPT → BEZIG → BAAS → KLAAR, and reset returns any state to SLAAPT.
     */
    public enum Staat { SLAAPT, BEZIG, BAAS, KLAAR }

    /**
     * kamer is an index into the grot's rooms, clamped to the last room when used.
     */
    record Plan(String slot, int kamer, boolean elite) {}

    /** De run van één grot. */
    static final class Run {
        final String id;
        Staat staat = Staat.SLAAPT;
        /** Per-run volgnummer (gezet bij start) — tag oude en nieuwe mobs uit elkaar. */
        long nonce;
        /** Aantal spelers van deze run (de groepsgrootte, 1 = solo); bepaalt hoeveel
         * pakmobs en elite-affixen er komen. */
        int spelers = 1;
        /** Spelers waarop de baas bij zijn spawn geschaald is. */
        int baasSpelers = 1;
        long start;
        /** Wanneer de grot klaar is geraakt (-1 = nog niet). */
        long klaarOp = -1;
        /** Wanneer de run voor het laatst compleet leeg stond (-1 = er staat wel iemand). */
        long leegSinds = -1;
        /** slot → plan. */
        final Map<String, Plan> plan = new LinkedHashMap<>();
        /** slot → uuid (levende mobs). */
        final Map<String, UUID> levend = new HashMap<>();
        /** slot → wanneer gespawnd (voorkomt dubbele spawns tussen ticks). */
        final Map<String, Long> gespawnd = new HashMap<>();
        /** Verslagen slots. */
        final Set<String> verslagen = new HashSet<>();
        /** Kamers waarvan de leegmelding al is verstuurd. */
        final Set<Integer> kamerGemeld = new HashSet<>();
        /** Wie in deze run meedoet. */
        final Set<UUID> deelnemers = new HashSet<>();
        /** Wie de intro van de grotbaas al heeft gezien sinds de laatste spawn. */
        final Set<UUID> introGehad = new HashSet<>();
        @Nullable UUID baas;
        long baasGespawnd = -1;
        /** Barrières die de poort dicht maken (alleen gezet waar lucht was). */
        final List<BlockPos> poortGezet = new ArrayList<>();
        boolean dicht;
        /** Al eens opgeruimd na een serverherstart (losse barrières weg). */
        boolean hersteld;
        /** Het bord boven de poort. */
        @Nullable Display.TextDisplay bord;
        /** Teller voor de slots van bijgeroepen hulpmobs. */
        int hulpTeller;
        /** Wanneer een speler voor het laatst een bots-melding kreeg (tegen spam). */
        final Map<UUID, Long> botsMelding = new HashMap<>();
        /** De voorhof-sluis staat open (ook bij een kerker zonder sluis). */
        boolean sluisOpen = true;
        /** De voorhof-sluis staat nu dicht (barrières). */
        boolean sluisDicht;
        /** De tussenkist is deze run al gegeven. */
        boolean tussenGegeven;
        /** Hoeveel hendels er de vorige tel aanstonden. */
        int hendelsGemeld;
        /** De barrières van de sluis. */
        final List<BlockPos> sluisGezet = new ArrayList<>();
        /** Het bord boven de sluis. */
        @Nullable Display.TextDisplay sluisBord;
        /** Mobs die nu gloeien (de laatste paar van de run). */
        final Set<UUID> gloeit = new HashSet<>();

        Run(String id) { this.id = id; }
    }

    /**
     * One run per grot id, in order of first use; run() fills it on demand.
     */
    static final Map<String, Run> RUNS = new LinkedHashMap<>();

    /** Voorloop van de nonce: per serverstart anders, zodat mobs uit een vorige
     * sessie niet als deel van een nieuwe run gelden. */
    private static long sessie = System.nanoTime() & 0xFFFFFL;
    /**
     * Only grows during a server run, so each start gets a new nonce.
     */
    private static long teller;

    /** Test: dan telt een geladen plek al als klaar. */
    static boolean TEST_KLAAR;

    /** Vanaf zoveel resterende mobs gaan ze gloeien. */
    static final int GLOED_VANAF = 3;
    /** Extra levens voor de pakmobs vanaf zone 2. */
    public static final double LEVEN_PAK = 1.5;

    private GrotKerker() {}

    /** Koppelt de hooks en registreert de gebeurtenissen. */
    public static void register(IEventBus modBus) {
        GrotBazen.register(modBus);
        GrotDungeon.register();
        GrotHerbouw.register();
        Haken.VERSLAGEN.add(GrotKerker::verslagen);
        // Volgregel naar de laatste mobs van een lopende run.
        NpcVolg.EXTRA.add(GrotKerker::volgRegel);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            // Runs from before this server start are dropped; the new prefix mixes clock and world
            // seed, masked to 20 bits.
            RUNS.clear();
            // Een nieuwe serverstart → een nieuw stuk nonce-voorloop (zie `sessie`).
            sessie = (System.nanoTime() ^ e.getServer().overworld().getSeed()) & 0xFFFFFL;
        });
        TikWacht.post("GrotKerker:148", e -> tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener(GrotKerker::binnenkomst);
        NeoForge.EVENT_BUS.addListener(GrotKerker::commando);
        // Zolang de zoutgrot bestaat, spawnt de zoutslang niet los.
        Spawners.VERBODEN_VOOR.add((sp, pos) ->
                sp.id().equals("z6wezens:grot_zoutslang") && Kerkers.van("zoutgrot") != null);
        // Boekcategorie voor zone 6, alleen als de zoutgrot bestaat.
        if (Kerkers.van("zoutgrot") != null) {
            // The category is added only if zoutgrot exists when register runs.
            nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.extraCategorie("zone6", () -> new nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Categorie("grotkerker", "vadsrijk.grotkerker.boek.cat6", "minecraft:glow_lichen", List.of(boekDing("zoutgrot", Kerkers.van("zoutgrot").baas().pos()))));
        }
    }

    /** Of een plek klaar is om er mobs te zetten. */
    static boolean klaar(ServerLevel sl, BlockPos pos) {
        // && binds tighter than ||, so this reads (TEST_KLAAR && isLoaded) || Dubbel.klaar;
        // without the test flag only Dubbel.klaar counts.
        return TEST_KLAAR && sl.isLoaded(pos) || Dubbel.klaar(sl, pos);
    }

    /** De run van een grot (maakt 'm aan als die nog niet bestaat). */
    public static Run run(String id) {
        // Never null: a grot gets a run the first time it is ticked or looked up.
        return RUNS.computeIfAbsent(id, Run::new);
    }

    public static Staat staat(String id) {
        Run r = RUNS.get(id);
        // A grot without a run counts as SLAAPT.
        return r == null ? Staat.SLAAPT : r.staat;
    }

    /** Hoe vaak deze speler deze grot heeft gecleard. */
    public static int clears(ServerPlayer p, String grot) {
        // A missing count reads as 0.
        return Spelers.data(p).extra("grotkerker").getIntOr(grot + ".clears", 0);
    }

    /** Het boekding van een grotbaas.
     * @param plek waar je 'm tegenkomt (mag null zijn). */
    public static nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Ding boekDing(String grot, @Nullable BlockPos plek) {
        return new nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Ding(
                "grot_" + grot + "_baas", "vadsrijk.grotten.boek.baas." + grot, "",
                "vadsrijk.grotkerker.boek.hint.baas", "vadsrijk.grotkerker.grot." + grot,
                false, p -> clears(p, grot) > 0 ? nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Staat.KLAAR
                        : nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Staat.NIETS, plek);
    }

    /** Elke tien ticks alle grotten bijwerken. */
    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Everything below runs only on game times divisible by 10, so the per-grot checks nu % 40
        // and nu % 20 fire on every fourth and every second pass.
        if (sl == null || sl.getGameTime() % 10 != 0) return;
        for (KerkerData.Kerker k : Kerkers.alle()) {
            // Test-grotten doen nooit een run.
            if (Kerkers.TEST.containsKey(k.id())) continue;
            tick(sl, k, run(k.id()));
        }
    }

    /** De échte spelers (geen spectators) die nú in de grot-box staan. */
    static List<ServerPlayer> inGrot(ServerLevel sl, KerkerData.Kerker k) {
        List<ServerPlayer> l = new ArrayList<>();
        // Spectators never count as being in the grot.
        for (ServerPlayer p : sl.players())
            if (!p.isSpectator() && k.bevat(p.getX(), p.getY(), p.getZ())) l.add(p);
        return l;
    }

    /** Tikt één grot. */
    static void tick(ServerLevel sl, KerkerData.Kerker k, Run r) {
        long nu = sl.getGameTime();
        List<ServerPlayer> binnen = inGrot(sl, k);
        // Inactief en leeg: niets te doen.
        if (binnen.isEmpty() && r.staat == Staat.SLAAPT && !r.dicht) {
            r.bord = null;
            return;
        }
        // Na een serverherstart: losse barrières van poort en sluis weghalen.
        if (!r.hersteld && !k.poort().isEmpty() && sl.isLoaded(k.bord())) {
            r.hersteld = true;
            herstelPoort(sl, k, r);
        }
        // Loopt een lopende run leeg, dan ruimen we 'm na LEEG_NA op.
        if (binnen.isEmpty()) {
            // leegSinds marks the first empty pass. With LEEG_NA 1200, a BEZIG or BAAS run empty
            // since tick 5000 is wiped at tick 6200. KLAAR runs are wiped this way only with
            // LEEG_RESET_NA_KLAAR; otherwise they wait for RESET_NA. The reset is silent, since
            // nobody is inside.
            if (r.leegSinds < 0) r.leegSinds = nu;
            boolean onaf = r.staat == Staat.BEZIG || r.staat == Staat.BAAS;
            if ((onaf || r.staat == Staat.KLAAR && LEEG_RESET_NA_KLAAR)
                    && nu - r.leegSinds >= LEEG_NA) {
                reset(sl, k, r, null);
            }
        } else {
            r.leegSinds = -1;
        }
        switch (r.staat) {
            case SLAAPT -> {
                // Start zodra een groepslid in de dungeon staat en de eerste kamer
                // en de baaskamer klaar zijn.
                List<ServerPlayer> leden = binnen.stream()
                        .filter(p -> nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.lid(p, k.id()))
                        .filter(p -> new GrotDungeon(k.id()).bevat(p.getX(), p.getY(), p.getZ()))
                        .toList();
                if (!leden.isEmpty()
                        && nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.magStarten(k.id())
                        && klaar(sl, k.kamers().get(0).pos())
                        && klaar(sl, k.baas().pos())) {
                    start(sl, k, r, leden);
                    nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.gestart(k.id());
                }
            }
            case BEZIG -> {
                meedoen(k, r, binnen);
                spawnOntbrekend(sl, k, r, nu);
                laatsteGloed(sl, k, r);
                meldKamers(sl, k, r);
                if (nu % 40 == 0) leiband(sl, k, r);
                if (alleGedaan(r)) naarBaas(sl, k, r, binnen);
            }
            case BAAS -> {
                meedoen(k, r, binnen);
                GrotBaas b = baas(sl, k, r);
                // The 100-tick wait after the last spawn keeps a just-spawned boss that cannot be
                // found yet from being doubled. baasGespawnd starts at -1, so the first attempt is
                // not delayed. The boss scales to the non-spectators inside, at least 1.
                if (b == null && klaar(sl, k.baas().pos()) && nu - r.baasGespawnd > 100) {
                    spawnBaas(sl, k, r, Math.max(1, binnen.size()));
                    b = baas(sl, k, r);
                }
                if (b != null) intro(sl, k, r, b);
            }
            case KLAAR -> {
                // Alleen resetten als er niemand achter de poort staat.
                if (nu - r.klaarOp >= RESET_NA && !iemandAchter(sl, k)) {
                    reset(sl, k, r, "vadsrijk.grotkerker.reset");
                }
            }
        }
        // These run after the switch, so a state change made this pass (start, naarBaas, reset)
        // already shows in gate, sluis and board.
        poort(sl, k, r, nu);
        sluis(sl, k, r, nu);
        bord(sl, k, r, nu);
    }

    /** Start de run: de plankaart vol, timer op nul. */
    static void start(ServerLevel sl, KerkerData.Kerker k, Run r, List<ServerPlayer> binnen) {
        r.staat = Staat.BEZIG;
        // The nonce packs the 20-bit session prefix above a per-run counter in the low 20 bits.
        // For example, sessie 5 with teller reaching 3 gives (5 << 20) + 3 = 5242883. Because
        // teller is pre-incremented, a started run's nonce is at least 1, while reset sets it back
        // to 0.
        r.nonce = (sessie << 20) + ++teller;
        // De groepsgrootte van de dungeon-instantie; zonder groep telt wie er nu binnen is.
        nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.Instantie gi
                = nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.instantie(k.id());
        // Group size comes from the dungeon instance when it has members; otherwise it is the
        // players passed in, at least 1, so a start with an empty list counts as solo.
        r.spelers = gi != null && !gi.leden.isEmpty() ? nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.groepsGrootte(k.id()) : Math.max(1, binnen.size());
        r.start = sl.getGameTime();
        r.klaarOp = -1;
        r.plan.clear();
        r.levend.clear();
        r.gespawnd.clear();
        r.verslagen.clear();
        r.kamerGemeld.clear();
        r.deelnemers.clear();
        r.introGehad.clear();
        r.baas = null;
        r.baasGespawnd = -1;
        r.hulpTeller = 0;
        // De plankaart: per extra speler een pakmob meer per kamer (met een cap),
        // de elite in de laatste kamer.
        int extra = r.spelers - 1;
        if (k.groot()) {
            // Grote grot: een pak per kamer (behalve de laatste), de elite achterin.
            int den = k.kamers().size() - 1;
            for (int kamer = 0; kamer < den; kamer++) {
                // Rooms past the end of PAK_GROOT reuse its last entry, so room index 5 still gets
                // 4.
                int basis = PAK_GROOT[Math.min(kamer, PAK_GROOT.length - 1)];
                // Each extra player adds one pack mob per room, capped at three: basis 4 gives 5
                // with two players and 7 with six or more.
                int n = Math.min(basis + 3, basis + extra);
                for (int i = 0; i < n; i++) {
                    // Slot names "k<room+1>_<i>" and "elite" are the plan keys, the suffix of the
                    // Dubbel key and what verslagen strikes off, so all three must stay in step.
                    String slot = "k" + (kamer + 1) + "_" + i;
                    r.plan.put(slot, new Plan(slot, kamer, false));
                }
            }
            r.plan.put("elite", new Plan("elite", den, true));
        } else {
            // Small grot: the first room has 3 mobs solo and at most 6, the second 4 and at most
            // 7; the elite also sits in the second room (index 1).
            int n1 = Math.min(6, 3 + extra);
            int n2 = Math.min(7, 4 + extra);
            for (int i = 0; i < n1; i++) r.plan.put("k1_" + i, new Plan("k1_" + i, 0, false));
            for (int i = 0; i < n2; i++) r.plan.put("k2_" + i, new Plan("k2_" + i, 1, false));
            r.plan.put("elite", new Plan("elite", 1, true));
        }
        // Voorhof-sluis: dicht bij de start, open bij grotten zonder sluis.
        // De tussenkist is per run opnieuw.
        r.sluisOpen = k.sluis().isEmpty();
        r.tussenGegeven = false;
        r.hendelsGemeld = 0;
        hendelsTerug(sl, k); // elke run begint met de hendels uit
        for (ServerPlayer p : binnen) {
            r.deelnemers.add(p.getUUID());
            p.sendSystemMessage(Component.translatable(k.groot()
                    ? "vadsrijk.grotkerker.start.groot" : "vadsrijk.grotkerker.start")
                    .withStyle(ChatFormatting.GOLD));
            if (r.spelers > 1) {
                p.sendSystemMessage(Component.translatable(
                        "vadsrijk.grotkerker.start.groep", r.spelers).withStyle(ChatFormatting.GRAY));
            }
            p.level().playSound(null, p.blockPosition(),
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1f, 0.6f);
        }
        // Spawning right away fills the loaded rooms at start instead of one pass later.
        spawnOntbrekend(sl, k, r, sl.getGameTime());
    }

    /** Wie de grot na de start instapt doet mee (en krijgt eenmalig een melding). */
    static void meedoen(KerkerData.Kerker k, Run r, List<ServerPlayer> binnen) {
        for (ServerPlayer p : binnen) {
            if (r.deelnemers.add(p.getUUID())) {
                p.sendSystemMessage(Component.translatable("vadsrijk.grotkerker.meedoen",
                        Component.translatable("vadsrijk.grotkerker.grot." + k.id()))
                        .withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Dubbel-merk voor één grotmob. */
    static String sleutel(KerkerData.Kerker k, String slot) {
        return "grotkerker:" + k.id() + ":" + slot;
    }

    /** Run-tag: koppelt een mob aan één run (via de nonce). */
    static String runTag(KerkerData.Kerker k, long nonce) {
        return "guhs_gk_" + k.id() + "_" + nonce;
    }

    static boolean alleGedaan(Run r) {
        // Also true for an empty plan.
        for (String s : r.plan.keySet()) if (!r.verslagen.contains(s)) return false;
        return true;
    }

    /** Hoeveel slots er nog niet verslagen zijn. */
    static int over(Run r) {
        int n = 0;
        for (String s : r.plan.keySet()) if (!r.verslagen.contains(s)) n++;
        return n;
    }

    /** Spawn alle ontbrekende mobs waarvan de kamer klaar is. */
    static void spawnOntbrekend(ServerLevel sl, KerkerData.Kerker k, Run r, long nu) {
        GrotBazen.Pak pak = GrotBazen.PAKKEN.get(k.id());
        if (pak == null) return;
        // Index over het plan, zodat de twee pak-typen afwisselen.
        int i = 0;
        for (Plan p : r.plan.values()) {
            // i counts every plan entry, struck off or not, so a slot keeps the same even/odd
            // position, and thus the same pack type, when it respawns. The plan is a
            // LinkedHashMap, so the order is insertion order.
            i++;
            if (r.verslagen.contains(p.slot())) continue;
            KerkerData.Kamer kamer = k.kamers().get(Math.min(p.kamer(), k.kamers().size() - 1));
            if (!klaar(sl, kamer.pos())) continue; // nog niet ingeladen
            UUID u = r.levend.get(p.slot());
            // A known UUID with no entity behind it means the mob is unloaded or gone. Within 100
            // ticks of its spawn it is left alone, so a mob that cannot be looked up yet is not
            // spawned twice; a missing spawn time counts as 0, i.e. long ago.
            if (u != null) {
                Entity e = sl.getEntity(u);
                if (e != null) continue; // leeft nog
                if (nu - r.gespawnd.getOrDefault(p.slot(), 0L) < 100) continue; // net gespawnd
            }
            // Before spawning, a mob already marked for this slot (for instance one loaded back
            // with its chunk) is adopted instead of doubled.
            Entity bestaand = Dubbel.zoek(sl, sleutel(k, p.slot()));
            if (bestaand != null) {
                r.levend.put(p.slot(), bestaand.getUUID());
                continue;
            }
            EntityType<? extends VadsrijkMob> type = (p.elite() ? pak.elite()
                    : i % 2 == 0 ? pak.b() : pak.a()).get();
            // Pack level is uniform in minLv..maxLv; for example, 10..12 draws nextInt(3). The
            // max(1, ...) keeps nextInt valid when maxLv is below minLv.
            int lv = p.elite() ? k.eliteLv() : k.minLv() + sl.getRandom().nextInt(Math.max(1, k.maxLv() - k.minLv() + 1));
            Set<Affix> af = EnumSet.noneOf(Affix.class);
            if (p.elite()) {
                // Een grotelite krijgt willekeurige affixen, meer bij een grotere groep.
                Affix[] alle = Affix.values();
                // Affix count is min(3, spelers) - 1: none solo, one for two players, two from
                // three players on. Draws may repeat, and the EnumSet then holds fewer.
                for (int a = 1; a < Math.min(3, r.spelers); a++) af.add(alle[sl.getRandom().nextInt(alle.length)]);
            }
            VadsrijkMob m = maak(sl, k, r, type, kamer, p.slot(), lv, p.elite(), af,
                    p.elite() ? "grot:" + k.id() + "#elite" : "grot:" + k.id() + "#pak");
            if (m != null) {
                // Zone 2+ pakken iets steviger.
                if (k.zone() >= 2) m.zetLevenExtra(LEVEN_PAK);
                // Only a successful spawn is recorded; when maak returns null (no free place or no
                // entity), the slot is tried again next pass.
                r.levend.put(p.slot(), m.getUUID());
                r.gespawnd.put(p.slot(), nu);
            }
        }
    }

    /** Maakt een grotmob op een vrije plek in de kamer. */
    @Nullable
    static VadsrijkMob maak(ServerLevel sl, KerkerData.Kerker k, Run r, EntityType<? extends VadsrijkMob> type,
                            KerkerData.Kamer kamer, String slot, int lv, boolean elite,
                            Set<Affix> af, String spawner) {
        BlockPos plek = vrijePlek(sl, kamer, kamer.r());
        if (plek == null) return null;
        VadsrijkMob m = type.create(sl, EntitySpawnReason.SPAWNER);
        if (m == null) return null;
        m.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, sl.getRandom().nextFloat() * 360F, 0);
        m.stelIn(lv, null, elite, af);
        m.spawner = spawner;
        // Both tags must be on the mob before addFreshEntity, because binnenkomst cancels the join
        // of any TAG entity without a run tag matching the current nonce.
        m.addTag(TAG);
        m.addTag(runTag(k, r.nonce));
        Dubbel.merk(m, sleutel(k, slot));
        sl.addFreshEntity(m);
        return m;
    }

    /**
     * Een vrije, staanbare plek in de kamer: op de vaste plekken als die er
     * zijn, anders willekeurig binnen de straal. Een plek is vrij als er vaste
     * grond onder ligt en de drie blokken vanaf de voeten leeg zijn.
     */
    @Nullable
    static BlockPos vrijePlek(ServerLevel sl, KerkerData.Kamer kamer, int r) {
        RandomSource rnd = sl.getRandom();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        if (kamer.aantalPlekken() > 0) {
            // Vaste plekken: vanaf een willekeurige start in stappen van 7 door de lijst.
            int n = kamer.aantalPlekken();
            // Fixed places are walked from a random start in steps of 7, at most 24 of them. With
            // 10 places and start 3, the order is 3, 0, 7, 4, 1, 8, 5, 2, 9, 6.
            int start = rnd.nextInt(n);
            for (int i = 0; i < Math.min(n, 24); i++) {
                BlockPos b = kamer.plek((start + i * 7) % n);
                if (staanbaar(sl, b, m)) return b;
            }
            return null;
        }
        // Geen vaste plekken: willekeurige punten in de straal proberen.
        for (int poging = 0; poging < 24; poging++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre; the radius is at least 1.
            double d = Math.sqrt(rnd.nextDouble()) * Math.max(1, r);
            int x = kamer.x() + (int) Math.round(Math.cos(a) * d);
            int z = kamer.z() + (int) Math.round(Math.sin(a) * d);
            int y = kamer.y() + 3;
            // The floor search runs from 3 above the room centre to 3 below. The block under the
            // feet must be solid, dry and not a barrier, so mobs never stand on gate or sluis
            // barriers.
            while (y >= kamer.y() - 3) { // van boven naar beneden een vloer zoeken
                m.set(x, y - 1, z);
                if (!sl.getBlockState(m).getCollisionShape(sl, m).isEmpty() && sl.getFluidState(m).isEmpty()
                        && !sl.getBlockState(m).is(net.minecraft.world.level.block.Blocks.BARRIER)) break;
                y--;
            }
            if (y < kamer.y() - 3) continue; // geen vloer binnen bereik
            m.set(x, y, z);
            // The feet block must be free of collision and fluid, the two above it only of
            // collision, giving three blocks of headroom.
            boolean v1 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty() && sl.getFluidState(m).isEmpty();
            m.set(x, y + 1, z);
            boolean v2 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty();
            m.set(x, y + 2, z);
            boolean v3 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty();
            if (v1 && v2 && v3) return new BlockPos(x, y, z);
        }
        return null;
    }

    static boolean staanbaar(ServerLevel sl, BlockPos b, BlockPos.MutableBlockPos m) {
        m.set(b.getX(), b.getY() - 1, b.getZ());
        if (sl.getBlockState(m).getCollisionShape(sl, m).isEmpty() || !sl.getFluidState(m).isEmpty()
                || sl.getBlockState(m).is(net.minecraft.world.level.block.Blocks.BARRIER)) return false;
        for (int d = 0; d < 3; d++) { // drie blokken ruimte
            m.set(b.getX(), b.getY() + d, b.getZ());
            // Same rule as the random search: solid, dry, non-barrier floor and three
            // collision-free blocks, with fluid checked only at the feet.
            if (!sl.getBlockState(m).getCollisionShape(sl, m).isEmpty() || d == 0 && !sl.getFluidState(m).isEmpty()) return false;
        }
        return true;
    }

    // --- De leiband --------------------------------------------------------

    /**
     * Mobs die buiten de grot zijn geraakt of in een muur vastzitten, gaan terug
     * naar een plek in hun kamer en zetten de jacht in op de dichtstbijzijnde
     * speler van de run.
     */
    static void leiband(ServerLevel sl, KerkerData.Kerker k, Run r) {
        List<ServerPlayer> leden = null;
        for (var e : r.levend.entrySet()) {
            Plan p = r.plan.get(e.getKey());
            Entity m = sl.getEntity(e.getValue());
            if (p == null || !(m instanceof VadsrijkMob mob) || mob.isRemoved() || mob.geplofd()) continue;
            // isInWall counts too, so a mob stuck in a wall inside the grot is also moved.
            boolean buiten = !k.bevat(m.getX(), m.getY(), m.getZ())
                    || m.isInWall();
            if (!buiten) continue;
            KerkerData.Kamer kamer = k.kamers().get(Math.min(p.kamer(), k.kamers().size() - 1));
            BlockPos b = terugPlek(sl, k, kamer, mob);
            if (b == null) continue; // geen plek: straks opnieuw proberen
            m.teleportTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
            m.resetFallDistance();
            mob.getNavigation().stop();
            // The run's players are looked up once per pass, and only when a mob actually has to
            // be moved.
            if (leden == null) leden = leden(sl, k, r);
            achterDichtste(mob, leden);
        }
    }

    /**
     * Een staanbare plek uit de vaste plekken van de kamer, binnen de grot, bij
     * voorkeur waar nog geen andere grotmob staat; zijn ze allemaal bezet, dan
     * een bezette. Zonder vaste plekken een willekeurige vrije plek.
     */
    @Nullable
    static BlockPos terugPlek(ServerLevel sl, KerkerData.Kerker k, KerkerData.Kamer kamer, @Nullable Entity zelf) {
        int n = kamer.aantalPlekken();
        if (n == 0) return vrijePlek(sl, kamer, kamer.r());
        // Omhullende van alle plekken, met wat marge, om de andere mobs te vinden.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            BlockPos b = kamer.plek(i);
            x0 = Math.min(x0, b.getX()); y0 = Math.min(y0, b.getY()); z0 = Math.min(z0, b.getZ());
            x1 = Math.max(x1, b.getX()); y1 = Math.max(y1, b.getY()); z1 = Math.max(z1, b.getZ());
        }
        // The box spans all fixed places, with 2 blocks of margin below and 3 past the max corner
        // (4 upward), so mobs standing on the outer places are found.
        List<VadsrijkMob> anderen = sl.getEntitiesOfClass(VadsrijkMob.class,
                new net.minecraft.world.phys.AABB(x0 - 2, y0 - 2, z0 - 2, x1 + 3, y1 + 4, z1 + 3),
                o -> o != zelf && o.entityTags().contains(TAG) && !o.isRemoved() && !o.geplofd());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        List<BlockPos> vrij = new ArrayList<>();
        List<BlockPos> druk = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            BlockPos b = kamer.plek(i);
            if (!staanbaar(sl, b, m) || !k.bevat(b.getX() + 0.5, b.getY(), b.getZ() + 0.5)) continue;
            // A place counts as taken when another grot mob is within 1.5 blocks (2.25 squared).
            boolean bezet = false;
            for (VadsrijkMob o : anderen) {
                // Bezet: er staat al een mob binnen 1,5 blok.
                if (o.distanceToSqr(b.getX() + 0.5, b.getY(), b.getZ() + 0.5) < 2.25) { bezet = true; break; }
            }
            (bezet ? druk : vrij).add(b);
        }
        // Free places win; if all are taken, a taken one is used; null only when no place is
        // standable inside the grot.
        List<BlockPos> uit = vrij.isEmpty() ? druk : vrij;
        return uit.isEmpty() ? null : uit.get(sl.getRandom().nextInt(uit.size()));
    }

    /** De spelers van de run: groepsleden en deelnemers. */
    static List<ServerPlayer> leden(ServerLevel sl, KerkerData.Kerker k, Run r) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players())
            if (!p.isSpectator() && (nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.lid(p, k.id())
                    || r.deelnemers.contains(p.getUUID()))) l.add(p);
        return l;
    }

    /** Zet de mob achter de dichtstbijzijnde levende, niet-creative speler aan (binnen 64 blokken). */
    static void achterDichtste(VadsrijkMob mob, List<ServerPlayer> leden) {
        ServerPlayer best = null;
        // The range is 64 blocks, compared squared (4096). Creative and dead players are skipped;
        // spectators are already left out by leden().
        double d = 64.0 * 64.0;
        for (ServerPlayer p : leden)
            if (mob.distanceToSqr(p) < d && !p.isCreative() && p.isAlive()) {
                d = mob.distanceToSqr(p);
                best = p;
            }
        if (best != null) {
            mob.setTarget(best);
            mob.getNavigation().moveTo(best, 1.0);
        }
    }

    /** De nog levende, niet verslagen mobs van de run. */
    static List<VadsrijkMob> resterend(ServerLevel sl, Run r) {
        List<VadsrijkMob> l = new ArrayList<>();
        for (Plan p : r.plan.values()) {
            if (r.verslagen.contains(p.slot())) continue;
            UUID u = r.levend.get(p.slot());
            if (u == null) continue;
            if (sl.getEntity(u) instanceof VadsrijkMob m && !m.isRemoved() && !m.geplofd()) l.add(m);
        }
        return l;
    }

    /** De laatste {@link #GLOED_VANAF} mobs gaan gloeien voor de spelers van de run. */
    static void laatsteGloed(ServerLevel sl, KerkerData.Kerker k, Run r) {
        int over = over(r);
        // The set is rebuilt every pass, and glowing starts only when 1 to GLOED_VANAF slots
        // remain. over() also counts slots not spawned yet, so fewer mobs than that may glow.
        r.gloeit.clear();
        if (over <= 0 || over > GLOED_VANAF) return;
        List<ServerPlayer> leden = leden(sl, k, r);
        for (VadsrijkMob m : resterend(sl, r)) {
            r.gloeit.add(m.getUUID());
            for (ServerPlayer p : leden) m.gloeiVoor(p, true);
        }
    }

    /** Volgregel naar de dichtstbijzijnde van de laatste mobs van een lopende run. */
    @Nullable
    static NpcPayloads.VolgRegel volgRegel(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl)) return null;
        // RUNS keeps the order of first use, so a player in several running grotten gets the line
        // for the first one.
        for (Run r : RUNS.values()) {
            if (r.staat != Staat.BEZIG) continue;
            KerkerData.Kerker k = Kerkers.van(r.id);
            if (k == null) continue;
            if (!(nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.lid(p, k.id()) || r.deelnemers.contains(p.getUUID()))) continue;
            int over = over(r);
            if (over <= 0 || over > GLOED_VANAF) continue;
            VadsrijkMob dichtst = null;
            double d = Double.MAX_VALUE;
            for (VadsrijkMob m : resterend(sl, r)) {
                double x = m.distanceToSqr(p);
                if (x < d) { d = x; dichtst = m; }
            }
            if (dichtst == null) continue;
            return new NpcPayloads.VolgRegel("grotkerker", false, Component.translatable("vadsrijk.grotkerker.grot." + k.id()),
                    Component.translatable("vadsrijk.grotkerker.volg.over", over),
                    Component.translatable("vadsrijk.grotkerker.volg.waar"), Optional.empty(),
                    Optional.of(dichtst.blockPosition()));
        }
        return null;
    }

    // --- Leegmelding + tussenkist ------------------------------------------

    static void meldKamers(ServerLevel sl, KerkerData.Kerker k, Run r) {
        for (int i = 0; i < k.kamers().size(); i++) {
            if (r.kamerGemeld.contains(i)) continue;
            boolean leeg = true;
            boolean iets = false;
            for (Plan p : r.plan.values()) {
                if (p.kamer() != i) continue;
                iets = true;
                leeg &= r.verslagen.contains(p.slot());
            }
            // A room counts once every plan slot in it is struck off; kamerGemeld.size() then
            // gives how many rooms are done, e.g. room 2, 2 of 4.
            if (!iets || !leeg) continue; // kamers zonder mobs worden niet gemeld
            // Marked before the chest and messages, so each room is reported once. The middle
            // chest follows room index 1, and only in a large grot.
            r.kamerGemeld.add(i);
            // Na de tweede kamer van een grote grot: de tussenkist.
            if (i == 1 && k.groot() && !r.tussenGegeven) tussenKist(sl, k, r);
            for (ServerPlayer p : inGrot(sl, k)) {
                p.sendSystemMessage(Component.translatable("vadsrijk.grotkerker.kamer",
                        i + 1, r.kamerGemeld.size(), k.kamers().size()).withStyle(ChatFormatting.GREEN));
                p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
            }
        }
    }

    /** De tussenkist in een grote grot: per deelnemer in de grot een eigen kist rond de kistplek. */
    static void tussenKist(ServerLevel sl, KerkerData.Kerker k, Run r) {
        // Set first, so a grot without a chest spot is not retried every pass.
        r.tussenGegeven = true;
        if (k.kist() == null) return; // geen plek → geen kist
        int n = 0;
        for (ServerPlayer p : inGrot(sl, k)) {
            // Only participants standing in the grot right now get a chest.
            if (!r.deelnemers.contains(p.getUUID())) continue;
            // Spreiding: de eerste op de plek zelf, de rest in een kring van 2,2.
            double a = n * 2.1;
            // Chests go at angle n·2.1 radians and radius 2.2 around the spot; the second lands
            // about (-1.11, +1.90) from the centre.
            double d = n == 0 ? 0 : 2.2;
            n++;
            BlockPos plek = BlockPos.containing(k.kist().getX() + 0.5 + Math.cos(a) * d,
                    k.kist().getY(), k.kist().getZ() + 0.5 + Math.sin(a) * d);
            nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist.plaats(sl, p, plek,
                    KerkerLoot.tussenKist(k.id(), k.maxLv(), p));
            p.sendSystemMessage(Component.translatable("vadsrijk.grotkerker.tussenkist").withStyle(ChatFormatting.GOLD));
        }
    }

    // --- De baas -----------------------------------------------------------

    static void naarBaas(ServerLevel sl, KerkerData.Kerker k, Run r, List<ServerPlayer> binnen) {
        r.staat = Staat.BAAS;
        // Opening the sluis here lets sluis() take its barriers down in the same pass.
        r.sluisOpen = true;
        for (ServerPlayer p : binnen) {
            p.sendSystemMessage(Component.translatable("vadsrijk.grotkerker.poort.open")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            p.level().playSound(null, p.blockPosition(), SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0f, 0.7f);
            p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 0.9f);
        }
        // If the boss room is not ready, the BAAS branch of tick spawns the boss later.
        if (klaar(sl, k.baas().pos())) spawnBaas(sl, k, r, Math.max(1, binnen.size()));
    }

    /** De levende grotbaas van deze run, of null. */
    @Nullable
    static GrotBaas baas(ServerLevel sl, KerkerData.Kerker k, Run r) {
        if (r.baas != null && sl.getEntity(r.baas) instanceof GrotBaas b && !b.isRemoved() && !b.geplofd()) return b;
        // A boss found by its Dubbel mark, e.g. after reloading, becomes the run's boss instead of
        // being spawned again.
        if (Dubbel.zoek(sl, sleutel(k, "baas")) instanceof GrotBaas b && !b.geplofd()) {
            r.baas = b.getUUID();
            return b;
        }
        return null;
    }

    @Nullable
    static GrotBaas spawnBaas(ServerLevel sl, KerkerData.Kerker k, Run r, int spelers) {
        DeferredHolder<EntityType<?>, EntityType<GrotBaas>> t = GrotBazen.TYPES.get(k.id());
        if (t == null) return null;
        GrotBaas b = t.get().create(sl, EntitySpawnReason.SPAWNER);
        if (b == null) return null;
        KerkerData.Kamer kamer = k.baas();
        b.snapTo(kamer.x() + 0.5, kamer.y(), kamer.z() + 0.5, sl.getRandom().nextFloat() * 360F, 0);
        b.stelIn(k.baasLv(), null, false, EnumSet.noneOf(Affix.class));
        // baasSpelers and vasteSpelers get the same value, at least 1.
        b.vasteSpelers = r.baasSpelers = Math.max(1, spelers);
        b.schaal(b.vasteSpelers);
        b.spawner = "grot:" + k.id() + "#baas";
        // As with pack mobs, the tags go on before addFreshEntity, or binnenkomst would refuse the
        // boss.
        b.addTag(TAG);
        b.addTag(runTag(k, r.nonce));
        Dubbel.merk(b, sleutel(k, "baas"));
        sl.addFreshEntity(b);
        r.baas = b.getUUID();
        r.baasGespawnd = sl.getGameTime();
        r.introGehad.clear(); // na een nieuwe spawn krijgt iedereen de intro opnieuw
        return b;
    }

    /** De intro: wie de baaskamer instapt krijgt eenmaal per spawn de intro
     * (met de eerste-keer-variant als hij deze baas nog nooit zag). */
    static void intro(ServerLevel sl, KerkerData.Kerker k, Run r, GrotBaas b) {
        for (ServerPlayer p : inGrot(sl, k)) {
            if (!k.baas().binnen(p.getX(), p.getY(), p.getZ(), 0)) continue;
            // Once per player per spawn. gezien.add returns true only the first time this player
            // meets this boss, which selects the first-time variant.
            if (r.introGehad.add(p.getUUID())) b.intro(p, Spelers.data(p).gezien.add("baas:grot_" + k.id()));
        }
    }

    /** Bijroep: de baas roept twee hulpmobs op. */
    static void hulp(ServerLevel sl, GrotBaas b) {
        KerkerData.Kerker k = Kerkers.van(b.grot());
        GrotBazen.Def d = b.def();
        if (k == null || d == null) return;
        Run r = run(k.id());
        for (int i = 0; i < 2; i++) {
            // Helper slots hulp0, hulp1, … are not in the plan, so they never hold up alleGedaan
            // and are not tracked in levend; reset removes them through the TAG sweep of the grot
            // box.
            String slot = "hulp" + (r.hulpTeller++);
            maak(sl, k, r, d.hulp().get(), k.baas(), slot, k.maxLv(), false, EnumSet.noneOf(Affix.class), "grot:" + k.id() + "#hulp");
        }
        for (ServerPlayer p : inGrot(sl, k)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.grotkerker.bijroep",
                    Component.translatable(b.titelKey())).withStyle(ChatFormatting.RED));
        }
    }

    // --- Einde: clears, titel, reset ---------------------------------------

    static void baasVerslagen(ServerLevel sl, GrotBaas b, Set<ServerPlayer> helpers, Set<UUID> kist) {
        KerkerData.Kerker k = Kerkers.van(b.grot());
        if (k == null) return;
        Run r = run(k.id());
        r.staat = Staat.KLAAR;
        r.klaarOp = sl.getGameTime();
        r.baas = null;
        // Helpers plus iedereen die aan het gevecht heeft bijgedragen.
        Set<ServerPlayer> iedereen = new HashSet<>(helpers);
        // A contributor counts only when the UUID resolves to a player in this level. The HashSet
        // keeps each player once, so nobody gets two clears.
        for (UUID id : b.bijdragen().spelers()) {
            if (sl.getEntity(id) instanceof ServerPlayer p) iedereen.add(p);
        }
        for (ServerPlayer p : iedereen) {
            // Clears are stored per grot under "<id>.clears", and the new total is shown in the
            // title.
            int n = clears(p, k.id()) + 1;
            Spelers.data(p).extra("grotkerker").putInt(k.id() + ".clears", n);
            Component naam = Component.translatable(b.titelKey());
            p.sendSystemMessage(Component.translatable(kist.contains(p.getUUID())
                    ? "vadsrijk.grotkerker.verslagen" : "vadsrijk.grotkerker.verslagen.geen", naam)
                    .withStyle(ChatFormatting.GOLD));
            nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes.titel(p,
                    Component.translatable("vadsrijk.grotkerker.titel.klaar").withStyle(ChatFormatting.GOLD),
                    Component.translatable("vadsrijk.grotkerker.titel.klaar.onder", n), 70, 0xFFD24A);
        }
        nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.klaar(sl, k.id(), iedereen);
    }

    /** Ticks als m:ss. */
    static String tijd(long ticks) {
        // 20 ticks per second, with negative input shown as 0:00: 12000 gives "10:00" and 1200
        // gives "1:00".
        long s = Math.max(0L, ticks / 20);
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** Wist de run: mobs, baas en baaskisten weg, poort en sluis open, hendels uit. */
    public static void reset(ServerLevel sl, KerkerData.Kerker k, Run r, @Nullable String melding) {
        // Mobs are removed in three steps: tracked slots, the boss, then every TAG mob in the grot
        // box, which also catches helpers and strays.
        for (UUID u : r.levend.values()) {
            Entity e = sl.getEntity(u);
            if (e != null) e.discard();
        }
        if (r.baas != null && sl.getEntity(r.baas) != null) sl.getEntity(r.baas).discard();
        // The box runs to max + 1 because the grot bounds are inclusive block coordinates.
        AABB doos = new AABB(k.minX(), k.minY(), k.minZ(), k.maxX() + 1, k.maxY() + 1, k.maxZ() + 1);
        for (VadsrijkMob m : sl.getEntitiesOfClass(VadsrijkMob.class, doos,
                o -> o.entityTags().contains(TAG))) {
            m.discard();
        }
        // Baaskisten in de grot weghalen (alleen in geladen chunks).
        for (int cx = k.minX() >> 4; cx <= k.maxX() >> 4; cx++) {
            for (int cz = k.minZ() >> 4; cz <= k.maxZ() >> 4; cz++) {
                // getChunkNow returns null for unloaded chunks, so chests there are left in place.
                LevelChunk ch = sl.getChunkSource().getChunkNow(cx, cz);
                if (ch == null) continue;
                // The keys are copied because removing the block changes the chunk's block-entity
                // map during the loop.
                for (BlockPos bp : new ArrayList<>(ch.getBlockEntities().keySet())) {
                    if (doos.contains(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5)
                            && ch.getBlockEntity(bp) instanceof BaasKist.Inhoud) {
                        sl.removeBlock(bp, false);
                    }
                }
            }
        }
        if (r.dicht) open(sl, r);
        if (r.bord != null) {
            r.bord.discard();
            r.bord = null;
        }
        haalWeg(sl, r.sluisGezet);
        r.sluisDicht = false;
        r.sluisOpen = true;
        r.tussenGegeven = false;
        r.hendelsGemeld = 0;
        if (r.sluisBord != null) {
            r.sluisBord.discard();
            r.sluisBord = null;
        }
        hendelsTerug(sl, k);
        r.staat = Staat.SLAAPT;
        // Nonce 0 together with SLAAPT makes binnenkomst refuse any mob of the old run that loads
        // later; start clears the maps that are not cleared here.
        r.nonce = 0;
        r.plan.clear();
        r.levend.clear();
        r.verslagen.clear();
        r.baas = null;
        r.klaarOp = -1;
        r.leegSinds = -1;
        DungeonRij.runGereset(k.id());
        if (melding != null) {
            for (ServerPlayer p : inGrot(sl, k)) {
                p.sendSystemMessage(Component.translatable(melding).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /** Een grotmob (geen baas) van de lopende run is verslagen: slot afstrepen. */
    static void verslagen(Haken.Verslagen v) {
        VadsrijkMob m = v.mob();
        if (!m.entityTags().contains(TAG) || m instanceof GrotBaas) return;
        String s = Dubbel.sleutel(m);
        if (s == null || !s.startsWith("grotkerker:")) return;
        // The key is "grotkerker:<id>:<slot>", so d[1] is the grot id and d[2] the slot.
        String[] d = s.split(":");
        if (d.length < 3) return;
        Run r = RUNS.get(d[1]);
        KerkerData.Kerker k = Kerkers.van(d[1]);
        // Alleen mobs van de huidige run tellen.
        if (r == null || k == null || !m.entityTags().contains(runTag(k, r.nonce))) return;
        // Only reached for a mob carrying the current nonce, so a late death from an earlier run
        // cannot strike a slot.
        r.verslagen.add(d[2]);
        r.levend.remove(d[2]);
        if (d[2].equals("elite") && m.level() instanceof ServerLevel sl) {
            for (ServerPlayer p : inGrot(sl, k)) {
                p.sendSystemMessage(Component.translatable("vadsrijk.grotkerker.elite")
                        .withStyle(ChatFormatting.GREEN));
            }
        }
    }

    /** Grotmobs die niet bij een lopende run horen (bv. uit een oude sessie) mogen de wereld niet in. */
    static void binnenkomst(EntityJoinLevelEvent ev) {
        Entity e = ev.getEntity();
        if (!(ev.getLevel() instanceof ServerLevel) || !e.entityTags().contains(TAG)) return;
        for (String t : e.entityTags()) {
            if (!t.startsWith("guhs_gk_")) continue;
            String rest = t.substring("guhs_gk_".length());
            // The last underscore is used so that a grot id that itself contains underscores still
            // parses; the nonce part holds only digits.
            int i = rest.lastIndexOf('_');
            if (i > 0) {
                Run r = RUNS.get(rest.substring(0, i));
                long n;
                try {
                    n = Long.parseLong(rest.substring(i + 1));
                } catch (NumberFormatException x) {
                    n = -1;
                }
                // Only the first guhs_gk_ tag decides. The entity may join only when its grot has
                // a run that is not SLAAPT and whose nonce equals the number after the last
                // underscore. A non-numeric suffix becomes -1, which no started run's nonce can
                // equal.
                if (r == null || r.staat == Staat.SLAAPT || r.nonce != n) ev.setCanceled(true);
                return;
            }
            break;
        }
        // Reached when a TAG entity has no run tag, or one with nothing before the underscore;
        // such an entity is always refused.
        ev.setCanceled(true);
    }

    /** Staat er een speler achter de poort? */
    static boolean iemandAchter(ServerLevel sl, KerkerData.Kerker k) {
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && k.achter(p.getX(), p.getY(), p.getZ())) return true;
        }
        return false;
    }

    static boolean iemandInPoort(ServerLevel sl, KerkerData.Kerker k) {
        for (ServerPlayer p : sl.players()) {
            for (int[] c : k.poort()) {
                double dx = p.getX() - (c[0] + 0.5), dz = p.getZ() - (c[2] + 0.5);
                // Any player within 2.2 blocks horizontally of a column, from 2 below its bottom
                // to 1 above its top, counts, spectators included.
                if (dx * dx + dz * dz <= 2.2 * 2.2 && p.getY() > c[1] - 2 && p.getY() < c[3] + 1) return true;
            }
        }
        return false;
    }

    /**
     * De poort: dicht (barrières) zolang de run bezig is en niemand erachter of
     * erin staat, anders open. Een dichte poort toont deeltjes, en wie ertegenaan
     * loopt krijgt af en toe een melding in de actionbar.
     */
    static void poort(ServerLevel sl, KerkerData.Kerker k, Run r, long nu) {
        if (k.poort().isEmpty()) return; // geen poort
        boolean wil = r.staat == Staat.BEZIG;
        // The gate shuts only while BEZIG, with the board chunk loaded and nobody behind or in it,
        // so no one is shut in; otherwise it tries again next pass.
        if (wil && !r.dicht && sl.isLoaded(k.bord()) && !iemandAchter(sl, k) && !iemandInPoort(sl, k)) sluit(sl, k, r);
        else if (!wil && r.dicht) open(sl, r);
        if (r.dicht) {
            net.minecraft.core.particles.DustParticleOptions roze =
                    new net.minecraft.core.particles.DustParticleOptions(0xFF7FC8, 1.2f);
            for (int i = 0; i < 4; i++) {
                int[] c = k.poort().get(sl.getRandom().nextInt(k.poort().size()));
                // Columns are {x, bottom, z, top}, with top exclusive; particles spread over that
                // height, at least 1 block.
                double y = c[1] + sl.getRandom().nextDouble() * Math.max(1, c[3] - c[1]);
                sl.sendParticles(roze, c[0] + sl.getRandom().nextDouble(), y,
                        c[2] + sl.getRandom().nextDouble(), 1, 0.1, 0.1, 0.1, 0);
            }
            for (ServerPlayer p : sl.players()) {
                for (int[] c : k.poort()) {
                    double dx = p.getX() - (c[0] + 0.5), dz = p.getZ() - (c[2] + 0.5);
                    if (dx * dx + dz * dz <= 1.6 * 1.6 && Math.abs(p.getY() - c[1]) < 3) {
                        // The bump notice goes out at most once per 60 ticks per player, and the
                        // -1000 default lets the first one through. botsMelding is shared with the
                        // sluis.
                        if (nu - r.botsMelding.getOrDefault(p.getUUID(), -1000L) > 60) {
                            r.botsMelding.put(p.getUUID(), nu);
                            p.sendOverlayMessage(Component.translatable("vadsrijk.grotkerker.poort.botst")
                                    .withStyle(ChatFormatting.LIGHT_PURPLE));
                        }
                        // One notice per player per pass, even when near several columns.
                        break;
                    }
                }
            }
        }
    }

    static void sluit(ServerLevel sl, KerkerData.Kerker k, Run r) {
        r.poortGezet.clear();
        for (int[] c : k.poort()) {
            for (int y = c[1]; y < c[3]; y++) {
                BlockPos p = new BlockPos(c[0], y, c[2]);
                if (sl.getBlockState(p).isAir()) {
                    // Only air becomes a barrier, and only those positions are recorded, so open()
                    // never removes blocks that were there before. Flag 2 sends the change to
                    // clients.
                    sl.setBlock(p, net.minecraft.world.level.block.Blocks.BARRIER.defaultBlockState(), 2);
                    r.poortGezet.add(p);
                }
            }
        }
        r.dicht = true;
        sl.playSound(null, k.bord(), SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.7f);
    }

    static void open(ServerLevel sl, Run r) {
        // A position is cleared only while it still holds a barrier, so a block placed there since
        // is kept.
        for (BlockPos p : r.poortGezet) {
            if (sl.getBlockState(p).is(net.minecraft.world.level.block.Blocks.BARRIER)) sl.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
        }
        r.poortGezet.clear();
        r.dicht = false;
    }

    /**
     * Na een serverherstart: losse barrières in de poort (en in de sluis, als
     * die niet dicht hoort te staan) weer weghalen, tenzij de poort dicht is.
     */
    static void herstelPoort(ServerLevel sl, KerkerData.Kerker k, Run r) {
        if (r.dicht) return;
        // With no tracked list, every barrier in the gate columns goes, and in the sluis columns
        // too unless the sluis is shut.
        List<int[]> alle = new ArrayList<>(k.poort());
        if (!r.sluisDicht) alle.addAll(k.sluis());
        for (int[] c : alle) {
            for (int y = c[1]; y < c[3]; y++) {
                BlockPos p = new BlockPos(c[0], y, c[2]);
                if (sl.getBlockState(p).is(Blocks.BARRIER)) {
                    sl.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /** Basisaantal pakmobs per kamer in een grote grot. */
    static final int[] PAK_GROOT = {3, 4, 4, 4};

    /** Hoeveel van de (geladen) hendels aan staan. */
    static int hendelsAan(ServerLevel sl, KerkerData.Kerker k) {
        int n = 0;
        for (BlockPos h : k.hendels()) {
            // Levers in unloaded chunks count as off.
            if (!sl.isLoaded(h)) continue;
            BlockState st = sl.getBlockState(h);
            if (st.getBlock() instanceof net.minecraft.world.level.block.LeverBlock
                    && st.getValue(net.minecraft.world.level.block.LeverBlock.POWERED)) n++;
        }
        return n;
    }

    /** Zet de hendels uit. */
    static void hendelsTerug(ServerLevel sl, KerkerData.Kerker k) {
        for (BlockPos h : k.hendels()) {
            if (!sl.isLoaded(h)) continue;
            BlockState st = sl.getBlockState(h);
            if (st.getBlock() instanceof net.minecraft.world.level.block.LeverBlock
                    && st.getValue(net.minecraft.world.level.block.LeverBlock.POWERED)) {
                // Flag 3 also updates neighbours, so redstone fed by the lever turns off too.
                sl.setBlock(h, st.setValue(net.minecraft.world.level.block.LeverBlock.POWERED, false), 3);
            }
        }
    }

    /** Staat er een speler in (of vlak bij) de kolommen? */
    static boolean iemandIn(ServerLevel sl, List<int[]> kolommen) {
        for (ServerPlayer p : sl.players()) {
            for (int[] c : kolommen) {
                double dx = p.getX() - (c[0] + 0.5), dz = p.getZ() - (c[2] + 0.5);
                if (dx * dx + dz * dz <= 2.2 * 2.2 && p.getY() > c[1] - 2 && p.getY() < c[3] + 1) return true;
            }
        }
        return false;
    }

    /** Barrières over de kolommen (alleen waar lucht is), bijgehouden in {@code gezet}. */
    static void zetBarrieres(ServerLevel sl, List<int[]> kolommen, List<BlockPos> gezet) {
        gezet.clear();
        for (int[] c : kolommen) {
            for (int y = c[1]; y < c[3]; y++) {
                BlockPos p = new BlockPos(c[0], y, c[2]);
                if (sl.getBlockState(p).isAir()) {
                    sl.setBlock(p, net.minecraft.world.level.block.Blocks.BARRIER.defaultBlockState(), 2);
                    gezet.add(p);
                }
            }
        }
    }

    static void haalWeg(ServerLevel sl, List<BlockPos> gezet) {
        for (BlockPos p : gezet) {
            if (sl.getBlockState(p).is(net.minecraft.world.level.block.Blocks.BARRIER)) {
                sl.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
            }
        }
        gezet.clear();
    }

    /**
     * De voorhof-sluis: dicht (barrières) tijdens de run tot alle hendels aan
     * staan; een bord toont hoeveel hendels er al aan zijn.
     */
    static void sluis(ServerLevel sl, KerkerData.Kerker k, Run r, long nu) {
        // Nothing happens without sluis columns or a board position.
        if (k.sluis().isEmpty() || k.sluisBord() == null) return;
        // De sluis gaat open zodra alle hendels aan staan.
        if (r.staat == Staat.BEZIG && !r.sluisOpen) {
            int aan = hendelsAan(sl, k);
            int n = k.hendels().size();
            // hendelsGemeld follows changes both ways, but only an increase is announced.
            if (aan != r.hendelsGemeld) {
                if (aan > r.hendelsGemeld) {
                    for (ServerPlayer p : inGrot(sl, k)) {
                        p.sendOverlayMessage(Component.translatable(
                                "vadsrijk.grotkerker.sluis.hendel", aan, n)
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                }
                r.hendelsGemeld = aan;
            }
            // With no levers, 0 >= 0 opens the sluis on the first check.
            if (aan >= n) {
                r.sluisOpen = true;
                for (ServerPlayer p : inGrot(sl, k)) {
                    p.sendSystemMessage(Component.translatable("vadsrijk.grotkerker.sluis.open")
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
                }
                sl.playSound(null, k.sluisBord(), SoundEvents.IRON_DOOR_OPEN,
                        SoundSource.BLOCKS, 1.0f, 0.8f);
                sl.playSound(null, k.sluisBord(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.BLOCKS, 1.0f, 1.1f);
            }
        }
        // Barrières: dicht zodra niemand in de sluis staat.
        boolean wil = r.staat == Staat.BEZIG && !r.sluisOpen;
        // Like the gate, the sluis closes only when nobody stands in it and its board chunk is
        // loaded.
        if (wil && !r.sluisDicht && sl.isLoaded(k.sluisBord()) && !iemandIn(sl, k.sluis())) {
            zetBarrieres(sl, k.sluis(), r.sluisGezet);
            r.sluisDicht = true;
        } else if (!wil && r.sluisDicht) {
            haalWeg(sl, r.sluisGezet);
            r.sluisDicht = false;
        }
        if (r.sluisDicht) {
            net.minecraft.core.particles.DustParticleOptions blauw =
                    new net.minecraft.core.particles.DustParticleOptions(0x8FD0FF, 1.2f);
            for (int i = 0; i < 3; i++) {
                int[] c = k.sluis().get(sl.getRandom().nextInt(k.sluis().size()));
                double y = c[1] + sl.getRandom().nextDouble() * Math.max(1, c[3] - c[1]);
                sl.sendParticles(blauw, c[0] + sl.getRandom().nextDouble(), y,
                        c[2] + sl.getRandom().nextDouble(), 1, 0.1, 0.1, 0.1, 0);
            }
            for (ServerPlayer p : sl.players()) {
                for (int[] c : k.sluis()) {
                    double dx = p.getX() - (c[0] + 0.5), dz = p.getZ() - (c[2] + 0.5);
                    if (dx * dx + dz * dz <= 1.6 * 1.6 && Math.abs(p.getY() - c[1]) < 3) {
                        if (nu - r.botsMelding.getOrDefault(p.getUUID(), -1000L) > 60) {
                            r.botsMelding.put(p.getUUID(), nu);
                            p.sendOverlayMessage(Component.translatable("vadsrijk.grotkerker.sluis.botst")
                                    .withStyle(ChatFormatting.LIGHT_PURPLE));
                        }
                        break;
                    }
                }
            }
        }
        // Bord: eens per seconde bijwerken, alleen zolang de sluis dicht is.
        if (nu % 20 != 0) return;
        // Runs every second pass; the board exists only while the sluis is shut.
        if (r.sluisDicht && sl.isLoaded(k.sluisBord())) {
            net.minecraft.network.chat.Component tekst = Component.empty()
                    .append(Component.translatable("vadsrijk.grotkerker.sluis.dicht")
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                    .append("\n")
                    .append(Component.translatable("vadsrijk.grotkerker.sluis.nog", r.hendelsGemeld, k.hendels().size())
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
            if (r.sluisBord == null || r.sluisBord.isRemoved()) {
                r.sluisBord = nl.qualero.guhs.feature.vadsrijk.kern.Getallen.hologram(sl,
                        k.sluisBord().getX() + 0.5, k.sluisBord().getY() + 2.4,
                        k.sluisBord().getZ() + 0.5, tekst);
            } else {
                nl.qualero.guhs.feature.vadsrijk.kern.Getallen.zetTekst(r.sluisBord, tekst);
            }
        } else if (r.sluisBord != null) {
            r.sluisBord.discard();
            r.sluisBord = null;
        }
    }

    /** Werkt het poortbord een keer per seconde bij. */
    static void bord(ServerLevel sl, KerkerData.Kerker k, Run r, long nu) {
        if (k.bord() == null || nu % 20 != 0) return;
        // Geen run of bord-chunk niet geladen: bord weg.
        if (r.staat == Staat.SLAAPT || !sl.isLoaded(k.bord())) {
            if (r.bord != null) { r.bord.discard(); r.bord = null; }
            return;
        }
        net.minecraft.network.chat.MutableComponent regel = switch (r.staat) {
            case BEZIG -> r.dicht
                    ? Component.translatable("vadsrijk.grotkerker.poort.nog", over(r))
                            .withStyle(ChatFormatting.LIGHT_PURPLE)
                    : Component.translatable("vadsrijk.grotkerker.poort.wacht")
                            .withStyle(ChatFormatting.GRAY);
            case BAAS -> Component.translatable("vadsrijk.grotkerker.poort.open")
                    .withStyle(ChatFormatting.GOLD);
            default -> Component.translatable("vadsrijk.dungeon.klaar.popup")
                    .withStyle(ChatFormatting.GREEN);
        };
        net.minecraft.network.chat.Component tekst = Component.empty()
                .append(Component.translatable("vadsrijk.grotkerker.poort.dicht")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append("\n").append(regel);
        r.bord = nl.qualero.guhs.feature.vadsrijk.kern.Getallen.houdHologram(sl, r.bord,
                "guhs_vr_grotbord:" + k.id(),
                k.bord().getX() + 0.5, k.bord().getY() + 2.4, k.bord().getZ() + 0.5, tekst);
    }

    // --- Teleport (dev/op) -------------------------------------------------

    /** Teleport naar een grotpunt (eerst het Vadsrijk in als dat nog niet zo is). */
    static void naar(ServerPlayer p, BlockPos b) {
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        if (sl == null) return;
        if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(b), Vec3.ZERO,
                p.getYRot(), 0, Set.of(), TeleportTransition.DO_NOTHING));
    }

    // --- /grot (dev/op) ----------------------------------------------------

    private static KerkerData.Kerker kerkerVan(CommandSourceStack src, String id) {
        KerkerData.Kerker k = Kerkers.van(id);
        if (k == null) src.sendFailure(Component.literal("Onbekende grot (of zone 6 zit nog niet in deze build): " + id));
        return k;
    }

    private static void commando(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> g = Commands.literal("grot")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        SuggestionProvider<CommandSourceStack> ids = (c, b) ->
                SharedSuggestionProvider.suggest(Kerkers.alle().stream().map(KerkerData.Kerker::id), b);

        // run: overzicht van alle grotten.
        g.then(Commands.literal("run")
                .executes(c -> {
                    ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                    StringBuilder s = new StringBuilder("Grotkerkers (reset " + tijd(RESET_NA) + " na een clear, "
                            + tijd(LEEG_NA) + " na leeg):");
                    for (KerkerData.Kerker k : Kerkers.alle()) {
                        Run r = run(k.id());
                        s.append("\n - z").append(k.zone()).append(" ").append(k.id()).append(": ").append(r.staat);
                        if (r.staat == Staat.BEZIG) s.append(" (nog ").append(over(r)).append(" van ").append(r.plan.size())
                                .append(", spelers ").append(r.spelers).append(r.dicht ? ", poort dicht)" : ", poort open)");
                        else if (r.staat == Staat.KLAAR && sl != null) s.append(" (reset over ").append(tijd(RESET_NA - (sl.getGameTime() - r.klaarOp))).append(")");
                    }
                    if (c.getSource().getPlayer() != null) {
                        for (KerkerData.Kerker k : Kerkers.alle())
                            s.append("\n   jouw clears ").append(k.id()).append(": ").append(clears(c.getSource().getPlayer(), k.id()));
                    }
                    String t = s.toString();
                    c.getSource().sendSuccess(() -> Component.literal(t), false);
                    return 1;
                })
                // run <id>: solo naar binnen, zonder wachttijd en regels (dev).
                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            KerkerData.Kerker k = kerkerVan(c.getSource(), StringArgumentType.getString(c, "id"));
                            if (k == null) return 0;
                            boolean ok = nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij
                                    .solo(p, k.id(), true);
                            p.sendSystemMessage(Component.literal(ok
                                    ? "Solo naar binnen in " + k.id()
                                            + " (dev: geen wachttijd/regels). De run start zodra je in de grot staat."
                                    : "Kon niet naar binnen (bezet door een andere groep?)")
                                    .withStyle(ChatFormatting.GRAY));
                            return ok ? 1 : 0;
                        })));
        // reset <id>: run wissen (mobs en baaskisten weg) en de groepsinstantie sluiten.
        g.then(Commands.literal("reset")
                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .executes(c -> {
                            KerkerData.Kerker k = kerkerVan(c.getSource(), StringArgumentType.getString(c, "id"));
                            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                            if (k == null || sl == null) return 0;
                            reset(sl, k, run(k.id()), "vadsrijk.grotkerker.reset");
                            if (nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.instantie(k.id()) != null)
                                nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.sluit(
                                        c.getSource().getServer(), k.id(), "vadsrijk.dungeon.msg.gesloten");
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Grotkerker " + k.id() + " gereset (dicht; start hem weer via de deur of /guhs vadsrijk grot run " + k.id() + ")"), false);
                            return 1;
                        })));
        // baas <id> (dev): alle pakmobs als verslagen tellen en de grotbaas spawnen.
        g.then(Commands.literal("baas")
                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .executes(c -> {
                            KerkerData.Kerker k = kerkerVan(c.getSource(), StringArgumentType.getString(c, "id"));
                            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                            if (k == null || sl == null) return 0;
                            int n = devBaas(sl, k, c.getSource().getPlayer());
                            c.getSource().sendSuccess(() -> Component.literal(n > 0
                                    ? "De grotbaas van " + k.id() + " is wakker (poort open). Ga erheen: /guhs vadsrijk grot tp " + k.id() + " elite"
                                    : "Kon de baas niet spawnen (is de grot geladen? sta dichterbij)"), false);
                            return n;
                        })));
        // kist: de eindkist voor je neerzetten (geen mobs).
        g.then(Commands.literal("kist")
                .executes(c -> devKist(c.getSource(), null))
                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .executes(c -> devKist(c.getSource(), StringArgumentType.getString(c, "id")))));

        event.getDispatcher().register(VadsrijkCommando.wortel(g));
    }

    /** Dev: run starten als dat nodig is, alle pakmobs weg, poort en sluis open en de baas wekken. */
    public static int devBaas(ServerLevel sl, KerkerData.Kerker k, @Nullable ServerPlayer p) {
        if (p != null) nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.devToegang(p, k.id());
        Run r = run(k.id());
        // A cleared run is reset first so a fresh one can start.
        if (r.staat == Staat.KLAAR) reset(sl, k, r, null);
        if (r.staat == Staat.SLAAPT) {
            start(sl, k, r, p == null ? List.of() : List.of(p));
            nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij.gestart(k.id());
        }
        // Alle pakmobs weg en als verslagen tellen → door naar BAAS.
        for (UUID u : r.levend.values()) {
            Entity e = sl.getEntity(u);
            if (e != null) e.discard();
        }
        r.levend.clear();
        // Striking off every plan slot makes alleGedaan true, so naarBaas can move on without a
        // pack being fought.
        r.verslagen.addAll(r.plan.keySet());
        if (r.staat == Staat.BEZIG) naarBaas(sl, k, r, inGrot(sl, k));
        // Covers the case where naarBaas could not spawn because the boss room was not ready.
        if (baas(sl, k, r) == null) spawnBaas(sl, k, r, Math.max(1, inGrot(sl, k).size()));
        // Gate and sluis are opened at once rather than on the next pass.
        if (r.dicht) open(sl, r);
        r.sluisOpen = true;
        haalWeg(sl, r.sluisGezet);
        r.sluisDicht = false;
        // 1 only when a boss can be found afterwards.
        return baas(sl, k, r) != null ? 1 : 0;
    }

    /**
     * Dev/test: spawnt (opnieuw) de elite van een grot, los van de rest van de
     * run. {@code null} als de grot niet bestaat of de elite niet verscheen.
     */
    @Nullable
    public static VadsrijkMob devElite(ServerLevel sl, String id) {
        KerkerData.Kerker k = Kerkers.van(id);
        if (k == null) return null;
        Run r = run(id);
        if (r.staat != Staat.BEZIG) {
            reset(sl, k, r, null);
            start(sl, k, r, List.of());
        }
        r.verslagen.remove("elite"); // opnieuw te verslaan, voor de test
        // Dropping the slot from levend skips the 100-tick wait. An elite still standing with the
        // mark is adopted, not doubled, and nothing spawns while its room is not ready.
        r.levend.remove("elite");
        spawnOntbrekend(sl, k, r, sl.getGameTime());
        return Dubbel.zoek(sl, sleutel(k, "elite")) instanceof VadsrijkMob m ? m : null;
    }

    private static int devKist(CommandSourceStack src, @Nullable String id) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Without an id, the grot the player stands in is used.
        KerkerData.Kerker k = id != null ? kerkerVan(src, id) : Kerkers.op(p.getX(), p.getY(), p.getZ());
        if (k == null) {
            if (id == null) src.sendFailure(Component.literal("Sta in een grot, of geef een id: /guhs vadsrijk grot kist <id>"));
            return 0;
        }
        // The chest goes two blocks ahead in the facing direction.
        BlockPos plek = p.blockPosition().relative(p.getDirection(), 2);
        nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist.plaats(p.level(), p, plek, KerkerLoot.kist(k.id(), k.baasLv(), p, true));
        src.sendSuccess(() -> Component.literal("Eindkist van " + k.id() + " voor je neergezet (met de zeldzame rollen: huisdier + Pluimguh-kleur)"), false);
        return 1;
    }
}
