/*
 * Connects Zone 4 story events to the shared hook lists in registreer, then reacts per player as
 * things happen. A server tick every 10 ticks runs stap for each player in Zone 4. stap checks
 * point-of-interest goals, story scenes, three stand-and-wait minigames and hidden finds, in that
 * order. Finds end in vind, which marks the id in a per-player questlog map named by one of the
 * string constants, plays a reaction and counts the matching quest goal. Boss kills, volleyball
 * answers and quest-step routing arrive through the registered hooks. Per-player in-memory state
 * lives in three UUID-keyed maps, and vergeet clears those together with every questlog map listed
 * in MAPPEN.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;
import nl.qualero.guhs.feature.vadsrijk.ambacht.PlekWereld;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Verzamelen;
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
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.questlopen.QlHaken;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

/** Koppelt Zone 4 onder het verhaal: wat er gebeurt wanneer je iets doet (een NPC raakt, een vijand
 *  verslaat, een vis vangt, over de zee vliegt, iets vindt, een minigame speelt). */
public final class Z4Haken {

    /**
     * Holds only static members and hooks, so it is never instantiated.
     */
    private Z4Haken() {}

    /**
     * Questlog map names. Each map stores found or given ids as boolean keys, so its size is the
     * count so far. The same strings select the branch in vind's switch and, prefixed with
     * "teller:", form counter goal ids. vind strips the first three characters ("z4_") to build
     * message keys.
     */
    public static final String TIJ = "z4_tijknuffels", GROOT = "z4_grote", WRAK = "z4_wrakknuffels",
            KNUFFELS = "z4_knuffels", FLES = "z4_flessenpost", SCHATTEN = "z4_schatten", UITZICHTEN = "z4_uitzichten",
            GEGEVEN = "z4_gegeven", VLIEGERSPUL = "z4_vliegerspul", PARELS = "z4_parels", SCHELPEN = "z4_schelpen",
            BIJTJES = "z4_bijtjes", BLOEMEN = "z4_bloemen", LAMPIONHAKEN = "z4_lampionhaken",
            MISTBRIEVEN = "z4_mistbrieven";

    /**
     * Quest ids. The goal indices used in doelKlaar calls below refer to positions in each quest's
     * doelen list.
     */
    public static final String HQ01 = "z4_hq01_lampionkust", HQ02 = "z4_hq02_knuffeltij", HQ03 = "z4_hq03_waarvandaan",
            HQ04 = "z4_hq04_mist", HQ05 = "z4_hq05_vliegervanger", HQ06 = "z4_hq06_feest",
            HQ07 = "z4_hq07_opstijgpier",
            S02 = "z4_s02_wedstrijd", S03 = "z4_s03_vissen", S05 = "z4_s05_zeeslurf", S06 = "z4_s06_volleybal",
            S08 = "z4_s08_vuurtoren", S15 = "z4_s15_strandavond", S16 = "z4_s16_flessenpost";

    /** Per baas: deel van de entitynaam, de NPC-id waarop gemeld wordt, en de melding. */
    static final String[][] BAZEN = {
            {"zeeslurf", "z4_zeeslurf", "opgevrolijkt"},
            {"vliegervanger", "z4_vliegervanger", "verslagen"},
            {"kootje", "z4_vliegervanger", "verslagen"},
    };

    /** Tellers per speler voor de vliegerwedstrijd, de lens en de dans. */
    private static final Map<UUID, int[]> BLIJF = new ConcurrentHashMap<>();
    /** Tick waarop per speler het laatst een baasscène startte. */
    private static final Map<UUID, Long> BAAS_START = new ConcurrentHashMap<>();

    /**
     * Adds this class's handlers to the shared hook lists and action map; it must run before those
     * hooks fire for any Zone 4 reaction to happen.
     */
    static void registreer() {
        Haken.VERSLAGEN.add(Z4Haken::verslagen);
        Haken.GEBIED_BETREDEN.add(Z4Haken::gebied);
        QuestMotor.KLIK_VOOR.add(Z4Haken::klikVoor);
        QuestMotor.ACTIES.put("z4_vlieg", (p, mis) -> Z4Verhaal.vlieg(p));
        QuestMotor.ACTIES.put("z4_cliffhanger", (p, mis) -> Z4Verhaal.cliffhanger(p));
        QuestStap.ROUTES.add(Z4Haken::route);
        // The quest robot runs a full step with tick 0. Against the default last start of -10000,
        // 0 - (-10000) = 10000 > 600, so a first boss scene can start. Once a real tick T has been
        // stored, 0 - T is negative and the robot's step starts no boss scene.
        QuestRobot.PLEK_HAKEN.add((p, plek) -> { stap(p, plek, 0); grijp(p); });
        QuestRobot.SPOEL.add(Z4Verhaal::spoel);
        QlHaken.SCENE.add(Z4Verhaal::bezig);
        // Every scene opened with the key "vr_z4_npc" sends its chosen option number to antwoord.
        Praat.luister("vr_z4_npc", Z4Haken::antwoord);
        // Registers the find targets only after the hooks, so VONDSTEN is filled during
        // registration.
        vondsten();
    }

    /** Vondst-doelen die [grijp] langsloopt. */
    static final List<String> VONDSTEN = new ArrayList<>();

    /** Registreert een vondst-doel; vinden tijdens een Z4-scène telt niet. */
    private static void vondst(String doel, String soort, Map<String, BlockPos> plekken, Predicate<ServerPlayer> mag) {
        // The order of additions is the order in which grijp tries the targets.
        VONDSTEN.add(doel);
        // The missing-positions function returns an empty map while mag rejects the player, so
        // nothing is offered. Otherwise it uses whatever Vondsten.over reports for that kind and
        // position map.
        Vondsten.vondst(doel, p -> !mag.test(p) ? Map.of() : Vondsten.over(p, soort, plekken),
                (p, sl, id, b) -> {
                    // Finds made while a Z4 scene is running are dropped here. vind is the single
                    // place that marks and counts them.
                    if (!Z4Verhaal.bezig(p)) vind(p, sl, soort, id, b);
                });
    }

    private static void vondsten() {
        // Tide cuddles become findable only once goal 1 of HQ02 is complete. doelKlaar yields
        // false for an unknown quest, which keeps them hidden.
        vondst("teller:z4_tijknuffels", TIJ, Z4VerhaalPlekken.TIJKNUFFEL,
                p -> doelKlaar(p, HQ02, 1));

        // Wreck cuddles follow the same rule, keyed to goal 1 of HQ05.
        vondst("teller:z4_wrakknuffels", WRAK, Z4VerhaalPlekken.WRAKKNUFFEL,
                p -> doelKlaar(p, HQ05, 1));

        // Elke grote knuffel is een eigen poi-doel.
        Z4VerhaalPlekken.GROTE_KNUFFEL.forEach((id, b) -> vondst(
                "poi:z4_grote_knuffel_" + id.substring(id.indexOf('_') + 1), GROOT, Map.of(id, b), p -> true));

        // The seven collectable kinds are always allowed here. zoek handles the same maps but only
        // while the matching side quest is active.
        vondst("teller:" + VLIEGERSPUL, VLIEGERSPUL, Z4VerhaalPlekken.VLIEGERSPUL, p -> true);
        vondst("teller:" + PARELS, PARELS, Z4VerhaalPlekken.PARELS, p -> true);
        vondst("teller:" + SCHELPEN, SCHELPEN, Z4VerhaalPlekken.SCHELPEN, p -> true);
        vondst("teller:" + BIJTJES, BIJTJES, Z4VerhaalPlekken.BIJTJES, p -> true);
        vondst("teller:" + BLOEMEN, BLOEMEN, Z4VerhaalPlekken.BLOEMEN, p -> true);
        vondst("teller:" + LAMPIONHAKEN, LAMPIONHAKEN, Z4VerhaalPlekken.LAMPIONHAKEN, p -> true);
        vondst("teller:" + MISTBRIEVEN, MISTBRIEVEN, Z4VerhaalPlekken.MISTBRIEVEN, p -> true);

        // Gives the fishing goal "z4_vis:gevangen" its target positions through visplek.
        Vondsten.doelwit("z4_vis:gevangen", Z4Haken::visplek);

        Vondsten.groep(HQ03, 0, 1, 2, 3);
        Vondsten.groep(HQ06, 0, 1, 2);
        Vondsten.groep("z4_s13_soep", 0, 1, 2, 3);
    }

    /** De dichtstbijzijnde visplek in Zone 4: eerst een beschikbare spot in de buurt, anders het dichtste anker. */
    static Map<String, BlockPos> visplek(ServerPlayer p) {
        // Finds the nearest Zone 4 fishing spot. It returns a one-entry map of group id to
        // position, or an empty map when Zone 4 has no fishing group.
        String id = null;
        BlockPos beste = null;
        // Only spots within the radius of 32 handed to Verzamelen.inBuurt are considered in this
        // first pass.
        for (PlekWereld.Spot s : Verzamelen.inBuurt(p, 32)) {
            if (s.groep().zone() != 4 || s.groep().soort() != NodeSoort.VIS) continue;
            // Spots the player cannot use right now are skipped, so a nearby spent spot loses to a
            // farther available one.
            if (!Verzamelen.beschikbaar(p, s)) continue;
            BlockPos b = Verzamelen.positie(p, s);
            // Compares squared distances to the block centre, which gives the same order as real
            // distances without a square root.
            if (beste == null || b.distToCenterSqr(p.position()) < beste.distToCenterSqr(p.position())) {
                beste = b;
                id = s.groep().id();
            }
        }
        // If no usable spot is near, falls back to the nearest Zone 4 fishing anchor, with no
        // distance limit.
        if (beste == null) {
            for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
                BlockPos b = g.zone() == 4 && g.soort() == NodeSoort.VIS ? g.anker() : null;
                if (b == null) continue;
                if (beste == null || b.distToCenterSqr(p.position()) < beste.distToCenterSqr(p.position())) {
                    beste = b;
                    id = g.id();
                }
            }
        }
        // id is always set whenever beste is, because both are assigned together in each loop.
        return beste == null ? Map.of() : Map.of(id, beste);
    }

    /** Pakt de eerste nog missende vondst waar de speler bij staat. */
    static boolean grijp(ServerPlayer p) {
        // Tries the targets in registration order and returns after the first successful pickup,
        // so each call takes at most one find.
        for (String doel : VONDSTEN) {
            // Uses the missing-positions function built in vondst. A target whose mag rejects the
            // player yields an empty map and is passed over.
            for (Map.Entry<String, BlockPos> e : Vondsten.alle().get(doel).mist().apply(p).entrySet()) {
                // Uses the same 4 and 5 limits that zoek uses by default. A position counts only
                // when the player is near it and Vondsten.pak succeeds.
                if (NpcHaken.bij(p, e.getValue(), 4, 5) && Vondsten.pak(p, doel, e.getKey()))
                    return true;
            }
        }
        return false;
    }

    // ── NPC's ────────────────────────────────────────────────────────────────────────────────────

    static boolean klikVoor(ServerPlayer p, RijkGuh g) {
        // Returns true only in the two cases below. Any other NPC or quest state returns false.
        String id = g.npcId();
        // The sail-hire NPC hands out the boat while HQ02 is active and its goal 0 is still open.
        if (id.equals("z4_zeilverhuur") && Questlog.actief(p, HQ02) && !doelKlaar(p, HQ02, 0)) {
            zeilboot(p, g);
            return true;
        }
        // A null previous result opens the volleyball game with the explanation line. Any score
        // already stored in VOLLEY is kept.
        if (id.equals("z4_volleybal") && Questlog.actief(p, S06) && !doelKlaar(p, S06, 0)) {
            volleySlag(p, g, null);
            return true;
        }
        return false;
    }

    /**
     * Gives the sailboat role and reports "zeilboot" for the "z4" NPC id. It then sets the flag,
     * shows a tip and plays a two-line scene with a paddle sound.
     */
    static void zeilboot(ServerPlayer p, @Nullable Entity zeiltje) {
        // The boolean from NpcRollen.doe only decides which line is spoken. The report and the
        // flag below happen either way.
        boolean echt = NpcRollen.doe("z4_zeilboot_geef", p, "");
        NpcApi.meld(p, "z4", "zeilboot");
        Questlog.zetVlag(p, "z4_zeilboot", true);
        Tips.toon(p, "vadsrijk.npc.tip.z4_boot");
        List<Praat.Regel> r = new ArrayList<>();
        r.add(new Praat.Regel(zeiltje, "", "vadsrijk.z4verhaal." + (echt ? "rol.zeilboot" : "rol.zeilboot.nog")));
        r.add(new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z4verhaal.zeilboot.klaar"));
        Praat.scene(p, "vr_z4_npc", r);
        p.level().playSound(null, p.blockPosition(), SoundEvents.BOAT_PADDLE_WATER, SoundSource.PLAYERS, 1, 1.1f);
    }

    // ── volleybal ────────────────────────────────────────────────────────────────────────────────
    // Per slag kies je links, midden of rechts; drie keer goed geraden wint.

    /** Eerste antwoordnummer van de drie volley-opties. */
    static final int VOLLEY_OPTIE = 60;
    /** Per speler: punten, missers en de goede kant van de huidige slag. */
    private static final Map<UUID, int[]> VOLLEY = new ConcurrentHashMap<>();

    /**
     * Serves one volleyball shot. The state array holds hits at index 0, misses at index 1 and the
     * correct side (0 to 2) at index 2.
     */
    static void volleySlag(ServerPlayer p, @Nullable Entity smash, @Nullable Boolean vorige) {
        // The first serve creates a zeroed array. Later serves reuse it, so the score survives
        // across shots until a win or vergeet removes it.
        int[] s = VOLLEY.computeIfAbsent(p.getUUID(), k -> new int[3]);
        // A new correct side is drawn for every serve, so earlier answers tell nothing about the
        // next one.
        s[2] = p.getRandom().nextInt(3);
        List<Praat.Regel> r = new ArrayList<>();
        String naam = "vadsrijk.z4verhaal.volley.naam";
        // A null vorige shows the explanation, true shows the point line and false shows the miss
        // line.
        if (vorige != null) r.add(new Praat.Regel(smash, naam,
                "vadsrijk.z4verhaal." + (vorige ? "volley.punt" : "volley.mis")));
        else r.add(new Praat.Regel(smash, naam, "vadsrijk.z4verhaal.volley.uitleg"));
        r.add(new Praat.Regel(smash, naam, "vadsrijk.z4verhaal.volley.serve", s[0], s[1]));
        // The hint key ends in the correct side's index, so each side has its own hint text.
        r.add(new Praat.Regel(smash, naam, "vadsrijk.z4verhaal.volley.hint." + s[2]));
        // Offers options 60, 61 and 62 for left, middle and right. antwoord subtracts 60 to get
        // the side index compared with index 2.
        Praat.scene(p, "vr_z4_npc", r,
                new Praat.Optie(VOLLEY_OPTIE, "vadsrijk.z4verhaal.volley.links"),
                new Praat.Optie(VOLLEY_OPTIE + 1, "vadsrijk.z4verhaal.volley.midden"),
                new Praat.Optie(VOLLEY_OPTIE + 2, "vadsrijk.z4verhaal.volley.rechts"));
    }

    static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Only options 60 to 62 reach the volleyball logic. For example, option 61 becomes side 1.
        if (optie >= VOLLEY_OPTIE && optie < VOLLEY_OPTIE + 3) {
            volleyAntwoord(p, spreker, optie - VOLLEY_OPTIE);
            return;
        }
        // A negative option closes the dialogue. Any other option number is ignored here.
        if (optie < 0) Praat.sluit(p);
    }

    /**
     * Scores one answer and either ends the game or serves again.
     */
    static void volleyAntwoord(ServerPlayer p, @Nullable Entity smash, int kant) {
        int[] s = VOLLEY.get(p.getUUID());
        // Without a running game, such as after a win or vergeet, the answer is ignored.
        if (s == null) return;
        boolean raak = kant == s[2];
        // A correct guess adds a hit and a wrong one adds a miss. Misses never end the game.
        s[raak ? 0 : 1]++;
        // The third hit wins. For example, hit, miss, hit, hit leaves {3, 1, side} and ends here.
        if (s[0] >= 3) {
            // The state is removed before reporting, so the next click starts a fresh game at 0 to
            // 0.
            VOLLEY.remove(p.getUUID());
            NpcApi.meld(p, "z4", "volleybal");
            Praat.scene(p, "vr_z4_npc", List.of(new Praat.Regel(smash, "vadsrijk.z4verhaal.volley.naam",
                    "vadsrijk.z4verhaal.volley.gewonnen")));
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1, 1.4f);
            return;
        }
        // Otherwise the next serve shows whether this guess was a point or a miss.
        volleySlag(p, smash, raak);
    }

    /** De goede kant van de huidige slag, of -1 zonder lopend spel. */
    static int volleyKant(ServerPlayer p) {
        int[] s = VOLLEY.get(p.getUUID());
        return s == null ? -1 : s[2];
    }

    // ── een vijand sneuvelt ──────────────────────────────────────────────────────────────────────

    /** Meldt een verslagen baas aan iedereen die ervoor telt, plus partijleden in de buurt. */
    static void verslagen(Haken.Verslagen v) {
        // Reads the path of the killed mob's registry key and matches on it.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(v.mob().getType()).getPath();
        // Only entity types whose path starts with "vr_z4_" can be bosses here.
        if (!type.startsWith("vr_z4_")) return;
        // Rows are matched by substring in table order. The first row whose name part occurs in
        // the path decides the report, and the rest are skipped.
        for (String[] b : BAZEN)
            if (type.contains(b[0])) {
                // A LinkedHashSet makes a player reached both directly and as a nearby party
                // member receive one report, while keeping a stable order.
                Set<ServerPlayer> wie = new LinkedHashSet<>();
                for (ServerPlayer p : v.voorQuests()) {
                    wie.add(p);
                    // Party members within 48 of each credited player share the kill.
                    wie.addAll(Partijen.ledenInBuurt(p, 48));
                }
                for (ServerPlayer p : wie) NpcApi.meld(p, b[1], b[2]);
                return;
            }
    }

    // ── gebieden en vissen ───────────────────────────────────────────────────────────────────────

    static void gebied(ServerPlayer p, String gebied) {
        // Only area ids with the "z4_" prefix trigger the cheer-up tip and the arrival report.
        if (!gebied.startsWith("z4_")) return;
        Tips.toon(p, "vadsrijk.npc.tip.z4_opvrolijken");
        // The arrival report is also repeated every step from verhaal until HQ01 goal 0 is done.
        if (Questlog.actief(p, HQ01)) NpcApi.meld(p, "z4", "aangekomen");
    }

    /**
     * Records a caught fish while the player is in the realm and inside Zone 4.
     */
    static void gevist(ServerPlayer p) {
        if (!Vadsrijk.in(p) || !Z4VerhaalPlekken.zone4(p.getX(), p.getZ())) return;
        // Reports on the same "z4_vis" and "gevangen" pair that forms the fishing target
        // registered in vondsten.
        NpcApi.meld(p, "z4_vis", "gevangen");
        Quest q = Quests.van(S03);
        // The progress message clamps the shown count at the goal's target. With a target of 5 and
        // a stored value of 7, it shows 5 of 5.
        if (q != null && Questlog.actief(p, S03))
            p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.vis.gevangen",
                            Math.min(Questlog.waarde(p, q, 0), q.doelen().get(0).n()),
                            q.doelen().get(0).n())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ── route tussen kust en vasteland ───────────────────────────────────────────────────────────

    /** In Zone 4, maar niet hoog boven Zone 5. */
    public static boolean opDeKust(double x, double y, double z) {
        // Counts as coast when inside Zone 4, unless the height is 150 or more above ground that
        // also lies in Zone 5. A player at y 160 over such ground is off the coast.
        return Z4VerhaalPlekken.zone4(x, z) && !(y >= 150 && VadsrijkZones.in(VadsrijkZones.Zone.Z5, x, z));
    }

    /** Ligt het doel aan de andere kant van de zee, dan wijst de stap eerst naar de luchtschippiloot. */
    static QuestStap route(ServerPlayer p, QuestStap s) {
        // Redirects a quest step to an airship pilot when the player and the step's target are on
        // opposite sides of the sea.
        BlockPos d = s.doel();
        // The step stays as is without a target, outside the realm, or before the quest
        // "hq05_klodderreus" is finished.
        if (d == null || !QuestStap.inRijk(p) || !Questlog.klaar(p, "hq05_klodderreus")) return s;
        boolean ik = opDeKust(p.getX(), p.getY(), p.getZ());
        boolean doel = opDeKust(d.getX(), d.getY(), d.getZ());
        // Both on the coast, or both off it, means no crossing is needed.
        if (ik == doel) return s;
        String piloot;
        // A player on the coast is sent to the Zone 4 airport pilot and a player in Zone 3 to the
        // Zone 3 captain. Anywhere else, the step stays unchanged.
        if (ik) piloot = "z4_luchthaven";
        else if (Z3NpcPlekken.zone3(p.getX(), p.getZ())) piloot = "z3_kapitein";
        else return s;
        // The new place text combines the original place with the pilot's name and location.
        Component waar = Component.translatable("vadsrijk.npc.stap.luchtschip", s.waar(),
                QuestStap.naam(piloot), QuestStap.npcPlek(piloot));
        // Copies every field of the step except the place text and the target position, which now
        // point at the pilot.
        return new QuestStap(s.quest(), s.hoofd(), s.titel(), s.wat(), waar, QuestStap.npcPos(p, piloot), s.extra());
    }

    // ── tick ─────────────────────────────────────────────────────────────────────────────────────

    static void tick(MinecraftServer server) {
        // Runs the Zone 4 steps on the realm level only.
        long t = server.getTickCount();
        // Acts on ticks 3, 13, 23 and so on, once per 10 ticks. At 20 ticks a second, each
        // minigame count below is half a second.
        if (t % 10 != 3) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (ServerPlayer p : sl.players()) {
            // Spectators and players outside Zone 4 are skipped.
            if (p.isSpectator() || !Z4VerhaalPlekken.zone4(p.getX(), p.getZ())) continue;
            // No step runs while any realm scene or Z4 scene is playing, so those scenes are not
            // interrupted or restarted.
            if (RijkScenes.bezig(p) || Z4Verhaal.bezig(p)) continue;
            stap(p, sl, t);
        }
    }

    /**
     * A return inside verhaal only ends verhaal. The minigames and hidden finds still run in the
     * same step.
     */
    static void stap(ServerPlayer p, ServerLevel sl, long t) {
        plekken(p);
        verhaal(p, sl, t);
        spelletjes(p, sl);
        geheimen(p, sl);
    }

    /** Telt poi-doelen van actieve quests af zodra de speler bij de plek staat. */
    static void plekken(ServerPlayer p) {
        // Walks every goal index of every active quest, because Questlog.tel is then aimed at one
        // exact goal object.
        for (Quest q : Questlog.actieve(p)) for (int i = 0; i < q.doelen().size(); i++) {
            Quest.Doel d = q.doelen().get(i);
            if (d.type() != Quest.Doel.Type.GEBIED && d.type() != Quest.Doel.Type.GEHEIM) continue;
            // Only "poi:z4_" goals are checked by distance. Big-cuddle pois are left out because
            // they are counted when the cuddle is found.
            if (!d.doel().startsWith("poi:z4_") || d.doel().startsWith("poi:z4_grote_knuffel_")) continue;
            if (Questlog.doelKlaar(p, q, i)) continue;
            // Drops the four-character "poi:" prefix to look up the position. An unknown poi
            // returns null and is skipped.
            BlockPos b = Z4VerhaalPlekken.poi(d.doel().substring(4));
            // The predicate compares by identity, so only this one goal is counted even if another
            // goal has the same id.
            if (b != null && NpcHaken.bij(p, b, 6, 8))
                Questlog.tel(p, d.type(), doel -> doel == d, 1);
        }
    }

    /**
     * Returns false for an unknown quest or an out-of-range index, so callers can test any index
     * without their own checks.
     */
    public static boolean doelKlaar(ServerPlayer p, String quest, int i) {
        Quest q = Quests.van(quest);
        return q != null && i < q.doelen().size() && Questlog.doelKlaar(p, q, i);
    }

    /**
     * True when the named poi exists and the player is within straal of it, with a vertical limit
     * of 8. An unknown poi gives false.
     */
    static boolean bij(ServerPlayer p, String poi, double straal) {
        BlockPos b = Z4VerhaalPlekken.poi(poi);
        return b != null && NpcHaken.bij(p, b, straal, 8d);
    }

    /** Geeft alleen de eerste keer per id true. */
    static boolean eenmalig(ServerPlayer p, String id) {
        // Flags live in the GEGEVEN map, so they reset only when vergeet removes that map.
        CompoundTag m = Questlog.map(p, GEGEVEN);
        if (m.getBooleanOr(id, false)) return false;
        m.putBoolean(id, true);
        return true;
    }

    /**
     * Starts or reports story beats from quest progress. Each check reads goal completion, so a
     * beat runs again every step until its goal is marked done.
     */
    static void verhaal(ServerPlayer p, ServerLevel sl, long t) {
        if (Questlog.actief(p, HQ01) && !doelKlaar(p, HQ01, 0)) NpcApi.meld(p, "z4", "aangekomen");
        // Applies while HQ04 sits between goal 0 and goal 1. The mist scene plays while
        // "npc:z4_mist" is not yet in the player's seen set; after that, each step reports
        // "mistflash" instead.
        if (Questlog.actief(p, HQ04) && doelKlaar(p, HQ04, 0) && !doelKlaar(p, HQ04, 1)) {
            if (!Spelers.data(p).gezien.contains("npc:z4_mist")) {
                Z4Verhaal.mist(p);
                // Returning here skips every later story check in this step.
                return;
            }
            NpcApi.meld(p, "z4", "mistflash");
        }
        // Baasscènes starten hooguit eens per 600 ticks.
        if (Questlog.actief(p, HQ05) && doelKlaar(p, HQ05, 0) && !doelKlaar(p, HQ05, 1)
                && bij(p, "z4_wrak_ruim", 10) && t - BAAS_START.getOrDefault(p.getUUID(), -10_000L) > 600) {
            // Stores the start tick. A start at tick 1003 blocks new ones until tick 1613, since
            // 1613 - 1003 = 610 > 600, while tick 1603 gives exactly 600.
            BAAS_START.put(p.getUUID(), t);
            Z4Verhaal.wrak(p);
        }
        // The sea-trunk scene shares the same last-start tick with the wreck scene, so either one
        // blocks both for 600 ticks.
        if (Questlog.actief(p, S05) && !doelKlaar(p, S05, 0)
                && bij(p, "z4_grotje_1", 10) && t - BAAS_START.getOrDefault(p.getUUID(), -10_000L) > 600) {
            BAAS_START.put(p.getUUID(), t);
            Z4Verhaal.zeeslurf(p);
        }

        // The feast beats need HQ06 goals 0, 1 and 2 done first.
        if (Questlog.actief(p, HQ06) && doelKlaar(p, HQ06, 0) && doelKlaar(p, HQ06, 1)
                && doelKlaar(p, HQ06, 2)) {
            // The feast scene starts near the feast spot while goal 3 is open.
            if (!doelKlaar(p, HQ06, 3) && bij(p, "z4_feestplek", 10)) {
                Z4Verhaal.feest(p);
                return;
            }
            // Once goal 3 is done and goal 4 is open, the cloud-whale scene starts on each step,
            // wherever the player stands in Zone 4.
            if (doelKlaar(p, HQ06, 3) && !doelKlaar(p, HQ06, 4)) {
                Z4Verhaal.wolkwal(p);
                return;
            }
        }

        // ── de flessenpost gaat de zee in ──────────────────────────────────────────────────────
        if (doelKlaar(p, S16, 0) && Questlog.actief(p, S16) && eenmalig(p, "flessenpost")) {
            // The one-time flag takes a single bottle, even though the other conditions stay true
            // on every later step.
            neem(p, Z4VerhaalRegistry.item("flesje"));
            sl.sendParticles(p, ParticleTypes.SPLASH, true, true, p.getX(), p.getY() + 0.5, p.getZ(),
                    30, 1, 0.3, 1, 0.1);
            p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.flessenpost.weg")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        }
    }

    /** Haalt één exemplaar van het item uit de inventaris. */
    static void neem(ServerPlayer p, Item item) {
        // Shrinks the first stack that matches by one. Without a match, the inventory is left
        // unchanged.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack st = p.getInventory().getItem(i);
            if (st.is(item)) { st.shrink(1); return; }
        }
    }

    // ── knuffels ─────────────────────────────────────────────────────────────────────────────────

    public static int knuffeltijTeller(ServerPlayer p) {
        // Adds the found counts of the tide, big and wreck cuddles. knuffelOpgevrolijkt compares
        // this total with 12.
        return Questlog.map(p, TIJ).size() + Questlog.map(p, GROOT).size()
                + Questlog.map(p, WRAK).size();
    }

    /**
     * Plays the cheer-up effects and scene for a tide, big or wreck cuddle. vind calls it after
     * marking the id, so the total already includes this cuddle.
     */
    static void knuffelOpgevrolijkt(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
        Vec3 c = Vec3.atCenterOf(b);
        sl.sendParticles(p, ParticleTypes.HEART, false, false, c.x, c.y + 0.8, c.z, 10, 0.5, 0.4, 0.5, 0.05);
        sl.sendParticles(p, new DustParticleOptions(0xFF9AD0, 1.6f), false, false, c.x, c.y + 0.6, c.z,
                30, 0.6, 0.5, 0.6, 0.0);
        p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1.5f);

        int n = knuffeltijTeller(p);
        String prefix = "vadsrijk.z4verhaal.";
        List<Praat.Regel> r = new ArrayList<>();
        String naam = prefix + "tijknuffel." + id + ".naam";
        // A big cuddle gets a title card, a three-line story, falling ash and a deep sound. The
        // other two kinds get one story line.
        if (soort.equals(GROOT)) {
            RijkScenes.titel(p, Component.translatable(prefix + "groot.titel")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    Component.translatable(naam), 50, 0x9A93A2);
            for (int i = 0; i < 3; i++)
                r.add(new Praat.Regel(null, naam, prefix + "tijknuffel." + id + ".verhaal." + i));
            r.add(new Praat.Regel(null, "vadsrijk.npc.verteller", prefix + "groot.roze"));
            sl.sendParticles(p, ParticleTypes.WHITE_ASH, true, true, p.getX(), p.getY() + 1.5, p.getZ(),
                    80, 4, 2, 4, 0.0);
            Z4Verhaal.geluid(p, SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), 0.8f, 0.7f);
            Quest q = Quests.van(HQ03);
            // Een grote knuffel telt ook als bezoek aan zijn poi.
            String poi = "poi:z4_grote_knuffel_" + id.substring(id.indexOf('_') + 1);
            // Counts the matching area goal only when HQ03 is defined. The poi id comes from the
            // part of the cuddle id after its first underscore, as in vondsten, so an id "x_3"
            // counts "poi:z4_grote_knuffel_3".
            if (q != null) Questlog.tel(p, Quest.Doel.Type.GEBIED, d -> d.doel().equals(poi), 1);
        } else {
            r.add(new Praat.Regel(null, naam, prefix + "tijknuffel." + id + ".verhaal"));
        }
        // The total is always shown against a fixed 12.
        r.add(new Praat.Regel(null, "vadsrijk.npc.verteller", prefix + "knuffel.opgevrolijkt", n, 12));
        // At 12 or more, the closing line is added and the advancement is granted again on every
        // later cuddle.
        if (n >= 12) {
            r.add(new Praat.Regel(null, "vadsrijk.npc.verteller", prefix + "knuffel.alle"));
            GuhAdvancements.grant(p, "vr_z4_knuffeltij_alle");
        }
        Praat.scene(p, "vr_z4_npc", r);
        Tips.toon(p, "vadsrijk.npc.tip.z4_knuffel");
    }

    // ── drie spelletjes ──────────────────────────────────────────────────────────────────────────

    static void spelletjes(ServerPlayer p, ServerLevel sl) {
        // Index 0 counts the kite contest, index 1 the lighthouse lens and index 2 the dance. The
        // counts persist between steps in BLIJF.
        int[] s = BLIJF.computeIfAbsent(p.getUUID(), k -> new int[3]);

        // Vliegerwedstrijd: met een vlieger bij de paal blijven staan.
        if (Questlog.actief(p, S02) && !doelKlaar(p, S02, 0)) {
            boolean daar = bij(p, "z4_wedstrijdpaal", 9);
            boolean vlieger = p.getInventory().contains(new ItemStack(Z4VerhaalRegistry.item("vlieger")));
            // The no-kite notice appears only while no count is running and, through the one-time
            // flag, only once per player.
            if (daar && !vlieger && s[0] == 0 && eenmalig(p, "geen_vlieger"))
                p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.vlieger.geen")
                        .withStyle(ChatFormatting.GRAY));
            if (daar && vlieger) {
                if (s[0] == 0)
                    p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.vlieger.start")
                            .withStyle(ChatFormatting.AQUA));
                // Each step near the pole with a kite adds one.
                s[0]++;
                // The pink dust floats up and to one side, its height cycling through six levels
                // as the count climbs.
                sl.sendParticles(p, new DustParticleOptions(0xFF9AD0, 1.8f), true, true, p.getX() + 3,
                        p.getY() + 12 + s[0] % 6, p.getZ() - 4, 6, 0.6, 0.6, 0.6, 0);
                // Gust messages come at counts 20 and 40. The argument s[0] / 2 gives 10 and 20,
                // the seconds held so far.
                if (s[0] % 20 == 0 && s[0] < 60) {
                    p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.vlieger.windstoot", s[0] / 2)
                            .withStyle(ChatFormatting.AQUA));
                    p.level().playSound(null, p.blockPosition(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.4f, 1.5f);
                }
                // Sixty steps is about 30 seconds. The count is reset before the win is reported.
                if (s[0] >= 60) {
                    s[0] = 0;
                    NpcApi.meld(p, "z4", "vliegerwedstrijd");
                    RijkScenes.titel(p, Component.translatable("vadsrijk.z4verhaal.vlieger.gewonnen")
                                    .withStyle(ChatFormatting.GOLD),
                            Component.empty(), 60, 0xFFD54A);
                }
            } else if (s[0] > 0) {
                // Walking away or losing the kite resets the count. The message appears only when
                // a count was running.
                s[0] = 0;
                p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.vlieger.weg")
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        // Lens van de vuurtoren: boven bij de top blijven staan.
        if (Questlog.actief(p, S08) && doelKlaar(p, S08, 0) && !doelKlaar(p, S08, 1)) {
            if (bij(p, "z4_vuurtoren_top", 7)) {
                // The post-increment shows the start message on the first step only.
                if (s[1]++ == 0)
                    p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.lens.bezig")
                            .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
                sl.sendParticles(p, ParticleTypes.WAX_ON, true, true, p.getX(), p.getY() + 1.5, p.getZ(),
                        4, 0.6, 0.4, 0.6, 0.02);
                // Ten steps near the top, about 5 seconds, complete the lens. Stepping away resets
                // the count without a message.
                if (s[1] >= 10) {
                    s[1] = 0;
                    NpcApi.meld(p, "z4", "lens");
                    p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.lens.klaar")
                            .withStyle(ChatFormatting.GOLD));
                    p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1, 1.2f);
                }
            } else s[1] = 0;
        }

        // Dans bij het kampvuur op het strand.
        if (Questlog.actief(p, S15) && !doelKlaar(p, S15, 0)) {
            if (bij(p, "z4_strandfeest_kampvuur", 7)) {
                // Same pattern as the lens, needing 20 steps, about 10 seconds, by the campfire.
                if (s[2]++ == 0)
                    p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.dans.start")
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
                sl.sendParticles(p, ParticleTypes.NOTE, true, true, p.getX(), p.getY() + 2, p.getZ(),
                        2, 0.6, 0.3, 0.6, 0.5);
                if (s[2] >= 20) {
                    s[2] = 0;
                    NpcApi.meld(p, "z4", "dans");
                    p.sendSystemMessage(Component.translatable("vadsrijk.z4verhaal.dans.klaar")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    sl.sendParticles(p, ParticleTypes.HEART, true, true, p.getX(), p.getY() + 1.5, p.getZ(), 10, 1, 0.5, 1, 0.02);
                }
            } else s[2] = 0;
        }
    }

    // ── verborgen dingen ─────────────────────────────────────────────────────────────────────────

    static void geheimen(ServerPlayer p, ServerLevel sl) {
        // Cuddles, bottle messages, treasures and viewpoints are always searchable. The viewpoints
        // use a reach of 6 and the rest the default 4.
        zoek(p, sl, Z4VerhaalPlekken.KNUFFEL, KNUFFELS, ParticleTypes.HEART, true);
        zoek(p, sl, Z4VerhaalPlekken.FLESSENPOST, FLES, ParticleTypes.GLOW, true);
        zoek(p, sl, Z4VerhaalPlekken.SCHAT, SCHATTEN, ParticleTypes.WAX_ON, true);
        zoek(p, sl, Z4VerhaalPlekken.UITZICHT, UITZICHTEN, ParticleTypes.END_ROD, true, 6);
        // Each collectable kind sparkles and can be found only while its own side quest is active.
        zoek(p, sl, Z4VerhaalPlekken.VLIEGERSPUL, VLIEGERSPUL, ParticleTypes.CLOUD,
                Questlog.actief(p, "z4_s01_vlieger"));
        zoek(p, sl, Z4VerhaalPlekken.PARELS, PARELS, ParticleTypes.GLOW,
                Questlog.actief(p, "z4_s04_parels"));
        zoek(p, sl, Z4VerhaalPlekken.SCHELPEN, SCHELPEN, ParticleTypes.WAX_ON,
                Questlog.actief(p, "z4_s07_limonade"));
        zoek(p, sl, Z4VerhaalPlekken.BIJTJES, BIJTJES, ParticleTypes.WAX_ON,
                Questlog.actief(p, "z4_s09_bijen"));
        zoek(p, sl, Z4VerhaalPlekken.BLOEMEN, BLOEMEN, ParticleTypes.CHERRY_LEAVES,
                Questlog.actief(p, "z4_s10_kransen"));
        zoek(p, sl, Z4VerhaalPlekken.LAMPIONHAKEN, LAMPIONHAKEN, ParticleTypes.WAX_ON,
                Questlog.actief(p, "z4_s14_lampionnen"));
        zoek(p, sl, Z4VerhaalPlekken.MISTBRIEVEN, MISTBRIEVEN, ParticleTypes.ENCHANT,
                Questlog.actief(p, "z4_s12_mistbrieven"));
    }

    private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort,
            ParticleOptions glinster, boolean mag) {
        // Uses a reach of 4.
        zoek(p, sl, plekken, soort, glinster, mag, 4);
    }

    /** Laat ongevonden plekken in de buurt glinsteren en vindt de eerste waar de speler bij staat. */
    private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort,
            ParticleOptions glinster, boolean mag, int straal) {
        // When mag is false or Vondsten.neemtOver reports true for this kind, nothing sparkles and
        // nothing is found here.
        if (!mag || Vondsten.neemtOver(soort)) return;
        CompoundTag gevonden = Questlog.map(p, soort);
        for (Map.Entry<String, BlockPos> e : plekken.entrySet()) {
            if (gevonden.getBooleanOr(e.getKey(), false)) continue;
            BlockPos b = e.getValue();
            // Measures horizontal distance to the block centre. 256 is 16 squared, so places
            // within 16 blocks across and under 12 vertically sparkle.
            double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
            if (dx * dx + dz * dz < 256 && Math.abs(p.getY() - b.getY()) < 12)
                sl.sendParticles(p, glinster, false, false, b.getX() + 0.5, b.getY() + 0.8, b.getZ() + 0.5,
                        2, 0.25, 0.3, 0.25, 0.01);
            // Stops at the first place within reach, so each kind yields at most one find per
            // step.
            if (NpcHaken.bij(p, b, straal, 5)) {
                vind(p, sl, soort, e.getKey(), b);
                // After marking the find, passes every active counter goal for this kind on to
                // Vondsten.gevonden.
                over(p, soort);
                return;
            }
        }
    }

    private static void over(ServerPlayer p, String soort) {
        // Matches goals whose id is "teller:" followed by the kind, across all active quests.
        for (Quest q : Questlog.actieve(p))
            for (Quest.Doel d : q.doelen())
                if (d.doel().equals("teller:" + soort)) Vondsten.gevonden(p, q, d);
    }

    /** Markeert een vondst als gevonden, speelt de bijbehorende reactie af en telt de quest-doelen. */
    public static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
        // Public entry for every find, reached from zoek and from the Vondsten callbacks.
        CompoundTag gevonden = Questlog.map(p, soort);
        // An id already found returns at once, with no effects and no counting. This keeps both
        // find paths from counting it twice.
        if (gevonden.getBooleanOr(id, false)) return;
        gevonden.putBoolean(id, true);
        // The count includes the id just added, so the first find shows 1.
        int n = gevonden.size();
        Vec3 c = Vec3.atCenterOf(b);
        String prefix = "vadsrijk.z4verhaal.";

        switch (soort) {
            case TIJ, GROOT, WRAK -> knuffelOpgevrolijkt(p, sl, soort, id, b);
            case KNUFFELS -> {
                sl.sendParticles(p, ParticleTypes.HEART, false, false, c.x, c.y + 0.8, c.z, 8, 0.4, 0.4, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1.5f);
                p.sendSystemMessage(Component.translatable(prefix + "knuffel.gevonden",
                                        Component.translatable(prefix + "knuffel." + id),
                                        n, Z4VerhaalPlekken.KNUFFEL.size())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                // The advancement is granted when the count reaches the number of cuddle places.
                if (n >= Z4VerhaalPlekken.KNUFFEL.size())
                    GuhAdvancements.grant(p, "vr_z4_knuffels_alle");
            }
            case FLES -> {
                p.level().playSound(null, b, SoundEvents.BOTTLE_EMPTY, SoundSource.PLAYERS, 1, 1.1f);
                List<Praat.Regel> r = new ArrayList<>();
                r.add(new Praat.Regel(null, prefix + "fles.titel." + id, prefix + "fles." + id));
                r.add(new Praat.Regel(null, prefix + "fles.naam", prefix + "fles.teller", n, Z4VerhaalPlekken.FLESSENPOST.size()));
                if (n >= Z4VerhaalPlekken.FLESSENPOST.size()) {
                    r.add(new Praat.Regel(null, "vadsrijk.npc.verteller", prefix + "fles.alle"));
                    GuhAdvancements.grant(p, "vr_z4_flessenpost_alle");
                }
                Praat.scene(p, "vr_z4_npc", r);
            }
            case SCHATTEN -> {
                p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1, 1.3f);
                RijkScenes.titel(p, Component.translatable(prefix + "schat.titel")
                                .withStyle(ChatFormatting.GOLD),
                        Component.translatable(prefix + "schat." + id), 60, 0xFFD24A);
                // Een stuk voor de eigen klasse; de mistschat is episch.
                BasisType bt = stukVoor(p);
                // Without a base type for the player's class there is no loot. The level used is
                // at least 1. The id "mist" rolls epic and every other treasure rolls rare.
                List<ItemStack> buit = bt == null ? List.of()
                        : List.of(Rollen.stack(Rollen.rol(bt, Math.max(1, Spelers.level(p)),
                                id.equals("mist") ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, p.getRandom())));
                // Drops the bundle 0.8 above the treasure's block centre.
                LootBundel.laatVallen(p, c.add(0, 0.8, 0), new LootTabel.Resultaat(buit, 15_000), 2);
                GuhAdvancements.grant(p, "vr_z4_schat_" + id);
            }
            case UITZICHTEN -> {
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1, 1.2f);
                RijkScenes.titel(p, Component.translatable(prefix + "uitzicht.titel." + id)
                                .withStyle(ChatFormatting.AQUA),
                        Component.translatable(prefix + "uitzicht." + id), 90, 0xBFE8FF);
                p.sendSystemMessage(Component.translatable(prefix + "uitzicht.teller", n, Z4VerhaalPlekken.UITZICHT.size())
                        .withStyle(ChatFormatting.AQUA));
                if (n >= Z4VerhaalPlekken.UITZICHT.size())
                    GuhAdvancements.grant(p, "vr_z4_uitzichten_alle");
            }
            case MISTBRIEVEN -> {
                p.level().playSound(null, b, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1, 0.8f);
                Praat.scene(p, "vr_z4_npc", List.of(new Praat.Regel(null, prefix + "mistbrief.naam",
                                prefix + "mistbrief.mistbrief_" + id.substring(id.lastIndexOf('_') + 1)),
                        new Praat.Regel(null, prefix + "mistbrief.naam",
                                prefix + "vind.mistbrieven", n, Z4VerhaalPlekken.MISTBRIEVEN.size())));
            }
            // Verzamelspullen voor de zijquests.
            default -> {
                // Picks the full place map for the total. Any other kind reaching this branch,
                // including LAMPIONHAKEN, falls back to the lantern-hook map.
                Map<String, BlockPos> alle = switch (soort) {
                    case VLIEGERSPUL -> Z4VerhaalPlekken.VLIEGERSPUL;
                    case PARELS -> Z4VerhaalPlekken.PARELS;
                    case SCHELPEN -> Z4VerhaalPlekken.SCHELPEN;
                    case BIJTJES -> Z4VerhaalPlekken.BIJTJES;
                    case BLOEMEN -> Z4VerhaalPlekken.BLOEMEN;
                    default -> Z4VerhaalPlekken.LAMPIONHAKEN;
                };
                // Lantern hooks burst in gold dust and the other collectables in green sparks.
                sl.sendParticles(p, soort.equals(LAMPIONHAKEN)
                                ? new DustParticleOptions(0xFFD54A, 2f) : ParticleTypes.HAPPY_VILLAGER,
                        false, false, c.x, c.y + 0.8, c.z, 14, 0.4, 0.4, 0.4, 0.05);
                p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1.6f);
                // Drops the "z4_" prefix, so "z4_parels" reads the "vind.parels" message.
                p.sendSystemMessage(Component.translatable(prefix + "vind." + soort.substring(3),
                                n, alle.size()).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }

        // Every new find adds one to secret goals named "teller:" plus its kind, then refreshes
        // the live quest view.
        Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:" + soort), 1);
        Questlog.kijkLive(p);
    }

    /** Een basistype uit de Zone 4-pool voor de klasse van de speler. */
    @Nullable
    static BasisType stukVoor(ServerPlayer p) {
        // May return null when the Zone 4 pool has no piece for the class. The treasure branch
        // then drops no item.
        return ZonePools.stuk(4, Spelers.data(p).klasse, p.getRandom());
    }

    /** Alle questlog-mappen van Zone 4. */
    static final String[] MAPPEN = {TIJ, GROOT, WRAK, KNUFFELS, FLES, SCHATTEN, UITZICHTEN, GEGEVEN,
            VLIEGERSPUL, PARELS, SCHELPEN, BIJTJES, BLOEMEN, LAMPIONHAKEN, MISTBRIEVEN};

    /** Wist alle Zone 4-toestand van de speler. */
    static void vergeet(ServerPlayer p) {
        // Clears the in-memory minigame, boss-timer and volleyball state, then removes every Zone
        // 4 questlog map. The player then starts Zone 4 afresh, one-time flags included.
        BLIJF.remove(p.getUUID());
        BAAS_START.remove(p.getUUID());
        VOLLEY.remove(p.getUUID());
        for (String m : MAPPEN) Questlog.data(p).remove(m);
    }
}
