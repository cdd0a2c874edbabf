/*
 * Defines a motionless card entity that hangs on the Christmas tree and carries the id of one
 * drawing as a synced string. The tick loop in KerstboomTekeningen spawns and places these cards
 * and calls zetTekening each update; tekeningId reads the id back. A main-hand right click by a
 * server player opens the tree editor. Nothing goes into save data, so the drawing id lives only
 * as long as the entity.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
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
import net.minecraft.world.phys.Vec3;

/**
 * Een kaartje aan de kerstboom. Houdt alleen bij welke tekening het toont; klikken opent
 * de kerstboom-editor. Geen physics, geen zwaartekracht en geen schade.
 */
public class BoomKaartje extends Entity {
    /**
     * The id is kept as a string, with the empty default meaning that no drawing has been set yet.
     */
    private static final EntityDataAccessor<String> DATA_ID =
            SynchedEntityData.defineId(BoomKaartje.class, EntityDataSerializers.STRING);

    public BoomKaartje(EntityType<? extends BoomKaartje> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        entityData.define(DATA_ID, "");
    }

    /** Zet de tekening die dit kaartje toont; alleen bij een wijziging wordt er iets gesynchroniseerd. */
    public void zetTekening(UUID id) {
        String nieuw = id.toString();
        if (!nieuw.equals(this.entityData.get(DATA_ID))) this.entityData.set(DATA_ID, nieuw);
    }

    @Nullable
    public UUID tekeningId() {
        String s = this.entityData.get(DATA_ID);
        try {
            // An empty string from defineSynchedData gives null, and a malformed string is caught
            // below and also gives null.
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void tick() {
        // hangt stil aan de boom
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // kan niet beschadigd worden
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Returning true makes attacks on the card be ignored, alongside hurtServer refusing all
        // damage.
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            KerstboomTekeningen.open(sp);
        }
        // Interact can fire once per hand, so only the main hand opens the editor; SUCCESS is
        // still returned for both hands and on the client.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // geen opgeslagen toestand
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // geen opgeslagen toestand
    }
}
