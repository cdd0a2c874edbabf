package nl.qualero.guhs.feature.erfenis;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;

/**
 * Zet een basis in de wereld: het eiland eromheen, de grond, de plukjes, de
 * kavels, de paden, de deco en de gebouwen.
 */
public final class Stempel {

    /** Vlaggen voor setBlock (18). */
    private static final int VLAG = 18;

    private Stempel() {}

    /**
     * Order matters because each step overwrites the last. The island comes first, then every plot
     * column is reset to grass with air above it. Leftover plukjes and unbought kavels are then
     * stamped on that clean ground, and paths, deco and buildings follow. Only after all of this
     * is moetStempelen cleared.
     */
    public static void stempel(ServerLevel level, BlockPos o, Base b) {
        eiland(level, o, b);
        for (int x = 0; x < 104; x++) {
            for (int z = 0; z < 104; z++) {
                kolomLeeg(level, o.offset(x, 0, z));
            }
        }
        // Cleared plukjes need no work here, because kolomLeeg already left grass in their place.
        for (int n = 0; n < 72; n++) {
            if (!b.opgeruimd[n]) {
                plukje(level, o, b, n);
            }
        }
        for (int k = 0; k < 16; k++) {
            if (!b.kavelGekocht(k)) {
                kavel(level, o, b, k);
            }
        }
        paden(level, o, b, 0, 0, 104, 104);
        for (Base.Deco d : b.deco) {
            GebouwVormen.stempelDeco(level, d.id(),
                    o.offset(d.x(), 0, d.z()), d.rot());
        }
        for (Gebouw g : b.gebouwen) {
            vorm(level, o, b, g);
        }
        b.moetStempelen = false;
    }

    /** Stempelt één gebouw opnieuw. */
    public static void gebouw(ServerLevel level, BlockPos o, Base b, Gebouw g) {
        vorm(level, o, b, g);
    }

    /** Wist een vak en legt de paden daarin opnieuw. */
    public static void wis(ServerLevel level, BlockPos o, Base b, int x, int z, int w, int h) {
        GebouwVormen.wis(level, o.offset(x, 0, z), w, h);
        paden(level, o, b, x, z, w, h);
    }

    /** Zet het n-de plukje neer, of wist zijn 8x8-vak als het opgeruimd is. */
    public static void plukje(ServerLevel level, BlockPos o, Base b, int n) {
        int[] h = Plot.plukjeHoek(n);
        if (b.opgeruimd[n]) {
            GebouwVormen.wis(level, o.offset(h[0], 0, h[1]), 8, 8);
        } else {
            GebouwVormen.stempelPlukje(level, o.offset(h[0], 0, h[1]),
                    b.plukjeSoort(n));
        }
    }

    /** Wist een kavel; is hij nog niet gekocht, dan komt er wilde grond met
     *  gras, paardenbloemen en hekpaaltjes langs de rand. */
    public static void kavel(ServerLevel level, BlockPos o, Base b, int k) {
        int[] v = Plot.kavelVak(k);
        GebouwVormen.wis(level, o.offset(v[0], 0, v[1]), v[2], v[3]);
        if (b.kavelGekocht(k)) return;
        // Multiplication binds tighter than ^, so the seed is lsb ^ (k * 7919). The same kavel of
        // the same base therefore always gets the same pattern on a restamp.
        Random rng = new Random(b.id.getLeastSignificantBits() ^ k * 7919L);
        for (int x = 0; x < v[2]; x++) {
            for (int z = 0; z < v[3]; z++) {
                BlockPos g = o.offset(v[0] + x, 0, v[1] + z);
                zet(level, g, rng.nextInt(5) == 0 ? Blocks.PODZOL.defaultBlockState()
                        : Blocks.GRASS_BLOCK.defaultBlockState());
                // r runs from 0 to 9: 0 to 3 gives short grass (40%), 4 gives a dandelion (10%),
                // and the rest gives nothing.
                int r = rng.nextInt(10);
                if (r < 4) zet(level, g.above(), Blocks.SHORT_GRASS.defaultBlockState());
                else if (r == 4) zet(level, g.above(), Blocks.DANDELION.defaultBlockState());
                // Hekpaaltjes langs de rand.
                boolean rand = x == 0 || z == 0 || x == v[2] - 1 || z == v[3] - 1;
                // Placed after the plants, so a post replaces them. Along the z == 0 edge this
                // puts posts at x = 0, 4, 8 and so on.
                if (rand && (x + z) % 4 == 0) {
                    zet(level, g.above(), Blocks.OAK_FENCE.defaultBlockState());
                }
            }
        }
    }

    /** Legt de paden in een vak, waar geen gebouw staat; de vorm van elke tegel
     *  hangt af van welke buren ook pad zijn (bitmasker N=1, O=2, Z=4, W=8). */
    static void paden(ServerLevel level, BlockPos o, Base b, int x0, int z0, int w, int h) {
        if (b == null) return;
        for (int x = x0; x < x0 + w; x++) {
            for (int z = z0; z < z0 + h; z++) {
                int p = pad(b, x, z);
                // p comes from an unsigned byte, so it is 0..255 and p <= 0 only catches 0. Tiles
                // under a building keep the building.
                if (p <= 0 || b.op(x, z) != null) continue;
                int v = 0;
                // Neighbours outside the plot count as no path. A path to the north and east gives
                // v = 1 | 2 = 3.
                if (pad(b, x, z - 1) > 0) v |= 1;
                if (pad(b, x + 1, z) > 0) v |= 2;
                if (pad(b, x, z + 1) > 0) v |= 4;
                if (pad(b, x - 1, z) > 0) v |= 8;
                // p is a 1-based index into padSoorten; an index past the end falls back to
                // "zandpaadje".
                String soort = p - 1 < b.padSoorten.size()
                        ? b.padSoorten.get(p - 1) : "zandpaadje";
                GebouwVormen.pad(level, o.offset(x, 0, z), soort, v);
            }
        }
    }

    private static int pad(Base b, int x, int z) {
        // Flat array with x as the major index: (2, 5) is entry 2 * 104 + 5 = 213. opPlot is
        // checked first, so coordinates outside the plot never index the array.
        return Plot.opPlot(x, z) ? b.paden[x * 104 + z] & 0xff : 0;
    }

    // ---------- helpers ----------

    private static void vorm(ServerLevel level, BlockPos o, Base b, Gebouw g) {
        BlockPos hoek = o.offset(g.x, 0, g.z);
        // Met de beloning "bureau_eindlook" krijgt het detectivebureau de vorm
        // van zijn hoogste level.
        int vormLevel = g.level;
        if (g.type == GebouwType.DETECTIVEBUREAU && g.level > 0
                && b.beloningen.contains("bureau_eindlook"))
            vormLevel = GebouwVormen.levels(g.type.id);
        GebouwVormen.stempel(level, g.type.id, vormLevel,
                g.palet, hoek, g.rot);
        Afwerking.naStempel(level, b, g, hoek);
        // Steigers op de vier hoeken zolang het gebouw in aanbouw is.
        if (g.level > 0 && b.inAanbouw(g)) {
            // Capped at 23 so the scaffolding stays inside the 24 blocks of air that kolomLeeg
            // clears.
            int hoog = Math.min(23, g.type.hoogte(g.level));
            for (int[] c : new int[][]{{0, 0}, {g.b() - 1, 0},
                    {0, g.d() - 1}, {g.b() - 1, g.d() - 1}}) {
                for (int y = 1; y <= hoog; y++) {
                    zet(level, hoek.offset(c[0], y, c[1]),
                            Blocks.SCAFFOLDING.defaultBlockState());
                }
            }
        }
    }

    /** Gras op de grond en lucht tot 24 blokken erboven. */
    private static void kolomLeeg(ServerLevel level, BlockPos grond) {
        zet(level, grond, Blocks.GRASS_BLOCK.defaultBlockState());
        for (int y = 1; y <= 24; y++) {
            zet(level, grond.above(y), Blocks.AIR.defaultBlockState());
        }
    }

    private static void zet(ServerLevel level, BlockPos p, BlockState st) {
        // BlockStates are shared instances, so != is enough to skip writes that would change
        // nothing on a restamp.
        if (level.getBlockState(p) != st) {
            level.setBlock(p, st, VLAG);
        }
    }

    /** Het zwevende eiland rond de plot: een pad van kersenplanken om de plot,
     *  lantaarns op de hoeken, een naambord aan de voorkant en bloemen op de
     *  rand, met daaronder een aflopende onderkant. */
    public static void eiland(ServerLevel level, BlockPos o, Base b) {
        final int rand = 16;
        // Vaste ruis per basis, zodat het eiland er steeds hetzelfde uitziet.
        Random rng = new Random(b.id.getLeastSignificantBits() ^ 0x5EEDL);
        for (int x = -rand; x < 104 + rand; x++) {
            for (int z = -rand; z < 104 + rand; z++) {
                int krimp = 0;
                double d = hoekAfstand(x, z, rand);
                // Cells further than 16 from the plot are skipped, which rounds off the island's
                // corners.
                if (d > rand) continue;
                // Een ring van twee blokken direct om de plot is pad.
                boolean pad = x >= -2 && x < 106
                        && z >= -2 && z < 106
                        && !(x >= 0 && x < 104 && z >= 0 && z < 104);

                BlockPos g = o.offset(x, 0, z);

                // Buiten de plot: pad of gras, met lucht erboven.
                if (x < 0 || x >= 104 || z < 0 || z >= 104) {
                    zet(level, g, pad ? Blocks.CHERRY_PLANKS.defaultBlockState()
                                       : Blocks.GRASS_BLOCK.defaultBlockState());
                    for (int y = 1; y <= 4; y++) {
                        zet(level, g.above(y), Blocks.AIR.defaultBlockState());
                    }
                }

                // De onderkant wordt per laag smaller: aarde, steen, roze terracotta.
                for (int diep = 1; diep <= 12; diep++) {
                    // krimp is 0 at depths 1 and 2, 2 at depth 3, and grows by 2 per layer after
                    // that. At depth 10 (krimp 16) the layer covers exactly the plot. At depths 11
                    // and 12 rand - krimp is negative, so the test fails everywhere and the whole
                    // layer is set to air.
                    krimp = Math.max(0, diep - 2) * 2;
                    boolean in = hoekAfstand(x, z, rand - krimp) <= rand - krimp
                        && x >= -rand + krimp && x < 104 + rand - krimp
                        && z >= -rand + krimp && z < 104 + rand - krimp;
                    BlockState st = !in ? Blocks.AIR.defaultBlockState()
                        : diep <= 3 ? Blocks.DIRT.defaultBlockState()
                        : diep <= 8 ? Blocks.STONE.defaultBlockState()
                        : Blocks.PINK_TERRACOTTA.defaultBlockState();
                    zet(level, g.below(diep), st);
                }
            }
        }
        // Een lantaarn op een hekpaaltje op elke hoek van het pad.
        for (int[] c : new int[][]{{-2, -2}, {105, -2}, {-2, 105}, {105, 105}}) {
            zet(level, o.offset(c[0], 1, c[1]), Blocks.CHERRY_FENCE.defaultBlockState());
            zet(level, o.offset(c[0], 2, c[1]), Blocks.LANTERN.defaultBlockState());
        }
        // Een gewaxt naambord aan de voorkant.
        BlockPos bordPos = o.offset(49, 1, 107);
        BlockState bord = Blocks.CHERRY_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, 0);
        zet(level, bordPos, bord);
        // This also runs when zet skipped the block because it was already a sign, so the text is
        // always rewritten.
        if (level.getBlockEntity(bordPos) instanceof SignBlockEntity be) {
            SignText t = new SignText()
                    .setMessage(0, Component.literal("~ De Erfenis ~"))
                    .setMessage(1, Component.literal(b.npc ? "van" : "van guh"))
                    .setMessage(2, Component.literal(b.naam))
                    .setMessage(3, Component.literal(
                            b.npc ? "(guhdorp)" : "Opknapper! Njeg!"))
                    .setColor(DyeColor.MAGENTA);
            be.setText(t, true);
            be.setWaxed(true);
            be.setChanged();
            level.sendBlockUpdated(bordPos, bord, bord, Block.UPDATE_CLIENTS);
        }

        BlockState[] bloemen = {
            Blocks.PINK_TULIP.defaultBlockState(),
            Blocks.ALLIUM.defaultBlockState(),
            Blocks.OXEYE_DAISY.defaultBlockState(),
            Blocks.CORNFLOWER.defaultBlockState(),
            Blocks.LILY_OF_THE_VALLEY.defaultBlockState(),
            Blocks.PINK_PETALS.defaultBlockState()
        };
        BlockState blad = Blocks.CHERRY_LEAVES.defaultBlockState()
                .setValue(LeavesBlock.PERSISTENT, true);
        // Bloemen en af en toe kersenbladeren verspreid over de rand.
        for (int i = 0; i < 160; i++) {
            // nextInt(136) gives -16..119, the full square of the island (104 + 2 * 16).
            int x = -rand + rng.nextInt(136);
            int z = -rand + rng.nextInt(136);
            // Niet op of vlak naast het pad, en niet te dicht bij de rand.
            if (x >= -3 && x < 107 && z >= -3 && z < 107) continue;
            if (hoekAfstand(x, z, rand) > rand - 2) continue;
            BlockPos p = o.offset(x, 1, z);
            // Every ninth attempt (i = 0, 9, 18 and so on) becomes leaves, including attempts that
            // were skipped. The rng is shared across the whole method, so changing the number or
            // order of draws changes how every island looks.
            if (i % 9 == 0) {
                zet(level, p, blad);
                if (rng.nextBoolean()) zet(level, p.above(), blad);
            } else {
                zet(level, p, bloemen[rng.nextInt(bloemen.length)]);
            }
        }
    }

    /** Afstand tot de plot (0..103); binnen de plot nul. */
    private static double hoekAfstand(int x, int z, int rand) {
        int lo = 0, hi = 103;
        double dx = x < lo ? lo - x : (x > hi ? x - hi : 0);
        double dz = z < lo ? lo - z : (z > hi ? z - hi : 0);
        // Schuin buiten een hoek: echte afstand, zodat de hoeken rond worden.
        if (dx > 0 && dz > 0) return Math.sqrt(dx*dx + dz*dz);
        return Math.max(dx, dz);
    }
}
