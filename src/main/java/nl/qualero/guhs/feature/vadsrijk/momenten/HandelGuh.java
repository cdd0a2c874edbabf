/*
 * A caravan trader creature that stays seated, turns its head toward nearby players and hands each
 * server-side main-hand click to the caravan's click handling. kleed gives it its look and seated
 * state after creation; the overridden goal list adds no movement goals.
 */
package nl.qualero.guhs.feature.vadsrijk.momenten;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/**
 * De handelaar-guh van de karavaan: zit stil, kijkt rond en geeft een klik
 * op de hoofdhand door aan [Karavaan.klik].
 */
public class HandelGuh extends RijkGuh {

    public HandelGuh(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** De karavaan-look: MINT-kleur, strohoed en vadsrijk-sjaal, met naam, zittend. */
    void kleed() {
        setVariant(GuhVariant.MINT);
        wear(GuhClothes.STRAW_HAT);
        wear(GuhClothes.VR_ITEM_VADSRIJKSJAAL);
        setCustomName(Component.translatable("vadsrijk.momenten.karavaan.handelaar"));
        setCustomNameVisible(true);
        // Both flags are set: the sit order keeps the tamable animal in place, while the pose flag
        // makes it appear seated.
        setOrderedToSit(true);
        setInSittingPose(true);
    }

    @Override
    protected void registerGoals() {
        // super is not called, so these two look goals are the only ones; priority 2 beats 4, so a
        // player within 8 blocks wins over random looking around.
        goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Interaction fires once per hand, so limiting to the main hand and server side runs the
        // caravan click once per click; the other cases still return SUCCESS without acting.
        if (hand == InteractionHand.MAIN_HAND && !level().isClientSide() && player instanceof ServerPlayer sp) {
            getLookControl().setLookAt(sp);
            Karavaan.klik(sp);
        }
        return InteractionResult.SUCCESS;
    }
}
