// Stand-in for Minecraft's LivingEntity: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity with health, hands, armour, attributes and effects. */
public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private float health;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public boolean swinging;
    public InteractionHand swingingArm;

    public LivingEntity(net.minecraft.world.entity.EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
        AttributeSupplier defaults = net.minecraft.world.entity.ai.attributes.DefaultAttributes.getSupplier(type);
        if (defaults != null) {
            for (Map.Entry<Holder<Attribute>, Double> e : defaults.values().entrySet()) {
                AttributeInstance a = new AttributeInstance(e.getKey());
                a.setBaseValue(e.getValue());
                attributes.put(e.getKey(), a);
            }
        }
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE)
                .add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS).add(Attributes.MOVEMENT_EFFICIENCY)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    // --- attributes ---
    public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.get(a); }

    public double getAttributeValue(Holder<Attribute> a) {
        AttributeInstance i = attributes.get(a);
        // A missing attribute gives its default value here; in the game, reading an attribute the
        // entity lacks throws an IllegalArgumentException.
        return i != null ? i.getValue() : a.value().getDefaultValue();
    }

    public double getAttributeBaseValue(Holder<Attribute> a) {
        AttributeInstance i = attributes.get(a);
        return i != null ? i.getBaseValue() : a.value().getDefaultValue();
    }

    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public float getAgeScale() { return isBaby() ? 0.5F : 1.0F; }
    public boolean isBaby() { return false; }
    /** The damage of a fall this deep: nothing for the first three blocks, then one per block, times the multiplier. */
    protected int calculateFallDamage(double distance, float multiplier) {
        // The stub always spares three blocks, where the game spares the entity's
        // SAFE_FALL_DISTANCE attribute; here a 5.5-block fall at multiplier 1 gives ceil(2.5) = 3.
        return Math.max(0, (int) Math.ceil((distance - 3.0) * multiplier));
    }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    public double getGravity() { return isNoGravity() ? 0.0 : getAttributeValue(Attributes.GRAVITY); }
    /**
     * Unlike the game, which returns the set speed even when it is zero, an unset speed here falls
     * back to the MOVEMENT_SPEED attribute.
     */
    public float getSpeed() { return speed != 0.0F ? speed : (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }
    public void setSpeed(float s) { this.speed = s; }

    @Override public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType() != null ? getType().getDimensions() : super.getDimensions(pose);
    }

    // --- health ---
    public float getHealth() { return health; }
    public void setHealth(float h) { this.health = Math.max(0.0F, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    /**
     * The stub posts no LivingHealEvent, so NeoForge listeners can neither cancel nor change a
     * heal.
     */
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return isInvulnerable(); }

    /** Takes the damage off the health; at zero the entity dies. */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        // NeoForge's incoming-damage event: a listener may cancel the damage or change its amount.
        var incoming = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (source != null && source.getEntity() instanceof LivingEntity by) {
            lastHurtByMob = by;
            lastHurtByMobTimestamp = tickCount;
        }
        hurtTime = 10;
        hurtDuration = 10;
        // The stub takes off the whole amount: unlike the game, no armour, absorption, resistance
        // or invulnerability ticks reduce it, and no knockback or hurt sound follows.
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Dies, unless a LivingDeathEvent listener cancels it. */
    public void die(DamageSource source) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        // Removal here is at once, with no loot, kill credit or death animation; the game keeps
        // the body for the deathTime ticks first.
        remove(RemovalReason.KILLED);
    }

    /**
     * The game kills by dealing damage from a generic kill source; the stub skips the damage path
     * and calls die with a null source.
     */
    @Override public void kill(ServerLevel level) { setHealth(0.0F); die(null); }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity e) { this.lastHurtByMob = e; this.lastHurtByMobTimestamp = tickCount; }
    public boolean canBreatheUnderwater() { return false; }
    public boolean isAffectedByPotions() { return true; }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && (p.isCreative() || p.isSpectator())); }
    public boolean doHurtTarget(ServerLevel level, Entity target) { return false; }
    public boolean isSensitiveToWater() { return false; }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 d = new Vec3(x, 0.0, z).normalize().scale(strength);
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x / 2.0 - d.x, onGround() ? Math.min(0.4, m.y / 2.0 + strength) : m.y, m.z / 2.0 - d.z);
    }

    /** Ticks since the last attack, as the game counts them; the stand-in only keeps the number. */
    protected int attackStrengthTicker;

    // --- hands and armour ---
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack s = equipment.get(slot);
        return s == null ? ItemStack.EMPTY : s;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public boolean isHolding(java.util.function.Predicate<ItemStack> p) { return p.test(getMainHandItem()) || p.test(getOffhandItem()); }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // The flags are set but never cleared and nothing is sent to other players; the game
        // resets the swing after its duration and broadcasts the animation.
        swinging = true;
        swingingArm = hand;
    }

    // --- effects ---
    public boolean addEffect(MobEffectInstance e) { return addEffect(e, null); }

    public boolean addEffect(MobEffectInstance e, Entity source) {
        if (!isAffectedByPotions()) return false;
        // A new instance replaces any of the same effect, where the game merges them and keeps the
        // stronger or longer one; no effect ever counts down or expires here.
        effects.put(e.getEffect(), e);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public boolean removeAllEffects() { boolean had = !effects.isEmpty(); effects.clear(); return had; }
    public java.util.Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    // --- turning and moving ---
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { this.yBodyRot = rot; }
    public float getYBodyRot() { return yBodyRot; }
    @Override public float getVisualRotationYInDegrees() { return yHeadRot; }
    public void setJumping(boolean j) { this.jumping = j; }
    public boolean isJumping() { return jumping; }
    public boolean isFallFlying() { return getSharedFlag(FLAG_FALL_FLYING); }
    public void stopFallFlying() { setSharedFlag(FLAG_FALL_FLYING, true); setSharedFlag(FLAG_FALL_FLYING, false); }
    public boolean onClimbable() { return false; }
    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    public void stopSleeping() { if (isSleeping()) setPose(Pose.STANDING); }
    /** Where it sleeps: the block it lies on while sleeping. */
    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() {
        return isSleeping() ? java.util.Optional.of(blockPosition()) : java.util.Optional.empty();
    }
    public boolean isUsingItem() { return usedHand != null; }
    public void stopUsingItem() { usedHand = null; useItemRemaining = 0; }
    @Override public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith(Entity other) { return false; }
    protected void pushEntities() { }
    protected void doPush(Entity other) { other.push(this); }

    /** Moves with the input; the stand-in has no physics and moves by the delta movement only. */
    public void travel(Vec3 input) {
        if (isInWater()) {
            travelInWater(input, 0.08, getDeltaMovement().y <= 0.0, getY());
        } else {
            move(MoverType.SELF, getDeltaMovement());
        }
    }

    /** Moves in water; the stand-in moves by the delta movement only. */
    protected void travelInWater(Vec3 input, double baseGravity, boolean isFalling, double oldY) {
        move(MoverType.SELF, getDeltaMovement());
    }

    public void aiStep() {
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    @Override public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (isUsingItem()) updateUsingItem();
        aiStep();
    }

    public void calculateEntityAnimation(boolean flying) { }

    /** Getting off a vehicle that is still there puts a living rider where the vehicle says. */
    @Override
    public void removeVehicle() {
        Entity v = getVehicle();
        super.removeVehicle();
        if (v != null && !isPassenger() && !v.isRemoved()) {
            Vec3 plek = v.getDismountLocationForPassenger(this);
            teleportTo(plek.x, plek.y, plek.z);
        }
    }

    /** Tries to stand at the point; the stand-in checks nothing and moves there. */
    public boolean randomTeleport(double x, double y, double z, boolean showParticles) {
        teleportTo(x, y, z);
        return true;
    }

    public boolean hasLineOfSight(Entity other) {
        // Only level and distance are checked, 128 blocks or 16384 squared; the game also casts a
        // ray and fails when blocks are in the way.
        return other.level() == level() && distanceToSqr(other) < 128.0 * 128.0;
    }

    public boolean isLookingAtMe(LivingEntity looker, double tolerance, boolean scaleByDistance, boolean visual, double... yValues) {
        Vec3 look = looker.getViewVector(1.0F).normalize();
        Vec3 to = new Vec3(getX() - looker.getX(), getEyeY() - looker.getEyeY(), getZ() - looker.getZ());
        double len = to.length();
        if (len < 1.0E-5) return true;
        double dot = look.dot(to.scale(1.0 / len));
        return dot > 1.0 - tolerance / (scaleByDistance ? len : 1.0);
    }

    protected float getSoundVolume() { return 1.0F; }
    public float getVoicePitch() { return 1.0F; }
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    public net.minecraft.world.entity.LivingEntity.Fallsounds getFallSounds() { return new Fallsounds(null, null); }

    public ItemStack getWeaponItem() { return getMainHandItem(); }
    public boolean isAddedToLevel() { return level() != null && !isRemoved(); }

    public record Fallsounds(SoundEvent small, SoundEvent big) {
    }
    private net.minecraft.world.InteractionHand usedHand;
    private net.minecraft.world.item.Item useItemKind;
    private int useItemRemaining;
    /** Starts using the item in this hand, as holding the use button does. */
    public void startUsingItem(net.minecraft.world.InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        var start = new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, hand,
                stack.getItem().getUseDuration(stack, this));
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(start).isCanceled()) return;
        usedHand = hand;
        useItemKind = stack.getItem();
        useItemRemaining = start.getDuration();
        useItemDuration = useItemRemaining;
    }

    /** One tick of the item in use: it stops when the hand no longer holds that item; the last tick finishes it. */
    private void updateUsingItem() {
        ItemStack stack = getUseItem();
        if (stack.isEmpty() || stack.getItem() != useItemKind) {
            stopUsingItem();
            return;
        }
        var tick = new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, stack, useItemRemaining);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(tick).isCanceled()) {
            stopUsingItem();
            return;
        }
        useItemRemaining = tick.getDuration();
        // Unlike the game, no per-tick use hook on the item runs and no use particles or sounds
        // are made.
        if (!isUsingItem() || --useItemRemaining != 0 || level().isClientSide()) return;
        net.minecraft.world.InteractionHand hand = usedHand;
        ItemStack copy = stack.copy();
        ItemStack result = stack.finishUsingItem(level(), this);
        var finish = new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, copy, 0, result);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(finish);
        if (finish.getResultStack() != stack) setItemInHand(hand, finish.getResultStack());
        stopUsingItem();
    }
    private int useItemDuration;
    /** How many ticks the item in use has been used. */
    public int getTicksUsingItem() { return isUsingItem() ? useItemDuration - useItemRemaining : 0; }
    public net.minecraft.world.InteractionHand getUsedItemHand() {
        return usedHand == null ? net.minecraft.world.InteractionHand.MAIN_HAND : usedHand;
    }
    public ItemStack getUseItem() {
        return usedHand == null ? ItemStack.EMPTY : getItemInHand(usedHand);
    }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    /** Lets go of the item in use, as releasing the use button does. */
    public void releaseUsingItem() {
        ItemStack stack = getUseItem();
        if (!stack.isEmpty()) stack.getItem().releaseUsing(stack, level(), this, useItemRemaining);
        stopUsingItem();
    }

    protected void tickRidden(Player player, Vec3 input) { }

    protected Vec3 getRiddenInput(Player player, Vec3 input) { return input; }

    protected float getRiddenSpeed(Player player) { return getSpeed(); }
    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();

    public net.minecraft.world.entity.ai.Brain<?> getBrain() { return brain; }
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState fluid) { return false; }

    private int lastHurtMobTimestamp;

    private float absorptionAmount;

    /** The tick count when this entity last hurt a mob. */
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    /**
     * The target is ignored and only the time is kept, whereas the game also stores the mob that
     * was hurt.
     */
    public void setLastHurtMob(net.minecraft.world.entity.Entity target) { this.lastHurtMobTimestamp = tickCount; }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    /** A jump: up by the jump power. */
    protected void jumpFromGround() {
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        // Always 0.42, the default jump strength; the game scales it by the JUMP_STRENGTH
        // attribute, the block's jump factor and Jump Boost, and adds a push when sprinting.
        setDeltaMovement(v.x, 0.42, v.z);
    }
    /** Drops what this entity carries besides its loot table; the stand-in has no extra drops. */
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, boolean recentlyHit) { }
    /** Whether mobs may pick this entity as a target. */
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && !isSpectator() && isAlive(); }

    /** Shows {@code entity} being picked up by this one; nothing is drawn here. */
    public void take(Entity entity, int amount) {
    }

    /** Drops what the entity wears and holds when it dies; the stand-in has no loot to drop. */
    protected void dropEquipment(ServerLevel level) {
    }

    /** The speed through the air when not on the ground. */
    protected float getFlyingSpeed() {
        return 0.02F;
    }

    /** The motion while falling through a fluid: it sinks by a sixteenth of the gravity per tick. */
    public net.minecraft.world.phys.Vec3 getFluidFallingAdjustedMovement(double gravity, boolean falling, net.minecraft.world.phys.Vec3 delta) {
        // The falling flag is ignored here, and sprinting does not stop the sinking as it does in
        // the game.
        return gravity == 0.0 ? delta : new net.minecraft.world.phys.Vec3(delta.x, delta.y - gravity / 16.0, delta.z);
    }

    /** Whether its box, moved by this offset, touches no block and no fluid. */
    public boolean isFree(double dx, double dy, double dz) {
        net.minecraft.world.phys.AABB box = getBoundingBox().move(dx, dy, dz);
        return level().noCollision(this, box) && !level().containsAnyLiquid(box);
    }
}
