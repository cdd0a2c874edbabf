/*
 * Looks up a pixel by row-major index y × breed + x, so (1, 2) in a 4-wide sprite is index 9.
 */
package nl.qualero.guhs.feature.guhpixel.guhkade.spel;

/** Een plaatje van {@code breed} bij {@code hoog} pixels, rij na rij in ARGB (0 is doorzichtig). */
public record Sprite(int breed, int hoog, int[] pixels) {

    /** De kleur op (x, y). */
    public int kleur(int x, int y) {
        return pixels[y * breed + x];
    }
}
