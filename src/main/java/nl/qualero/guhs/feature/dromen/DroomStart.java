package nl.qualero.guhs.feature.dromen;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.Guhs;

/**
 * Op welk droomeiland je begint, hangt af van het item dat je meeneemt.
 *
 * <p>Zonder item, of met een item dat bij geen eiland past, begin je op het plein.</p>
 */
public final class DroomStart {
    /**
     * De volgorde waarin de eilandtags geprobeerd worden.
     */
    public static final List<String> VOLGORDE = List.of("badje", "sterren", "herinnering", "molentje", "liedjes");

    private DroomStart() {
    }

    /** De itemtag waarmee de droom op dit eiland begint. */
    public static TagKey<Item> tag(String eiland) {
        return TagKey.create(Registries.ITEM, Guhs.id("droom_start/" + eiland));
    }

    /**
     * Op welk eiland kom je terecht?
     */
    public static String eilandVoor(ItemStack stack) {
        // Null, empty or unmatched items all start on the plein.
        if (stack == null || stack.isEmpty()) {
            return "plein";
        }
        // The first matching tag in VOLGORDE wins, so an item in several tags starts on the
        // earliest island.
        for (String eiland : VOLGORDE) {
            if (stack.is(tag(eiland))) {
                return eiland;
            }
        }
        return "plein";
    }

}
