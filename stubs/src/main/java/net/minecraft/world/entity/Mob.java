// Stand-in for Minecraft's Mob: only the members that the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** A living entity with goals, a navigation, controls, a target, a leash and a home. */
public class Mob extends LivingEntity implements Leashable {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final BodyRotationControl bodyRotationControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;
    private Entity leashHolder;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;
    public int ambientSoundTime;
    protected int xpReward;

    public Mob(net.minecraft.world.entity.EntityType<? extends Mob> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = createBodyControl();
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    /** The plain spawn rule of a mob: it stands on a block that is not air. */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, net.minecraft.world.level.LevelAccessor level,
            EntitySpawnReason reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        // The spawn reason and type are ignored; the game allows any spawner spawn and otherwise
        // asks the block below whether this type may spawn on it.
        return !level.getBlockState(pos.below()).isAir();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() { }
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    protected BodyRotationControl createBodyControl() { return new BodyRotationControl(this); }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }

    public void setNoAi(boolean b) { this.noAi = b; }
    public boolean isNoAi() { return noAi; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean requiresCustomPersistence() { return isPassenger(); }
    public boolean removeWhenFarAway(double distance) { return true; }
    public void setCanPickUpLoot(boolean b) { this.canPickUpLoot = b; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public int getHeadRotSpeed() { return 10; }

    /** Turns toward the target's eyes, by at most the given degrees per call. */
    public void lookAt(Entity target, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getEyeY() - getEyeY();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, h));
        setYRot(rotlerp(getYRot(), yaw, maxYRotIncrease));
        setXRot(rotlerp(getXRot(), pitch, maxXRotIncrease));
    }

    private static float rotlerp(float from, float to, float max) {
        float d = net.minecraft.util.Mth.wrapDegrees(to - from);
        return from + Math.max(-max, Math.min(max, d));
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        // Nothing is set here; the game also rolls a follow-range bonus and left-handedness.
        return data;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        // The game first handles a lead held by the player before asking mobInteract; the stub
        // goes straight to mobInteract.
        return mobInteract(player, hand);
    }

    protected SoundEvent getAmbientSound() { return null; }
    public int getAmbientSoundInterval() { return 80; }

    public void playAmbientSound() {
        SoundEvent s = getAmbientSound();
        if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
    }

    protected void customServerAiStep(ServerLevel level) { }
    protected int getBaseExperienceReward(ServerLevel level) { return 0; }
    protected boolean shouldDropLoot(ServerLevel level) { return true; }

    /** One tick of thinking: goals, navigation, controls. */
    protected void serverAiStep() {
        if (noAi) return;
        // Both selectors run in full every tick; the game runs the full selection only every other
        // tick and just ticks the running goals in between.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        if (level() instanceof ServerLevel sl) customServerAiStep(sl);
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    @Override public void aiStep() {
        if (!level().isClientSide() && !isNoAi()) serverAiStep();
        super.aiStep();
    }

    // --- leash ---
    @Override public boolean isLeashed() { return leashHolder != null; }
    @Override public Entity getLeashHolder() { return leashHolder; }
    @Override public boolean canBeLeashed() { return !isLeashed(); }
    @Override public void setLeashedTo(Entity holder, boolean broadcast) { this.leashHolder = holder; }
    /**
     * Unlike the game, dropping the leash drops no lead item, so it does the same as removeLeash.
     */
    @Override public void dropLeash() { this.leashHolder = null; }
    @Override public void removeLeash() { this.leashHolder = null; }

    // --- home ---
    public boolean isWithinHome() { return isWithinHome(blockPosition()); }
    public boolean isWithinHome(BlockPos pos) {
        return homeRadius == -1 || homePosition.distSqr(pos) < (double) (homeRadius * homeRadius);
    }
    public boolean isWithinHome(net.minecraft.world.phys.Vec3 v) { return isWithinHome(BlockPos.containing(v)); }
    public void setHomeTo(BlockPos pos, int radius) { this.homePosition = pos; this.homeRadius = radius; }
    public BlockPos getHomePosition() { return homePosition; }
    public int getHomeRadius() { return homeRadius; }
    public void clearHome() { this.homeRadius = -1; }
    public boolean hasHome() { return homeRadius != -1; }

    public void setDropChance(EquipmentSlot slot, float chance) { }

    /** Puts armour on the body slot (a horse's or a wolf's). */
    public void setBodyArmorItem(net.minecraft.world.item.ItemStack stack) { setItemSlot(EquipmentSlot.BODY, stack); }
    private final java.util.Map<net.minecraft.world.level.pathfinder.PathType, Float> pathfindingMalus = new java.util.EnumMap<>(net.minecraft.world.level.pathfinder.PathType.class);

    /**
     * A type with no malus set gives 0 here; the game falls back to the type's own malus.
     */
    public float getPathfindingMalus(net.minecraft.world.level.pathfinder.PathType type) { return pathfindingMalus.getOrDefault(type, 0.0F); }

    public void setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType type, float malus) { pathfindingMalus.put(type, malus); }
}
