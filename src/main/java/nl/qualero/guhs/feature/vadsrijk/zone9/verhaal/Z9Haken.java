/*
 * Connects zone 9's story to shared hook lists and drives it from there: NPC clicks, area entries,
 * robot placements, reports from mini games and quest step routing all arrive through registreer.
 * Every 10 ticks, tick runs stap for each player inside zone 9, and stap checks arrival, quest
 * places, story triggers and finds in a fixed order; slower work runs every 100 ticks. Most
 * triggers act only when wachtOp shows their goal is the next open goal of an active quest, and
 * they report progress through meld. Once-only flags are kept in the quest log map GEGEVEN.
 * Cooldowns, mini game counters and the sleep state live in in-memory maps keyed by player UUID,
 * which vergeetBij and uitgelogd clear.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Deuren;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

import org.slf4j.LoggerFactory;

/**
 * Haken van zone 9: klikken op NPC's, plekken, mini spellen en de questrobot.
 */
public final class Z9Haken {

    /**
     * Keys of per-player maps in the quest log data. vergeet removes all five, and GEGEVEN holds
     * the once-only flags that gehad and eenmalig read.
     */
    public static final String SCHATTEN = "z9_schatten";
    public static final String GEGEVEN = "z9_gegeven";
    public static final String BRIEVEN = "z9_brieven";
    public static final String GEHEIM = "z9_geheim";
    public static final String STROOK = "z9_strook";
    /**
     * Quest ids. DO1's status decides whether the hedge can be tickled, and z9_geeuw offers DO1.
     * Counting the talk goal of KOETS starts the pumpkin carriage ride.
     */
    static final String DO1 = "z9_do1_zzz";
    static final String DO2 = "z9_do2_ontbijt";
    static final String GH1 = "z9_gh1_niets";
    static final String KOETS = "z9_rq_koets";

    /**
     * Quests whose goals may be done in any order. volgorde lets their talk goals count out of
     * turn, and plekken checks every place goal of these quests instead of only the first open
     * one.
     */
    static final Set<String> LOS = Set.of("z9_bi1_huizen");
    /**
     * NPCs that each need a towel once for the z9:handdoek goal. handdoek builds their text key by
     * dropping the first three characters of the id.
     */
    static final List<String> BLUBS = List.of("z9_nat", "z9_natter", "z9_natst", "z9_plons", "z9_spetter", "z9_drup", "z9_handdoek");
    /**
     * Reading places for z9:voorlezen. Each place can be used once per player, tracked by its
     * voorlees_ flag.
     */
    static final List<String> VOORLEES = List.of("z9_inktpot_top", "z9_toren_top", "z9_klok");
    /**
     * Maps each mini game goal to the point where it is played. spelen uses the text after the
     * last colon as the game id, so the chess entry gives "opgelost".
     */
    static final Map<String, String> SPEL_PLEK = Map.ofEntries(
            Map.entry("z9:roetsj", "z9_roetsj_op"), Map.entry("z9:appelschot", "z9_appelschot"),
            Map.entry("z9:soep", "z9_soep"), Map.entry("z9:ballen", "z9_vangplek"),
            Map.entry("z9:koor", "z9_koor_spel"), Map.entry("z9:klein", "z9_flesje"),
            Map.entry("z9:opschuiven", "z9_theetafel"), Map.entry("z9:linksom", "z9_testrondje"),
            Map.entry("z9:spin", "z9_spin"), Map.entry("z9spel:schaak:opgelost", "z9_schaak"));
    /**
     * Number of spelen passes near a game point before the game module counts the goal as helped.
     * When only tick runs stap, which happens every 10 ticks, that is about 3600 ticks.
     */
    static final int HULP = 360;
    /**
     * Index of the name option in each of the three rounds of raad. The round is chosen by the
     * goal counter, capped at 2.
     */
    static final int[] RAAD_GOED = {2, 1, 1};

    /**
     * Per player, the game time at which probeer last allowed each hint key. It is kept in memory
     * only.
     */
    private static final Map<UUID, Map<String, Long>> GEPROBEERD = new HashMap<>();
    /**
     * Per player, how many spelen passes each game id has spent near its point.
     */
    private static final Map<UUID, Map<String, Integer>> NET = new HashMap<>();
    /**
     * Sleep walk state per player. Absent means not started. Zero or more means walking, with that
     * many falls so far. A negative value means fallen after that many falls, so -2 means fallen
     * twice.
     */
    private static final Map<UUID, Integer> SLEEP = new HashMap<>();

    private Z9Haken() {
    }

    /**
     * Adds the zone 9 listeners to the shared hook lists; calling it again would add them a second
     * time.
     */
    static void registreer() {
        Haken.GEBIED_BETREDEN.add(Z9Haken::gebied);
        // Points of interest whose ids start with z9_ are marked as zone 9's own.
        NpcHaken.EIGEN_POI.add(id -> id.startsWith("z9_"));

        // Zone 8 NPC's krijgen eerst hun eventuele zone 9 regel; de klik gaat daarna gewoon door.
        QuestMotor.KLIK_VOOR.add(0, (p, g) -> {
            // This handler is inserted at index 0, so it runs before every other click handler.
            // Returning false lets the click continue.
            zone8(p, g.npcId());
            return false;
        });
        QuestMotor.KLIK_VOOR.add(Z9Haken::klikVoor);

        QuestRobot.PLEK_HAKEN.add((p, sl) -> {
            // When the quest robot places a player inside zone 9, cooldowns and game counters are
            // cleared and robot finishes the nearby tasks. One stap pass then runs at once instead
            // of waiting for the next tick.
            if (Z9VerhaalPlekken.zone9(p.getX(), p.getY(), p.getZ())) {
                vergeetBij(p);
                robot(p);
                stap(p, sl);
            }
        });
        QuestRobot.SPOEL.add(Z9Verhaal::spoel);
        QuestRobot.LOS_OP.add(Z9Keuze::losOp);
        NpcApi.MELD.add(Z9Haken::gemeld);
        QuestStap.ROUTES.add(Z9Haken::route);
    }

    static boolean actief(ServerPlayer p, String quest) {
        return Questlog.actief(p, quest);
    }

    /** Is dit doel het eerstvolgende open doel van een actieve quest? */
    static boolean wachtOp(ServerPlayer p, String doel) {
        // Only the first unfinished goal of each active quest is compared, because the break stops
        // the scan there. Example: with goals a (done), b and c, wachtOp(b) is true and wachtOp(c)
        // is false.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                if (Questlog.doelKlaar(p, q, i)) {
                    continue;
                }
                if (q.doelen().get(i).doel().equals(doel)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /** Staat dit doel nog open in een actieve quest, los van de volgorde? */
    static boolean wil(ServerPlayer p, String doel) {
        // Unlike wachtOp, any unfinished goal matches. With the same goals, wil(c) is true.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                if (q.doelen().get(i).doel().equals(doel) && !Questlog.doelKlaar(p, q, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** De teller van dit doel in de eerste actieve quest die het heeft. */
    static int stand(ServerPlayer p, String doel) {
        // Returns the counter whether or not that goal is finished, and 0 when no active quest has
        // the goal.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                if (q.doelen().get(i).doel().equals(doel)) {
                    return Questlog.waarde(p, q, i);
                }
            }
        }
        return 0;
    }

    static boolean gehad(ServerPlayer p, String id) {
        // Reads the GEGEVEN map; ids that are absent read as false.
        return Questlog.map(p, GEGEVEN).getBooleanOr(id, false);
    }

    /** Geeft per id één keer true en onthoudt dat. */
    static boolean eenmalig(ServerPlayer p, String id) {
        if (gehad(p, id)) {
            return false;
        }
        Questlog.map(p, GEGEVEN).putBoolean(id, true);
        return true;
    }

    static void meld(ServerPlayer p, String wat) {
        NpcApi.meld(p, "z9", wat);
    }

    /** Hoogstens zo vaak per tijd iets tonen, zodat een hint nooit ballast wordt. */
    static boolean probeer(ServerPlayer p, String wat, int ticks) {
        // A call is allowed when no time was stored, when at least ticks have passed, or when the
        // stored time lies ahead of now; each allowed call starts a new window. Example with ticks
        // 60 and a stored 1000: now 1030 is refused, and now 1060 is allowed and stores 1060.
        long nu = p.level().getGameTime();
        Map<String, Long> m = GEPROBEERD.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
        Long was = m.get(wat);
        if (was != null && nu - was < ticks && nu >= was) {
            return false;
        }
        m.put(wat, nu);
        return true;
    }

    static boolean bij(ServerPlayer p, String poi, double straal) {
        BlockPos b = Z9VerhaalPlekken.poi(poi);
        // An unknown point gives null and therefore false. 4.0 is the vertical reach passed to
        // NpcHaken.bij.
        return b != null && NpcHaken.bij(p, b, straal, 4.0);
    }

    /** Meldingen van mini spellen worden in de spelerdata van zone 9 vastgelegd. */
    static void gemeld(ServerPlayer p, String soort, String waarde) {
        // Only z9spel reports are recorded. The value becomes a flag in the spel tag, a solved
        // chess puzzle also marks the chess game as played, and the player's data is saved after
        // each report.
        if (soort.equals("z9spel")) {
            spel(p).putBoolean(waarde, true);
            if (waarde.equals("schaak:opgelost")) {
                spel(p).putBoolean("schaak:gespeeld", true);
            }
            Spelers.opgeslagen(p);
        }
    }

    static CompoundTag spel(ServerPlayer p) {
        CompoundTag d = Spelers.data(p).extra("z9verhaal");
        // Creates the spel compound the first time it is needed. A tag of any other type under
        // that key is replaced by an empty compound.
        if (d.get("spel") instanceof CompoundTag t) {
            return t;
        }
        CompoundTag n = new CompoundTag();
        d.put("spel", n);
        return n;
    }

    /** Een kaal rijtje regels, voor alles wat nog geen eigen takje heeft. */
    static void regels(ServerPlayer p, @Nullable RijkGuh g, String... keys) {
        // Each key gets the vadsrijk.z9verhaal. prefix, and every line has the same speaker and an
        // empty name key.
        List<Praat.Regel> l = new ArrayList<>();
        for (String k : keys) {
            l.add(new Praat.Regel(g, "", "vadsrijk.z9verhaal." + k));
        }
        Praat.scene(p, "vr_z9_verhaal", l);
    }

    /** Een kale verteller regel, voor wie geen naam heeft. */
    private static Praat.Regel verteller(String key, Object... args) {
        return new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z9verhaal." + key, args);
    }

    // -- NPC's -----------------------------------------------------------------------------

    /** Klikken op een wezen van zone 9. Levert dit een regel op? Dan stopt de globale dialoog. */
    static boolean klikVoor(ServerPlayer p, RijkGuh g) {
        // Ids without the z9_ prefix return false, so the other handlers deal with them.
        String id = g.npcId();
        if (!id.startsWith("z9_")) {
            return false;
        }
        // When Z9Zicht.ziet is false for this player, the click is consumed and no line is spoken.
        if (!Z9Zicht.ziet(p, id)) {
            return true;
        }
        // eenmalig is tested last, so the towel flag is used up only while the towel goal is open.
        if (BLUBS.contains(id) && wil(p, "z9:handdoek") && eenmalig(p, "handdoek_" + id)) {
            handdoek(p, g, id);
            return true;
        }
        // A case returns only when its condition holds. Otherwise control leaves the switch and
        // goes on to extra, volgorde and na, as it does for any other NPC.
        switch (id) {
            case "z9_geeuw" -> {
                // Talking to this NPC also marks the thorn as found, before any quest offer.
                doornGevonden(p);
                Quest q = Quests.van(DO1);
                // When the status is 0 and Questlog reports the quest as available, the quest is
                // taken on here and its offer lines play.
                if (q != null && Questlog.status(p, DO1) == 0
                        && Questlog.beschikbaar(p, q)) {
                    Questlog.neemAan(p, q);
                    Praat.scene(p, "vr_z9_verhaal", QuestMotor.regels(
                            p, g, q.aanbod(), q.sleutel() + ".aanbod."));
                    return true;
                }
            }
            case "z9_wolf" -> {
                if (wachtOp(p, "z9:wolf_soep")) {
                    wolfSoep(p, g);
                    return true;
                }
            }
            case "z9_kikkerblub" -> {
                if (wachtOp(p, "z9:kikkerkus")) {
                    kikkerkus(p, g);
                    return true;
                }
            }
            case "z9_spiegel" -> {
                if (wachtOp(p, "z9:complimenten")) {
                    compliment(p, g, false);
                    return true;
                }
            }
            case "z9_repelguhtje" -> {
                if (wachtOp(p, "z9:raad")) {
                    raad(p, g, false);
                    return true;
                }
            }
            case "z9_voetnoot" -> {
                // Runs only once all fairy tales are done and the player does not yet have the
                // reader letter.
                if (Z9Stand.alle(p) && !Z9Verhaal.heeftBrief(p, "lezer")) {
                    Z9Verhaal.brief(p, "lezer");
                    return true;
                }
            }
            default -> {
            }
        }
        // extra may play a line of its own, and the click still goes on to volgorde. na runs only
        // when volgorde returns false.
        extra(p, id);
        return volgorde(p, g, id) || na(p, g, id);
    }

    /**
     * Bewaakt de volgorde van praatdoelen in zone 9 quests. Is deze NPC nog niet aan de beurt,
     * dan groet hij of wijst hij op de lopende stap.
     */
    private static boolean volgorde(ServerPlayer p, RijkGuh g, String id) {
        // Holds the last zone 9 quest in which this NPC has an open talk goal that is not yet due.
        Quest wacht = null;
        for (Quest q : Questlog.actieve(p)) {
            if (!q.id().startsWith("z9_")) {
                continue;
            }
            // eerste is the first unfinished goal, open is the first unfinished talk goal naming
            // this NPC, and n counts the unfinished goals.
            int eerste = -1;
            int open = -1;
            int n = 0;
            for (int i = 0; i < q.doelen().size(); i++) {
                if (Questlog.doelKlaar(p, q, i)) {
                    continue;
                }
                n++;
                Quest.Doel d = q.doelen().get(i);
                eerste = eerste < 0 ? i : eerste;
                if (open < 0 && d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(id)) {
                    open = i;
                }
            }
            if (open < 0) {
                continue;
            }
            // The talk goal is due when it is the first open goal, or at any time in a LOS quest.
            if (eerste == open || LOS.contains(q.id())) {
                // When this NPC is also the quest's hand-in NPC and other goals remain, the talk
                // goal is counted here and the quest's lines play. When it is the last open goal
                // (n == 1), returning false leaves the click to the later handlers.
                if (q.inleveren().equals(id) && n != 1) {
                    Quest.Doel d = q.doelen().get(open);
                    // The predicate matches this Doel instance by identity, so only this goal is
                    // counted.
                    Questlog.tel(p, d.type(), x -> x == d, 1);
                    if (q.id().equals(KOETS)) {
                        Z9Verhaal.doe(p, "z9_rijdier:pompoenkoets");
                    }
                    // When the quest has no talk lines for this NPC, a random greeting is used
                    // instead.
                    List<String> sprekers = q.praat().get(id);
                    Praat.scene(p, "vr_z9_verhaal", sprekers == null
                            ? List.of(new Praat.Regel(g, "", NpcDef.gedagKey(id, p.getRandom())))
                            : QuestMotor.regels(p, g, sprekers, q.sleutel() + ".praat." + id + "."));
                    return true;
                }
                // A due talk goal at an NPC that is not the hand-in NPC also returns false, so the
                // regular quest flow handles it.
                return false;
            }
            wacht = q;
        }
        if (wacht == null) {
            return false;
        }
        // Kan een andere quest nu bij deze NPC worden ingeleverd? Dan laat de wachtende quest hem los.
        for (Quest q : Questlog.actieve(p)) {
            if (q != wacht && q.inleveren().equals(id) && Questlog.allesKlaar(p, q)) {
                return false;
            }
        }
        // The waiting quest's giver or hand-in NPC says the quest's busy line and a hint for the
        // current step; any other NPC only greets. In both cases the click is consumed.
        if (wacht.gever().equals(id) || wacht.inleveren().equals(id)) {
            QuestStap s = QuestStap.van(p, wacht);
            Praat.scene(p, "vr_z9_verhaal", List.of(
                    new Praat.Regel(g, "", wacht.sleutel() + ".bezig"),
                    new Praat.Regel(g, "", "vadsrijk.npc.stap.hint", s.wat(), s.waar())));
        } else {
            Praat.scene(p, "vr_z9_verhaal",
                    List.of(new Praat.Regel(g, "", NpcDef.gedagKey(id, p.getRandom()))));
        }
        return true;
    }

    /** Een terloopse regel na afgesloten sprookjes, als deze NPC niet bezet is. */
    private static boolean na(ServerPlayer p, RijkGuh g, String id) {
        List<String> l = naRegels(p, id);
        if (l.isEmpty() || bezet(p, id)) {
            return false;
        }
        // Each click picks one random line from all the eligible ones.
        String k = l.get(p.getRandom().nextInt(l.size()));
        // Dienstdoende NPC's zeggen elke regel maar één keer; anderen slaan een al gehoorde regel soms over.
        if (dienst(id) ? !eenmalig(p, "na_" + k) : gehad(p, "na_" + k)
                && p.getRandom().nextInt(3) == 0) {
            return false;
        }
        // Marks the line as heard. For service NPCs, eenmalig above already did this, so this call
        // returns false.
        eenmalig(p, "na_" + k);
        Praat.scene(p, "vr_z9_verhaal", List.of(new Praat.Regel(g, "", k)));
        return true;
    }

    /** De na-regels van alle afgesloten sprookjes voor deze NPC, en die voor als alles klaar is. */
    static List<String> naRegels(ServerPlayer p, String id) {
        List<String> l = new ArrayList<>();
        // For each fairy tale whose ending is done, adds this NPC's lines when a .0 key for them
        // exists in the loaded language.
        for (String s : Z9Ids.SPROOKJES) {
            String k = "vadsrijk.z9verhaal.na." + s + "." + id + ".";
            if (Language.getInstance().has(k + "0") && Z9Stand.slot(p, s)) {
                voeg(l, k);
            }
        }
        if (Z9Stand.alle(p)) {
            voeg(l, "vadsrijk.z9verhaal.na.alle." + id + ".");
        }
        return l;
    }

    private static void voeg(List<String> l, String sleutel) {
        // Keys are numbered from 0 and read until the first missing number. With .0, .1 and .3
        // present, only .0 and .1 are added.
        for (int i = 0; Language.getInstance().has(sleutel + i); i++) {
            l.add(sleutel + i);
        }
    }

    /** Heeft deze NPC een rol of een extra dienst? */
    private static boolean dienst(String id) {
        NpcDef d = Npcs.van(id);
        // && binds first, so this is true for a known NPC with a role, or for any id in
        // QuestMotor.EXTRA.
        return d != null && d.rol() != null || QuestMotor.EXTRA.containsKey(id);
    }

    /** Is deze NPC bezig in een lopende quest, of geeft hij er nog een? */
    static boolean bezet(ServerPlayer p, String id) {
        // The NPC is busy when it is the giver or hand-in NPC of any active quest, or when an
        // unfinished goal of one names it.
        for (Quest q : Questlog.actieve(p)) {
            if (q.gever().equals(id) || q.inleveren().equals(id)) {
                return true;
            }
            for (int i = 0; i < q.doelen().size(); i++) {
                if (q.doelen().get(i).doel().equals(id) && !Questlog.doelKlaar(p, q, i)) {
                    return true;
                }
            }
        }
        // Een beschikbare, nog niet aangenomen quest van deze NPC telt ook.
        for (Quest q : Quests.alle().values()) {
            // Quests that start automatically are left out.
            if (q.gever().equals(id) && !q.auto() && Questlog.beschikbaar(p, q)) {
                return true;
            }
        }
        return false;
    }

    /** Een eenmalige extra regel voor enkele NPC's, afhankelijk van wat er in zone 8 gebeurd is. */
    private static void extra(ServerPlayer p, String id) {
        // Each line depends on a zone 8 flag, and the heron also needs its zone 9 quest to be
        // done. Other ids give null, and nothing is said.
        String k = switch (id) {
            case "z9_guhbin" -> Questlog.vlag(p, "z8_elf") ? "guhbin" : null;
            case "z9_remise" -> Questlog.vlag(p, "zone8_klaar") ? "remise" : null;
            case "z9_alice" -> Questlog.vlag(p, "z8_mol") ? "alice" : null;
            case "z9_reiger" -> Questlog.vlag(p, "z8_zwaan")
                    && Questlog.klaar(p, "z9_le2_spiegelwater") ? "reiger" : null;
            default -> null;
        };
        // Each extra line has its own once-flag, so it is spoken at most once per player.
        if (k != null && eenmalig(p, "extra_" + k)) {
            Z9Verhaal.zegt(p, id, "extra." + k);
        }
    }

    /** Een eenmalige zone 9 regel van de veerman of nergens in zone 8, zolang de poort naar zone 9 open is. */
    static void zone8(ServerPlayer p, String id) {
        // Only the ferryman and z8_nergens take part, and only while the server has not closed the
        // gate to zone 9.
        if (!id.equals("z8_veerman") && !id.equals("z8_nergens") || ZonePoort.serverDicht(p, 9)) {
            return;
        }
        // The ferryman speaks once at least one fairy tale is done. For nergens, a different key
        // is used once all tales are done, and each of the two nergens keys has its own once-flag.
        String k = id.equals("z8_veerman") ? Z9Stand.aantal(p) > 0 ? "veerman" : null
                : Z9Stand.alle(p) ? "nergens.uit" : "nergens";
        if (k != null && eenmalig(p, "extra_" + k)) {
            Z9Verhaal.zegt(p, id, "extra." + k);
        }
    }

    private static void handdoek(ServerPlayer p, @Nullable RijkGuh g, String id) {
        // For example, z9_natter becomes handdoek.natter.
        regels(p, g, "handdoek." + id.substring(3));
        p.level().playSound(null, p.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.8f, 1.2f);
        meld(p, "handdoek");
    }

    private static void wolfSoep(ServerPlayer p, @Nullable RijkGuh g) {
        // g is null when the player reaches the soup point without clicking, so the line is spoken
        // by NPC id instead.
        if (g != null) {
            regels(p, g, "wolf_soep");
        } else {
            Z9Verhaal.zegt(p, "z9_wolf", "wolf_soep");
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.GENERIC_DRINK.value(),
                SoundSource.PLAYERS, 0.9f, 0.7f);
        meld(p, "wolf_soep");
    }

    private static void kikkerkus(ServerPlayer p, @Nullable RijkGuh g) {
        // The name key is set only when there is no NPC entity to name the line.
        Z9Keuze.vraag(p, List.of(new Praat.Regel(g, g == null ? "vadsrijk.npc.naam.z9_kikkerblub" : "",
                        "vadsrijk.z9verhaal.kikkerkus.vraag")),
                0,
                new Z9Keuze.Keus("vadsrijk.z9verhaal.kikkerkus.ja", x -> {
                    Z9Verhaal.zeg(x, "kikkerkus", ChatFormatting.GREEN);
                    // 1200 ticks is one minute at the usual 20 ticks per second, and amplifier 2
                    // is Jump Boost III. Only the yes option reports the goal; the no option does
                    // nothing.
                    x.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 1200, 2, false, false, true));
                    x.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 1200, 0, false, false, true));
                    Z9Verhaal.geluid(x, SoundEvents.FROG_AMBIENT, 1f, 1.2f);
                    meld(x, "kikkerkus");
                }),
                new Z9Keuze.Keus("vadsrijk.z9verhaal.kikkerkus.nee", x -> {
                }));
    }

    private static void compliment(ServerPlayer p, @Nullable RijkGuh g, boolean fout) {
        String Z = "vadsrijk.z9verhaal.";
        // The goal counter chooses both the mirror's line and the right answer, since option r is
        // the correct one. At a count of 1, the second option counts.
        int r = stand(p, "z9:complimenten");
        List<Praat.Regel> l = new ArrayList<>();
        String naam = g == null ? "vadsrijk.npc.naam.z9_spiegel" : "";
        if (fout) {
            l.add(new Praat.Regel(g, naam, Z + "spiegel.fout"));
        }
        l.add(new Praat.Regel(g, naam, Z + "spiegel." + r));
        Z9Keuze.Keus[] k = new Z9Keuze.Keus[3];
        for (int i = 0; i < 3; i++) {
            boolean goed = i == r;
            // A wrong pick asks the same round again with the error line. A right pick reports,
            // then asks again while the goal is still next; otherwise the mirror's closing line
            // plays.
            k[i] = new Z9Keuze.Keus(Z + "spiegel." + r + "." + i, x -> {
                if (!goed) {
                    compliment(x, g, true);
                    return;
                }
                meld(x, "complimenten");
                if (wachtOp(x, "z9:complimenten")) {
                    compliment(x, g, false);
                } else {
                    Z9Verhaal.zegt(x, "z9_spiegel", "spiegel.klaar");
                }
            });
        }
        Z9Keuze.vraag(p, l, r, k);
    }

    private static void raad(ServerPlayer p, @Nullable RijkGuh g, boolean goedGeraden) {
        String Z = "vadsrijk.z9verhaal.";
        // Capped at 2 so that RAAD_GOED and the text keys stay in range.
        int r = Math.min(2, stand(p, "z9:raad"));
        List<Praat.Regel> l = new ArrayList<>();
        if (goedGeraden) {
            l.add(verteller("raad.schrik"));
        }
        l.add(new Praat.Regel(g, g == null ? "vadsrijk.npc.naam.z9_repelguhtje" : "", Z + "raad." + r));
        Z9Keuze.Keus[] k = new Z9Keuze.Keus[4];
        for (int i = 0; i < 4; i++) {
            // Picking the name at RAAD_GOED[r] (option 2 in round 0) does not count; it asks the
            // round again with the narrator's startled line. Any other option reports a guess.
            boolean naam = i == RAAD_GOED[r];
            k[i] = new Z9Keuze.Keus(Z + "raad." + r + "." + i, x -> {
                if (naam) {
                    raad(x, g, true);
                    return;
                }
                meld(x, "raad");
                if (wachtOp(x, "z9:raad")) {
                    raad(x, g, false);
                } else {
                    Praat.scene(x, "vr_z9_verhaal", List.of(
                            new Praat.Regel(g, g == null ? "vadsrijk.npc.naam.z9_repelguhtje" : "", Z + "raad.klaar"),
                            verteller("raad.iedereen")));
                }
            });
        }
        Z9Keuze.vraag(p, l, 0, k);
    }

    // -- plekken ---------------------------------------------------------------------------

    static void gebied(ServerPlayer p, String gebied) {
        // Only zone 9 areas are handled, and every entry into one passes the level tip to
        // Tips.toon.
        if (!gebied.startsWith("z9_")) {
            return;
        }
        Tips.toon(p, "vadsrijk.npc.tip.z9_level");
        if (gebied.equals("z9_boekenlegger")) {
            boekenlegger(p);
        }
        if (gebied.equals("z9_doorn_kamer")) {
            doornGevonden(p);
        }
    }

    static void boekenlegger(ServerPlayer p) {
        // The flag makes the line play once per player; stap can also reach it by distance.
        if (!Questlog.vlag(p, "z9_boekenlegger")) {
            Questlog.zetVlag(p, "z9_boekenlegger", true);
            Z9Verhaal.zeg(p, "boekenlegger", ChatFormatting.GOLD);
        }
    }

    static void doornGevonden(ServerPlayer p) {
        // The flag guards the advancement so it is granted once. Both clicking z9_geeuw and
        // entering the thorn room lead here.
        if (!Questlog.vlag(p, "z9_doorn_gevonden")) {
            Questlog.zetVlag(p, "z9_doorn_gevonden", true);
            GuhAdvancements.grant(p, "vr_z9_doorn");
        }
    }

    // -- reizen ----------------------------------------------------------------------------

    /** Ligt dit punt op het vasteland, buiten zone 5? */
    private static boolean vasteland(double x, double y, double z) {
        // The mainland here means x at least 3200, z below 400 and y below 250, excluding zone 5.
        return x >= 3200 && z < 400 && y < 250
                && VadsrijkZones.zoneVan(x, y, z) != VadsrijkZones.Zone.Z5;
    }

    /** Is de tocht tussen speler en doel, met zone 9 aan één kant, over het vasteland te maken? */
    public static boolean teVoet(ServerPlayer p, BlockPos d) {
        // The target is tested at its block centre for zone 9, but at its block corner for the
        // mainland bounds.
        return (Z9VerhaalPlekken.zone9(p.getX(), p.getY(), p.getZ())
                || Z9VerhaalPlekken.zone9(d.getX() + 0.5, d.getY(), d.getZ() + 0.5))
                && vasteland(p.getX(), p.getY(), p.getZ()) && vasteland(d.getX(), d.getY(), d.getZ());
    }

    /**
     * Stuurt een stap naar zone 9 om: via de luchthaven als het doel niet te voet te halen is, en
     * naar de pakjes of het begin van de sleep als die eerst nodig zijn.
     */
    static QuestStap route(ServerPlayer p, QuestStap s) {
        BlockPos d = s.doel();
        // Steps without a target, steps whose target lies outside zone 9, and steps for a player
        // outside the realm are returned unchanged.
        if (d == null || !QuestStap.inRijk(p)
                || !Z9VerhaalPlekken.zone9(d.getX() + 0.5, d.getY(), d.getZ() + 0.5)) {
            return s;
        }
        // A player outside zone 9 who cannot walk there is sent to the zone 6 airport arrival
        // point. The step's other fields are kept.
        if (!Z9VerhaalPlekken.zone9(p.getX(), p.getY(), p.getZ()) && !teVoet(p, d)) {
            BlockPos luchthaven = Z6VerhaalPlekken.AANKOMST;
            return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
                    Component.translatable("vadsrijk.npc.plek.poi.z6_luchthaven"), luchthaven, s.extra());
        }
        // While fewer than three packets have been picked up, the drop-off step points at the
        // first packet, labelled as the shop.
        if (d.equals(Z9VerhaalPlekken.poi("z9_pakje_af")) && wachtOp(p, "z9:pakje")
                && pakjesOp(p) < 3) {
            return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
                    Component.translatable("vadsrijk.npc.plek.poi.z9_winkel"),
                    Z9VerhaalPlekken.poi("z9_pakje_1"), s.extra());
        }
        // The sleep end step points at the sleep start until sleep has put an entry in SLEEP.
        if (d.equals(Z9VerhaalPlekken.poi("z9_sleep_eind")) && wachtOp(p, "z9:sleep")
                && !SLEEP.containsKey(p.getUUID())) {
            return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
                    Component.translatable("vadsrijk.npc.plek.poi.z9_sleep_start"),
                    Z9VerhaalPlekken.poi("z9_sleep_start"), s.extra());
        }
        return s;
    }

    // -- de spelers halen -------------------------------------------------------------------

    /**
     * Elke 10 ticks de stap voor spelers in zone 9, elke 100 ticks ook het langzame werk.
     */
    static void tick(MinecraftServer server) {
        // Runs on ticks 8, 18, 28 and so on. The slow work runs on ticks 8, 108, 208, which are
        // among those ticks.
        long t = server.getTickCount();
        if (t % 10 != 8) {
            return;
        }
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) {
            return;
        }
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator() || !Z9VerhaalPlekken.zone9(p.getX(), p.getY(), p.getZ())) {
                continue;
            }
            // The slow work runs before the busy check, so it is attempted during scenes too;
            // langzaam checks the dialogue state itself.
            if (t % 100 == 8) {
                langzaam(p);
            }
            // Players in a scene or a story sequence skip stap, so no prompt interrupts them.
            if (RijkScenes.bezig(p) || Z9Verhaal.bezig(p)) {
                continue;
            }
            stap(p, sl);
        }
    }

    /**
     * Speelt het slot van een afgerond sprookje, één tegelijk; is er geen, dan de ezelsoren en
     * de strookjes.
     */
    static void langzaam(ServerPlayer p) {
        if (Praat.bezig(p) || Z9Verhaal.bezig(p)) {
            return;
        }
        // Plays at most one ending per call: the first fairy tale whose last quest is done, that
        // Z9Stand.slot does not yet mark, and that is not already queued.
        for (String s : Z9Ids.SPROOKJES) {
            if (!Z9Stand.slot(p, s) && Questlog.klaar(p, Z9Ids.LAATSTE.get(s))
                    && !Z9Verhaal.staatInRij(p, "slot_" + s)) {
                Z9Verhaal.speel(p, "slot_" + s);
                return;
            }
        }
        // Reached only when no ending was started in this call.
        Z9Verhaal.ezelsoorNet(p);
        Z9Vondsten.alleStrookjes(p);
    }

    static void stap(ServerPlayer p, ServerLevel sl) {
        // The arrival line plays once per player.
        if (eenmalig(p, "aankomst")) {
            Z9Verhaal.zeg(p, "aankomst", ChatFormatting.GOLD);
        }
        // The check reaches 24 horizontally and 16 vertically around the bookmark point. Entering
        // the area through gebied gives the same line.
        if (!Questlog.vlag(p, "z9_boekenlegger")
                && NpcHaken.bij(p, Z9WereldPlekken.BOEKENLEGGER, 24, 16)) {
            boekenlegger(p);
        }
        // The order is fixed: travel check, place goals, story triggers, then finds.
        Z9Reizen.kijk(p);
        plekken(p, sl);
        verhaal(p, sl);
        Z9Vondsten.zoekAlles(p, sl);
    }

    static void plekken(ServerPlayer p, ServerLevel sl) {
        // In each active quest, finished goals are skipped and only the first unfinished goal is
        // checked, unless the quest is in LOS. The break at the end of the loop stops it after one
        // unfinished goal of any type.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (Questlog.doelKlaar(p, q, i)) {
                    continue;
                }
                if (d.type() == Quest.Doel.Type.GEBIED && d.doel().startsWith("poi:z9_")) {
                    // Strips the poi: prefix to get the point id. The point's radius and height
                    // come from Z9VerhaalPlekken.
                    String poi = d.doel().substring(4);
                    BlockPos b = Z9VerhaalPlekken.poi(poi);
                    if (b != null && NpcHaken.bij(p, b, Z9VerhaalPlekken.straal(poi),
                            Z9VerhaalPlekken.hoogte(poi))) {
                        // Counts this goal instance once and plays the arrival line for the place.
                        Questlog.tel(p, d.type(), x -> x == d, 1);
                        bijPlek(p, poi);
                    }
                }
                if (!LOS.contains(q.id())) {
                    break; // eerst dit doel, dan pas de volgende
                }
            }
        }
    }

    /**
     * Een regel bij aankomst op een plek.
     */
    private static void bijPlek(ServerPlayer p, String poi) {
        // Places that are not listed give no line. The mirror water also runs the action that
        // lends swan wings.
        switch (poi) {
            case "z9_ballenkelder" -> Z9Verhaal.zeg(p, "kelder", ChatFormatting.GREEN);
            case "z9_spiegelwater" -> {
                Z9Verhaal.zegt(p, "z9_reiger", "spiegelwater");
                Z9Verhaal.doe(p, "z9_leen:zwanenvleugels:60");
            }
            case "z9_hol_landing" -> Z9Verhaal.zegt(p, "z9_alice", "landing");
            case "z9_doorn_kamer" -> Z9Verhaal.zeg(p, "doornkamer", ChatFormatting.LIGHT_PURPLE);
            case "z9_winkel" -> Z9Verhaal.zegt(p, "z9_niks", "winkel");
            case "z9_klok" -> Z9Verhaal.zeg(p, "klok", ChatFormatting.GOLD);
            case "z9_vuur" -> Z9Verhaal.zeg(p, "vuur", ChatFormatting.GOLD);
            default -> {
            }
        }
    }

    static void verhaal(ServerPlayer p, ServerLevel sl) {
        // While a choice is open and a dialogue is running, nothing in the story pass runs, not
        // even the hedge check.
        if (Z9Keuze.open(p) && Praat.bezig(p)) {
            return;
        }
        heg(p);
        // vrij is read once, so every later step in this pass sees the state from before any line
        // started here.
        boolean vrij = !Praat.bezig(p);
        // Prompt triggers need vrij, the goal to be next and a probeer cooldown. They return after
        // asking, so only one prompt starts per pass.
        if (vrij && wachtOp(p, "z9:vlecht") && bij(p, "z9_vlecht_spel", 3) && probeer(p, "vlecht", 60)) {
            vlecht(p, 0, false);
            return;
        }
        // Triggers without a cooldown, like this alarm clock, speak and report on every pass for
        // as long as the player stays near and wachtOp stays true.
        if (wachtOp(p, "z9:wekker") && bij(p, "z9_nachtkastje", 4)) {
            Z9Verhaal.geluid(p, SoundEvents.BELL_BLOCK, 1f, 1.6f);
            Z9Verhaal.zeg(p, "wekker", ChatFormatting.LIGHT_PURPLE);
            Z9Verhaal.zegt(p, "z9_wekker", "wekker.zin");
            meld(p, "wekker");
        }
        if (vrij && wachtOp(p, "z9:kus") && bij(p, "z9_voeteneind", 3) && probeer(p, "kus", 60)) {
            Z9Keuze.vraag(p, List.of(verteller("kus.vraag")), 0,
                    new Z9Keuze.Keus("vadsrijk.z9verhaal.kus.ja", x -> {
                        Z9Verhaal.geluid(x, SoundEvents.WOOL_HIT, 1f, 0.6f);
                        Z9Verhaal.zeg(x, "kus", ChatFormatting.LIGHT_PURPLE);
                        meld(x, "kus");
                    }),
                    new Z9Keuze.Keus("vadsrijk.z9verhaal.kus.nee", x -> {
                    }));
            return;
        }
        if (vrij && wachtOp(p, "z9:pannenkoek") && bij(p, "z9_nachtkastje", 4) && probeer(p, "pannenkoek", 200)) {
            Z9Verhaal.zeg(p, "pannenkoek", ChatFormatting.GOLD);
            Z9Verhaal.speel(p, "doornguhsje");
            return;
        }
        if (wachtOp(p, "z9:wolf_soep") && bij(p, "z9_wolf_soep", 2)) {
            wolfSoep(p, null);
        }
        // The three building points and the three basket points each count once, through their own
        // eenmalig flag. The building line's number is the counter read before the report.
        for (int i = 1; i <= 3; i++) {
            if (wachtOp(p, "z9:huis_wolf") && bij(p, "z9_bouw_" + i, 3) && eenmalig(p, "bouw_" + i)) {
                Z9Verhaal.zeg(p, "bouw." + stand(p, "z9:huis_wolf"), ChatFormatting.YELLOW);
                Z9Verhaal.geluid(p, SoundEvents.WOOD_PLACE, 1f, 1.3f);
                meld(p, "huis_wolf");
            }
            if (wachtOp(p, "z9:mandje") && bij(p, "z9_mandje_" + i, 2) && eenmalig(p, "mandje_" + i)) {
                Z9Verhaal.zeg(p, "mandje", ChatFormatting.GRAY);
                Z9Verhaal.geluid(p, SoundEvents.GENERIC_EAT.value(), 0.7f, 1.3f);
                meld(p, "mandje");
            }
        }
        // Standing in the wolf field counts only when no wolf boss entity type is registered.
        if (wachtOp(p, "z9:wolf") && bij(p, "z9_wolfveld", 14)
                && !BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse("guhs:vr_z9_baas_wolf"))) {
            Z9Verhaal.zeg(p, "stand.wolf", ChatFormatting.GRAY);
            meld(p, "wolf");
        }
        if (wachtOp(p, "z9:muiltje") && bij(p, "z9_muiltje", 3)) {
            Z9Verhaal.zeg(p, "muiltje", ChatFormatting.LIGHT_PURPLE);
            meld(p, "muiltje");
        }
        if (wachtOp(p, "z9:wijzer") && bij(p, "z9_wijzer", 3)) {
            Z9Verhaal.geluid(p, SoundEvents.BELL_BLOCK, 1f, 0.6f);
            Z9Verhaal.zeg(p, "wijzer", ChatFormatting.GOLD);
            meld(p, "wijzer");
        }
        if (wachtOp(p, "z9:appeltaart") && bij(p, "z9_oven", 3)) {
            Z9Verhaal.geluid(p, SoundEvents.SMOKER_SMOKE, 1f, 1f);
            Z9Verhaal.zeg(p, "appeltaart", ChatFormatting.RED);
            meld(p, "appeltaart");
        }
        if (vrij && wachtOp(p, "z9:complimenten") && bij(p, "z9_spiegelvraag", 2.5) && probeer(p, "spiegel", 100)) {
            compliment(p, null, false);
            return;
        }
        if (vrij && wachtOp(p, "z9:kikkerkus") && bij(p, "z9_kus", 2.5) && probeer(p, "kikkerkus", 200)) {
            kikkerkus(p, null);
            return;
        }
        if (vrij && wachtOp(p, "z9:oversteken") && bij(p, "z9_oversteken", 4) && probeer(p, "oversteken", 100)) {
            oversteken(p, null);
            return;
        }
        pakjes(p);
        sleep(p);
        for (int i = 1; i <= 3; i++) {
            if (wachtOp(p, "z9:muur") && bij(p, "z9_touw_" + i, 3)) {
                Z9Verhaal.geluid(p, SoundEvents.WOOL_PLACE, 1f, 0.6f);
                Z9Verhaal.zeg(p, "muur", ChatFormatting.YELLOW);
                meld(p, "muur");
            }
        }
        if (vrij && wachtOp(p, "z9:nietluisteren") && bij(p, "z9_vuur", 7) && probeer(p, "lied", 100)) {
            lied(p, null);
            return;
        }
        if (vrij && wachtOp(p, "z9:raad") && bij(p, "z9_raad", 3) && probeer(p, "raad", 200)) {
            raad(p, null, false);
            return;
        }
        // At most one reading place per pass. Each place works only until its voorlees_ flag is
        // set, and all places share one 100-tick cooldown.
        for (String plek : VOORLEES) {
            if (vrij && wachtOp(p, "z9:voorlezen") && !gehad(p, "voorlees_" + plek)
                    && bij(p, plek, 5) && probeer(p, "voorlees", 100)) {
                voorlezen(p, plek);
                return;
            }
        }
        spelen(p);
        // Each lookout shows its panorama the first time the player is within 5 blocks and the
        // seen set reports its id as new. Once every lookout id has been seen, the advancement is
        // granted. At most one lookout is handled per pass.
        for (String id : Z9VerhaalPlekken.UITKIJK_IDS) {
            BlockPos b = Z9VerhaalPlekken.poi(id);
            if (b != null && NpcHaken.bij(p, b, 5, 5)
                    && Spelers.data(p).gezien.add("vr_w_uitkijk_" + id)) {
                Uitkijken.panorama(p, new WereldPlekken.Uitkijk(id, b));
                if (Z9VerhaalPlekken.UITKIJK_IDS.stream()
                        .allMatch(u -> Spelers.data(p).gezien.contains("vr_w_uitkijk_" + u))) {
                    GuhAdvancements.grant(p, "vr_z9_uitkijken_alle");
                }
                return;
            }
        }
    }

    /**
     * De heg rond de doornkamer: sluipend erdoorheen en sluipend, met de rug naar binnen, weer terug.
     */
    private static void heg(ServerPlayer p) {
        BlockPos h = Z9VerhaalPlekken.poi("z9_heg_1");
        // Skipped when farther than 80 blocks (6400 is 80 squared) from the first hedge point.
        if (h == null || h.distSqr(p.blockPosition()) > 6400) {
            return;
        }
        for (int i = 1; i <= 3; i++) {
            // At a hedge's outer point, sneaking tickles the hedge and walks through it; otherwise
            // a hint shows at most every 80 ticks. The return ends the check at the first hedge
            // the player is at.
            if (bij(p, "z9_heg_" + i, 2.2)) {
                if (p.isShiftKeyDown()) {
                    kietel(p, i, true);
                } else if (probeer(p, "heghint", 80)) {
                    Z9Verhaal.hint(p, "heg.hint", ChatFormatting.LIGHT_PURPLE);
                }
                return;
            }
            // Going back out from an inner point needs sneaking, facing outward, no hedge doors,
            // and the 40-tick heg cooldown that is shared with kietel.
            if (bij(p, "z9_heg_" + i + "_binnen", 1.6) && p.isShiftKeyDown()
                    && naarBuiten(p) && deurloos() && probeer(p, "heg", 40)) {
                Z9Verhaal.zeg(p, "heg.terug", ChatFormatting.LIGHT_PURPLE);
                Z9Verhaal.zet(p, Z9VerhaalPlekken.poi("z9_heg_" + i), 0);
                return;
            }
        }
        // The thorn exit returns the player to the first hedge point under the same conditions.
        if (bij(p, "z9_doorn_uitgang", 2) && deurloos()) {
            if (p.isShiftKeyDown() && probeer(p, "heg", 40)) {
                Z9Verhaal.zeg(p, "heg.terug", ChatFormatting.LIGHT_PURPLE);
                Z9Verhaal.zet(p, h, 0);
            } else if (probeer(p, "heghint", 80)) {
                Z9Verhaal.hint(p, "heg.uit", ChatFormatting.LIGHT_PURPLE);
            }
        }
    }

    private static boolean naarBuiten(ServerPlayer p) {
        // wrapDegrees maps the yaw into -180 to 180. A yaw within 70 degrees of 0, which in
        // Minecraft faces south, counts as facing out.
        return Math.abs(Mth.wrapDegrees(p.getYRot())) < 70;
    }

    private static boolean deurloos() {
        // True when no door id starts with z9_heg. z9_doornheg doors do not match this prefix;
        // veren checks for those.
        return Z9Deuren.alle().stream().noneMatch(d -> d.id().startsWith("z9_heg"));
    }

    /** Is er een deur van de doornheg? */
    private static boolean veren() {
        return Z9Deuren.alle().stream().anyMatch(d -> d.id().startsWith("z9_doornheg"));
    }

    /** Kietelt de heg; zonder deuren zet {@code erdoor} je aan de binnenkant. */
    static void kietel(ServerPlayer p, int i, boolean erdoor) {
        // Before DO1 has a status other than 0, the hedge stays shut and only says so,
        // rate-limited.
        if (Questlog.status(p, DO1) == 0) {
            if (probeer(p, "heg", 40)) {
                Z9Verhaal.zeg(p, "heg.dicht", ChatFormatting.GRAY);
            }
            return;
        }
        // The heg cooldown is shared with the passage in heg, so a tickle and a passage cannot
        // both happen within 40 ticks.
        if (!probeer(p, "heg", 40)) {
            return;
        }
        Z9Verhaal.geluid(p, SoundEvents.CHERRY_LEAVES_HIT, 1f, 1.4f);
        // Each of the three hedges reports the z9:heg goal once, with its own line. After that, or
        // when the goal is not open, the repeat line plays.
        if (wil(p, "z9:heg") && eenmalig(p, "heg_" + i)) {
            Z9Verhaal.zeg(p, "heg." + i, ChatFormatting.LIGHT_PURPLE);
            meld(p, "heg");
        } else {
            Z9Verhaal.zeg(p, "heg.weer", ChatFormatting.LIGHT_PURPLE);
        }
        // Only when there are no hedge doors does tickling move the player to the inner point of
        // that hedge.
        if (erdoor && deurloos()) {
            Z9Verhaal.zet(p, Z9VerhaalPlekken.poi("z9_heg_" + i + "_binnen"), 180);
        }
    }

    /** Een klik vlak bij een heg telt als kietelen. */
    static void geklikt(ServerPlayer p, BlockPos b) {
        if (!Z9VerhaalPlekken.zone9(p.getX(), p.getY(), p.getZ())) {
            return;
        }
        for (int i = 1; i <= 3; i++) {
            BlockPos h = Z9VerhaalPlekken.poi("z9_heg_" + i);
            // The player must be within 4 of the hedge point, and the clicked block within 5
            // blocks of it (a squared distance below 25). Walking through is allowed only when no
            // thorn hedge doors exist.
            if (h != null && bij(p, "z9_heg_" + i, 4) && b.distSqr(h) < 25) {
                kietel(p, i, !veren());
                return;
            }
        }
    }

    private static void vlecht(ServerPlayer p, int r, boolean fout) {
        String Z = "vadsrijk.z9verhaal.";
        // The right strand in each round: 0, then 2, then 1.
        int goed = (new int[]{0, 2, 1})[r];
        List<Praat.Regel> l = new ArrayList<>();
        if (fout) {
            l.add(verteller("vlecht.fout"));
        }
        l.add(verteller("vlecht." + r));
        Z9Keuze.Keus[] k = new Z9Keuze.Keus[3];
        for (int i = 0; i < 3; i++) {
            int keus = i;
            // A wrong strand repeats the round with the error line, and a right one moves on. The
            // third right answer finishes the braid and reports.
            k[i] = new Z9Keuze.Keus(Z + "vlecht.streng." + i, x -> {
                if (keus != goed) {
                    vlecht(x, r, true);
                } else if (r < 2) {
                    vlecht(x, r + 1, false);
                } else {
                    Z9Verhaal.zegt(x, "z9_vlechtje", "vlecht.klaar");
                    meld(x, "vlecht");
                }
            });
        }
        Z9Keuze.vraag(p, l, goed, k);
    }

    /**
     * Options 0 and 1 ask again with their own failure line; only option 2 finishes and reports.
     */
    private static void oversteken(ServerPlayer p, @Nullable String fout) {
        String Z = "vadsrijk.z9verhaal.";
        List<Praat.Regel> l = new ArrayList<>();
        if (fout != null) {
            l.add(verteller("oversteken.fout." + fout));
        }
        l.add(verteller("oversteken.vraag"));
        Z9Keuze.vraag(p, l, 2,
                new Z9Keuze.Keus(Z + "oversteken.0", x -> oversteken(x, "0")),
                new Z9Keuze.Keus(Z + "oversteken.1", x -> oversteken(x, "1")),
                new Z9Keuze.Keus(Z + "oversteken.2", x -> {
                    Z9Verhaal.zegt(x, "z9_lelijk", "oversteken.klaar");
                    meld(x, "oversteken");
                }));
    }

    /**
     * Only option 1 finishes the song; options 0 and 2 replay it with their own failure line.
     */
    private static void lied(ServerPlayer p, @Nullable String fout) {
        String Z = "vadsrijk.z9verhaal.";
        List<Praat.Regel> l = new ArrayList<>();
        if (fout != null) {
            l.add(verteller("lied.fout." + fout));
        }
        l.add(new Praat.Regel(null, "vadsrijk.npc.naam.z9_repelguhtje", Z + "lied.0"));
        l.add(verteller("lied.1"));
        l.add(new Praat.Regel(null, "vadsrijk.npc.naam.z9_repelguhtje", Z + "lied.2"));
        Z9Keuze.vraag(p, l, 1,
                new Z9Keuze.Keus(Z + "lied.keus.0", x -> lied(x, "0")),
                new Z9Keuze.Keus(Z + "lied.keus.1", x -> {
                    Z9Verhaal.zeg(x, "lied.klaar", ChatFormatting.GOLD);
                    meld(x, "nietluisteren");
                }),
                new Z9Keuze.Keus(Z + "lied.keus.2", x -> lied(x, "2")));
    }

    /**
     * Hoogstens drie slotregels van je afgesloten sprookjes (of, zonder die, van de eerste drie),
     * geschud met een vaste volgorde per speler en plek.
     */
    private static void voorlezen(ServerPlayer p, String plek) {
        // Collects the fairy tales whose ending is done, and falls back to the first three when
        // there are none.
        List<String> eigen = new ArrayList<>(Z9Ids.SPROOKJES.stream().filter(s -> Z9Stand.slot(p, s)).toList());
        if (eigen.isEmpty()) {
            eigen.addAll(Z9Ids.SPROOKJES.subList(0, 3));
        }
        // The seed comes from the player's UUID hash and the place name, so a player sees the same
        // order at a given place every time.
        Collections.shuffle(eigen, new Random(p.getUUID().hashCode() * 31L + plek.hashCode()));
        int n = Math.min(3, eigen.size());
        Z9Keuze.Keus[] k = new Z9Keuze.Keus[n];
        for (int i = 0; i < n; i++) {
            k[i] = new Z9Keuze.Keus("vadsrijk.z9verhaal.slotregel." + eigen.get(i), x -> {
                // A pick counts only while the goal is open and this place has not been used yet,
                // so reopening a place reports nothing more.
                if (!wil(x, "z9:voorlezen") || !eenmalig(x, "voorlees_" + plek)) {
                    return;
                }
                Z9Verhaal.geluid(x, SoundEvents.BOOK_PAGE_TURN, 1f, 0.8f);
                // The reply variant follows the goal counter, capped at 2.
                Z9Verhaal.zeg(x, "voorlezen." + Math.min(2, stand(x, "z9:voorlezen")), ChatFormatting.GOLD);
                meld(x, "voorlezen");
            });
        }
        Z9Keuze.vraag(p, List.of(verteller("voorlezen.vraag")), 0, k);
    }

    static int pakjesOp(ServerPlayer p) {
        int n = 0;
        // Counts how many of the three packets have their pickup flag, from 0 to 3.
        for (int i = 1; i <= 3; i++) {
            n += gehad(p, "pakje_" + i) ? 1 : 0;
        }
        return n;
    }

    /** Pakjes ophalen en afleveren; wie met pakjes rent, krijgt een waarschuwing. */
    private static void pakjes(ServerPlayer p) {
        if (!wachtOp(p, "z9:pakje")) {
            return;
        }
        for (int i = 1; i <= 3; i++) {
            // Each packet is picked up once, within 2 blocks of it, and the line shows the new
            // total.
            if (bij(p, "z9_pakje_" + i, 2) && eenmalig(p, "pakje_" + i)) {
                Z9Verhaal.zeg(p, "pakje.op", ChatFormatting.GRAY, pakjesOp(p));
            }
        }
        // vast is the number of packets picked up but not yet delivered. Two picked up with a goal
        // counter of 1 gives 1.
        int vast = pakjesOp(p) - stand(p, "z9:pakje");
        // Sprinting while carrying undelivered packets gives a warning at most every 100 ticks.
        if (vast > 0 && p.isSprinting() && probeer(p, "mouw", 100)) {
            Z9Verhaal.zeg(p, "pakje.mouw", ChatFormatting.GRAY);
        }
        if (bij(p, "z9_pakje_af", 4)) {
            // At the drop-off, one report is sent per undelivered packet, and the line reads the
            // counter after those reports. With nothing to deliver, a hint plays at most every 200
            // ticks.
            for (int i = 0; i < vast; i++) {
                meld(p, "pakje");
            }
            if (vast > 0) {
                Z9Verhaal.zeg(p, "pakje.af", ChatFormatting.GRAY, stand(p, "z9:pakje"));
            } else if (probeer(p, "pakjehint", 200)) {
                Z9Verhaal.hint(p, "pakje.hint", ChatFormatting.GRAY);
            }
        }
    }

    /**
     * De sleep: na de start laat rennen je vallen en moet je opnieuw beginnen. Een negatieve waarde
     * telt de vallen; na drie keer telt rennen niet meer.
     */
    private static void sleep(ServerPlayer p) {
        // When the sleep goal is not next, for whatever reason, the sleep state is cleared.
        if (!wachtOp(p, "z9:sleep")) {
            SLEEP.remove(p.getUUID());
            return;
        }
        Integer fout = SLEEP.get(p.getUUID());
        // When not started or fallen, the start point begins the walk again and keeps the fall
        // count, since -fout turns -2 into 2.
        if (fout == null || fout < 0) {
            if (bij(p, "z9_sleep_start", 3)) {
                SLEEP.put(p.getUUID(), fout == null ? 0 : -fout);
                Z9Verhaal.zeg(p, "sleep.op", ChatFormatting.GOLD);
            } else if (bij(p, "z9_sleep_eind", 4) && probeer(p, "sleephint", 200)) {
                Z9Verhaal.hint(p, "sleep.hint", ChatFormatting.GOLD);
            }
            return;
        }
        // Sprinting while walking counts a fall and stores it as a negative value. The third fall
        // gives the help line, and from a count of 3 on sprinting is ignored. Example: at count 2
        // a sprint stores -3 and says sleep.hulp, and the start point then sets 3.
        if (p.isSprinting() && fout < 3) {
            SLEEP.put(p.getUUID(), -(fout + 1));
            Z9Verhaal.zeg(p, fout + 1 < 3 ? "sleep.val" : "sleep.hulp", ChatFormatting.GOLD);
            return;
        }
        // Reaching the end while walking plays the procession, at most once per 400 ticks.
        if (bij(p, "z9_sleep_eind", 4) && probeer(p, "optocht", 400)) {
            Z9Verhaal.speel(p, "optocht");
        }
    }

    /**
     * Mini spellen. Met de spelmodule telt een doel pas na lang rondhangen bij de plek als
     * geholpen; zonder die module telt het meteen bij aankomst.
     */
    private static void spelen(ServerPlayer p) {
        // Z9Verhaal.heeft("z9_spel") decides whether the game module path is used.
        boolean spel = Z9Verhaal.heeft("z9_spel");
        for (Map.Entry<String, String> e : SPEL_PLEK.entrySet()) {
            if (!wachtOp(p, e.getKey())) {
                continue;
            }
            String id = e.getKey().substring(e.getKey().lastIndexOf(':') + 1);
            if (spel) {
                if (!bij(p, e.getValue(), 14)) {
                    continue;
                }
                // Each pass within 14 blocks adds one for this game. The goal counts at HULP,
                // together with a help line.
                int n = NET.computeIfAbsent(p.getUUID(), k -> new HashMap<>()).merge(id, 1, Integer::sum);
                if (n < HULP) {
                    continue;
                }
                Z9Verhaal.zeg(p, "hulp", ChatFormatting.GRAY);
            } else {
                if (!bij(p, e.getValue(), 5)) {
                    continue;
                }
                // Without the module, arriving within 5 blocks counts at once. The slide also
                // moves the player to its drop point.
                Z9Verhaal.zeg(p, "stand." + id, ChatFormatting.GRAY);
                if (id.equals("roetsj")) {
                    Z9Verhaal.zet(p, Z9VerhaalPlekken.poi("z9_roetsj_af"), 0);
                }
            }
            // Clears all of this player's game counters, not only the one for this game.
            NET.remove(p.getUUID());
            // The chess goal is reported as a z9spel message, which gemeld stores as solved and
            // played. Every other game reports its own id.
            if (e.getKey().startsWith("z9spel:")) {
                NpcApi.meld(p, "z9spel", "schaak:opgelost");
            } else {
                meld(p, id);
            }
        }
    }

    /** Maakt de wolfbazen in de buurt wakker en geeft terug hoeveel. */
    static int wekWolf(ServerPlayer p, ServerLevel sl) {
        int n = 0;
        // Searches within 32 blocks of the player's bounding box.
        for (Entity e : sl.getEntities(p, p.getBoundingBox().inflate(32))) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                    .toString().equals("guhs:vr_z9_baas_wolf")) {
                try {
                    // maakWakker is looked up by reflection on the entity's class, so it must be
                    // public. A failure is logged and not counted.
                    e.getClass().getMethod("maakWakker", ServerPlayer.class).invoke(e, p);
                    n++;
                } catch (ReflectiveOperationException ex) {
                    LoggerFactory.getLogger("guhs/z9verhaal").warn("the wolf does not wake up", ex);
                }
            }
        }
        return n;
    }

    /**
     * Finishes the zone 9 tasks around the robot's placement at once: it wakes wolves, marks all
     * packets as picked up, starts the sleep at zero falls, and completes towels, hedges,
     * buildings, baskets, readings and finds within reach.
     */
    private static void robot(ServerPlayer p) {
        if (wachtOp(p, "z9:wolf") && bij(p, "z9_wolfveld", 20) && p.level() instanceof ServerLevel sl) {
            wekWolf(p, sl);
        }
        if (wachtOp(p, "z9:pakje")) {
            for (int i = 1; i <= 3; i++) {
                eenmalig(p, "pakje_" + i);
            }
        }
        if (wachtOp(p, "z9:sleep")) {
            SLEEP.putIfAbsent(p.getUUID(), 0);
        }
        if (wachtOp(p, "z9:handdoek") && bij(p, "z9_bedjes", 6)) {
            // Each bed child that has not had a towel reports once.
            BLUBS.stream().filter(b -> eenmalig(p, "handdoek_" + b)).forEach(b -> meld(p, "handdoek"));
        }
        for (int i = 1; i <= 3; i++) {
            // Being near the first hedge, building or basket point marks all three of that kind
            // and reports each one once.
            if (wachtOp(p, "z9:heg") && bij(p, "z9_heg_1", 6) && eenmalig(p, "heg_" + i)) {
                meld(p, "heg");
            }
            if (wachtOp(p, "z9:huis_wolf") && bij(p, "z9_bouw_1", 6) && eenmalig(p, "bouw_" + i)) {
                meld(p, "huis_wolf");
            }
            if (wachtOp(p, "z9:mandje") && bij(p, "z9_mandje_1", 6) && eenmalig(p, "mandje_" + i)) {
                meld(p, "mandje");
            }
        }
        for (String plek : VOORLEES) {
            // All three reading places count when the player is near the inkpot top.
            if (wachtOp(p, "z9:voorlezen") && bij(p, "z9_inktpot_top", 6) && eenmalig(p, "voorlees_" + plek)) {
                meld(p, "voorlezen");
            }
        }
        for (Map.Entry<String, Map<String, BlockPos>> e : Z9VerhaalPlekken.VONDST.entrySet()) {
            String quest = Z9VerhaalPlekken.VONDST_QUEST.get(e.getKey());
            // The first position of each find group is used as its anchor. Within 12 blocks of it,
            // while the group's quest is active, every find in the group is found.
            BlockPos eerste = e.getValue().values().iterator().next();
            if (quest != null && actief(p, quest) && p.level() instanceof ServerLevel sl
                    && NpcHaken.bij(p, eerste, 12, 12)) {
                e.getValue().forEach((id, b) -> Z9Vondsten.vind(p, sl, e.getKey(), id, b));
            }
        }
    }

    /**
     * Erases the player's zone 9 story data: the five quest log maps, the find maps, the seen
     * lookouts, the extra story data, and the in-memory cooldowns and choices. SLEEP is not
     * touched here; sleep and uitgelogd clear it.
     */
    static void vergeet(ServerPlayer p) {
        for (String m : new String[]{SCHATTEN, GEGEVEN, BRIEVEN, GEHEIM, STROOK}) {
            Questlog.data(p).remove(m);
        }
        for (String m : Z9VerhaalPlekken.VONDST.keySet()) {
            Questlog.data(p).remove(m);
        }
        for (String id : Z9VerhaalPlekken.UITKIJK_IDS) {
            Spelers.data(p).gezien.remove("vr_w_uitkijk_" + id);
        }
        Spelers.data(p).extra.remove("z9verhaal");
        vergeetBij(p);
        Z9Keuze.vergeet(p);
    }

    static void vergeetBij(ServerPlayer p) {
        UUID id = p.getUUID();
        // Clears the cooldowns and game counters, but SLEEP is kept.
        GEPROBEERD.remove(id);
        NET.remove(id);
    }

    static void uitgelogd(ServerPlayer p) {
        // On logout SLEEP is dropped as well, so an unfinished sleep walk must be started again.
        vergeetBij(p);
        SLEEP.remove(p.getUUID());
    }
}
