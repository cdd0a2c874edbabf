/*
 * Defines the paradise zone's gathering spots and beehive groups as constant tables, registers
 * them once into AmbachtPlekken with their required levels, and posts a tick handler that marks
 * players standing inside PiepGebied as having seen the paradise. That per-player flag lives in
 * the "pp_ambacht" extra data and is what kent reads. When a player harvests, oogst finds the Plek
 * by group id, rolls for its extra material, hands it out through MateriaalTas, records new fish
 * in AmbachtData and sends a PiepSfeer message. recept and materialen filter Materialen.ALLE on
 * the paradijs flag.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepGebied;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepSfeer;
import nl.qualero.guhs.world.TikWacht;

/**
 * De ambachtsplekken en bijenkorven van het paradijs, met hun extra
 * paradijsmaterialen.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class PiepHaken {

    /** Het zonenummer van het paradijs. */
    public static final int ZONE = 99;

    /**
     * Every paradise id starts with this prefix; Plek.zoek and oogst test ids with
     * startsWith(FRUIT), so a fruit spot must keep the FRUIT prefix to be treated as one.
     */
    public static final String PRE = "pp_";
    public static final String FRUIT = PRE + "fruit_";
    public static final String KORF = PRE + "korf_";

    /**
     * Material ids that hoofd and oogst look up in Materialen.ALLE; an id with no entry there
     * yields no material.
     */
    public static final String BLOESEM = "paradijsbloesem";
    public static final String KERS = "piepkers";
    public static final String HONING = "paradijshoning";
    public static final String KOI = "parelkoi";
    public static final String KAASJE = "piepkaasje";

    /** Het vak voor {@code zone}; het paradijs krijgt een eigen vak. */
    public static int vak(int zone, boolean vijf) {
        // Paradise maps to a fixed slot chosen by vijf, other zones to zone - 1 whatever vijf is.
        // Example: vak(99, true) = 9, vak(99, false) = 7, vak(3, false) = 2.
        return zone == ZONE ? (vijf ? 9 : 7) : zone - 1;
    }

    /**
     * Een paradijsplek.
     *
     * @param level het benodigde ambachtslevel
     * @param hoofd het hoofdmateriaal van de plek, leeg als er geen is
     * @param extra het extra materiaal dat met kans {@code kans} meekomt, leeg als er geen is
     */
    public record Plek(String id, NodeSoort soort, String poi, int aantal, int straal,
                       int level, int tier, String hoofd, String extra, double kans) {
        /** Fruitplekken zoeken naar bomen, de rest volgens hun soort. */
        AmbachtPlekken.Zoek zoek() {
            // The id prefix overrides the kind: both fruit entries are declared KRUID yet search
            // for trees.
            return id.startsWith(FRUIT) ? AmbachtPlekken.Zoek.BOOM : soort.zoek;
        }
    }

    /**
     * Field order per entry is id, soort, poi, aantal, straal, level, tier, hoofd, extra, kans.
     * Example: fruit_bloesem has KERS as main material and BLOESEM with chance 0.6; entries with
     * empty extra and kans 0 never drop anything extra.
     */
    public static final List<Plek> PLEKKEN = List.of(
            new Plek(PRE + "pluk_bloemenvelden", NodeSoort.KRUID, PRE + "bloemenvelden", 8, 40, 48, 5, "", BLOESEM, 0.4),
            new Plek(PRE + "pluk_heuvels", NodeSoort.KRUID, PRE + "wortelholletjes", 6, 44, 52, 5, "", BLOESEM, 0.3),
            new Plek(PRE + "pluk_wolkenweide", NodeSoort.KRUID, PRE + "wolkenweide", 6, 40, 56, 6, "", BLOESEM, 0.3),
            new Plek(PRE + "pluk_paddenstoelen", NodeSoort.KRUID, PRE + "paddenstoelen", 5, 36, 60, 6, "", "", 0),
            new Plek(PRE + "pluk_vakantie", NodeSoort.KRUID, PRE + "vakantiehoekje", 5, 32, 64, 7, "", BLOESEM, 0.3),
            new Plek(PRE + "pluk_theetuin", NodeSoort.KRUID, PRE + "theetuin", 3, 16, 69, 7, "", BLOESEM, 0.5),
            new Plek(PRE + "pluk_bellendraak", NodeSoort.KRUID, PRE + "bellendraaknest", 3, 24, 75, 7, "", "", 0),
            new Plek(PRE + "fruit_boomgaard", NodeSoort.KRUID, PRE + "boomgaard", 7, 44, 50, 6, KERS, "", 0),
            new Plek(PRE + "fruit_bloesem", NodeSoort.KRUID, PRE + "boomgaard", 5, 44, 66, 7, KERS, BLOESEM, 0.6),
            new Plek(PRE + "vis_strandje", NodeSoort.VIS, PRE + "anker_vis_1", 5, 34, 48, 5, "", KOI, 0.08),
            new Plek(PRE + "vis_oever", NodeSoort.VIS, PRE + "anker_vis_5", 5, 40, 53, 6, "", KOI, 0.10),
            new Plek(PRE + "vis_wensboom", NodeSoort.VIS, PRE + "wensboom", 5, 26, 58, 6, "", KOI, 0.15),
            new Plek(PRE + "vis_westoever", NodeSoort.VIS, PRE + "anker_vis_6", 4, 30, 63, 7, "", KOI, 0.15),
            new Plek(PRE + "vis_plonsjesrots", NodeSoort.VIS, PRE + "plonsjesrots", 4, 24, 68, 7, "", KOI, 0.25),
            new Plek(PRE + "vis_sluierval", NodeSoort.VIS, PRE + "anker_sluierval", 3, 30, 74, 7, "", KOI, 0.20));

    /** Een groep bijenkorven in het paradijs. */
    public record Korf(String id, String poi, int aantal, int straal, int level, String honing) {
    }

    public static final List<Korf> KORVEN = List.of(
            new Korf(KORF + "boomgaard", PRE + "boomgaard", 4, 40, 50, HONING),
            new Korf(KORF + "bloemenvelden", PRE + "bloemenvelden", 4, 40, 62, HONING));

    /**
     * Guard for registreer, only touched inside that synchronized method, so a second call neither
     * registers duplicate groups nor posts a second tick handler.
     */
    private static boolean klaar;

    static final int FRUIT_UITERLIJK = 2;

    private PiepHaken() {
    }

    /** Registreert de paradijsgroepen en de tik eenmalig. */
    static synchronized void registreer() {
        if (klaar) {
            return;
        }
        klaar = true;
        for (Plek p : PLEKKEN) {
            // Every spot group gets the same fixed 60 and 120 as its last two arguments; the level
            // is not part of groep and is set right after.
            AmbachtPlekken.groep(p.id(), ZONE, p.poi(), p.soort(), p.tier(), p.aantal(), p.straal(), p.zoek(), 60, 120);
            AmbachtPlekken.zetLevel(p.id(), p.level());
        }
        for (Korf k : KORVEN) {
            // Hive groups register through korfGroep with their honey id, then receive a level the
            // same way as spots.
            AmbachtPlekken.korfGroep(k.id(), ZONE, k.poi(), 6, k.honing(), k.aantal(), k.straal());
            AmbachtPlekken.zetLevel(k.id(), k.level());
        }
        // The posted handler runs on every event; tik throttles itself to one pass per 40 ticks.
        TikWacht.post("PiepHaken.gezien", e -> tik(e.getServer()));
    }

    @Nullable
    public static BlockPos plek(String id) {
        return PiepGebied.plek(id);
    }

    public static boolean is(AmbachtPlekken.Groep g) {
        // Paradise membership rests on the zone number alone, so any group with zone 99 counts,
        // hives included.
        return g.zone() == ZONE;
    }

    @Nullable
    static Plek van(AmbachtPlekken.Groep g) {
        // Linear scan over PLEKKEN only, so hive groups and groups from other zones give null,
        // which makes hoofd and oogst ignore them.
        for (Plek p : PLEKKEN) {
            if (p.id().equals(g.id())) {
                return p;
            }
        }
        return null;
    }

    /** Of de speler het paradijs al eens betreden heeft. */
    public static boolean kent(ServerPlayer p) {
        // A player whose flag was never written reads as not having seen the paradise.
        return Spelers.data(p).extra("pp_ambacht").getBooleanOr("gezien", false);
    }

    public static void zetGezien(ServerPlayer p, boolean gezien) {
        Spelers.data(p).extra("pp_ambacht").putBoolean("gezien", gezien);
    }

    /** Markeert spelers in het paradijs als "gezien", eens per 40 ticks. */
    static void tik(MinecraftServer server) {
        // Passes only when the tick count modulo 40 equals 29; for example tick 69 runs and tick
        // 70 returns.
        if (server.getTickCount() % 40 != 29) {
            return;
        }
        ServerLevel niveau = Vadsrijk.level(server);
        // Without the Vadsrijk level there are no players to check, so the pass is skipped.
        if (niveau == null) {
            return;
        }
        for (ServerPlayer p : niveau.players()) {
            // Players outside the area are skipped, and so are those already marked, so the flag
            // is written only once per player.
            if (!PiepGebied.in(p.getX(), p.getY(), p.getZ()) || kent(p)) {
                continue;
            }
            zetGezien(p, true);
        }
    }

    /** Het hoofdmateriaal van de plek, of {@code null} als die er geen heeft. */
    @Nullable
    static Materialen.Materiaal hoofd(AmbachtPlekken.Groep g) {
        Plek p = van(g);
        // An empty main-material id means the spot has none; otherwise the lookup result is
        // returned as is.
        return p == null || p.hoofd().isEmpty() ? null : Materialen.ALLE.get(p.hoofd());
    }

    /**
     * @param zeldzaam geeft het extra materiaal altijd, zonder kansworp
     */
    static void oogst(ServerPlayer p, AmbachtPlekken.Groep g, int q, boolean zeldzaam) {
        Plek plek = van(g);
        if (plek == null) {
            return;
        }
        Materialen.Materiaal materiaal = plek.extra().isEmpty() ? null : Materialen.ALLE.get(plek.extra());
        // zeldzaam bypasses the roll; otherwise nextDouble falls in [0, 1), so kans 0.08 passes
        // about 8 percent of the time and kans 0 never passes.
        if (materiaal != null && (zeldzaam || p.getRandom().nextDouble() < plek.kans())) {
            MateriaalTas.geef(p, Materialen.stack(materiaal.id(), q, 1));
            // Only fish materials send messages; the second one is sent only when voegToe reports
            // the fish as newly added to the "vissen" list.
            if (materiaal.vis()) {
                p.sendSystemMessage(Component.translatable("vadsrijk.pp_ambacht.parelkoi",
                        Component.translatable(materiaal.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
                if (AmbachtData.voegToe(p, "vissen", materiaal.id())) {
                    p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.vis.nieuw",
                            Component.translatable(materiaal.naamKey())).withStyle(ChatFormatting.AQUA));
                }
            }
        }
        // Sent whether or not an extra dropped; a VIS group always reads "gevist", then the fruit
        // prefix gives "fruit", anything else "geplukt".
        PiepSfeer.meld(p, g.soort() == NodeSoort.VIS ? "gevist" : g.id().startsWith(FRUIT) ? "fruit" : "geplukt");
    }

    static void korf(ServerPlayer p, AmbachtPlekken.Groep g) {
        // Hives outside the paradise produce no message.
        if (is(g)) {
            PiepSfeer.meld(p, "honing");
        }
    }

    /** Of het recept een ingredient heeft waarvan alle opties paradijsmaterialen zijn. */
    public static boolean recept(Recepten.Recept r) {
        for (Recepten.Ingredient i : r.in()) {
            // An ingredient with no options starts false and can never qualify; otherwise every
            // option must resolve to a paradise material. Example: options piepkers plus one
            // non-paradise id leaves alleen false.
            boolean alleen = !i.opties().isEmpty();
            for (String o : i.opties()) {
                Materialen.Materiaal m = Materialen.ALLE.get(o);
                alleen &= m != null && m.paradijs();
            }
            if (alleen) {
                return true;
            }
        }
        return false;
    }

    /** Alle paradijsmaterialen. */
    public static List<Materialen.Materiaal> materialen() {
        // Builds a new list on each call, in the iteration order of Materialen.ALLE.values().
        List<Materialen.Materiaal> l = new ArrayList<>();
        for (Materialen.Materiaal m : Materialen.ALLE.values()) {
            if (m.paradijs()) {
                l.add(m);
            }
        }
        return l;
    }
}
