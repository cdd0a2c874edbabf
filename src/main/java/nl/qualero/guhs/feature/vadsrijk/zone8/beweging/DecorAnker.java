/*
 * A bare entity that exists only so the client has something to place, with every behaviour
 * switched off through overrides. It has no synced data and no saved fields, ignores damage,
 * pushing, collision and the crosshair, and never moves by itself.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Onzichtbaar anker voor het decor langs de banen: de client houdt er één op de ooghoogte van de
 * camera, zodat de decorrenderer elke frame getekend wordt. Doet zelf niets, is niet te raken en
 * wordt nooit opgeslagen.
 */
public class DecorAnker extends Entity {

    public DecorAnker(EntityType<? extends DecorAnker> type, Level level) {
        super(type, level);
        // noPhysics together with no gravity keeps it exactly where the client puts it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
    }

    /** De client zet de positie zelf; het anker beweegt niet uit zichzelf. */
    @Override
    public void tick() {
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /**
     * Returning false keeps it out of chunk saves, so none reappear after a reload.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }
}
