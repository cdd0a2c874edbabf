/*
 * Fixed world data for the zone-4 animals: kite anchor and kite positions with sizes and colours,
 * the turtle's route points with its stop, the jetty block and the expected route length. The
 * GameTests in this package check these values against each other and against the zone bounds.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.dieren;

import java.util.List;

public final class Z4DierenPlekken {
    private Z4DierenPlekken() {
    }

    /**
     * Vlieger: anker-x/y/z, vlieger-x/y/z, grootte, kleur, kleur2 (RGB).
     */
    public record Vlieger(double ax, double ay, double az, double x, double y, double z, float grootte, int kleur, int kleur2) {
    }

    /**
     * Each kite must hang more than 4 blocks above its anchor (the first: 92 versus 85), stay
     * inside zone 4 and have a size between 1 and 8; the tests also require at least 15 entries.
     */
    public static final List<Vlieger> VLIEGERS = List.of(
            new Vlieger(1841.5, 85.0, -484.5, 1843.5, 92.0, -486.5, 1.6f, 16742570, 16777215),
            new Vlieger(1844.5, 85.0, -484.5, 1846.5, 94.0, -485.5, 1.6f, 9231610, 16777215),
            new Vlieger(1847.5, 85.0, -484.5, 1849.5, 96.0, -484.5, 1.6f, 16770680, 16777215),
            new Vlieger(2283.5, 66.0, -642.5, 2300.1, 105.5, -626.8, 3.5f, 16742570, 11835130),
            new Vlieger(2281.5, 72.0, -658.5, 2294.7, 103.5, -651.6, 3.3f, 9231610, 8578730),
            new Vlieger(2306.5, 89.0, -654.5, 2331.0, 119.0, -647.4, 3.9f, 16770680, 16755320),
            new Vlieger(2278.5, 65.0, -675.5, 2304.6, 87.9, -666.8, 3.3f, 11835130, 16777215),
            new Vlieger(2315.5, 91.0, -662.5, 2333.3, 120.2, -650.4, 3.6f, 8578730, 16407180),
            new Vlieger(2287.5, 74.0, -670.5, 2301.1, 101.6, -665.7, 3.5f, 16755320, 16742570),
            new Vlieger(2272.5, 65.0, -659.5, 2297.9, 85.3, -642.6, 4.1f, 16777215, 9231610),
            new Vlieger(2313.5, 91.0, -664.5, 2331.0, 123.1, -650.5, 3.4f, 16407180, 16770680),
            new Vlieger(2283.5, 74.0, -660.5, 2302.2, 106.3, -649.1, 4.1f, 16742570, 11835130),
            new Vlieger(2301.5, 78.0, -646.5, 2314.4, 112.9, -636.6, 3.0f, 9231610, 8578730),
            new Vlieger(2299.5, 88.0, -655.5, 2317.0, 117.5, -645.2, 2.9f, 16770680, 16755320),
            new Vlieger(2295.5, 74.0, -676.5, 2311.5, 116.2, -664.6, 4.0f, 11835130, 16777215),
            new Vlieger(2284.5, 74.0, -666.5, 2298.4, 97.8, -658.2, 3.1f, 8578730, 16407180),
            new Vlieger(2300.5, 97.0, -664.5, 2330.0, 133.0, -649.0, 7.0f, 16742580, 16777215));
    /**
     * Route points as x/z pairs only; the turtle's height is not stored here.
     */
    public static final double[][] DOBBER_ROUTE = {
            {2258.3, -417.6}, {2265.3, -424.7}, {2272.3, -431.8}, {2295.0, -463.0},
            {2311.0, -461.0}, {2325.0, -456.0}, {2337.0, -448.0}, {2346.0, -438.0},
            {2351.0, -427.0}, {2351.0, -416.0}, {2348.0, -404.0}, {2340.0, -394.0},
            {2329.0, -386.0}, {2316.0, -380.0}, {2300.0, -376.0}, {2284.0, -376.0},
            {2268.0, -378.0}, {2254.0, -383.0}, {2242.0, -391.0}, {2233.0, -401.0}};
    /**
     * Index into DOBBER_ROUTE: point {2265.3, -424.7} lies about 8.9 blocks from the jetty centre
     * (2258.5, -430.5), within the 9 the test allows.
     */
    public static final int DOBBER_HALTE = 1;
    public static final int DOK_X = 2258, DOK_Y = 64, DOK_Z = -431;
    /**
     * The built route's length must come within 3% of this, so within about 9.6 blocks.
     */
    public static final double LENGTE = 318.5;

    /**
     * The route test fails unless this is 0.
     */
    public static final int CHECK_FOUTEN = 0;
}
