package nl.qualero.guhs.feature.vadsrijk.ftb;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Vinkt de vr_ftb-advancements af waar de FTB-quests van Vadsrijk op leunen.
 */
public final class VrFtb {

    /**
     * Holds only static helpers and session state; it is never instantiated.
     */
    private VrFtb() {}

    /** De quest die de rekruut-taak afvinkt. */
    public static final String REKRUUT_QUEST = "hq05_klodderreus";

    /** Voltooiingscategorieën die als geheimpjes tellen. */
    public static final Set<String> GEHEIM_CATS = Set.of("geheim", "knuffel", "puzzel", "strookjes", "schat", "brieven");

    /** Aantal ticks tussen twee controles van alle spelers. */
    public static final int INTERVAL = 200;
    /** Hoeveel vinkjes deze sessie zijn uitgedeeld. */
    public static int verleend;

    /**
     * De laatste hoofdquest van een zone: de hoofdquest die bij geen andere hoofdquest van die
     * zone in <code>na</code> staat.
     */
    @Nullable
    public static String eindQuest(int zone) {
        List<Quest> hoofd = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) == zone) {
                hoofd.add(q);
            }
        }
        // Stays null when the zone has no main quests, or when every main quest is listed in
        // another's na.
        String eind = null;
        for (Quest q : hoofd) {
            boolean later = false;
            // The o != q check keeps a quest that lists itself in na from counting as its own
            // successor.
            for (Quest o : hoofd) if (o != q && o.na().contains(q.id())) { later = true; break; }
            // If several quests qualify, the last one in Quests.alle() order wins.
            if (!later) eind = q.id();
        }
        return eind;
    }

    public static boolean rekruut(ServerPlayer p) { return Questlog.klaar(p, REKRUUT_QUEST); }

    /** Zone 9 kijkt naar de eigen stand, de andere zones naar hun laatste hoofdquest. */
    public static boolean zoneKlaar(ServerPlayer p, int zone) {
        // Zone 9 does not use the end-quest check.
        if (zone == 9) return Z9Stand.alle(p);
        String eind = eindQuest(zone);
        // A zone without a detectable end quest can never count as complete.
        return eind != null && Questlog.klaar(p, eind);
    }

    public static boolean raidKlaar(ServerPlayer p) {
        // A player without a z6raid flag counts as not cleared.
        return Spelers.data(p).extra("z6raid").getBooleanOr("clear", false);
    }

    public static boolean raid7Klaar(ServerPlayer p) {
        return Spelers.data(p).extra("z7raid").getBooleanOr("clear", false);
    }

    /** Beide veldbazen van zone 7 verslagen. */
    public static boolean z7Veldbazen(ServerPlayer p) {
        return Spelers.data(p).gezien.contains("baaskill:guhs:vr_z7_baas_stoomwals")
                && Spelers.data(p).gezien.contains("baaskill:guhs:vr_z7_baas_vonkenkoningin");
    }

    public static final List<String> Z7_HUISDIEREN = List.of(
            "tandwielslakje", "opwindmuisje", "koperen_uiltje", "stoomkikker",
            "dakduif", "roetkatje", "kanaaleend", "schoorsteenrat");

    public static boolean z7Huisdieren(ServerPlayer p) {
        for (String h : Z7_HUISDIEREN) {
            if (!Huisdieren.heeft(p, h)) return false;
        }
        return true;
    }

    public static boolean raid8Klaar(ServerPlayer p) {
        return Spelers.data(p).extra("z8raid").getBooleanOr("clear", false);
    }

    /** Beide veldbazen van zone 8 verslagen. */
    public static boolean z8Veldbazen(ServerPlayer p) {
        return Spelers.data(p).gezien.contains("baaskill:guhs:vr_z8_baas_reus")
                && Spelers.data(p).gezien.contains("baaskill:guhs:vr_z8_baas_draak");
    }

    public static final List<String> Z8_HUISDIEREN = List.of(
            "schildknaapje", "zwaankuiken", "berenwelpje", "hertenkalfje", "dassenjong");
    public static final int ZONES = 9;

    public static boolean z8Huisdieren(ServerPlayer p) {
        for (String h : Z8_HUISDIEREN) {
            if (!Huisdieren.heeft(p, h)) return false;
        }
        return true;
    }

    public static boolean z9Wolf(ServerPlayer p) {
        return Spelers.data(p).gezien.contains("baaskill:guhs:vr_z9_baas_wolf");
    }

    public static boolean z9Huisdieren(ServerPlayer p) {
        return Z9Ids.HUISDIEREN.stream()
                .allMatch(h -> Huisdieren.heeft(p, h));
    }

    /** Geeft <code>{klaar, totaal}</code> over de geheimpjes-categorieën van de zone. */
    public static int[] geheimen(ServerPlayer p, int zone) {
        Voltooiing.ZoneBoek z = Voltooiing.zone("zone" + zone);
        int k = 0, t = 0;
        // A missing zone book, or a category marked later(), adds nothing, so the result stays {0,
        // 0}.
        if (z != null) for (Voltooiing.Categorie c : Voltooiing.categorieen(z)) {
            if (!c.later() && GEHEIM_CATS.contains(c.id())) {
                Voltooiing.Telling tel = Voltooiing.tel(p, c);
                k += tel.klaar();
                t += tel.totaal();
            }
        }
        return new int[] { k, t };
    }

    /** Een totaal van 0 telt nooit als klaar. */
    public static boolean geheimenKlaar(ServerPlayer p, int zone) {
        int[] g = geheimen(p, zone);
        // The g[1] > 0 check matters: without it a zone with no secrets gives 0 >= 0 and would be
        // granted.
        return g[1] > 0 && g[0] >= g[1];
    }

    /**
     * Loopt alle voorwaarden na en vinkt af wat klaar is.
     *
     * @return hoeveel vinkjes nieuw afgevinkt zijn
     */
    public static int controleer(ServerPlayer p) {
        int n = 0;
        // This is safe to call repeatedly. geef returns 0 for anything already held, so n counts
        // only new grants.
        if (rekruut(p)) n += geef(p, "vr_ftb_rekruut");
        for (int z = 1; z <= 9; z++) {
            if (zoneKlaar(p, z)) n += geef(p, "vr_ftb_zone" + z);
            if (geheimenKlaar(p, z)) n += geef(p, "vr_ftb_geheimen" + z);
        }
        if (raidKlaar(p)) n += geef(p, "vr_ftb_raid");
        if (raid7Klaar(p)) n += geef(p, "vr_ftb_raid7");
        if (z7Veldbazen(p)) n += geef(p, "vr_ftb_z7_veldbazen");
        if (z7Huisdieren(p)) n += geef(p, "vr_ftb_z7_huisdieren");
        if (raid8Klaar(p)) n += geef(p, "vr_ftb_raid8");
        if (z8Veldbazen(p)) n += geef(p, "vr_ftb_z8_veldbazen");
        if (z8Huisdieren(p)) n += geef(p, "vr_ftb_z8_huisdieren");
        if (z9Wolf(p)) n += geef(p, "vr_ftb_z9_wolf");
        if (z9Huisdieren(p)) n += geef(p, "vr_ftb_z9_huisdieren");
        n += poorten(p);
        return n;
    }

    /** Vinkt de poort af van elke zone (2 t/m 9) die op de server open is. */
    public static int poorten(ServerPlayer p) {
        int n = 0;
        // Zone 1 has no gate. Gates are capped at 9. For example, open() = 4 grants poort2 to
        // poort4, and an open() below 2 grants nothing.
        for (int z = 2; z <= Math.min(9, ZonePoort.open()); z++) {
            n += geef(p, "vr_ftb_poort" + z);
        }
        return n;
    }

    /** Direct afvinken zodra een quest klaar is, zonder op de periodieke controle te wachten. */
    static void questKlaar(ServerPlayer p, String quest) {
        if (quest.equals(REKRUUT_QUEST)) geef(p, "vr_ftb_rekruut");
        int z = ZoneBoeken.zoneVan(quest);
        // When eindQuest returns null, equals is false, so quests outside a detectable end quest
        // grant nothing.
        if (quest.equals(eindQuest(z))) geef(p, "vr_ftb_zone" + z);
    }

    static void raidOpgevrolijkt(ServerPlayer p) {
        geef(p, "vr_ftb_raid");
    }

    /** Geeft de advancement en telt alleen mee als die daarna echt af is. */
    static int geef(ServerPlayer p, String naam) {
        // Check first so a reward already held is not counted again.
        if (heeft(p, naam)) return 0;
        GuhAdvancements.grant(p, naam);
        // Check again because grant may leave the advancement unfinished, for example when no such
        // advancement exists. Only confirmed grants are counted.
        if (heeft(p, naam)) { verleend++; return 1; }
        return 0;
    }

    public static boolean heeft(ServerPlayer p, String naam) {
        // Names resolve under quest/. An unknown name gives null and counts as not held.
        var h = p.level().getServer().getAdvancements().get(Guhs.id("quest/" + naam));
        return h != null && p.getAdvancements().getOrStartProgress(h).isDone();
    }

    /** Neemt alle behaalde criteria van de advancement terug. */
    public static void neemTerug(ServerPlayer p, String naam) {
        var h = p.level().getServer().getAdvancements().get(Guhs.id("quest/" + naam));
        if (h == null) return;
        // Eerst kopiëren: revoke verandert de voortgang waarover anders geïtereerd wordt.
        List<String> gedaan = new ArrayList<>();
        p.getAdvancements().getOrStartProgress(h).getCompletedCriteria().forEach(gedaan::add);
        for (String c : gedaan) p.getAdvancements().revoke(h, c);
    }

    /** Alle vr_ftb-advancements. */
    public static List<String> alle() {
        // These names must match the ones granted in controleer and poorten. The command
        // suggestions, the validation in geef and the vergeet command all rely on this list.
        List<String> l = new ArrayList<>();
        l.add("vr_ftb_rekruut");
        for (int z = 1; z <= 9; z++) l.add("vr_ftb_zone" + z);
        l.add("vr_ftb_raid");
        l.add("vr_ftb_raid7");
        l.add("vr_ftb_z7_veldbazen");
        l.add("vr_ftb_z7_huisdieren");
        l.add("vr_ftb_raid8");
        l.add("vr_ftb_z8_veldbazen");
        l.add("vr_ftb_z8_huisdieren");
        l.add("vr_ftb_z9_wolf");
        l.add("vr_ftb_z9_huisdieren");
        for (int z = 1; z <= 9; z++) l.add("vr_ftb_geheimen" + z);
        for (int z = 2; z <= 9; z++) l.add("vr_ftb_poort" + z);
        return l;
    }
}
