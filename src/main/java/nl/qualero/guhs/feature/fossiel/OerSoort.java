/*
 * Links each ancient species to a short id and its guh variant, and finds a species again from a
 * fossil item stack, an id or a variant. Each lookup scans values() in declaration order, returns
 * the first match, and gives null when nothing matches.
 */
package nl.qualero.guhs.feature.fossiel;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhVariant;

/**
 * Eén regel per oeroude soort, met zijn guh-variant.
 */
public enum OerSoort {
    MAMMOET("mammoet", GuhVariant.MAMMOETGUH),
    TGUH("tguh", GuhVariant.TGUH),
    PTERO("pteroguh", GuhVariant.PTEROGUH),
    STOKSTAARTJE("stokstaartje", GuhVariant.STOKSTAARTJEGUH);

    public final String id;
    public final GuhVariant variant;

    OerSoort(String id, GuhVariant variant) {
        this.id = id;
        this.variant = variant;
    }

    /** Item-id in de registry: {@code fossiel_<soort>}. */
    public String fossiel() {
        // The name is built from the id, not from the variant, so PTERO gives "fossiel_pteroguh".
        return "fossiel_" + id;
    }

    /** Welke soort dit fossiel-item is, of {@code null}. */
    @Nullable
    public static OerSoort van(ItemStack stack) {
        for (OerSoort s : values()) {
            // An empty stack never matches, so every loop pass fails and the method ends with
            // null.
            if (!stack.isEmpty() && stack.is(FossielFeature.FOSSIELEN.get(s).get())) return s;
        }
        return null;
    }

    @Nullable
    public static OerSoort byId(String id) {
        for (OerSoort s : values()) {
            // The match is exact and case-sensitive: "pteroguh" finds PTERO, but "ptero" gives
            // null.
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    @Nullable
    public static OerSoort van(GuhVariant variant) {
        for (OerSoort s : values()) {
            // A variant with no species, such as NORMAL, falls through to null.
            if (s.variant == variant) return s;
        }
        return null;
    }
}
