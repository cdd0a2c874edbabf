package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8Wapens;

/** De vondsten en doelwitten van zone 8: losse vondstplekken, brieven, POI-rijen,
 *  vaandels en NPC's. */
final class Z8Vondsten {

    private Z8Vondsten() {}

    // -------------------------------------------------------------------------
    // DATA
    // -------------------------------------------------------------------------

    /** soort → het item dat er gevonden wordt. */
    static final Map<String, String> DOEL = Map.of("z8_haver", "guhs:vr_z8_npc_haver");

    /** Het doel van een soort: het item, anders "teller:<soort>". */
    static String doel(String soort) {
        // "z8_haver" gives guhs:vr_z8_npc_haver; any other kind, for example z8_modder, gives
        // "teller:z8_modder".
        return DOEL.getOrDefault(soort, "teller:" + soort);
    }

    /** Of de vondst van deze soort aangeklikt moet worden (een look die niet vanzelf gaat). */
    static boolean klik(String soort) {
        // A kind without a registered look never needs a click.
        var l = VondstLook.van(doel(soort));
        return l != null && !l.vanzelf();
    }

    // -------------------------------------------------------------------------
    // REGISTRATIE — opgeroepen door Z8VerhaalRegistry.register
    // -------------------------------------------------------------------------

    /** De brieven die als vondst in de wereld liggen. */
    static final List<String> BRIEVEN = List.of("hobby", "verslag", "bestelling", "duim");

    static final String BRIEF_QUEST = "z8_s07_postgeheim";

    static void registreer() {
        Vondsten.IN_VOLGORDE.add("z8_");

        // Groups are registered before the finds that belong to them.
        GROEP.forEach(Vondsten::groep);
        Z8VerhaalPlekken.VONDST.forEach((soort, plekken) ->
                Vondsten.vondst(doel(soort), soort, plekken, (p, sl, id, b) -> Z8Haken.vind(p, sl, soort, id, b)));
        // Insertion order follows BRIEVEN; only these four letters lie in the world, while bluf
        // and goed can only be delivered through the command.
        Map<String, BlockPos> brief = new java.util.LinkedHashMap<>();
        BRIEVEN.forEach(id -> brief.put(id, Z8VerhaalPlekken.BRIEF.get(id)));
        Vondsten.vondst("teller:z8_brieven", "z8_brieven", brief, (p, sl, id, b) -> {
            Z8Verhaal.brief(p, id); Questlog.kijkLive(p); });

        // De katrollen tellen als gedaan via de haak of via de bewegingsdata
        plekken("z8:katrol", "z8_katrol_", 3, (p, i) ->
                Z8Haken.gehad(p, "katrol_" + i) || beweging(p, "katrol").getBooleanOr("" + i, false));

        // POIs z8_modder_1 to _3 are matched by index to the hook keys modder_1 to modder_3; the
        // same pattern holds for the bowls and the mole stamps.
        plekken("z8:modder", "z8_modder_", 3, (p, i) -> Z8Haken.gehad(p, "modder_" + i));
        plekken("z8:voer_knecht", "z8_kom_", 3, (p, i) -> Z8Haken.gehad(p, "kom_" + i));
        plekken("z8:mol_stamp", "z8_mol_stamp_", 3, (p, i) -> Z8Haken.gehad(p, "stamp_" + i));

        // Per orde het derde vaandel, zolang die orde nog niet in het geteld-bitmasker staat
        Vondsten.doelwit("z8spel:wapen:vaandel", p -> {
            Map<String, BlockPos> m = new java.util.LinkedHashMap<>();
            // Bit i stands for order i in Z8Wapens.ORDES: geteld = 5 (bits 0 and 2) leaves only
            // the banner of order 1. The shift binds tighter than the &, so the test is geteld &
            // (1 << i).
            int geteld = nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p)
                    .extra("z8wapen").getIntOr("geteld", 0);
            for (int i = 0; i < Z8Wapens.ORDES.size(); i++) {
                BlockPos b = Z8VerhaalPlekken.poi("z8_vaandel_" + Z8Wapens.ORDES.get(i) + "_3");
                if ((geteld & 1 << i) == 0 && b != null) m.put(Z8Wapens.ORDES.get(i), b);
            }
            return m; });

        // Sorted so that the ids always appear in the same order.
        npcs("z8:omhelzing", nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Haken.BEREN.stream().sorted().toList(),
                id -> "omhelsd_" + id);
        npcs("z8:knabbeltest",
                nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Haken.KNABBELRIDDERS.stream().sorted().toList(),
                id -> "knabbel_" + id);
    }

    /** Doelwit over de POI's poi1..poin die nog niet gedaan zijn. */
    private static void plekken(String doel, String poi, int n, Gedaan gedaan) {
        // Builds a fresh map on every call: keys "1" to "n" for the places not yet done, skipping
        // POIs that have no position.
        Vondsten.doelwit(doel, p -> {
            Map<String, BlockPos> m = new java.util.LinkedHashMap<>();
            for (int i = 1; i <= n; i++) {
                BlockPos b = Z8VerhaalPlekken.poi(poi + i);
                if (b != null && !gedaan.al(p, i)) m.put("" + i, b);
            }
            return m; });
    }
    @FunctionalInterface
    private interface Gedaan { boolean al(ServerPlayer p, int i); }

    /** Doelwit over bekende NPC's die de speler ziet en nog niet gehad heeft. */
    private static void npcs(String doel, List<String> ids, Function<String, String> gehad) {
        // Only NPCs with a known position count, and only when the player can see them.
        Predicate<String> zichtbaar = id -> Z8VerhaalPlekken.NPC.containsKey(id);
        Vondsten.doelwit(doel, p -> {
            Map<String, BlockPos> m = new LinkedHashMap<>();
            for (String id : ids)
                if (zichtbaar.test(id) && Z8Zicht.ziet(p, id) && !Z8Haken.gehad(p, gehad.apply(id)))
                    m.put(id, Z8VerhaalPlekken.NPC.get(id));
            return m; });
    }

    /** De opgeslagen bewegingsdata van de speler onder deze naam. */
    private static CompoundTag beweging(ServerPlayer p, String naam) {
        // Returns an empty tag when nothing has been stored under this name, so callers can read
        // defaults without a null check.
        return Spelers.data(p).extra("z8beweging").getCompoundOrEmpty(naam);
    }

    /** Groepen voor Vondsten.groep: quest → indexen. */
    static final Map<String, Integer[]> GROEP = Map.of(
        "z8_he2_proefrit", new Integer[] {0, 1, 2});

}
