package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;

/**
 * Een mob die zweeft boven het land. Ze gebruikt geen navigatie: we sturen ze rechtstreeks
 * naar het mikpunt uit [stuur] en houden een [minHoogte] boven de vloer aan.
 */
public abstract class Z3Vliegwezen extends Z3Wezen {
    /** Dwaalrichting zonder doel, in radialen. */
    protected double hoek;

    protected Z3Vliegwezen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12f));
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new RijkWezen.Aggro(this));
    }

    /**
     * Gravity returns once the mob has plopped, so the body drops; this overrides the
     * setNoGravity(true) from the constructor.
     */
    @Override public boolean isNoGravity() {return !geplofd();}

    @Override
    protected void checkFallDamage(
            double y, boolean onGround, BlockState state, BlockPos pos
    ) {
        // Zwevend — geen valschade.
    }

    @Override protected String loopAnim() {return "vlieg";}

    /** Hoe hoog de mob minstens boven de vloer zweeft. */
    protected double minHoogte() {return 1.6;}

    /** Hoe snel de mob zweeft. */
    protected double snelheid() {return 0.14;}

    /** Een zwevende mob gebruikt geen navigatie. */
    @Override
    protected boolean gebruiktNavigatie() {return false;}

    /**
     * Waar wil de zwever heen? Komt een plek terug, dan stuurt de vliegmotor er rechttoe
     * naartoe; bij null dwaalt de zwever rond zijn thuis of zijn huidige plek.
     */
    @Nullable
    protected abstract Vec3 stuur(net.minecraft.server.level.ServerLevel sl, @Nullable LivingEntity doel);

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || geplofd() || isNoAi()
                || !(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        if (stil()) {setDeltaMovement(getDeltaMovement().scale(0.5)); return;}

        LivingEntity doel = geldig(getTarget()) ? getTarget() : null;
        if (doel == null && getTarget() != null) setTarget(null);

        Vec3 wil = stuur(sl, doel);
        if (wil == null) {
            Vec3 thuis = thuisDoel();
            // Zonder doel en zonder pad: dwarrel rond de eigen plek.
            if (tickCount % 60 == 0) hoek = getRandom().nextDouble() * Math.PI * 2;
            // A home point wins; otherwise the mob drifts 2 blocks toward the angle for 40 ticks,
            // then holds still for 20.
            wil = thuis != null ? thuis
                    : tickCount % 60 >= 40
                            ? position()
                            : position().add(Math.cos(hoek) * 2, 0, Math.sin(hoek) * 2);
            // Wander height stays between 0.5 and 3 above minHoogte over the ground below the mob;
            // with 1.6 that is 2.1 to 4.6 blocks up.
            double g = grond(position());
            wil = new Vec3(wil.x,
                    Math.max(g + minHoogte() + 0.5, Math.min(wil.y, g + minHoogte() + 3)), wil.z);
        }
        double g = grond(wil);
        // Mik minstens minHoogte boven de vloer onder het mikpunt.
        Vec3 naar = new Vec3(wil.x - getX(), Math.max(wil.y, g + minHoogte()) - getY(), wil.z - getZ());
        // With SNEL and frozen together, 0.14 × 1.4 × 0.7 gives about 0.137.
        double snel = snelheid()
                * (affixen.contains(Affix.SNEL) ? 1.4 : 1)
                * (Statussen.heeft(this, Status.BEVROREN) ? 0.7 : 1);
        Vec3 v = naar.lengthSqr() > snel * snel ? naar.normalize().scale(snel) : naar;
        // Keeps 60% of last tick's motion and adds half the step, so a steady pull settles at 1.25
        // times the step: 0.14 becomes about 0.175 blocks per tick.
        setDeltaMovement(getDeltaMovement().scale(0.6).add(v.scale(0.5)));
        if (doel != null) lookAt(doel, 30f, 30f);
        else if (naar.horizontalDistanceSqr() > 0.01) setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
        setYBodyRot(getYRot());
    }
}
