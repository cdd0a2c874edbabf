/*
 * Holds fixed world data for one zone: its block bounds, a list of named areas, a map of named
 * positions, house door and inside points, lookout and campfire lists, and resident and mount
 * records unpacked from compact strings when the class loads. Callers find the area at a point
 * with gebied, which checks inZone6 first and then scans GEBIEDEN in order, so the list order
 * decides overlaps. plek gives a position by id, or null. All state is static and set during class
 * initialisation, and every list and map exposed here is unmodifiable, so nothing changes after
 * loading.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wereld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Static-only holder: the private constructor blocks instances and every member is reached through
 * the class.
 */
public final class Z6WereldPlekken {
    /**
     * The block bounds below follow from these index bounds scaled by 64: MIN_X is 51 * 64 = 3264
     * and MAX_X is (66 + 1) * 64 - 1 = 4287, and on z MIN_Z is -18 * 64 = -1152 and MAX_Z is (-7 +
     * 1) * 64 - 1 = -385, so both index ranges are inclusive.
     */
    public static final int TEGEL_X0 = 51;
    public static final int TEGEL_X1 = 66;
    public static final int TEGEL_Z0 = -18;
    public static final int TEGEL_Z1 = -7;
    /**
     * Inclusive block bounds used by inZone6; they match the box of the last GEBIEDEN entry
     * exactly, so edits here should be mirrored there to keep gebied's fallback consistent.
     */
    public static final int MIN_X = 3264;
    public static final int MAX_X = 4287;
    public static final int MIN_Z = -1152;
    public static final int MAX_Z = -385;
    /**
     * Every GEBIEDEN entry keeps its own minLevel and maxLevel inside this 60 to 70 range.
     */
    public static final int MIN_LEVEL = 60;
    public static final int MAX_LEVEL = 70;

    /**
     * An axis-aligned box on x and z with inclusive corners (x1, z1) to (x2, z2), plus a biome id,
     * a level range and the stad flag, which is true only for the first two entries in GEBIEDEN.
     */
    public record Gebied(String id, int x1, int z1, int x2, int z2, String biome, int minLevel, int maxLevel, boolean stad) {
        /**
         * Corners are inclusive block coordinates, so adding 1 to the upper corner covers the
         * whole last block for fractional positions: with x2 = 3500, x = 3500.9 is inside and x =
         * 3501.0 is not. The y coordinate is ignored.
         */
        public boolean bevat(double x, double z) {
            return x >= x1 && x < x2 + 1 && z >= z1 && z < z2 + 1;
        }
        /**
         * Builds a key by appending the id to a fixed prefix, so "z6_toren" gives
         * "vadsrijk.kern.gebied.z6_toren"; renaming an id changes the key it yields.
         */
        public String naamKey() {
            return "vadsrijk.kern.gebied." + id;
        }
    }

    /**
     * Scanned front to back by gebied and the first box containing the point wins, so order sets
     * priority where boxes overlap. z6_toren lies wholly inside z6_moederoase and must stay ahead
     * of it; z6_rozenkloof overlaps z6_roze_duinen and must stay ahead of it. The last entry spans
     * the exact inZone6 bounds and acts as the catch-all, so it has to remain last.
     */
    public static final List<Gebied> GEBIEDEN = List.of(
            new Gebied("z6_rozenkloof", 3236, -800, 3500, -652, "zijdeland_rozenkloof", 60, 60, true),
            new Gebied("z6_saffraanpoort", 3634, -950, 3890, -742, "zijdeland_saffraanpoort", 62, 62, true),
            new Gebied("z6_toren", 4100, -730, 4180, -646, "zijdeland_toren", 70, 70, false),
            new Gebied("z6_moederoase", 4000, -900, 4180, -600, "zijdeland_moederoase", 68, 70, false),
            new Gebied("z6_ruinedal", 3850, -1060, 4180, -900, "zijdeland_ruinedal", 66, 68, false),
            new Gebied("z6_zoutvlakte", 3833, -740, 4060, -460, "zijdeland_zoutvlakte", 64, 66, false),
            new Gebied("z6_palmenkloven", 3236, -1060, 3850, -800, "zijdeland_palmenkloven", 62, 64, false),
            new Gebied("z6_roze_duinen", 3236, -800, 3833, -460, "zijdeland_roze_duinen", 60, 62, false),
            new Gebied("z6_zijdeland", 3264, -1152, 4287, -385, "zijdeland", 60, 70, false));

    /**
     * Named positions looked up by plek. Map.ofEntries throws IllegalArgumentException on a
     * repeated key, so adding an id that already exists makes class initialisation fail. Several
     * different ids map to the same position, such as bazaar_dak and dak_1. The map is immutable
     * and its iteration order is unspecified.
     */
    public static final Map<String, BlockPos> ALLE = Map.ofEntries(
            Map.entry("bazaar_atelier", new BlockPos(3733, 71, -821)),
            Map.entry("bazaar_atelier_leermeester", new BlockPos(3735, 71, -821)),
            Map.entry("bazaar_dak", new BlockPos(3822, 86, -802)),
            Map.entry("bazaar_juwelier", new BlockPos(3793, 71, -821)),
            Map.entry("bazaar_knoopje", new BlockPos(3743, 71, -804)),
            Map.entry("bazaar_koopman_1", new BlockPos(3723, 71, -821)),
            Map.entry("bazaar_koopman_2", new BlockPos(3783, 71, -804)),
            Map.entry("bazaar_koopman_3", new BlockPos(3803, 71, -821)),
            Map.entry("bazaar_kruiden", new BlockPos(3753, 71, -821)),
            Map.entry("bazaar_kruising", new BlockPos(3759, 71, -810)),
            Map.entry("bazaar_naaiatelier", new BlockPos(3733, 71, -821)),
            Map.entry("bazaar_oost", new BlockPos(3824, 71, -818)),
            Map.entry("bazaar_potten", new BlockPos(3773, 71, -804)),
            Map.entry("bazaar_smidse", new BlockPos(3713, 71, -804)),
            Map.entry("bazaar_smidse_leermeester", new BlockPos(3715, 71, -804)),
            Map.entry("bazaar_west", new BlockPos(3702, 71, -808)),
            Map.entry("bobbeltje_duin", new BlockPos(3684, 75, -662)),
            Map.entry("dak_1", new BlockPos(3822, 86, -802)),
            Map.entry("dak_2", new BlockPos(3855, 87, -808)),
            Map.entry("duinbaken", new BlockPos(3655, 72, -552)),
            Map.entry("duinbaken_puzzel", new BlockPos(3673, 84, -560)),
            Map.entry("duinbaken_ster", new BlockPos(3655, 105, -560)),
            Map.entry("duinbaken_voet", new BlockPos(3655, 72, -546)),
            Map.entry("duinen", new BlockPos(3660, 70, -640)),
            Map.entry("duinen_bobbeltje", new BlockPos(3684, 75, -662)),
            Map.entry("duinen_kam", new BlockPos(3622, 75, -690)),
            Map.entry("duinen_karavaanweg", new BlockPos(3726, 70, -625)),
            Map.entry("duinen_rustplek", new BlockPos(3598, 83, -742)),
            Map.entry("duinen_tent", new BlockPos(3640, 78, -619)),
            Map.entry("duinguh_rimpel", new BlockPos(3646, 71, -540)),
            Map.entry("duinput", new BlockPos(3611, 71, -668)),
            Map.entry("examen_1", new BlockPos(3848, 102, -904)),
            Map.entry("examen_2", new BlockPos(3766, 71, -841)),
            Map.entry("examen_3", new BlockPos(3795, 99, -890)),
            Map.entry("geheim_knuffel_1", new BlockPos(3431, 103, -676)),
            Map.entry("geheim_knuffel_2", new BlockPos(3611, 77, -662)),
            Map.entry("geheim_knuffel_3", new BlockPos(3480, 66, -986)),
            Map.entry("geheim_knuffel_4", new BlockPos(3778, 71, -879)),
            Map.entry("geheim_knuffel_5", new BlockPos(3950, 69, -540)),
            Map.entry("geheim_knuffel_6", new BlockPos(3823, 71, -912)),
            Map.entry("geheim_knuffel_7", new BlockPos(3739, 74, -895)),
            Map.entry("geheim_knuffel_8", new BlockPos(4090, 60, -800)),
            Map.entry("geheim_schat_1", new BlockPos(3475, 74, -716)),
            Map.entry("geheim_schat_2", new BlockPos(3797, 99, -890)),
            Map.entry("geheim_schat_3", new BlockPos(4012, 69, -928)),
            Map.entry("haven_6_5_bel", new BlockPos(3398, 142, -772)),
            Map.entry("haven_6_5_kapitein", new BlockPos(3397, 142, -742)),
            Map.entry("haven_6_5_landing", new BlockPos(3398, 142, -758)),
            Map.entry("haven_6_5_luchtschip", new BlockPos(3398, 142, -730)),
            Map.entry("haven_6_5_mast", new BlockPos(3401, 149, -741)),
            Map.entry("haven_6_5_vertrekbord", new BlockPos(3404, 142, -779)),
            Map.entry("haven_z6_z5_vertrek", new BlockPos(3398, 142, -740)),
            Map.entry("kampvuur_duinbaken", new BlockPos(3642, 69, -550)),
            Map.entry("kampvuur_duinen", new BlockPos(3616, 74, -665)),
            Map.entry("kampvuur_duinput", new BlockPos(3616, 74, -665)),
            Map.entry("kampvuur_karavaankamp", new BlockPos(3903, 69, -583)),
            Map.entry("kampvuur_moederoase", new BlockPos(4057, 66, -830)),
            Map.entry("kampvuur_oasebaken", new BlockPos(4051, 67, -835)),
            Map.entry("kampvuur_palmbaken", new BlockPos(3465, 106, -896)),
            Map.entry("kampvuur_palmenkloven", new BlockPos(3497, 64, -964)),
            Map.entry("kampvuur_rozenkloof", new BlockPos(3390, 69, -710)),
            Map.entry("kampvuur_rozenkloof_luchthaven", new BlockPos(3403, 116, -776)),
            Map.entry("kampvuur_rozenkloof_plein", new BlockPos(3390, 69, -710)),
            Map.entry("kampvuur_ruinebaken", new BlockPos(4032, 70, -990)),
            Map.entry("kampvuur_ruinedal", new BlockPos(3952, 71, -944)),
            Map.entry("kampvuur_saffraanpoort", new BlockPos(3789, 71, -879)),
            Map.entry("kampvuur_saffraanpoort_karavanserai", new BlockPos(3675, 71, -803)),
            Map.entry("kampvuur_saffraanpoort_paleis", new BlockPos(3789, 71, -879)),
            Map.entry("kampvuur_zoutbaken", new BlockPos(3917, 69, -602)),
            Map.entry("kampvuur_zoutvlakte", new BlockPos(3903, 69, -583)),
            Map.entry("kanaalwijk", new BlockPos(3729, 71, -765)),
            Map.entry("kanaalwijk_brug", new BlockPos(3708, 71, -769)),
            Map.entry("kanaalwijk_eend_1", new BlockPos(3700, 71, -765)),
            Map.entry("kanaalwijk_eend_10", new BlockPos(3758, 71, -765)),
            Map.entry("kanaalwijk_eend_2", new BlockPos(3704, 71, -765)),
            Map.entry("kanaalwijk_eend_3", new BlockPos(3717, 71, -765)),
            Map.entry("kanaalwijk_eend_4", new BlockPos(3722, 71, -765)),
            Map.entry("kanaalwijk_eend_5", new BlockPos(3726, 71, -765)),
            Map.entry("kanaalwijk_eend_6", new BlockPos(3731, 71, -765)),
            Map.entry("kanaalwijk_eend_7", new BlockPos(3744, 71, -765)),
            Map.entry("kanaalwijk_eend_8", new BlockPos(3748, 71, -765)),
            Map.entry("kanaalwijk_eend_9", new BlockPos(3753, 71, -765)),
            Map.entry("kanaalwijk_pluk", new BlockPos(3731, 71, -765)),
            Map.entry("karavaan_weg_1", new BlockPos(3566, 118, -794)),
            Map.entry("karavaan_weg_2", new BlockPos(3596, 93, -806)),
            Map.entry("karavaan_weg_3", new BlockPos(3622, 70, -826)),
            Map.entry("karavaan_weg_4", new BlockPos(3640, 71, -846)),
            Map.entry("karavaan_weg_5", new BlockPos(3700, 71, -530)),
            Map.entry("karavaan_weg_6", new BlockPos(3716, 70, -580)),
            Map.entry("karavaan_weg_7", new BlockPos(3738, 69, -672)),
            Map.entry("karavaan_weg_8", new BlockPos(3758, 71, -746)),
            Map.entry("karavaankamp", new BlockPos(3905, 69, -581)),
            Map.entry("karavanserai", new BlockPos(3668, 71, -795)),
            Map.entry("karavanserai_gildebord", new BlockPos(3669, 71, -803)),
            Map.entry("karavanserai_hof", new BlockPos(3684, 71, -794)),
            Map.entry("karavanserai_keuken", new BlockPos(3679, 71, -808)),
            Map.entry("karavanserai_stal", new BlockPos(3681, 71, -787)),
            Map.entry("kerker_hal", new BlockPos(3985, 70, -959)),
            Map.entry("kerker_ingang", new BlockPos(3985, 70, -950)),
            Map.entry("kerker_poort", new BlockPos(3985, 64, -974)),
            Map.entry("koerier_spetter", new BlockPos(3532, 64, -958)),
            Map.entry("kwastje_1", new BlockPos(3768, 71, -818)),
            Map.entry("kwastje_2", new BlockPos(3728, 86, -823)),
            Map.entry("kwastje_3", new BlockPos(3718, 71, -765)),
            Map.entry("kwastje_4", new BlockPos(3750, 71, -880)),
            Map.entry("kwastje_5", new BlockPos(3687, 77, -806)),
            Map.entry("luchthaven_rozenkloof", new BlockPos(3398, 142, -740)),
            Map.entry("mager_mientje", new BlockPos(4149, 66, -761)),
            Map.entry("moeder_bron", new BlockPos(4069, 66, -809)),
            Map.entry("moederoase", new BlockPos(4050, 66, -781)),
            Map.entry("moederpalm", new BlockPos(4079, 66, -813)),
            Map.entry("moerbei_1", new BlockPos(3433, 67, -957)),
            Map.entry("moerbei_2", new BlockPos(3462, 67, -998)),
            Map.entry("moerbei_3", new BlockPos(3523, 68, -947)),
            Map.entry("noria_1", new BlockPos(3703, 71, -880)),
            Map.entry("noria_2", new BlockPos(3745, 71, -833)),
            Map.entry("noria_3", new BlockPos(3839, 71, -865)),
            Map.entry("noria_brug", new BlockPos(3739, 71, -835)),
            Map.entry("oase_tent_1", new BlockPos(4144, 66, -762)),
            Map.entry("oase_tent_2", new BlockPos(4148, 66, -762)),
            Map.entry("oase_tent_3", new BlockPos(4152, 66, -762)),
            Map.entry("oase_tenten", new BlockPos(4149, 66, -761)),
            Map.entry("oasebaken", new BlockPos(4062, 70, -834)),
            Map.entry("oasebaken_puzzel", new BlockPos(4080, 68, -842)),
            Map.entry("oasebaken_ster", new BlockPos(4062, 103, -842)),
            Map.entry("oasebaken_voet", new BlockPos(4062, 67, -828)),
            Map.entry("oostroute", new BlockPos(4170, 68, -730)),
            Map.entry("oostroute_luchtspiegeling", new BlockPos(4020, 69, -662)),
            Map.entry("paleis_audientie", new BlockPos(3777, 74, -902)),
            Map.entry("paleis_dak", new BlockPos(3749, 96, -912)),
            Map.entry("paleis_glans", new BlockPos(3747, 74, -909)),
            Map.entry("paleis_grootvizier", new BlockPos(3778, 74, -909)),
            Map.entry("paleis_iwan", new BlockPos(3765, 73, -888)),
            Map.entry("paleis_minaret", new BlockPos(3795, 99, -890)),
            Map.entry("paleis_poort", new BlockPos(3762, 73, -891)),
            Map.entry("paleis_spiegelzaal", new BlockPos(3752, 74, -901)),
            Map.entry("paleis_troon", new BlockPos(3782, 76, -905)),
            Map.entry("paleis_tuin", new BlockPos(3768, 71, -868)),
            Map.entry("palmbaken", new BlockPos(3478, 108, -898)),
            Map.entry("palmbaken_puzzel", new BlockPos(3496, 106, -906)),
            Map.entry("palmbaken_spiegel_1", new BlockPos(3470, 106, -895)),
            Map.entry("palmbaken_spiegel_2", new BlockPos(3488, 106, -895)),
            Map.entry("palmbaken_spiegel_3", new BlockPos(3478, 107, -917)),
            Map.entry("palmbaken_ster", new BlockPos(3478, 141, -906)),
            Map.entry("palmbaken_voet", new BlockPos(3478, 106, -892)),
            Map.entry("palmenkloven", new BlockPos(3460, 67, -960)),
            Map.entry("palmenkloven_moerbei", new BlockPos(3433, 67, -957)),
            Map.entry("palmenkloven_monding", new BlockPos(3290, 67, -984)),
            Map.entry("palmenkloven_palmenbos", new BlockPos(3443, 67, -965)),
            Map.entry("palmenkloven_waterval_onder", new BlockPos(3538, 64, -957)),
            Map.entry("palmguh_dadelpit", new BlockPos(3486, 106, -896)),
            Map.entry("professor_stof", new BlockPos(3970, 70, -942)),
            Map.entry("raid_toren_binnen", new BlockPos(4140, 16, -688)),
            Map.entry("raid_toren_buiten", new BlockPos(4119, 85, -688)),
            Map.entry("raid_toren_poort", new BlockPos(4123, 85, -688)),
            Map.entry("rozenkloof_aankomst", new BlockPos(3394, 142, -779)),
            Map.entry("rozenkloof_bank", new BlockPos(3414, 70, -684)),
            Map.entry("rozenkloof_bobbel", new BlockPos(3414, 69, -717)),
            Map.entry("rozenkloof_brug_1", new BlockPos(3365, 100, -719)),
            Map.entry("rozenkloof_brug_2", new BlockPos(3426, 103, -709)),
            Map.entry("rozenkloof_dadels", new BlockPos(3412, 69, -720)),
            Map.entry("rozenkloof_fontein", new BlockPos(3406, 69, -707)),
            Map.entry("rozenkloof_havenmeester", new BlockPos(3391, 142, -784)),
            Map.entry("rozenkloof_herberg", new BlockPos(3366, 68, -697)),
            Map.entry("rozenkloof_herberg_balie", new BlockPos(3364, 68, -693)),
            Map.entry("rozenkloof_karavaan", new BlockPos(3412, 69, -718)),
            Map.entry("rozenkloof_kloofmoeder", new BlockPos(3513, 76, -697)),
            Map.entry("rozenkloof_luchthaven", new BlockPos(3398, 142, -740)),
            Map.entry("rozenkloof_oma_dadel", new BlockPos(3412, 69, -718)),
            Map.entry("rozenkloof_plein", new BlockPos(3392, 69, -714)),
            Map.entry("rozenkloof_post", new BlockPos(3414, 70, -737)),
            Map.entry("rozenkloof_post_1", new BlockPos(3350, 67, -705)),
            Map.entry("rozenkloof_post_2", new BlockPos(3366, 84, -743)),
            Map.entry("rozenkloof_post_3", new BlockPos(3379, 84, -692)),
            Map.entry("rozenkloof_post_4", new BlockPos(3333, 98, -757)),
            Map.entry("rozenkloof_post_5", new BlockPos(3426, 103, -740)),
            Map.entry("rozenkloof_post_6", new BlockPos(3366, 116, -752)),
            Map.entry("rozenkloof_postguh", new BlockPos(3414, 70, -737)),
            Map.entry("rozenkloof_recruitbord", new BlockPos(3426, 71, -729)),
            Map.entry("rozenkloof_richel_1", new BlockPos(3383, 84, -737)),
            Map.entry("rozenkloof_richel_2", new BlockPos(3383, 100, -744)),
            Map.entry("rozenkloof_richel_3", new BlockPos(3384, 115, -752)),
            Map.entry("rozenkloof_schatkamer", new BlockPos(3474, 74, -699)),
            Map.entry("rozenkloof_schatkamer_hal", new BlockPos(3494, 76, -697)),
            Map.entry("rozenkloof_siq_boven", new BlockPos(3566, 118, -794)),
            Map.entry("rozenkloof_siq_onder", new BlockPos(3448, 72, -713)),
            Map.entry("rozenkloof_siq_top", new BlockPos(3566, 118, -794)),
            Map.entry("rozenkloof_stal", new BlockPos(3442, 72, -728)),
            Map.entry("rozenkloof_stalmeester", new BlockPos(3439, 72, -724)),
            Map.entry("rozenkloof_tapijten", new BlockPos(3376, 68, -702)),
            Map.entry("rozenkloof_tapijtwinkel", new BlockPos(3379, 68, -700)),
            Map.entry("rozenkloof_tuin_1", new BlockPos(3361, 84, -740)),
            Map.entry("rozenkloof_tuin_2", new BlockPos(3414, 102, -739)),
            Map.entry("rozenkloof_tuin_2_terras", new BlockPos(3350, 117, -759)),
            Map.entry("rozenkloof_tuin_3", new BlockPos(3414, 112, -674)),
            Map.entry("rozenkloof_tuin_richel1", new BlockPos(3361, 84, -740)),
            Map.entry("rozenkloof_tuinguh", new BlockPos(3382, 69, -712)),
            Map.entry("rozenkloof_zeemond", new BlockPos(3272, 65, -745)),
            Map.entry("ruinebaken", new BlockPos(4045, 72, -992)),
            Map.entry("ruinebaken_puzzel", new BlockPos(4063, 69, -1000)),
            Map.entry("ruinebaken_ster", new BlockPos(4045, 105, -1000)),
            Map.entry("ruinebaken_voet", new BlockPos(4045, 70, -986)),
            Map.entry("ruinedal", new BlockPos(3985, 64, -975)),
            Map.entry("ruinedal_kamp", new BlockPos(3960, 71, -940)),
            Map.entry("ruinedal_tafelmesa", new BlockPos(4010, 69, -926)),
            Map.entry("saffraanbrug", new BlockPos(3764, 71, -851)),
            Map.entry("saffraanbrug_paviljoen", new BlockPos(3766, 71, -841)),
            Map.entry("saffraanpoort_bank", new BlockPos(3798, 71, -787)),
            Map.entry("saffraanpoort_bazaar", new BlockPos(3759, 71, -810)),
            Map.entry("saffraanpoort_herberg", new BlockPos(3724, 71, -778)),
            Map.entry("saffraanpoort_herberg_balie", new BlockPos(3728, 71, -778)),
            Map.entry("saffraanpoort_karavanserai", new BlockPos(3668, 71, -795)),
            Map.entry("saffraanpoort_knars", new BlockPos(3697, 71, -884)),
            Map.entry("saffraanpoort_oostpoort", new BlockPos(3881, 71, -884)),
            Map.entry("saffraanpoort_paleis", new BlockPos(3762, 73, -891)),
            Map.entry("saffraanpoort_paleisplein", new BlockPos(3756, 71, -863)),
            Map.entry("saffraanpoort_paradijstuin", new BlockPos(3768, 71, -868)),
            Map.entry("saffraanpoort_plein", new BlockPos(3756, 71, -863)),
            Map.entry("saffraanpoort_poort_oost", new BlockPos(3881, 71, -884)),
            Map.entry("saffraanpoort_poort_west", new BlockPos(3644, 71, -806)),
            Map.entry("saffraanpoort_recruitbord", new BlockPos(3654, 71, -821)),
            Map.entry("saffraanpoort_saffraanbrug", new BlockPos(3764, 71, -851)),
            Map.entry("saffraanpoort_spiegelzaal", new BlockPos(3752, 74, -901)),
            Map.entry("saffraanpoort_sterrenwacht", new BlockPos(3846, 71, -901)),
            Map.entry("saffraanpoort_sterrenwacht_kijker", new BlockPos(3848, 102, -904)),
            Map.entry("saffraanpoort_westpoort", new BlockPos(3644, 71, -806)),
            Map.entry("saffraanpoort_zuidpoort", new BlockPos(3762, 71, -742)),
            Map.entry("schatkamer_koepeltje", new BlockPos(3481, 98, -695)),
            Map.entry("spiegelzaal_troon", new BlockPos(3782, 76, -905)),
            Map.entry("sterrenwacht", new BlockPos(3846, 71, -901)),
            Map.entry("sterrenwacht_brouwerij", new BlockPos(3831, 71, -907)),
            Map.entry("sterrenwacht_top", new BlockPos(3848, 102, -904)),
            Map.entry("sterrenwacht_twinkel", new BlockPos(3846, 71, -906)),
            Map.entry("tablet_1", new BlockPos(3880, 69, -929)),
            Map.entry("tablet_2", new BlockPos(3920, 71, -954)),
            Map.entry("tablet_3", new BlockPos(3960, 70, -984)),
            Map.entry("tablet_4", new BlockPos(4010, 70, -974)),
            Map.entry("tablet_5", new BlockPos(4070, 69, -999)),
            Map.entry("tablet_6", new BlockPos(4110, 69, -1029)),
            Map.entry("toren_poort", new BlockPos(4119, 85, -688)),
            Map.entry("toren_raid_ingang", new BlockPos(4123, 85, -688)),
            Map.entry("toren_top", new BlockPos(4140, 240, -688)),
            Map.entry("toren_voet", new BlockPos(4112, 79, -688)),
            Map.entry("uitkijk_duinkam", new BlockPos(3596, 74, -540)),
            Map.entry("uitkijk_mesa", new BlockPos(3920, 71, -1010)),
            Map.entry("uitkijk_oase", new BlockPos(4040, 67, -720)),
            Map.entry("uitkijk_palmwaterval", new BlockPos(3566, 66, -926)),
            Map.entry("uitkijk_zeemond", new BlockPos(3314, 118, -762)),
            Map.entry("uitkijk_zoutrots", new BlockPos(4030, 69, -640)),
            Map.entry("verzonken_sterrenwacht", new BlockPos(3985, 70, -950)),
            Map.entry("waterval_1", new BlockPos(3408, 68, -972)),
            Map.entry("waterval_2", new BlockPos(3470, 64, -967)),
            Map.entry("waterval_3", new BlockPos(3520, 64, -955)),
            Map.entry("waterval_4", new BlockPos(3578, 64, -929)),
            Map.entry("waterval_5", new BlockPos(3627, 67, -897)),
            Map.entry("watervallen_top", new BlockPos(3528, 94, -920)),
            Map.entry("watervallen_voet", new BlockPos(3538, 64, -957)),
            Map.entry("wormelien", new BlockPos(3700, 71, -600)),
            Map.entry("wormelien_arena", new BlockPos(3700, 71, -600)),
            Map.entry("z6_burger_1", new BlockPos(3396, 69, -708)),
            Map.entry("z6_burger_2", new BlockPos(3371, 84, -744)),
            Map.entry("z6_burger_3", new BlockPos(3746, 71, -818)),
            Map.entry("z6_burger_4", new BlockPos(3780, 69, -858)),
            Map.entry("z6_burger_5", new BlockPos(3768, 74, -908)),
            Map.entry("z6_burger_6", new BlockPos(3658, 71, -834)),
            Map.entry("z6_wacht_1", new BlockPos(3404, 70, -710)),
            Map.entry("z6_wacht_2", new BlockPos(3400, 142, -778)),
            Map.entry("z6_wacht_3", new BlockPos(3641, 71, -840)),
            Map.entry("z6_wacht_4", new BlockPos(3768, 71, -842)),
            Map.entry("z6_wacht_5", new BlockPos(3924, 69, -646)),
            Map.entry("z6_wacht_6", new BlockPos(4051, 66, -767)),
            Map.entry("z6w_leider_brie", new BlockPos(4123, 66, -804)),
            Map.entry("z6w_leider_korstje", new BlockPos(3960, 69, -560)),
            Map.entry("z6w_leider_oorschelp", new BlockPos(3620, 79, -560)),
            Map.entry("z6w_leider_oudstewachter", new BlockPos(4034, 70, -1000)),
            Map.entry("z6w_leider_pitje", new BlockPos(3519, 64, -961)),
            Map.entry("z6w_mobs_duinen_1", new BlockPos(3640, 73, -700)),
            Map.entry("z6w_mobs_duinen_2", new BlockPos(3690, 74, -520)),
            Map.entry("z6w_mobs_duinen_3", new BlockPos(3760, 72, -560)),
            Map.entry("z6w_mobs_duinen_4", new BlockPos(3600, 80, -600)),
            Map.entry("z6w_mobs_moederoase_1", new BlockPos(4040, 67, -760)),
            Map.entry("z6w_mobs_moederoase_2", new BlockPos(4110, 66, -820)),
            Map.entry("z6w_mobs_moederoase_3", new BlockPos(4060, 67, -720)),
            Map.entry("z6w_mobs_palmenkloven_1", new BlockPos(3470, 67, -988)),
            Map.entry("z6w_mobs_palmenkloven_2", new BlockPos(3557, 64, -951)),
            Map.entry("z6w_mobs_palmenkloven_3", new BlockPos(3424, 67, -998)),
            Map.entry("z6w_mobs_ruinedal_1", new BlockPos(3920, 71, -960)),
            Map.entry("z6w_mobs_ruinedal_2", new BlockPos(4020, 70, -1010)),
            Map.entry("z6w_mobs_ruinedal_3", new BlockPos(4090, 69, -1020)),
            Map.entry("z6w_mobs_zoutvlakte_1", new BlockPos(3880, 69, -640)),
            Map.entry("z6w_mobs_zoutvlakte_2", new BlockPos(3990, 69, -610)),
            Map.entry("z6w_mobs_zoutvlakte_3", new BlockPos(3940, 69, -520)),
            Map.entry("z6w_sterrenwacht_ingang", new BlockPos(3985, 70, -950)),
            Map.entry("z6w_test", new BlockPos(3762, 71, -846)),
            Map.entry("z6w_veilig_karavaankamp", new BlockPos(3905, 69, -581)),
            Map.entry("z6w_veilig_rozenkloof", new BlockPos(3400, 70, -714)),
            Map.entry("z6w_veilig_saffraanpoort", new BlockPos(3762, 71, -846)),
            Map.entry("z6w_veilig_toren", new BlockPos(4100, 68, -690)),
            Map.entry("z6w_wormelien", new BlockPos(3640, 81, -610)),
            Map.entry("z6w_wormelien_bord", new BlockPos(3637, 71, -580)),
            Map.entry("z6w_wormelien_deur", new BlockPos(3640, 71, -582)),
            Map.entry("z6w_zout_nacht", new BlockPos(3860, 69, -620)),
            Map.entry("z6w_zoutgrot_elite", new BlockPos(3917, 50, -542)),
            Map.entry("z6w_zoutkolos", new BlockPos(3995, 69, -560)),
            Map.entry("z6w_zoutkolos_bord", new BlockPos(3992, 69, -588)),
            Map.entry("z6w_zoutkolos_deur", new BlockPos(3995, 69, -586)),
            Map.entry("zoutbaken", new BlockPos(3930, 71, -604)),
            Map.entry("zoutbaken_puzzel", new BlockPos(3948, 69, -612)),
            Map.entry("zoutbaken_ster", new BlockPos(3930, 104, -612)),
            Map.entry("zoutbaken_voet", new BlockPos(3930, 69, -598)),
            Map.entry("zoutgrot", new BlockPos(3874, 50, -534)),
            Map.entry("zoutgrot_elite", new BlockPos(3917, 50, -542)),
            Map.entry("zoutgrot_ingang", new BlockPos(3874, 69, -499)),
            Map.entry("zoutgrot_ingang_buiten", new BlockPos(3874, 69, -499)),
            Map.entry("zoutgrot_kristal_1", new BlockPos(3844, 50, -544)),
            Map.entry("zoutgrot_kristal_2", new BlockPos(3846, 50, -544)),
            Map.entry("zoutgrot_kristal_3", new BlockPos(3848, 50, -544)),
            Map.entry("zoutgrot_kristal_4", new BlockPos(3850, 50, -544)),
            Map.entry("zoutgrot_kristal_5", new BlockPos(3852, 50, -544)),
            Map.entry("zoutgrot_kristallen", new BlockPos(3848, 50, -541)),
            Map.entry("zoutgrot_kristalwand", new BlockPos(3848, 51, -537)),
            Map.entry("zoutgrot_meer", new BlockPos(3881, 50, -541)),
            Map.entry("zoutgrot_mijn", new BlockPos(3860, 50, -536)),
            Map.entry("zoutgrot_puzzel", new BlockPos(3848, 50, -541)),
            Map.entry("zoutgrot_schat", new BlockPos(3848, 50, -528)),
            Map.entry("zoutgrot_vis", new BlockPos(3878, 50, -542)),
            Map.entry("zoutkolos_arena", new BlockPos(3995, 69, -560)),
            Map.entry("zoutvlakte", new BlockPos(3945, 69, -598)),
            Map.entry("zoutvlakte_kamp", new BlockPos(3905, 69, -581)),
            Map.entry("zoutvlakte_mikakamp", new BlockPos(3972, 69, -588)),
            Map.entry("zoutvlakte_ziedershuisje", new BlockPos(3876, 69, -542)),
            Map.entry("zoutvlakte_ziedershuisje_huis", new BlockPos(3874, 69, -548)),
            Map.entry("zoutzieder_korrel", new BlockPos(3876, 69, -542)),
            Map.entry("zoutziedershuisje", new BlockPos(3874, 69, -548)));

    /**
     * A plain lookup in ALLE: it returns null for an id with no entry, and because Map.ofEntries
     * builds a map that rejects null keys, passing null throws NullPointerException rather than
     * returning null.
     */
    @Nullable
    public static BlockPos plek(String id) {
        return ALLE.get(id);
    }

    /**
     * A house entry with an id, a role string and two positions, deur and binnen, kept as separate
     * points for each house.
     */
    public record Huis(String id, String rol, BlockPos deur, BlockPos binnen) {
    }

    /**
     * Independent of ALLE: some ids appear in both, such as rozenkloof_herberg, and can hold
     * different positions there, so plek never consults this list and changes here do not affect
     * plek results.
     */
    public static final List<Huis> HUIZEN = List.of(
            new Huis("rozenkloof_schrijn_1", "schrijn", new BlockPos(3333, 82, -754), new BlockPos(3333, 82, -761)),
            new Huis("rozenkloof_woning_1", "woning", new BlockPos(3333, 98, -760), new BlockPos(3333, 98, -763)),
            new Huis("rozenkloof_woning_2", "woning", new BlockPos(3350, 67, -702), new BlockPos(3350, 67, -699)),
            new Huis("rozenkloof_woning_3", "woning", new BlockPos(3366, 84, -746), new BlockPos(3366, 84, -749)),
            new Huis("rozenkloof_woning_4", "woning", new BlockPos(3366, 100, -753), new BlockPos(3366, 100, -756)),
            new Huis("rozenkloof_herberg", "herberg", new BlockPos(3366, 68, -699), new BlockPos(3366, 68, -696)),
            new Huis("rozenkloof_winkel_specerijen", "winkel_specerijen", new BlockPos(3366, 84, -693), new BlockPos(3366, 84, -691)),
            new Huis("rozenkloof_winkel_tapijten", "winkel_tapijten", new BlockPos(3379, 68, -697), new BlockPos(3379, 68, -695)),
            new Huis("rozenkloof_woning_5", "woning", new BlockPos(3379, 84, -689), new BlockPos(3379, 84, -686)),
            new Huis("rozenkloof_woning_6", "woning", new BlockPos(3397, 69, -733), new BlockPos(3397, 69, -736)),
            new Huis("rozenkloof_schrijn_2", "schrijn", new BlockPos(3397, 85, -685), new BlockPos(3397, 85, -678)),
            new Huis("rozenkloof_postkantoor", "postkantoor", new BlockPos(3414, 70, -732), new BlockPos(3414, 70, -737)),
            new Huis("rozenkloof_winkel_dadels", "winkel_dadels", new BlockPos(3414, 86, -737), new BlockPos(3414, 86, -739)),
            new Huis("rozenkloof_bank", "bank", new BlockPos(3414, 70, -690), new BlockPos(3414, 70, -684)),
            new Huis("rozenkloof_woning_7", "woning", new BlockPos(3426, 87, -736), new BlockPos(3426, 87, -739)),
            new Huis("rozenkloof_woning_8", "woning", new BlockPos(3426, 103, -743), new BlockPos(3426, 103, -746)),
            new Huis("rozenkloof_winkel_lampen", "winkel_lampen", new BlockPos(3426, 71, -690), new BlockPos(3426, 71, -688)),
            new Huis("rozenkloof_woning_9", "woning", new BlockPos(3426, 87, -682), new BlockPos(3426, 87, -679)),
            new Huis("rozenkloof_stal", "stal", new BlockPos(3442, 72, -722), new BlockPos(3442, 72, -728)),
            new Huis("rozenkloof_woning_10", "woning", new BlockPos(3442, 104, -738), new BlockPos(3442, 104, -741)),
            new Huis("rozenkloof_schrijn_3", "schrijn", new BlockPos(3442, 88, -678), new BlockPos(3442, 88, -671)),
            new Huis("rozenkloof_schrijn_4", "schrijn", new BlockPos(3459, 73, -682), new BlockPos(3459, 73, -675)),
            new Huis("rozenkloof_woning_11", "woning", new BlockPos(3472, 90, -675), new BlockPos(3472, 90, -672)),
            new Huis("rozenkloof_schatkamer", "hal", new BlockPos(3487, 76, -699), new BlockPos(3494, 76, -697)),
            new Huis("rozenkloof_paviljoen_post", "woning", new BlockPos(3366, 116, -753), new BlockPos(3366, 116, -756)),
            new Huis("rozenkloof_paviljoen", "woning", new BlockPos(3459, 115, -669), new BlockPos(3459, 115, -666)),
            new Huis("huis_sterrenwacht_brouwerij", "brouwerij", new BlockPos(3830, 71, -903), new BlockPos(3829, 71, -906)),
            new Huis("huis_woning_saffraan_1", "woning", new BlockPos(3698, 71, -909), new BlockPos(3697, 71, -913)),
            new Huis("huis_woning_saffraan_3", "woning", new BlockPos(3717, 71, -774), new BlockPos(3716, 71, -778)),
            new Huis("huis_herberg_saffraan", "herberg", new BlockPos(3726, 71, -774), new BlockPos(3725, 71, -778)),
            new Huis("huis_winkel_dadels", "winkel_dadels", new BlockPos(3745, 71, -763), new BlockPos(3744, 71, -760)),
            new Huis("huis_bank_saffraan", "bank", new BlockPos(3799, 71, -790), new BlockPos(3798, 71, -787)),
            new Huis("huis_winkel_kruiden", "winkel_kruiden", new BlockPos(3798, 71, -763), new BlockPos(3797, 71, -760)),
            new Huis("huis_woning_saffraan_2", "woning", new BlockPos(3825, 71, -925), new BlockPos(3824, 71, -922)),
            new Huis("huis_winkel_zijde", "winkel_zijde", new BlockPos(3834, 71, -882), new BlockPos(3833, 71, -886)),
            new Huis("huis_winkel_lampen", "winkel_lampen", new BlockPos(3826, 71, -790), new BlockPos(3825, 71, -787)),
            new Huis("huis_winkel_potten", "winkel_potten", new BlockPos(3853, 71, -801), new BlockPos(3852, 71, -805)),
            new Huis("zoutziedershuisje", "woning", new BlockPos(3874, 69, -545), new BlockPos(3874, 69, -548)));

    /**
     * Each of these six positions equals an uitkijk_ entry in ALLE, but they are separate values,
     * so moving one lookout in ALLE does not move it here.
     */
    public static final List<BlockPos> UITKIJKEN = List.of(
            new BlockPos(3314, 118, -762),
            new BlockPos(3596, 74, -540),
            new BlockPos(3566, 66, -926),
            new BlockPos(4030, 69, -640),
            new BlockPos(3920, 71, -1010),
            new BlockPos(4040, 67, -720));

    /**
     * Holds ids rather than positions, to be resolved through plek; each of the fourteen ids is a
     * key in ALLE, so plek returns a position for every one. Some other kampvuur_ keys in ALLE are
     * not listed here.
     */
    public static final List<String> KAMPVUREN = List.of(
            "kampvuur_duinbaken",
            "kampvuur_duinput",
            "kampvuur_karavaankamp",
            "kampvuur_moederoase",
            "kampvuur_oasebaken",
            "kampvuur_palmbaken",
            "kampvuur_palmenkloven",
            "kampvuur_rozenkloof_luchthaven",
            "kampvuur_rozenkloof_plein",
            "kampvuur_ruinebaken",
            "kampvuur_ruinedal",
            "kampvuur_saffraanpoort_karavanserai",
            "kampvuur_saffraanpoort_paleis",
            "kampvuur_zoutbaken");

    /**
     * A resident built by the static block: coordinates and yaw come out already scaled, skin is
     * resolved from SKINS, and soort is the raw integer field with no lookup.
     */
    public record Bewoner(double x, double y, double z, float yaw, String skin, int soort) {
    }

    /**
     * A mount built by the static block: soort is resolved through SOORTEN, skin through SKINS,
     * variant is the raw text field, and ruiter is true only when its field is exactly "1".
     */
    public record Rijdier(String soort, double x, double y, double z, float yaw, String variant, boolean ruiter, String skin) {
    }

    /**
     * Indexed by the packed skin field, so valid values are 0 to 8; a larger index throws during
     * class initialisation. Appending keeps existing indices valid, while reordering changes which
     * skin every packed record gets.
     */
    private static final String[] SKINS = {"guh", "guh_bloesemguh", "guh_choco", "guh_golden", "guh_konijntje_roze", "guh_mint", "guh_pluisguh", "guh_snow", "guh_wolk"};
    /**
     * Indexed by the first field of each mount record, so valid values are 0 to 2, and the order
     * decides which soort each index names.
     */
    private static final String[] SOORTEN = {"bultguh", "tapijt", "pluimguh"};

    /**
     * Array elements are joined with no separator before splitting, so any split into several
     * elements must keep the ';' between records intact or two records merge into one.
     */
    private static final String[] BEWONERS_PAK = {
            "6783,138,-1428,109,3,0;6764,138,-1430,84,4,0;6796,138,-1438,26,8,0;6807,138,-1445,169,3,0;6792,138,-1426,34,4,0;6773,138,-1426,129,3,0;6781,138,-1414,140,7,0;6838,138,-1422,107,8,0;6792,138,-1431,15,3,0;6778,138,-1431,5,7,0;6783,138,-1430,115,0,0;6830,138,-1417,22,3,0;6821,138,-1444,118,8,0;6796,138,-1433,177,0,0;6790,138,-1422,28,6,0;6826,138,-1427,64,4,0;6825,138,-1434,86,0,0;6798,138,-1425,77,4,0;6782,138,-1440,91,5,0;6770,138,-1426,56,5,0;6834,138,-1416,139,6,0;6827,138,-1419,151,7,0;6831,138,-1426,120,5,0;6791,141,-1413,145,1,1;6835,143,-1433,130,3,1;6891,149,-1437,45,2,1;6765,139,-1399,45,4,1;7567,152,-1809,45,3,0;7493,148,-1819,0,0,0;7497,148,-1801,90,7,0;7507,148,-1819,0,5,0;7511,148,-1801,90,0,0;7521,148,-1819,0,1,0;7525,148,-1801,90,4,0;7535,148,-1819,0,8,0;7539,148,-1801,90,6,0;7549,148,-1819,0,0,0;7553,148,-1801,90,7,0;7528,142,-1758,19,0,0;7555,142,-1753,172,5,0;7557,142,-1757,114,1,0;7552,142,-1753,119,8,0;7521,142,-1730,104,3,0;7544,142,-1732,47,0,0;7475,142,-1746,49,5,0;7554,142,-1755,140,1,0;7497,142,-1744,73,8,0;7535,142,-1762,159,3,0;7449,175,-1605,45,1,1;7635,175,-1643,170,5,1;7515,142,-1620,90,4,0;7415,142,-1621,0,8,0;7612,142,-1618,45,3,0;7643,142,-1621,60,1,0;7644,142,-1623,45,0,0;7430,142,-1633,0,1,0;7637,142,-1627,120,2,0;7482,142,-1632,90,8,0;7578,142,-1628,60,5,0;7434,142,-1626,90,1,0;7543,142,-1628,135,2,0;7511,142,-1623,120,8,0;7621,142,-1627,0,2,0;7585,142,-1629,135,4,0;7560,142,-1634,45,8,0;7413,142,-1620,45,4,0;7628,142,-1633,60,6,0;7524,142,-1626,45,0,0;7419,142,-1628,135,4,0;7572,142,-1625,135,4,0;7549,142,-1616,60,0,0;7410,142,-1617,0,0,0;7526,142,-1630,90,5,0;7557,142,-1629,90,0,0;7591,142,-1622,60,2,0;7457,142,-1616,120,7,0;7482,142,-1624,45,5,0;7540,142,-1628,0,1,0;7636,142,-1630,135,2,0;7465,142,-1617,0,5,0;7574,142,-1621,0,8,0;7629,142,-1622,135,2,0;7502,142,-1622,0,4,0;7577,142,-1618,45,2,0;7437,142,-1615,120,8,0;7517,142,-1633,60,8,0;7453,142,-1617,45,5,0;7569,142,-1620,0,4,0;7520,142,-1629,0,7,0;7473,142,-1627,60,6,0;7594,142,-1630,60,8,0;7497,142,-1624,120,6,0;7607,142,-1618,45,7,0;7603,142,-1622,135,6,0;7540,142,-1632,135,6,0;7483,142,-1618,120,6,0;7351,147,-1583,75,2,1;7360,142,-1599,39,0,0;7354,142,-1605,174,5,0;7347,142,-1597,170,2,0;7351,142,-1605,91,8,0;7353,142,-1606,52,0,0;7364,142,-1583,85,5,0;7357,142,-1598,148,2,0;7352,142,-1589,116,8,0;7492,143,-1396,8,4,1;7488,143,-1385,8,2,1;7485,143,-1374,8,3,1;7481,143,-1363,8,8,1;7479,141,-1353,8,4,1;7475,143,-1339,7,0,1;7471,143,-1327,7,8,1;7470,141,-1316,7,5,1;7760,143,-1394,144,6,1;7771,143,-1390,144,0,1;7780,141,-1386,144,3,1;7792,143,-1382,144,0,1;7803,143,-1376,153,4,1;7814,141,-1370,153,0,1;7821,143,-1364,153,4,1;7169,215,-1603,125,6,1;7178,205,-1606,127,7,1;7191,191,-1610,127,7,1;7203,181,-1612,133,5,1;7214,169,-1613,135,7,1"
    };

    /**
     * The same rule holds here: elements are joined with no separator, so an element break must
     * not fall inside a record unless the pieces join back into it exactly.
     */
    private static final String[] RIJDIEREN_PAK = {
            "1,6791,138,-1413,145,1,1,1;0,6835,138,-1433,130,kaneel,1,3;2,6761,138,-1437,40,mint,0,0;0,6777,232,-1545,170,saffraan,0,0;1,6819,232,-1563,120,3,0,0;2,6773,232,-1559,70,roze,0,0;0,6877,144,-1461,90,saffraan,0,0;0,6885,144,-1463,75,zandroze,0,0;0,6893,144,-1461,105,wolkwit,0,0;0,6891,144,-1437,45,kaneel,1,2;2,6877,144,-1437,55,honing,0,0;1,6871,144,-1437,90,2,0,0;1,6753,136,-1399,45,0,0,0;1,6765,136,-1399,45,2,1,4;0,6759,136,-1405,135,zandroze,0,0;2,7507,142,-1759,0,roze,1,0;2,7541,142,-1759,0,goud,1,0;0,7471,142,-1737,45,saffraan,0,0;1,7449,172,-1605,45,1,1,1;1,7565,172,-1643,145,2,0,0;1,7635,172,-1643,170,3,1,5;0,7383,142,-1617,55,kaneel,0,0;0,7341,142,-1573,45,saffraan,0,0;0,7375,142,-1573,135,wolkwit,0,0;0,7351,142,-1583,75,zandroze,1,2;0,7367,142,-1585,120,kaneel,0,0;1,7367,142,-1603,90,3,0,0;2,7349,142,-1593,45,honing,0,0;0,7303,142,-1603,45,zandroze,0,0;2,7305,142,-1619,45,mint,0,0;0,7533,142,-1497,90,zandroze,0,0;1,7517,142,-1499,80,0,0,0;0,7749,142,-1759,135,zandroze,0,0;2,7747,142,-1775,45,lavendel,0,0;0,7833,138,-1139,170,kaneel,0,0;1,7841,138,-1137,160,2,0,0;2,7847,138,-1139,5,honing,0,0;0,7249,146,-1339,135,saffraan,0,0;1,7257,144,-1337,125,1,0,0;2,7263,150,-1339,150,mint,0,0;0,7017,120,-1943,0,wolkwit,0,0;1,7025,120,-1941,170,3,0,0;2,7031,120,-1943,15,lavendel,0,0;0,8081,134,-1675,90,zandroze,0,0;1,8089,134,-1673,80,0,0,0;2,8095,134,-1675,105,goud,0,0;0,7889,202,-1855,45,saffraan,0,0;1,7897,202,-1853,35,1,0,0;2,7903,140,-1855,60,roze,0,0;0,7492,138,-1396,8,zandroze,1,4;0,7488,138,-1385,8,saffraan,1,2;0,7485,138,-1374,8,wolkwit,1,3;0,7480,138,-1363,8,kaneel,1,8;1,7479,138,-1353,8,0,1,4;0,7475,138,-1339,7,zandroze,1,0;0,7471,138,-1327,7,saffraan,1,8;1,7470,138,-1316,7,3,1,5;0,7760,138,-1394,144,zandroze,1,6;0,7771,138,-1390,144,saffraan,1,0;1,7780,138,-1386,144,2,1,3;0,7792,138,-1382,144,kaneel,1,0;0,7803,138,-1376,153,zandroze,1,4;1,7814,138,-1370,153,1,1,0;0,7821,138,-1364,153,saffraan,1,4;0,7169,210,-1603,125,zandroze,1,6;0,7178,200,-1606,127,saffraan,1,7;1,7191,188,-1610,127,2,1,7;0,7203,176,-1612,133,kaneel,1,5;0,7214,164,-1613,135,zandroze,1,7"
    };

    /**
     * Assigned only by the static block, which wraps the local lists so callers receive
     * unmodifiable views with no other reference to the backing lists.
     */
    public static final List<Bewoner> BEWONERS;
    public static final List<Rijdier> RIJDIEREN;

    /**
     * Prevents instances; the class only carries static data.
     */
    private Z6WereldPlekken() {
    }

    // Packed records are ';'-separated; coordinates are stored doubled and yaw halved.
    static {
        // The static block runs after the field initialisers above it in textual order, so SKINS,
        // SOORTEN and both packed arrays are already set here; moving this block above them would
        // leave them null.
        List<Bewoner> b = new ArrayList<>();
        // With one element the join just returns it; with several it rebuilds one continuous
        // string before records are split out.
        String bp = String.join("", BEWONERS_PAK);
        // Without this guard an empty string would split into a single empty record, and parsing
        // that empty field would throw NumberFormatException during class loading.
        if (!bp.isEmpty()) {
            // String.split drops trailing empty pieces, so a trailing ';' is harmless, but ";;"
            // inside the data yields an empty record that fails to parse.
            for (String r : bp.split(";")) {
                // Each resident record needs exactly six fields, in the order x, y, z, yaw, skin
                // index, soort; fewer fields throw ArrayIndexOutOfBoundsException, while extra
                // fields are ignored.
                String[] f = r.split(",");
                // Example: "10,20,-30,45,2,1" becomes Bewoner(5.0, 10.0, -15.0, 90.0f,
                // "guh_choco", 1). An odd stored coordinate such as 7 gives 3.5, so half-block
                // positions are possible, and yaw can only be even. Any parse or index failure
                // throws inside the static block, surfacing as ExceptionInInitializerError and
                // leaving the class unusable.
                b.add(new Bewoner(Integer.parseInt(f[0]) / 2.0, Integer.parseInt(f[1]) / 2.0, Integer.parseInt(f[2]) / 2.0, Integer.parseInt(f[3]) * 2.0f, SKINS[Integer.parseInt(f[4])], Integer.parseInt(f[5])));
            }
        }
        // Wrapping after the loop means a partially filled list is never published: either every
        // record parses or initialisation fails.
        BEWONERS = Collections.unmodifiableList(b);
        List<Rijdier> r2 = new ArrayList<>();
        // Mount data follows the same join-then-split path as the residents.
        String rp = String.join("", RIJDIEREN_PAK);
        // The guard stops an empty joined string from reaching Integer.parseInt on an empty field.
        if (!rp.isEmpty()) {
            for (String r : rp.split(";")) {
                String[] f = r.split(",");
                // Mount fields are soort index, x, y, z, yaw, variant text, ruiter flag, skin
                // index. Example: "1,10,20,-30,45,v,1,3" becomes Rijdier("tapijt", 5.0, 10.0,
                // -15.0, 90.0f, "v", true, "guh_golden"). A ruiter field of "0", "true" or
                // anything other than "1" gives false, and a missing eighth field throws.
                r2.add(new Rijdier(SOORTEN[Integer.parseInt(f[0])], Integer.parseInt(f[1]) / 2.0, Integer.parseInt(f[2]) / 2.0, Integer.parseInt(f[3]) / 2.0, Integer.parseInt(f[4]) * 2.0f, f[5], f[6].equals("1"), SKINS[Integer.parseInt(f[7])]));
            }
        }
        // Published only after every mount record has parsed, so the list is either complete or
        // class loading fails.
        RIJDIEREN = Collections.unmodifiableList(r2);
    }

    /**
     * Uses the same inclusive-corner test as Gebied.bevat on the class bounds: x = 4287.5 is
     * inside, x = 4288.0 is not; z = -385.2 is inside because it is below -384.
     */
    public static boolean inZone6(double x, double z) {
        return x >= MIN_X && x < MAX_X + 1 && z >= MIN_Z && z < MAX_Z + 1;
    }

    @Nullable
    public static Gebied gebied(double x, double z) {
        // Points outside the class bounds return null before any area is tried, even where an area
        // box reaches past those bounds, as z6_rozenkloof does with x1 = 3236 against MIN_X =
        // 3264.
        if (!inZone6(x, z)) return null;
        // First match wins, so for x = 4150, z = -700 the loop returns z6_toren, not
        // z6_moederoase, although both boxes contain that point.
        for (Gebied g : GEBIEDEN) {
            if (g.bevat(x, z)) return g;
        }
        // Every point that passes inZone6 also lies in the final catch-all entry, whose box is the
        // same as the class bounds, so the loop returns a match for any such point.
        return null;
    }
}
