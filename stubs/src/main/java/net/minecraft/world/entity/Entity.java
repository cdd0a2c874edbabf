// Stand-in for Minecraft's Entity: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A plain entity: it keeps its place, turn, motion, riders, tags and data; no physics. */
public class Entity implements SyncedDataHolder {
    /**
     * Base entity that keeps place, turn, motion, riders, tags, NeoForge attachments and shared
     * flags in plain fields and runs no physics, fluids or collisions; saving and loading cover
     * only part of what Minecraft writes.
     */
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    protected static final int FLAG_ONFIRE = 0;
    protected static final int FLAG_SHIFT_KEY_DOWN = 1;
    protected static final int FLAG_SPRINTING = 3;
    protected static final int FLAG_SWIMMING = 4;
    protected static final int FLAG_INVISIBLE = 5;
    protected static final int FLAG_GLOWING = 6;
    protected static final int FLAG_FALL_FLYING = 7;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public int tickCount;
    public double fallDistance;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public int invulnerableTime;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean customNameVisible;
    private Component customName;
    private int remainingFireTicks;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private final java.util.Map<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> attachments = new java.util.HashMap<>();
    private CompoundTag persistentData;
    private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
        b.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        defineSynchedData(b);
        this.entityData = b.build();
        if (type != null) this.dimensions = type.getDimensions();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    public SynchedEntityData getEntityData() { return entityData; }

    // --- who and where ---
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public RandomSource getRandom() { return random; }

    public Vec3 position() { return position; }
    public Vec3 getPosition(float partialTick) { return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y), Mth.lerp(partialTick, zo, position.z)); }
    /** Fall damage after a move; the stand-in has no physics, so nothing falls. */
    protected void checkFallDamage(double y, boolean onGround, net.minecraft.world.level.block.state.BlockState state, BlockPos pos) { }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    /** Where a living rider stands after getting off: on top of this entity. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(position.x, getBoundingBox().maxY, position.z); }
    /** Whether this entity is sent to that player; every entity is seen by all. */
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) { return true; }
    public BlockPos blockPosition() { return blockPosition; }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(position.x, position.y - 0.5, position.z); }
    private int ticksFrozen;
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double f) { return position.x + getBbWidth() * f; }
    public double getY(double f) { return position.y + getBbHeight() * f; }
    public double getZ(double f) { return position.z + getBbWidth() * f; }
    public double getRandomX(double f) { return getX((2.0 * random.nextDouble() - 1.0) * f); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double f) { return getZ((2.0 * random.nextDouble() - 1.0) * f); }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    /**
     * The partial tick is ignored, so this gives the current eye position, unlike Minecraft, which
     * interpolates from the last tick.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public final void setPosRaw(double x, double y, double z) { setPos(x, y, z); }

    public void moveTo(double x, double y, double z) { setPos(x, y, z); }

    public void snapTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 v, float yRot, float xRot) { snapTo(v.x, v.y, v.z, yRot, xRot); }
    /** Moves to the spot and turns, keeping the rotation as given (not wrapped). */
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }

    public void snapTo(BlockPos p, float yRot, float xRot) { snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yRot, xRot); }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** How lit the entity's place looks, 0..1; the stand-in has no light, so fully lit. */
    public float getLightLevelDependentMagicValue() { return 1.0F; }

    /** Gets off what it rides and stands at the given place. */
    public void dismountTo(double x, double y, double z) {
        stopRiding();
        teleportTo(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /**
     * The relatives set and resetCamera are ignored, so every coordinate and angle is absolute,
     * unlike Minecraft, where listed axes are offsets from the current values; this always returns
     * true.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (level != this.level) {
            if (this.level != null) this.level.removeEntityFromList(this);
            level.addFreshEntity(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }

    /** Adds the input, turned to where the entity faces and scaled by {@code amount}, to the delta movement. */
    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.scale(1.0 / Math.sqrt(len)) : input).scale(amount);
        double sin = Math.sin(getYRot() * (Math.PI / 180.0));
        double cos = Math.cos(getYRot() * (Math.PI / 180.0));
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    /**
     * Adds the vector straight to the position with no collision, step-up or fall handling, unlike
     * Minecraft's move.
     */
    public void move(MoverType type, Vec3 by) {
        setPos(position.add(by));
    }

    public AABB getBoundingBox() { return dimensions.makeBoundingBox(position.x, position.y, position.z); }
    public float getBbWidth() { return dimensions.width(); }
    public EntityAttachments getAttachments() { return dimensions.attachments(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityDimensions getDimensions(Pose pose) { return dimensions; }
    public void refreshDimensions() { this.dimensions = getDimensions(pose); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // --- turning and looking ---
    public float getYRot() { return yRot; }
    /** The yaw between the last tick and this one. */
    public float getYRot(float partialTick) { return partialTick == 1.0F ? yRot : net.minecraft.util.Mth.rotLerp(partialTick, yRotO, yRot); }
    public float getXRot() { return xRot; }
    /**
     * Any float is taken here, NaN and infinity included, for both yaw and pitch, where Minecraft
     * refuses non-finite angles.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }
    public float getVisualRotationYInDegrees() { return yRot; }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    /**
     * The partial tick is ignored here; Minecraft interpolates the view angles.
     */
    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Direction getMotionDirection() { return getDirection(); }

    public float rotate(Rotation rotation) {
        float w = Mth.wrapDegrees(yRot);
        return switch (rotation) {
            case CLOCKWISE_180 -> w + 180.0F;
            case COUNTERCLOCKWISE_90 -> w + 270.0F;
            case CLOCKWISE_90 -> w + 90.0F;
            default -> w;
        };
    }

    /**
     * The anchor is ignored: the entity always aims from its eye height, where Minecraft aims from
     * the feet or the eyes as the anchor says.
     */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double dx = target.x - position.x, dy = target.y - getEyeY(), dz = target.z - position.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, h) * Mth.RAD_TO_DEG))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F));
        setYHeadRot(getYRot());
    }

    // --- motion ---
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 v) { setDeltaMovement(deltaMovement.add(v)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    /**
     * Empty here, so entities never shove each other, unlike Minecraft, which pushes both apart
     * when they overlap.
     */
    public void push(Entity other) { }
    public Vec3 getKnownMovement() { return deltaMovement; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { this.fallDistance = 0; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { this.noGravity = b; }
    public boolean isPushable() { return false; }
    public boolean isPickable() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean canBeCollidedWith(Entity other) { return false; }
    /**
     * Minecraft also refuses collisions between passengers of the same vehicle; this stub only
     * asks the other entity.
     */
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(this); }
    /** Tells the level's vibration listeners of an event here, caused by {@code cause}. */
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, Entity cause) {
        level().gameEvent(event, position(), new net.minecraft.world.level.gameevent.GameEvent.Context(cause, null));
    }
    /** Set when the entity's motion must be sent to the clients. */
    public boolean needsSync;
    /** Whether landing on a bouncy block should not bounce it (a player sneaking does not bounce). */
    public boolean isSuppressingBounce() { return false; }
    public boolean displayFireAnimation() { return isOnFire() && !isSpectator(); }
    public net.minecraft.world.level.block.state.BlockState getBlockStateOn() { return level().getBlockState(getOnPos()); }
    public void snapTo(Vec3 v) { snapTo(v.x, v.y, v.z); }
    public boolean isPushedByFluid() { return true; }
    public float maxUpStep() { return 0.0F; }
    public boolean isFlyingVehicle() { return false; }
    public InterpolationHandler getInterpolation() { return null; }
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }
    public void checkDespawn() { }

    // --- state ---
    public void tick() { baseTick(); }

    /**
     * Only counts the tick and records old place and turn; Minecraft's base tick also handles
     * fire, fluids, portals and freezing.
     */
    public void baseTick() {
        tickCount++;
        setOldPosAndRot();
    }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) ejectPassengers();
        stopRiding();
    }

    public void onClientRemoval() { }
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean hurtClient(DamageSource source) { return false; }

    /** Whether moving makes sounds and game events. */
    public enum MovementEmission { NONE, SOUNDS, EVENTS, ALL }

    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { this.invulnerable = b; }
    /**
     * Always false, where Minecraft asks the entity type.
     */
    public boolean fireImmune() { return false; }
    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean b) { this.silent = b; }
    /**
     * These fluid checks are always false here, where Minecraft reports the fluids the entity
     * touches.
     */
    public boolean isInWater() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isAttackable() { return true; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    /**
     * Always true, where Minecraft refuses dead entities and, unless allowPassengers is set,
     * riding ones.
     */
    public boolean canUsePortal(boolean allowPassengers) { return true; }

    protected boolean getSharedFlag(int flag) { return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0; }

    protected void setSharedFlag(int flag, boolean on) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (on ? b | 1 << flag : b & ~(1 << flag)));
    }

    public boolean isShiftKeyDown() { return getSharedFlag(FLAG_SHIFT_KEY_DOWN); }
    public void setShiftKeyDown(boolean b) { setSharedFlag(FLAG_SHIFT_KEY_DOWN, b); }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public boolean isDescending() { return isShiftKeyDown(); }
    public boolean isSprinting() { return getSharedFlag(FLAG_SPRINTING); }
    public void setSprinting(boolean b) { setSharedFlag(FLAG_SPRINTING, b); }
    public boolean isSwimming() { return getSharedFlag(FLAG_SWIMMING); }
    public void setSwimming(boolean b) { setSharedFlag(FLAG_SWIMMING, b); }
    public boolean isInvisible() { return getSharedFlag(FLAG_INVISIBLE); }
    public void setInvisible(boolean b) { setSharedFlag(FLAG_INVISIBLE, b); }
    public boolean isCurrentlyGlowing() { return getSharedFlag(FLAG_GLOWING); }
    public void setGlowingTag(boolean b) { setSharedFlag(FLAG_GLOWING, b); }

    // --- names and tags ---
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean b) { this.customNameVisible = b; }
    protected Component getTypeName() { return type != null ? type.getDescription() : Component.literal(getClass().getSimpleName()); }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getDisplayName() { return getName(); }
    public boolean shouldShowName() { return customNameVisible && customName != null; }
    /**
     * Always white; Minecraft uses the team colour when the entity is on a team that has one.
     */
    public int getTeamColor() { return 0xFFFFFF; }
    public Set<String> entityTags() { return tags; }
    public Set<String> getTags() { return tags; }

    /** NeoForge's data attachment of this type, made from its default on first use. */
    @SuppressWarnings("unchecked")
    public <T> T getData(net.neoforged.neoforge.attachment.AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.create());
    }

    public <T> T getData(java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Takes over the data attachments of another entity (NeoForge's copy on respawn): all, or only those kept on death. */
    public void copyAttachmentsFrom(Entity from, boolean onlyCopyOnDeath) {
        from.attachments.forEach((type, value) -> {
            if (!onlyCopyOnDeath || type.copyOnDeath()) attachments.put(type, value);
        });
    }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    /** NeoForge's data that stays with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void sendSystemMessage(Component message) { }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (level != null && !silent) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    // --- riding ---
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }

    public LivingEntity getControllingPassenger() { return null; }
    public boolean shouldRiderSit() { return true; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected boolean canRide(Entity vehicle) { return true; }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false, true); }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == this.vehicle) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        // NeoForge's mount event may keep the entity off
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level(), true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        // the passenger takes its seat at once
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity v = vehicle;
            // NeoForge's mount event may keep the entity on
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityMountEvent(this, v, level(), false)).isCanceled()) return;
            vehicle = null;
            v.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        Vec3 p = getPassengerRidingPosition(passenger);
        // the passenger's own hanging point goes on the seat
        Vec3 hang = passenger.getVehicleAttachmentPoint(this);
        move.accept(passenger, p.x - hang.x, p.y - hang.y, p.z - hang.z);
    }

    /** The point of this entity that sits on a vehicle's seat, from its feet. */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        Vec3 v = getAttachments().getNullable(EntityAttachment.VEHICLE, 0, yRot);
        return v == null ? Vec3.ZERO : v;
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position.add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0, dimensions.height(), 0);
    }

    // --- interaction ---
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return interact(player, hand); }
    public void playerTouch(Player player) { }
    /**
     * A fixed limit is used: 64 * 64 * 4 = 16384, a distance of 128 blocks, for every entity;
     * Minecraft scales 64 by the bounding-box size and the view scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64 * 64 * 4; }
    public float getPickRadius() { return 0.0F; }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    /**
     * Moves this entity as the transition says, then runs its after-step; returns the entity. Into another
     * dimension only when NeoForge's travel event lets it (else null).
     */
    public Entity teleport(net.minecraft.world.level.portal.TeleportTransition t) {
        if (t.newLevel() != level()) {
            var event = new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, t.newLevel().dimension());
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return null;
        }
        teleportTo(t.newLevel(), t.position().x, t.position().y, t.position().z, t.relatives(), t.yRot(), t.xRot(), true);
        setDeltaMovement(t.deltaMovement());
        t.postTeleportTransition().onTransition(this);
        return this;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level().registryAccess();
    }
    /** Writes this entity (without its type id): place, motion, turn, flags, tags, custom data, then its own data. */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.putDouble("FallDistance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.store("UUID", net.minecraft.core.UUIDUtil.CODEC, uuid);
        if (customName != null) output.putString("CustomName", customName.getString());
        if (customNameVisible) output.putBoolean("CustomNameVisible", true);
        if (silent) output.putBoolean("Silent", true);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) output.store("Tags", com.mojang.serialization.Codec.STRING.listOf(), new ArrayList<>(tags));
        if (persistentData != null && !persistentData.isEmpty()) output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        // NeoForge's saved data attachments, each under its registered name
        ValueOutput bijlagen = null;
        for (java.util.Map.Entry<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> e : attachments.entrySet()) {
            net.minecraft.resources.Identifier id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            if (id == null || !e.getKey().isSerializable() || !(e.getValue() instanceof net.neoforged.neoforge.common.util.ValueIOSerializable v)) continue;
            if (bijlagen == null) bijlagen = output.child("neoforge:attachments");
            v.serialize(bijlagen.child(id.toString()));
        }
        addAdditionalSaveData(output);
    }

    /** Reads what {@link #saveWithoutId} wrote. */
    public void load(ValueInput input) {
        // what the tag leaves out starts from nothing: no place, no motion, no tags
        setPos(input.read("Pos", Vec3.CODEC).orElse(Vec3.ZERO));
        setDeltaMovement(input.read("Motion", Vec3.CODEC).orElse(Vec3.ZERO));
        setYRot(input.getFloatOr("YRot", yRot));
        setXRot(input.getFloatOr("XRot", xRot));
        this.fallDistance = input.getDoubleOr("FallDistance", 0.0);
        this.remainingFireTicks = input.getIntOr("Fire", 0);
        this.onGround = input.getBooleanOr("OnGround", false);
        this.invulnerable = input.getBooleanOr("Invulnerable", false);
        input.read("UUID", net.minecraft.core.UUIDUtil.CODEC).ifPresent(this::setUUID);
        input.getString("CustomName").ifPresent(n -> this.customName = Component.literal(n));
        this.customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        this.silent = input.getBooleanOr("Silent", false);
        this.noGravity = input.getBooleanOr("NoGravity", false);
        tags.clear();
        input.read("Tags", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(tags::addAll);
        input.read("NeoForgeData", CompoundTag.CODEC).ifPresent(t -> this.persistentData = t.copy());
        input.child("neoforge:attachments").ifPresent(bijlagen -> {
            for (String k : bijlagen.keySet()) {
                net.neoforged.neoforge.attachment.AttachmentType<?> type = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES
                        .getValue(net.minecraft.resources.Identifier.parse(k));
                if (type == null || !type.isSerializable() || !(type.create() instanceof net.neoforged.neoforge.common.util.ValueIOSerializable v)) continue;
                bijlagen.child(k).ifPresent(v::deserialize);
                attachments.put(type, v);
            }
        });
        readAdditionalSaveData(input);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition());
    }

    protected void onBelowWorld() { discard(); }

    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { }

    public net.minecraft.world.item.ItemStack getPickResult() { return null; }

    /** The point from which this entity is tracked for the clients. */
    public Vec3 trackingPosition() { return position(); }

    /** The packet that makes this entity appear on a client. */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getAddEntityPacket(
            net.minecraft.server.level.ServerEntity serverEntity) {
        return new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(this, 0, blockPosition());
    }

    /** Sets this entity up on the client from the packet that made it appear. */
    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        // Only the position is taken; Minecraft also sets rotation, motion, id and UUID from the
        // packet.
        setPos(packet.getX(), packet.getY(), packet.getZ());
    }

    public boolean isMultipartEntity() { return false; }
    /** Takes a component that describes this entity (a variant, a colour); true when the entity knows it. */
    /** Sets a component that the entity knows (a variant, a colour); others are ignored. */
    public <T> void setComponent(net.minecraft.core.component.DataComponentType<T> type, T value) { applyImplicitComponent(type, value); }
    protected <T> boolean applyImplicitComponent(net.minecraft.core.component.DataComponentType<T> type, T value) { return false; }
    /** The parts of a multipart entity, or null when it has none. */
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }
    /** Whether this is that entity (a part answers for its parent too). */
    public boolean is(Entity entity) { return this == entity; }

    private static double viewScale = 1.0;

    /** How far entities are seen, as a factor (a client setting). */
    public static double getViewScale() { return viewScale; }

    public static void setViewScale(double scale) { viewScale = scale; }
    /** Slows the entity down inside cobweb-like blocks; the stand-in has no movement to slow. */
    public void makeStuckInBlock(net.minecraft.world.level.block.state.BlockState state, Vec3 speed) { }

    /** Drops the stack as an item entity at the entity's feet. */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        // No pickup delay is set, where Minecraft gives the dropped item its default delay.
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    public boolean blocksBuilding;

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }
    private int airSupply = 300;
    public int getMaxAirSupply() { return 300; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    /** What this entity looks at, up to this distance: the first block on its line of sight. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        net.minecraft.world.phys.Vec3 from = getEyePosition(partialTick);
        net.minecraft.world.phys.Vec3 to = from.add(getLookAngle().scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return level().damageSources();
    }

    /** Whether the eyes are inside a solid block. */
    public boolean isInWall() {
        // One block at the eye point is tested for any collision shape, where Minecraft tests a
        // small box around the eyes against suffocating blocks.
        if (noPhysics) return false;
        BlockPos p = BlockPos.containing(getX(), getEyeY(), getZ());
        net.minecraft.world.level.block.state.BlockState s = level().getBlockState(p);
        return !s.isAir() && !s.getCollisionShape(level(), p).isEmpty();
    }
    /** The server side decides for its own entities. */
    public boolean isLocalInstanceAuthoritative() { return !level().isClientSide(); }
    /** The stand-in has no fluid physics: no fluid height. */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return 0.0; }
    /** Forgets the last impulse (knockback) context; the stand-in keeps none. */
    public void resetCurrentImpulseContext() { }
    /** Whether a rider may click this vehicle while sitting in it. */
    public boolean canRiderInteract() { return false; }
}
