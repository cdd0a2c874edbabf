/*
 * Implements the rainbow potion item, which can be drunk only in the Vadsrijk and, once drunk
 * there, heals the player, refills energy and grants three statuses. use blocks the start of
 * drinking outside the Vadsrijk, and finishUsingItem applies the effect through werk only for a
 * server player who is still inside. Its tooltip adds an explanation line and a Vadsrijk-only
 * notice.
 */
package nl.qualero.guhs.feature.vadsrijk.momenten;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.economie.Drinken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** Grote heal plus buffs; werkt alleen in het Vadsrijk. */
public class RegenboogDrankje extends Item {
    public RegenboogDrankje(Properties p) { super(p); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Outside the Vadsrijk, Drinken.buiten handles the refusal with the given message key and
        // use returns FAIL, so drinking never starts.
        if (Drinken.buiten(player, "vadsrijk.momenten.drankje.buiten")) return InteractionResult.FAIL;
        return super.use(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The effect needs a server-side player who is still in the Vadsrijk when drinking ends;
        // super.finishUsingItem runs in every case.
        if (entity instanceof ServerPlayer sp && Vadsrijk.in(sp)) werk(sp);
        return super.finishUsingItem(stack, level, entity);
    }

    /**
     * Public, so the effect can be applied without drinking; it performs no Vadsrijk check of its
     * own.
     */
    public void werk(ServerPlayer sp) {
        Schade.heal(sp, sp, 700);
        Drinken.energie(sp, 120);
        Statussen.geef(sp, Status.VAHOEG, 1800, 1, sp);
        Statussen.geef(sp, Status.SNELPOOTJES, 1800, 1, sp);
        // The shield strength is 30% of the player's max vads; for example a max of 1000 gives
        // 300.
        Statussen.geef(sp, Status.KNUFFELSCHILD, 1800, Spelers.maxVads(sp) * 0.3, sp);
        // Passing null as the player makes the chime audible to everyone nearby, the drinker
        // included.
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1.4f);
        if (sp.level() instanceof ServerLevel sl) {
            // Eight hearts are spread around head height, and twenty end-rod sparks rise around
            // the body.
            sl.sendParticles(ParticleTypes.HEART, sp.getX(), sp.getY() + 1.4, sp.getZ(), 8, 0.5, 0.3, 0.5, 0.02);
            sl.sendParticles(ParticleTypes.END_ROD, sp.getX(), sp.getY() + 1.0, sp.getZ(), 20, 0.5, 0.6, 0.5, 0.05);
        }
        sp.sendSystemMessage(Component.translatable("vadsrijk.momenten.drankje.op").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The explanation key is the item's description id with ".uitleg" appended.
        tooltip.accept(Component.translatable(getDescriptionId() + ".uitleg").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("vadsrijk.economie.alleen_rijk").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
