/*
 * Adds eight more underground structure names to the superkompas under ondergrond, attaches
 * dialogue roles for nine place keys, and registers a loot source for one clothing item. It reuses
 * OnderWolBouw.Praat and OnderWolBouw.rol, so its dialogue keys also take the form
 * quest.guhs.onderwol_bouw.<place>.<n>. register takes no event bus because it creates no deferred
 * registry entries.
 */
package nl.qualero.guhs.feature.onderwol.bouw;

import java.util.List;
import java.util.Map;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.item.SuperkompasItem;

/**
 * Nog acht onderwol-structuren, met de praat van hun NPC's en een kledingbron.
 */
public final class OnderWolStructuren2 {

    /** worldgen-structuren voor het superkompas (pad `ondergrond`). */
    public static final List<String> STRUCTUREN = List.of(
        "verlaten_sledestation",
        "kaasmakerij",
        "verzonken_guhhuisje",
        "reuzenguh_fossiel",
        "kristalkwekerij",
        "verdwaalde_bouwploeg",
        "grotguh_holen",
        "badhuis");

    private OnderWolStructuren2() {}

    /** Structuren aan de dorpszijde. */
    public static final List<String> DORP_ZIJ = List.of("kaasmakerij", "kristalkwekerij");

    /** Plek-key → NPC-soort en aantal regels (`.1`-..). */
    public static final Map<String, OnderWolBouw.Praat> PRAAT = Map.of(
        "onderwol_station", new OnderWolBouw.Praat(GuhNpcEntity.Kind.WISSELGUH, 4),
        "onderwol_kaas", new OnderWolBouw.Praat(GuhNpcEntity.Kind.KRAAMGUH, 4),
        "onderwol_huisje", new OnderWolBouw.Praat(GuhNpcEntity.Kind.OMAGUH, 4),
        "onderwol_fossiel", new OnderWolBouw.Praat(GuhNpcEntity.Kind.ARCHEOLOOGGUH, 4),
        "onderwol_kweker", new OnderWolBouw.Praat(GuhNpcEntity.Kind.PEPERTELERGUH, 4),
        "onderwol_bouwploeg", new OnderWolBouw.Praat(GuhNpcEntity.Kind.TIMMERGUH, 4),
        "onderwol_grotguh", new OnderWolBouw.Praat(GuhNpcEntity.Kind.KAMPBAASGUH, 4),
        "onderwol_badmeester", new OnderWolBouw.Praat(GuhNpcEntity.Kind.WACHTERGUH, 4),
        "onderwol_barguh", new OnderWolBouw.Praat(GuhNpcEntity.Kind.KRAAMGUH, 4));

    /**
     * The steps run in order: roles first, then compass entries, then the Handdoek-tulband source
     * under the key loot_badhuis with its hint text.
     */
    public static void register() {
        for (var e : PRAAT.entrySet()) {
            // Each role picks a random line from 1 to regels, so onderwol_kaas, which has 4 lines,
            // speaks a key ending in .1 to .4.
            NpcRollen.zet(e.getValue().kind(), e.getKey(),
                OnderWolBouw.rol(e.getKey(), e.getValue().regels()));
        }
        // Every name is added under the same path ondergrond that OnderWolBouw uses, so both lists
        // appear together in the superkompas.
        for (String s : STRUCTUREN) SuperkompasItem.voegToe("ondergrond", s);

        // kledingbron: de Handdoek-tulband uit het badhuis
        KledingBronnen.bron(GuhClothes.HANDDOEK_TULBAND,
            "loot_badhuis", KledingBronnen.prijs("gui.guhs.kleding.prijs.hint.in_badhuis_de_warme_knabbel"));
    }

    /** De kledingbron van het badhuis. */
    public static final String KLEDINGBRON = "loot_badhuis";
}
