/*
 * Holds the shape builder's settings, read from an NBT tag. Missing keys get defaults: 9×9×9,
 * hollow, thickness 1, text "GUH", overhang 1, gables on. van does not clamp anything, so values
 * stay out of range until begrensd is applied.
 */
package nl.qualero.guhs.feature.bouwhulp.vormen;

import net.minecraft.nbt.CompoundTag;

public record VormInstelling(
        Vormen.Vorm vorm, Daken.Dak dak,
        int b, int h, int d,
        boolean hol,
        int dikte,
        Mix wand, Mix rand,
        String tekst, int overstek,
        boolean gevels) {

    /**
     * Flags are stored as ints, and any non-zero value means true. Mix.laad skips unknown ids and
     * duplicates.
     */
    public static VormInstelling van(CompoundTag t) {
        return new VormInstelling(
                Vormen.Vorm.van(t.getIntOr("vorm", 0)),
                Daken.Dak.van(t.getIntOr("dak", 0)),
                t.getIntOr("b", 9),
                t.getIntOr("h", 9),
                t.getIntOr("d", 9),
                t.getIntOr("hol", 1) != 0,
                t.getIntOr("dikte", 1),
                Mix.laad(t.getListOrEmpty("wand")),
                Mix.laad(t.getListOrEmpty("rand")),
                t.getStringOr("tekst", "GUH"),
                t.getIntOr("overstek", 1),
                t.getIntOr("gevels", 1) != 0);
    }

    /** Maten op 1..max, dikte op 1..4 en overstek op 0..2 klemmen. */
    public VormInstelling begrensd(int max) {
        // With max 16, b=40, dikte=0 and overstek=5 become 16, 1 and 2. The mixes and text pass
        // through unchanged.
        return new VormInstelling(vorm, dak,
                klem(b, max), klem(h, max), klem(d, max),
                hol, Math.max(1, Math.min(4, dikte)),
                wand, rand, tekst, Math.max(0, Math.min(2, overstek)), gevels);
    }

    /**
     * The lower bound is applied last, so a max below 1 still yields 1.
     */
    private static int klem(int v, int max) {
        return Math.max(1, Math.min(max, v));
    }
}
