/*
 * Builds a lazily filled catalogue of bosses by zone and turns it into per-player NBT for the
 * boss-book screen. The catalogue also maps each entity type id to a boss id. register() installs
 * a lookup on BaasStats.ID; the first lookup or read runs vul() once, which fills BAZEN and
 * PER_TYPE. vul() reads fixed lists, zone 7–9 entries that are kept only when their entity type
 * exists, and the GrotBazen cave definitions. scherm() walks zones 1 to 9 and then every boss
 * through toont, baas, toegang and zeldzaam, with each Component serialised to a JSON string by
 * json(). REGELS, PAS_NA and EERSTE_DROPS are shared mutable tables that other code fills and this
 * class only reads.
 */
package nl.qualero.guhs.feature.vadsrijk.bazenboek;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBazen;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.KerkerLoot;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasStats;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Het bazenboek: elke baas die de speler kan verslaan, geordend per zone, met
 * toegang, zeldzame drops en eerste-drops per baas.
 */
public final class Bazenboek {

    /** Prefix van de bazenboek-taalsleutels. */
    public static final String K = "vadsrijk.bazenboek.";

    /** Of de speler een baas mag uitdagen, altijd met een reden. */
    public record Toegang(boolean ja, Component reden) {
        public static Toegang ja(Component r) { return new Toegang(true, r); }
        public static Toegang nee(Component r) { return new Toegang(false, r); }
    }

    /** Een drop die alleen aan de eerste kill van een baas hangt. */
    public record EersteDrop(String baas, Component naam, Predicate<ServerPlayer> heeft) {}
    /**
     * Thread-safe list that zeldzaam scans in full for each boss, keeping entries whose baas
     * equals the boss id, so one boss can carry several first drops; the predicate picks the "heb"
     * or "eerste" line.
     */
    public static final List<EersteDrop> EERSTE_DROPS = new CopyOnWriteArrayList<>();

    /** Eén baas in het boek. */
    public static final class Baas {
        public final String id;
        public final int zone;
        /**
         * Either an entity translation key derived by entiteit, or an explicit key passed to
         * nieuw, such as the shared name of the three constellation raid bosses.
         */
        public final String naamKey;
        /** Alle entity-types die als deze baas tellen. */
        public final List<String> types;
        /** Taalsleutel van het gebied waar je hem vindt; optioneel zolang er een arena is. */
        @Nullable String gebiedKey;
        /** Arenas-naam van een arena-baas. */
        @Nullable String arena;
        /** Een grotbaas: de grotnaam uit GrotBazen. */
        @Nullable String dungeon;
        /** Het huisdier dat deze grotbaas kan laten vallen. */
        @Nullable String grotPet;
        /** {@code veld} / {@code dungeon} / {@code raid} / {@code geheim} / {@code verhaal}. */
        String soort = "veld";
        /** Mount-bronnen (sleutels van RijdierBuit) die van deze baas komen. */
        final List<String> mounts = new ArrayList<>();

        /**
         * Only created through nieuw, which passes an immutable List.of copy of the types.
         */
        Baas(String id, int zone, String naamKey, List<String> types) {
            this.id = id;
            this.zone = zone;
            this.naamKey = naamKey;
            this.types = types;
        }

        /**
         * Keys that already start with "vadsrijk." are kept as they are; short names get the area
         * prefix, so "knuffelkamp" becomes "vadsrijk.kern.gebied.knuffelkamp".
         */
        Baas gebied(String g) { this.gebiedKey = g.startsWith("vadsrijk.") ? g : "vadsrijk.kern.gebied." + g; return this; }
        Baas arena(String a) { this.arena = a; return this; }
        Baas soort(String s) { this.soort = s; return this; }
        /**
         * Appends rather than replaces, so one boss can have several mount sources; baasVanMount
         * returns the first boss in catalogue order that lists a source.
         */
        Baas mount(String bron) { this.mounts.add(bron); return this; }
        public @Nullable String arena() { return arena; }
    }

    /** Eigen toegangsregels per baas-id. */
    public static final Map<String, Function<ServerPlayer, Toegang>> REGELS = new ConcurrentHashMap<>();
    /** Per baas-id: pas tonen als dit voor de speler geldt (of de baas al verslagen is). */
    public static final Map<String, Predicate<ServerPlayer>> PAS_NA = new ConcurrentHashMap<>();

    /**
     * Insertion order is catalogue order, which alle() returns and which scherm keeps within each
     * zone. Writes happen only inside the synchronized vul().
     */
    private static final Map<String, Baas> BAZEN = new LinkedHashMap<>();
    /**
     * Entity type string to boss id; the same type registered twice keeps the later boss id.
     */
    private static final Map<String, String> PER_TYPE = new HashMap<>();
    /**
     * Set at the start of vul(), before the tables are built, so a nested call on the same thread
     * returns at once instead of registering everything twice.
     */
    private static boolean klaar;

    private Bazenboek() {}

    /** Koppelt entity-types aan baas-ids voor BaasStats en registreert de eigen regels. */
    public static void register() {
        // The lookup fills the catalogue lazily on first use and returns null for types that
        // belong to no boss in the book.
        BaasStats.ID = t -> {
            vul();
            return PER_TYPE.get(t);
        };
        Regels.register();
    }

    /** Legt een baas vast met een eigen naamsleutel en alle types die als hem tellen. */
    private static Baas nieuw(String id, int zone, String naamKey, String... types) {
        Baas b = new Baas(id, zone, naamKey, List.of(types));
        BAZEN.put(id, b);
        // Every listed type points to this id, which is how several entity types count as one boss
        // for BaasStats.
        for (String t : types) PER_TYPE.put(t, id);
        return b;
    }

    /** Een baas met één type; de naamsleutel is die van de entity. */
    private static Baas entiteit(String id, int zone, String type) {
        // The name key follows from the type, so "guhs:vr_klodderreus" gets
        // "entity.guhs.vr_klodderreus".
        return nieuw(id, zone, "entity." + type.replace(':', '.'), type);
    }

    /**
     * Synchronized so that concurrent first callers fill the tables once. Zones 1–2, then 3–6,
     * then 7–9, then caves: this order becomes the display order.
     */
    static synchronized void vul() {
        if (klaar) return;
        klaar = true;

        nieuwZone1En2();
        nieuwZone3Tot6();
        nieuwZone7Tot9();

        // de grotbazen
        for (GrotBazen.Def d : GrotBazen.alle().values()) {
            // A cave boss gets id "grot_" plus the cave name and type "guhs:vr_grot_baas_" plus
            // the cave name; its area key is already full, so gebied keeps it unchanged.
            Baas g = entiteit("grot_" + d.grot(), grotZone(d.grot()), "guhs:vr_grot_baas_" + d.grot())
                    .gebied("vadsrijk.grotten.naam." + d.grot()).soort("dungeon")
                    .mount(d.mountBron());
            // Setting dungeon makes toegang use the dungeon queue and lets verslagen accept the
            // "grotbaas:" flag; grotPet adds the pet line in zeldzaam.
            g.dungeon = d.grot();
            g.grotPet = d.pet();
        }
    }

    private static void nieuwZone1En2() {
        // Arena strings are Arenas names; toegang and baas look them up with Arenas.van.
        entiteit("klodderreus", 1, "guhs:vr_klodderreus").gebied("knuffelkamp").arena("npc:kampvijver");
        entiteit("koning_klodder", 1, "guhs:vr_baas_koning_klodder").gebied("klodderweide").arena("bazen:koning_klodder");
        entiteit("opperzwam", 1, "guhs:vr_baas_opperzwam").gebied("zwamtempel").arena("bazen:opperzwam")
                .mount("opperzwam_zwamzwijntje");
        // Two entity types count as the same story boss; without an arena its access comes only
        // from a REGELS entry or the default yes.
        nieuw("mika_spion", 1, "entity.guhs.vr_baas_mika_spion", "guhs:vr_baas_mika_spion", "guhs:vr_baas_lok_mika")
                .gebied("zwamzoet").soort("verhaal");

        entiteit("galmwolf", 2, "guhs:vr_z2_baas_galmwolf").gebied("z2_galmhellingen").arena("z2bazen:galmwolf");
        entiteit("spiegelzucht", 2, "guhs:vr_z2_baas_spiegelzucht").gebied("z2_spiegelburcht").arena("z2bazen:spiegelzucht")
                .mount("spiegelzucht_kristal");
        // No arena and no rule here, so unless REGELS gains an entry, toegang answers yes once the
        // zone is open.
        entiteit("boormeester", 2, "guhs:vr_z2_baas_boormeester").gebied("z2_splinterkloof").soort("geheim");
    }

    private static void nieuwZone3Tot6() {
        // Zone 3 bosses get no fixed area; baas() derives it from the arena centre through
        // Gebieden.
        for (String z3 : new String[]{
                "roquefort", "taleggio", "brokkel", "kruinroofvogel", "piepvel",
                "wortelwurger", "nestwachter", "bleu", "vahoegnir"}) {
            entiteit(z3, 3, "guhs:vr_z3_baas_" + z3).arena("z3bazen:" + z3);
        }
        // Works only because the loop above has just registered "bleu".
        BAZEN.get("bleu").mount("vahoeg_goud");

        // twee entity-types tellen als dezelfde baas
        nieuw("zeeslurf", 4, "entity.guhs.vr_z4_baas_zeeslurf",
                "guhs:vr_z4_baas_zeeslurf", "guhs:vr_z4_zeeslurf").gebied("z4_koraalbaai").arena("z4bazen:zeeslurf");
        entiteit("vliegervanger", 4, "guhs:vr_z4_baas_vliegervanger").gebied("z4_wrak").arena("z4bazen:vliegervanger");

        entiteit("zilverstaart", 5, "guhs:vr_z5_baas_zilverstaart").gebied("z5_wolkwaldroom").arena("z5wezens:zilverstaart");
        entiteit("gorgonzola", 5, "guhs:vr_z5_baas_gorgonzola").gebied("z5_buikgangen").arena("z5wezens:gorgonzola");
        // No fixed area, so the book shows the area around the arena centre, or the zone name if
        // none is found.
        entiteit("donderbuik", 5, "guhs:vr_z5_baas_donderbuik").arena("z5wezens:donderbuik");
        entiteit("grauwe_droom", 5, "guhs:vr_z5_baas_grauwe_droom").gebied("z5d_droom").soort("verhaal");

        entiteit("wormelien", 6, "guhs:vr_z6_baas_wormelien").gebied("z6_roze_duinen").arena("z6wezens:wormelien");
        entiteit("zoutkolos", 6, "guhs:vr_z6_baas_zoutkolos").gebied("z6_zoutvlakte").arena("z6wezens:zoutkolos");
        entiteit("astrolabiumwachter", 6, "guhs:vr_z6_baas_astrolabiumwachter").arena("z6wezens:astrolabiumwachter");
        entiteit("glimmertje", 6, "guhs:vr_z6_baas_glimmertje").arena("z6wezens:glimmertje");
        entiteit("sterrenguh", 6, "guhs:vr_z6_baas_sterrenguh").gebied("z6_ruinedal").arena("z6wezens:sterrenguh");

        // Raid bosses keep their arena name, but toegang and baas skip arena checks and respawn
        // data whenever soort is "raid".
        entiteit("z6raid_zandwachter", 6, "guhs:vr_z6raid_baas_zandwachter").gebied("z6_toren").soort("raid").arena("z6raid:zandwachter");
        entiteit("z6raid_spiegelvizier", 6, "guhs:vr_z6raid_baas_spiegelvizier").gebied("z6_toren").soort("raid").arena("z6raid:spiegelvizier");
        // drie raid-baasjes, één boekregel
        nieuw("z6raid_sterrenbeelden", 6, "vadsrijk.bazenboek.naam.sterrenbeelden",
                "guhs:vr_z6raid_baas_ster_knuffel", "guhs:vr_z6raid_baas_ster_bultguh", "guhs:vr_z6raid_baas_ster_pluis")
                .gebied("z6_toren").soort("raid").arena("z6raid:sterrenbeelden");
        // Its mount source is the one mountNaam names with the special sterrennacht key when it
        // has no colour.
        nieuw("z6raid_ringeling", 6, "entity.guhs.vr_z6raid_baas_ringeling",
                "guhs:vr_z6raid_baas_ringeling", "guhs:vr_z6_baas_ringeling").gebied("z6_toren").soort("raid")
                .arena("z6raid:ringeling").mount("z6raid_sterrennacht");
    }

    /**
     * Zones 7 to 9 go through los, so bosses whose entity type is not registered are left out of
     * the book.
     */
    private static void nieuwZone7Tot9() {
        entiteit("stoomwals", 7, "guhs:vr_z7_baas_stoomwals").gebied("z7_land").arena("z7wezens:stoomwals");
        entiteit("vonkenkoningin", 7, "guhs:vr_z7_baas_vonkenkoningin").gebied("z7_proefveld").arena("z7wezens:vonkenkoningin");
        // Arguments are id, name part, area, kind, arena and mount source; a null arena, as for
        // boorkop, means no arena checks.
        z7("z7_ketelsmoor", "ketelsmoor", "z7_hart", "dungeon", "z7kerker:ketelsmoor", null);
        z7("z7_opperdemper", "opperdemper", "z7_hart", "dungeon", "z7kerker:opperdemper", null);
        z7("z7_grote_demper", "grote_demper", "z7_hart", "dungeon", "z7kerker:grote_demper", null);
        z7("z7_boorkop", "boorkop", "z7_kopermijn", "dungeon", null, null);
        z7("z7raid_posterwand", "posterwand", "z7_wijstoren", "raid", "z7raid:posterwand", null);
        z7("z7raid_omroep", "omroep", "z7_wijstoren", "raid", "z7raid:omroep", null);
        z7("z7raid_wijsneus", "wijsneus", "z7_wijstoren", "raid", "z7raid:wijsneus", "z7raid_tandwielspin");

        // A null kind keeps the default "veld".
        los("z8_reus", 8, "vr_z8_baas_reus", "z8_rijk", null, "z8bazen:reus", null);
        los("z8_draak", 8, "vr_z8_baas_draak", "z8_rijk", null, "z8bazen:draak", null);
        los("z8kerker_deurwachters", 8, "vr_z8kerker_baas_deurwachters", "z8_kroonruine", "dungeon",
                "z8kerker:deurwachters", null);
        los("z8kerker_kruimels", 8, "vr_z8kerker_baas_kruimels", "z8_kroonruine", "dungeon", "z8kerker:kruimels", null);
        los("z8kerker_harnas", 8, "vr_z8kerker_baas_harnas", "z8_kroonruine", "dungeon", "z8kerker:harnas", null);
        los("z8raid_stempel", 8, "vr_z8raid_baas_stempel", "z8_rijdende_burcht", "raid", "z8raid:stempel", null);
        los("z8raid_streng", 8, "vr_z8raid_baas_streng", "z8_rijdende_burcht", "raid", "z8raid:streng", null);
        los("z8raid_brie", 8, "vr_z8raid_baas_brie", "z8_rijdende_burcht", "raid", "z8raid:brie", null);
        los("z9_wolf", 9, "vr_z9_baas_wolf", "z9_bigguhs", null, "z9bazen:wolf", null);
    }

    /** Een zone-7-baas. */
    private static void z7(String id, String naam, String gebied, String soort, @Nullable String arena, @Nullable String mount) {
        // Fixes zone 7 and the path prefix: "ketelsmoor" becomes type
        // "guhs:vr_z7_baas_ketelsmoor".
        los(id, 7, "vr_z7_baas_" + naam, gebied, soort, arena, mount);
    }

    /** Legt de baas alleen vast als zijn entity-type geregistreerd is. */
    private static void los(String id, int zone, String pad, String gebied, @Nullable String soort, @Nullable String arena, @Nullable String mount) {
        String type = "guhs:" + pad;
        // Skipped bosses are missing from both BAZEN and PER_TYPE, so BaasStats.ID also returns
        // null for their type.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(type))) return;
        Baas b = entiteit(id, zone, type).gebied(gebied);
        if (soort != null) b.soort(soort);
        if (arena != null) b.arena(arena);
        if (mount != null) b.mount(mount);
    }

    /** Zone van de grot. */
    static int grotZone(String grot) {
        // Caves not listed, including any new cave name, fall into zone 1.
        return switch (grot) {
            case "kristalgrot" -> 2;
            case "wortelgrot" -> 3;
            case "koraalgrot" -> 4;
            case "wolkengrot" -> 5;
            case "zoutgrot" -> 6;
            default -> 1;
        };
    }

    public static List<Baas> alle() {
        vul();
        // Copies under the same lock that vul() holds, giving callers an immutable snapshot they
        // can iterate freely.
        synchronized (Bazenboek.class) { return List.copyOf(BAZEN.values()); }
    }

    public static @Nullable Baas van(String id) {
        vul();
        // Returns null for an id that is not in the catalogue.
        return BAZEN.get(id);
    }

    /** De baas van wie een mount-bron komt ({@code null} = geen boek-baas). */
    public static @Nullable String baasVanMount(String bron) {
        // Linear scan in catalogue order; null when no boss lists the source.
        for (Baas b : alle()) if (b.mounts.contains(bron)) return b.id;
        return null;
    }

    public static void mountGekregen(ServerPlayer p, String bron) {
        // The boss id can be null here when the source belongs to no boss in the book; it is
        // passed on as it is.
        BaasStats.speciaal(p, baasVanMount(bron), mountNaam(bron));
    }

    public static void petGekregen(ServerPlayer p, String grot, String pet) {
        // Cave pets are credited to the "grot_" boss id built in vul(), with the pet name key
        // "vadsrijk.huisdier.<pet>.naam".
        BaasStats.speciaal(p, "grot_" + grot, Component.translatable("vadsrijk.huisdier." + pet + ".naam"));
    }

    static Component mountNaam(String bron) {
        var d = RijdierBuit.DOELEN.get(bron);
        // Unknown sources are shown as their raw key. A coloured mount is named species plus
        // colour; the sterrennacht special name applies only when there is no colour.
        if (d == null) return Component.literal(bron);
        if (d.kleur() != null) return Component.translatable("vadsrijk.economie.rijdieren.naam_kleur",
                Component.translatable(d.soort().naamKey()), Component.translatable(d.kleur().naamKey()));
        if (bron.equals("z6raid_sterrennacht")) return Component.translatable("vadsrijk.bazenboek.naam.sterrennacht");
        return Component.translatable(d.soort().naamKey());
    }

    /**
     * Mag de speler de baas uitdagen, en zo nee, waarom. Volgorde: de zonepoort,
     * daarna de eigen regel van de baas, daarna de dungeonrij, en onderaan de arena.
     */
    public static Toegang toegang(ServerPlayer p, Baas b) {
        // The zone gate is checked first, so a closed zone hides every other reason.
        if (ZonePoort.dicht(p, b.zone)) {
            return Toegang.nee(Component.translatable("vadsrijk.bazenboek.toegang.zone", ZonePoort.zoneNaam(b.zone)));
        }
        // een weigerende eigen regel wint meteen
        var r = REGELS.get(b.id);
        // The rule runs once; a rule that returns null counts as having no opinion.
        Toegang eigen = r == null ? null : r.apply(p);
        if (eigen != null && !eigen.ja()) return eigen;

        // Dungeon bosses are decided by the queue wait alone: arena checks and a positive own rule
        // are never reached. Any positive wait is a refusal that shows the remaining time.
        if (b.dungeon != null) {
            long w = DungeonRij.wachttijd(p, b.dungeon);
            var grot = Component.translatable("vadsrijk.grotten.naam." + b.dungeon);
            return w > 0
                    ? Toegang.nee(Component.translatable("vadsrijk.bazenboek.toegang.dungeon.wacht", grot, DungeonRij.tijd(w)))
                    : Toegang.ja(Component.translatable("vadsrijk.bazenboek.toegang.dungeon", grot));
        }
        // Arena checks need an arena name that Arenas still knows, and never apply to raids; a
        // null verdict falls through to the default.
        if (b.arena != null && Arenas.van(b.arena) != null && !"raid".equals(b.soort)) {
            Toegang t = arenaToegang(p, b.arena);
            if (t != null) return t;
        }
        // de eigen regel gaf toegang: dan is die reden de beste
        return eigen != null ? eigen : Toegang.ja(Component.translatable("vadsrijk.bazenboek.toegang.ja"));
    }

    /** Toegang volgens de arena: verslagen, respawn-timer, wachtreden of levend; {@code null} = geen oordeel. */
    static @Nullable Toegang arenaToegang(ServerPlayer p, String arena) {
        // The respawn value is compared with the world's game time in ticks; the value -2 is
        // answered with the net_verslagen reason.
        long op = Arenas.respawnOp(arena);
        long nu = p.level().getGameTime();
        if (op == -2L) return Toegang.nee(Component.translatable("vadsrijk.bazenboek.toegang.net_verslagen"));
        if (op > nu) {
            // Ticks become seconds at 20 per tick-second, then m:ss; for example 2500 ticks left
            // gives 125 s, shown as "2:05".
            long s = (op - nu) / 20;
            return Toegang.nee(Component.translatable("vadsrijk.bazenboek.toegang.terug",
                    String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)));
        }
        // The level may be null; then no live boss is found and wachtReden receives that null
        // level.
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        var levend = sl == null ? null : Arenas.baas(sl, arena);
        if (levend == null) {
            // nog niet gespawnd: de reden van de arena zelf
            String reden = Arenas.wachtReden(sl, arena);
            // The arena's own reason key gets the suffix ".boek" for the book text.
            if (reden != null) return Toegang.nee(Component.translatable(reden + ".boek"));
        }
        if (levend != null) return Toegang.ja(Component.translatable("vadsrijk.bazenboek.toegang.er_nu"));
        // Null when no respawn is pending, no boss is alive and the arena gives no wait reason, so
        // toegang falls back.
        return null;
    }

    /** Toegang alleen zolang de quest actief is. */
    static Toegang alleenTijdensQuest(ServerPlayer p, String quest) {
        var q = Quests.van(quest);
        // An unknown quest id is shown literally instead of a title.
        var naam = q == null ? Component.literal(quest) : Component.translatable(q.titelKey());
        if (Questlog.actief(p, quest)) {
            return Toegang.ja(Component.translatable("vadsrijk.bazenboek.toegang.quest.nu", naam));
        }
        // When the quest is not active, finished quests and quests not yet started get different
        // refusal texts.
        return Toegang.nee(Component.translatable(Questlog.klaar(p, quest)
                ? "vadsrijk.bazenboek.toegang.quest.klaar" : "vadsrijk.bazenboek.toegang.quest", naam));
    }

    /** Een component als JSON-tekst; bij een fout de platte tekst tussen aanhalingstekens. */
    static String json(ServerPlayer p, Component c) {
        try {
            // Encodes with the player's registry access; any runtime failure falls back to the
            // plain text, with double quotes turned into single ones so the quotes added around it
            // mark its only ends.
            var out = ComponentSerialization.CODEC
                    .encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), c)
                    .getOrThrow();
            return out.toString();
        } catch (RuntimeException e) {
            return "\"" + c.getString().replace("\"", "'") + "\"";
        }
    }

    /**
     * Is deze baas al eens verslagen? Eerst de kills in BaasStats; anders de
     * vlaggen in Spelers, die dan in BaasStats worden gezaaid.
     */
    public static boolean verslagen(ServerPlayer p, Baas b) {
        // A missing compound or kills tag reads as 0, so only a recorded kill answers here.
        if (BaasStats.alle(p).getCompoundOrEmpty(b.id).getIntOr("kills", 0) > 0) return true;
        // A kill flag for any one of the boss's types is enough; seeding BaasStats makes the first
        // check succeed next time.
        for (String t : b.types) if (Spelers.data(p).gezien.contains("baaskill:" + t)) {
            BaasStats.zaai(p, b.id);
            return true;
        }
        // Cave bosses can also be known through the cave flag.
        if (b.dungeon != null && Spelers.data(p).gezien.contains("grotbaas:" + b.dungeon)) {
            BaasStats.zaai(p, b.id);
            return true;
        }
        return false;
    }

    /**
     * Het hele scherm. Open zones met hun bazen; de eerste dichte zone alleen met
     * haar eis, daarna stopt de lijst.
     */
    public static CompoundTag scherm(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        ListTag zl = new ListTag();
        Map<Integer, ListTag> per = new LinkedHashMap<>();
        boolean dichtGezien = false;
        // Zones are fixed at 1 to 9. The loop ends at a closed zone that ZonePoort.serverDicht
        // reports, or at any closed zone after the first one. For example, zones 1–3 open and 4
        // and 5 closed give entries 1 to 4, with zone 4 showing only its requirement.
        for (int z = 1; z <= 9; z++) {
            boolean open = !ZonePoort.dicht(p, z);
            if (!open && (dichtGezien || ZonePoort.serverDicht(p, z))) break;

            CompoundTag zt = new CompoundTag();
            zt.putInt("zone", z);
            zt.putString("naam", "vadsrijk.zonepoort.zone." + z);
            zt.putBoolean("open", open);
            if (!open) {
                dichtGezien = true;
                zt.putString("eis", json(p, ZonePoort.eisTekst(p, z)));
            } else {
                ListTag bl = new ListTag();
                // Boss lists exist only for open zones, so bosses of closed or unlisted zones are
                // dropped below.
                per.put(z, bl);
                zt.put("bazen", bl);
            }
            zl.add(zt);
        }
        for (Baas b : alle()) {
            ListTag bl = per.get(b.zone);
            // toont runs only for bosses in listed zones, and baas() only when toont passes.
            if (bl != null && toont(p, b)) bl.add(baas(p, b));
        }
        t.put("zones", zl);
        return t;
    }

    /** Zichtbaar tenzij een PAS_NA-regel nog niet geldt en de baas nog niet verslagen is. */
    public static boolean toont(ServerPlayer p, Baas b) {
        var r = PAS_NA.get(b.id);
        // A boss with no PAS_NA entry is always shown; otherwise the condition or an earlier
        // defeat reveals it.
        return r == null || r.test(p) || verslagen(p, b);
    }

    static CompoundTag baas(ServerPlayer p, Baas b) {
        CompoundTag c = BaasStats.alle(p).getCompoundOrEmpty(b.id).copy();
        // May seed BaasStats as a side effect, which the re-read on the next line picks up.
        boolean bekend = verslagen(p, b);
        c = BaasStats.alle(p).getCompoundOrEmpty(b.id).copy(); // opnieuw: verslagen() kan net gezaaid hebben
        // The "lt" and "lt_type" keys are removed from the copy, so they never reach the screen
        // data.
        c.remove("lt");
        c.remove("lt_type");
        c.putString("id", b.id);
        c.putInt("zone", b.zone);
        c.putString("naam", b.naamKey);
        c.putBoolean("bekend", bekend);
        c.putString("soort", b.soort);
        // het vaste gebied, anders het gebied rond het arenacentrum, anders de zone
        String gebied = b.gebiedKey;
        var ar = b.arena == null ? null : Arenas.van(b.arena);
        // With no fixed area, the area around the arena centre is used when Gebieden finds one.
        if (gebied == null && ar != null) {
            var g = Gebieden.op(ar.centrum());
            gebied = g == null ? null : "vadsrijk.kern.gebied." + g.id();
        }
        c.putString("gebied", gebied == null ? "vadsrijk.zonepoort.zone." + b.zone : gebied);
        // Respawn seconds and the live mob level are sent only for non-raid arena bosses; "lv"
        // only while the boss is alive.
        if (ar != null && !"raid".equals(b.soort)) {
            c.putInt("respawn", ar.respawnSeconden());
            ServerLevel sl = Vadsrijk.level(p.level().getServer());
            var levend = sl == null ? null : Arenas.baas(sl, b.arena);
            if (levend != null) c.putInt("lv", levend.mobLevel());
        }
        Toegang tg = toegang(p, b);
        c.putBoolean("toegang", tg.ja());
        c.putString("reden", json(p, tg.reden()));
        c.put("zeldzaam", zeldzaam(p, b));
        return c;
    }

    /** Zeldzame drops (rijdieren, grot-huisdier) en eerste-drops, met bezit en pech. */
    static ListTag zeldzaam(ServerPlayer p, Baas b) {
        ListTag l = new ListTag();
        for (String bron : b.mounts) {
            var rb = RijdierBuit.BRONNEN.get(bron);
            var d = RijdierBuit.DOELEN.get(bron);
            // Sources missing from either RijdierBuit table are skipped without a line.
            if (rb == null || d == null) continue;
            boolean heeft = rb.heeft().test(p);
            // Bad luck is capped at 15, the pity limit passed to kans and drop below.
            int pech = Math.min(15, RijdierBuit.pech(p, bron));
            // een gouden mount blijft verborgen tot je hem hebt of er pech voor opbouwt
            boolean geheim = d.kleur() == RijdierSoort.PluimKleur.GOUD && !heeft && pech == 0;
            Component per = Component.translatable("vadsrijk.vint.pech.per." + d.per());
            // Owned shows "heb"; not allowed shows mag_niet with 10; otherwise a 10 percent chance
            // line, where 4 bad-luck points leave 11 tries before the pity limit.
            Component regel = heeft ? Component.translatable("vadsrijk.bazenboek.drop.heb")
                    : !rb.mag().test(p) ? Component.translatable("vadsrijk.vint.pech.mag_niet",
                            Math.round(10.0))
                    : kans((int) Math.round(10.0), per, pech, 15);
            l.add(drop(p, geheim ? Component.literal("???")
                    : Component.translatable("vadsrijk.bazenboek.drop.rijdier", mountNaam(bron)), regel, pech, 15, heeft));
        }
        if (b.grotPet != null) {
            // Without a cave definition the bad-luck count stays 0.
            GrotBazen.Def d = GrotBazen.def(b.dungeon);
            boolean heeft = Huisdieren.heeft(p, b.grotPet);
            int pech = d == null ? 0 : Math.min(25, KerkerLoot.petPech(p, d));
            // A 6 percent chance per clear, capped at 25; at 25 points kans switches to the
            // "zeker" text.
            Component regel = heeft ? Component.translatable("vadsrijk.bazenboek.drop.heb")
                    : kans((int) Math.round(6.0), Component.translatable("vadsrijk.vint.pech.per.clear"), pech, 25);
            l.add(drop(p, Component.translatable("vadsrijk.bazenboek.drop.huisdier",
                    Component.translatable("vadsrijk.huisdier." + b.grotPet + ".naam")), regel, pech, 25, heeft));
        }
        // First drops carry no chance, so bad luck and pity are sent as 0.
        for (EersteDrop e : EERSTE_DROPS) if (e.baas().equals(b.id)) {
            boolean heeft = e.heeft().test(p);
            l.add(drop(p, e.naam(), Component.translatable(heeft
                    ? "vadsrijk.bazenboek.drop.heb" : "vadsrijk.bazenboek.drop.eerste"), 0, 0, heeft));
        }
        // huisdieren die aan een type van deze baas hangen
        for (Huisdier h : Huisdieren.alle()) if (b.types.contains(h.baas())) {
            boolean heeft = Huisdieren.heeft(p, h.id());
            l.add(drop(p, Component.translatable("vadsrijk.bazenboek.drop.huisdier",
                            Component.translatable(h.naamKey())),
                    Component.translatable(heeft ? "vadsrijk.bazenboek.drop.heb" : "vadsrijk.bazenboek.drop.eerste"), 0, 0, heeft));
        }
        return l;
    }

    /** Kansregel: het percentage en, tot de pity-grens, hoeveel pogingen er nog resten. */
    static Component kans(int procent, Component per, int pech, int pity) {
        // Remaining tries never go below 0; at 0 the "zeker" text gets the per-unit component
        // twice instead of a count.
        int nog = Math.max(0, pity - pech);
        return nog == 0
                ? Component.translatable("vadsrijk.vint.pech.zeker", procent, per, per)
                : Component.translatable("vadsrijk.vint.pech.kans", procent, per, nog);
    }

    /** Eén drop-regel als NBT, met de teksten als JSON. */
    private static CompoundTag drop(ServerPlayer p, Component naam, Component regel, int pech, int pity, boolean heeft) {
        // Names and lines are stored as JSON strings under "n" and "regel", next to the bad-luck,
        // pity and ownership values.
        CompoundTag d = new CompoundTag();
        d.put("n", StringTag.valueOf(json(p, naam)));
        d.put("regel", StringTag.valueOf(json(p, regel)));
        d.putInt("pech", pech);
        d.putInt("pity", pity);
        d.putBoolean("heeft", heeft);
        return d;
    }
}
