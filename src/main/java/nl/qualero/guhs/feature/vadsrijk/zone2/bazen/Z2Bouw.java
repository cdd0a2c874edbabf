/*
 * Builds the three zone 2 boss arenas by placing blocks only into cells that are still air, and
 * counts every block it actually places. Each public builder first forces the chunks around its
 * site to load with laad, then stacks the shape helpers schijf (filled disc), ring (hollow band)
 * and doos (box), which all place through zet and add up its 0/1 results. Because zet never
 * overwrites, the call order decides which material wins where shapes overlap, and overlapping
 * cells are never counted twice.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.verbind.Verbind;

/**
 * Bouwt de arena's van de zone 2-bazen: de galmwolf, de boor en de burcht met de spiegelhal.
 * Elke bouwfunctie geeft het aantal geplaatste blokken terug.
 */
public final class Z2Bouw {

  private Z2Bouw() {
  }

  /** Zet een blok als de plek leeg is; geeft terug of er iets geplaatst werd. */
  private static int zet(ServerLevel niveau, BlockPos positie, BlockState blok) {
    // Only air is replaced, so an occupied cell keeps its block and adds 0; every builder sums
    // these 0/1 results, so the totals count only newly placed blocks. Flag 2 is the client-update
    // flag of setBlock.
    if (!niveau.getBlockState(positie).isAir()) {
      return 0;
    }
    niveau.setBlock(positie, Verbind.vorm(niveau, positie, blok), 2);
    return 1;
  }

  private static void laad(ServerLevel niveau, BlockPos middelpunt, int straal) {
    // Shifting right by 4 divides by 16 rounding down, also for negative coordinates, giving chunk
    // indices. For example, x 854 with straal 30 gives 824 >> 4 = 51 to 884 >> 4 = 55, five chunk
    // columns.
    for (int cx = (middelpunt.getX() - straal) >> 4; cx <= (middelpunt.getX() + straal) >> 4; cx++) {
      for (int cz = (middelpunt.getZ() - straal) >> 4; cz <= (middelpunt.getZ() + straal) >> 4; cz++) {
        niveau.getChunk(cx, cz);
      }
    }
  }

  private static int schijf(ServerLevel niveau, BlockPos middelpunt, int straal, BlockState blok) {
    int geplaatst = 0;
    for (int dx = -straal; dx <= straal; dx++) {
      for (int dz = -straal; dz <= straal; dz++) {
        // Adding straal rounds the edge outward: for straal 2 the limit is 6, so (2,1) with 5 is
        // inside and (2,2) with 8 is not.
        if (dx * dx + dz * dz <= straal * straal + straal) {
          geplaatst += zet(niveau, middelpunt.offset(dx, 0, dz), blok);
        }
      }
    }
    return geplaatst;
  }

  private static int ring(ServerLevel niveau, BlockPos middelpunt, double straal, int hoog,
      BlockState muur) {
    int geplaatst = 0;
    // Scanning one cell beyond ceil(straal) keeps every cell up to straal + 0.5 inside the loop.
    for (int dx = -(int) Math.ceil(straal) - 1; dx <= (int) Math.ceil(straal) + 1; dx++) {
      for (int dz = -(int) Math.ceil(straal) - 1; dz <= (int) Math.ceil(straal) + 1; dz++) {
        double afstand = Math.sqrt(dx * dx + dz * dz);
        // The half-open band of width 1 makes the ring one block thick: for straal 37, (37,0) at
        // distance 37 is in, while (36,0) and (38,0) are out.
        if (afstand >= straal - 0.5 && afstand < straal + 0.5) {
          for (int h = 0; h < hoog; h++) {
            geplaatst += zet(niveau, middelpunt.offset(dx, h, dz), muur);
          }
        }
      }
    }
    return geplaatst;
  }

  /**
   * x and z bounds may come in either order, but y only runs upward from y1 to y2, so y1 above y2
   * places nothing.
   */
  private static int doos(ServerLevel niveau, int x1, int x2, int y1, int y2, int z1, int z2,
      BlockState blok) {
    int geplaatst = 0;
    for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
      for (int y = y1; y <= y2; y++) {
        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
          geplaatst += zet(niveau, new BlockPos(x, y, z), blok);
        }
      }
    }
    return geplaatst;
  }

  public static int galmwolf(ServerLevel niveau) {
    BlockPos center = Z2BazenPlekken.GALM_CENTRUM;
    int r = 37;
    // Loading two blocks past the radius covers the ring, which reaches out to r + 0.5.
    laad(niveau, center, r + 2);
    int n = schijf(niveau, center.below(), r, Blocks.SNOW_BLOCK.defaultBlockState());
    n += ring(niveau, center, r, 2, Blocks.PACKED_ICE.defaultBlockState());
    // achttien ijspilaren langs de ring
    for (int i = 0; i < 18; i++) {
      // Pillars stand every 20 degrees at radius 35, two blocks inside the ring. For example, i =
      // 0 lands at (35, 0), and i = 1 lands at (33, 12) after rounding.
      double hoek = i * Math.PI * 2 / 18;
      int px = (int) Math.round(Math.cos(hoek) * (r - 2));
      int pz = (int) Math.round(Math.sin(hoek) * (r - 2));
      BlockPos voet = center.offset(px, 0, pz);
      // Heights cycle 3, 4, 5 through i % 3, and the layers alternate blue ice and glass, with ice
      // at the bottom.
      int hoogte = 3 + (i % 3);
      for (int h = 0; h < hoogte; h++) {
        n += zet(niveau, voet.above(h), h % 2 == 0 ? Blocks.BLUE_ICE.defaultBlockState()
            : Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
      }
    }
    return n;
  }

  public static int boor(ServerLevel niveau) {
    BlockPos center = Z2BazenPlekken.BOOR_CENTRUM;
    int r = 23;
    laad(niveau, center, r + 2);
    int n = schijf(niveau, center.below(), r, Blocks.STONE.defaultBlockState());
    n += ring(niveau, center, r, 4, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
    for (int i = 0; i < 8; i++) {
      double hoek = i * Math.PI / 4;
      // Eight posts stand every 45 degrees at radius 20. For example, i = 1 gives cos 45° × 20 ≈
      // 14.14, rounded to (14, 14). Each post is four logs with a lantern on top at height 4.
      BlockPos voet = center.offset((int) Math.round(Math.cos(hoek) * (r - 3)), 0,
          (int) Math.round(Math.sin(hoek) * (r - 3)));
      for (int h = 0; h < 4; h++) {
        n += zet(niveau, voet.above(h), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
      }
      n += zet(niveau, voet.above(4), Blocks.LANTERN.defaultBlockState());
    }
    return n;
  }

  public static int burcht(ServerLevel niveau) {
    // The room z values are written as offsets plus bz, so room one runs from -1313 to -1291.
    int bx = 854;
    int by = 176;
    int bz = 1566;
    BlockState vloer = Blocks.SMOOTH_QUARTZ.defaultBlockState();
    BlockState muur = Blocks.CALCITE.defaultBlockState();
    BlockState rand = Blocks.POLISHED_TUFF.defaultBlockState();
    BlockPos spiegelCenter = Z2BazenPlekken.SPIEGEL_CENTRUM;
    // Steps of 16 along z, each loading radius 30 around x 854, cover the rooms from -1282 to 28
    // blocks past the hall center.
    for (int cz = -1282; cz >= spiegelCenter.getZ() - 28; cz -= 16) {
      laad(niveau, new BlockPos(bx, by, cz), 30);
    }
    int n = 0;
    // vier kamers achter elkaar langs de z-as
    int[][] kamers = { // halfbreedte, z1, z2
        {16, -2879 + bz, -2857 + bz},
        {14, -2899 + bz, -2881 + bz},
        {9, -2917 + bz, -2901 + bz},
        {14, -2937 + bz, -2919 + bz}
    };
    // The floor, the calcite side walls (12 high) and the tuff roof at by + 12 all reach one block
    // beyond the half width and the z range. For example, room one (hb 16) spans x 837 to 871 and
    // z -1314 to -1290.
    for (int[] k : kamers) {
      int hb = k[0];
      n += doos(niveau, bx - (hb + 1), bx + hb + 1, by - 1, by - 1, k[1] - 1, k[2] + 1, vloer);
      n += doos(niveau, bx - (hb + 1), bx - (hb + 1), by, by + 11, k[1] - 1, k[2] + 1, muur);
      n += doos(niveau, bx + (hb + 1), bx + (hb + 1), by, by + 11, k[1] - 1, k[2] + 1, muur);
      n += doos(niveau, bx - (hb + 1), bx + hb + 1, by + 12, by + 12, k[1] - 1, k[2] + 1, rand);
    }
    // tussenmuren met een doorgang
    int[][] gangen = { // z, halfbreedte, halve doorgangbreedte, doorganghoogte
        {-1290, 17, 3, 8},
        {-2880 + bz, 17, 2, 4},
        {-2900 + bz, 15, 2, 4},
        {-2918 + bz, 15, 2, 4},
        {-2938 + bz, 15, 2, 4}
    };
    // Dividing walls sit on each room's outer z edge (-1290, -1314, -1334, -1352 and -1372), as
    // wide as the wider neighbor. The room side walls placed earlier already fill the end cells,
    // so those stay calcite.
    for (int[] g : gangen) {
      for (int x = -g[1]; x <= g[1]; x++) {
        for (int h = 0; h <= 11; h++) {
          // This carves the doorway: the first wall skips x -3 to 3 at heights 0 to 8 (7 wide, 9
          // high), and the others skip a 5 by 5 opening.
          if (Math.abs(x) <= g[2] && h <= g[3]) {
            continue;
          }
          // h % 4 == 0 puts tuff bands at heights 0, 4 and 8.
          n += zet(niveau, new BlockPos(bx + x, by + h, g[0]), h % 4 == 0 ? rand : muur);
        }
      }
      n += doos(niveau, bx - g[2], bx + g[2], by - 1, by - 1, g[0], g[0], vloer);
    }
    // A 9-wide entry floor runs from z -1282 to -1289, just outside the first dividing wall at
    // -1290.
    n += doos(niveau, bx - 4, bx + 4, by - 1, by - 1, -1289, -1282, vloer);
    // ronde hal, 14 hoog
    BlockPos hal = spiegelCenter;
    int hr = 22;
    // Radius 23 allows distances up to about 23.49, so the floor lies under every wall cell of the
    // band from 22.5 to 23.5.
    n += schijf(niveau, hal.below(), hr + 1, vloer);
    for (int dx = -hr - 2; dx <= hr + 2; dx++) {
      for (int dz = -hr - 2; dz <= hr + 2; dz++) {
        double afstand = Math.sqrt(dx * dx + dz * dz);
        if (afstand < hr + 0.5 || afstand >= hr + 1.5) {
          continue;
        }
        // This leaves a 5-wide gap (dx -2 to 2) on the +z side through all 14 layers.
        if (Math.abs(dx) <= 2 && dz > 0) {
          continue; // opening naar de ingang
        }
        for (int h = 0; h < 14; h++) {
          n += zet(niveau, hal.offset(dx, h, dz),
              (h == 4 || h == 5) ? Blocks.TINTED_GLASS.defaultBlockState() : muur);
        }
      }
    }
    // The glass roof at height 14 rests on wall layers 0 to 13 and has the same radius as the
    // floor.
    n += schijf(niveau, hal.above(14), hr + 1, Blocks.LIGHT_GRAY_STAINED_GLASS.defaultBlockState());
    // zeelantaarns langs de gangen
    for (int z = -2860 + bz; z >= -2934 + bz; z -= 6) {
      for (BlockPos sfeer : new BlockPos[]{new BlockPos(bx - 8, by + 11, z),
          new BlockPos(bx + 8, by + 11, z)}) {
        n += zet(niveau, sfeer, Blocks.SEA_LANTERN.defaultBlockState());
      }
    }
    // Eight lanterns at radius 12 sit at height 13, directly under the glass roof.
    for (int i = 0; i < 8; i++) {
      double hoek = i * Math.PI / 4;
      n += zet(niveau, hal.offset((int) Math.round(Math.cos(hoek) * 12), 13,
          (int) Math.round(Math.sin(hoek) * 12)), Blocks.SEA_LANTERN.defaultBlockState());
    }
    return n;
  }
}
