/*
 * Item thrown by holding and releasing use. use starts the hold, and releaseUsing turns the ticks
 * held into a force from 0 to 1 and passes it to KegelGame.gooi for server players. The hold never
 * runs out on its own, and it shows the bow pose.
 */
package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

/**
 * De geleende wolbal van de kegelgrot: inhouden en loslaten is een worp; hoe langer ingehouden,
 * hoe harder (tot een seconde), zie {@link KegelGame#gooi}.
 */
public class WolbalItem extends Item {
    /** Tikken inhouden voor een volle worp. */
    public static final int VOL = 20;

    public WolbalItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Starts holding on both sides; nothing is thrown until the player lets go.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (entity instanceof ServerPlayer p) {
            // timeLeft counts down from getUseDuration, so 72000 − 71985 gives 15 ticks held and
            // kracht 15/20 = 0.75. 40 ticks gives 2.0, capped at 1. Only server players throw, so
            // the client does nothing here.
            int geladen = getUseDuration(stack, entity) - timeLeft;
            KegelGame.gooi(p, kracht(geladen));
        }
        return false;
    }

    /** De kracht van een worp na zoveel tikken inhouden: van 0 tot 1, vol na {@link #VOL} tikken. */
    public static float kracht(int ticks) {
        return Math.min(1f, ticks / (float) VOL);
    }

    /** Zo lang dat inhouden nooit vanzelf afloopt. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }
}
