/*
 * Turns a click into either a short tune or a creative-mode toggle. With NOOT, a click at rest
 * sets it to 1 and speel plays that note, writes the state and schedules a tick. Each tick
 * advances NOOT through NOTEN; after the last note a longer pause resets it to 0, so the tune can
 * start again. Clicks while NOOT is non-zero do nothing, so a running tune is never restarted.
 * Without NOOT, creative players step CIJFER, KLEUR or VEILIG, checked in that order.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.deco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Deco-blok dat op een klik reageert: met NOOT speelt het een melodietje af,
 * anders schakelt het in creative zijn cijfer, kleur of veilig-stand.
 */
public class VwKlikBlok extends VwBlok {

    /** Melodie van het speeltje, in nootblok-stappen. */
    public static final int[] NOTEN = {19, 15, 12, 15, 24};
    /**
     * Ticks between notes; the last note waits twice as long before the reset.
     */
    public static final int STAP = 4;
    private static final DustParticleOptions ROZE =
            new DustParticleOptions(0xFF8CD2, 1.3F);

    public VwKlikBlok(BlockBehaviour.Properties p, VwDefs.Def def) {
        super(p, def);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (s.hasProperty(NOOT)) {
            // A non-zero NOOT means a tune is running, so the click is consumed without restarting
            // it.
            if (s.getValue(NOOT) != 0) return InteractionResult.SUCCESS;
            if (level instanceof ServerLevel sl) {
                speel(sl, pos, s.setValue(NOOT, 1));
                // Actiebalk: het speeltje kondigt op zichzelf aan wat het doet.
                player.sendOverlayMessage(
                        Component.translatable("block.guhs.vw_deurbelorgeltje.speelt"));
            }
            return InteractionResult.SUCCESS;
        }
        // Schakelen kan alleen in creative.
        if (!player.getAbilities().instabuild) return InteractionResult.PASS;
        BlockState n = s;
        // Only the first property found is changed: CIJFER wraps 9 to 0, any KLEUR other than ROZE
        // becomes ROZE, and a block with none of them is rewritten unchanged.
        if (s.hasProperty(CIJFER)) n = s.setValue(CIJFER, (s.getValue(CIJFER) + 1) % 10);
        else if (s.hasProperty(KLEUR)) n = s.setValue(KLEUR,
                s.getValue(KLEUR) == Kleur.ROZE ? Kleur.MAGENTA : Kleur.ROZE);
        else if (s.hasProperty(VEILIG)) n = s.setValue(VEILIG, !s.getValue(VEILIG));
        // Clients also report SUCCESS, but only the server writes the new state.
        if (!level.isClientSide()) level.setBlock(pos, n, Block.UPDATE_ALL);
        return InteractionResult.SUCCESS;
    }

    /**
     * Expects s to carry NOOT in 1..NOTEN.length, since it indexes NOTEN[n - 1].
     */
    private void speel(ServerLevel level, BlockPos pos, BlockState s) {
        int n = s.getValue(NOOT);
        // Nieuwe NOOT-stand naar de clients sturen.
        level.setBlock(pos, s, Block.UPDATE_CLIENTS);
        // Semitone offset from 12 turned into a pitch factor: 12 gives 1.0, 24 gives 2.0 and the
        // opening 19 about 1.5.
        float toon = (float) Math.pow(2, (NOTEN[n - 1] - 12) / 12.0);
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.BLOCKS, 0.9f, toon);
        if (n == NOTEN.length)
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.6f, toon);
        double[] p = plek(s, pos);
        level.sendParticles(ParticleTypes.WHITE_SMOKE, p[0], p[1], p[2], 2,
                0.08, 0.02, 0.08, 0.02);
        level.sendParticles(ROZE, p[0], p[1] + 0.1, p[2], 3,
                0.12, 0.05, 0.12, 0.0);
        level.sendParticles(ParticleTypes.NOTE, p[0], p[1] + 0.35, p[2], 1,
                0.0, 0.0, 0.0, NOTEN[n - 1] / 24.0);
        level.scheduleTick(pos, this, n == NOTEN.length ? STAP * 2 : STAP);
    }

    @Override
    protected void tick(BlockState s, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!s.hasProperty(NOOT) || s.getValue(NOOT) == 0) return;
        int n = s.getValue(NOOT);
        // n reaches NOTEN.length only after the final note's double wait; putting NOOT back to 0
        // lets the next click start the tune.
        if (n >= NOTEN.length) level.setBlock(pos, s.setValue(NOOT, 0), Block.UPDATE_CLIENTS);
        else speel(level, pos, s.setValue(NOOT, n + 1));
    }
}
