/*
 * Drives small ambient creatures that either walk with vanilla avoid and stroll goals or fly by
 * setting their own velocity each server tick. Flyers keep a heading angle in hoek and hover at a
 * bobbing height above the floor found by vloer(). They turn away from near or sprinting players,
 * and sometimes land for a while by counting landen down, which also turns gravity back on through
 * isNoGravity(). The animation controller picks the flying, walking or idle loop from the same
 * vliegt flag and ground contact.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Kleine sfeerwezens van Zone 3, lopend of vliegend. Nemen alleen schade van kill of
 * uit de wereld vallen, laten niets vallen en verdwijnen zonder speler in de buurt.
 */
public class Z3Critter extends PathfinderMob implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Chooses between goal-driven walking and the hand-steered flight in tick().
     */
    private final boolean vliegt;
    private final RawAnimation idle, loop, vlieg;
    /** Huidige vliegrichting in radialen. */
    private double hoek;
    /**
     * Ticks left on the ground; while above zero, flight and the heading logic are switched off.
     */
    private int landen;

    public Z3Critter(EntityType<? extends PathfinderMob> type, Level level, boolean vliegt, boolean bij) {
        super(type, level);
        this.vliegt = vliegt;
        // With bij set, all three states share the one bee flying loop, so the controller shows it
        // whether idle, walking or flying.
        if (bij) {
            RawAnimation a = RawAnimation.begin().thenLoop("animation.guh_bee.fly");
            idle = loop = vlieg = a;
        } else {
            idle = RawAnimation.begin().thenLoop("idle");
            loop = RawAnimation.begin().thenLoop("loop");
            vlieg = RawAnimation.begin().thenLoop("vlieg");
        }
        if (vliegt) {
            setNoGravity(true);
            // registerGoals ran in the parent constructor before vliegt was set.
            goalSelector.removeAllGoals(g -> true);
        }
    }

    /**
     * Builder used at registration: 4 health and the given movement speed on top of the default
     * mob attributes.
     */
    public static AttributeSupplier.Builder attributen(double snelheid) {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.MOVEMENT_SPEED, snelheid);
    }

    public boolean vliegt() { return vliegt; }

    /** Lopers vluchten voor spelers, van verder weg als die sprinten. */
    @Override
    protected void registerGoals() {
        if (vliegt) return; // vliegers sturen zichzelf in tick()
        goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 flees sprinting players from 10 blocks, priority 2 any player within 5; the
        // two doubles are AvoidEntityGoal's walk and sprint speed modifiers.
        goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Player.class, 10.0f, 1.3, 1.8,
                e -> e instanceof Player p && p.isSprinting()));
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 5.0f, 1.2, 1.6));
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.9));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean isNoGravity() {
        // Ignores the flag set in the constructor: gravity returns while landen counts down, so a
        // landing flyer drops to the ground.
        return vliegt && landen <= 0;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Geen valschade.
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Alleen kill of uit de wereld vallen doet schade.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return super.hurtServer(level, source, damage);
        }
        // Any other damage type is refused with false and has no effect.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double d) { return true; }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) { return false; }

    /** Y van het eerste vrije vak boven een vaste bodem of vloeistof. */
    private double vloer(Vec3 v) {
        // Scans down from 3 above the feet to about 24 below, returning the first y whose block
        // below has a collision shape or any fluid; with feet at 64.2 the scan starts at 67, and a
        // floor block at 62 yields 63.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(v.x), z = Mth.floor(v.z);
        for (int y = Mth.floor(v.y) + 3; y > v.y - 24; y--) {
            m.set(x, y - 1, z);
            if (!level().getBlockState(m).getCollisionShape(level(), m).isEmpty()
                    || !level().getFluidState(m).isEmpty()) return y;
        }
        // With nothing found, the floor is taken as 2 below, so the hover target drops and the
        // flyer sinks.
        return v.y - 2;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        // zonder speler binnen 80 blokken verdwijnt het wezen
        if (tickCount % 100 == 0 && sl.getNearestPlayer(getX(), getY(), getZ(), 80, false) == null) {
            discard();
            return;
        }
        if (!vliegt) return; // lopers: de doelen-AI doet de rest
        if (landen > 0) {
            landen--;
            // Horizontal motion is zeroed only once on the ground, so it keeps drifting while
            // falling.
            if (onGround()) setDeltaMovement(0, getDeltaMovement().y, 0);
            // een speler dichtbij laat het weer opstijgen
            if (sl.getNearestPlayer(this, 5) != null) landen = 0;
            return;
        }
        // af en toe van richting wisselen, soms even landen
        if (tickCount % 50 == 0) {
            // The heading shifts by up to ±1.2 radians every 50 ticks; one time in seven it also
            // lands for 60 to 139 ticks.
            hoek += (getRandom().nextDouble() - 0.5) * 2.4;
            if (getRandom().nextInt(7) == 0) landen = 60 + getRandom().nextInt(80);
        }
        // vlucht voor een speler dichtbij, of voor een sprintende speler verder weg
        Player p = sl.getNearestPlayer(this, 4);
        Player renner = sl.getNearestPlayer(this, 9);
        // A sprinting player within 9 counts only if nobody is within 4.
        if (p == null && renner != null && renner.isSprinting()) p = renner; // sprinten = verdacht
        double snel = 0.08;
        if (p != null) {
            Vec3 weg = position().subtract(p.position()).multiply(1, 0, 1);
            // A near-zero horizontal offset gives atan2 no usable direction, so the heading is
            // kept; otherwise it points straight away and speed doubles to 0.16.
            if (weg.lengthSqr() > 1.0E-4) { hoek = Math.atan2(weg.z, weg.x); snel = 0.16; }
        }
        // Hover target is 1.6 above the floor, bobbing by ±0.8; adding getId() shifts each
        // critter's phase so they bob out of step.
        double hoog = vloer(position()) + 1.6 + Math.sin(tickCount * 0.05 + getId()) * 0.8;
        // Vertical speed is 0.1 of the gap, clamped to ±0.08: 3 blocks too low gives 0.3, clamped
        // to 0.08.
        Vec3 v = new Vec3(Math.cos(hoek) * snel, Math.max(-0.08, Math.min(0.08, (hoog - getY()) * 0.1)), Math.sin(hoek) * snel);
        // Keeping 0.7 of the old velocity and adding half the new one smooths turns instead of
        // snapping.
        setDeltaMovement(getDeltaMovement().scale(0.7).add(v.scale(0.5)));
        // A wall hit turns it 0.7π, about 126°, sending it roughly back the way it came.
        if (horizontalCollision) hoek += Math.PI * 0.7;
        setYRot((float) Math.toDegrees(Math.atan2(-v.x, v.z)));
        setYBodyRot(getYRot());
    }

    // ---- geo ----
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks; airborne flyers play vlieg, everything else plays loop when moving
        // and idle otherwise.
        controllers.add(new AnimationController<>("main", 4, state -> {
            Z3Critter c = (Z3Critter) state.animatable();
            if (c.vliegt && !c.onGround()) return state.setAndContinue(c.vlieg);
            return state.setAndContinue(state.isMoving() ? c.loop : c.idle);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
