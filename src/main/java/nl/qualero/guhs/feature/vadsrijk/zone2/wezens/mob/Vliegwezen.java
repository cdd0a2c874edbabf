package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Bevroren;

/**
 * Basis voor zwevende wezens: elke tick wordt de koers bijgestuurd naar de bestemming uit {@link #stuur}.
 * Zonder bestemming dwaalt het wezen rond boven de grond.
 */
public abstract class Vliegwezen extends Z2Wezen {

    /** Hoek voor het rondcirkelen en ronddwalen. */
    protected double hoek;

    protected Vliegwezen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12F));
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Zweeft zolang hij niet geplofd is. */
    @Override
    public boolean isNoGravity() {
        // Overrides the flag set in the constructor. Once geplofd, gravity applies and the body
        // falls, and checkFallDamage still keeps it from taking fall damage.
        return !geplofd();
    }

    /** Vliegend wezen: geen valschade. */
    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    protected String loopAnim() {
        return "vlieg";
    }

    /** Minimale hoogte boven de grond (blokken). */
    protected double minHoogte() {
        return 1.6;
    }

    /** Hoe snel dit wezen per tick door de lucht beweegt. */
    protected double snelheid() {
        return 0.14;
    }

    /** Kies de volgende bestemming, of {@code null} om rond te dwalen. */
    @Nullable
    protected abstract Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel);

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) {
            return;
        }
        if (stil()) {
            setDeltaMovement(getDeltaMovement().scale(0.5)); // stil: rem af
            return;
        }
        LivingEntity doel = geldig(getTarget()) ? getTarget() : null;
        // An invalid target is cleared so the target goals can pick a new one.
        if (doel == null && getTarget() != null) {
            setTarget(null);
        }
        Vec3 wil = stuur(sl, doel);
        if (wil == null) {
            if (tickCount % 60 == 0) {
                hoek = getRandom().nextDouble() * Math.PI * 2;
            }
            // Zonder bestemming: afwisselend een stukje dwalen en stilhangen.
            wil = (tickCount % 60) >= 40
                    ? position()
                    : this.position().add(Math.cos(hoek) * 2.0, 0, Math.sin(hoek) * 2.0);
            // Houd de hoogte binnen een band boven de grond.
            double g = grond(this.position());
            // Clamps the height to between ground + minHoogte + 0.5 and ground + minHoogte + 3.0.
            // With a minHoogte of 1.6 over ground at 64, that is 66.1 to 68.6.
            wil = new Vec3(wil.x, Math.max(g + minHoogte() + 0.5, Math.min(wil.y, g + minHoogte() + 3.0)), wil.z);
        }
        double g = grond(wil);
        // Destinations from stuur are also never lower than minHoogte above the ground at the
        // destination.
        Vec3 naar = new Vec3(wil.x - getX(), Math.max(wil.y, g + minHoogte()) - getY(), wil.z - getZ());
        // For example, a SNEL and frozen mob moves at 0.14 × 1.4 × 0.7 ≈ 0.137.
        double snel = snelheid() * (affixen.contains(Affix.SNEL) ? 1.4 : 1.0) * (Bevroren.heeft(this) ? 0.7 : 1.0);
        // The step is capped at snel. Shorter steps are kept, so the mob settles on the
        // destination without overshooting.
        Vec3 v = naar.lengthSqr() > snel * snel ? naar.normalize().scale(snel) : naar;
        // With steady input v, the velocity converges to 0.5v / (1 − 0.6) = 1.25v.
        setDeltaMovement(getDeltaMovement().scale(0.6).add(v.scale(0.5)));
        if (doel != null) {
            lookAt(doel, 30F, 30F);
        } else if (naar.horizontalDistanceSqr() > 0.01) {
            setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
        }
        setYBodyRot(getYRot());
    }
}
