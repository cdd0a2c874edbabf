/*
 * Sorts all GuhVariant values once, at class load, into the sets that decide what counts toward a
 * full dex, and keeps a registry of creature pages that are checked by distance. Features register
 * pages with creaturePage. seeCreatures scans around a player for those entity types and calls
 * zie, which records the variant in the player's seen set in GuhWorldData and grants its seen_
 * advancement. vol and volZonderEinde2 test a seen set against TELLEND, and onthoudKennerEinde2
 * uses both once per player to store a flag in the quest data.
 */
package nl.qualero.guhs.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.world.GuhWorldData;

/**
 * De Guhdex: een boek met een blad per variant. Een tembare guh telt mee voor een volle dex;
 * wezens en karakters krijgen een extra blad. Een wezensblad vult zich als je het wezen van
 * dichtbij ziet ({@link #seeCreatures}).
 */
public final class GuhDex {

    /** Alle bladen, in volgorde. */
    public static final List<GuhVariant> ENTRIES = List.of(GuhVariant.values());
    /** De bladen van tembare guhs. */
    public static final Set<GuhVariant> TAMEABLE;
    /** De bladen die meetellen voor een volle dex: de tembare guhs zonder bonusblad. */
    public static final Set<GuhVariant> TELLEND;
    /** De extra bladen: wezens, karakters en de bonusbladen van tembare guhs. */
    public static final Set<GuhVariant> EXTRA;
    /** De tellende bladen die met het tweede einde kwamen: de zes buiten-guhs. */
    public static final Set<GuhVariant> TELLEND_EINDE2;

    /** De bladen die met het tweede einde kwamen: zes guhs en hun wezens. */
    public static final List<String> NIEUW_EINDE2 = List.of(
            "KORSTGUH", "DUINGUH", "KRUIMELGUH", "SCHIMMELGUH", "KRISTALGUH", "KOORGUH",
            "SCHUILGUH", "LEEGTEWALVISGUH", "SPONSGUH", "KAASMIJT", "KRUIMELKWAL", "MOMO_GUH", "APPA_GUH",
            "ENDER_MIKA", "VLEERMUIS_LEMURGUH", "OTTER_PINGUINGUH", "DAS_MOLGUH", "SCHILDPAD_EENDGUH", "KOH",
            "HEI_BAI_GUH", "FANG", "GEEST_KOI", "LIBELKONIJNGUH", "LANTAARNGEEST", "SCHADUWGEEST",
            "KENNISVOSJE", "MISTREIGER", "OUDE_REIGERGUH", "GERRIT");

    /** Hoe dichtbij je een wezen moet zien voor zijn blad, als het wezen niets anders zegt. */
    public static final double ZICHT = 6.0;

    /**
     * afstand is in blocks; it both grows the search box and sets the exact distance test.
     */
    private record Wezen(GuhVariant blad, Supplier<? extends EntityType<?>> type, double afstand) {}

    /**
     * A synchronized map in insertion order; seeCreatures copies its values under the map's lock,
     * so a registration during a scan cannot disturb the loop.
     */
    private static final Map<GuhVariant, Wezen> WEZENS = Collections.synchronizedMap(new LinkedHashMap<>());

    static {
        Set<GuhVariant> tam = EnumSet.noneOf(GuhVariant.class);
        Set<GuhVariant> extra = EnumSet.noneOf(GuhVariant.class);
        Set<GuhVariant> einde2 = EnumSet.noneOf(GuhVariant.class);
        Set<GuhVariant> tellend = EnumSet.noneOf(GuhVariant.class);
        for (GuhVariant v : GuhVariant.values()) {
            // Characters go only to extra and every other variant is tameable. A bonus variant
            // also goes to extra, and a variant counts only when it is neither bonus nor
            // character; e.g. a tameable bonus guh ends up in TAMEABLE and EXTRA but not in
            // TELLEND.
            if (v.isCharacter()) extra.add(v);
            else tam.add(v);
            // Een tembare guh met een bonusblad telt niet mee.
            if (v.isBonus()) extra.add(v);
            else if (!v.isCharacter()) tellend.add(v);
            // Every buiten-guh is collected here, whatever its other flags.
            if (v.isBuitenGuh()) einde2.add(v);
        }
        TAMEABLE = Collections.unmodifiableSet(tam);
        TELLEND = Collections.unmodifiableSet(tellend);
        EXTRA = Collections.unmodifiableSet(extra);
        TELLEND_EINDE2 = Collections.unmodifiableSet(einde2);
    }

    private GuhDex() {}

    /** Meldt een wezensblad aan: wie dit wezen binnen {@code afstand} ziet, krijgt het blad. */
    public static void creaturePage(GuhVariant blad, Supplier<? extends EntityType<?>> type, double afstand) {
        // Registering the same page again replaces the entry but keeps its original place in the
        // order.
        WEZENS.put(blad, new Wezen(blad, type, afstand));
    }

    public static void creaturePage(GuhVariant blad, Supplier<? extends EntityType<?>> type) {
        creaturePage(blad, type, ZICHT);
    }

    /** Is dit blad een wezensblad? */
    public static boolean isCreaturePage(GuhVariant blad) {
        return WEZENS.containsKey(blad);
    }

    /** De speler ziet deze variant: zijn blad vult zich (met een melding als het nieuw is), met de advancement seen_&lt;id&gt;. */
    public static void zie(ServerPlayer p, GuhVariant v) {
        // Set.add returns true only the first time, so the chat message appears once per variant;
        // the grant runs every time and does nothing once the advancement is done.
        if (GuhWorldData.get(p.level().getServer()).player(p.getUUID()).seen.add(v)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhdex.nieuw", v.displayName()));
        }
        GuhAdvancements.grant(p, "seen_" + v.id());
    }

    /** Kijkt om de speler heen naar wezens met een blad. */
    public static void seeCreatures(ServerPlayer p) {
        List<Wezen> wezens;
        synchronized (WEZENS) {
            // The values are copied under the lock so the loop below runs without holding it.
            wezens = new ArrayList<>(WEZENS.values());
        }
        for (Wezen w : wezens) {
            // The supplier is called only here, during a scan, and never at registration.
            EntityType<?> type = w.type().get();
            // The box is only a coarse filter; the predicate keeps living entities of the right
            // type within afstand, so with 6.0 an entity seven blocks away can sit inside the box
            // and still be rejected.
            AABB rond = p.getBoundingBox().inflate(w.afstand());
            List<Entity> gezien = p.level().getEntities((Entity) null, rond,
                    e -> e.getType() == type && e.isAlive() && e.distanceTo(p) <= w.afstand());
            // A page gets at most one zie per scan, however many matching entities are near.
            if (!gezien.isEmpty()) zie(p, w.blad());
        }
    }

    /** Is de dex vol: elk tellend blad gezien? */
    public static boolean vol(Set<GuhVariant> gezien) {
        // An empty TELLEND would make any set count as full.
        return gezien.containsAll(TELLEND);
    }

    /** Vol, de bladen van het tweede einde niet meegerekend? */
    public static boolean volZonderEinde2(Set<GuhVariant> gezien) {
        for (GuhVariant v : TELLEND) {
            // Buiten-guhs are skipped; e.g. a player who has seen every counted page except one
            // buiten-guh passes here but fails vol.
            if (!TELLEND_EINDE2.contains(v) && !gezien.contains(v)) return false;
        }
        return true;
    }

    /**
     * Kijkt één keer per speler of hij al een Guhkenner was voordat het tweede einde kwam: vol
     * zonder de nieuwe bladen. Dat wordt onthouden; later kijken verandert niets meer.
     */
    public static void onthoudKennerEinde2(ServerPlayer p) {
        var saved = GuhQuests.saved(p);
        // The checked flag is set before the test, so the test runs only once per player whatever
        // it finds.
        if (saved.getBooleanOr("guhs_einde2_kenner_gekeken", false)) return;
        saved.putBoolean("guhs_einde2_kenner_gekeken", true);
        Set<GuhVariant> gezien = GuhWorldData.get(p.level().getServer()).player(p.getUUID()).seen;
        // Only a player who is full without the new pages but not full with them is marked; one
        // who has seen everything is not.
        if (volZonderEinde2(gezien) && !vol(gezien)) {
            saved.putBoolean("guhs_guhkenner_oud", true);
        }
    }
}
