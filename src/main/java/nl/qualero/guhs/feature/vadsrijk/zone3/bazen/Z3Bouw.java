/*
 * Lays floors one block below a fixed list of centres from Z3BazenPlekken, each floor a roughly
 * round disc of spruce planks, mossy stone bricks or moss. alles calls schijf once per centre with
 * its own radius and block, and adds up what each call placed. schijf only fills air, so existing
 * blocks stay as they are and a second run places nothing where a floor already lies.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Legt vloeren onder de ruimtes van de bazen. */
public final class Z3Bouw {

    private Z3Bouw() {}

    /** Vult een schijf op y−1 rond het midden, maar alleen waar lucht is; geeft het aantal gezette blokken. */
    private static int schijf(ServerLevel sl, BlockPos c, int r, BlockState s) {
        int n = 0;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Adding r to r*r widens the disc so its edge is less jagged: with r = 4, the
                // point x = 4, z = 2 gives 20 ≤ 20 and is filled, though it lies outside the plain
                // r*r = 16 circle.
                if (x * x + z * z <= r * r + r) {
                    BlockPos b = c.offset(x, -1, z);
                    // Loads the chunk holding b before it is read and written.
                    sl.getChunk(b);
                    if (sl.getBlockState(b).isAir()) {
                        // Flag 2 sends the change to clients without the neighbour-update flag.
                        sl.setBlock(b, s, 2);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** Alle vloeren; geeft het totaal aantal gezette blokken. */
    public static int alles(ServerLevel sl) {
        BlockState hout = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState steen = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        BlockState blad = Blocks.MOSS_BLOCK.defaultBlockState();

        int n = 0;
        // Discs can overlap; because only air is filled, whichever call reaches a shared block
        // first decides its material, and that block is counted once.
        n += schijf(sl, Z3BazenPlekken.ROOF_CENTRUM, 26, blad);
        n += schijf(sl, Z3BazenPlekken.ROOF_ZIT_1, 20, blad);
        n += schijf(sl, Z3BazenPlekken.ROOF_ZIT_2, 20, blad);
        n += schijf(sl, Z3BazenPlekken.TALEGGIO_CENTRUM, 18, hout);
        n += schijf(sl, Z3BazenPlekken.BROKKEL_CENTRUM, 18, hout);
        n += schijf(sl, Z3BazenPlekken.ROQUEFORT_CENTRUM, 21, hout);
        n += schijf(sl, Z3BazenPlekken.ROQUEFORT_WRAK, 8, hout);
        n += schijf(sl, Z3BazenPlekken.LOODS, 10, hout);
        n += schijf(sl, Z3BazenPlekken.WERF_INGANG, 4, hout);
        n += schijf(sl, Z3BazenPlekken.PIEP_CENTRUM, 18, hout);
        n += schijf(sl, Z3BazenPlekken.WURGER_CENTRUM, 21, steen);
        n += schijf(sl, Z3BazenPlekken.WACHTER_CENTRUM, 21, steen);
        n += schijf(sl, Z3BazenPlekken.BLEU_CENTRUM, 23, steen);
        n += schijf(sl, Z3BazenPlekken.KWEKERIJ, 12, steen);
        n += schijf(sl, Z3BazenPlekken.RINGEN, 14, steen);
        n += schijf(sl, Z3BazenPlekken.HART_INGANG, 4, steen);
        n += schijf(sl, Z3BazenPlekken.NEST_CENTRUM, 26, blad);
        return n;
    }
}
