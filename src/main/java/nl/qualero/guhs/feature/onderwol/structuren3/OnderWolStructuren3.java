/*
 * Sets up the third set of underground structures when register is called: each place in PRAAT
 * gets an NPC role built from its kind and line count, each name in STRUCTUREN becomes a
 * superkompas target in the "ondergrond" group, and both clothing items in KLEDING get the same
 * loot source and price hint. register reads only these static tables, so changing a table changes
 * what is registered. The keys of PRAAT ("onderwol_disco") and the names in STRUCTUREN
 * ("grotdisco") are separate strings that no code here links together.
 */
package nl.qualero.guhs.feature.onderwol.structuren3;

import java.util.List;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.onderwol.bouw.OnderWolBouw;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.item.SuperkompasItem;

/**
 * De derde reeks structuren onder de wol: zeven plekken met elk een NPC-rol,
 * aangemeld bij het superkompas, plus feestkleding als lootbron.
 */
public final class OnderWolStructuren3 {

    /**
     * List.of keeps this order, so the superkompas targets are added in this sequence.
     */
    public static final List<String> STRUCTUREN = List.of(
            "grotdisco", "oude_wolspinnerij", "sterrengrot",
            "knuffelkuil", "verrassingsfeestje", "oude_guhtempel", "oude_bankkluis");

    /** Plek → ({@link GuhNpcEntity.Kind}, aantal regels). */
    public static final Map<String, OnderWolBouw.Praat> PRAAT = Map.of(
            "onderwol_disco", new OnderWolBouw.Praat(GuhNpcEntity.Kind.KROEGBAASGUH, 5),
            "onderwol_spinnerij", new OnderWolBouw.Praat(GuhNpcEntity.Kind.KNUFFELMAKERGUH, 5),
            "onderwol_sterren", new OnderWolBouw.Praat(GuhNpcEntity.Kind.STERRENWACHT_RUINE_STERRENKIJKER, 4),
            "onderwol_kuil", new OnderWolBouw.Praat(GuhNpcEntity.Kind.GUHKINDJE, 5),
            "onderwol_feestje", new OnderWolBouw.Praat(GuhNpcEntity.Kind.GUHKINDJE, 5),
            "onderwol_tempel", new OnderWolBouw.Praat(GuhNpcEntity.Kind.ARCHEOLOOGGUH, 5),
            "onderwol_bank", new OnderWolBouw.Praat(GuhNpcEntity.Kind.WACHTERGUH, 5));

    /**
     * Each item in this list receives the same source and price hint in register.
     */
    public static final List<GuhClothes> KLEDING = List.of(GuhClothes.FEESTHOEDJE, GuhClothes.SLINGER_SJAALTJE);
    /**
     * Loot source id shared by every item in KLEDING.
     */
    public static final String KLEDINGBRON = "loot_grotten";

    /**
     * Map.of gives no fixed iteration order, so roles are set in an unspecified order;
     * "onderwol_kuil" and "onderwol_feestje" both use GUHKINDJE but pass different place keys.
     */
    public static void register(IEventBus bus) {
        // Per plek een NPC-rol.
        PRAAT.forEach((plek, p) ->
                NpcRollen.zet(p.kind(), plek, OnderWolBouw.rol(plek, p.regels())));
        // Superkompas-doelen en de lootbron voor de feestkleding.
        for (String s : STRUCTUREN) SuperkompasItem.voegToe("ondergrond", s);
        for (GuhClothes c : KLEDING) {
            // A new price is built for each item from the same translation key.
            KledingBronnen.bron(c, KLEDINGBRON, KledingBronnen.prijs(
                    "gui.guhs.kleding.prijs.hint.verrassingsfeestje_onder_de_wol"));
        }
    }

    /**
     * Only static members; the private constructor prevents instances.
     */
    private OnderWolStructuren3() {}
}
