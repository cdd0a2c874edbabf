/*
 * Maps a clothing slot to its wardrobe compartment by its position in GuhClothes.Slot.kleding(),
 * so compartment order follows that list.
 */
package nl.qualero.guhs.menu;

import nl.qualero.guhs.entity.GuhClothes;

/** De kledingkast van een guh: per kledingslot een vak, in de volgorde van {@link GuhClothes.Slot#kleding}. */
public final class GuhWardrobeMenu {

    private GuhWardrobeMenu() {}

    /** Het vak van een kledingslot in de kast, of -1 (het haar heeft geen vak). */
    public static int index(GuhClothes.Slot slot) {
        // indexOf gives -1 for any slot missing from the list.
        return GuhClothes.Slot.kleding().indexOf(slot);
    }
}
