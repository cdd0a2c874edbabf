/*
 * Wires zone 8's story logic into shared hook lists and reacts to NPC clicks, area entry,
 * gathering and quest events. Most of its checks run from a server tick, every ten ticks per
 * player. Each check compares the player's position against named points from Z8VerhaalPlekken and
 * against the player's open quest goals. Progress goes out as NpcApi.meld with type "z8", or
 * through Questlog.tel. Per-player state comes in two kinds: persistent tag maps reached through
 * Questlog.map, such as GEGEVEN for once-only events, and in-memory maps keyed by UUID for
 * throttles, counters, positions and greetings. vergeetBij clears only the in-memory maps, while
 * vergeet clears both kinds. registreer hooks most entry points, but tick is not among them, so
 * the server loop must call it itself.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.ambacht.MateriaalTas;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;
import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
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
import nl.qualero.guhs.feature.vadsrijk.piep.leven.PpGebied;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9Haken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De zone-8-haken: gebieden, kliks, meldingen, quest-doelen, de stap (plekken,
 * verhaalplekken, geheimen) en de opruiming.
 */
public final class Z8Haken {

    /**
     * Namen van de questlog-mappen van zone 8.
     */
    public static final String KNUFFELS = "z8_knuffels";
    /**
     * Like KNUFFELS, these are keys for Questlog.map and Questlog.data. GEGEVEN holds the
     * once-only flags written by eenmalig, BRIEVEN holds the letters already read (goedDaar checks
     * its "goed" entry), and vergeet removes all four.
     */
    public static final String SCHATTEN = "z8_schatten";
    public static final String GEGEVEN = "z8_gegeven";
    public static final String BRIEVEN = "z8_brieven";

    static final String S08 = "z8_s08_elf";
    /**
     * bel and the mol-door check in verhaal read this quest's Questlog.status. They treat 0 as the
     * state in which the quest may still be accepted by ringing the bell.
     */
    static final String MOL1 = "z8_mol1_bel";
    static final String MOL3 = "z8_mol3_boven";

    /**
     * De zes questketens: per keten de quest-id's op volgorde.
     */
    public static final Map<String, List<String>> KETENS = Map.of("hert",
            List.of("z8_he1_wielen", "z8_he2_proefrit", "z8_he3_lange_baan"), "zwaan",
            List.of("z8_zn1_nummer_vier", "z8_zn2_ander_lied", "z8_zn3_premiere"), "beer",
            List.of("z8_be1_ketting", "z8_be2_boodschappen", "z8_be3_ketel"), "das",
            List.of("z8_da1_welkomsttaart", "z8_da2_tuin", "z8_da3_thee", "z8_da4_vies"), "zwaard",
            List.of("z8_zw1_trekken", "z8_zw2_thee", "z8_zw3_broodmes"), "mol",
            List.of("z8_mol1_bel", "z8_mol2_streep", "z8_mol3_boven"));

    /**
     * Quests waarvan ook latere open plaats-doelen tellen, niet alleen het eerstvolgende.
     */
    static final Set<String> LOS = Set.of("z8_he2_proefrit");
    /**
     * NPC's die omhelsd kunnen worden.
     */
    static final Set<String> BEREN = Set.of("z8_omhelm", "z8_bouillon", "z8_ketting", "z8_zoutbaard", "z8_branding",
            "z8_bram", "z8_bertus", "z8_knuffelbeer_1", "z8_knuffelbeer_2", "z8_knuffelbeer_3", "z8_knuffelbeer_4",
            "z8_knuffelbeer_5", "z8_knuffelbeer_6");
    /**
     * De knabbelridders van de knabbeltest.
     */
    static final Set<String> KNABBELRIDDERS = Set.of("z8_keurig_veld", "z8_recht_veld", "z8_stijf");
    /**
     * Baas-doel → entiteit-id; zolang die entiteit niet bestaat, meldt de plek het doel.
     */
    private static final Map<String, String> BAAS_MELD = Map.of("reus", "guhs:vr_z8_baas_reus", "draak",
            "guhs:vr_z8_baas_draak");
    /**
     * De puzzels (doel → plek).
     */
    private static final Map<String, String> PUZZEL = Map.of("puzzel_hert", "z8_lange_baan", "puzzel_zwaan",
            "z8_puzzel_zwaan", "puzzel_beer", "z8_katrol_1");

    /**
     * Only static members; never instantiated.
     */
    private Z8Haken() {
    }

    /**
     * Every handler is added once per call, so this should run a single time at startup.
     */
    static void registreer() {
        Haken.GEBIED_BETREDEN.add(Z8Haken::gebied);
        NpcHaken.EIGEN_POI.add(id -> id.startsWith("z8_"));
        QuestMotor.KLIK_VOOR.add(Z8Haken::klikVoor);
        // vergeetBij runs before stap, so earlier probeer timestamps, the stille-boom count and
        // the greeting memory cannot hold back what this forced step checks.
        QuestRobot.PLEK_HAKEN.add((p, sl) -> {
            vergeetBij(p);
            stap(p, sl);
        });
        QuestRobot.SPOEL.add(Z8Verhaal::spoel);
        QuestRobot.LOS_OP.add(Z8Keuze::losOp);
        NpcApi.MELD.add(Z8Haken::gemeld);
        NpcApi.QUEST_KLAAR.add(Z8Haken::questKlaar);
        MateriaalTas.GEGEVEN.add(Z8Haken::verzameld);
        QuestStap.ROUTES.add(Z8Haken::route);
    }

    /**
     * Een quest actief bij de speler?
     */
    static boolean actief(ServerPlayer p, String quest) {
        return Questlog.actief(p, quest);
    }

    /**
     * Is dit doel het eerstvolgende onvoltooide doel van een actieve quest?
     */
    static boolean wachtOp(ServerPlayer p, String doel) {
        // Looks only at the first unfinished goal of each active quest; the break stops that
        // quest's scan there whether or not it matched. Example: goals [a done, b open, c open]
        // give wachtOp(b) true and wachtOp(c) false.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                if (!Questlog.doelKlaar(p, q, i)) {
                    if (q.doelen().get(i).doel().equals(doel)) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Staat dit doel ergens onvoltooid in een actieve quest, ongeacht de volgorde?
     */
    static boolean wil(ServerPlayer p, String doel) {
        // Unlike wachtOp, any unfinished goal with this name matches, wherever it sits in the
        // quest.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                if (q.doelen().get(i).doel().equals(doel) && !Questlog.doelKlaar(p, q, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Al eens uitgegeven?
     */
    static boolean gehad(ServerPlayer p, String id) {
        // A missing key reads as false, so anything never recorded counts as not yet given.
        return Questlog.map(p, GEGEVEN).getBooleanOr(id, false);
    }

    /**
     * Eenmalig uitdelen: true = nu doen (dit keer al vastgelegd).
     */
    static boolean eenmalig(ServerPlayer p, String id) {
        // Check and record in one call: the first call for an id returns true and stores it in
        // GEGEVEN, and every later call returns false until vergeet drops that map. Callers
        // separate their ids with prefixes such as "omhelsd_", "knabbel_", "kom_", "modder_",
        // "stamp_", "na_" and "extra_".
        if (gehad(p, id)) {
            return false;
        }
        Questlog.map(p, GEGEVEN).putBoolean(id, true);
        return true;
    }

    /**
     * Een zone-8-melding aan de NPC-api.
     */
    static void meld(ServerPlayer p, String wat) {
        // Sends with type "z8". gemeld listens on the same NpcApi.MELD channel but only acts on
        // waarde "finale".
        NpcApi.meld(p, "z8", wat);
    }

    /**
     * Drie Minecraft-dagen in ticks.
     */
    static final int DRIE_DAGEN = 72_000;
    /**
     * [0]: stappen stilstaan bij de stille boom; [2]: kloppen op Dapper.
     */
    private static final Map<UUID, int[]> TELLER = new HashMap<>();
    /**
     * Last position per player recorded by stilleBoom while near the tree; the next call compares
     * against it to detect movement.
     */
    private static final Map<UUID, Vec3> STIL = new HashMap<>();
    /**
     * Tijd van de laatste groet per speler.
     */
    private static final Map<UUID, Long> GROET = new HashMap<>();
    /**
     * Last area in which groet ran its check; tick removes the entry when the player is outside a
     * city, so walking back in counts as a fresh entry.
     */
    private static final Map<UUID, String> IN_GEBIED = new HashMap<>();

    /**
     * Laatste poging per speler en soort (zie probeer).
     */
    private static final Map<UUID, Map<String, Long>> GEPROBEERD = new HashMap<>();

    /**
     * Creates three zeroed slots on first use. Slot 0 is the stille-boom count and slot 2 the
     * knocks on Dapper; both live only in memory, so vergeetBij resets them.
     */
    private static int[] teller(ServerPlayer p) {
        return TELLER.computeIfAbsent(p.getUUID(), k -> new int[3]);
    }

    /**
     * Hoogstens eens per {@code ticks} per soort; false = te vroeg.
     */
    static boolean probeer(ServerPlayer p, String wat, int ticks) {
        // Throttles by game time per player and per key wat; keys are free text, so each caller
        // chooses its own.
        long nu = p.level().getGameTime();
        var m = GEPROBEERD.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
        Long was = m.get(wat);
        // Refuses only when an earlier time exists, lies less than ticks ago, and is not in the
        // future; if the stored time is ahead of now, the attempt is allowed and overwritten.
        // Example with ticks 900 and was 1000: now 1899 gives false (899 < 900), now 1900 gives
        // true.
        if (was != null && nu - was < ticks && nu >= was) {
            return false;
        }
        // A successful attempt stores now, so the next window is measured from this moment.
        m.put(wat, nu);
        return true;
    }

    // --- na de eindbaas ---

    /**
     * Een melding: de finale onthult het verhaal.
     */
    static void gemeld(ServerPlayer p, String soort, String waarde) {
        // Both this melding and the quest below lead to the same Z8Verhaal.onthuld call, so either
        // path triggers it.
        if (soort.equals("z8") && waarde.equals("finale")) {
            Z8Verhaal.onthuld(p);
        }
    }

    /**
     * Een quest klaar: de finale-quest doet dezelfde onthulling.
     */
    static void questKlaar(ServerPlayer p, String quest) {
        if (quest.equals("z8_hq04_finale")) {
            Z8Verhaal.onthuld(p);
        }
    }

    // --- verzamelen ---

    /**
     * Tier-6+ hout of kruid in zone 8 tijdens z8_hq02d_riemleer levert het gevraagde quest-item.
     */
    static void verzameld(ServerPlayer p, ItemStack s) {
        // Materialen.van yields null for stacks that are not gathering materials; those stop at
        // the first check.
        Materialen.Materiaal m = Materialen.van(s);
        if (m == null || m.tier() < 6 || !actief(p, "z8_hq02d_riemleer")
                || !Z8VerhaalPlekken.zone8(p.getX(), p.getY(), p.getZ())) {
            return;
        }
        // Wood maps to "taaie_bast" and herbs to "vlas"; any other node kind gives null and
        // nothing is handed out.
        String id = m.soort() == NodeSoort.HOUT ? "taaie_bast"
                : m.soort() == NodeSoort.KRUID ? "vlas" : null;
        // The item is given only while a goal named "guhs:vr_z8_npc_" plus the id is still
        // unfinished in an active quest, so gathering past that point yields no extra quest items.
        if (id != null && wil(p, "guhs:vr_z8_npc_" + id)) {
            Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item(id)));
            // The message key for taaie_bast is shortened to "bast".
            Z8Verhaal.zeg(p, id.equals("vlas") ? "vlas" : "bast", ChatFormatting.GREEN);
            Questlog.kijkLive(p);
        }
    }

    /**
     * Een scène van regels onder vadsrijk.z8verhaal.
     */
    private static void regels(ServerPlayer p, @Nullable RijkGuh g, String... keys) {
        // Every key gets the "vadsrijk.z8verhaal." prefix and the same speaker g, which may be
        // null. All lines play as one scene under "vr_z8_verhaal".
        List<Praat.Regel> l = new ArrayList<>();
        for (String k : keys) {
            l.add(new Praat.Regel(g, "", "vadsrijk.z8verhaal." + k));
        }
        Praat.scene(p, "vr_z8_verhaal", l);
    }

    // --- kliks ---

    /**
     * Klik op een NPC, vóór de QuestMotor. false = de QuestMotor mag verder.
     */
    static boolean klikVoor(ServerPlayer p, RijkGuh g) {
        // Branches are tried in order, and the first that returns true ends the click. Returning
        // true keeps QuestMotor from handling it; false lets QuestMotor continue.
        String id = g.npcId();
        if (!id.startsWith("z8_")) {
            return false;
        }
        // A zone-8 NPC the player may not see yet still swallows the click, so QuestMotor never
        // acts on it.
        if (!Z8Zicht.ziet(p, id)) {
            return true;
        }
        // Beren: eerste keer een omhelzing, knuffelberen daarna een vaste zin
        if (BEREN.contains(id)) {
            if (wil(p, "z8:omhelzing") && eenmalig(p, "omhelsd_" + id)) {
                omhelzing(p, g, Math.floorMod(id.hashCode(), 5));
                meld(p, "omhelzing");
                return true;
            }
            // Only knuffelberen that were hugged before get the fixed "omhelzing.al" line. Other
            // bears fall through to the checks below.
            if (id.startsWith("z8_knuffelbeer_") && gehad(p, "omhelsd_" + id)) {
                omhelzing(p, g, -1);
                return true;
            }
        }
        // && binds tighter than ||, so a knight answers while the knabbeltest goal is open, or
        // during z8_hq03_toernooi once already nibbled.
        if (KNABBELRIDDERS.contains(id) && (wil(p, "z8:knabbeltest")
                || actief(p, "z8_hq03_toernooi") && gehad(p, "knabbel_" + id))) {
            // eenmalig makes the first click report knabbeltest; every later click only plays
            // "knabbel.al".
            boolean nieuw = eenmalig(p, "knabbel_" + id);
            regels(p, g, nieuw ? "knabbel." + id : "knabbel.al");
            if (nieuw) {
                meld(p, "knabbeltest");
            }
            return true;
        }
        // Every knecht click is consumed here, even when kom finds no open goal or the bowl was
        // already given.
        if (id.startsWith("z8_knecht_")) {
            kom(p, id.substring("z8_knecht_".length()));
            return true;
        }
        // Cases that do not return drop out of the switch to extra, midden and na below. Arrow
        // cases never run into the next case.
        switch (id) {
            case "z8_dapper" -> {
                // Drie keer kloppen stelt het paard gerust
                if (wil(p, "z8:paard_gerust")) {
                    // Each knock raises the pitch: n = 1, 2, 3 give 1.0, 1.2 and 1.4. The message
                    // key is capped at "klop.3", and the count resets to 0 once three knocks are
                    // reached.
                    int n = ++teller(p)[2];
                    p.level().playSound(null, g.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                            SoundSource.NEUTRAL, 1f, 0.8f + 0.2f * n);
                    Z8Verhaal.zeg(p, "klop." + Math.min(3, n), ChatFormatting.GOLD);
                    if (n >= 3) {
                        teller(p)[2] = 0;
                        Z8Verhaal.doe(p, "z8_rijdier:ridderpaard");
                        meld(p, "paard_gerust");
                    }
                    return true;
                }
            }
            // Starts the tea quiz at question 1 while the puzzel_das goal is open anywhere in an
            // active quest.
            case "z8_recht" -> {
                if (wil(p, "z8:puzzel_das")) {
                    thee(p, g, 1, false);
                    return true;
                }
            }
            // Asks only when finale is the next open goal. "nee" does nothing, so the next click
            // asks again.
            case "z8_trompetje" -> {
                if (wachtOp(p, "z8:finale")) {
                    Z8Keuze.vraag(p, List.of(new Praat.Regel(g, "", "vadsrijk.z8verhaal.finale.vraag")), 0,
                            new Z8Keuze.Keus("vadsrijk.z8verhaal.finale.ja", x -> Z8Verhaal.speel(x, "finale")),
                            new Z8Keuze.Keus("vadsrijk.z8verhaal.finale.nee", x -> {
                            }));
                    return true;
                }
            }
            // Offered only when z8_wapen is present; "later" does nothing, so the offer repeats on
            // the next click.
            case "z8_verfje" -> {
                if (wil(p, "z8spel:wapen:gemaakt") && Z8Verhaal.heeft("z8_wapen")) {
                    String Z = "vadsrijk.z8verhaal.";
                    Z8Keuze.vraag(p, List.of(new Praat.Regel(g, "", Z + "verfje.0"),
                                    new Praat.Regel(g, "", Z + "verfje.1"), new Praat.Regel(g, "", Z + "verfje.2")),
                            0, new Z8Keuze.Keus(Z + "verfje.optie", x -> Z8Verhaal.doe(x, "z8_wapen:teken")),
                            new Z8Keuze.Keus(Z + "verfje.later", x -> {
                            }));
                    return true;
                }
            }
            case "z8_graafgraaf" -> {
                // Without a return, this click still reaches extra, midden and na after the bell
                // and molGevonden.
                if (Questlog.status(p, MOL1) == 0) {
                    bel(p);
                }
                Z8Verhaal.molGevonden(p);
            }
            case "z8_hinkepoot" -> {
                // After "goed" is stored in BRIEVEN, goedDaar fails and this NPC falls through to
                // the general handling.
                if (goedDaar(p)) {
                    Z8Verhaal.brief(p, "goed");
                    return true;
                }
            }
            default -> {
            }
        }
        extra(p, id);
        return midden(p, g, id) || na(p, g, id);
    }

    /**
     * Een omhelzing: regel, hartjes en geluid. n<0 = al eerder omhelsd.
     */
    private static void omhelzing(ServerPlayer p, RijkGuh g, int n) {
        // n < 0 selects the already-hugged line; otherwise n picks "omhelzing.0" to "omhelzing.4".
        regels(p, g, n < 0 ? "omhelzing.al" : "omhelzing." + n);
        if (p.level() instanceof ServerLevel sl) {
            // Sends eight hearts around the player's head through the ServerLevel overload that
            // takes the player as the first argument.
            sl.sendParticles(p, ParticleTypes.HEART, true, true, p.getX(), p.getY() + 1.6, p.getZ(), 8, 0.5, 0.4, 0.5,
                    0.02);
        }
        // With a null source player, the sound is played for nearby players, including p.
        p.level().playSound(null, p.blockPosition(), SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 1f, 0.7f);
    }

    /**
     * Tussentijdse praat-doelen op de inlever-NPC van een z8-quest: telt het open
     * praat-doel als het aan de beurt is, anders een hint naar de huidige stap.
     */
    private static boolean midden(ServerPlayer p, RijkGuh g, String id) {
        // Considers only z8 quests handed in at this NPC that also have praat text for it; all
        // other quests are left to QuestMotor.
        for (Quest q : Questlog.actieve(p)) {
            if (!q.inleveren().equals(id) || !q.id().startsWith("z8_") || !q.praat().containsKey(id)) {
                continue;
            }
            // n counts PRAAT goals aimed at this NPC, open is the first unfinished one of them,
            // and eerste is the first unfinished goal of any kind.
            int n = 0;
            int open = -1;
            int eerste = -1;
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                boolean praat = d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(id);
                n += praat ? 1 : 0;
                if (!Questlog.doelKlaar(p, q, i)) {
                    if (eerste < 0) {
                        eerste = i;
                    }
                    if (praat && open < 0) {
                        open = i;
                    }
                }
            }
            // A single talk goal for this NPC, or none left open, is left to QuestMotor.
            if (n < 2 || open < 0) {
                continue;
            }
            // The open talk goal is the final goal. When it is also the current one, false hands
            // it to QuestMotor; when earlier goals are still open, the hint below plays. Example:
            // [PRAAT done, GEBIED open, PRAAT open] gives n=2, eerste=1, open=2, so the hint
            // plays.
            if (open == q.doelen().size() - 1) {
                // het laatste doel zelf aan de beurt: dat laat de QuestMotor over
                if (eerste == open) {
                    return false;
                }
            } else if (eerste == open || q.id().equals("z8_hq05_ronde_tafel")) {
                Quest.Doel d = q.doelen().get(open);
                // The x == d predicate matches by identity, so only this exact goal object is
                // counted, not another goal with equal fields.
                Questlog.tel(p, d.type(), x -> x == d, 1);
                Praat.scene(p, "vr_z8_verhaal", QuestMotor.regels(p, g, q.praat().get(id),
                        q.sleutel() + ".praat." + id + "."));
                return true;
            }
            // Otherwise the NPC says the quest's ".bezig" line plus a hint built from the current
            // QuestStap's what and where.
            QuestStap s = QuestStap.van(p, q);
            Praat.scene(p, "vr_z8_verhaal", List.of(new Praat.Regel(g, "", q.sleutel() + ".bezig"),
                    new Praat.Regel(g, "", "vadsrijk.npc.stap.hint", s.wat(), s.waar())));
            return true;
        }
        return false;
    }

    // Na de raid of de onthulling: een willekeurige losse regel, zolang de NPC niet bezet is.
    private static boolean na(ServerPlayer p, RijkGuh g, String id) {
        List<String> l = new ArrayList<>();
        // Raid lines take priority; the reveal lines are only collected when no raid line exists
        // for this NPC.
        if (Questlog.vlag(p, "z8_brie_om")) {
            voeg(l, "na.raid." + id);
        }
        // z8_korstje unlocks with the finished z8_zw3_broodmes quest instead of the z8_onthuld
        // flag.
        if (l.isEmpty() && (id.equals("z8_korstje") ? Questlog.klaar(p, "z8_zw3_broodmes")
                : Questlog.vlag(p, "z8_onthuld"))) {
            voeg(l, "na." + id);
        }
        // An NPC still needed by a quest, or one with a quest to give, skips these lines so the
        // click reaches QuestMotor.
        if (l.isEmpty() || bezet(p, id)) {
            return false;
        }
        String k = l.get(p.getRandom().nextInt(l.size()));
        // NPC's met een dienst zeggen elke regel maar één keer, zodat hun dienst bereikbaar blijft
        if (dienst(id) && !eenmalig(p, "na_" + k)) {
            return false;
        }
        Praat.scene(p, "vr_z8_verhaal", List.of(new Praat.Regel(g, "", k)));
        return true;
    }

    /**
     * Regels .0, .1, … toevoegen zolang ze bestaan.
     */
    private static void voeg(List<String> l, String sleutel) {
        // Stops at the first missing index, so a gap hides every later line. Example: with .0 and
        // .1 present and .2 missing, two keys are added.
        for (int i = 0; Language.getInstance().has("vadsrijk.z8verhaal." + sleutel + "." + i); i++) {
            l.add("vadsrijk.z8verhaal." + sleutel + "." + i);
        }
    }

    /**
     * Heeft de NPC een rol, extra-dienst of reisfunctie?
     */
    private static boolean dienst(String id) {
        NpcDef d = Npcs.van(id);
        // Parsed as (d != null && d.rol() != null) || extra service || travel NPC, so an NPC
        // without a definition can still count through the last two.
        return d != null && d.rol() != null || QuestMotor.EXTRA.containsKey(id) || QuestMotor.reisNpc(id);
    }

    /**
     * Speelt de NPC een rol in een actieve quest, of heeft hij een beschikbare quest te geven?
     */
    static boolean bezet(ServerPlayer p, String id) {
        // Being the giver or the hand-in NPC of any active quest makes the NPC busy at once;
        // otherwise only unfinished goals naming it count.
        for (Quest q : Questlog.actieve(p)) {
            if (!q.gever().equals(id) && !q.inleveren().equals(id)) {
                for (int i = 0; i < q.doelen().size(); i++) {
                    if (q.doelen().get(i).doel().equals(id) && !Questlog.doelKlaar(p, q, i)) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        // Also busy when it gives a quest that is not automatic and that Questlog.beschikbaar
        // reports available to this player.
        for (Quest q : Quests.alle().values()) {
            if (q.gever().equals(id) && !q.auto() && Questlog.beschikbaar(p, q)) {
                return true;
            }
        }
        return false;
    }

    private static void extra(ServerPlayer p, String id) {
        // Each NPC has one unlock condition; when it holds, the "extra." line is said once per
        // player through the "extra_" key.
        String k = switch (id) {
            case "z8_trompetje_poort" -> Questlog.vlag(p, "zone7_klaar") ? "trompetje" : null;
            case "z8_uilke" ->
                Questlog.vlag(p, "zone7_klaar") && Questlog.klaar(p, "z8_hq01_inschrijving") ? "uilke" : null;
            case "z8_loof" -> Questlog.vlag(p, "z7_wijsneus_opgevrolijkt") ? "loof" : null;
            case "z8_ruiltje" -> Questlog.vlag(p, "zone6_klaar") ? "ruiltje" : null;
            // Needs both the z6raid "clear" entry in the player's extra data and the zone8_klaar
            // flag.
            case "z8_bram" -> Spelers.data(p).extra("z6raid").getBooleanOr("clear", false)
                    && Questlog.vlag(p, "zone8_klaar") ? "bram" : null;
            case "z8_snurkema" -> PpGebied.gevonden(p) ? "snurkema" : null;
            default -> null;
        };
        if (k != null && eenmalig(p, "extra_" + k)) {
            Z8Verhaal.zegt(p, id, "extra." + k);
        }
    }

    /**
     * Na de raid, drie dagen speeltijd later, en de brief "goed" nog niet gehad?
     */
    private static boolean goedDaar(ServerPlayer p) {
        if (!Questlog.vlag(p, "z8_brie_om") || Questlog.map(p, BRIEVEN).getBooleanOr("goed", false)) {
            return false;
        }
        CompoundTag d = Spelers.data(p).extra("z8verhaal");
        // PLAY_TIME is a tick count, matching DRIE_DAGEN. Example: raidTijd 100000 and now 172000
        // give 72000 ≥ 72000, so true.
        int nu = p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
        // Without a stored raidTijd the result is false; langzaam is what writes it.
        return d.contains("raidTijd") && nu - d.getIntOr("raidTijd", nu) >= DRIE_DAGEN;
    }

    // --- Das ---

    /**
     * De thee-puzzel: drie vragen, elk met een foute, goede en halve keus.
     */
    private static void thee(ServerPlayer p, RijkGuh g, int n, boolean nee) {
        // n is the question from 1 to 3, and nee means the previous answer was wrong or half
        // right.
        List<Praat.Regel> l = new ArrayList<>();
        String Z = "vadsrijk.z8verhaal.";
        if (nee) {
            l.add(new Praat.Regel(g, "", Z + "thee.nee"));
        } else if (n == 1) {
            l.add(new Praat.Regel(g, "", Z + "thee.welkom"));
        }
        l.add(new Praat.Regel(g, "", Z + "thee." + n));
        // Both "fout" and "half" repeat the same question, prefixed with "thee.nee". Only "goed"
        // advances, and the third goed answer ends the quiz and reports puzzel_das.
        Z8Keuze.vraag(p, l, 1,
                new Z8Keuze.Keus(Z + "thee." + n + ".fout", x -> thee(x, g, n, true)),
                new Z8Keuze.Keus(Z + "thee." + n + ".goed", x -> {
                    if (n < 3) {
                        thee(x, g, n + 1, false);
                    } else {
                        regels(x, g, "thee.klaar");
                        meld(x, "puzzel_das");
                    }
                }),
                new Z8Keuze.Keus(Z + "thee." + n + ".half", x -> thee(x, g, n, true)));
    }

    // --- poort, mol, das ---

    /**
     * Het rijm aan de schrijftafel: drie regels, dan de vraag; een fout antwoord begint opnieuw.
     */
    private static void rijm(ServerPlayer p, @Nullable String fout) {
        String Z = "vadsrijk.z8verhaal.";
        List<Praat.Regel> l = new ArrayList<>();
        // A wrong answer names its choice in the "rijm.fout." key and replays all three lines and
        // the question.
        if (fout != null) {
            l.add(new Praat.Regel(null, "vadsrijk.npc.verteller", Z + "rijm.fout." + fout));
        }
        for (int i = 1; i <= 3; i++) {
            l.add(new Praat.Regel(null, "vadsrijk.npc.verteller", Z + "vondst.z8_dichtregels." + i));
        }
        l.add(new Praat.Regel(null, "vadsrijk.npc.verteller", Z + "rijm.vraag"));
        Z8Keuze.vraag(p, l, 0,
                new Z8Keuze.Keus(Z + "rijm.acht", x -> {
                    Z8Verhaal.zegt(x, "z8_odette", "rijm.goed");
                    meld(x, "rijm");
                }),
                new Z8Keuze.Keus(Z + "rijm.zeven", x -> rijm(x, "zeven")),
                new Z8Keuze.Keus(Z + "rijm.raam", x -> rijm(x, "raam")));
    }

    /**
     * De molbel: neemt de eerste mol-quest aan als die beschikbaar is, en belt.
     */
    static void bel(ServerPlayer p) {
        // Quests.van can yield null; acceptance then is skipped, but the sound, line and mol_bel
        // melding still follow.
        Quest q = Quests.van(MOL1);
        if (q != null && Questlog.status(p, MOL1) == 0 && Questlog.beschikbaar(p, q)) {
            Questlog.neemAan(p, q);
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
                SoundSource.PLAYERS, 1f, 1.8f);
        Z8Verhaal.zeg(p, "mol.bel", ChatFormatting.GRAY);
        meld(p, "mol_bel");
    }

    /**
     * Een voerkom voor de knechten, eenmalig per nummer.
     */
    private static void kom(ServerPlayer p, String nr) {
        // Each bowl number counts once, and only while the voer_knecht goal is open; clicks on a
        // knecht and standing near a bowl share the same "kom_" key.
        if (wil(p, "z8:voer_knecht") && eenmalig(p, "kom_" + nr)) {
            Z8Verhaal.zeg(p, "kom", ChatFormatting.GRAY);
            p.level().playSound(null, p.blockPosition(), SoundEvents.GENERIC_DRINK.value(),
                    SoundSource.PLAYERS, 0.8f, 0.9f);
            meld(p, "voer_knecht");
        }
    }

    /**
     * Een willekeurige trompetregel uit de pool.
     */
    static String trompet(ServerPlayer p) {
        // Picks one of the keys ".0" to ".11".
        return "vadsrijk.z8verhaal.trompet." + p.getRandom().nextInt(12);
    }

    /**
     * Een z8-gebied betreden: tips, de driesprong-vlag en de groet.
     */
    static void gebied(ServerPlayer p, String gebied) {
        if (!gebied.startsWith("z8_")) {
            return;
        }
        Z8WereldPlekken.Gebied g = null;
        // Linear search; with duplicate ids the last match wins, and an unknown id leaves g null,
        // so the safe-town tip is skipped.
        for (var x : Z8WereldPlekken.GEBIEDEN)
            if (x.id().equals(gebied)) {
                g = x;
            }
        Tips.toon(p, "vadsrijk.npc.tip.z8_level");
        if (g != null && g.stad()) {
            Tips.toon(p, "vadsrijk.npc.tip.z8_veilig");
        }
        // The driesprong flag is also set by proximity in verhaal, so either route marks it.
        if (gebied.equals("z8_driesprong")) {
            Questlog.zetVlag(p, "z8_driesprong", true);
        }
        groet(p, gebied);
    }

    /**
     * De groet bij binnenkomst in een burcht of op het toernooiveld, als de vlag
     * van dat gebied staat; hoogstens eens per 6000 ticks.
     */
    private static void groet(ServerPlayer p, String gebied) {
        // Each area needs its own flag before a greeting can play; areas not listed never greet.
        String vlag = switch (gebied) {
            case "z8_hertenburcht" -> "z8_hert";
            case "z8_zwanenburcht" -> "z8_zwaan";
            case "z8_berenburcht" -> "z8_beer";
            case "z8_dassenburcht" -> "z8_onthuld";
            case "z8_toernooiveld" -> "zone8_klaar";
            default -> null;
        };
        long nu = p.level().getGameTime();
        // IN_GEBIED.put stores the area and returns the previous one, so only a change of area
        // passes. The -99999 default lets the first greeting through. Example: a greeting at tick
        // 10000 blocks the next until tick 16000. The put only runs once the flag check passes.
        if (vlag != null && Questlog.vlag(p, vlag)
                && !gebied.equals(IN_GEBIED.put(p.getUUID(), gebied))
                && nu - GROET.getOrDefault(p.getUUID(), -99999L) >= 6000L) {
            GROET.put(p.getUUID(), nu);
            // After zone 8 is finished, every greeting adds a note-block sound.
            if (Questlog.vlag(p, "zone8_klaar")) {
                Z8Verhaal.geluid(p, SoundEvents.NOTE_BLOCK_BIT.value(), 0.8f, 0.6f);
            }
            switch (gebied) {
                case "z8_hertenburcht" -> Z8Verhaal.zeg(p, Questlog.vlag(p, "zone8_klaar") ? "groet.hert"
                                : "groet.hert.zacht",
                        ChatFormatting.GREEN);
                case "z8_zwanenburcht" -> Z8Verhaal.zeg(p, "groet.zwaan", ChatFormatting.AQUA);
                case "z8_berenburcht" -> Z8Verhaal.zeg(p, "groet.beer", ChatFormatting.RED);
                case "z8_dassenburcht" -> Z8Verhaal.zeg(p, "na.groet.das", ChatFormatting.GRAY);
                case "z8_toernooiveld" -> Z8Verhaal.zeg(p, "groet.veld", ChatFormatting.GOLD, Component.translatable(trompet(p)));
                default -> {
                }
            }
        }
    }

    // --- route ---

    /**
     * Ligt dit punt op het vasteland van zone 8 (buiten zone 5)?
     */
    private static boolean vasteland(double x, double y, double z) {
        // Fixed bounds: x at least 3200, z below 400, y below 250, and the point not inside zone
        // Z5.
        return x >= 3200.0 && z < 400.0 && y < 250.0
                && VadsrijkZones.zoneVan(x, y, z) != VadsrijkZones.Zone.Z5;
    }

    /**
     * Is het doel te voet te bereiken?
     */
    public static boolean teVoet(ServerPlayer p, BlockPos d) {
        // Parsed as Z9 on foot || ((player or target in zone-8 places) && player on mainland &&
        // target on mainland).
        return Z9Haken.teVoet(p, d) || (Z8VerhaalPlekken.hier(p.getX(), p.getY(), p.getZ()) || Z8VerhaalPlekken.hier(d.getX() + .5, d.getY(), d.getZ() + .5))
                && vasteland(p.getX(), p.getY(), p.getZ()) && vasteland(d.getX(), d.getY(), d.getZ());
    }

    /**
     * Een doel in zone 8 dat niet te voet bereikbaar is: wijs eerst naar de luchthaven van zone 6.
     */
    static QuestStap route(ServerPlayer p, QuestStap s) {
        BlockPos d = s.doel();
        // Leaves the step unchanged unless it has a target, the player is in the realm, the target
        // is in zone 8, the player is outside zone 8, and the target cannot be reached on foot.
        if (d == null || !QuestStap.inRijk(p) || !Z8VerhaalPlekken.hier(d.getX() + .5, d.getY(), d.getZ() + .5)
                || Z8VerhaalPlekken.hier(p.getX(), p.getY(), p.getZ()) || teVoet(p, d)) {
            return s;
        }
        // Only the place text and the target change, both pointing at the zone-6 airport arrival;
        // quest, head, title, what and extra are kept.
        BlockPos ogen = Z6VerhaalPlekken.AANKOMST;
        return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(),
                Component.translatable("vadsrijk.npc.plek.poi.z6_luchthaven"), ogen, s.extra());
    }

    // --- de stap (server-tick) ---

    /**
     * Om de tien ticks: plekken, verhalen en geheimen voor wie in zone 8 staat.
     */
    static void tick(MinecraftServer server) {
        long t = server.getTickCount();
        // Runs on ticks 6, 16, 26 and so on; langzaam runs on the same offset every hundred ticks
        // (6, 106, …).
        if (t % 10 != 6) {
            return;
        }
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) {
            return;
        }
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) {
                continue;
            }
            // langzaam runs before the zone and scene checks, so the raid flag is set even outside
            // zone 8 or during a scene.
            if (t % 100 == 6) {
                langzaam(p);
            }
            // While a scene or a Z8Verhaal sequence plays, nothing else starts for this player.
            if (!Z8VerhaalPlekken.hier(p.getX(), p.getY(), p.getZ()) || RijkScenes.bezig(p) || Z8Verhaal.bezig(p)) {
                continue;
            }
            // Buiten een stad vergeet hij het gebied: erin stappen groet dan opnieuw.
            Z8WereldPlekken.Gebied g = Z8WereldPlekken.gebied(p.getX(), p.getZ());
            if (g == null || !g.stad()) {
                IN_GEBIED.remove(p.getUUID());
            }
            // Fixed order: welcome, then places, story and secrets, then the posts.
            aankomst(p);
            stap(p, sl);
            Z8Posten.tik(p, sl);
        }
    }

    /**
     * Na de zone-8-raid: de vlag zetten en het moment in speeltijd vastleggen.
     */
    static void langzaam(ServerPlayer p) {
        // The flag is set once when z8raid reports clear. raidTijd is stored only if absent, which
        // also grants vr_z8_brie and marks the data saved. Because vergeet removes z8verhaal, the
        // time is stored again afterwards if the flag is still set.
        if (Spelers.data(p).extra("z8raid").getBooleanOr("clear", false) && !Questlog.vlag(p, "z8_brie_om")) {
            Questlog.zetVlag(p, "z8_brie_om", true);
        }
        if (!Questlog.vlag(p, "z8_brie_om")) {
            return;
        }
        CompoundTag d = Spelers.data(p).extra("z8verhaal");
        if (!d.contains("raidTijd")) {
            d.putInt("raidTijd", p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)));
            GuhAdvancements.grant(p, "vr_z8_brie");
            Spelers.opgeslagen(p);
        }
    }

    /**
     * Een eenmalig welkom bij aankomst in zone 8.
     */
    private static void aankomst(ServerPlayer p) {
        // Only before z8_hq01_inschrijving has a status and outside dialogue. Players with z above
        // 40 get the tunnel variant, others the heath variant.
        if (Z8VerhaalPlekken.zone8(p.getX(), p.getY(), p.getZ())
                && Questlog.status(p, "z8_hq01_inschrijving") == 0 && !Praat.bezig(p) && eenmalig(p, "aankomst")) {
            Z8Verhaal.zeg(p, p.getZ() > 40.0 ? "aankomst.tunnel" : "aankomst.heide",
                    ChatFormatting.GOLD);
        }
    }

    /**
     * Plekken, verhalen en geheimen.
     */
    static void stap(ServerPlayer p, ServerLevel sl) {
        // stap is also run directly by the QuestRobot place hook, outside the ten-tick cycle.
        plekken(p, sl);
        verhaal(p, sl);
        geheimen(p, sl);
    }

    /**
     * Plek-doelen (poi:z8_...) op het eerstvolgende open doel; bij LOS-quests ook latere.
     */
    static void plekken(ServerPlayer p, ServerLevel sl) {
        // Already finished goals are skipped by continue, so the break lands on the first
        // unfinished goal. LOS quests instead test every unfinished goal.
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (Questlog.doelKlaar(p, q, i)) {
                    continue;
                }
                if (d.type() == Quest.Doel.Type.GEBIED && d.doel().startsWith("poi:z8_")) {
                    // Strips "poi:" to get the point id passed to Z8VerhaalPlekken.
                    String poi = d.doel().substring(4);
                    BlockPos b = Z8VerhaalPlekken.poi(poi);
                    if (b != null && NpcHaken.bij(p, b, Z8VerhaalPlekken.straal(poi), Z8VerhaalPlekken.hoogte(poi))) {
                        // Counts exactly this goal object, then plays the place's flavour moment.
                        Questlog.tel(p, d.type(), x -> x == d, 1);
                        bijPlek(p, sl, poi, b);
                    }
                }
                if (!LOS.contains(q.id())) {
                    break; // alleen het eerstvolgende open doel
                }
            }
        }
    }

    /**
     * Sfeermomenten bij specifieke plekken.
     */
    private static void bijPlek(ServerPlayer p, ServerLevel sl, String poi, BlockPos b) {
        switch (poi) {
            case "z8_tak_1", "z8_tak_2", "z8_tak_3" -> {
                Z8Verhaal.zeg(p, "valk.tak", ChatFormatting.YELLOW);
                Z8Verhaal.deeltjes(p, sl, ParticleTypes.CLOUD, Vec3.atCenterOf(b).add(0, 1.5, 0), 8, 0.4, 0.02);
            }
            case "z8_valkenklif" -> Z8Verhaal.zeg(p, "valk.klif", ChatFormatting.YELLOW);
            case "z8_jachtbos_mand" -> Z8Verhaal.zeg(p, "mand", ChatFormatting.GREEN);
            case "z8_das_poort" -> Z8Verhaal.zeg(p, "taart", ChatFormatting.GRAY);
            case "z8_riviermond" -> Z8Verhaal.zeg(p, "riviermond", ChatFormatting.AQUA);
            case "z8_mol_zaal" -> Z8Verhaal.molGevonden(p);
            case "z8_lange_baan_eind", "z8_vliegbaan_1", "z8_vliegbaan_2", "z8_vliegbaan_3" ->
                Z8Verhaal.zeg(p, "vlieg", ChatFormatting.GREEN);
            default -> {
            }
        }
    }

    // --- verhaalplekken ---

    private static boolean bij(ServerPlayer p, String poi, double straal, double hoogte) {
        // An unknown point id gives null and counts as not near.
        BlockPos b = Z8VerhaalPlekken.poi(poi);
        return b != null && NpcHaken.bij(p, b, straal, hoogte);
    }

    /**
     * Scènes en momenten die op de plek van de speler hangen.
     */
    static void verhaal(ServerPlayer p, ServerLevel sl) {
        // Een open keus wacht op antwoord: geen nieuwe scène erdoorheen.
        if (Praat.bezig(p) && Z8Keuze.open(p)) {
            return;
        }
        // Proximity to the crossroads sets the same flag as entering the z8_driesprong area.
        if (!Questlog.vlag(p, "z8_driesprong") && NpcHaken.bij(p, Z8WereldPlekken.DRIESPRONG, 24, 16)) {
            Questlog.zetVlag(p, "z8_driesprong", true);
        }

        // De weegschaal: de keuring aan de poort.
        if (wachtOp(p, "z8:vadskeuring") && bij(p, "z8_weegschaal", 3, 4)) {
            meld(p, "vadskeuring");
            Z8Verhaal.speel(p, "poort");
            return;
        }
        // Because verhaal runs every ten ticks, probeer with 900 replays this scene at most once
        // per 900 ticks while the goal stays open.
        if (wachtOp(p, "z8:vier_tenten") && bij(p, "z8_taart_midden", 40, 24) && probeer(p, "vier_tenten", 900)) {
            Z8Verhaal.speel(p, "vier_tenten");
            return;
        }
        if (wil(p, "z8:burcht_schuift") && bij(p, "z8_tolbrug", 8, 8) && probeer(p, "burcht_schuift", 900)) {
            Z8Verhaal.speel(p, "burcht_schuift");
            return;
        }
        // De kroonruïne zonder kerker: tekst in plaats van de kerker zelf.
        if (wachtOp(p, "z8:kerker_klaar") && !Z8Verhaal.heeft("z8_kerker") && bij(p, "z8_kroonruine", 8, 8)) {
            Z8Verhaal.zeg(p, "kerker.binnen", ChatFormatting.GRAY);
            Z8Verhaal.zeg(p, "kerker.fallback", ChatFormatting.GOLD);
            meld(p, "kerker_klaar");
        }
        // De ronde tafel; zonder kerker ook vanaf de kroonruïne.
        if (wachtOp(p, "z8:tafel") && (bij(p, "z8_ronde_tafel", 14, 8)
                        || !Z8Verhaal.heeft("z8_kerker") && bij(p, "z8_kroonruine", 8, 8)) && probeer(p, "tafel", 900)) {
            Z8Verhaal.speel(p, "tafel");
            return;
        }

        // Runs every step; it resets its own count when the player is away from the tree or the
        // goal is done.
        stilleBoom(p);
        if (wil(p, "z8:kettingbrug") && bij(p, "z8_kettingbrug", 7, 6)) {
            Z8Verhaal.zeg(p, "kettingbrug", ChatFormatting.GOLD);
            meld(p, "kettingbrug");
        }

        // A short 60-tick throttle, so an abandoned rhyme is asked again soon while the player
        // stays.
        if (wachtOp(p, "z8:rijm") && bij(p, "z8_schrijftafel", 4, 4) && !Praat.bezig(p) && probeer(p, "rijm", 60)) {
            rijm(p, null);
            return;
        }
        // Zwaard in de steen.
        if (wachtOp(p, "z8:zwaard_trek") && bij(p, "z8_zwaard_trek", 5, 5)) {
            Z8Verhaal.zeg(p, "zwaard.trek", ChatFormatting.YELLOW);
            p.level().playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.3f, 1.6f);
            meld(p, "zwaard_trek");
        }
        if (wachtOp(p, "z8:brood_proef") && bij(p, "z8_brood_proef", 5, 5)) {
            Z8Verhaal.zeg(p, "zwaard.proef", ChatFormatting.YELLOW);
            p.level().playSound(null, p.blockPosition(), SoundEvents.GENERIC_EAT.value(), SoundSource.PLAYERS, 0.8f, 0.7f);
            meld(p, "brood_proef");
        }
        if (wachtOp(p, "z8:thee_schenk") && bij(p, "z8_thee_schenk", 5, 5)) {
            Z8Verhaal.zeg(p, "zwaard.thee", ChatFormatting.YELLOW);
            p.level().playSound(null, p.blockPosition(), SoundEvents.BOTTLE_EMPTY, SoundSource.PLAYERS, 1f, 0.7f);
            meld(p, "thee_schenk");
        }
        // Shares its spot with zwaard_trek; only the goal currently next in line matches.
        if (wachtOp(p, "z8:zwaard_los") && bij(p, "z8_zwaard_trek", 5, 5)) {
            meld(p, "zwaard_los");
            Z8Verhaal.speel(p, "broodmes");
            return;
        }

        // Bowls, mud spots and stamp spots are numbered 1 to 3 each.
        for (int i = 1; i <= 3; i++) {
            if (wil(p, "z8:voer_knecht") && bij(p, "z8_kom_" + i, 4, 4)) {
                kom(p, "" + i);
            }
            // Modder: de melding telt hoeveel plekken al gehad zijn.
            if (wil(p, "z8:modder") && bij(p, "z8_modder_" + i, 4, 4) && eenmalig(p, "modder_" + i)) {
                // Counted after eenmalig stored this spot, so the first mud spot says "modder.1"
                // and the third says "modder.3".
                int n = 0;
                for (int j = 1; j <= 3; j++) {
                    n += gehad(p, "modder_" + j) ? 1 : 0;
                }
                Z8Verhaal.zeg(p, "modder." + n, ChatFormatting.GOLD);
                p.level().playSound(null, p.blockPosition(), SoundEvents.MUD_FALL, SoundSource.PLAYERS, 1f, 1f);
                meld(p, "modder");
            }
            // Stampplekken: hier alleen de hint, het stampen zelf loopt via gesprongen.
            if (wil(p, "z8:mol_stamp") && !gehad(p, "stamp_" + i) && bij(p, "z8_mol_stamp_" + i, 5, 6)) {
                if (probeer(p, "stamp_hint_" + i, 200)) {
                    p.sendOverlayMessage(Component.translatable("vadsrijk.z8verhaal.mol.stamp.hint")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }

        // De molbel: bij de deur de keus om aan het touwtje te trekken.
        if (Questlog.status(p, MOL1) == 0 && bij(p, "z8_mol_deur", 4, 4)
                && !Praat.bezig(p) && probeer(p, "bel", 400)) {
            Z8Keuze.vraag(p, List.of(new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z8verhaal.mol.touwtje")), 0,
                    new Z8Keuze.Keus("vadsrijk.z8verhaal.mol.bel.ja", Z8Haken::bel),
                    new Z8Keuze.Keus("vadsrijk.z8verhaal.mol.bel.nee", x -> {
                    }));
            return;
        }
        // While mol_bel is the next goal, standing at the door calls bel on each step.
        if (wachtOp(p, "z8:mol_bel") && bij(p, "z8_mol_deur", 4, 4)) {
            bel(p);
        }
        if (wachtOp(p, "z8:mol_boven") && bij(p, "z8_mol_boven", 16, 12) && probeer(p, "mol_boven", 900)) {
            Z8Verhaal.speel(p, "mol_boven");
            return;
        }
        // De reuzenzwaan: groeten door te sluipen op de steiger.
        if (wachtOp(p, "z8:zwaan_groet") && bij(p, "z8_steiger", 8, 6)) {
            // Sneaking on the jetty counts; otherwise a hint shows at most every 120 ticks.
            if (p.isShiftKeyDown()) {
                Z8Verhaal.zeg(p, "groet", ChatFormatting.AQUA);
                Z8Verhaal.doe(p, "z8_rijdier:reuzenzwaan");
                meld(p, "zwaan_groet");
            } else if (probeer(p, "groet_hint", 120)) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8verhaal.groet.hint")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
        // Eenmalig het tweede zwanenballet boven de tuin, als je rijdt.
        if (p.isPassenger() && Questlog.klaar(p, "z8_rq_reuzenzwaan") && !gehad(p, "ballet2")
                && bij(p, "z8_tuin_4", 22, 14) && Z8Verhaal.heeft("z8_rijdier")) {
            if (eenmalig(p, "ballet2")) {
                Z8Verhaal.doe(p, "z8_rijdier:reuzenzwaan_b");
            }
        }

        // Zonder de baan: puzzels en katrollen met alleen tekst afhandelen.
        if (!Z8Verhaal.heeft("z8_baan")) {
        for (Map.Entry<String,String> p2 : PUZZEL.entrySet())
            if (wachtOp(p, "z8:" + p2.getKey()) && bij(p, p2.getValue(), 8, 8)) {
            Z8Verhaal.zeg(p, "puzzel.fallback", ChatFormatting.GRAY); meld(p, p2.getKey()); }
        for (int i = 1; i <= 3; i++)
            if (wil(p, "z8:katrol") && bij(p, "z8_katrol_" + i, 5, 5) && eenmalig(p, "katrol_" + i)) {
            Z8Verhaal.zeg(p, "katrol", ChatFormatting.YELLOW); meld(p, "katrol"); } }
        // Bazen waarvan de entiteit niet geregistreerd is: de plek zelf meldt het doel.
        for (Map.Entry<String,String> b : BAAS_MELD.entrySet())
            if (wachtOp(p, "z8:" + b.getKey()) && !BuiltInRegistries.ENTITY_TYPE
                .containsKey(Identifier.parse(b.getValue()))
            && bij(p, b.getKey().equals("reus") ? "z8_reus" : "z8_draak", 14, 14)) meld(p, b.getKey());

        // Uitkijkpunten: een panorama, eenmalig per punt.
        for (String id : Z8VerhaalPlekken.UITKIJK_IDS) {
            BlockPos b = Z8VerhaalPlekken.poi(id);
            // The panorama plays only when gezien.add accepts the id as new; the all-viewpoints
            // advancement follows once every id is present.
            if (b != null && NpcHaken.bij(p, b, 5, 5) && Spelers.data(p).gezien.add("vr_w_uitkijk_" + id)) {
                Uitkijken.panorama(p, new WereldPlekken.Uitkijk(id, b));
                if (Z8VerhaalPlekken.UITKIJK_IDS.stream()
                        .allMatch(u -> Spelers.data(p).gezien.contains("vr_w_uitkijk_" + u))) {
                    GuhAdvancements.grant(p, "vr_z8_uitkijken_alle");
                }
                        // One panorama per step; any later viewpoints wait for the next step.
                        return;
            }
        }
    }

    /**
     * De stille boom: twintig stappen stilstaan bij de boom; bewegen begint opnieuw.
     */
    private static void stilleBoom(ServerPlayer p) {
        int[] t = teller(p);
        if (wil(p, "z8:stille_boom") && bij(p, "z8_stilleboom", 4, 4)) {
            // Movement over 0.1 block (squared distance 0.01) between steps resets the count; the
            // first call has no earlier position, so it counts as standing still.
            Vec3 was = STIL.put(p.getUUID(), p.position());
            if (was != null && was.distanceToSqr(p.position()) > 0.01) {
                // The talk-break line only shows when more than four steps had already been
                // counted.
                if (t[0] > 4) {
                    p.sendOverlayMessage(Component.translatable("vadsrijk.z8verhaal.stil.praat")
                            .withStyle(ChatFormatting.GREEN));
                }
                t[0] = 0;
            } else if (++t[0] >= 20) {
                t[0] = 0;
                Z8Verhaal.zeg(p, "stil", ChatFormatting.GREEN);
                meld(p, "stille_boom");
            } else if (t[0] % 2 == 0) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8verhaal.stil.tel", 10 - t[0] / 2)
                        .withStyle(ChatFormatting.GREEN));
            }
        } else {
            t[0] = 0;
        }
    }

    /**
     * Praten breekt de stilte bij de stille boom.
     */
    static void gepraat(ServerPlayer p) {
        // Only breaks a count already running, and only while the stille_boom goal is open.
        if (teller(p)[0] > 0 && wil(p, "z8:stille_boom")) {
            teller(p)[0] = 0;
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8verhaal.stil.praat").withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Springen op een stampplek van de mol telt, eenmalig per plek.
     */
    static void gesprongen(ServerPlayer p) {
        // Each of the three spots counts once through "stamp_" keys, which also silences its hint
        // in verhaal.
        if (!wil(p, "z8:mol_stamp")) { return; }
        for (int i = 1; i <= 3; i++) {
            if (bij(p, "z8_mol_stamp_" + i, 5, 6) && eenmalig(p, "stamp_" + i)) {
                Z8Verhaal.zeg(p, "mol.stamp." + i, ChatFormatting.LIGHT_PURPLE);
                p.level().playSound(null, p.blockPosition(), SoundEvents.GRASS_BREAK, SoundSource.PLAYERS, 1f, 0.5f);
                meld(p, "mol_stamp"); }
        }
    }

    // --- geheimen: knuffels, schatten, brieven en de vondst-verzamelingen ---

    static void geheimen(ServerPlayer p, ServerLevel sl) {
        // Hugs and treasures need no active quest; every unfound spot keeps glinting.
        zoek(p, sl, Z8VerhaalPlekken.KNUFFEL, KNUFFELS, ParticleTypes.HEART);
        zoek(p, sl, Z8VerhaalPlekken.SCHAT, SCHATTEN, ParticleTypes.WAX_ON);
        // Brieven: alleen open en nog niet gelezen, en niet als Vondsten de teller overneemt.
        for (Map.Entry<String, BlockPos> e : Z8VerhaalPlekken.BRIEF.entrySet())
            if (Z8Vondsten.BRIEVEN.contains(e.getKey()) && Vondsten.neemtOver(p, "teller:" + BRIEVEN)
                || !Z8Verhaal.briefOpen(p, e.getKey()) || Questlog.map(p, BRIEVEN).getBooleanOr(e.getKey(), false)) {
                continue;
            } else {
                glinster(p, sl, e.getValue(), new DustParticleOptions(0x8A8A9A, 1.2f));
                // Reading a letter ends the secrets for this step, so later collections wait for
                // the next step.
                if (!Praat.bezig(p) && NpcHaken.bij(p, e.getValue(), 3, 4)) {
                    Z8Verhaal.brief(p, e.getKey());
                    Questlog.kijkLive(p);
                    return;
                }
            }

        // De vondst-verzamelingen, alleen zolang hun quest actief is.
        for (Map.Entry<String, Map<String, BlockPos>> f : Z8VerhaalPlekken.VONDST.entrySet()) {
            String quest = Z8VerhaalPlekken.VONDST_QUEST.get(f.getKey());
            if (quest != null && actief(p, quest)) {
                // Alle haver gevonden maar nog gevraagd: de haverplekken opnieuw openzetten.
                if (f.getKey().equals("z8_haver") && Questlog.map(p, "z8_haver").size() >= f.getValue().size()
                        && wil(p, "guhs:vr_z8_npc_haver")) {
                    Questlog.data(p).remove("z8_haver");
                }
                // Collections marked by Z8Vondsten.klik are not found by walking here.
                if (!Z8Vondsten.klik(f.getKey())) {
                    zoek(p, sl, f.getValue(), f.getKey(), kleur(f.getKey()));
                }
            }
        }
    }

    /**
     * De glinster per vondst-soort.
     */
    private static ParticleOptions kleur(String soort) {
        // Unlisted kinds, including the default hug and treasure glint passed in by geheimen, do
        // not reach this; unknown kinds fall back to END_ROD.
        return switch (soort) {
            case "z8_eikelknabbel" -> ParticleTypes.HAPPY_VILLAGER;
            case "z8_theebloem" -> new DustParticleOptions(0xFFE060, 1.2f);
            case "z8_haver" -> new DustParticleOptions(0xFFC840, 1.2f);
            case "z8_molvlag" -> new DustParticleOptions(0xFF3030, 0.6f);
            case "z8_onderdelen" -> new DustParticleOptions(0xC0C8D0, 1.2f);
            case "z8_gasten" -> ParticleTypes.FLAME;
            case "z8_schaapjes", "z8_dichtregels", "z8_zwanenveer", "z8_das_raar" ->
                new DustParticleOptions(0xFFFFFF, 1.2f);
            default -> ParticleTypes.END_ROD;
        };
    }

    private static void glinster(ServerPlayer p, ServerLevel sl, BlockPos b, ParticleOptions soort) {
        // Glints within 14 blocks horizontally (196 = 14²) and less than 12 vertically, two
        // particles per call for this player only.
        double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
        if (dx * dx + dz * dz < 196.0
                && Math.abs(p.getY() - b.getY()) < 12) {
            sl.sendParticles(p, soort, false, false, b.getX() + 0.5, b.getY() + 0.8, b.getZ() + 0.5, 2, 0.25, 0.3, 0.25, 0.01);
        }
    }

    private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort, ParticleOptions glinster) {
        CompoundTag gevonden = Questlog.map(p, soort);
        for (Map.Entry<String, BlockPos> e : plekken.entrySet()) {
            // Found spots are skipped entirely, neither glinting nor triggering again.
            if (gevonden.getBooleanOr(e.getKey(), false)) {
                continue;
            } else {
                glinster(p, sl, e.getValue(), glinster);
            }
            // dichtregels liggen op het water: ruimere straal en hoogte
            boolean water = soort.equals("z8_dichtregels");
            double straal = water ? 9 : 4;
            // Standard spots trigger within 4 blocks and 4 high; dichtregels within 9 and 8.
            boolean diep = NpcHaken.bij(p, e.getValue(), straal, water ? 8 : 4);
            if (diep) {
                vind(p, sl, soort, e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Eén vondst: vastleggen, geluid, de vorderingsmelding en het geheim-doel tellen.
     */
    public static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
        CompoundTag gevonden = Questlog.map(p, soort);
        // Public and rechecked here, so calling twice for the same id records and rewards only
        // once.
        if (gevonden.getBooleanOr(id, false)) {
            return;
        }
        gevonden.putBoolean(id, true);
        // n is the entry count of the found map after recording, used as progress; the hug
        // advancement follows once n reaches the number of hug spots.
        int n = gevonden.size();
        Vec3 c = Vec3.atCenterOf(b);
        String Z = "vadsrijk.z8verhaal.";
        switch (soort) {
            case KNUFFELS -> {
                sl.sendParticles(p, ParticleTypes.HEART, false, false, c.x, c.y + 0.8, c.z, 8, 0.4, 0.4, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.5f);
                p.sendSystemMessage(Component.translatable(Z + "knuffel.gevonden",
                        Component.translatable(Z + "knuffel." + id), n, Z8VerhaalPlekken.KNUFFEL.size())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                if (n >= Z8VerhaalPlekken.KNUFFEL.size()) {
                    GuhAdvancements.grant(p, "vr_z8_knuffels_alle");
                }
            }
            case SCHATTEN -> {
                p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1.3f);
                RijkScenes.titel(p, Component.translatable(Z + "schat.titel").withStyle(ChatFormatting.GOLD),
                        Component.translatable(Z + "schat." + id), 60, 0xFFD24A);
                BasisType bt = stukVoor(p);
                // With no base type for the player's class in zone 8 or 7, the drop list is empty.
                // Item level is at least 1, and "vuurtoren" rolls epic while other treasures roll
                // rare.
                List<ItemStack> buit = bt == null ? List.of()
                        : List.of(Rollen.stack(Rollen.rol(bt, Math.max(1, Spelers.level(p)),
                                id.equals("vuurtoren") ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, p.getRandom())));
                LootBundel.laatVallen(p, c.add(0, 0.8, 0), new LootTabel.Resultaat(buit, 26000L), 2);
                GuhAdvancements.grant(p, "vr_z8_schat_" + id);
            }
            default -> {
                Z8Verhaal.deeltjes(p, sl, kleur(soort), c.add(0, 0.8, 0), 14, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.6f);
                if (soort.equals("z8_haver")) {
                    Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item("haver"))); }
                // A kind without a VONDST entry shows n as its own total.
                Map<String, BlockPos> m = Z8VerhaalPlekken.VONDST.get(soort);
                p.sendSystemMessage(Component.translatable(Z + "vondst." + soort, n, m == null ? n : m.size())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                // With no underscore, lastIndexOf gives -1 and the whole id is used.
                String nr = id.substring(id.lastIndexOf('_') + 1); // "zwanenveer_3" → "3"
                String key = Z + "vondst." + soort + "." + nr;
                if (Language.getInstance().has(key)) {
                    Praat.scene(p, "vr_z8_verhaal", List.of(new Praat.Regel(null, Z + "vondst.naam", key)));
                }
            }
        }
        // Every kind, hugs and treasures included, advances GEHEIM goals named "teller:" plus the
        // kind by one.
        Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:" + soort), 1);
        Questlog.kijkLive(p);
    }

    /**
     * Een basistype uit de zone-8-pool voor de klasse van de speler, anders uit zone 7; null als ook die leeg is.
     */
    @Nullable
    static BasisType stukVoor(ServerPlayer p) {
        // Falls back to the zone-7 pool, with a new random roll, when zone 8 has nothing for the
        // class.
        BasisType bt = ZonePools.stuk(8, Spelers.data(p).klasse, p.getRandom());
        return bt != null ? bt : ZonePools.stuk(7, Spelers.data(p).klasse, p.getRandom());
    }

    /**
     * Vergeet de zone-8-vordering: verzamelingen, brieven, uitkijkpunten, verhaaldata en het geheugen per speler.
     */
    static void vergeet(ServerPlayer p) {
        // Removes the four named maps, every collection map and every zone-8 viewpoint mark, so
        // all secrets, once-only events and letters become available again.
        for (String m : new String[]{ KNUFFELS, SCHATTEN, GEGEVEN, BRIEVEN }) { Questlog.data(p).remove(m); }
        for (String m : Z8VerhaalPlekken.VONDST.keySet()) { Questlog.data(p).remove(m); }
        for (String id : Z8VerhaalPlekken.UITKIJK_IDS) { Spelers.data(p).gezien.remove("vr_w_uitkijk_" + id); }
        // Dropping z8verhaal clears raidTijd too; langzaam stores it anew while the raid flag
        // stays set.
        Spelers.data(p).extra.remove("z8verhaal");
        vergeetBij(p);
        Z8Keuze.vergeet(p);
    }

    /**
     * Vergeet het geheugen per speler: pogingen, tellers, stilstand en groeten.
     */
    static void vergeetBij(ServerPlayer p) {
        UUID id = p.getUUID();
        // Clears all five in-memory maps for this player, so throttles, counters, stillness and
        // greetings start over.
        GEPROBEERD.remove(id); TELLER.remove(id); STIL.remove(id); GROET.remove(id);
        IN_GEBIED.remove(id);
    }
}
