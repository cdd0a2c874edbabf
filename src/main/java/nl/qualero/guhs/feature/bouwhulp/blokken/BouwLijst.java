/*
 * Holds the fixed name tables for the building blocks as package-private static arrays, with no
 * methods and no state that changes. Most tables either pair a short name with a block id or list
 * variant names only. ALLE at the end spells out, by hand, the registration ids built from those
 * tables. Each id in ALLE follows a prefix, name and suffix pattern for its table, such as a wood
 * name plus _vplaat. A table and ALLE therefore have to be edited together, because adding a row
 * to a table adds nothing to ALLE.
 */
package nl.qualero.guhs.feature.bouwhulp.blokken;

/** Namenlijsten voor de bouwblokken. */
final class BouwLijst {

    /**
     * The private constructor keeps the class from being instantiated, so everything in it is
     * reached through the static fields.
     */
    private BouwLijst() {
    }

    /**
     * Each row has three entries: the name used in ids, a plank block id and a stripped log or
     * stem id, for example {"eiken", "oak_planks", "stripped_oak_log"}. The bamboo row ends in
     * stripped_bamboo_block, and the crimson and warped rows end in stems. Each of the 12 names
     * appears in ALLE with six suffixes: _vplaat, _hoekje, _paal, _balk, _dak_half and _dak_kwart.
     * That gives 12 × 6 = 72 ids, for example eiken_vplaat and eiken_dak_kwart.
     */
    static final String[][] HOUT = {
            {"eiken", "oak_planks", "stripped_oak_log"},
            {"sparren", "spruce_planks", "stripped_spruce_log"},
            {"berken", "birch_planks", "stripped_birch_log"},
            {"jungle", "jungle_planks", "stripped_jungle_log"},
            {"acacia", "acacia_planks", "stripped_acacia_log"},
            {"donkereiken", "dark_oak_planks", "stripped_dark_oak_log"},
            {"mangrove", "mangrove_planks", "stripped_mangrove_log"},
            {"kersen", "cherry_planks", "stripped_cherry_log"},
            {"bleekeiken", "pale_oak_planks", "stripped_pale_oak_log"},
            {"bamboe", "bamboo_planks", "stripped_bamboo_block"},
            {"karmozijn", "crimson_planks", "stripped_crimson_stem"},
            {"verwrongen", "warped_planks", "stripped_warped_stem"},
    };

    /**
     * Each row holds a name and a block id. The id is not always the plain stone: andesiet,
     * dioriet and graniet map to their polished_ ids, and kwarts maps to quartz_block. Each of the
     * 13 names gets only _vplaat and _hoekje in ALLE, 26 ids. The four names also listed in
     * DAK_STEEN additionally get _dak_half and _dak_kwart, and in ALLE those follow the order of
     * DAK_STEEN, not this one.
     */
    static final String[][] STEEN = {
            {"steen", "stone"},
            {"keien", "cobblestone"},
            {"steenbaksteen", "stone_bricks"},
            {"bemoste_steenbaksteen", "mossy_stone_bricks"},
            {"gladde_steen", "smooth_stone"},
            {"zandsteen", "sandstone"},
            {"baksteen", "bricks"},
            {"andesiet", "polished_andesite"},
            {"dioriet", "polished_diorite"},
            {"graniet", "polished_granite"},
            {"diepsteenbaksteen", "deepslate_bricks"},
            {"kwarts", "quartz_block"},
            {"modderbaksteen", "mud_bricks"},
    };

    /** Steensoorten die ook dak-half / dak-kwart krijgen. */
    static final String[] DAK_STEEN = {"baksteen", "steenbaksteen", "diepsteenbaksteen", "modderbaksteen"};

    /**
     * Each row pairs a color name with a dye color word such as white or light_blue. The same 16
     * names are used twice in ALLE, once after pastelbaksteen_ and once after pleister_. Each use
     * has six forms: the bare id plus _trap, _plaat, _muur, _vplaat and _hoekje. That gives 16 × 6
     * × 2 = 192 ids, for example pleister_boter_muur.
     */
    static final String[][] KLEUREN = {
            {"vanille", "white"},
            {"wolkje", "light_gray"},
            {"muisgrijs", "gray"},
            {"drop", "black"},
            {"mokka", "brown"},
            {"framboos", "red"},
            {"perzik", "orange"},
            {"boter", "yellow"},
            {"pistache", "lime"},
            {"salie", "green"},
            {"aqua", "cyan"},
            {"hemelsblauw", "light_blue"},
            {"korenbloem", "blue"},
            {"lavendel", "purple"},
            {"orchidee", "magenta"},
            {"roze", "pink"},
    };

    /**
     * Each row pairs a roof tile name with a terracotta block id. Roze, hemelsblauw, lavendel and
     * perzik match KLEUREN names, while kersrood and mint occur only here, and mint maps to
     * lime_terracotta. After dakpan_, each of the 6 names gets seven ids in ALLE: the bare id plus
     * _trap, _plaat, _dak_half, _dak_kwart, _vplaat and _hoekje, 42 in all.
     */
    static final String[][] DAKPANNEN = {
            {"roze", "pink_terracotta"},
            {"kersrood", "red_terracotta"},
            {"hemelsblauw", "light_blue_terracotta"},
            {"mint", "lime_terracotta"},
            {"lavendel", "purple_terracotta"},
            {"perzik", "orange_terracotta"},
    };

    /**
     * The plain name lists start here and have no block id column. Each tile name gives two ids in
     * ALLE, for example tegel_dambord and tegel_dambord_plaat, so the 5 names give 10 ids.
     */
    static final String[] TEGELS = {"guhgezicht", "hartjes", "pootjes", "dambord", "visgraat"};
    /**
     * Each entry already carries its color as a suffix, _roze or _mint. It gets one id in ALLE,
     * behang_ plus the entry, for example behang_wolkjes_mint, so the list gives 8 ids.
     */
    static final String[] BEHANG = {"bloemetjes_roze", "streepjes_roze", "wolkjes_roze", "guhtjes_roze",
            "bloemetjes_mint", "streepjes_mint", "wolkjes_mint", "guhtjes_mint"};
    /**
     * Each entry gives one id in ALLE, knuffelblok_ plus the entry. Eight of the twelve entries
     * reuse KLEUREN names, while zebra, giraffe, tijger and panda occur only here.
     */
    static final String[] KNUFFEL = {"roze", "lavendel", "aqua", "hemelsblauw", "boter", "perzik",
            "vanille", "wolkje", "zebra", "giraffe", "tijger", "panda"};
    /**
     * Two families in ALLE use these four paint names. Each name gets guh_kozijn_ and guh_luik_
     * ids, and later guh_hekje_ and guh_poortje_ ids, 16 ids in all. Wit and mint are not KLEUREN
     * names, so this list and KLEUREN cannot stand in for each other.
     */
    static final String[] VERF = {"wit", "roze", "mint", "hemelsblauw"};
    /**
     * Each glass pattern gives two ids: a full block made of glasinlood_ plus the name, and a pane
     * made of the same id plus _ruit, for example glasinlood_hartje_ruit. The four names give 8
     * ids.
     */
    static final String[] GLAS = {"guh", "hartje", "bloem", "regenboog"};
    /**
     * Each metal name gives one id, patrijspoort_ plus the name, for three ids in ALLE.
     */
    static final String[] PATRIJS = {"koper", "zilver", "goud"};
    /**
     * Each entry gives one id, dakkapel_roze or dakkapel_wit. In ALLE they come right after
     * dakgoot, regenpijp and guh_schoorsteen, which belong to no table.
     */
    static final String[] DAKKAPEL = {"roze", "wit"};
    /**
     * Each entry gives guh_bankje_ plus the name. In ALLE the two bench ids come after
     * guh_lantaarnpaal and deurmat_welkom and before vogelhuisje. Those three ids have no table of
     * their own, so they exist only as literal entries in ALLE and are not picked up by editing
     * any list here.
     */
    static final String[] BANKJES = {"hout", "roze"};

    /** Alle registratie-ids samen. */
    static final String[] ALLE = {
            "eiken_vplaat", "eiken_hoekje", "sparren_vplaat", "sparren_hoekje", "berken_vplaat", "berken_hoekje",
            "jungle_vplaat", "jungle_hoekje", "acacia_vplaat", "acacia_hoekje", "donkereiken_vplaat", "donkereiken_hoekje",
            "mangrove_vplaat", "mangrove_hoekje", "kersen_vplaat", "kersen_hoekje", "bleekeiken_vplaat", "bleekeiken_hoekje",
            "bamboe_vplaat", "bamboe_hoekje", "karmozijn_vplaat", "karmozijn_hoekje", "verwrongen_vplaat", "verwrongen_hoekje",
            "steen_vplaat", "steen_hoekje", "keien_vplaat", "keien_hoekje", "steenbaksteen_vplaat", "steenbaksteen_hoekje",
            "bemoste_steenbaksteen_vplaat", "bemoste_steenbaksteen_hoekje", "gladde_steen_vplaat", "gladde_steen_hoekje",
            "zandsteen_vplaat", "zandsteen_hoekje", "baksteen_vplaat", "baksteen_hoekje", "andesiet_vplaat", "andesiet_hoekje",
            "dioriet_vplaat", "dioriet_hoekje", "graniet_vplaat", "graniet_hoekje", "diepsteenbaksteen_vplaat", "diepsteenbaksteen_hoekje",
            "kwarts_vplaat", "kwarts_hoekje", "modderbaksteen_vplaat", "modderbaksteen_hoekje",
            "eiken_paal", "eiken_balk", "sparren_paal", "sparren_balk", "berken_paal", "berken_balk",
            "jungle_paal", "jungle_balk", "acacia_paal", "acacia_balk", "donkereiken_paal", "donkereiken_balk",
            "mangrove_paal", "mangrove_balk", "kersen_paal", "kersen_balk", "bleekeiken_paal", "bleekeiken_balk",
            "bamboe_paal", "bamboe_balk", "karmozijn_paal", "karmozijn_balk", "verwrongen_paal", "verwrongen_balk",
            "eiken_dak_half", "eiken_dak_kwart", "sparren_dak_half", "sparren_dak_kwart", "berken_dak_half", "berken_dak_kwart",
            "jungle_dak_half", "jungle_dak_kwart", "acacia_dak_half", "acacia_dak_kwart", "donkereiken_dak_half", "donkereiken_dak_kwart",
            "mangrove_dak_half", "mangrove_dak_kwart", "kersen_dak_half", "kersen_dak_kwart", "bleekeiken_dak_half", "bleekeiken_dak_kwart",
            "bamboe_dak_half", "bamboe_dak_kwart", "karmozijn_dak_half", "karmozijn_dak_kwart", "verwrongen_dak_half", "verwrongen_dak_kwart",
            "baksteen_dak_half", "baksteen_dak_kwart", "steenbaksteen_dak_half", "steenbaksteen_dak_kwart",
            "diepsteenbaksteen_dak_half", "diepsteenbaksteen_dak_kwart", "modderbaksteen_dak_half", "modderbaksteen_dak_kwart",
            "pastelbaksteen_vanille", "pastelbaksteen_vanille_trap", "pastelbaksteen_vanille_plaat", "pastelbaksteen_vanille_muur", "pastelbaksteen_vanille_vplaat", "pastelbaksteen_vanille_hoekje",
            "pastelbaksteen_wolkje", "pastelbaksteen_wolkje_trap", "pastelbaksteen_wolkje_plaat", "pastelbaksteen_wolkje_muur", "pastelbaksteen_wolkje_vplaat", "pastelbaksteen_wolkje_hoekje",
            "pastelbaksteen_muisgrijs", "pastelbaksteen_muisgrijs_trap", "pastelbaksteen_muisgrijs_plaat", "pastelbaksteen_muisgrijs_muur", "pastelbaksteen_muisgrijs_vplaat", "pastelbaksteen_muisgrijs_hoekje",
            "pastelbaksteen_drop", "pastelbaksteen_drop_trap", "pastelbaksteen_drop_plaat", "pastelbaksteen_drop_muur", "pastelbaksteen_drop_vplaat", "pastelbaksteen_drop_hoekje",
            "pastelbaksteen_mokka", "pastelbaksteen_mokka_trap", "pastelbaksteen_mokka_plaat", "pastelbaksteen_mokka_muur", "pastelbaksteen_mokka_vplaat", "pastelbaksteen_mokka_hoekje",
            "pastelbaksteen_framboos", "pastelbaksteen_framboos_trap", "pastelbaksteen_framboos_plaat", "pastelbaksteen_framboos_muur", "pastelbaksteen_framboos_vplaat", "pastelbaksteen_framboos_hoekje",
            "pastelbaksteen_perzik", "pastelbaksteen_perzik_trap", "pastelbaksteen_perzik_plaat", "pastelbaksteen_perzik_muur", "pastelbaksteen_perzik_vplaat", "pastelbaksteen_perzik_hoekje",
            "pastelbaksteen_boter", "pastelbaksteen_boter_trap", "pastelbaksteen_boter_plaat", "pastelbaksteen_boter_muur", "pastelbaksteen_boter_vplaat", "pastelbaksteen_boter_hoekje",
            "pastelbaksteen_pistache", "pastelbaksteen_pistache_trap", "pastelbaksteen_pistache_plaat", "pastelbaksteen_pistache_muur", "pastelbaksteen_pistache_vplaat", "pastelbaksteen_pistache_hoekje",
            "pastelbaksteen_salie", "pastelbaksteen_salie_trap", "pastelbaksteen_salie_plaat", "pastelbaksteen_salie_muur", "pastelbaksteen_salie_vplaat", "pastelbaksteen_salie_hoekje",
            "pastelbaksteen_aqua", "pastelbaksteen_aqua_trap", "pastelbaksteen_aqua_plaat", "pastelbaksteen_aqua_muur", "pastelbaksteen_aqua_vplaat", "pastelbaksteen_aqua_hoekje",
            "pastelbaksteen_hemelsblauw", "pastelbaksteen_hemelsblauw_trap", "pastelbaksteen_hemelsblauw_plaat", "pastelbaksteen_hemelsblauw_muur", "pastelbaksteen_hemelsblauw_vplaat", "pastelbaksteen_hemelsblauw_hoekje",
            "pastelbaksteen_korenbloem", "pastelbaksteen_korenbloem_trap", "pastelbaksteen_korenbloem_plaat", "pastelbaksteen_korenbloem_muur", "pastelbaksteen_korenbloem_vplaat", "pastelbaksteen_korenbloem_hoekje",
            "pastelbaksteen_lavendel", "pastelbaksteen_lavendel_trap", "pastelbaksteen_lavendel_plaat", "pastelbaksteen_lavendel_muur", "pastelbaksteen_lavendel_vplaat", "pastelbaksteen_lavendel_hoekje",
            "pastelbaksteen_orchidee", "pastelbaksteen_orchidee_trap", "pastelbaksteen_orchidee_plaat", "pastelbaksteen_orchidee_muur", "pastelbaksteen_orchidee_vplaat", "pastelbaksteen_orchidee_hoekje",
            "pastelbaksteen_roze", "pastelbaksteen_roze_trap", "pastelbaksteen_roze_plaat", "pastelbaksteen_roze_muur", "pastelbaksteen_roze_vplaat", "pastelbaksteen_roze_hoekje",
            "pleister_vanille", "pleister_vanille_trap", "pleister_vanille_plaat", "pleister_vanille_muur", "pleister_vanille_vplaat", "pleister_vanille_hoekje",
            "pleister_wolkje", "pleister_wolkje_trap", "pleister_wolkje_plaat", "pleister_wolkje_muur", "pleister_wolkje_vplaat", "pleister_wolkje_hoekje",
            "pleister_muisgrijs", "pleister_muisgrijs_trap", "pleister_muisgrijs_plaat", "pleister_muisgrijs_muur", "pleister_muisgrijs_vplaat", "pleister_muisgrijs_hoekje",
            "pleister_drop", "pleister_drop_trap", "pleister_drop_plaat", "pleister_drop_muur", "pleister_drop_vplaat", "pleister_drop_hoekje",
            "pleister_mokka", "pleister_mokka_trap", "pleister_mokka_plaat", "pleister_mokka_muur", "pleister_mokka_vplaat", "pleister_mokka_hoekje",
            "pleister_framboos", "pleister_framboos_trap", "pleister_framboos_plaat", "pleister_framboos_muur", "pleister_framboos_vplaat", "pleister_framboos_hoekje",
            "pleister_perzik", "pleister_perzik_trap", "pleister_perzik_plaat", "pleister_perzik_muur", "pleister_perzik_vplaat", "pleister_perzik_hoekje",
            "pleister_boter", "pleister_boter_trap", "pleister_boter_plaat", "pleister_boter_muur", "pleister_boter_vplaat", "pleister_boter_hoekje",
            "pleister_pistache", "pleister_pistache_trap", "pleister_pistache_plaat", "pleister_pistache_muur", "pleister_pistache_vplaat", "pleister_pistache_hoekje",
            "pleister_salie", "pleister_salie_trap", "pleister_salie_plaat", "pleister_salie_muur", "pleister_salie_vplaat", "pleister_salie_hoekje",
            "pleister_aqua", "pleister_aqua_trap", "pleister_aqua_plaat", "pleister_aqua_muur", "pleister_aqua_vplaat", "pleister_aqua_hoekje",
            "pleister_hemelsblauw", "pleister_hemelsblauw_trap", "pleister_hemelsblauw_plaat", "pleister_hemelsblauw_muur", "pleister_hemelsblauw_vplaat", "pleister_hemelsblauw_hoekje",
            "pleister_korenbloem", "pleister_korenbloem_trap", "pleister_korenbloem_plaat", "pleister_korenbloem_muur", "pleister_korenbloem_vplaat", "pleister_korenbloem_hoekje",
            "pleister_lavendel", "pleister_lavendel_trap", "pleister_lavendel_plaat", "pleister_lavendel_muur", "pleister_lavendel_vplaat", "pleister_lavendel_hoekje",
            "pleister_orchidee", "pleister_orchidee_trap", "pleister_orchidee_plaat", "pleister_orchidee_muur", "pleister_orchidee_vplaat", "pleister_orchidee_hoekje",
            "pleister_roze", "pleister_roze_trap", "pleister_roze_plaat", "pleister_roze_muur", "pleister_roze_vplaat", "pleister_roze_hoekje",
            "dakpan_roze", "dakpan_roze_trap", "dakpan_roze_plaat", "dakpan_roze_dak_half", "dakpan_roze_dak_kwart", "dakpan_roze_vplaat", "dakpan_roze_hoekje",
            "dakpan_kersrood", "dakpan_kersrood_trap", "dakpan_kersrood_plaat", "dakpan_kersrood_dak_half", "dakpan_kersrood_dak_kwart", "dakpan_kersrood_vplaat", "dakpan_kersrood_hoekje",
            "dakpan_hemelsblauw", "dakpan_hemelsblauw_trap", "dakpan_hemelsblauw_plaat", "dakpan_hemelsblauw_dak_half", "dakpan_hemelsblauw_dak_kwart", "dakpan_hemelsblauw_vplaat", "dakpan_hemelsblauw_hoekje",
            "dakpan_mint", "dakpan_mint_trap", "dakpan_mint_plaat", "dakpan_mint_dak_half", "dakpan_mint_dak_kwart", "dakpan_mint_vplaat", "dakpan_mint_hoekje",
            "dakpan_lavendel", "dakpan_lavendel_trap", "dakpan_lavendel_plaat", "dakpan_lavendel_dak_half", "dakpan_lavendel_dak_kwart", "dakpan_lavendel_vplaat", "dakpan_lavendel_hoekje",
            "dakpan_perzik", "dakpan_perzik_trap", "dakpan_perzik_plaat", "dakpan_perzik_dak_half", "dakpan_perzik_dak_kwart", "dakpan_perzik_vplaat", "dakpan_perzik_hoekje",
            "tegel_guhgezicht", "tegel_guhgezicht_plaat", "tegel_hartjes", "tegel_hartjes_plaat", "tegel_pootjes", "tegel_pootjes_plaat",
            "tegel_dambord", "tegel_dambord_plaat", "tegel_visgraat", "tegel_visgraat_plaat",
            "behang_bloemetjes_roze", "behang_streepjes_roze", "behang_wolkjes_roze", "behang_guhtjes_roze",
            "behang_bloemetjes_mint", "behang_streepjes_mint", "behang_wolkjes_mint", "behang_guhtjes_mint",
            "knuffelblok_roze", "knuffelblok_lavendel", "knuffelblok_aqua", "knuffelblok_hemelsblauw",
            "knuffelblok_boter", "knuffelblok_perzik", "knuffelblok_vanille", "knuffelblok_wolkje",
            "knuffelblok_zebra", "knuffelblok_giraffe", "knuffelblok_tijger", "knuffelblok_panda",
            "guh_kozijn_wit", "guh_luik_wit", "guh_kozijn_roze", "guh_luik_roze", "guh_kozijn_mint", "guh_luik_mint",
            "guh_kozijn_hemelsblauw", "guh_luik_hemelsblauw",
            "glasinlood_guh", "glasinlood_guh_ruit", "glasinlood_hartje", "glasinlood_hartje_ruit",
            "glasinlood_bloem", "glasinlood_bloem_ruit", "glasinlood_regenboog", "glasinlood_regenboog_ruit",
            "patrijspoort_koper", "patrijspoort_zilver", "patrijspoort_goud",
            "dakgoot", "regenpijp", "guh_schoorsteen",
            "dakkapel_roze", "dakkapel_wit",
            "guh_hekje_wit", "guh_poortje_wit", "guh_hekje_roze", "guh_poortje_roze",
            "guh_hekje_mint", "guh_poortje_mint", "guh_hekje_hemelsblauw", "guh_poortje_hemelsblauw",
            "guh_lantaarnpaal", "deurmat_welkom", "guh_bankje_hout", "guh_bankje_roze", "vogelhuisje",
    };
}
