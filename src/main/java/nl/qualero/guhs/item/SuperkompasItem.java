/*
 * Keeps one static, ordered list of compass tabs, and each tab holds a mutable list of structure
 * ids the compass may point at. The static block creates five tabs and fills only the last one up
 * front. voegToe later adds structures to a tab, or appends a new tab when the id is unknown, and
 * categoryOf and allowed search that same shared list.
 */
package nl.qualero.guhs.item;

import java.util.ArrayList;
import java.util.List;

import nl.qualero.guhs.feature.einde2.Einde2Ids;

/**
 * Het superkompas: een kompas met tabbladen. Elk tabblad ({@link Category}) heeft de bouwwerken
 * waar het naartoe kan wijzen; features voegen er hun bouwwerken aan toe.
 */
public final class SuperkompasItem {

    /** Een tabblad van het superkompas. */
    public record Category(String id, List<String> structures) {}

    /** De tabbladen, in volgorde. */
    public static final List<Category> CATEGORIES = new ArrayList<>();

    static {
        CATEGORIES.add(new Category("avontuur", new ArrayList<>()));
        CATEGORIES.add(new Category("minigames", new ArrayList<>()));
        CATEGORIES.add(new Category("knus", new ArrayList<>()));
        CATEGORIES.add(new Category("ondergrond", new ArrayList<>()));
        List<String> einde = new ArrayList<>();
        einde.add("mika_vesting");
        einde.add("bikinibodem");
        // The ids from Einde2Ids come after the two fixed ones in this tab's list.
        einde.addAll(Einde2Ids.ZIJ_STRUCTUREN);
        CATEGORIES.add(new Category("einde", einde));
    }

    private SuperkompasItem() {}

    /** Voegt een bouwwerk toe aan een tabblad (een nieuw tabblad als het er nog niet is). */
    public static void voegToe(String categorie, String structuur) {
        for (Category c : CATEGORIES) {
            if (c.id().equals(categorie)) {
                // A structure already in the tab is not added twice, and the method returns at the
                // first tab whose id matches.
                if (!c.structures().contains(structuur)) c.structures().add(structuur);
                return;
            }
        }
        // No tab has that id, so a new one is appended last and its index follows the tabs already
        // present.
        List<String> l = new ArrayList<>();
        l.add(structuur);
        CATEGORIES.add(new Category(categorie, l));
    }

    /** Het tabblad waar dit bouwwerk in staat, of -1. */
    public static int categoryOf(String structuur) {
        for (int i = 0; i < CATEGORIES.size(); i++) {
            // Tabs are scanned in order and the first match wins, so a structure listed twice
            // reports the lower index; with only the built-in tabs, mika_vesting gives 4.
            if (CATEGORIES.get(i).structures().contains(structuur)) return i;
        }
        return -1;
    }

    /** Kan het superkompas naar dit bouwwerk wijzen? */
    public static boolean allowed(String structuur) {
        return categoryOf(structuur) >= 0;
    }
}
