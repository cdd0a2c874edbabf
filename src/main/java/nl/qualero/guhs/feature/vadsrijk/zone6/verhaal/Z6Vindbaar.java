package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;

/**
 * De vindbare plekken van Zijdeland: de vondsten uit {@link Z6VerhaalPlekken#VONDST} plus een
 * doel→plek-tabel ({@link #PLEKKEN}). Een doel wijst alleen naar zijn plek zolang de speler op die
 * stap wacht.
 */
public final class Z6Vindbaar {

    /**
     * Only static members; the class is never instantiated.
     */
    private Z6Vindbaar() {
    }

    public static final String SOEP_DOEL = "z6_soep:kom";

    /** De sleutel waaronder de plek van een doelwit staat. */
    public static final String PLEK = "plek";

    /** doel → plek-sleutel (POI-naam `poi:…` of NPC-sleutel `npc:…`). */
    public static final Map<String, String> PLEKKEN = new LinkedHashMap<>();

    static {
        // Each of these POIs is its own target: the target key and the plek key are the same
        // "poi:" string, so renaming a POI changes both at once.
        for (String poi : List.of("z6_klus_dadels", "z6_klus_water", "z6_klus_tapijten", "z6_spiegelzaal", "z6_dak_1",
                "z6_dak_2", "z6_dak_3", "z6_mikakamp", "z6_feest", "z6_tuin_1", "z6_tuin_2", "z6_tuin_3", "z6_noria_1",
                "z6_noria_2", "z6_noria_3", "z6_waterval_1", "z6_waterval_2", "z6_waterval_3", "z6_ziedershuisje",
                "z6_grot_schat")) PLEKKEN.put("poi:" + poi, "poi:" + poi); // doel == POI-naam
        // These targets have their own names but resolve to a POI with a different name.
        PLEKKEN.put("z6:bobbeltje", "poi:z6_bobbeltje");
        PLEKKEN.put("z6:wormelien", "poi:z6_wormelien_zicht");
        PLEKKEN.put("z6:toren", "poi:z6_torenvoet");
        PLEKKEN.put("z6_sterrenwacht:kompas", "poi:z6_sterrenwacht_ingang");
        // de puzzel-plekken
        for (Z6Haken.PuzzelPlek pp : Z6Haken.PUZZEL_PLEKKEN) PLEKKEN.put(pp.meld(), "poi:" + pp.poi());
        // doelen bij een NPC
        PLEKKEN.put("z6:bultguh", "npc:z6_hobbel");
        PLEKKEN.put("z6:geweven", "npc:z6_knoopje");
        PLEKKEN.put("z6_bron:opgevrolijkt", "npc:z6_bron");
        // het afdingen: bij de kruidier van elk geurtje
        for (String k : List.of("kardemom", "pistache", "lokum"))
            PLEKKEN.put("z6_puzzel:afdingen_" + k, "npc:z6_" + k);
    }

    /** De vluchtelingen die nog geen soep kregen, met hun plek. */
    private static Map<String, BlockPos> zonderSoep(ServerPlayer p) {
        CompoundTag soep = Questlog.map(p, "z6_soep");
        Map<String, BlockPos> m = new LinkedHashMap<>();
        for (int i = 1; i <= 3; i++) { // de drie vluchtelingen
            String id = "z6_vluchteling_" + i;
            // A refugee already marked true in the "z6_soep" questlog map is left out, and so is
            // one whose position resolves to null; the map can therefore be empty.
            BlockPos b = soep.getBooleanOr(id, false) ? null : pos(p, "npc:" + id);
            if (b != null) m.put(id, b);
        }
        return m;
    }

    private static BlockPos pos(ServerPlayer p, String plek) {
        // When the player's level is not a ServerLevel, null is passed as the level.
        return QuestPlek.pos(p.level() instanceof ServerLevel sl ? sl : null, plek);
    }

    /**
     * PLEKKEN is filled completely in the static initializer, so every entry exists before it is
     * iterated here.
     */
    static void registreer() {
        // de vondsten per soort
        Z6VerhaalPlekken.VONDST.forEach((soort, plekken) ->
                Vondsten.vondst(soort, plekken, (p, sl, id, b) -> Z6Haken.vind(p, sl, soort, id, b)));
        // één tabel → alle doelwitten (NPC-sleutels én POI-namen)
        PLEKKEN.forEach((doel, plek) -> Vondsten.doelwit(doel, p -> {
            // A target only points while the player waits on that step; otherwise, or when no
            // position resolves, it yields an empty map.
            BlockPos b = Z6Haken.wachtOp(p, doel) ? pos(p, plek) : null;
            return b == null ? Map.of() : Map.of(PLEK, b);
        }));
        // elke vluchteling die nog soep nodig heeft wijst
        Vondsten.doelwit(SOEP_DOEL, Z6Vindbaar::zonderSoep);
    }
}
