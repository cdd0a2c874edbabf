/*
 * A tameable small land animal built on vanilla TamableAnimal goals and GeckoLib animations. Kinds
 * change it by overriding the hooks in the first section: the food test, taming odds, sound, busy
 * flag, own goals and animations. A click goes through mobInteract: food goes to voer, which tames
 * a wild animal by chance or heals a tame one, and the owner's empty main hand picks it up or
 * toggles sitting. The settings in aan gate following and wandering, and they are saved as a
 * bitmask.
 */
package nl.qualero.guhs.feature.landdiertjes;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.piep.PiepInstelling;
import nl.qualero.guhs.feature.piep.PiepMaatje;

/**
 * Een klein landdiertje: tam te maken met zijn voer, volgt zijn baas of zwerft rond (naar zijn
 * {@linkplain PiepInstelling instellingen}), is op te pakken en kan soms op de schouder. Soorten
 * zonder eigen gedrag gebruiken deze klasse zelf; de soort is dan de naam van het wezentype.
 */
public class Landdiertje extends TamableAnimal implements GeoEntity, PiepMaatje {

    /**
     * Looping clips for the beweeg controller; each name must exist in the kind's GeckoLib
     * animation file.
     */
    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    protected static final RawAnimation LOOP = RawAnimation.begin().thenLoop("walk");
    protected static final RawAnimation ZIT = RawAnimation.begin().thenLoop("zit");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Welke instellingen aan staan; volgen staat standaard aan. */
    private final Set<PiepInstelling> aan = EnumSet.of(PiepInstelling.VOLGEN);

    public Landdiertje(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * LanddiertjesFeature registers this one set for both kinds, so a change here affects the
     * shuckle and the guh_konijntje alike.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    // --- wat een soort kan aanpassen ---

    /** De naam van de soort. */
    public String soort() {
        // Only the path of the registry key is used, so the type registered as shuckle yields
        // "shuckle" without its namespace.
        return BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath();
    }

    @Override
    @Nullable
    public Item oppakItem() {
        return null;
    }

    /** Lust het diertje dit? */
    public boolean isVoer(ItemStack stack) {
        // Matches nothing by default. isFood, the tempt goal and mobInteract all ask this test, so
        // a kind without an override cannot be fed, lured or tamed.
        return false;
    }

    /** Eén op zoveel happen maakt het diertje tam. */
    public int temKans() {
        // This is the bound for random.nextInt in voer: 3 gives one taming in three bites on
        // average. Anything below 1 is raised to 1, so every bite tames.
        return 3;
    }

    protected SoundEvent geluid() {
        return SoundEvents.RABBIT_AMBIENT;
    }

    @Override
    public SoundEvent oppakGeluid() {
        return SoundEvents.ITEM_PICKUP;
    }

    /** Is het diertje met iets eigens bezig, zodat het menu en lokken wachten? */
    public boolean isBezig() {
        // While this is true, the tempt, follow and wander goals refuse to start and the ambient
        // sound is silenced, because their checks all ask this.
        return false;
    }

    /** Het eigen kunstje uit het menu; standaard niets. */
    public void speciaal(ServerPlayer player) {
    }

    /** Eigen doelen van de soort, naast volgen, zitten en zwerven. */
    protected void eigenDoelen() {
    }

    /** Welke instellingen deze soort heeft. */
    public Set<PiepInstelling> instellingen() {
        return EnumSet.allOf(PiepInstelling.class);
    }

    public boolean aan(PiepInstelling i) {
        return aan.contains(i);
    }

    public void zet(PiepInstelling i, boolean waarde) {
        if (waarde) aan.add(i);
        else aan.remove(i);
    }

    // --- gedrag ---

    @Override
    public boolean isFood(ItemStack stack) {
        return isVoer(stack);
    }

    @Override
    protected void registerGoals() {
        // Lower priority numbers win when goals conflict, so floating and sitting come before
        // everything, and an animal ordered to sit neither follows nor wanders. eigenDoelen runs
        // between sitting and tempting, and the goals it adds rank by the numbers they choose.
        // Following starts when the owner is over 6 blocks away and stops within 2.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        eigenDoelen();
        goalSelector.addGoal(4, new TemptGoal(this, 1.1, this::isVoer, false) {
            @Override
            public boolean canUse() {
                return !isBezig() && super.canUse();
            }
        });
        goalSelector.addGoal(6, new FollowOwnerGoal(this, 1.1, 6.0F, 2.0F) {
            @Override
            public boolean canUse() {
                return aan(PiepInstelling.VOLGEN) && !isBezig() && super.canUse();
            }
        });
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.9) {
            @Override
            public boolean canUse() {
                // A wild animal may always wander; a tame one only with RONDVADSEN on, so with the
                // default settings it follows and does not stroll.
                return (!isTame() || aan(PiepInstelling.RONDVADSEN)) && !isBezig() && super.canUse();
            }
        });
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /** Zit het diertje nu op iemands schouder? */
    protected boolean opSchouder;

    /** Wat je ziet als het iets eet; standaard niets extra. */
    protected void eetEffect(ItemStack stack) {
    }

    /** Aaien door een speler: hartjes. */
    public void aaien(ServerPlayer player) {
        ((ServerLevel) level()).sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.1, getZ(), 2, 0.2, 0.1, 0.2, 0.0);
    }

    /** Het diertje wordt tam: van deze speler, en het staat op. */
    public void temmen(ServerPlayer player) {
        tame(player);
        // Dropping the current path and the sit order makes the newly tamed animal stand ready for
        // its owner instead of walking on to an old target.
        navigation.stop();
        setOrderedToSit(false);
        ((ServerLevel) level()).broadcastEntityEvent(this, (byte) 7);
    }

    /** Voeren: een wild diertje wordt misschien tam, een tam diertje knapt op. */
    protected InteractionResult voer(ServerPlayer player, ItemStack stack) {
        ServerLevel level = (ServerLevel) level();
        // A wild animal eats one item before the taming roll, so a failed roll still costs food.
        // With temKans 3, nextInt(3) gives 0, 1 or 2, and only 0 tames.
        if (!isTame()) {
            eetEffect(stack);
            stack.consume(1, player);
            if (random.nextInt(Math.max(1, temKans())) == 0) {
                temmen(player);
            } else {
                level.broadcastEntityEvent(this, (byte) 6);
            }
            return InteractionResult.SUCCESS;
        }
        // A tame animal eats only when hurt, at 2 health per item: at 5 of 8 it takes two items,
        // reaching 7 and then 8. At full health nothing is used, and PASS lets mobInteract try its
        // other cases.
        if (getHealth() < getMaxHealth()) {
            stack.consume(1, player);
            heal(2.0F);
            level.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.1, getZ(), 2, 0.2, 0.1, 0.2, 0.0);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isVoer(stack)) {
            // The client answers SUCCESS for any food without calling voer, which needs the
            // ServerLevel; the server decides what actually happens.
            if (level().isClientSide()) return InteractionResult.SUCCESS;
            InteractionResult r = voer((ServerPlayer) player, stack);
            // After PASS the hand holds food and is not empty, so the click ends in
            // super.mobInteract.
            if (r != InteractionResult.PASS) return r;
        }
        if (isTame() && isOwnedBy(player) && stack.isEmpty() && hand == InteractionHand.MAIN_HAND) {
            if (level().isClientSide()) return InteractionResult.SUCCESS;
            // Sneaking picks it up; otherwise it sits down or stands up.
            if (player.isSecondaryUseActive() && PiepDierItem.pakOp(this, (ServerPlayer) player)) {
                return InteractionResult.SUCCESS;
            }
            // Reached when the player is not sneaking or when pakOp returns false. The pose
            // follows the new order at once, and the path is dropped so a sitting animal does not
            // walk on.
            setOrderedToSit(!isOrderedToSit());
            setInSittingPose(isOrderedToSit());
            navigation.stop();
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // Null means breeding never produces a young animal.
        return null;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return isBezig() ? null : geluid();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Only a wild, unnamed animal without the persistence flag despawns far from players;
        // taming or naming it keeps it.
        return !isTame() && !hasCustomName() && !isPersistenceRequired();
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        // Bit n stands for the constant with ordinal n, so constants at ordinals 0 and 2 give 1 |
        // 4 = 5. The stored value therefore depends on the enum's order, and an int has room for
        // 32 constants.
        int bits = 0;
        for (PiepInstelling i : aan) bits |= 1 << i.ordinal();
        tag.putInt("PiepInstellingen", bits);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // An animal saved without this key falls back to VOLGEN only, like the field's initial
        // value. Clearing first matters, because the initializer's VOLGEN would otherwise stay on
        // even when the saved bits have it off.
        int bits = tag.getIntOr("PiepInstellingen", 1 << PiepInstelling.VOLGEN.ordinal());
        aan.clear();
        for (PiepInstelling i : PiepInstelling.values()) if ((bits & (1 << i.ordinal())) != 0) aan.add(i);
    }

    // --- animaties ---

    protected RawAnimation beweging(AnimationTest<Landdiertje> state) {
        // Chosen each time the controller runs: sitting beats movement, and otherwise walk or idle
        // depends on whether the entity is moving.
        if (isInSittingPose()) return ZIT;
        return state.isMoving() ? LOOP : IDLE;
    }

    protected void extraActies(AnimationController<Landdiertje> actie) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends over 4 ticks when its clip changes. extraActies must run
        // before the action controller is added to the registrar.
        controllers.add(new AnimationController<Landdiertje>("beweeg", 4, state -> state.setAndContinue(beweging(state))));
        // Only plays triggered animations; kinds add theirs in extraActies.
        AnimationController<Landdiertje> actie = new AnimationController<>("actie", 1, state -> PlayState.STOP);
        extraActies(actie);
        controllers.add(actie);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public CompoundTag rijLook() {
        return new CompoundTag();
    }
}
