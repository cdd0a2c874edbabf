/*
 * Builds and removes the block frames of the contraption machines. frame fills a Voxels set with
 * block states per ContraSoort, relative to the anchor at the origin and laid out facing south.
 * bouw and sloop turn each entry by draai(facing), then write it into the level or clear it. The
 * TORENS table is shared by the battery towers, meterY, meterZ, meterLamp and meter, so a tower
 * index means the same tower everywhere. sloop and meter must get the anchor and facing that bouw
 * used, or they compute other positions.
 */
package nl.qualero.guhs.feature.vadsrijk.contra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.Guhs;

/**
 * De bouwwerken van de Contraptisch-machines: per {@link ContraSoort} een
 * frame van blokken rond het anker (0,0,0), dat naar de facing gedraaid
 * geplaatst en weer gesloopt kan worden.
 */
public final class Bouwwerken {
    private Bouwwerken() {}

    // ------------------------------ Blokset ------------------------------
    // vw_-decoratieblokken worden gebruikt als ze geregistreerd zijn,
    // anders valt het terug op een eenvoudig reserveblok.

    static final BlockState CU =
            Blocks.WAXED_CUT_COPPER.defaultBlockState();
    static final BlockState CUB =
            Blocks.WAXED_COPPER_BLOCK.defaultBlockState();
    static final BlockState CUO =
            Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
    static final BlockState CUOB =
            Blocks.WAXED_OXIDIZED_COPPER.defaultBlockState();
    static final BlockState ROOSTER =
            Blocks.WAXED_COPPER_GRATE.defaultBlockState();
    static final BlockState GOUD =
            Blocks.GOLD_BLOCK.defaultBlockState();
    static final BlockState GLAS =
            Blocks.GLASS.defaultBlockState();
    static final BlockState ROZE =
            Blocks.PINK_WOOL.defaultBlockState();
    static final BlockState ROZE_BETON =
            Blocks.PINK_CONCRETE.defaultBlockState();
    static final BlockState MAGENTA =
            Blocks.MAGENTA_CONCRETE.defaultBlockState();
    static final BlockState ZWART =
            Blocks.BLACK_CONCRETE.defaultBlockState();
    static final BlockState BAKSTEEN =
            Blocks.BRICKS.defaultBlockState();
    static final BlockState DONKER =
            Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    static final BlockState PAAL =
            Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
    static final BlockState STAAF = Blocks.WAXED_LIGHTNING_ROD.defaultBlockState();
    /**
     * Both lamp states fix LIT explicitly and differ only in that property, so a meter lamp is
     * switched by swapping between them.
     */
    static final BlockState LAMP_UIT =
            Blocks.WAXED_COPPER_BULB.defaultBlockState()
                    .setValue(CopperBulbBlock.LIT, false);
    static final BlockState LAMP_AAN =
            Blocks.WAXED_COPPER_BULB.defaultBlockState()
                    .setValue(CopperBulbBlock.LIT, true);

    /**
     * Returns the default state of the block registered under Guhs.id(id), or the given reserve
     * when nothing is registered there, so every frame can be built without the decoration blocks.
     */
    static BlockState deco(String id, BlockState reserve) {
        return BuiltInRegistries.BLOCK.getOptional(Guhs.id(id))
                .map(Block::defaultBlockState).orElse(reserve);
    }

    /**
     * Sets a property by name from its text value, as in met(s, "up", "true"). If the state has no
     * such property or the text doesn't parse, the state comes back unchanged, so calls can be
     * chained on fallback states.
     */
    static BlockState met(BlockState s, String naam, String waarde) {
        for (Property<?> p : s.getProperties()) {
            if (p.getName().equals(naam)) return metWaarde(s, p, waarde);
        }
        return s;
    }

    /**
     * Binds the wildcard property to a type variable so the parsed value and setValue agree in
     * type.
     */
    private static <T extends Comparable<T>> BlockState metWaarde(
            BlockState s, Property<T> p, String w) {
        return p.getValue(w).map(v -> s.setValue(p, v)).orElse(s);
    }

    // ----------------------------- Constanten ----------------------------
    /** Spiegelposities {x,z} rond de Zonnekroon, onderling minstens 3 blokken uit elkaar. */
    public static final List<int[]> SPIEGELS = spiegels();
    public static final float SPIEGEL_Y = 2.6F;
    public static final float KROON_Y = 26.0F;
    /**
     * One row per battery tower: {x, z, radius times ten, height}, centred at x + 0.5, z + 0.5.
     * Row 0 is a tower centred at (0.5, -3.5) with radius 2.6 and height 18.
     */
    public static final int[][] TORENS = {
        {0, -4, 26, 18}, {-5, -1, 21, 14}, {5, -1, 21, 14},
        {-3, 4, 21, 11}, {3, 4, 21, 11}
    };
    /** Geisers op een ring van straal 8, lampen op straal 6. */
    public static final int GEISER_RING = 8, LAMP_RING = 6;
    public static final float RAD_Y = 0.5F, RAD_Z = 2.0F, LIER_Y = 12.0F;
    public static final float SCHROEF_Y = 12.5F, SCHROEF_Z = -19.5F;
    public static final float LIFT_AS_Y = 8.0F, LIFT_ARM = 7.5F;

    /**
     * Lays out up to 120 points on a spiral. Attempt i has a radius growing with the square root
     * of i, from about 9.3 at i = 0 to about 43.9 at i = 129, and turns 2.39996323 radians per
     * step. i = 0 gives {0, 9}; i = 1 gives r ≈ 10.97 and {7, -8}. A candidate closer than 3 on
     * both axes to a kept point is dropped, so after 130 attempts the list may hold fewer than
     * 120.
     */
    private static List<int[]> spiegels() {
        List<int[]> l = new ArrayList<>();
        int n = 130;
        for (int i = 0; i < n && l.size() < 120; i++) {
            double r = 7 + 37 * Math.sqrt((i + 0.5) / n);
            double a = i * 2.39996323;
            int x = (int) Math.round(r * Math.sin(a));
            int z = (int) Math.round(r * Math.cos(a));
            boolean vrij = true;
            for (int[] p : l) {
                if (Math.abs(p[0] - x) < 3 && Math.abs(p[1] - z) < 3) {
                    vrij = false;
                    break;
                }
            }
            if (vrij) l.add(new int[] {x, z});
        }
        return l;
    }

    /** Geiser-hoek {x,z} voor slot 0..5. */
    public static int[] geiser(int i) {
        // Slots 6 and up fall back to the centre. Slots 0..5 sit every 60 degrees at radius 8,
        // rounded half up by floor(0.5 + v): slot 0 gives {8, 0}, slot 1 gives {4, 7}, since 8·sin
        // 60° ≈ 6.93.
        if (i >= 6) return new int[] {0, 0};
        double a = Math.toRadians(i * 60);
        return new int[] {
            (int) Math.floor(0.5 + GEISER_RING * Math.cos(a)),
            (int) Math.floor(0.5 + GEISER_RING * Math.sin(a))
        };
    }

    /** Lamp-hoek {x,z} voor slot i, binnen de ring van de geisers. */
    public static int[] lamp(int i) {
        // Same rounding at radius 6 but with no slot cap, so slot 6 lands on slot 0's spot {6, 0};
        // slot 1 gives {3, 5}.
        double a = Math.toRadians(i * 60);
        return new int[] {
            (int) Math.floor(0.5 + LAMP_RING * Math.cos(a)),
            (int) Math.floor(0.5 + LAMP_RING * Math.sin(a))
        };
    }

    // --------------------------- Bouwplannen -----------------------------

    /** Het frame van één soort, relatief aan het anker en ongedraaid. */
    public static Voxels frame(ContraSoort soort, ContraBlokEntity be) {
        // Each call builds a new Voxels, so bouw and sloop regenerate the plan. be is read only by
        // the battery towers and may be null there. Kinds with no case, such as VADSSCHIP, leave
        // the set empty.
        Voxels v = new Voxels();
        switch (soort) {
            case RADERKADE -> raderkade(v);
            case ZONNEKROON -> zonnekroon(v);
            case STORMVANGER -> stormvanger(v);
            case WINDVLIEGER -> windvlieger(v);
            case POORTWACHTER -> poortwachter(v);
            case STOOMGEISERS -> stoomgeisers(v);
            case HEMELORRERY -> hemelorrery(v);
            case RADERLIFT -> raderlift(v);
            case BUBBELBATTERIJEN -> batterijen(v, be);
            case VADSSCHROEF -> vadsschroef(v);
            case STOOMCARROUSEL -> carrousel(v);
            case GUHRAD -> v.blok(0, 0, -4, 0, 0, -6, CUB)
                    .blok(-1, -1, -6, 1, 1, -6, GOUD);
            default -> { }
        }
        // bouw calls setBlock for every entry, so an entry at the origin would replace the machine
        // block and its block entity. Clearing it after all shapes are drawn removes whatever any
        // of them put there.
        v.wis(0, 0, 0);                       // het ankerblok zelf niet overschrijven
        return v;
    }

    // De Raderkade — glazen buis met koperen ringen omhoog.
    private static void raderkade(Voxels v) {
        // With the glass fallback neither up nor down exists, and met leaves the state as it is.
        BlockState buis = met(met(deco("vw_gloeibuis", GLAS), "up", "true"),
                "down", "true");
        // Column at x 8, z 3: (y + 3) % 4 == 0 puts copper at y = -3, 1, 5 and 9 and tube
        // elsewhere. y + 3 is never negative here, so % is a plain remainder.
        for (int y = -3; y <= 12; y++) {
            v.zet(8, y, 3, (y + 3) % 4 == 0 ? CUB : buis);
        }
        v.blok(7, 13, 2, 9, 13, 3, CUB).blok(7, 14, 2, 9, 14, 3, GOUD);
    }

    // De Zonnekroon — koperen toren met roze spiraal, spiegelpalen eromheen.
    private static void zonnekroon(Voxels v) {
        // The pink spiral turns 0.5 radians per level at radius 2.2: y 0 gives (0, 2), and y 1
        // gives (1, 2) from 2.2·sin 0.5 ≈ 1.05 and 2.2·cos 0.5 ≈ 1.93. Copper rings go at y 0, 6,
        // 12 and 18.
        for (int y = 0; y <= 21; y++) {
            v.cilinderY(.5, .5, y, y, 2.6, 0, CUO);                // verweerd koper
            double a = y * 0.5;
            int sx = (int) Math.floor(0.5 + 2.2 * Math.sin(a));
            int sz = (int) Math.floor(0.5 + 2.2 * Math.cos(a));
            v.zet(sx, y, sz, ROZE_BETON);                          // roze spiraal
            if (y % 6 == 0) v.ringY(y, y, .5, .5, 1.6, 2.6, CUB);
        }
        v.cilinderY(.5, .5, 22, 22, 3.6, 0, CUB);                  // plateau
        v.ringY(23, 23, .5, .5, 2.6, 3.6, GOUD);                   // gouden ring
        for (int[] p : SPIEGELS) v.zet(p[0], 0, p[1], PAAL).zet(p[0], 1, p[1], PAAL);
    }

    // De Stormvanger — open koperen vakwerk-piramide met bliksemafleider.
    private static void stormvanger(Voxels v) {
        // The legs run from the base corners at ±4 to the top corners at ±1 at height 26. The .5
        // offsets put the end points on block centres.
        int top = 26;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                v.lijn(sx * 4 + .5, .5, sz * 4 + .5,
                        sx * 1 + .5, top + .5, sz * 1 + .5, 0, CUB);   // poten
            }
        }
        // Grate bands at y 5, 10, 15, 20 and 25 follow the taper: half-width w = 4 - 3y/26, so
        // 3.42 at y 5 and 1.12 at y 25. Each diagonal starts at corner a of the band 5 levels
        // down, rescaled from w to that band's w0, and ends at the next corner b of this band. At
        // y 5 the lower band is the base, with w0 = 4.
        for (int y = 5; y < top; y += 5) {
            double w = 4 - 3.0 * y / top;
            double[][] hoek = {{-w, -w}, {w, -w}, {w, w}, {-w, w}};
            for (int i = 0; i < 4; i++) {
                double[] a = hoek[i], b = hoek[(i + 1) % 4];
                v.lijn(a[0] + .5, y + .5, a[1] + .5, b[0] + .5, y + .5, b[1] + .5, 0, ROOSTER);
                double w0 = 4 - 3.0 * (y - 5) / top;
                v.lijn(a[0] / w * w0 + .5, y - 4.5, a[1] / w * w0 + .5,
                        b[0] + .5, y + .5, b[1] + .5, 0, CU);          // diagonaal
            }
        }
        v.blok(-1, top, -1, 1, top + 1, 1, GOUD);                  // kroonplatform
        v.zet(0, top + 2, 0, deco("vw_teslabol", STAAF));          // bliksemafleider
        v.ringY(0, 0, 6.5, .5, 1.4, 2.9, CUB);
        v.bol(6.5, 3.4, .5, 2.8, 1.9, GLAS);
        v.lijn(4, 1.5, .5, 2.5, 1.5, .5, 0, CUB);
    }

    // De Windvlieger — koperen en bakstenen huisje met koepel.
    private static void windvlieger(Voxels v) {
        // A 5×5 shell from y 0 to 4, filled only on the outer ring. It leaves a two-high door at x
        // 0, z 2 and puts copper blocks on the corners. The other wall blocks are cut copper on
        // the top layer and bricks below.
        for (int y = 0; y <= 4; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    boolean rand = Math.abs(x) == 2 || Math.abs(z) == 2;
                    boolean deur = z == 2 && x == 0 && y <= 1;
                    if (rand && !deur) {
                        v.zet(x, y, z, Math.abs(x) == 2 && Math.abs(z) == 2 ? CUB
                                : (y == 4 ? CU : BAKSTEEN));
                    }
                }
            }
        }
        v.blok(-2, 5, -2, 2, 5, 2, CU);                            // dak
        v.ui(0.5, 0.5, 6, 2.6, 5, CUOB);
        v.zet(0, 11, 0, GOUD);                                     // gouden top
    }

    // De Poortwachter — twee pilaren met gouden kappen, open passage ertussen.
    private static void poortwachter(Voxels v) {
        v.blok(-3, -5, -1, -1, 1, 1, CUB).blok(1, -5, -1, 3, 1, 1, CUB);    // pilaren
        v.blok(-3, 2, -1, -1, 2, 1, GOUD).blok(1, 2, -1, 3, 2, 1, GOUD);     // kappen
        v.cilinderY(.5, .5, 3, 12, 3.6, 0, CUO);                            // bovenbouw
        v.ringY(5, 5, .5, .5, 2.6, 3.6, GOUD).ringY(11, 11, .5, .5, 2.6, 3.6, GOUD);
        v.blok(-1, 7, 3, 1, 9, 3, GLAS);                                   // het Oog
        v.blok(-1, 13, -1, 1, 13, 1, CUB);
    }

    // De Stoomgeisers — voet met zes geisers en lampen, vulkaankegel erachter.
    private static void stoomgeisers(Voxels v) {
        v.cilinderY(.5, .5, -1, -1, 3.6, 0, CUO);                          // voet
        v.ringY(0, 0, .5, .5, 2.6, 3.6, GOUD);                              // kroonlijst
        v.blok(-1, 0, -1, 1, 0, 1, ROOSTER);                               // middenplatform
        // Geyser i and its lamp foot share the same 60° bearing, at radius 8 and 6.
        for (int i = 0; i < 6; i++) {
            int[] g = geiser(i), l = lamp(i);
            v.cilinderY(g[0] + .5, g[1] + .5, -1, -1, 1.9, 0, CUO);        // steunkolom
            v.ringY(0, 0, g[0] + .5, g[1] + .5, .9, 1.9, CUB);             // halsband
            v.zet(g[0], 0, g[1], ROOSTER);                                 // geisermond
            v.zet(l[0], -1, l[1], ROOSTER);                                // lampvoet
        }
        v.blok(-3, 0, -11, 3, 1, -11, DONKER);                              // kraterkom
        // Height h = 4 + (3 - |x|) peaks at 7 for x 0 and drops to 4 at x ±3, with gold one block
        // above each column.
        for (int x = -3; x <= 3; x++) {                                    // vulkaankegel
            int h = 4 + (3 - Math.abs(x));
            v.blok(x, 0, -12, x, h, -12, CUB);
            v.zet(x, h + 1, -12, GOUD);
        }
        v.blok(-3, 0, -13, 3, 3, -13, BAKSTEEN);                            // basis
    }

    // De Hemelorrery — koperen voet, koperen as, gouden plateau.
    private static void hemelorrery(Voxels v) {
        v.blok(-1, 0, -1, 1, 0, 1, CU);                                    // voet
        v.blok(0, 1, 0, 0, 4, 0, CUB);                                     // as
        v.blok(-1, 5, -1, 1, 5, 1, GOUD);                                  // plateau
    }

    // De Raderlift — bakstenen schacht met koperen pilaren en een beugel erboven.
    private static void raderlift(Voxels v) {
        v.blok(-8, -2, -1, -7, 6, 1, BAKSTEEN);                            // schacht
        v.blok(-8, -2, -1, -8, 6, -1, CUB).blok(-8, -2, 1, -8, 6, 1, CUB);  // pilaren
        v.blok(-7, 7, 0, -7, 8, 0, GOUD).blok(-8, 7, -1, -8, 9, 1, CUB)
                .blok(-7, 9, -1, -7, 9, 1, CUB);                            // beugel
    }

    // De Bubbelbatterijen — vijf glazen torens met lamp-meters.
    private static void batterijen(Voxels v, ContraBlokEntity be) {
        for (int t = 0; t < TORENS.length; t++) {
            int[] d = TORENS[t];
            double cx = d[0] + .5, cz = d[1] + .5, r = d[2] / 10.0;
            int h = d[3];
            v.cilinderY(cx, cz, 0, 0, r + 0.6, 0, CU);                     // voet
            for (int y = 1; y < h; y++) {
                v.cilinderY(cx, cz, y, y, r, r - 1.0, y % 4 == 0 ? CUB : GLAS); // wand
            }
            v.cilinderY(cx, cz, h, h, r + 0.6, 0, CUO);                    // kopplaat
            for (int j = 1; j <= 3; j++) {                                  // spits
                v.cilinderY(cx, cz, h + j, h + j,
                        Math.max(0.6, r + 0.6 - j * 0.9), 0, CUO);
            }
            v.zet(d[0], h + 4, d[1], CUB).zet(d[0], h + 5, d[1], GOUD)
                    .zet(d[0], h + 6, d[1], STAAF); // ontlader
            // vier meterlampen, verspreid over de hoogte van de toren
            int vul = be == null ? 4 : be.vulling(t);
            for (int k = 0; k < 4; k++) {
                v.zet(d[0], meterY(t, k), meterZ(t), vul > k ? LAMP_AAN : LAMP_UIT);
            }
        }
    }

    /** y-hoogte van meterlamp k (0..3) van toren t. */
    static int meterY(int t, int k) {
        // Spreads the lamps from y 2 up to h - 2, multiplying before the integer division. Tower 0
        // (h 18) gets 2, 6, 11, 16; dividing first would give 2, 6, 10, 14.
        int h = TORENS[t][3];
        return 2 + k * (h - 4) / 3;
    }

    /** z-positie aan de voorkant van de toren waar de lampen hangen. */
    static int meterZ(int t) {
        // Works out to floor(z + radius), the +z side of the wall. Tower 0: floor(-4 + 2.6) = -2;
        // tower 1: floor(-1 + 2.1) = 1.
        int[] d = TORENS[t];
        return (int) Math.floor(d[1] + .5 + d[2] / 10.0 - 0.5);
    }

    // De Vadsschroef — koperen voet met een verhoogd huisje en schroefkoepel.
    private static void vadsschroef(Voxels v) {
        v.blok(0, -3, 0, 0, -2, 0, CUB);                                   // voet
        v.blok(-1, -3, -1, 1, -3, 1, CU);                                  // mantel
        // Only the rim of x -2..2, z -22..-18 is built. The opening skips z -18 cells where x² +
        // (y - 11.5)² < 7: at y 12 that is 0.25 + x², below 7 for every |x| ≤ 2. So the face is
        // open from y 10 to 13, with only x 0 open at y 14.
        for (int y = 10; y <= 15; y++) {                                   // huisje met opening en raam
            for (int x = -2; x <= 2; x++) {
                for (int z = -22; z <= -18; z++) {
                    boolean rand = Math.abs(x) == 2 || z == -22 || z == -18;
                    boolean op = z == -18 && x * x + (y - 11.5) * (y - 11.5) < 7;
                    boolean raam = x == 2 && z == -20 && (y == 12 || y == 13);
                    if (!rand || op || raam) continue;
                    v.zet(x, y, z, Math.abs(x) == 2 && (z == -22 || z == -18) ? CUB
                            : (y == 15 ? CU : BAKSTEEN));
                }
            }
        }
        for (int y = 2; y <= 9; y++) {                                     // koperen poten
            v.zet(-2, y, -22, CUB).zet(-2, y, -18, CUB)
                    .zet(2, y, -22, CUB).zet(2, y, -18, CUB);
        }
        v.blok(-2, 9, -22, 2, 9, -18, CU).blok(-2, 16, -22, 2, 16, -18, CU); // vloer en dak
        v.ui(0.5, -19.5, 17, 2.6, 4, CUOB);                                // koepel
        v.zet(0, 21, -20, GOUD);                                           // gouden top
        v.blok(3, 12, -20, 4, 12, -20, CU).blok(3, 13, -21, 4, 13, -21, CU)
                .blok(3, 13, -19, 4, 13, -19, CU);                         // motorkast
    }

    // Het Stoomcarrousel — koperen trommel met gouden rand en bedieningsblok.
    private static void carrousel(Voxels v) {
        v.cilinderY(.5, .5, -1, -1, 4.6, 0, CU);                           // fundering
        v.cilinderY(.5, .5, 0, 0, 3.7, 0, CUB);                            // trommel
        v.ringY(0, 0, .5, .5, 3.7, 4.6, GOUD);                             // gouden rand
        v.blok(-1, 1, 3, 1, 1, 3, DONKER);                                 // bedieningsblok
        v.blok(-1, 2, 3, -1, 3, 3, CUB).blok(0, 2, 3, 0, 4, 3, CUB).blok(1, 2, 3, 1, 3, 3, CUB); // schoren
        v.zet(-1, 4, 3, GOUD).zet(0, 5, 3, GOUD).zet(1, 4, 3, GOUD);        // gouden kap
    }

    // --------------------------- Bouwen / slopen -------------------------

    public static Rotation draai(Direction facing) {
        // Frames are laid out facing south (+z), so SOUTH and any vertical facing keep them
        // unchanged. The other facings turn +z toward the facing: WEST uses CLOCKWISE_90, which
        // sends (0, 0, 1) to (-1, 0, 0).
        return switch (facing) {
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            default -> Rotation.NONE;
        };
    }

    /** Plaats het frame gedraaid rond het anker; geeft het aantal geplaatste blokken. */
    public static int bouw(ServerLevel level, BlockPos anker, ContraSoort soort, Direction facing,
            ContraBlokEntity be) {
        Rotation r = draai(facing);
        // A one-element array lets the lambda update the count. It counts every entry passed to
        // setBlock, whether or not the world changed.
        int[] n = {0};
        frame(soort, be).elk((p, s) -> {
            BlockPos w = anker.offset(p.rotate(r));
            // Position and state are turned by the same rotation, so directional properties stay
            // aligned with the frame. The flags update clients but skip neighbour notifications
            // and shape updates, so states set here, like the tube's up and down, aren't
            // recomputed.
            level.setBlock(w, s.rotate(r), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            n[0]++;
        });
        return n[0];
    }

    /** Wis het frame (alleen posities waar nog het blok van het frame staat). */
    public static void sloop(
            ServerLevel level, BlockPos anker, ContraSoort soort, Direction facing, ContraBlokEntity be) {
        Rotation r = draai(facing);
        frame(soort, be).elk((p, s) -> {
            BlockPos w = anker.offset(p.rotate(r));
            // Compares block type only, so a meter lamp matches lit or unlit, while any other
            // block in its place stays. Since be only changes lamp states, it has no effect on
            // what is removed.
            if (level.getBlockState(w).is(s.getBlock())) {
                level.setBlock(w, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        });
    }

    /** Wereldpositie van meterlamp (toren,k). */
    public static BlockPos meterLamp(BlockPos anker, Direction facing, int toren, int k) {
        // Same position that batterijen gives lamp k of that tower, turned by the same rotation.
        int[] d = TORENS[toren];
        return anker.offset(new BlockPos(d[0], meterY(toren, k), meterZ(toren)).rotate(draai(facing)));
    }

    /** De uit- of aan-toestand van een meterlamp. */
    public static BlockState lamp(boolean aan) {
        return aan ? LAMP_AAN : LAMP_UIT;
    }

    /** Zet de vier meterlampen van een toren naar de vulling. */
    static void meter(ServerLevel level, BlockPos anker, Direction facing, int toren, int vulling) {
        // Only positions still holding a copper bulb change, so a broken or replaced lamp is not
        // restored. A fill of 0 turns all four off; 4 or more turns all on.
        Rotation r = draai(facing);
        int[] d = TORENS[toren];
        for (int k = 0; k < 4; k++) {
            BlockPos w = anker.offset(new BlockPos(d[0], meterY(toren, k), meterZ(toren)).rotate(r));
            if (level.getBlockState(w).getBlock() instanceof CopperBulbBlock) {
                level.setBlock(w, vulling > k ? LAMP_AAN : LAMP_UIT, Block.UPDATE_CLIENTS);
            }
        }
    }
}
