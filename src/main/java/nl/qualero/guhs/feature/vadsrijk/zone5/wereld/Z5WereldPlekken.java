/*
 * Keeps the fixed coordinate data of zone 5 and answers location questions against it. That data
 * is a box test for the zone, named rectangular districts (wijken) with a first-match lookup, a
 * name-to-position map, house records with door and inside points, lookout, fallback and campfire
 * lists, and a resident list. The residents are decoded once in the static initialiser from packed
 * text into Bewoner records, so one malformed record makes the whole class fail to load. Callers
 * reach positions through plek and districts through wijk, which runs inZone5 first and then scans
 * WIJKEN in order. Nothing is written after class initialisation, so no call order matters.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wereld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Zone 5 “Hoogvads”: vaste plekken, wijken, huizen en bewoners van de stad, plus detectie van zone en wijk.
 */
public final class Z5WereldPlekken {
    /** Tegelbereik van zone 5. */
    public static final int TEGEL_X0 = 38, TEGEL_X1 = 48, TEGEL_Z0 = -12, TEGEL_Z1 = -5;
    /** Grenzen van zone 5: x [2432, 3022], z [−702, −338]. */
    public static final int MIN_X = 2432, MAX_X = 3022, MIN_Z = -702, MAX_Z = -338;
    /** Laagste y van zone 5 en het levelbereik. */
    public static final int MIN_Y = 118, MIN_LEVEL = 56, MAX_LEVEL = 60;

    /**
     * Wijk als rechthoek (randen inclusief) met een engine-bioom. In {@link #WIJKEN} is de volgorde voorrang:
     * de eerste match wint.
     */
    public record Wijk(String id, int x1, int z1, int x2, int z2, String biome) {
        /**
         * Tests only the horizontal plane: y plays no part, so height filtering is left to
         * inZone5, which wijk runs before calling this. Both edges count as inside, including the
         * full width of the last block column and row, because a double coordinate anywhere within
         * block x2 or z2 is accepted. The test needs x1 <= x2 and z1 <= z2. With a reversed pair
         * no point can pass, and every entry in WIJKEN is written with the smaller value first.
         */
        public boolean bevat(double x, double z) {
            // Using x < x2 + 1 instead of x <= x2 keeps fractional positions inside the last
            // block. Example for z5_paleisheuvel (x 2778 to 2858): x = 2858.5 gives 2858.5 < 2859,
            // so it is inside. x = 2859.0 fails and falls through to the next district in the
            // scan, and x = 2777.9 fails the lower bound x >= 2778. The same rule holds for z: z =
            // -470.3 is inside the palace rectangle because -470.3 >= -570 and -470.3 < -469.
            return x >= x1 && x < x2 + 1 && z >= z1 && z < z2 + 1;
        }

        /** Lang-key voor de wijknaam. */
        public String naamKey() {
            // Builds the translation key by prefixing the id, so z5_paleisheuvel becomes
            // vadsrijk.kern.gebied.z5_paleisheuvel. Renaming a district id therefore also changes
            // the key produced here. A new string is built on every call.
            return "vadsrijk.kern.gebied." + id;
        }
    }

    /**
     * Order decides the result of wijk, because the rectangles overlap and the scan stops at the
     * first hit. For example (2779, -480) lies in both z5_paleisheuvel and z5_universiteit, which
     * share x 2778 to 2780 and z -494 to -470, and it gets the palace district because that comes
     * first. The broad z5_hoogvads follows the specific districts, and z5_moeder_wolkwal comes
     * last. Its corners equal MIN_X, MIN_Z, MAX_X and MAX_Z, so it catches every point that passes
     * inZone5. A district placed after one that fully covers it is never returned.
     */
    public static final List<Wijk> WIJKEN = List.of(
            new Wijk("z5_paleisheuvel", 2778, -570, 2858, -470, "hoogvads_paleis"),
            new Wijk("z5_universiteit", 2694, -494, 2780, -434, "hoogvads_universiteit"),
            new Wijk("z5_academie", 2694, -606, 2780, -546, "hoogvads_academie"),
            new Wijk("z5_marktlaan", 2708, -545, 2778, -495, "hoogvads_markt"),
            new Wijk("z5_kathedraal", 2572, -572, 2708, -468, "hoogvads_kathedraal"),
            new Wijk("z5_luchthaven", 2578, -467, 2682, -345, "hoogvads_luchthaven"),
            new Wijk("z5_staartpark", 2855, -584, 2904, -456, "hoogvads_staartpark"),
            new Wijk("z5_ooggaarde", 2526, -620, 2576, -546, "hoogvads_ooggaarde"),
            new Wijk("z5_hoogvads", 2526, -625, 2907, -415, "hoogvads"),
            new Wijk("z5_moeder_wolkwal", 2432, -702, 3022, -338, "moeder_wolkwal"));

    /** Alle vaste plekken van zone 5, naam → plek. */
    public static final Map<String, BlockPos> ALLE = Map.ofEntries(
            Map.entry("academie_kapitein", new BlockPos(2737, 215, -591)),
            Map.entry("academie_kastjes", new BlockPos(2728, 215, -595)),
            Map.entry("academie_kazerne", new BlockPos(2746, 215, -590)),
            Map.entry("academie_oefenplein", new BlockPos(2752, 215, -568)),
            Map.entry("academie_parcours_1", new BlockPos(2722, 215, -565)),
            Map.entry("academie_parcours_2", new BlockPos(2752, 215, -565)),
            Map.entry("academie_parcours_3", new BlockPos(2752, 215, -590)),
            Map.entry("academie_parcours_4", new BlockPos(2722, 215, -590)),
            Map.entry("academie_poort", new BlockPos(2737, 215, -548)),
            Map.entry("academie_toren", new BlockPos(2723, 248, -581)),
            Map.entry("academie_toren_voet", new BlockPos(2723, 215, -582)),
            Map.entry("balkon_oog", new BlockPos(2552, 214, -614)),
            Map.entry("bank_balie", new BlockPos(2662, 219, -474)),
            Map.entry("bank_hoogvads_balie", new BlockPos(2662, 219, -474)),
            Map.entry("bank_hoogvads_boven", new BlockPos(2665, 224, -478)),
            Map.entry("bank_hoogvads_deur", new BlockPos(2663, 219, -472)),
            Map.entry("burger_1", new BlockPos(2700, 221, -510)),
            Map.entry("burger_2", new BlockPos(2760, 219, -512)),
            Map.entry("burger_3", new BlockPos(2690, 221, -530)),
            Map.entry("burger_4", new BlockPos(2863, 204, -514)),
            Map.entry("burger_5", new BlockPos(2560, 222, -570)),
            Map.entry("burger_6", new BlockPos(2640, 217, -452)),
            Map.entry("geheim_knuffel_1", new BlockPos(2690, 221, -505)),
            Map.entry("geheim_knuffel_2", new BlockPos(2905, 203, -540)),
            Map.entry("geheim_knuffel_3", new BlockPos(2545, 212, -600)),
            Map.entry("geheim_knuffel_4", new BlockPos(2665, 204, -418)),
            Map.entry("geheim_knuffel_5", new BlockPos(2762, 215, -448)),
            Map.entry("geheim_knuffel_6", new BlockPos(2772, 215, -591)),
            Map.entry("geheim_knuffel_7", new BlockPos(2835, 233, -520)),
            Map.entry("geheim_knuffel_8", new BlockPos(2655, 225, -540)),
            Map.entry("geheim_schat_1", new BlockPos(2912, 206, -520)),
            Map.entry("geheim_schat_2", new BlockPos(2838, 233, -530)),
            Map.entry("geheim_schat_3", new BlockPos(2540, 220, -560)),
            Map.entry("gilde_atelier", new BlockPos(2702, 215, -459)),
            Map.entry("gilde_bijenstal", new BlockPos(2702, 215, -454)),
            Map.entry("gilde_brouwerij", new BlockPos(2702, 215, -469)),
            Map.entry("gilde_hal", new BlockPos(2702, 215, -484)),
            Map.entry("gilde_ingang", new BlockPos(2695, 215, -483)),
            Map.entry("gilde_keuken", new BlockPos(2702, 215, -474)),
            Map.entry("gilde_smidse", new BlockPos(2702, 215, -464)),
            Map.entry("haven_5_1_vertrekbord", new BlockPos(2646, 217, -441)),
            Map.entry("haven_5_4_bel", new BlockPos(2631, 217, -359)),
            Map.entry("haven_5_4_kapitein", new BlockPos(2632, 217, -370)),
            Map.entry("haven_5_4_landing", new BlockPos(2630, 217, -362)),
            Map.entry("haven_5_4_luchtschip", new BlockPos(2630, 216, -342)),
            Map.entry("haven_5_4_mast", new BlockPos(2633, 225, -352)),
            Map.entry("haven_5_4_vertrekbord", new BlockPos(2626, 217, -441)),
            Map.entry("haven_5_6_vertrekbord", new BlockPos(2606, 217, -441)),
            Map.entry("haven_5_pier_1", new BlockPos(2650, 217, -365)),
            Map.entry("haven_5_pier_2", new BlockPos(2630, 217, -365)),
            Map.entry("haven_5_pier_3", new BlockPos(2610, 217, -365)),
            Map.entry("haven_z5_z4_vertrek", new BlockPos(2630, 217, -352)),
            Map.entry("haven_z5_z6_vertrek", new BlockPos(2966, 210, -520)),
            Map.entry("herberg_hemelbed_balie", new BlockPos(2690, 218, -572)),
            Map.entry("herberg_hemelbed_boven", new BlockPos(2690, 223, -564)),
            Map.entry("herberg_hemelbed_deur", new BlockPos(2689, 218, -574)),
            Map.entry("huis_bank_hoogvads", new BlockPos(2662, 219, -476)),
            Map.entry("huis_herberg_hemelbed", new BlockPos(2690, 218, -570)),
            Map.entry("huis_winkel_bakker", new BlockPos(2563, 224, -494)),
            Map.entry("huis_winkel_juwelen", new BlockPos(2617, 214, -602)),
            Map.entry("huis_winkel_kaarten", new BlockPos(2543, 220, -469)),
            Map.entry("huis_winkel_kleding", new BlockPos(2677, 218, -474)),
            Map.entry("huis_winkel_kruiden", new BlockPos(2639, 215, -598)),
            Map.entry("huis_winkel_smid", new BlockPos(2681, 218, -568)),
            Map.entry("huis_winkel_speelgoed", new BlockPos(2569, 224, -541)),
            Map.entry("huis_winkel_wapens", new BlockPos(2681, 215, -589)),
            Map.entry("huis_woning_1", new BlockPos(2659, 214, -597)),
            Map.entry("huis_woning_10", new BlockPos(2655, 219, -566)),
            Map.entry("huis_woning_11", new BlockPos(2583, 218, -589)),
            Map.entry("huis_woning_12", new BlockPos(2669, 214, -597)),
            Map.entry("huis_woning_13", new BlockPos(2592, 215, -600)),
            Map.entry("huis_woning_14", new BlockPos(2628, 214, -598)),
            Map.entry("huis_woning_15", new BlockPos(2619, 216, -588)),
            Map.entry("huis_woning_16", new BlockPos(2650, 219, -477)),
            Map.entry("huis_woning_17", new BlockPos(2582, 222, -477)),
            Map.entry("huis_woning_18", new BlockPos(2597, 221, -475)),
            Map.entry("huis_woning_19", new BlockPos(2640, 219, -477)),
            Map.entry("huis_woning_2", new BlockPos(2591, 218, -588)),
            Map.entry("huis_woning_20", new BlockPos(2560, 224, -542)),
            Map.entry("huis_woning_21", new BlockPos(2569, 222, -472)),
            Map.entry("huis_woning_22", new BlockPos(2545, 222, -480)),
            Map.entry("huis_woning_23", new BlockPos(2569, 216, -442)),
            Map.entry("huis_woning_24", new BlockPos(2574, 218, -591)),
            Map.entry("huis_woning_25", new BlockPos(2560, 223, -478)),
            Map.entry("huis_woning_26", new BlockPos(2544, 223, -508)),
            Map.entry("huis_woning_27", new BlockPos(2544, 223, -494)),
            Map.entry("huis_woning_28", new BlockPos(2544, 221, -567)),
            Map.entry("huis_woning_29", new BlockPos(2544, 223, -530)),
            Map.entry("huis_woning_3", new BlockPos(2668, 218, -569)),
            Map.entry("huis_woning_30", new BlockPos(2543, 217, -450)),
            Map.entry("huis_woning_31", new BlockPos(2565, 224, -507)),
            Map.entry("huis_woning_32", new BlockPos(2560, 222, -568)),
            Map.entry("huis_woning_33", new BlockPos(2563, 216, -596)),
            Map.entry("huis_woning_34", new BlockPos(2544, 216, -592)),
            Map.entry("huis_woning_35", new BlockPos(2569, 224, -531)),
            Map.entry("huis_woning_36", new BlockPos(2571, 219, -452)),
            Map.entry("huis_woning_37", new BlockPos(2543, 222, -542)),
            Map.entry("huis_woning_38", new BlockPos(2559, 224, -530)),
            Map.entry("huis_woning_39", new BlockPos(2690, 216, -461)),
            Map.entry("huis_woning_4", new BlockPos(2641, 219, -569)),
            Map.entry("huis_woning_40", new BlockPos(2687, 218, -473)),
            Map.entry("huis_woning_41", new BlockPos(2689, 215, -449)),
            Map.entry("huis_woning_5", new BlockPos(2602, 215, -598)),
            Map.entry("huis_woning_6", new BlockPos(2585, 221, -570)),
            Map.entry("huis_woning_7", new BlockPos(2597, 220, -570)),
            Map.entry("huis_woning_8", new BlockPos(2577, 215, -600)),
            Map.entry("huis_woning_9", new BlockPos(2650, 213, -601)),
            Map.entry("kampvuur_academie", new BlockPos(2762, 215, -556)),
            Map.entry("kampvuur_kathedraal", new BlockPos(2694, 221, -534)),
            Map.entry("kampvuur_luchthaven", new BlockPos(2668, 217, -454)),
            Map.entry("kampvuur_markt", new BlockPos(2760, 219, -516)),
            Map.entry("kampvuur_ooggaarde", new BlockPos(2556, 220, -572)),
            Map.entry("kampvuur_paleis", new BlockPos(2798, 233, -494)),
            Map.entry("kampvuur_staartpark", new BlockPos(2868, 204, -510)),
            Map.entry("kathedraal_altaar", new BlockPos(2624, 228, -520)),
            Map.entry("kathedraal_apsis", new BlockPos(2600, 225, -520)),
            Map.entry("kathedraal_geveltoren", new BlockPos(2682, 270, -544)),
            Map.entry("kathedraal_geveltoren_voet", new BlockPos(2669, 225, -540)),
            Map.entry("kathedraal_plein", new BlockPos(2696, 221, -520)),
            Map.entry("kathedraal_poort", new BlockPos(2683, 225, -520)),
            Map.entry("kathedraal_roos_noord", new BlockPos(2619, 225, -478)),
            Map.entry("kathedraal_roos_zuid", new BlockPos(2619, 225, -562)),
            Map.entry("kathedraal_schip", new BlockPos(2664, 225, -520)),
            Map.entry("luchthaven_aankomst", new BlockPos(2630, 217, -420)),
            Map.entry("luchthaven_balie", new BlockPos(2623, 217, -449)),
            Map.entry("luchthaven_havenmeester", new BlockPos(2623, 217, -446)),
            Map.entry("luchthaven_klokkentoren", new BlockPos(2635, 217, -457)),
            Map.entry("luchthaven_logboek", new BlockPos(2618, 217, -448)),
            Map.entry("luchthaven_pier_oost", new BlockPos(2610, 217, -400)),
            Map.entry("luchthaven_pier_west", new BlockPos(2650, 217, -400)),
            Map.entry("luchthaven_station", new BlockPos(2635, 217, -452)),
            Map.entry("luchthaven_vertrekbord", new BlockPos(2626, 217, -441)),
            Map.entry("markt_bakker", new BlockPos(2764, 219, -508)),
            Map.entry("markt_fontein", new BlockPos(2748, 219, -529)),
            Map.entry("markt_juwelier", new BlockPos(2764, 219, -532)),
            Map.entry("markt_kleermaker", new BlockPos(2756, 219, -532)),
            Map.entry("markt_smid", new BlockPos(2741, 219, -508)),
            Map.entry("ooggaarde_tuin", new BlockPos(2552, 219, -580)),
            Map.entry("paleis_hof", new BlockPos(2802, 233, -546)),
            Map.entry("paleis_kanselarij", new BlockPos(2839, 233, -550)),
            Map.entry("paleis_kanselarij_bureau", new BlockPos(2843, 233, -557)),
            Map.entry("paleis_poort", new BlockPos(2822, 233, -520)),
            Map.entry("paleis_trap", new BlockPos(2762, 219, -520)),
            Map.entry("raadszaal_ingang", new BlockPos(2788, 236, -520)),
            Map.entry("raadszaal_lessenaar", new BlockPos(2805, 237, -520)),
            Map.entry("raadszaal_zaal", new BlockPos(2798, 237, -528)),
            Map.entry("raadszaal_zijkamer", new BlockPos(2811, 237, -509)),
            Map.entry("soepkeuken_bank", new BlockPos(2731, 219, -532)),
            Map.entry("soepkeuken_hoek", new BlockPos(2716, 219, -540)),
            Map.entry("soepkeuken_ingang", new BlockPos(2724, 219, -524)),
            Map.entry("soepkeuken_ketel", new BlockPos(2724, 219, -532)),
            Map.entry("soepkeuken_rij_1", new BlockPos(2719, 219, -527)),
            Map.entry("soepkeuken_rij_2", new BlockPos(2721, 219, -527)),
            Map.entry("soepkeuken_rij_3", new BlockPos(2722, 219, -527)),
            Map.entry("soepkeuken_rij_4", new BlockPos(2724, 219, -527)),
            Map.entry("soepkeuken_tafel", new BlockPos(2729, 219, -528)),
            Map.entry("spuitgat_midden", new BlockPos(2552, 223, -520)),
            Map.entry("spuitgat_noord", new BlockPos(2563, 224, -495)),
            Map.entry("spuitgat_zuid", new BlockPos(2563, 223, -545)),
            Map.entry("staartpark_boom_1", new BlockPos(2866, 203, -542)),
            Map.entry("staartpark_boom_2", new BlockPos(2890, 204, -535)),
            Map.entry("staartpark_boom_3", new BlockPos(2890, 204, -505)),
            Map.entry("staartpark_boom_4", new BlockPos(2870, 203, -500)),
            Map.entry("staartpark_prieel", new BlockPos(2880, 203, -502)),
            Map.entry("staartpark_vijver", new BlockPos(2876, 204, -524)),
            Map.entry("staartpark_westeinde", new BlockPos(2896, 205, -520)),
            Map.entry("staarttrap_boven", new BlockPos(2856, 233, -531)),
            Map.entry("staarttrap_onder", new BlockPos(2860, 204, -530)),
            Map.entry("staartvin_top", new BlockPos(2905, 206, -520)),
            Map.entry("troonzaal_audientie", new BlockPos(2840, 233, -520)),
            Map.entry("troonzaal_ingang", new BlockPos(2831, 233, -520)),
            Map.entry("troonzaal_troon", new BlockPos(2847, 238, -520)),
            Map.entry("universiteit_archief", new BlockPos(2772, 215, -459)),
            Map.entry("universiteit_bibliotheek", new BlockPos(2751, 215, -446)),
            Map.entry("universiteit_bibliotheek_galerij", new BlockPos(2752, 221, -443)),
            Map.entry("universiteit_binnenhof", new BlockPos(2737, 215, -471)),
            Map.entry("universiteit_collegezaal", new BlockPos(2773, 215, -480)),
            Map.entry("universiteit_poort", new BlockPos(2737, 215, -492)),
            Map.entry("universiteit_sterrenwacht", new BlockPos(2706, 215, -444)),
            Map.entry("universiteit_sterrenwacht_top", new BlockPos(2702, 260, -446)),
            Map.entry("winkel_bakker_balie", new BlockPos(2561, 224, -494)),
            Map.entry("winkel_bakker_boven", new BlockPos(2566, 229, -495)),
            Map.entry("winkel_bakker_deur", new BlockPos(2559, 224, -495)),
            Map.entry("winkel_juwelen_balie", new BlockPos(2617, 214, -604)),
            Map.entry("winkel_juwelen_deur", new BlockPos(2617, 214, -606)),
            Map.entry("winkel_kaarten_balie", new BlockPos(2543, 220, -467)),
            Map.entry("winkel_kaarten_deur", new BlockPos(2544, 220, -465)),
            Map.entry("winkel_kleding_balie", new BlockPos(2677, 218, -472)),
            Map.entry("winkel_kleding_deur", new BlockPos(2678, 218, -470)),
            Map.entry("winkel_kruiden_balie", new BlockPos(2639, 215, -600)),
            Map.entry("winkel_kruiden_boven", new BlockPos(2638, 220, -593)),
            Map.entry("winkel_kruiden_deur", new BlockPos(2639, 215, -602)),
            Map.entry("winkel_smid_balie", new BlockPos(2681, 218, -570)),
            Map.entry("winkel_smid_boven", new BlockPos(2678, 223, -565)),
            Map.entry("winkel_smid_deur", new BlockPos(2680, 218, -572)),
            Map.entry("winkel_speelgoed_balie", new BlockPos(2569, 224, -543)),
            Map.entry("winkel_speelgoed_deur", new BlockPos(2569, 224, -545)),
            Map.entry("winkel_wapens_balie", new BlockPos(2681, 215, -587)),
            Map.entry("winkel_wapens_boven", new BlockPos(2683, 220, -592)),
            Map.entry("winkel_wapens_deur", new BlockPos(2682, 215, -585)),
            Map.entry("wolbol_1", new BlockPos(2745, 219, -528)),
            Map.entry("wolbol_2", new BlockPos(2820, 233, -512)),
            Map.entry("wolbol_3", new BlockPos(2735, 215, -472)),
            Map.entry("wolkbes_1", new BlockPos(2860, 202, -545)),
            Map.entry("wolkbes_2", new BlockPos(2885, 200, -548)),
            Map.entry("wolkbes_3", new BlockPos(2899, 205, -520)),
            Map.entry("wolkbes_4", new BlockPos(2884, 200, -492)),
            Map.entry("wolkbes_5", new BlockPos(2862, 203, -495)),
            Map.entry("wolkbes_6", new BlockPos(2540, 218, -575)),
            Map.entry("wolkbes_7", new BlockPos(2548, 216, -590)),
            Map.entry("wolkbes_8", new BlockPos(2565, 218, -585)),
            Map.entry("wolkwacht_1", new BlockPos(2742, 219, -504)),
            Map.entry("wolkwacht_2", new BlockPos(2742, 219, -536)),
            Map.entry("wolkwacht_3", new BlockPos(2683, 225, -512)),
            Map.entry("wolkwacht_4", new BlockPos(2645, 217, -452)),
            Map.entry("wolkwacht_5", new BlockPos(2868, 204, -506)),
            Map.entry("wolkwacht_6", new BlockPos(2556, 221, -568)),
            Map.entry("wolkwaldroom_arena", new BlockPos(2602, 167, -520)),
            Map.entry("z5w_buik_ladder_onder", new BlockPos(2733, 165, -539)),
            Map.entry("z5w_buik_luik", new BlockPos(2732, 219, -541)),
            Map.entry("z5w_buik_uit", new BlockPos(2731, 219, -539)),
            Map.entry("z5w_buikgangen_max", new BlockPos(2808, 176, -508)),
            Map.entry("z5w_buikgangen_min", new BlockPos(2704, 164, -530)),
            Map.entry("z5w_donderbuik_arena", new BlockPos(2968, 206, -582)),
            Map.entry("z5w_donderbuik_deur", new BlockPos(2951, 207, -569)),
            Map.entry("z5w_leider_meestervermommer", new BlockPos(2612, 186, -425)),
            Map.entry("z5w_leider_mistmoeder", new BlockPos(2970, 206, -450)),
            Map.entry("z5w_leider_strobaal", new BlockPos(2714, 215, -578)),
            Map.entry("z5w_lift_noordvin_boven", new BlockPos(2609, 217, -432)),
            Map.entry("z5w_lift_noordvin_onder", new BlockPos(2610, 154, -429)),
            Map.entry("z5w_lift_staart_boven", new BlockPos(2896, 205, -522)),
            Map.entry("z5w_lift_staart_onder", new BlockPos(2952, 212, -520)),
            Map.entry("z5w_lift_zuidvin_boven", new BlockPos(2609, 210, -608)),
            Map.entry("z5w_lift_zuidvin_onder", new BlockPos(2610, 154, -611)),
            Map.entry("z5w_noordvin", new BlockPos(2610, 154, -392)),
            Map.entry("z5w_proefarena", new BlockPos(2714, 215, -570)),
            Map.entry("z5w_schuilnest", new BlockPos(2606, 186, -427)),
            Map.entry("z5w_schuilnest_aankomst", new BlockPos(2594, 186, -427)),
            Map.entry("z5w_schuilnest_ladder_onder", new BlockPos(2611, 187, -441)),
            Map.entry("z5w_schuilnest_luik", new BlockPos(2612, 217, -444)),
            Map.entry("z5w_schuilnest_max", new BlockPos(2624, 194, -414)),
            Map.entry("z5w_schuilnest_min", new BlockPos(2588, 186, -440)),
            Map.entry("z5w_schuilnest_uit", new BlockPos(2613, 217, -445)),
            Map.entry("z5w_schuilnest_uitluik", new BlockPos(2591, 186, -430)),
            Map.entry("z5w_staartvlakte_noord", new BlockPos(2968, 206, -458)),
            Map.entry("z5w_wolkwaldroom_deur", new BlockPos(2587, 167, -520)),
            Map.entry("z5w_wolkwaldroom_uitluik", new BlockPos(2586, 167, -520)),
            Map.entry("z5w_zuidvin", new BlockPos(2610, 154, -648)),
            Map.entry("zachtmoedlaan", new BlockPos(2704, 221, -520))
    );

    /** Huis, winkel, bank of herberg: id, rol, voordeur en een plek binnen. */
    public record Huis(String id, String rol, BlockPos deur, BlockPos binnen) {}

    /**
     * Built from an array through List.of, which keeps the written order, rejects null elements
     * and cannot be modified afterwards. The rol field is free text: the values used are winkel,
     * woning, bank and herberg, and nothing checks it, so a typo goes unnoticed. Many of the same
     * coordinates also appear in ALLE. The inside point of winkel_wapens is huis_winkel_wapens and
     * its door is winkel_wapens_deur, for example. No code here links the two tables, so moving a
     * house means editing both places.
     */
    public static final List<Huis> HUIZEN = List.of(new Huis[] {
            new Huis("winkel_wapens", "winkel", new BlockPos(2682, 215, -585), new BlockPos(2681, 215, -589)),
            new Huis("woning_1", "woning", new BlockPos(2658, 214, -601), new BlockPos(2659, 214, -597)),
            new Huis("woning_2", "woning", new BlockPos(2592, 218, -585), new BlockPos(2591, 218, -588)),
            new Huis("winkel_kruiden", "winkel", new BlockPos(2639, 215, -602), new BlockPos(2639, 215, -598)),
            new Huis("woning_3", "woning", new BlockPos(2667, 218, -574), new BlockPos(2668, 218, -569)),
            new Huis("winkel_juwelen", "winkel", new BlockPos(2617, 214, -606), new BlockPos(2617, 214, -602)),
            new Huis("woning_4", "woning", new BlockPos(2640, 219, -573), new BlockPos(2641, 219, -569)),
            new Huis("woning_5", "woning", new BlockPos(2601, 215, -604), new BlockPos(2602, 215, -598)),
            new Huis("woning_6", "woning", new BlockPos(2584, 221, -574), new BlockPos(2585, 221, -570)),
            new Huis("woning_7", "woning", new BlockPos(2597, 220, -573), new BlockPos(2597, 220, -570)),
            new Huis("woning_8", "woning", new BlockPos(2577, 215, -603), new BlockPos(2577, 215, -600)),
            new Huis("woning_9", "woning", new BlockPos(2649, 213, -606), new BlockPos(2650, 213, -601)),
            new Huis("woning_10", "woning", new BlockPos(2655, 219, -572), new BlockPos(2655, 219, -566)),
            new Huis("woning_11", "woning", new BlockPos(2584, 218, -585), new BlockPos(2583, 218, -589)),
            new Huis("woning_12", "woning", new BlockPos(2669, 214, -602), new BlockPos(2669, 214, -597)),
            new Huis("woning_13", "woning", new BlockPos(2591, 215, -603), new BlockPos(2592, 215, -600)),
            new Huis("winkel_smid", "winkel", new BlockPos(2680, 218, -572), new BlockPos(2681, 218, -568)),
            new Huis("woning_14", "woning", new BlockPos(2627, 214, -601), new BlockPos(2628, 214, -598)),
            new Huis("woning_15", "woning", new BlockPos(2620, 216, -585), new BlockPos(2619, 216, -588)),
            new Huis("woning_16", "woning", new BlockPos(2649, 219, -480), new BlockPos(2650, 219, -477)),
            new Huis("winkel_kleding", "winkel", new BlockPos(2678, 218, -470), new BlockPos(2677, 218, -474)),
            new Huis("woning_17", "woning", new BlockPos(2581, 222, -480), new BlockPos(2582, 222, -477)),
            new Huis("woning_18", "woning", new BlockPos(2598, 221, -470), new BlockPos(2597, 221, -475)),
            new Huis("bank_hoogvads", "bank", new BlockPos(2663, 219, -472), new BlockPos(2662, 219, -476)),
            new Huis("woning_19", "woning", new BlockPos(2639, 219, -481), new BlockPos(2640, 219, -477)),
            new Huis("woning_20", "woning", new BlockPos(2557, 224, -542), new BlockPos(2560, 224, -542)),
            new Huis("winkel_bakker", "winkel", new BlockPos(2559, 224, -495), new BlockPos(2563, 224, -494)),
            new Huis("woning_21", "woning", new BlockPos(2569, 222, -467), new BlockPos(2569, 222, -472)),
            new Huis("woning_22", "woning", new BlockPos(2548, 222, -480), new BlockPos(2545, 222, -480)),
            new Huis("woning_23", "woning", new BlockPos(2569, 216, -437), new BlockPos(2569, 216, -442)),
            new Huis("woning_24", "woning", new BlockPos(2575, 218, -587), new BlockPos(2574, 218, -591)),
            new Huis("woning_25", "woning", new BlockPos(2557, 223, -478), new BlockPos(2560, 223, -478)),
            new Huis("woning_26", "woning", new BlockPos(2541, 223, -509), new BlockPos(2544, 223, -508)),
            new Huis("woning_27", "woning", new BlockPos(2540, 223, -494), new BlockPos(2544, 223, -494)),
            new Huis("winkel_speelgoed", "winkel", new BlockPos(2569, 224, -545), new BlockPos(2569, 224, -541)),
            new Huis("woning_28", "woning", new BlockPos(2541, 221, -567), new BlockPos(2544, 221, -567)),
            new Huis("woning_29", "woning", new BlockPos(2540, 223, -531), new BlockPos(2544, 223, -530)),
            new Huis("woning_30", "woning", new BlockPos(2540, 217, -451), new BlockPos(2543, 217, -450)),
            new Huis("woning_31", "woning", new BlockPos(2565, 224, -512), new BlockPos(2565, 224, -507)),
            new Huis("woning_32", "woning", new BlockPos(2557, 222, -569), new BlockPos(2560, 222, -568)),
            new Huis("woning_33", "woning", new BlockPos(2559, 216, -596), new BlockPos(2563, 216, -596)),
            new Huis("woning_34", "woning", new BlockPos(2541, 216, -592), new BlockPos(2544, 216, -592)),
            new Huis("woning_35", "woning", new BlockPos(2569, 224, -527), new BlockPos(2569, 224, -531)),
            new Huis("woning_36", "woning", new BlockPos(2571, 219, -455), new BlockPos(2571, 219, -452)),
            new Huis("woning_37", "woning", new BlockPos(2540, 222, -542), new BlockPos(2543, 222, -542)),
            new Huis("woning_38", "woning", new BlockPos(2560, 224, -525), new BlockPos(2559, 224, -530)),
            new Huis("winkel_kaarten", "winkel", new BlockPos(2544, 220, -465), new BlockPos(2543, 220, -469)),
            new Huis("herberg_hemelbed", "herberg", new BlockPos(2689, 218, -574), new BlockPos(2690, 218, -570)),
            new Huis("woning_39", "woning", new BlockPos(2687, 216, -461), new BlockPos(2690, 216, -461)),
            new Huis("woning_40", "woning", new BlockPos(2686, 218, -477), new BlockPos(2687, 218, -473)),
            new Huis("woning_41", "woning", new BlockPos(2690, 215, -444), new BlockPos(2689, 215, -449))
    });

    /** Uitkijkpunten op torens en het balkon. */
    public static final List<BlockPos> UITKIJKEN = List.of(
            new BlockPos(2702, 260, -446), // universiteit_sterrenwacht_top
            new BlockPos(2723, 248, -581), // academie_toren
            new BlockPos(2682, 270, -544),
            new BlockPos(2552, 214, -614));

    /** Vangnet-plekken op de pleinen van de kernen. */
    public static final List<BlockPos> VANGNET = List.of(
            new BlockPos(2696, 221, -520),
            new BlockPos(2748, 219, -529),
            new BlockPos(2635, 217, -452),
            new BlockPos(2802, 233, -546),
            new BlockPos(2752, 215, -568),
            new BlockPos(2737, 215, -471),
            new BlockPos(2880, 203, -502),
            new BlockPos(2552, 219, -580));

    /** Sleutels in {@link #ALLE} van de kampvuren. */
    public static final List<String> KAMPVUREN = List.of(
            "kampvuur_academie",
            "kampvuur_kathedraal",
            "kampvuur_luchthaven",
            "kampvuur_markt",
            "kampvuur_ooggaarde",
            "kampvuur_paleis",
            "kampvuur_staartpark");

    /** Skins, op index gebruikt door {@link #BEWONERS_PAK}. */
    private static final String[] SKINS = {
        "guh", "guh_bloesemguh", "guh_choco", "guh_golden", "guh_hongerig_2", "guh_hongerig_5", "guh_hongerig_6", "guh_konijntje_roze", "guh_mager", "guh_mint", "guh_pluisguh", "guh_snow", "guh_uiltje", "guh_wolk", "npc_bakkerguh", "npc_burgemeesterguh", "npc_kapiteinguh", "npc_luchtnon_guh", "npc_omaguh", "npc_professor_zei_guh", "npc_wachterguh"
    };

    /**
     * Bewoners, gescheiden door ';', elk als x,y,z,yaw,skin,soort; coördinaten in halve blokken, yaw in halve graden,
     * skin als index in {@link #SKINS}. De stukken worden aan elkaar geplakt.
     */
    private static final String[] BEWONERS_PAK = {
        "5557,466,-1013,45,0,2;5533,440,-1003,45,0,2;5557,466,-1067,45,0,2;5533,440,-1077,45,0,2;5343,451,-1033,45,10,1;5343,451,-1031,45,0,1;5343,451,-1027,45,3,1;5343,451,-1021,45,9,1;5343,451,-1019,45,0,1;5343,451,-1049,45,9,1;5343,451,-1053,45,10,1;5343,451,-1055,45,9,1;5343,451,-1063,45,0,1;5343,451,-1065,45,13,1;5337,451,-1033,45,11,1;5337,451,-1025,45,3,1;5337,451,-1023,45,1,1;5337,451,-1059,45,1,1;5331,451,-1033,45,13,1;5331,451,-1029,45,0,1;5331,451,-1019,45,0,1;5331,451,-1017,45,10,1;5331,451,-1049,45,3,1;5331,451,-1051,45,3,1;5331,451,-1065,45,10,1;5325,451,-1029,45,9,1;5325,451,-1027,45,3,1;5325,451,-1021,45,0,1;5325,451,-1057,45,1,1;5319,451,-1031,45,3,1;5319,451,-1029,45,3,1;5319,451,-1027,45,13,1;5319,451,-1051,45,11,1;5319,451,-1057,45,3,1;5319,451,-1065,45,9,1;5313,451,-1025,45,0,1;5313,451,-1017,45,9,1;5313,451,-1063,45,13,1;5313,451,-1065,45,9,1;5307,451,-1029,45,3,1;5307,451,-1023,45,10,1;5307,451,-1019,45,9,1;5307,451,-1017,45,3,1;5307,451,-1059,45,10,1;5307,451,-1063,45,11,1;5307,451,-1065,45,0,1;5301,451,-1031,45,1,1;5301,451,-1051,45,3,1;5301,451,-1063,45,3,1;5301,451,-1065,45,13,1;5295,451,-1029,45,11,1;5295,451,-1017,45,10,1;5295,451,-1049,45,13,1;5295,451,-1051,45,9,1;5295,451,-1053,45,9,1;5295,451,-1065,45,1,1;5289,451,-1023,45,3,1;5289,451,-1049,45,9,1;5289,451,-1051,45,13,1;5289,451,-1061,45,13,1;5283,451,-1027,45,11,1;5283,451,-1023,45,0,1;5283,451,-1021,45,0,1;5283,451,-1059,45,3,1;5283,451,-1063,45,10,1;5283,451,-1065,45,3,1;5277,451,-1019,45,10,1;5277,451,-1053,45,3,1;5277,451,-1057,45,10,1;5277,451,-1059,45,3,1;5277,451,-1065,45,3,1;5271,451,-1027,45,3,1;5271,451,-1025,45,11,1;5271,451,-1019,45,13,1;5271,451,-1017,45,9,1;5271,451,-1049,45,3,1;5271,451,-1053,45,9,1;5271,451,-1065,45,10,1;5270,450,-1038,45,1,0;5341,450,-1038,135,9,0;5315,450,-1037,135,11,0;5267,450,-1040,135,10,0;5266,450,-1039,135,9,0;5297,450,-1040,135,0,0;5309,450,-1037,135,0,0;5278,450,-1037,135,9,0;5227,454,-1029,135,13,0;5227,454,-1033,135,13,0;5227,454,-1037,135,13,0;5227,454,-1041,135,13,0;5227,454,-1045,135,13,0;5227,454,-1049,135,13,0;5227,454,-1053,135,13,0;5683,466,-1027,90,0,2;5683,466,-1053,0,0,2;5675,466,-1027,90,0,2;5675,466,-1053,0,0,2;5667,466,-1027,90,0,2;5667,466,-1053,0,0,2;5659,466,-1027,90,0,2;5659,466,-1053,0,0,2;5667,466,-1043,135,2,0;5674,466,-1041,135,13,0;5662,466,-1034,135,11,0;5675,466,-1039,135,3,0;5669,466,-1035,135,10,0;5668,466,-1047,135,0,0;5569,466,-1089,23,2,0;5573,466,-1032,69,0,0;5603,466,-1079,13,9,0;5603,466,-1073,176,7,0;5611,466,-1089,119,7,0;5627,466,-1090,156,0,0;5627,466,-1011,109,10,0;5595,466,-1058,158,0,0;5577,466,-1086,122,1,0;5624,466,-1057,168,1,0;5627,466,-1051,36,10,0;5630,466,-1082,139,0,0;5590,466,-992,99,10,0;5598,466,-1014,28,0,0;5593,466,-998,48,7,0;5587,466,-1040,47,10,0;5584,466,-1041,95,2,0;5612,466,-1069,10,2,0;5578,466,-1090,45,13,0;5624,466,-1069,174,9,0;5615,466,-1021,12,7,0;5611,466,-1037,91,13,0;5587,466,-1043,71,2,0;5580,466,-1007,68,7,0;5577,466,-1072,126,9,0;5602,466,-1003,162,10,0;5560",
        ",466,-1090,139,1,0;5573,466,-1013,61,1,0;5579,466,-998,89,2,0;5613,466,-1004,50,11,0;5600,466,-1072,79,10,0;5594,466,-1047,29,9,0;5601,466,-1040,104,13,0;5622,466,-1054,21,0,0;5599,466,-1004,50,11,0;5601,466,-993,81,2,0;5592,466,-1043,82,0,0;5598,466,-1012,33,0,0;5578,466,-1069,113,10,0;5595,466,-1038,118,13,0;5521,430,-922,50,0,0;5427,430,-938,151,0,0;5457,430,-922,74,10,0;5478,430,-914,41,1,0;5474,430,-945,43,10,0;5496,430,-933,22,10,0;5437,430,-947,43,9,0;5498,430,-913,44,13,0;5492,430,-928,82,10,0;5442,430,-932,43,1,0;5462,430,-936,110,0,0;5447,430,-919,19,0,0;5437,430,-942,20,12,0;5441,430,-916,107,10,0;5464,430,-930,155,9,0;5442,430,-942,60,9,0;5455,430,-939,109,13,0;5485,430,-914,8,9,0;5507,430,-944,114,10,0;5453,430,-939,114,10,0;5433,430,-918,25,12,0;5486,430,-919,41,9,0;5472,430,-947,135,9,0;5501,430,-947,63,0,0;5430,430,-913,39,13,0;5454,430,-941,171,12,0;5524,430,-942,18,10,0;5510,430,-928,3,0,0;5454,430,-929,14,12,0;5526,430,-937,75,13,0;5496,430,-941,51,13,0;5482,430,-949,109,12,0;5502,430,-923,130,13,0;5430,430,-935,154,1,0;5509,430,-926,135,12,0;5513,430,-931,175,12,0;5519,430,-928,35,12,0;5516,430,-922,75,12,0;5433,430,-942,135,12,0;5437,430,-947,175,12,0;5443,430,-944,35,12,0;5440,430,-938,75,12,0;5485,430,-938,135,12,0;5489,430,-943,175,12,0;5495,430,-940,35,12,0;5492,430,-934,75,12,0;5527,438,-1084,41,10,0;5532,438,-1080,11,9,0;5509,438,-1001,111,0,0;5530,438,-1005,50,10,0;5539,438,-1013,86,2,0;5528,438,-1018,106,2,0;5512,438,-1018,118,7,0;5483,438,-1075,77,3,0;5520,438,-1036,58,0,0;5537,438,-1052,157,7,0;5482,438,-1072,44,11,0;5546,438,-1040,103,2,0;5526,438,-1021,178,0,0;5530,438,-1060,73,10,0;5522,438,-1029,44,9,0;5527,438,-1005,61,11,0;5520,438,-994,135,10,0;5511,438,-1026,172,10,0;5531,438,-1082,154,13,0;5516,438,-1044,177,13,0;5515,438,-1023,68,1,0;5516,438,-1070,101,3,0;5492,438,-1058,17,0,0;5486,438,-1027,105,2,0;5514,438,-1024,165,3,0;5486,438,-1024,71,3,0;5484,438,-1079,6,7,0;5502,438,-1020,175,1,0;5531,438,-1030,75,10,0;5526,438,-1008,65,9,0;5477,438,-1058,52,7,0;5484,438,-1073,98,1,0;5513,438,-1045,109,0,0;5545,438,-1066,142,1,0;5482,438,-1003,141,13,0;5478,438,-992,154,0,0;5488,438,-1059,76,11,0;5514,438,-998,50,11,0;5509,438,-1003,122,3,0;5515,438,-1083,36,9,0;5489,438,-1060,57,2,0;5542,438,-1039,173,13,0;5494,438,-1081,114,7,0;5530,438,-995,91,13,0;5541,438,-1052,162,11,0;5530,438,-1008,38,3,0;5510,438,-1073,172,0,0;5536,438,-997,159,7,0;5490,438,-1084,95,2,0;5535,438,-1034,117,3,0;5479,438,-1054,107,10,0;5546,438,-1013,126,13,0;5481,438,-1083,60,0,0;5545,438,-1001,26,1,0;5538,438,-1021,10,11,0;5535,438,-1051,159,0,0;5536,438,-1066,73,10,0;5483,438,-1010,2,2,0;5503,438,-1058,49,10,0;5507,438,-1068,61,0,0;5543,438,-1001,179,0,0;5486,438,-1063,123,0,0;5511,438,-996,62,10,0;5499,438,-1068,80,11,0;5540,438,-1051,63,10,0;5512,438,-1046,123,9,0;5510,438,-1086,160,10,0;5539,438,-1083,94,2,0;5519,438,-1063,149,0,0;5504,438,-1021,9,10,0;5523,438,-1063,104,11,0;5538,438,-1063,100,0,0;5513,438,-1066,148,13,0;5523,438,-1073",
        ",171,13,0;5520,438,-1072,11,7,0;5546,438,-995,122,13,0;5527,438,-1040,37,1,0;5493,438,-1071,173,7,0;5499,438,-1013,123,10,0;5525,438,-1008,47,3,0;5487,438,-1066,120,13,0;5509,438,-1071,68,10,0;5542,438,-1026,113,0,0;5537,438,-1070,105,9,0;5521,438,-1054,79,1,0;5536,438,-1002,172,3,0;5547,438,-1024,137,11,0;5482,438,-1025,8,0,0;5516,438,-1033,128,1,0;5498,438,-1059,45,3,0;5509,438,-1028,167,1,0;5512,438,-1078,102,13,0;5516,438,-1075,166,7,0;5512,438,-1057,38,1,0;5522,438,-1062,147,3,0;5531,438,-1060,42,3,0;5527,438,-1078,89,2,0;5494,438,-1008,51,7,0;5489,438,-1078,101,1,0;5488,438,-1000,171,0,0;5524,438,-1025,115,11,0;5528,438,-1053,14,7,0;5484,438,-1026,101,9,0;5483,438,-1050,174,9,0;5545,438,-1052,7,10,0;5514,438,-1059,6,10,0;5525,438,-1033,153,1,0;5546,438,-1013,18,13,0;5491,438,-1016,59,0,0;5526,438,-1061,119,13,0;5515,438,-1042,21,13,0;5530,438,-1047,76,0,0;5514,438,-1038,56,1,0;5528,438,-1025,155,1,0;5528,438,-997,170,11,0;5520,438,-1084,57,13,0;5531,438,-1059,162,2,0;5487,438,-1020,111,3,0;5523,438,-1069,66,1,0;5527,438,-1031,84,0,0;5540,438,-1083,101,10,0;5536,438,-1009,151,7,0;5520,438,-1004,111,0,0;5528,438,-1047,176,13,0;5505,438,-1070,35,10,0;5516,438,-1048,80,7,0;5512,438,-1083,134,9,0;5515,438,-1028,162,3,0;5481,438,-1057,94,10,0;5515,438,-1074,100,9,0;5476,438,-1037,137,0,0;5504,438,-1062,12,1,0;5488,438,-1024,18,2,0;5535,438,-1044,150,3,0;5465,438,-1059,0,5,0;5461,438,-1059,0,8,0;5453,438,-1059,0,8,0;5449,438,-1059,0,5,0;5441,438,-1059,0,5,0;5437,438,-1059,0,8,0;5429,438,-1059,0,8,0;5465,438,-1063,90,8,0;5457,438,-1063,90,8,0;5453,438,-1063,90,5,0;5445,438,-1063,90,5,0;5441,438,-1063,90,8,0;5433,438,-1063,90,8,0;5429,438,-1063,90,5,0;5461,438,-1067,0,8,0;5457,438,-1067,0,5,0;5449,438,-1067,0,5,0;5445,438,-1067,0,8,0;5437,438,-1067,0,8,0;5433,438,-1067,0,5,0;5465,438,-1071,90,8,0;5461,438,-1071,90,5,0;5453,438,-1071,90,5,0;5449,438,-1071,90,8,0;5441,438,-1071,90,8,0;5437,438,-1071,90,5,0;5429,438,-1071,90,5,0;5476,438,-1047,135,8,0;5479,438,-1048,135,4,0;5481,438,-1048,135,6,0;5484,438,-1047,135,8,0;5486,438,-1046,135,4,0;5489,438,-1046,135,6,0;5492,438,-1047,135,8,0;5494,438,-1048,135,4,0;5497,438,-1048,135,6,0;5499,438,-1047,135,8,0;5502,438,-1047,135,4,0;5505,438,-1046,135,6,0;5507,438,-1047,135,8,0;5510,438,-1047,135,4,0;5512,438,-1048,135,6,0;5515,438,-1048,135,8,0;5520,430,-1128,45,0,2;5520,430,-1133,45,0,2;5520,430,-1138,45,0,2;5520,430,-1142,45,0,2;5520,430,-1147,45,0,2;5516,430,-1128,45,0,2;5516,430,-1133,45,0,2;5516,430,-1138,45,0,2;5516,430,-1142,45,0,2;5516,430,-1147,45,0,2;5511,430,-1128,45,0,2;5511,430,-1133,45,0,2;5511,430,-1138,45,0,2;5511,430,-1142,45,0,2;5511,430,-1147,45,0,2;5507,430,-1128,45,0,2;5507,430,-1133,45,0,2;5507,430,-1138,45,0,2;5507,430,-1142,45,0,2;5507,430,-1147,45,0,2;5502,430,-1128,45,0,2;5502,430,-1133,45,0,2;5502,430,-1138,45,0,2;5502,430,-1142,45,0,2;5502,430,-1147,45,0,2;5498,430,-1128,45,0,2;5498,430,-1133,45,0,2;5498,430,-1138,45,0,2;5498,430,-1142,45,0,2;5498,430,-1147,45,0,2;5494,430,-1128,",
        "45,0,2;5494,430,-1133,45,0,2;5494,430,-1138,45,0,2;5494,430,-1142,45,0,2;5494,430,-1147,45,0,2;5489,430,-1128,45,0,2;5489,430,-1133,45,0,2;5489,430,-1138,45,0,2;5489,430,-1142,45,0,2;5489,430,-1147,45,0,2;5485,430,-1128,45,0,2;5485,430,-1133,45,0,2;5485,430,-1138,45,0,2;5485,430,-1142,45,0,2;5485,430,-1147,45,0,2;5480,430,-1128,45,0,2;5480,430,-1133,45,0,2;5480,430,-1138,45,0,2;5480,430,-1142,45,0,2;5480,430,-1147,45,0,2;5467,430,-1132,135,0,2;5424,430,-1148,45,0,2;5418,430,-1148,135,0,2;5429,430,-1153,132,13,0;5431,430,-1144,165,10,0;5410,430,-1148,15,1,0;5428,430,-1153,176,7,0;5411,430,-1142,53,7,0;5428,430,-1151,154,2,0;5543,456,-1103,0,0,2;5527,456,-1103,0,0,2;5511,456,-1103,0,0,2;5495,456,-1103,0,0,2;5479,456,-1103,0,0,2;5463,456,-1103,0,0,2;5447,456,-1103,0,0,2;5431,456,-1103,0,0,2;5415,456,-1103,0,0,2;5313,434,-884,58,13,0;5253,434,-923,38,2,0;5241,434,-922,104,10,0;5325,434,-902,54,1,0;5268,434,-893,173,0,0;5228,434,-900,70,9,0;5283,434,-899,138,9,0;5236,434,-887,54,10,0;5342,434,-888,121,11,0;5225,434,-891,95,0,0;5254,434,-916,16,9,0;5277,434,-893,129,0,0;5347,434,-917,164,11,0;5266,434,-922,71,2,0;5225,434,-889,68,0,0;5327,434,-905,38,9,0;5199,434,-918,30,0,0;5274,434,-903,119,9,0;5215,434,-916,156,0,0;5288,434,-907,111,9,0;5293,434,-913,47,2,0;5324,434,-905,26,0,0;5286,434,-923,68,0,0;5200,434,-901,91,9,0;5341,434,-893,110,9,0;5280,434,-892,107,1,0;5245,434,-898,114,11,0;5335,434,-911,108,10,0;5235,434,-918,118,3,0;5340,434,-918,85,11,0;5285,434,-886,74,11,0;5276,434,-925,157,13,0;5340,434,-900,156,13,0;5320,434,-922,102,10,0;5225,434,-912,163,13,0;5210,434,-922,81,11,0;5253,434,-883,79,3,0;5313,434,-895,169,9,0;5190,434,-890,105,11,0;5325,434,-899,54,2,0;5211,434,-883,67,7,0;5289,434,-906,172,10,0;5265,434,-909,55,7,0;5345,434,-906,116,0,0;5353,434,-882,10,9,0;5214,434,-917,120,11,0;5333,434,-883,6,13,0;5303,434,-911,130,2,0;5331,434,-904,118,9,0;5285,434,-904,135,11,0;5302,434,-745,75,9,0;5302,434,-785,131,7,0;5298,434,-864,133,0,0;5302,434,-826,57,9,0;5303,434,-747,63,3,0;5299,434,-780,162,10,0;5302,434,-830,144,11,0;5300,434,-757,148,7,0;5302,434,-773,58,0,0;5301,434,-862,51,7,0;5258,434,-777,156,9,0;5260,434,-791,115,0,0;5259,434,-787,158,11,0;5257,434,-762,60,13,0;5260,434,-840,12,1,0;5263,434,-857,144,0,0;5259,434,-855,157,3,0;5263,434,-747,126,1,0;5263,434,-763,155,13,0;5260,434,-878,107,1,0;5220,434,-760,151,11,0;5217,434,-877,12,10,0;5218,434,-868,19,13,0;5219,434,-752,132,0,0;5219,434,-777,132,7,0;5221,434,-767,135,7,0;5220,434,-804,51,1,0;5218,434,-846,177,0,0;5222,434,-824,15,0,0;5221,434,-831,47,1,0;5384,442,-982,118,0,0;5388,442,-1099,87,11,0;5388,442,-1077,29,10,0;5385,442,-1045,158,0,0;5406,442,-1017,127,10,0;5382,442,-1036,105,13,0;5382,442,-1051,64,2,0;5391,442,-1027,26,11,0;5395,442,-1087,51,3,0;5383,442,-1073,13,10,0;5402,442,-1084,157,7,0;5404,442,-1097,159,13,0;5384,442,-1007,102,0,0;5401,442,-1001,26,1,0;5404,442,-1018,75,3,0;5400,442,-1065,130,0,0;5383,442,-997,136,9,0;5402,442,-1035,35,9,0;5384,442,-997,25,7,0",
        ";5397,442,-990,58,10,0;5386,442,-1042,20,0,0;5400,442,-1090,178,0,0;5373,442,-1013,78,10,0;5377,442,-1040,8,9,0;5394,442,-1053,84,13,0;5382,442,-1066,2,10,0;5390,442,-993,164,2,0;5374,442,-989,171,7,0;5373,442,-1029,84,10,0;5399,442,-1034,18,9,0;5383,442,-1083,138,10,0;5403,442,-1027,157,11,0;5378,442,-1068,136,10,0;5406,442,-978,72,11,0;5396,442,-1048,108,2,0;5405,442,-1093,108,0,0;5390,442,-1033,91,10,0;5404,442,-1094,29,0,0;5374,442,-1088,56,1,0;5393,442,-989,52,13,0;5724,408,-1065,44,0,1;5787,402,-1091,121,9,0;5776,408,-1048,107,1,0;5730,408,-1056,126,13,1;5740,408,-1026,169,0,0;5760,402,-983,171,9,1;5789,404,-1084,168,1,0;5766,400,-979,81,13,0;5791,398,-1097,130,0,1;5745,398,-971,116,9,1;5739,408,-1007,18,13,0;5774,408,-1006,156,0,0;5723,408,-1017,101,9,0;5722,406,-997,52,1,1;5784,410,-1041,73,13,1;5783,406,-997,25,0,0;5718,408,-1008,98,9,0;5745,408,-1010,82,1,1;5732,406,-991,87,13,0;5734,408,-1037,177,1,1;5731,408,-1023,170,13,1;5726,404,-988,161,9,0;5737,408,-1058,16,1,0;5751,396,-1109,123,13,0;5778,406,-1003,130,0,1;5793,410,-1059,24,9,1;5728,408,-1027,151,1,1;5762,406,-1082,94,13,0;5724,408,-1032,109,0,1;5724,394,-957,137,9,1;5751,406,-1004,50,1,1;5792,406,-1076,37,13,1;5775,406,-998,90,0,1;5739,408,-1059,168,9,1;5720,408,-1035,48,1,1;5745,396,-1112,173,13,1;5771,408,-1007,121,0,0;5718,408,-1014,176,9,1;5764,408,-1058,21,1,1;5767,408,-1049,29,13,0;5718,406,-1084,174,0,0;5720,408,-1011,62,9,0;5724,404,-1098,20,1,0;5759,406,-1076,7,13,1;5760,404,-993,78,0,1;5768,404,-992,106,9,1;5719,408,-1032,83,1,0;5724,406,-1081,165,13,0;5751,408,-1051,16,0,1;5724,406,-994,21,9,0;5743,408,-1042,96,1,0;5735,404,-988,92,13,0;5740,408,-1054,178,0,0;5753,394,-1114,62,13,0;5693,476,-1041,45,18,3;5685,466,-1051,30,15,3;5685,466,-1029,60,19,3;5514,430,-926,0,19,3;5438,430,-942,120,19,3;5490,430,-938,60,19,3;5459,438,-1077,90,14,3;5437,438,-1075,90,18,3;5463,438,-1049,45,17,3;5467,430,-1138,135,20,3;5259,434,-839,0,16,3"
    };

    /**
     * Assigned exactly once by the static block below, in the order the records appear in the
     * packed text, so index i is the i-th semicolon-separated record. Static initialisers run in
     * textual order, and the block depends on SKINS and BEWONERS_PAK being set already. It must
     * therefore stay below those arrays, or it would read null. A parse error in the block
     * surfaces as ExceptionInInitializerError on first use of the class, and later uses fail with
     * NoClassDefFoundError.
     */
    public static final List<Bewoner> BEWONERS;
    static {
        // Records are collected in a mutable local list so the block can add them one by one. Only
        // the read-only wrapper is published, and this reference does not escape the block, so the
        // published contents cannot change afterwards.
        List<Bewoner> l = new ArrayList<>();
        // The pieces are glued with an empty separator because record boundaries do not line up
        // with piece boundaries. The first piece ends in 5560 and the second starts with
        // ,466,-1090,139,1,0, and only together do they form one record. Joining with ; or any
        // other separator would break that record into two malformed ones, and parsing would fail.
        // A piece may be cut anywhere when data is added, as long as the concatenation is still
        // valid semicolon-separated text.
        String pak = String.join("", BEWONERS_PAK);
        // Guards the empty case. Splitting an empty string returns one empty element, which would
        // reach Integer.parseInt("") and throw NumberFormatException. With no data the loop is
        // skipped and BEWONERS becomes an empty list.
        if (!pak.isEmpty()) {
            // String.split takes a regular expression, and ; has no special meaning there, so it
            // splits literally. Trailing empty strings are dropped, so a ; at the very end of the
            // last piece does no damage. Two semicolons in a row, however, produce an empty record
            // that fails parsing.
            for (String r : pak.split(";")) {
                // Each record needs at least six comma-separated fields in the order x, y, z, yaw,
                // skin index, soort. Fewer fields throw ArrayIndexOutOfBoundsException on the next
                // line, and fields beyond the sixth are ignored. Whitespace is not trimmed, so a
                // space next to a number makes parseInt throw NumberFormatException.
                String[] f = r.split(",");
                // Halves the coordinates with floating-point division so odd values keep their
                // half block, doubles the yaw from half degrees to degrees, and replaces the skin
                // index by its name. Worked example with the first record 5557,466,-1013,45,0,2: x
                // = 2778.5, y = 233.0, z = -506.5, yaw = 90.0, skin = SKINS[0] = guh, soort = 2.
                // That point lies in z5_paleisheuvel. A yaw field of 135 becomes 270.0 degrees.
                // SKINS holds 21 names, so the skin field must be 0 to 20, or
                // ArrayIndexOutOfBoundsException stops class loading. soort is passed through
                // unchecked.
                l.add(new Bewoner(Integer.parseInt(f[0]) / 2d, Integer.parseInt(f[1]) / 2d, Integer.parseInt(f[2]) / 2d, Integer.parseInt(f[3]) * 2f, SKINS[Integer.parseInt(f[4])], Integer.parseInt(f[5])));
            }
        }
        // Published as an unmodifiable view, so add, set or remove through BEWONERS throws
        // UnsupportedOperationException. The backing list l is not kept anywhere, so the view's
        // contents stay exactly as built.
        BEWONERS = Collections.unmodifiableList(l);
    }

    /** Eén bewoner: plek, kijkrichting, skin en soort. */
    public record Bewoner(double x, double y, double z, float yaw, String skin, int soort) {}

    /**
     * Private so no instance can be created from outside; every member is reached statically.
     */
    private Z5WereldPlekken() {
    }

    /**
     * Returns null for an unknown name, so callers must handle null. Names are matched exactly and
     * case-sensitively: kampvuur_markt gives (2760, 219, -516), while Kampvuur_markt gives null.
     * Each of the seven names in KAMPVUREN is a key in ALLE, so plek never returns null for those.
     * Several names share coordinates, such as bank_balie and bank_hoogvads_balie, or
     * luchthaven_vertrekbord and haven_5_4_vertrekbord. A reverse lookup from position to name is
     * therefore not unique.
     */
    @Nullable public static BlockPos plek(String id) {
        // ALLE comes from Map.ofEntries, which rejects a second entry with an existing name by
        // throwing IllegalArgumentException at class loading instead of overwriting it. Every call
        // hands out the same BlockPos object for a given name.
        return ALLE.get(id);
    }

    /** Of het punt binnen zone 5 ligt: vanaf {@link #MIN_Y} en binnen de x/z-grenzen (randen inclusief). */
    public static boolean inZone5(double x, double y, double z) {
        // Height has only a lower bound, 118, the same value as MIN_Y, with no upper limit, so a
        // point far above the city still counts. The x and z limits use the same +1 rule as
        // Wijk.bevat, so edge blocks count in full. For example x = 3022.7 is inside because it is
        // below 3023, while x = 3023.0 is outside, and y = 117.9 is outside even above the city
        // centre. These bounds equal the corners of z5_moeder_wolkwal, which keeps wijk's last
        // fallback aligned with this test.
        if (y < 118 || x < MIN_X || x >= MAX_X + 1 || z < MIN_Z || z >= MAX_Z + 1) {
            // Failing any single bound is enough. Height is tested first, and the || chain stops
            // at the first true comparison.
            return false;
        }
        // Reached only when all five comparisons were false, meaning the point is within every
        // bound at once.
        return true;
    }

    /** {@link Wijk} die dit punt bevat (eerste match); {@code null} buiten zone 5 of zonder match. */
    @Nullable public static Wijk wijk(double x, double y, double z) {
        // The zone test is what brings y into the lookup at all, since Wijk.bevat ignores height.
        // For example (2600, 100, -400) lies horizontally in the luchthaven rectangle but gets
        // null here, because y is below 118.
        if (inZone5(x, y, z)) {
            // A linear scan in list order, with at most ten rectangle tests per call. Trace for
            // (2600, 220, -400): the first four districts fail on x. z5_kathedraal passes x 2572
            // to 2708 but fails z -572 to -468. z5_luchthaven (x 2578 to 2682, z -467 to -345)
            // then matches and is returned. z5_moeder_wolkwal covers the whole zone box with the
            // same edge rule, so every point that reaches this loop finds a match by the last
            // entry at the latest.
            for (Wijk w : WIJKEN)
                if (w.bevat(x, z)) return w;
        }
        // Given that fallback, null here means only that the point failed inZone5. A non-null
        // result can still be one of the broad entries, z5_hoogvads or z5_moeder_wolkwal, rather
        // than a specific quarter, and callers that need a specific district must check the id.
        return null;
    }
}
