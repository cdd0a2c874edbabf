/*
 * Controls a crystal wall in the salt cave that opens and closes by itself. Each call to `tik`
 * looks at the non-spectators near the wall's centre. It opens the wall for anyone in the room
 * behind it, or for anyone within 7 blocks who has the song. It closes the wall only when nobody
 * wants it open and nobody is standing in the opening. Whether the wall is open is read from the
 * world, by checking whether the centre block is air. `zet` rebuilds the whole opening with
 * particles and sound.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.fossielmijn.FossielmijnFeature;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;

/**
 * De kristalwand in de zoutgrot, die opengaat voor wie het lied heeft of erachter staat.
 */
public final class Z6Kristalwand {

    /**
     * This quest id is used both to check whether the quest is finished and to look up the song
     * objective.
     */
    public static final String QUEST = "z6_s12_zoutgrot";

    /** Het lied-doel van de quest. Zonder: geen open wand. */
    public static final String MELD = "z6_puzzel:lied";

    public static final double BIJ = 7.0;

    private Z6Kristalwand() {}

    static BlockPos midden() {
        return Z6VerhaalPlekken.w("zoutgrot_kristalwand", 3848, 51, -537);
    }

    /** Afwisselend zoutkristal en roze glas. */
    static BlockState blok(BlockPos b) {
        // The parity of x + y gives a checkerboard across the wall's face. For example, 3847 + 50
        // is odd, which gives salt crystal, while 3848 + 50 is even, which gives pink glass. With
        // negative coordinates, % can give -1, which still counts as odd.
        return (b.getX() + b.getY()) % 2 != 0
                ? FossielmijnFeature.ZOUTKRISTALBLOK.get().defaultBlockState()
                : Blocks.PINK_STAINED_GLASS.defaultBlockState();
    }

    /** De opening: drie breed, vier hoog. */
    static Iterable<BlockPos> blokken(BlockPos m) {
        // Offsets -1..1 in x and -1..2 in y, with no change in z, give 3 × 4 = 12 blocks in one
        // plane.
        return BlockPos.betweenClosed(m.offset(-1, -1, 0), m.offset(1, 2, 0));
    }

    static boolean open(ServerLevel sl, BlockPos m) {
        // Only the centre block is checked. It is treated as standing for the whole opening.
        return sl.getBlockState(m).isAir();
    }

    /** Heeft deze speler het lied? */
    public static boolean mag(ServerPlayer p) {
        // Once the quest is finished, the player always has the song.
        if (Questlog.klaar(p, QUEST)) return true;
        Quest q = Quests.van(QUEST);
        // While the quest is active, the result comes only from whether the objective named `MELD`
        // is done. Without such an objective the answer is false.
        if (q == null || !Questlog.actief(p, QUEST)) return false;
        for (int i = 0; i < q.doelen().size(); i++) {
            if (MELD.equals(q.doelen().get(i).doel())) return Questlog.doelKlaar(p, q, i);
        }
        return false;
    }

    static void tik(ServerLevel sl, BlockPos m) {
        boolean iemand = false, voor = false, erin = false;
        for (ServerPlayer p : sl.players()) {
            double dx = p.getX() - (m.getX() + 0.5), dz = p.getZ() - (m.getZ() + 0.5);
            // Skips spectators, players more than 6 blocks above or below, and players more than
            // 16 blocks away horizontally. The distance is compared squared to avoid a square
            // root.
            if (p.isSpectator() || Math.abs(p.getY() - m.getY()) > 6 || dx * dx + dz * dz > 16 * 16) continue;
            iemand = true;
            // Vanuit de kamer erachter gaat hij altijd open, ervoor alleen met het lied.
            boolean kamer = dz > 0 && dz < 14 && Math.abs(dx) < 6;
            // A player inside the opening keeps the wall from closing, so nobody gets sealed into
            // the blocks.
            erin |= Math.abs(dx) < 2.2 && Math.abs(dz) < 1.2;
            // Any single qualifying player is enough to want the wall open. Squared distance 49
            // equals a radius of 7.
            voor |= kamer || (dx * dx + dz * dz <= 7 * 7 && mag(p));
        }
        // Nothing happens with nobody nearby or with the chunk unloaded, so the wall keeps its
        // last state.
        if (!iemand || !sl.isLoaded(m)) return;
        boolean open = open(sl, m);
        // Opens only if it is closed and closes only if it is open. This way the sound and
        // particles play once per change, not on every tick.
        if (voor && !open) zet(sl, m, true);
        else if (!voor && !erin && open) zet(sl, m, false);
    }

    static void zet(ServerLevel sl, BlockPos m, boolean open) {
        // Flag 2 sends the change to clients without neighbour block updates.
        for (BlockPos b : blokken(m)) sl.setBlock(b, open ? Blocks.AIR.defaultBlockState() : blok(b), 2);
        sl.sendParticles(ParticleTypes.END_ROD, m.getX() + 0.5, m.getY() + 0.5, m.getZ() + 0.5, 24, 1.0, 1.2, 0.2, 0.02);
        sl.playSound(null, m, open ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.AMETHYST_BLOCK_PLACE,
                SoundSource.BLOCKS, 1.2f, open ? 0.8f : 0.6f);
    }
}
