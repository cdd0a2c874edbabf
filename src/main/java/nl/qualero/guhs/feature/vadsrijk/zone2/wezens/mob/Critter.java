/*
 * Defines an ambient creature that flees players and takes only kill and out-of-world damage. A
 * walking critter runs on vanilla goals. A flying one has its goals cleared and is steered by hand
 * in tick: it wanders, hovers over the terrain, turns away from nearby players and sometimes lands
 * for a while, and isNoGravity turns gravity on during the landing. Both kinds are discarded when
 * no player is within 80 blocks at a check every 100 ticks. The animation controller picks the
 * flying, walking or idle loop from the same vliegt flag and the ground state.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Onschadelijk sfeerbeest, lopend of vliegend: vlucht voor spelers en is alleen door
 * kill of de leegte te doden.
 */
public class Critter extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation LOOP = RawAnimation.begin().thenLoop("loop");
    private static final RawAnimation VLIEG = RawAnimation.begin().thenLoop("vlieg");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Fixed at construction; it decides the goals, the gravity, the steering in tick and the
     * animation.
     */
    private final boolean vliegt;
    /**
     * Horizontal heading in radians, applied as x = cos and z = sin.
     */
    private double hoek;
    /**
     * Ticks left in a landing. While it is above 0, gravity applies and the steering is paused.
     */
    private int landen;

    public Critter(EntityType<? extends PathfinderMob> type, Level level, boolean vliegt) {
        super(type, level);
        this.vliegt = vliegt;
        if (vliegt) {
            setNoGravity(true);
            goalSelector.removeAllGoals(g -> true); // registerGoals liep al voordat vliegt gezet was
        }
    }

    /**
     * Gives 4 health and a speed chosen by the caller for each entity type.
     */
    public static AttributeSupplier.Builder attributen(double snelheid) {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.MOVEMENT_SPEED, snelheid);
    }

    public boolean vliegt() {
        return vliegt;
    }

    @Override
    protected void registerGoals() {
        if (vliegt) return; // vliegende beesten bewegen via tick, niet via doelen
        goalSelector.addGoal(0, new FloatGoal(this));
        // Flees players within 7 blocks, walking at 1.3 times its speed or sprinting at 1.7.
        goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Player.class, 7.0f, 1.3, 1.7));
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.9));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    /**
     * Gravity is off only for flying critters that are not landing.
     */
    @Override public boolean isNoGravity() { return vliegt && landen <= 0; }
    @Override protected void checkFallDamage(double y, boolean onGround, BlockState s, BlockPos p) {}
    /**
     * Only kill and out-of-world damage reach the normal handling; all other damage is refused by
     * returning false.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD)) return super.hurtServer(level, source, damage);
        return false;
    }
    @Override public boolean removeWhenFarAway(double d) { return true; }
    @Override protected boolean shouldDropLoot(ServerLevel level) { return false; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        // Checks every 100 ticks.
        if (tickCount % 100 == 0 && sl.getNearestPlayer(getX(), getY(), getZ(), 80, false) == null) {
            discard(); // opruimen als geen speler binnen 80 blokken is
            return;
        }
        if (!vliegt) return;

        // During a landing, horizontal drift is cancelled on the ground, and the early return
        // skips the steering below.
        if (landen > 0) {
            landen--;
            if (onGround()) setDeltaMovement(0, getDeltaMovement().y, 0);
            Player p = sl.getNearestPlayer(this, 5);
            // A player within 5 blocks ends the landing, and steering resumes on the next tick.
            if (p != null) landen = 0; // weer opstijgen als een speler dichtbij komt
            return;
        }

        // af en toe van koers veranderen of gaan landen
        if (tickCount % 50 == 0) {
            // Every 50 ticks the heading turns by up to 1.2 radians either way. There is a 1 in 6
            // chance of landing for 60 to 139 ticks.
            hoek += (getRandom().nextDouble() - 0.5) * 2.4;
            if (getRandom().nextInt(6) == 0) landen = 60 + getRandom().nextInt(80);
        }
        Player p = sl.getNearestPlayer(this, 4);
        if (p != null) {
            Vec3 weg = position().subtract(p.position()).multiply(1, 0, 1);
            // Points the heading straight away from a player within 4 blocks, which overrides the
            // random heading.
            if (weg.lengthSqr() > 0.0001) hoek = Math.atan2(weg.z, weg.x);
        }
        int g = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, getBlockX(), getBlockZ());
        // Hovers 1.5 above the terrain top, ignoring leaves, and bobs by 0.8 with a period of
        // about 126 ticks.
        double hoog = g + 1.5 + Math.sin(tickCount * 0.05) * 0.8;
        double snel = 0.08;
        // Vertical speed is 0.1 times the height gap, clamped to 0.08. A gap of 2 gives 0.2,
        // clamped to 0.08, while a gap of 0.5 gives 0.05.
        Vec3 v = new Vec3(Math.cos(hoek) * snel, Math.max(-0.08, Math.min(0.08, (hoog - getY()) * 0.1)), Math.sin(hoek) * snel);
        // Keeping 70% of the old velocity smooths turns and stops the heading from snapping.
        setDeltaMovement(getDeltaMovement().scale(0.7).add(v.scale(0.5)));
        // Converts the flight direction into a yaw using Minecraft's atan2(-x, z) convention.
        setYRot((float) Math.toDegrees(Math.atan2(-v.x, v.z)));
        setYBodyRot(getYRot());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses a single controller with a 4-tick blend between loops.
        controllers.add(new AnimationController<>("main", 4, state -> {
            Critter c = (Critter) state.animatable();
            // A flying critter plays the flying loop only while airborne. On the ground it falls
            // back to the walking or idle loop, the same as the walking kind.
            if (c.vliegt && !c.onGround()) return state.setAndContinue(VLIEG);
            return state.setAndContinue(state.isMoving() ? LOOP : IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

}
