/*
 * A companion built on EigenWezen that follows its owner at speed 1.0 rather than the base 1.3.
 * Talking and petting both go through njeg, which sets the "njeg" animation, plays the njeg sound
 * at the pitch from stem and, when a player is given, says a translated line to that player. While
 * on the ground and moving, it drops a slime particle every eighth tick.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.quest.GuhQuests;

public class GerritEntity extends EigenWezen {
    public GerritEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected String soortNaam() {
        return Gerrit.SOORT;
    }

    /** Gerrit volgt rustiger dan de rest. */
    @Override
    protected double volgSnelheid() {
        return 1.0;
    }

    @Override
    @Nullable
    protected SoundEvent geluid() {
        return E2SponsguhFeature.GERRIT_NJEG.get();
    }

    @Override
    protected float stem() {
        // Pitch lands between 1.25 and just under 1.45, so each njeg sounds slightly different.
        return 1.25F + random.nextFloat() * 0.2F;
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // An ownerless Gerrit returns null here and so makes no ambient sound.
        return heeftEigenaar() ? E2SponsguhFeature.GERRIT_NJEG.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 900;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5F;
    }

    /** Gerrit's echte kunde: een lome njeg. */
    public void njeg(@Nullable ServerPlayer voor) {
        zetAnimatie("njeg");
        playSound(E2SponsguhFeature.GERRIT_NJEG.get(), 0.9F, stem());
        if (voor != null) {
            GuhQuests.say(voor, this, "gui.guhs.einde2_sponsguh_wezens.gerrit.njeg");
        }
    }

    @Override
    protected void praatje(ServerPlayer player) {
        getLookControl().setLookAt(player);
        njeg(player);
    }

    @Override
    protected void geaaid(ServerPlayer player) {
        // The base method sends the heart particles before Gerrit adds his njeg.
        super.geaaid(player); // je maatje krijgt ook een hartje
        njeg(player);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level && onGround()
                && tickCount % 8 == 0 && getDeltaMovement().horizontalDistanceSqr() > 1.0E-4) {
            level.sendParticles(ParticleTypes.ITEM_SLIME,
                    getX(), getY() + 0.05, getZ(), 1, 0.05, 0.0, 0.05, 0.0);
        }
    }
}
