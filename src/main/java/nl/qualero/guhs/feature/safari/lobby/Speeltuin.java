/*
 * Server tick for the lobby playground, run every 40 ticks. It puts back toys whose spot has
 * turned to air. When a non-spectator player is within the playground radius, one random toy in
 * three such runs gives off green sparkles and a soft sound. Everything comes from
 * `Beleving.get()`, and nothing runs before the park is built.
 */
package nl.qualero.guhs.feature.safari.lobby;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.feature.safari.ParkBouwer;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;

/**
 * De speeltuin in de lobby: het speelgoed uit {@code beleving.json} staat op zijn plek, en wie in de
 * speeltuin staat, ziet het af en toe een vrolijk wolkje geven.
 */
final class Speeltuin {

    private Speeltuin() {
    }

    static void tick(MinecraftServer server) {
        // Runs every 40 ticks, on the tick where the count modulo 40 is 31.
        if (server.getTickCount() % 40 != 31) {
            // The other 39 ticks out of every 40 do nothing.
            return;
        }
        ServerLevel level = Safari.level(server);
        Beleving b = Beleving.get();
        // The run is skipped when the safari level is missing, no playground is set, no one is in
        // that level, or the park is not ready.
        if (level == null || b.speeltuin == null || level.players().isEmpty() || !ParkBouwer.klaar(server)) {
            return;
        }
        // Speelgoed dat weg is, komt terug; een onbekende soort wordt overgeslagen.
        for (Beleving.Speelgoed s : b.speelgoed) {
            Block blok = VerblijfFeature.speeltje(s.soort());
            BlockPos p = s.pos();
            // Unknown kinds, unloaded spots and spots that already hold the right toy are skipped.
            if (blok == null || !level.isLoaded(p) || level.getBlockState(p).is(blok)) continue;
            // A toy is only put back on air; any other block in its spot is left alone.
            if (level.getBlockState(p).isAir()) level.setBlockAndUpdate(p, blok.defaultBlockState());
        }
        // This also keeps nextInt below from being called with zero when there are no toys.
        if (b.speelgoed.isEmpty()) return;
        // Only when someone stands in the playground does a toy show it is played with.
        double straal = b.speeltuinStraal;
        boolean iemand = false;
        for (ServerPlayer p : level.players()) {
            // Squared distances are compared. With a radius of 6, a player 5 blocks off on x and 3
            // on z is at 25 + 9 = 34, which is within 36.
            if (!p.isSpectator() && p.blockPosition().distSqr(b.speeltuin) <= straal * straal) {
                iemand = true;
                break;
            }
        }
        // A one-in-three chance per run means about one sparkle every 120 ticks while someone is
        // in the playground.
        if (!iemand || level.getRandom().nextInt(3) != 0) return;
        BlockPos t = b.speelgoed.get(level.getRandom().nextInt(b.speelgoed.size())).pos();
        // Four particles just above the toy's centre, spread 0.3 on each axis, at speed 0.02.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, t.getX() + 0.5, t.getY() + 0.8, t.getZ() + 0.5,
                4, 0.3, 0.3, 0.3, 0.02);
        // With a null player, the sound goes to everyone nearby. It plays quietly (volume 0.4) and
        // high (pitch 1.4).
        level.playSound(null, t, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.4F, 1.4F);
    }
}
