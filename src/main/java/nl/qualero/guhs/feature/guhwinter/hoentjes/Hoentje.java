package nl.qualero.guhs.feature.guhwinter.hoentjes;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.util.GeckoLibUtil;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.world.WildeDieren;

/**
 * Gemeenschappelijke basis van beide hoentjes-soorten.
 *
 *  - PanicGoal: bij schade rennen ze weg.
 *  - AvoidEntityGoal op spelers; wie sluipt, toeschouwer is of in creative speelt, wordt niet ontweken.
 *  - Scène: startScene(doel, snelheid) zet een tag, maakt het hoentje onkwetsbaar en laat het naar het
 *    doel lopen; daar (of na een tijdslimiet) verdwijnt het in een rookpof.
 */
public abstract class Hoentje extends Animal implements GeoEntity {

    /** Tag die aangeeft dat dit hoentje in een scène loopt (zie [startScene]). */
    public static final String SCENE = "guhwinter_hoentje_scene";

    /** Afstand (in blokken) waarbinnen ze spelers ontwijken. */
    public static final float SCHUW = 5.0F;

    /**
     * One animation cache per entity, created up front and returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Non-null exactly while a scene runs; SceneGoal starts and keeps running only while this is
     * set.
     */
    @Nullable
    private Vec3 sceneDoel;
    private int sceneMax;
    /**
     * Defaults to 1.0 until startScene sets it.
     */
    private double sceneSnelheid = 1.0;

    protected Hoentje(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public abstract String soort();

    protected abstract net.minecraft.sounds.SoundEvent roep();

    protected abstract net.minecraft.sounds.SoundEvent piep();

    @Override
    protected void registerGoals() {
        // Priority 0 with MOVE, LOOK and JUMP flags, so a scene hoentje doesn't panic, flee or
        // look at players until it poofs.
        goalSelector.addGoal(0, new SceneGoal());
        goalSelector.addGoal(1, new PanicGoal(this, 1.6));
        // Flees within SCHUW blocks at speed 1.0, or 1.35 when the player is close.
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, SCHUW, 1.0, 1.35,
                p -> !p.isShiftKeyDown() && !p.isSpectator()
                        && !(p instanceof Player pl && pl.isCreative())));
        addStrollGoal();
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /** Voegt het rondloopgedrag van de soort toe. */
    protected abstract void addStrollGoal();

    /**
     * Laat dit hoentje met de gegeven snelheid naar doel lopen. De tag en onkwetsbaarheid gelden zolang
     * de scène duurt.
     */
    public void startScene(Vec3 doel, double snelheid) {
        // A 12-block crossing gets 200 + 12 * 20 / 0.12 = 2200 ticks before it poofs anyway.
        this.sceneDoel = doel;
        this.sceneSnelheid = snelheid;
        // tijdslimiet: 200 ticks plus de afstand gerekend tegen 0,12 blokken per tick, keer 20
        this.sceneMax = 200 + (int) (position().distanceTo(doel) * 20 / 0.12);
        addTag(SCENE);
        // Invulnerable, so damage can't trigger PanicGoal mid-scene.
        setInvulnerable(true);
    }

    /** Of dit hoentje in een scène loopt. */
    public boolean isScene() {
        // The tag alone also counts as a scene, even when sceneDoel is null.
        return sceneDoel != null || entityTags().contains(SCENE);
    }

    @Nullable
    public Vec3 sceneDoel() {
        return sceneDoel;
    }

    /** Verdwijnen in een kleine rookpof. */
    public void poef() {
        // Particles are only sent from the server; the entity is discarded on either side.
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.3, getZ(), 6, 0.2, 0.2, 0.2, 0.01);
        }
        discard();
    }

    /** Loopt naar het scène-doel; poeft zodra het er is (of na [sceneMax] ticks). */
    class SceneGoal extends Goal {

        private Vec3 laatst = Vec3.ZERO;
        private int tijd;
        private int vast;

        SceneGoal() {
            // These flags block every lower-priority goal that uses MOVE, LOOK or JUMP while this
            // goal runs.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return sceneDoel != null;
        }

        @Override
        public boolean canContinueToUse() {
            // After poef() discards the entity, isAlive() is false and the goal stops.
            return sceneDoel != null && isAlive();
        }

        @Override
        public void start() {
            tijd = 0;
            vast = 0;
            laatst = position();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            Vec3 doel = sceneDoel;
            if (doel == null) {
                return;
            }
            tijd++;
            double dx = doel.x - getX();
            double dz = doel.z - getZ();
            // Only horizontal distance counts; within 0.7 blocks it has arrived, whatever the
            // height difference.
            boolean bijna = dx * dx + dz * dz < 0.7 * 0.7;
            // Both exits discard the entity, so the scene always ends in a poof.
            if (bijna || tijd > sceneMax) {
                poef();
                return;
            }
            getLookControl().setLookAt(doel.x, doel.y + 0.3, doel.z, 10f, getMaxHeadXRot());
            // Elke 10 ticks een nieuw pad; lukt dat niet of is het pad op, dan direct naar het doel sturen.
            if (tijd % 10 == 1 && !getNavigation().moveTo(doel.x, doel.y, doel.z, sceneSnelheid)) {
                getMoveControl().setWantedPosition(doel.x, doel.y, doel.z, sceneSnelheid);
            } else if (getNavigation().isDone()) {
                getMoveControl().setWantedPosition(doel.x, doel.y, doel.z, sceneSnelheid);
            }
            // Komen ze niet vooruit? Springen, en na 3 pogingen een blok naar voren zetten op de grond.
            if (tijd % 40 == 0) {
                // Less than 0.3 blocks of progress in 40 ticks counts as stuck.
                if (position().distanceToSqr(laatst) < 0.3 * 0.3) {
                    if (++vast >= 3) {
                        // dx and dz can't both be zero here: that case already poofed as 'bijna'.
                        Vec3 stap = new Vec3(dx, 0, dz).normalize();
                        // Starts one block higher; grond then searches from three above to three
                        // below the current feet level.
                        BlockPos p = BlockPos.containing(getX() + stap.x, getY() + 1, getZ() + stap.z);
                        // Keeps the current rotation; only the position jumps.
                        snapTo(p.getX() + 0.5, grond(level(), p), p.getZ() + 0.5, getYRot(), getXRot());
                        vast = 0;
                    } else {
                        getJumpControl().jump();
                    }
                } else {
                    vast = 0;
                }
                laatst = position();
            }
        }
    }

    /** Y van de eerste plek om te staan bij [p], van twee blokken erboven tot vier eronder; anders p zelf. */
    static double grond(Level level, BlockPos p) {
        // Searching from the top down, the highest spot where it can stand wins.
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos q = p.above(dy);
            // Vaste grond: q is vrij, het blok eronder is vast.
            if (level.getBlockState(q).getCollisionShape(level, q).isEmpty()
                    && !level.getBlockState(q.below()).getCollisionShape(level, q.below()).isEmpty()) {
                return q.getY();
            }
            // Water onder een vrije plek zonder vloeistof: net op het wateroppervlak staan.
            if (level.getBlockState(q).getCollisionShape(level, q).isEmpty()
                    && level.getFluidState(q.below()).is(FluidTags.WATER)
                    && level.getBlockState(q).getFluidState().isEmpty()) {
                // 0.2 below the free block, so it sits slightly in the water.
                return q.getY() - 0.2;
            }
        }
        // Nothing found within the range: p itself, even if that's inside a block.
        return p.getY();
    }

    @Override
    public boolean shouldBeSaved() {
        // Scène-hoentjes en komen-en-gaan-dieren worden niet opgeslagen.
        return super.shouldBeSaved() && !isScene() && !WildeDieren.isKomEnGa(this);
    }

    /**
     * Outside a scene, only come-and-go animals despawn at a distance; other hoentjes stay.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        // Scène-hoentjes blijven tot ze hun doel bereiken, anders verdwijnen ze midden in hun oversteek.
        return !isScene() && WildeDieren.isKomEnGa(this);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // Not food for anything, so no breeding or feeding.
        return false;
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return roep();
    }

    /** Tempo van het roepen. */
    @Override
    public int getAmbientSoundInterval() {
        // 260 ticks is 13 seconds at 20 ticks per second.
        return 260;
    }

    /** Bij het roepen op de server ook de roep-animatie starten. */
    @Override
    public void playAmbientSound() {
        super.playAmbientSound();
        // The animation is only triggered server-side; "actie" is the controller and "roep" the
        // animation.
        if (!level().isClientSide()) {
            triggerAnim("actie", "roep");
        }
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return piep();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return piep();
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
