/*
 * Makes a consumable item into an ijsje. When eating finishes on the server for a player, it may
 * give a configured effect, shows two heart particles above the head and an overlay line. Its
 * tooltip gets one grey lore line. Both texts use keys built from the item's description id, so
 * each ijsje item needs its own ".op" and ".lore" translations.
 */
package nl.qualero.guhs.feature.safari.lobby;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Een ijsje: na het opeten een effect (als dat er is), hartjes boven het hoofd en een
 * melding ("op") in beeld.
 */
public class IJsjeItem extends Item {

    private final Supplier<Holder<MobEffect>> effect;
    private final int ticks;

    /**
     * The effect supplier may be null, and its result may also be null; in either case no effect
     * is given, but the hearts and message still appear. ticks is the effect's duration.
     */
    public IJsjeItem(Item.Properties properties, Supplier<Holder<MobEffect>> effect, int ticks) {
        super(properties);
        this.effect = effect;
        this.ticks = ticks;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Super runs first, so normal consuming and food handling happen, and its leftover stack
        // is what gets returned.
        ItemStack rest = super.finishUsingItem(stack, level, entity);
        // On the client, or for a non-player eater, only the super behaviour applies.
        if (level instanceof ServerLevel server && entity instanceof ServerPlayer p) {
            Holder<MobEffect> e = effect == null ? null : effect.get();
            if (e != null) {
                // Amplifier 0 gives level I, not ambient, with particles and icon shown.
                p.addEffect(new MobEffectInstance(e, ticks, 0, false, true, true));
            }
            server.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.9, p.getZ(),
                    2, 0.3, 0.2, 0.3, 0.0);
            p.sendOverlayMessage(Component.translatable(getDescriptionId() + ".op")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return rest;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
    }
}
