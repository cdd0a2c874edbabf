/*
 * Water-element Elementdier that is fed fish, glides over ice, snow and slippery blocks with a
 * speed bonus, and can serve as a sleigh for one player. Self-gliding is decided on the server in
 * customServerAiStep and shared through DATA_GLIJDT. When ridden as a sleigh, tickRidden first
 * turns the animal toward the rider's yaw and computes the next vaart with volgendeVaart, then
 * travel hands movement to sleeReis, which moves by that vaart and corrects it for slopes and
 * collisions. Mounting and dismounting reset vaart and notify the OPGESTAPT and AFGESTAPT
 * handlers.
 */
package nl.qualero.guhs.feature.einde2.zwevers;

import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.state.AnimationTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Ids;

/**
 * De otterpinguin: een waterdier dat over ijs en sneeuw glijdt en, als slee
 * ingesteld, een speler kan vervoeren.
 */
public class OtterPinguinguhEntity extends Elementdier {

    /**
     * Upper bound on vaart in blocks per tick, applied both in volgendeVaart and in the downhill
     * boost of sleeReis.
     */
    public static final double MAX_VAART = 0.7;

    /** Wordt aangeroepen als een speler opstapt. */
    public static final List<BiConsumer<OtterPinguinguhEntity, ServerPlayer>> OPGESTAPT = new CopyOnWriteArrayList<>();

    /** Wordt aangeroepen als een speler afstapt. */
    public static final List<BiConsumer<OtterPinguinguhEntity, ServerPlayer>> AFGESTAPT = new CopyOnWriteArrayList<>();

    /**
     * Whether the animal may be ridden as a sleigh; synchronised, stored under "Slee", and false
     * by default.
     */
    private static final EntityDataAccessor<Boolean> DATA_SLEE = SynchedEntityData.defineId(OtterPinguinguhEntity.class,
            EntityDataSerializers.BOOLEAN);
    /** Of het dier nu glijdt; gesynchroniseerd voor de animatie. */
    private static final EntityDataAccessor<Boolean> DATA_GLIJDT = SynchedEntityData.defineId(
            OtterPinguinguhEntity.class, EntityDataSerializers.BOOLEAN);

    /** Id van de snelheidsbonus tijdens het glijden. */
    private static final Identifier GLIJ_VAART = Guhs.id("einde2_zwevers_glij");

    /**
     * Looping animation that beweging returns whenever isGlijdend is true.
     */
    private static final RawAnimation GLIJ = RawAnimation.begin().thenLoop("glij");

    /**
     * Horizontal sleigh speed in blocks per tick; set to 0 whenever a passenger is added or
     * removed, and changed only while ridden.
     */
    private double vaart;
    /** Aantal ticks dat het dier nog blijft glijden nadat het niet meer op glad terrein loopt. */
    private int glijRust;
    /**
     * Position at the previous 12-tick sample, used to measure how far the animal moved since
     * then.
     */
    private double vorigeX;
    private double vorigeZ;

    public OtterPinguinguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SLEE, false);
        builder.define(DATA_GLIJDT, false);
    }

    @Override
    public Einde2Ids.Element element() {
        return Einde2Ids.Element.WATER;
    }

    @Override
    public boolean isVoer(ItemStack stack) {
        return stack.is(Items.COD) || stack.is(Items.SALMON) || stack.is(Items.TROPICAL_FISH);
    }

    @Override
    protected SoundEvent geluid() {
        return E2ZweversFeature.OTTER.get();
    }

    @Override
    protected void zwerfDoelen() {
        goalSelector.addGoal(6, new RandomStrollGoal(this, 1.0));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6f));
    }

    /** Glijdt het dier zelf, of rijdt het als slee met een passagier. */
    public boolean isGlijdend() {
        // A ridden sleigh counts as gliding on any terrain, because DATA_GLIJDT is forced off
        // while there is a passenger.
        return entityData.get(DATA_GLIJDT) || (isVehicle() && isSlee());
    }

    /** Staat het dier in of op een glad blok. */
    public boolean opGlad() {
        BlockState in = level().getBlockState(blockPosition());
        // Checks both the block the animal stands in (such as a snow layer) and the block below it
        // that affects movement.
        BlockPos onder = getBlockPosBelowThatAffectsMyMovement();
        return glad(in) || glad(level().getBlockState(onder));
    }

    public static boolean glad(BlockState state) {
        // Plain blocks have friction 0.6 and ice 0.98, so the last check catches slippery blocks
        // that carry neither tag.
        return state.is(BlockTags.ICE) || state.is(BlockTags.SNOW) || state.getBlock().getFriction() > 0.9F;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // blijf nog even glijden na het verlaten van glad terrein, zodat het niet flakkert
        boolean glijdt = !isVehicle() && onGround() && opGlad() && getNavigation().isInProgress();
        if (glijdt)
            glijRust = 12;
        else if (glijRust > 0)
            glijRust--;
        zetGlijdt(glijRust > 0 && !isVehicle());

        // geluid en deeltjes alleen als het dier sinds de vorige keur genoeg bewogen heeft
        if (tickCount % 12 == 0) {
            double dx = getX() - vorigeX;
            double dz = getZ() - vorigeZ;
            if (isGlijdend() && dx * dx + dz * dz > 0.36) {
                playSound(E2ZweversFeature.OTTER_GLIJ.get(), 0.5F, 0.9F + random.nextFloat() * 0.3F);
                level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.1, getZ(), 4, 0.25, 0.05, 0.25, 0.01);
            }
            vorigeX = getX();
            vorigeZ = getZ();
        }
    }

    /** Zet de glijtoestand en de bijbehorende snelheidsbonus. */
    private void zetGlijdt(boolean glijdt) {
        // Returns early when nothing changed, so the modifier is touched only when gliding starts
        // or stops.
        if (entityData.get(DATA_GLIJDT) == glijdt)
            return;
        entityData.set(DATA_GLIJDT, glijdt);
        AttributeInstance snelheid = getAttribute(Attributes.MOVEMENT_SPEED);
        if (snelheid == null)
            return;
        // Removing before adding keeps at most one bonus; 0.8 on the base 0.2 gives 0.2 + 0.16 =
        // 0.36 movement speed.
        snelheid.removeModifier(GLIJ_VAART);
        if (glijdt) {
            snelheid.addOrUpdateTransientModifier(new AttributeModifier(GLIJ_VAART, 0.8,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    // == Slee ==

    public boolean isSlee() {
        return entityData.get(DATA_SLEE);
    }

    /** Zet of het dier als slee bereden mag worden; uitzetten laat passagiers afstappen. */
    public void laatRijden(boolean slee) {
        entityData.set(DATA_SLEE, slee);
        if (!slee)
            ejectPassengers();
    }

    public double vaart() {
        // waar de beweging niet lokaal berekend wordt, geldt de bekende beweging
        return isLocalInstanceAuthoritative() ? vaart : getKnownMovement().horizontalDistance();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Mounting needs a free sleigh, a non-sneaking player and an empty main hand; anything
        // else falls through to super, for example feeding.
        if (isSlee() && !isVehicle() && !player.isSecondaryUseActive() && hand == InteractionHand.MAIN_HAND
                && player.getItemInHand(hand).isEmpty()) {
            // Riding starts only on the server, but SUCCESS is returned on both sides so the
            // client also treats the click as handled.
            if (!level().isClientSide()) {
                getNavigation().stop();
                player.startRiding(this);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        // Only a player sitting first on a sleigh steers; otherwise the default controller
        // applies.
        return isSlee() && getFirstPassenger() instanceof Player rider ? rider : super.getControllingPassenger();
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        // Each new rider starts from standstill; handlers receive only server players, so they run
        // on the server side.
        vaart = 0;
        if (passenger instanceof ServerPlayer player)
            OPGESTAPT.forEach(h -> h.accept(this, player));
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        vaart = 0;
        if (passenger instanceof ServerPlayer player)
            AFGESTAPT.forEach(h -> h.accept(this, player));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Seats the rider half a block up, scaled with the entity.
        return new Vec3(0, 0.5 * scale, 0);
    }

    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // draai langzaam mee met de blikrichting van de berijder
        setYRot(Mth.approachDegrees(getYRot(), rider.getYRot(), 4.5F));
        setXRot(0);
        float yRot = getYRot();
        yHeadRot = yRot;
        yBodyRot = yRot;
        // Head, body and previous yaw all take the same value, so the model faces the heading.
        yRotO = yRot;
        // Uses the rider's forward input zza; positive pushes, negative brakes.
        vaart = volgendeVaart(vaart, opGlad(), rider.zza);
    }

    /**
     * De vaart voor de volgende tick: op glad terrein remt het dier minder af,
     * vooruit duwen versnelt, achteruit remt.
     */
    public static double volgendeVaart(double vaart, boolean glad, float duw) {
        // Example: 0.5 on ice with a push gives 0.5 × 0.992 + 0.012 = 0.508. A steady push would
        // settle at 0.012 / 0.008 = 1.5 on ice, so the clamp to 0.7 applies; off ice it settles at
        // 0.012 / 0.1 = 0.12.
        double v = vaart * (glad ? 0.992 : 0.9);
        if (duw > 0)
            v += 0.012;
        else if (duw < 0)
            v -= 0.03;
        return Mth.clamp(v, 0.0, MAX_VAART);
    }

    @Override
    public void travel(Vec3 input) {
        // A ridden sleigh skips normal travel, so input-driven walking does not move it.
        if (isSlee() && getControllingPassenger() instanceof Player) {
            sleeReis();
        } else {
            super.travel(input);
        }
    }

    /** Beweegt de slee vooruit met de huidige vaart. */
    private void sleeReis() {
        // With pitch 0 this is a horizontal unit vector, so the vertical velocity is left
        // untouched.
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        double y0 = getY();
        // Slipperiness is read before the move, at the starting position.
        boolean glad = opGlad();
        setDeltaMovement(f.x * vaart, getDeltaMovement().y, f.z * vaart);
        move(MoverType.SELF, getDeltaMovement());
        // bergaf op glad terrein versnelt, bergop remt
        double dy = getY() - y0;
        // Going down 0.5 blocks on slippery ground adds 0.05 to vaart, up to MAX_VAART; climbing
        // 0.5 blocks on any ground removes 0.06, down to 0; hitting a wall halves it.
        if (dy < 0 && glad)
            vaart = Math.min(MAX_VAART, vaart - dy * 0.1);
        else if (dy > 0)
            vaart = Math.max(0, vaart - dy * 0.12);
        if (horizontalCollision)
            vaart *= 0.5;

        Vec3 v = getDeltaMovement();
        // Gravity with 0.98 drag is applied to the vertical velocity for the next tick; without
        // gravity it is set to zero.
        setDeltaMovement(v.x, isNoGravity() ? 0 : (v.y - getGravity()) * 0.98, v.z);
        calculateEntityAnimation(false);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Only the sleigh flag is saved; gliding is recomputed from the terrain.
        tag.putBoolean("Slee", isSlee());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_SLEE, tag.getBooleanOr("Slee", false));
    }

    // == Animaties ==

    @Override
    protected RawAnimation beweging(AnimationTest<Elementdier> state) {
        // Plays GLIJ both for self-gliding and for a ridden sleigh; other cases use the parent's
        // choice.
        return isGlijdend() ? GLIJ : super.beweging(state);
    }
}
