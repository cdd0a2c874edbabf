/*
 * A hostile monster, animated with GeckoLib, that hunts players and guhs. createAttributes
 * supplies its base stats and registerGoals sets up how it moves and picks targets. The animation
 * cache is created once per entity and handed to GeckoLib through getAnimatableInstanceCache,
 * while registerControllers adds no controllers here.
 */
package nl.qualero.guhs.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.registry.ModSounds;

/** De mika: het monster dat het op guhs en spelers gemunt heeft. */
public class MikaEntity extends Monster implements GeoEntity {
    /**
     * Each entity gets its own cache, created together with the entity so that GeckoLib can keep
     * its animation state there.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public MikaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the standard monster attributes and overrides health, speed, damage and the
        // 24-block range within which it notices targets.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void registerGoals() {
        // When goals compete the lower number wins: staying afloat comes first, then melee, then
        // wandering and looking around.
        goalSelector.addGoal(0, new FloatGoal(this));
        // false means the mob gives up the chase once it loses sight of its target.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation comes first: whoever hurts the mika becomes its target before any player or
        // guh nearby.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Players are chosen over guhs when both are near, and the true argument means a target
        // must be in line of sight.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, GuhEntity.class, true));
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.MIKA_AMBIENT.get();
    }

    /** De gewone mika heeft geen eigen animaties; soorten met een model voegen ze toe. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
