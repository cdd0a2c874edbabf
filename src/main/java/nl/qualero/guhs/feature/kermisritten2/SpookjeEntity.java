/*
 * Defines a short-lived ghost entity that has no physics and cannot be hurt, picked, pushed or
 * saved. It is animated through GeckoLib but registers no controllers. Each tick it moves up by
 * 0.02 blocks, and the server removes it once tickCount reaches LEVENSDUUR. It has no synced data
 * and reads or writes nothing when saved or loaded.
 */
package nl.qualero.guhs.feature.kermisritten2;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// Een spookje dat even opduikt als de spookkar een schrikplek passeert, en dan weer verdwijnt.
public class SpookjeEntity extends Entity implements GeoEntity {

    /** Zo lang (in ticks) blijft een spookje staan. */
    public static final int LEVENSDUUR = 30;

    /**
     * GeckoLib keeps this entity's animation state in this cache, which it reads back through
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SpookjeEntity(EntityType<? extends SpookjeEntity> type, Level level) {
        super(type, level);
        // With noPhysics set the entity skips collision, so setPos can move it through blocks.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // It drifts up a little, and is gone after its short life.
        setPos(getX(), getY() + 0.02, getZ());
        // Only the server discards it, and clients learn of the removal from the server; with
        // LEVENSDUUR at 30 it lives about 30 ticks and rises roughly 0.6 blocks.
        if (!level().isClientSide() && tickCount >= LEVENSDUUR) {
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false reports that no damage was taken, whatever the source or amount.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // A scare lives only for a moment, so it is never saved.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
