package nl.qualero.guhs.feature.slaapzorg;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;

/**
 * Het slaapliedje: guhs in de buurt gapen even en slapen daarna gespreid in.
 */
public final class Slaapliedje {

    /** Duur in ticks (≈ 24 s). */
    public static final int DUUR = 480;

    private Slaapliedje() {
    }

    /** Speel het muziekje op {@code pos} voor guhs binnen {@code bereik} blokken. Geeft het aantal bereikte guhs. */
    public static int zing(ServerLevel level, BlockPos pos, double bereik, float volume) {
        // The sound is played before any guh is counted, so it also plays when no guh is reached.
        level.playSound(null, pos, BlubGeluid.LIEDJE.get(), SoundSource.BLOCKS, volume, 1.0F);
        int n = 0;
        // The search area is a box reaching bereik blocks out on every axis, not a sphere. Guhs
        // that are already asleep are skipped and do not count towards the returned number.
        for (GuhEntity guh : level.getEntitiesOfClass(GuhEntity.class,
                new AABB(pos).inflate(bereik), g -> g.isAlive() && !Slapen.slaapt(g))) {
            // Niet allemaal tegelijk -- gespreid inslapen
            int wacht = 40 + guh.getRandom().nextInt(DUUR / 2);
            // Eerst nog even gapen, dan pas slapen
            if (GuhEmotes.canStart(guh) && guh.emotes.current() == null) {
                guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
                // The wait starts as 40 to 279 ticks. If the guh starts a yawn, the wait is raised
                // so it never falls asleep before the yawn ends, plus 10 ticks.
                wacht = Math.max(wacht, Emote.GAPEN.ticks + 10);
            }
            Slapen.slaapStraksIn(guh, wacht);
            n++;
        }
        return n;
    }

    /** Noot-deeltje boven {@code pos}. */
    public static void noten(ServerLevel level, BlockPos pos) {
        level.sendParticles(ParticleTypes.NOTE,
                pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5,
                1, 0.25, 0.1, 0.25, level.getRandom().nextDouble());
    }
}
