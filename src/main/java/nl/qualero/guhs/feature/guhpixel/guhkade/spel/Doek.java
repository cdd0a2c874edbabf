package nl.qualero.guhs.feature.guhpixel.guhkade.spel;

/** Waar een pixelspel op tekent: gekleurde rechthoeken (ARGB) en sprites, in spel-pixels. */
public interface Doek {

    /** Een rechthoek van {@code b} bij {@code h} pixels met (x, y) als linkerbovenhoek. */
    void rect(int x, int y, int b, int h, int argb);

    /** Een sprite met (x, y) als linkerbovenhoek. */
    void sprite(Sprite s, int x, int y);
}
