/*
 * A floating, clickable entity that forwards a server-side click to Kaasbol.open, passing itself
 * along. It has no synced data, no saved fields and no animation controllers. It cannot be
 * damaged, pushed or saved with the chunk, so its only state is what the entity base class keeps,
 * such as its position.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * De kaasbol zelf: een zwevende bol op zijn plek, per speler gemaakt door {@link Kaasbol}.
 * Klikken geeft de klik door aan {@link Kaasbol#open}; hij valt niet, is niet te raken of te
 * duwen en wordt niet opgeslagen.
 */
public class KaasbolEntity extends Entity implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KaasbolEntity(EntityType<? extends KaasbolEntity> type, Level level) {
        super(type, level);
        // Set once at construction, so the entity stays where it is placed instead of falling.
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the server-side player is forwarded. Both sides still answer SUCCESS, so the click
        // counts as used.
        if (player instanceof ServerPlayer sp) {
            Kaasbol.open(sp, this);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false turns down every damage source, so hits can never kill it.
        return false;
    }

    @Override
    public boolean isPickable() {
        // This must stay true: otherwise the crosshair passes through the entity and interact is
        // never reached.
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** De bol hoort bij één speler en komt bij elke tik terug; hij wordt niet bewaard. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {}

    /**
     * No controllers are registered, so GeckoLib plays no animation on it.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
