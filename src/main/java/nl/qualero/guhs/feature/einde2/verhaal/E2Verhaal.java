package nl.qualero.guhs.feature.einde2.verhaal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Ontdekt;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.guheinde.Enderguhs;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.guhpad.GroteVerhalen;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.TikWacht;

/**
 * Het Guhvatar-verhaal: kleine verhaallijnen (de hoofdstukken) die samen één groot verhaal maken.
 *
 * <p>De vragen hier ({@link #stap}, {@link #klaar}, {@link #begonnen}, {@link #vlag}) gaan naar de
 * geregistreerde {@link Verhaallijn}; is die er niet, dan valt een lijn uit {@link #STAND_IN} terug
 * op de opgeslagen sleutels van de speler.
 */
public final class E2Verhaal {
    private E2Verhaal() {
    }

    // --- de hoofdstukken ---
    public static final String LUCHT = "guhvatar_lucht";
    public static final String WATER = "guhvatar_water";
    public static final String AARDE = "guhvatar_aarde";
    public static final String VUUR = "guhvatar_vuur";
    public static final String FINALE = "guhvatar_finale";
    public static final List<String> HOOFDSTUKKEN = List.of(LUCHT, WATER, AARDE, VUUR, FINALE);

    /** De verhaalgroep van het Guheinde. */
    public static final String GROEP = "guheinde";

    // --- het groot verhaal ---
    public static final String GROOT = "guhvatar";

    // --- veelgebruikte vlaggen ---
    public static final String V_GELEERD = "geleerd";
    public static final String V_GEEST = "geest";
    public static final String V_ZUKA_TEAM = "zuka_team";
    public static final String V_WITTE_LOTUS = "witte_lotus";

    // ┄┄┄ het gebouwenkaartje ┄┄┄

    /** Rand rond een verhaalplek voor de sluier. */
    public static final int SLUIER_RAND = 48;

    /** De structuren van de Guhvatar-zij. */
    public static final List<String> GUHVATAR_ZIJ = List.of(
            "omashguh",
            "westelijke_luchttempel",
            "vuurtempel_roku",
            "kyoshi_dorp",
            "bibliotheek_wan_shi_guh",
            "leeuwschildpad_eiland");

    /**
     * Extra bronnen van gebouwen voor het gebouwenkaartje; alleen gebruikt als niet uitsluitend de
     * Guhvatar-zij gevraagd wordt.
     */
    public static final List<Function<ServerPlayer, List<String>>> EXTRA_GEBOUWEN = new CopyOnWriteArrayList<>();

    /**
     * Plaatsvervangers voor lijnen die niet in {@link Verhaallijnen} staan: lijn-id naar aantal stappen.
     * De voortgang komt dan uit de opgeslagen sleutels van de speler.
     */
    static final Map<String, Integer> STAND_IN = new ConcurrentHashMap<>();

    /** Geeft de gastheer van een speler (of null); standaard die uit {@link E2Reizen}. */
    static volatile Function<ServerPlayer, ServerPlayer> gastheer = E2Reizen::gastheer;

    /** Per wereld de verhaalplekken waarvoor de sluier al gezet is. */
    private static final Map<ServerLevel, Set<String>> GEZET = Collections.synchronizedMap(new WeakHashMap<>());

    /** Het geregistreerde groot verhaal. */
    @Nullable
    private static GroteVerhalen.GrootVerhaal groot;

    // ┄┄┄ de lijnen ┄┄┄

    /** De verhaallijn met dit id, of null. */
    @Nullable
    public static Verhaallijn lijn(String lijnId) {
        return Verhaallijnen.van(lijnId);
    }

    private static String sleutel(String lijn, String wat) {
        // Keys follow the layout guhs_<line>_<what>, e.g. guhs_guhvatar_lucht_stap. wisSleutels
        // removes keys by the prefix guhs_<line>_, so both must keep this layout. Wiping a line
        // whose id plus "_" starts another id, such as guhvatar against guhvatar_lucht, also
        // removes that other line's keys.
        return "guhs_" + lijn + "_" + wat;
    }

    // ┄┄┄ de vragen, met terugval op de stand-ins ┄┄┄

    /** Waar deze lijn staat (0 als ze niet begonnen of niet geregistreerd is). */
    public static int stap(ServerPlayer speler, String lijnId) {
        // A registered line always wins. STAND_IN is only read when Verhaallijnen has nothing for
        // this id.
        Verhaallijn lijn = lijn(lijnId);
        if (lijn != null) return lijn.stap(speler);
        Integer stappen = STAND_IN.get(lijnId);
        if (stappen == null) return 0;
        // een stand-in leest de opgeslagen stap, begrensd tot zijn aantal stappen
        return Math.max(0, Math.min(stappen, GuhQuests.saved(speler).getIntOr(sleutel(lijnId, "stap"), 0)));
    }

    /** Of deze lijn uit is. */
    public static boolean klaar(ServerPlayer speler, String lijnId) {
        Verhaallijn lijn = lijn(lijnId);
        if (lijn != null) return lijn.klaar(speler);
        Integer stappen = STAND_IN.get(lijnId);
        return stappen != null && stap(speler, lijnId) >= stappen;
    }

    /** Of deze lijn begonnen is. */
    public static boolean begonnen(ServerPlayer speler, String lijnId) {
        Verhaallijn lijn = lijn(lijnId);
        if (lijn != null) return lijn.begonnen(speler);
        return STAND_IN.containsKey(lijnId)
                && (stap(speler, lijnId) > 0 || GuhQuests.saved(speler).getBooleanOr(sleutel(lijnId, "begonnen"), false));
    }

    /** Een vlag van deze lijn. */
    public static boolean vlag(ServerPlayer speler, String lijnId, String vlag) {
        Verhaallijn lijn = lijn(lijnId);
        if (lijn != null) return lijn.vlag(speler, vlag);
        return STAND_IN.containsKey(lijnId) && GuhQuests.saved(speler).getBooleanOr(sleutel(lijnId, "v_" + vlag), false);
    }

    // ┄┄┄ de vragen van de rest van Einde2 ┄┄┄

    /** Of de speler aan het verhaal mag beginnen: hij heeft de Enderguhs verslagen. */
    public static boolean magBeginnen(ServerPlayer speler) {
        return Enderguhs.heeftVerslagen(speler);
    }

    /** Of de finale uit is. */
    public static boolean finaleKlaar(ServerPlayer speler) {
        return klaar(speler, FINALE);
    }

    /** Of de speler dit element geleerd heeft: de vlag van het hoofdstuk staat, of het hoofdstuk is klaar. */
    public static boolean elementGeleerd(ServerPlayer speler, Einde2Ids.Element element) {
        // There is no default, so the switch must cover every Element. A new Element constant
        // needs a case here before this compiles.
        String lijn = switch (element) {
            case LUCHT -> LUCHT;
            case WATER -> WATER;
            case AARDE -> AARDE;
            case VUUR -> VUUR;
        };
        // Either the flag or a finished chapter counts, so a chapter finished without the flag
        // still counts as learned.
        return vlag(speler, lijn, V_GELEERD) || klaar(speler, lijn);
    }

    /** De structuur waarin een hoofdstuk plaatsvindt. */
    public static String structuurVan(String lijnId) {
        return switch (lijnId) {
            case LUCHT -> "zuidelijke_luchttempel";
            case WATER -> "noordelijke_waterstam";
            case AARDE -> "ba_sing_guh";
            // VUUR and FINALE share one structure, and lijnVan maps it back to VUUR only.
            case VUUR, FINALE -> "vuurnatie_hoofdstad";
            // Only the five chapter ids are accepted. Any other id, including the GUHVATAR_ZIJ
            // structures, throws.
            default -> throw new IllegalArgumentException("not a chapter of the Guhvatar story: " + lijnId);
        };
    }

    /** Het hoofdstuk dat in deze structuur speelt, of null. */
    @Nullable
    public static String lijnVan(String structuurId) {
        return switch (structuurId) {
            case "zuidelijke_luchttempel" -> LUCHT;
            case "noordelijke_waterstam" -> WATER;
            case "ba_sing_guh" -> AARDE;
            case "vuurnatie_hoofdstad" -> VUUR;
            default -> null;
        };
    }

    /**
     * Of een structuur voor deze speler ontgrendeld is: de luchttempel zodra het eerste hoofdstuk begonnen
     * is, de volgende elk na het vorige hoofdstuk. Andere structuren zijn altijd ontgrendeld.
     */
    public static boolean ontgrendeld(ServerPlayer speler, String structuurId) {
        return switch (structuurId) {
            // Each chapter structure unlocks when the chapter before it is done. The first one
            // unlocks as soon as LUCHT has begun.
            case "zuidelijke_luchttempel" -> begonnen(speler, LUCHT);
            case "noordelijke_waterstam" -> klaar(speler, LUCHT);
            case "ba_sing_guh" -> klaar(speler, WATER);
            case "vuurnatie_hoofdstad" -> klaar(speler, AARDE);
            default -> true;
        };
    }

    /** Of de structuur voor de speler open is: voor hemzelf, of voor zijn gastheer. */
    public static boolean open(ServerPlayer speler, String structuurId) {
        if (ontgrendeld(speler, structuurId)) return true;
        ServerPlayer host = gastheer.apply(speler);
        // A null host means no host. A player who is his own host gets no second check.
        return host != null && host != speler && ontgrendeld(host, structuurId);
    }

    /** De verhaalstructuren die voor deze speler ontgrendeld zijn. */
    public static List<String> ontgrendeld(ServerPlayer speler) {
        List<String> uit = new ArrayList<>();
        for (String structuur : Einde2Ids.VERHAAL_STRUCTUREN) {
            if (ontgrendeld(speler, structuur)) uit.add(structuur);
        }
        return uit;
    }

    /**
     * De gebouwen die op het gebouwenkaartje horen voor deze speler: de ontgrendelde verhaalstructuren,
     * dan de ontdekte en niet verborgen structuren (eerst in de volgorde van
     * {@link Einde2Ids#LEEGTE_STRUCTUREN}), en daarna de {@link #EXTRA_GEBOUWEN}.
     *
     * @param alleenGuhvatar alleen de ontdekte structuren van de Guhvatar-zij, zonder de extra's.
     */
    public static List<String> bekendeGebouwen(ServerPlayer speler, boolean alleenGuhvatar) {
        List<String> uit = new ArrayList<>(ontgrendeld(speler));
        Set<String> ontdekt = Einde2Ontdekt.ontdekt(speler);
        List<String> volgorde = new ArrayList<>(Einde2Ids.LEEGTE_STRUCTUREN);
        // Discovered ids outside LEEGTE_STRUCTUREN are appended in the iteration order of the
        // discovered set.
        for (String id : ontdekt) if (!volgorde.contains(id)) volgorde.add(id);
        for (String id : volgorde) {
            // Checking uit keeps each id in the result only once, even if it is both unlocked and
            // discovered.
            if (!ontdekt.contains(id) || uit.contains(id)) continue;
            if (Einde2Ids.VERHAAL_STRUCTUREN.contains(id)) continue; // al via ontgrendeld
            if (alleenGuhvatar && !GUHVATAR_ZIJ.contains(id)) continue;
            if (Sluiers.isVerborgen(speler, id)) continue;
            uit.add(id);
        }
        if (!alleenGuhvatar) for (Function<ServerPlayer, List<String>> extra : EXTRA_GEBOUWEN) {
            // Extra sources are called on every call. Their ids are de-duplicated against the list
            // so far and still filtered by the veils.
            for (String id : extra.apply(speler)) if (!uit.contains(id) && !Sluiers.isVerborgen(speler, id)) uit.add(id);
        }
        return uit;
    }

    /** Het geregistreerde groot verhaal, of null voor de registratie. */
    @Nullable
    public static GroteVerhalen.GrootVerhaal grootVerhaal() {
        return groot;
    }

    // ┄┄┄ registratie ┄┄┄

    /**
     * Registreert het Guhvatar-verhaal: de groep, het groot verhaal, de sluiers van de verhaalplekken, de
     * haken, de tikker, het commando, de stap-hints en het hervatten.
     */
    public static void register() {
        GroteVerhalen.zetGroep(GROEP, GroteVerhalen.Wereld.GUHEINDE);
        // The story counts as completed only once FINALE is done.
        groot = GroteVerhalen.registreer(new GroteVerhalen.GrootVerhaal(
                GROOT, GroteVerhalen.Wereld.GUHEINDE, GroteVerhalen.Wereld.GUHEINDE, "guhs:guhvatar_beeld",
                Einde2Ids.VERHAAL_STRUCTUREN, HOOFDSTUKKEN,
                () -> true, p -> klaar(p, FINALE)));

        // elk verhaalgebouw krijgt een sluier die opengaat zodra het voor de speler open is
        for (String structuur : Einde2Ids.VERHAAL_STRUCTUREN) {
            // Each veil re-checks open() for its own structure, so a guest whose host has unlocked
            // it sees it open.
            Sluiers.registreer(structuur, 0, p -> open(p, structuur));
        }

        // de haken voor de rest van Einde2
        Einde2Haken.ELEMENT_GELEERD = E2Verhaal::elementGeleerd;
        Einde2Haken.VERBORGEN = Sluiers::isVerborgen;
        Einde2Haken.VERHAAL_KLAAR = (p, lijnId) -> klaar(p, lijnId);

        TikWacht.post("E2Verhaal.opTick", E2Verhaal::opTick);
        NeoForge.EVENT_BUS.addListener(E2VerhaalCommando::register);
        StapHint.register();
        E2Hervat.register();
    }

    /** Elke 40 ticks: zet de sluier rond elke verhaalplek zodra die plek bekend is. */
    private static void opTick(ServerTickEvent.Post eventPost) {
        // Acts only when the server tick count leaves 7 after division by 40, so on ticks 7, 47,
        // 87 and so on: once every 40 ticks.
        if (eventPost.getServer().getTickCount() % 40 != 7) return;
        ServerLevel guhein = eventPost.getServer().getLevel(GuheindeFeature.GUHEINDE);
        if (guhein == null) return;
        // The keys are weak. Once a level object is no longer referenced its entry can vanish. A
        // fresh level object for the same dimension then starts with an empty set, so its veils
        // are placed again.
        Set<String> gezet = GEZET.computeIfAbsent(guhein, l -> ConcurrentHashMap.newKeySet());
        for (String structuur : Einde2Ids.VERHAAL_STRUCTUREN) {
            // A place is marked before its box is looked up. If sluierDoos returns null the place
            // stays marked and is not tried again for this level object.
            if (gezet.contains(structuur) || !Plekken.bekend(guhein, structuur)) continue;
            gezet.add(structuur);
            BoundingBox doos = sluierDoos(guhein, structuur);
            if (doos != null) Sluiers.zetPlek(guhein, structuur, doos);
        }
    }

    /**
     * De doos van de sluier rond een verhaalplek: de plek met {@link #SLUIER_RAND} rand, in de hoogte
     * minstens op 134. Null als de plek geen doos heeft.
     */
    @Nullable
    public static BoundingBox sluierDoos(ServerLevel guhein, String structuur) {
        BoundingBox doos = Plekken.doos(guhein, structuur);
        if (doos == null) return null;
        // Grows the place by SLUIER_RAND on every horizontal side and lifts both Y bounds to at
        // least 134. Example: a place at x 100..140, y 60..90 becomes x 52..188, y 134..134. A
        // place reaching y 200 keeps 200 as its top.
        return new BoundingBox(
                doos.minX() - SLUIER_RAND, Math.max(doos.minY(), 134), doos.minZ() - SLUIER_RAND,
                doos.maxX() + SLUIER_RAND, Math.max(doos.maxY(), 134), doos.maxZ() + SLUIER_RAND);
    }

    /** Wist alle opgeslagen sleutels van één lijn. */
    static void wisSleutels(ServerPlayer speler, String lijnId) {
        CompoundTag saved = GuhQuests.saved(speler);
        String prefix = "guhs_" + lijnId + "_";
        // Iterates over a copy because the loop removes keys from the tag whose key set it reads.
        for (String key : List.copyOf(saved.keySet())) {
            if (key.startsWith(prefix)) saved.remove(key);
        }
    }
}
