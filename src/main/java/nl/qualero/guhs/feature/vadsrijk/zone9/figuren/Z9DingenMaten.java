/*
 * Fills the loose-model table by calling Z9Dingen.soort once per kind, each time with a string id,
 * three floats, an int and a boolean, in a fixed order. The game test losseModellen walks
 * Z9Dingen.SOORTEN. For every id it expects a block model vr_z9_ding_<id> with an idle animation,
 * a block name, a block state file and a block entity of that kind. It fails below 50 entries, and
 * this method makes 51 calls with distinct ids.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

/** De maten van de losse dingen uit {@link Z9Dingen}. */
final class Z9DingenMaten {
    /**
     * The class only holds the static vul method, so the constructor is private and no instance is
     * made.
     */
    private Z9DingenMaten() {}

    /**
     * Every id passed here needs its own geo, animation, texture, name and block state JSON under
     * assets/guhs, or losseModellen reports it.
     */
    static void vul() {
        Z9Dingen.soort("vlecht", 18.9F, -38.1F, -0.7F, 110, false);
        Z9Dingen.soort("haarsliert", 5.6F, -1.0F, 1.7F, 48, false);
        Z9Dingen.soort("paard", 2.0F, -0.6F, 3.8F, 64, true);
        Z9Dingen.soort("pannenkoek", 1.0F, -0.1F, 1.3F, 32, true);
        Z9Dingen.soort("ontbijttoren", 1.2F, -0.6F, 7.5F, 48, true);
        Z9Dingen.soort("gooikussen", 1.1F, -0.6F, 1.2F, 32, false);
        Z9Dingen.soort("muiltje", 1.0F, -0.7F, 1.3F, 32, true);
        Z9Dingen.soort("muis", 3.1F, -0.6F, 2.9F, 64, true);

        // The seven bedje kinds pass the same numbers, and their suffixes are the same as the
        // names in Z9Figuren.BLUBS; each one is still checked for its own model and assets.
        Z9Dingen.soort("bedje_nat", 2.0F, 0.1F, 3.0F, 64, true);
        Z9Dingen.soort("bedje_natter", 2.0F, 0.1F, 3.0F, 64, true);
        Z9Dingen.soort("bedje_natst", 2.0F, 0.1F, 3.0F, 64, true);
        Z9Dingen.soort("bedje_plons", 2.0F, 0.1F, 3.0F, 64, true);
        Z9Dingen.soort("bedje_spetter", 2.0F, 0.1F, 3.0F, 64, true);
        Z9Dingen.soort("bedje_drup", 2.0F, 0.1F, 3.0F, 64, true);
        Z9Dingen.soort("bedje_handdoek", 2.0F, 0.1F, 3.0F, 64, true);

        Z9Dingen.soort("gouden_bal", 1.6F, -0.6F, 2.5F, 64, true);
        Z9Dingen.soort("emmer", 1.0F, -20.6F, 3.3F, 48, true);
        Z9Dingen.soort("schepnet", 1.4F, -0.6F, 2.7F, 32, false);
        Z9Dingen.soort("eierbed", 1.8F, -0.6F, 2.3F, 40, false);
        Z9Dingen.soort("eierbed_klein", 1.3F, -0.6F, 1.6F, 40, false);
        Z9Dingen.soort("windvaan", 2.1F, -0.6F, 3.1F, 80, true);

        Z9Dingen.soort("eendje", 1.0F, -0.6F, 1.5F, 40, true);
        Z9Dingen.soort("hanger", 1.1F, -0.1F, 1.8F, 32, true);
        Z9Dingen.soort("dubbel", 1.1F, -0.6F, 2.8F, 24, true);

        Z9Dingen.soort("pak_keizerlijk", 1.1F, -1.7F, 2.0F, 24, true);
        Z9Dingen.soort("pak_kwakkend", 1.1F, -1.7F, 1.9F, 24, true);
        Z9Dingen.soort("pak_zwierig", 1.1F, -1.0F, 1.9F, 24, true);
        Z9Dingen.soort("pak_eerlijk", 1.1F, -1.7F, 1.2F, 24, true);
        Z9Dingen.soort("pak_belegen", 1.1F, -1.5F, 2.1F, 24, true);
        Z9Dingen.soort("pak_geleerd", 1.1F, -1.6F, 2.5F, 24, true);
        Z9Dingen.soort("pak_kikkerlijk", 1.1F, -1.7F, 2.0F, 24, true);

        Z9Dingen.soort("theekop", 1.2F, -0.5F, 1.5F, 40, true);
        Z9Dingen.soort("stoel", 1.0F, -0.6F, 2.3F, 40, true);
        Z9Dingen.soort("sleutel", 2.5F, -0.6F, 1.1F, 48, true);

        Z9Dingen.soort("reuzenguh", 9.8F, -0.6F, 9.3F, 64, true);

        // White and black pieces of the same rank pass identical numbers; only the id differs.
        Z9Dingen.soort("schaak_pion_wit", 2.3F, -0.6F, 4.4F, 64, true);
        Z9Dingen.soort("schaak_toren_wit", 2.3F, -0.6F, 5.2F, 64, true);
        Z9Dingen.soort("schaak_paard_wit", 2.3F, -0.6F, 5.1F, 64, true);
        Z9Dingen.soort("schaak_loper_wit", 2.3F, -0.6F, 5.9F, 64, true);
        Z9Dingen.soort("schaak_dame_wit", 2.3F, -0.6F, 5.6F, 64, true);
        Z9Dingen.soort("schaak_koning_wit", 2.3F, -0.6F, 6.6F, 64, true);
        Z9Dingen.soort("schaak_pion_zwart", 2.3F, -0.6F, 4.4F, 64, true);
        Z9Dingen.soort("schaak_toren_zwart", 2.3F, -0.6F, 5.2F, 64, true);
        Z9Dingen.soort("schaak_paard_zwart", 2.3F, -0.6F, 5.1F, 64, true);
        Z9Dingen.soort("schaak_loper_zwart", 2.3F, -0.6F, 5.9F, 64, true);
        Z9Dingen.soort("schaak_dame_zwart", 2.3F, -0.6F, 5.6F, 64, true);
        Z9Dingen.soort("schaak_koning_zwart", 2.3F, -0.6F, 6.6F, 64, true);

        Z9Dingen.soort("laars_bruin", 1.2F, -0.6F, 1.8F, 32, true);
        Z9Dingen.soort("laars_rood", 1.2F, -0.6F, 1.8F, 32, true);
        Z9Dingen.soort("laars_groen", 1.2F, -0.6F, 1.8F, 32, true);

        Z9Dingen.soort("groot_wiel", 9.1F, -8.6F, 9.8F, 96, true);
    }
}
