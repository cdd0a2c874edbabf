/*
 * Runs a mob that hides in a shell: the synced DATA_SCHILD flag freezes it through a priority-1
 * goal and picks its animation, while the server-side schildTijd countdown decides when it comes
 * out. inSchild is called from schrik and from a check every ten ticks for a nearby entity
 * matching BasisKlus.isMika, and each call restarts the countdown. uitSchild runs when the
 * countdown ends with no such entity near, or when it is fed bread. On dry land NaarWaterGoal
 * sometimes picks water from zoekWater and walks there, and in water aiStep pushes it upward. Of
 * its own fields this class saves only the bread count.
 */
package nl.qualero.guhs.feature.einde2.zwevers;

import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.state.AnimationTest;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.klusjes.BasisKlus;

public class SchildpadEendguhEntity extends Elementdier {

    /** Duur van het schild, in ticks (drie seconden). */
    public static final int SCHILD_TICKS = 60;

    /**
     * Synced so the client can pick the shell animation in beweging and see isBezig, since
     * schildTijd lives only on the server.
     */
    private static final EntityDataAccessor<Boolean> DATA_SCHILD =
            SynchedEntityData.defineId(SchildpadEendguhEntity.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation ZWEM = RawAnimation.begin().thenLoop("zwem");
    /** Terwijl 'tie in z'n schild zit. */
    private static final RawAnimation SCHELP = RawAnimation.begin().thenLoop("schelp");

    /** Resterende schildtijd in ticks. */
    private int schildTijd;

    /** Aantal gegeten broodjes. */
    private int broodjes;

    public SchildpadEendguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Water is geen hindernis bij het pad zoeken.
        setPathfindingMalus(PathType.WATER, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SCHILD, false);
    }

    @Override
    public Einde2Ids.Element element() {
        return Einde2Ids.Element.VUUR;
    }

    @Override
    public boolean isVoer(ItemStack stack) {
        return stack.is(Items.BREAD);
    }

    @Override
    protected SoundEvent geluid() {
        return E2ZweversFeature.EENDGUH.get();
    }

    /** Hoeveel broodjes 'tie al gegeten heeft. */
    public int broodjes() {
        return broodjes;
    }

    @Override
    protected void gegeten(ServerPlayer player, ItemStack snack) {
        // Counted whether or not it was in its shell.
        broodjes++;
        // Een broodje lokt 'm meteen uit z'n schild.
        if (isInSchild()) uitSchild();
    }

    public boolean isInSchild() {
        return entityData.get(DATA_SCHILD);
    }

    @Override
    public boolean isBezig() {
        return isInSchild();
    }

    /**
     * Trekt z'n kopje in en bevriest. Zit 'tie al in z'n schild, dan begint de schildtijd opnieuw.
     */
    public void inSchild() {
        // Only going in sets the flag, stops navigation and plays the sound, so the ten-tick
        // proximity check can call this again and again without repeating the sound.
        if (!isInSchild()) {
            entityData.set(DATA_SCHILD, true);
            getNavigation().stop();
            playSound(E2ZweversFeature.EENDGUH_SCHELP.get(), 0.6F, 1.2F);
        }
        // Always reset to the full 60 ticks, so any later call extends the stay rather than adding
        // to it.
        schildTijd = SCHILD_TICKS;
    }

    private void uitSchild() {
        entityData.set(DATA_SCHILD, false);
        schildTijd = 0;
        playSound(geluid(), 0.7F, 1.3F);
    }

    @Override
    protected void schrik() {
        inSchild();
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // Mika dichtbij: elke tien ticks terug in z'n schild.
        if ((tickCount + getId()) % 10 == 0 && mikaDichtbij()) {
            inSchild();
        }

        // The decrement runs only while the timer is positive, so it stops at zero and the exit
        // branch fires exactly once per countdown.
        if (schildTijd > 0 && --schildTijd == 0 && isInSchild()) {
            // Tijd op: eruit, tenzij Mika nog dichtbij is.
            if (mikaDichtbij()) {
                // A fallback hold. While the entity stays in range, the ten-tick check above
                // usually resets the timer to 60 first anyway.
                schildTijd = 20; // nog even stil blijven zitten
            } else {
                uitSchild();
            }
        }
    }

    private boolean mikaDichtbij() {
        // Looks in the bounding box grown 4 blocks sideways and 2 up and down, leaving itself out.
        for (Entity e : level().getEntities(this,
                getBoundingBox().inflate(4.0, 2.0, 4.0))) {
            if (BasisKlus.isMika(e)) return true;
        }
        return false;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Drijft omhoog in diep genoeg water.
        if (isInWater() && getFluidHeight(FluidTags.WATER) > 0.25) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, Math.min(0.08, v.y + 0.05), v.z);
        }
    }

    @Override
    protected void eigenDoelen() {
        // Stilstaan zolang 'tie in z'n schild zit.
        goalSelector.addGoal(1, new Goal() {
            {
                // Holding MOVE, LOOK and JUMP at priority 1 blocks NaarWaterGoal (3), the stroll
                // (6) and the player look (7) while the shell is closed.
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
            }

            @Override
            public boolean canUse() {
                return isInSchild();
            }

            @Override
            public void start() {
                getNavigation().stop();
            }
        });
        goalSelector.addGoal(3, new NaarWaterGoal());
    }

    @Override
    protected void zwerfDoelen() {
        goalSelector.addGoal(6, new RandomStrollGoal(this, 1.0));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
    }

    /** Gaat na een tijd op het droge terug naar water in de buurt. */
    private class NaarWaterGoal extends Goal {
        @Nullable
        private BlockPos water;
        private int droog;
        private int ticks;

        NaarWaterGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (isInWater()) {
                droog = 0;
                return false;
            }
            // Na minstens 100 ticks op 't droge: met een kleine kans per tick een water zoeken.
            if (++droog >= 100 && random.nextInt(20) == 0) {
                droog = 0;
                water = zoekWater();
                return water != null;
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // Gives up after 300 ticks of trying, once in water, or when the path ends or can't be
            // made.
            return water != null && !isInWater() && ticks < 300
                    && !getNavigation().isDone();
        }

        @Override
        public void start() {
            ticks = 0;
            // Aims at the center of the block above the water, which zoekWater requires to be air.
            getNavigation().moveTo(water.getX() + 0.5, water.getY() + 1, water.getZ() + 0.5, 1.0);
        }

        @Override
        public void tick() {
            ticks++;
        }

        @Override
        public void stop() {
            water = null;
        }
    }

    /** Een waterblok dichtbij en binnen z'n thuisgebied, met lucht erboven. */
    @Nullable
    public BlockPos zoekWater() {
        BlockPos hier = blockPosition();
        for (int i = 0; i < 24; i++) {
            // x and z offsets span -8..8 and y spans -3..1 (nextInt(5) gives 0..4), tried up to 24
            // times before giving up with null.
            BlockPos p = hier.offset(random.nextInt(17) - 8, random.nextInt(5) - 3, random.nextInt(17) - 8);
            if (level().getFluidState(p).is(FluidTags.WATER)
                    && level().getBlockState(p.above()).isAir()
                    && isWithinHome(p)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        // Spetters tijdens het zwemmen.
        if (level().isClientSide() && isInWater() && getDeltaMovement().horizontalDistanceSqr() > 0.001
                && random.nextInt(6) == 0) {
            // Particles are drawn on the client only, for about one in six ticks of horizontal
            // movement in water.
            level().addParticle(ParticleTypes.SPLASH, getX(), getY() + 0.3, getZ(), 0.0, 0.02, 0.0);
        }
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Broodjes", broodjes);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // An entity saved without the key starts at 0 broodjes.
        broodjes = tag.getIntOr("Broodjes", 0);
    }

    @Override
    protected RawAnimation beweging(AnimationTest<Elementdier> state) {
        // Checked first, so the shell animation wins over swimming even in water.
        if (isInSchild()) return SCHELP;
        return isInWater() ? ZWEM : super.beweging(state);
    }
}
