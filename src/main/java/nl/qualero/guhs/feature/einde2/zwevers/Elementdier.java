/*
 * Base class for mobs that never take ordinary damage, respond to food or an empty hand, and can
 * be tied to a home area. Subclasses supply the element, the food test, the sound and their own
 * goals. registerGoals mixes these hooks into a shared priority list, and isBezig lets a subclass
 * mute ambient sound, pause tempting and skip the happy animation while it is busy. The home
 * radius and center are saved with the entity and restored through setHonk. Feeding and petting
 * run on the server and fire animations on the actie controller that registerControllers sets up.
 */
package nl.qualero.guhs.feature.einde2.zwevers;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.einde2.Einde2Ids;

public abstract class Elementdier extends PathfinderMob implements GeoEntity {

    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");

    /**
     * GeckoLib animation cache for this instance, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Home radius in blocks; 0 or less means no home. It can be positive while honkThuis is still
     * null, and tick then fills in the center.
     */
    private int honk;
    @Nullable
    private BlockPos honkThuis;
    // Far in the past so the first pat always makes a sound, without overflowing the subtraction.
    private long laatstGeaaid = -4611686018427387904L;

    protected Elementdier(final EntityType<? extends PathfinderMob> type, final Level level) {
        super(type, level);
    }

    public abstract Einde2Ids.Element element();

    public abstract boolean isVoer(ItemStack stack);

    protected abstract SoundEvent geluid();


    protected void eigenDoelen() {}

    protected void schrik() {}

    protected void gegeten(final ServerPlayer player, final ItemStack snack) {}

    public boolean isBezig() {
        return false;
    }

    /**
     * A positive blokken pins the mob to thuis with that radius through setHomeTo. Zero or a
     * negative value drops the center and clears the home, though the count is still stored. A
     * positive count with a null thuis also clears the home, and tick later anchors it.
     */
    public void setHonk(@Nullable final BlockPos thuis, final int blokken) {
        this.honk = blokken;
        this.honkThuis = blokken > 0 ? thuis : null;
        if (this.honkThuis != null) {
            this.setHomeTo(this.honkThuis, this.honk);
        } else {
            this.clearHome();
        }
    }

    public int honk() {
        return this.honk;
    }

    @Nullable
    public BlockPos honkThuis() {
        return this.honkThuis;
    }

    @Override
    public void tick() {
        super.tick();
        // Server only: a home radius without a center, as after loading a save that lacks
        // HonkThuis, is anchored at the mob's current block on the next tick.
        if (!this.level().isClientSide() && this.honk > 0 && this.honkThuis == null) {
            this.setHonk(this.blockPosition(), this.honk);
        }
    }

    @Override
    public void addAdditionalSaveData(final ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Nothing is written when there is no home, so loading falls back to radius 0 and no home.
        if (this.honk > 0) {
            tag.putInt("Honk", this.honk);
            if (this.honkThuis != null) {
                tag.putLong("HonkThuis", this.honkThuis.asLong());
            }
        }
    }

    @Override
    public void readAdditionalSaveData(final ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // A missing Honk reads as 0, which clears any home. A positive Honk without HonkThuis
        // leaves the center null for tick to fill.
        final int blokken = tag.getIntOr("Honk", 0);
        this.setHonk(tag.getLong("HonkThuis").map(BlockPos::of).orElse(null), blokken);
        this.honk = blokken;
    }

    @Override
    protected void registerGoals() {
        // Priority 0 keeps it floating above all other goals. eigenDoelen and zwerfDoelen add
        // subclass goals at priorities they choose, so their numbers decide how those goals rank
        // against tempting at 4 and returning home at 5.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.eigenDoelen();
        // The false argument means sudden player movement does not scare it away; tempting pauses
        // while isBezig is true.
        this.goalSelector.addGoal(4, new TemptGoal(this, 1.15D, this::isVoer, false) {
            @Override
            public boolean canUse() {
                return !Elementdier.this.isBezig() && super.canUse();
            }
        });
        this.goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 1.0D));
        this.zwerfDoelen();
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    protected abstract void zwerfDoelen();

    @Override
    public InteractionResult mobInteract(final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        final boolean voer = this.isVoer(stack);
        // Only food in either hand, or an empty main hand, is handled here. An empty off hand or
        // any other item falls through to the default behaviour.
        final boolean leeg = stack.isEmpty() && hand == InteractionHand.MAIN_HAND;
        if (!voer && !leeg) return super.mobInteract(player, hand);

        // The client only reports success so the arm swings. Feeding and petting act only on the
        // server, where the player is a ServerPlayer.
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        final ServerPlayer sp = (ServerPlayer) player;
        if (voer) this.voer(sp, stack); else this.aaien(sp);
        return InteractionResult.SUCCESS;
    }

    public void voer(final ServerPlayer player, final ItemStack stack) {
        // One item is copied before consuming, because consume can empty the held stack; the copy
        // keeps the real item for the particles and for gegeten.
        final ItemStack hap = stack.copyWithCount(1);
        stack.consume(1, player);
        this.triggerAnim("actie", "eet");
        // Pitch varies between 1.15 and 1.35, and the heal of 4 restores two hearts.
        this.playSound(this.geluid(), 0.8f, 1.15f + this.random.nextFloat() * 0.2f);
        final ServerLevel level = (ServerLevel) this.level();
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, hap.getItem()),
                this.getX(), this.getY() + this.getBbHeight() * 0.6D, this.getZ(), 6, 0.12D, 0.05D, 0.12D, 0.03D);
        level.sendParticles(ParticleTypes.HEART, this.getX(), this.getY() + this.getBbHeight() + 0.1D,
                this.getZ(), 2, 0.2D, 0.1D, 0.2D, 0.0D);
        this.heal(4.0f);
        this.gegeten(player, hap);
    }

    public void aaien(final ServerPlayer player) {
        final ServerLevel level = (ServerLevel) this.level();
        level.sendParticles(ParticleTypes.HEART, this.getX(), this.getY() + this.getBbHeight() + 0.1D,
                this.getZ(), 2, 0.2D, 0.1D, 0.2D, 0.0D);
        if (!this.isBezig()) this.triggerAnim("actie", "blij");
        // The petting sound plays at most once per 20 ticks. For example, pats at ticks 100, 110
        // and 120 sound only at 100 and 120, while hearts show on every pat.
        if (level.getGameTime() - this.laatstGeaaid >= 20L) {
            this.laatstGeaaid = level.getGameTime();
            this.playSound(this.geluid(), 0.8f, 1.1f + this.random.nextFloat() * 0.3f);
        }
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Only damage tagged to bypass invulnerability is applied; every other source returns
        // false and deals nothing. If such a source has an attacking entity, the mob gives a
        // high-pitched cry and calls schrik; sources without one are ignored silently.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        if (source.getEntity() != null) {
            playSound(geluid(), 0.8f, 1.5f);
            schrik();
        }
        return false;
    }

    @Override
    public boolean causeFallDamage(final double fallDistance, final float damageModifier, final DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(final double distance) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Returns null while busy, which mutes ambient sound.
        return this.isBezig() ? null : this.geluid();
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sounds come at least 260 ticks apart.
        return 260;
    }

    @Override
    protected float getSoundVolume() {
        return 0.6f;
    }


    /**
     * Picks walk while moving and idle otherwise; subclasses can override this for other states.
     */
    protected RawAnimation beweging(final AnimationTest<Elementdier> state) {
        return state.isMoving() ? WALK : IDLE;
    }

    protected void extraActies(final AnimationController<Elementdier> actie) {}

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // beweeg blends over 4 ticks. actie returns STOP on its own and only plays animations
        // fired by triggerAnim, so the names blij and eet must match the calls in voer and aaien.
        // extraActies adds subclass triggers before the controller is registered.
        controllers.add(new AnimationController<Elementdier>("beweeg", 4, state -> state.setAndContinue(this.beweging(state))));
        final AnimationController<Elementdier> actie = new AnimationController<Elementdier>("actie", 1, state -> PlayState.STOP)
                .triggerableAnim("blij", RawAnimation.begin().thenPlay("blij"))
                .triggerableAnim("eet", RawAnimation.begin().thenPlay("eet"));
        this.extraActies(actie);
        controllers.add(actie);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

}
