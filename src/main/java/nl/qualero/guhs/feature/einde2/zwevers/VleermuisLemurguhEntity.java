package nl.qualero.guhs.feature.einde2.zwevers;

import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.state.AnimationTest;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;

/**
 * Air-element animal with three states: on the ground, flying to a target, or hanging under a
 * block. The state decides gravity, goals and animation.
 */
public class VleermuisLemurguhEntity extends Elementdier {

    // Standen — ook voor de client-animatie.
    public static final int GROND = 0;
    public static final int VLIEGT = 1;
    public static final int HANGT = 2;

    /** Bereik van een hop, in blokken. */
    public static final int HOP = 8;
    /** Hoogste plafond waar ze aan gaat hangen, in blokken boven haar. */
    public static final int PLAFOND = 6;

    /**
     * Holds GROND, VLIEGT or HANGT. It is synced so the client shows the matching animation.
     */
    private static final EntityDataAccessor<Integer> DATA_STAND =
            SynchedEntityData.defineId(VleermuisLemurguhEntity.class, EntityDataSerializers.INT);

    private static final RawAnimation VLIEG = RawAnimation.begin().thenLoop("vlieg");
    private static final RawAnimation HANG = RawAnimation.begin().thenLoop("hang");

    /** Doel van de huidige vlucht. */
    @Nullable
    private Vec3 doel;
    /** Blok waar ze aan hangt of naartoe vliegt om te hangen. */
    @Nullable
    private BlockPos hangBlok;
    /** Resterende vliegtijd in ticks; daarna landt ze. */
    private int vluchtTijd;
    /** Hoe lang ze nog blijft hangen voor ze wakker wordt. */
    private int hangTijd;
    /** Ticks tot de volgende hop. */
    private int volgendeHop = 100;

    public VleermuisLemurguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STAND, GROND);
    }

    @Override
    public Einde2Ids.Element element() {
        return Einde2Ids.Element.LUCHT;
    }

    @Override
    public boolean isVoer(ItemStack stack) {
        return stack.is(Items.APPLE) || stack.is(Items.SWEET_BERRIES) || stack.is(Items.GLOW_BERRIES)
                || stack.is(E2BiomesFeature.KNABBELKOORVRUCHT.get());
    }

    @Override
    protected SoundEvent geluid() {
        return E2ZweversFeature.LEMUR.get();
    }

    /** Huidige stand — {@link #GROND}, {@link #VLIEGT} of {@link #HANGT}. */
    public int stand() {
        return entityData.get(DATA_STAND);
    }

    @Override
    public boolean isBezig() {
        return stand() != GROND; // in de lucht of aan het plafond
    }

    @Override
    protected void eigenDoelen() {
        // Vliegend of hangend: geen gewone beweging.
        goalSelector.addGoal(1, new Goal() {
            {
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
            }

            @Override
            public boolean canUse() {
                // While she flies or hangs, this priority-1 goal holds MOVE, LOOK and JUMP, so the
                // stroll and look goals cannot run.
                return stand() != GROND;
            }

            @Override
            public void start() {
                getNavigation().stop();
            }
        });
    }

    @Override
    protected void zwerfDoelen() {
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        switch (stand()) {
            case VLIEGT -> vliegTik(level);
            case HANGT -> hangTik(level);
            default -> {
                // Op de grond: af en toe een hop.
                if (--volgendeHop <= 0 && onGround() && !isPassenger() && !isLeashed()) {
                    volgendeHop = 120 + random.nextInt(240);
                    kiesHop(level);
                }
            }
        }
    }

    /**
     * Kiest een hop: meestal naar een plafond in de buurt, anders naar een plek op de grond.
     */
    private void kiesHop(ServerLevel level) {
        // Two hops in three try a ceiling first. The rest, and any failed search, fall back to a
        // ground spot.
        BlockPos plafond = random.nextInt(3) != 0 ? zoekPlafond(level) : null;
        if (plafond != null) {
            // Places her top against the block's underside: block y minus her height.
            vliegNaar(new Vec3(plafond.getX() + 0.5, (double) plafond.getY() - getBbHeight(), plafond.getZ() + 0.5), plafond);
            return;
        }
        Vec3 grond = LandRandomPos.getPos(this, 8, 3);
        // Spots within 2 blocks (2 squared is 4) are skipped. Then no hop happens until the timer
        // runs out again.
        if (grond != null && grond.distanceToSqr(position()) > 4.0) {
            vliegNaar(grond.add(0, 0.1, 0), null);
        }
    }

    /** Een hangbaar blok dichtbij en binnen haar thuisgebied, met lucht eronder. */
    @Nullable
    private BlockPos zoekPlafond(ServerLevel level) {
        BlockPos hier = blockPosition();
        for (int i = 0; i < 12; i++) {
            BlockPos kolom = hier.offset(random.nextInt(17) - 8, 0, random.nextInt(17) - 8);
            // Looks from 2 to PLAFOND blocks up and stops at the first non-air block. A hangable
            // block outside her home ends that column without looking higher.
            for (int dy = 2; dy <= PLAFOND; dy++) {
                BlockPos p = kolom.above(dy);
                if (kanHangen(level, p)) {
                    if (isWithinHome(p)) return p;
                    break;
                }
                if (!level.getBlockState(p).isAir()) break;
            }
        }
        return null;
    }

    /** Het blok moet een stevige onderkant hebben, met twee blokken lucht eronder. */
    public static boolean kanHangen(Level level, BlockPos blok) {
        // The two air blocks give room for her body under the block.
        return level.getBlockState(blok).isFaceSturdy(level, blok, Direction.DOWN)
                && level.getBlockState(blok.below()).isAir()
                && level.getBlockState(blok.below(2)).isAir();
    }

    /** Start een vlucht naar doel; met een hangBlok gaat ze daar aan hangen. */
    public void vliegNaar(Vec3 doel, @Nullable BlockPos hangBlok) {
        this.doel = doel;
        this.hangBlok = hangBlok;
        // A flight lasts at most 100 ticks. After that she lands wherever she is.
        this.vluchtTijd = 100;
        zetStand(VLIEGT);
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().add(0, 0.25, 0)); // eerst een zetje omhoog

        playSound(E2ZweversFeature.LEMUR_VLEUGEL.get(), 0.5F, 1.2F + random.nextFloat() * 0.3F);
    }

    private void vliegTik(ServerLevel level) {
        if (doel == null || --vluchtTijd <= 0) {
            land();
            return;
        }
        Vec3 d = doel.subtract(position());
        // Arrival means within 0.3 blocks (0.09 is 0.3 squared). The hang block is checked again
        // because it may have changed during the flight.
        if (d.lengthSqr() < 0.09) {
            if (hangBlok != null && kanHangen(level, hangBlok)) {
                hangAan(hangBlok);
            } else {
                land();
            }
            return;
        }
        // Naar de grond en nog ver weg: een boogje omhoog.
        double boog = hangBlok == null && d.horizontalDistanceSqr() > 4.0 ? 0.12 : 0.0;
        // Speed is half the remaining distance, capped at 0.30: at 0.4 blocks away she moves 0.2.
        // The lerp with 0.35 blends this into her current motion.
        Vec3 wil = d.normalize().scale(Math.min(0.30, d.length() * 0.5)).add(0, boog, 0);
        setDeltaMovement(getDeltaMovement().lerp(wil, 0.35)); // soepel bijsturen
        if (d.horizontalDistanceSqr() > 0.01) {
            // atan2 gives radians; the factor turns them into degrees, and -90 shifts the result
            // to the game's yaw. She turns at most 20 degrees per tick.
            float yaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90F;
            setYRot(Mth.approachDegrees(getYRot(), yaw, 20F));
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        }
        if (tickCount % 8 == 0) {
            playSound(E2ZweversFeature.LEMUR_VLEUGEL.get(), 0.3F, 1.3F + random.nextFloat() * 0.3F);
        }
    }

    public void hangAan(BlockPos blok) {
        this.hangBlok = blok;
        this.doel = null;
        // Hangs for 300..799 ticks.
        this.hangTijd = 300 + random.nextInt(500);
        zetStand(HANGT);
        // Snaps to the exact hanging spot. With gravity off and no motion, she stays there.
        setPos(blok.getX() + 0.5, (double) blok.getY() - getBbHeight(), blok.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Blijft hangen tot de tijd op is of een speler die niet sluipt dichtbij komt; zonder stevig
     * blok landt ze.
     */
    private void hangTik(ServerLevel level) {
        setDeltaMovement(Vec3.ZERO);
        if (hangBlok == null || !level.getBlockState(hangBlok).isFaceSturdy(level, hangBlok, Direction.DOWN)) {
            land();
            return;
        }
        boolean wakker = --hangTijd <= 0;
        // Players are checked only every ten ticks. A player who sneaks or spectates within 2.5
        // blocks does not wake her.
        if (!wakker && tickCount % 10 == 0) {
            Player dichtbij = level.getNearestPlayer(this, 2.5);
            wakker = dichtbij != null && !dichtbij.isCrouching() && !dichtbij.isSpectator();
        }
        if (wakker) {
            // Wakker: terug naar de grond.
            Vec3 grond = LandRandomPos.getPos(this, 8, 4);
            if (grond != null) {
                vliegNaar(grond.add(0, 0.1, 0), null);
            } else {
                land();
            }
        }
    }

    public void land() {
        doel = null;
        hangBlok = null;
        zetStand(GROND);
        // Every landing re-arms the hop timer.
        volgendeHop = 120 + random.nextInt(240);
    }

    private void zetStand(int stand) {
        entityData.set(DATA_STAND, stand);
        // Only the ground state has gravity.
        setNoGravity(stand != GROND); // vliegend of hangend geen zwaartekracht
    }

    @Override
    protected void schrik() {
        // Hangend: meteen wakker. Op de grond: meteen een hop.
        if (stand() == HANGT) {
            // Takes effect on the next hangTik, where --hangTijd <= 0 wakes her.
            hangTijd = 0;
        } else if (stand() == GROND) {
            volgendeHop = 0;
        }
    }

    @Override
    public boolean isPushable() {
        // Hangend is ze niet weg te duwen.
        return stand() != HANGT && super.isPushable();
    }

    // --- opslag + animatie --------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Only the hang block is saved. A flight in progress is lost, and after loading she is on
        // the ground.
        if (stand() == HANGT && hangBlok != null) tag.putLong("HangBlok", hangBlok.asLong());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        hangBlok = tag.getLong("HangBlok").map(BlockPos::of).orElse(null);
        if (hangBlok != null) {
            // After loading she hangs for a fixed 200 ticks, not the time that was left. hangTik
            // checks the block on the first tick.
            hangTijd = 200;
            zetStand(HANGT); // hing ze bij het opslaan, dan hangt ze weer
        } else {
            zetStand(GROND);
        }
    }

    @Override
    protected RawAnimation beweging(AnimationTest<Elementdier> state) {
        return switch (stand()) {
            case VLIEGT -> VLIEG;
            case HANGT -> HANG;
            default -> super.beweging(state);
        };
    }
}
