/*
 * Mount entity that carries a single RuiterGuh as passenger and draws client-side dust and colour
 * particles while a player is near. It has no gravity, AI or physics and no controlling passenger,
 * so its own update neither steers it nor lets it fall. It refuses damage, pushing, collision and
 * fall damage, and it never despawns by itself. A main-hand click on the server is handed to
 * Ruiters.klik.
 */
package nl.qualero.guhs.feature.vadsrijk.ruiters;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;

/** Guhs-pluim als rijdier voor een ruiter. Onkwetsbaar en onverplaatsbaar. */
public class RuiterPluim extends RijdierEntity {

    /** Hoogte zadel boven de bodem (Pluim). */
    static final double ZADEL = 1.98;

    public RuiterPluim(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // These are set at construction so the mob's own update neither pulls it down nor paths
        // it. noPhysics also skips block collision when it is moved.
        this.setNoGravity(true);
        this.setNoAi(true);
        this.noPhysics = true;
    }

    @Override
    public RijdierSoort soort() {
        return RijdierSoort.PLUIMGUH;
    }

    @Override
    public void tick() {
        super.tick();
        // Particles only exist on the client, so the server skips this work entirely.
        if (level().isClientSide()) {
            stofjes();
        }
    }

    /** Stofwolkjes achter de pluim als hij rijdt en af en toe een
     *  kleursprankel, enkel als er een speler in de buurt is. */
    private void stofjes() {
        // With no player within 24 blocks nothing is drawn at all.
        if (level().getNearestPlayer(this, 24) == null) {
            return;
        }
        // Speed is the horizontal distance covered since the previous tick (xo/zo), in blocks per
        // tick; anything above 0.12 counts as riding.
        double dx = getX() - xo;
        double dz = getZ() - zo;
        double v = Math.sqrt(dx * dx + dz * dz);
        if (v > 0.12 && random.nextInt(3) == 0) {
            // The puff spawns half a block behind the facing direction, jittered by up to 0.3 each
            // way, with a 1-in-3 chance per tick.
            Vec3 achter = Vec3.directionFromRotation(0, getYRot()).scale(-0.5);
            level().addParticle(ParticleTypes.POOF,
                    getX() + achter.x + (random.nextDouble() - 0.5) * 0.6,
                    getY() + 0.05,
                    getZ() + achter.z + (random.nextDouble() - 0.5) * 0.6,
                    0, 0.01, 0);
        }
        // Sparkles are rarer when standing still: the chance per tick is 1 in 50 while riding and
        // 1 in 160 otherwise.
        if (random.nextInt(v > 0.12 ? 50 : 160) == 0) {
            // Only the low 24 bits are kept, so any alpha byte in the colour is dropped before it
            // reaches DustParticleOptions.
            int kleur = kleur().kleur & 0xFFFFFF;
            for (int i = 0; i < 6; i++) {
                level().addParticle(new DustParticleOptions(kleur, 1.2f),
                        getX() + (random.nextDouble() - 0.5) * 1.2,
                        getY() + 1.4 + random.nextDouble() * 0.8,
                        getZ() + (random.nextDouble() - 0.5) * 1.2,
                        (random.nextDouble() - 0.5) * 0.1,
                        0.02,
                        (random.nextDouble() - 0.5) * 0.1);
            }
        }
    }

    /** Zadel op ZADEL hoogte, licht naar voren, meegedraaid met de kijkrichting. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // The offset (0, ZADEL, 0.05) is turned around the Y axis by the yaw in radians. This
        // keeps the seat 0.05 in front of the centre whichever way the mount faces.
        return new Vec3(0, ZADEL, 0.05).yRot(-getYRot() * 0.017453292F);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only one rider may sit on it, and only if that rider is a RuiterGuh.
        return getPassengers().isEmpty() && passenger instanceof RuiterGuh;
    }

    /** Geen bestuurder: de ruiter stuurt niet, de route wel. */
    @Override
    public LivingEntity getControllingPassenger() {
        // Returning null means no passenger input ever drives the mount.
        return null;
    }

    /** Een klik met de hoofdhand gaat op de server naar Ruiters.klik. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks and client-side calls do nothing. SUCCESS is still returned in every
        // case, so the click is consumed on both sides.
        if (hand == InteractionHand.MAIN_HAND && !level().isClientSide() && player instanceof ServerPlayer sp) {
            Ruiters.klik(sp, this);
        }
        return InteractionResult.SUCCESS;
    }

    /** Niet te raken. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return true;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public void checkDespawn() {
        // Nooit vanzelf despawnen.
    }
}
