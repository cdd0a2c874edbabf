package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

/** Een boterham als 32×32-plaatje: brood met korst, boter en hagelslag op
 *  een geruit kleedje. */
public final class Boterham {

    private Boterham() {
    }

    private static final int BLAUW = -9455906, BLAUW_D = -10837813;
    private static final int KORST = -5739980, KORST_D = -8500702;
    private static final int BROOD = -796766, BROOD_L = -267836;
    private static final int BOTER = -7558, HAGEL = -10799840, HAGEL_R = -2074981;

    /** Een boterham, 32×32. */
    public static int[] teken() {
        int groeste = Wapen.N;
        int[] pixels = new int[groeste * groeste];
        for (int y = 0; y < groeste; y++) {
            for (int x = 0; x < groeste; x++) {
                // De tafel: een geruit kleedje.
                pixels[y * groeste + x] = ((x / 4 + y / 4) % 2 == 0) ? BLAUW : BLAUW_D;

                // Layers from the outside in: 1 dark crust, 2 crust, 3 bread, 4 bread with butter.
                int diep = diepte(x, y);
                if (diep > 0) {
                    pixels[y * groeste + x] = diep == 1 ? KORST_D
                            : diep == 2 ? KORST
                            // Lichter brood in het bovenste deel.
                            : (y < 14 ? BROOD_L : BROOD);
                }
                // Boter op de binnenste laag.
                if (diep > 3) {
                    pixels[y * groeste + x] = BOTER;
                    // Hagelslag in een vast patroon.
                    int h = (x * 7 + y * 5) % 13;
                    if (h == 0 || h == 6) {
                        pixels[y * groeste + x] = h == 0 ? HAGEL : HAGEL_R;
                    }
                }
            }
        }
        return pixels;
    }

    /** Hoe diep deze pixel in de boterham zit (0 = erbuiten, 4 = de
     *  binnenste laag): een kop met twee bollen boven een lijf. */
    private static int diepte(int x, int y) {
        // The innermost layer is tested first, so a pixel gets the deepest layer it falls in. Each
        // layer shrinks by one pixel from the one outside it.
        for (int laag = 4; laag > 0; laag--) {
            int inset = laag - 1;
            // 15.5 is the middle of the 32 columns.
            double dx = x - 15.5;
            // De twee bollen van de kop.
            boolean kop = y >= 6 + inset && y < 14
                    && ((Math.abs(dx) - 5.0) * (Math.abs(dx) - 5.0) + (y - 11.5) * (y - 11.5)
                    < (6 - inset) * (6 - inset));
            // Het lijf daaronder.
            boolean lijf = y >= 12 && y < 26 - inset
                    && Math.abs(dx) < (9 - inset);
            // Het midden tussen de twee bollen.
            boolean poot = y >= 6 + inset && y < 14
                    && Math.abs(dx) < (5 - inset);
            if (kop || lijf || poot) {
                return laag;
            }
        }
        return 0;
    }
}
