package nl.qualero.guhs.feature.einde2.spd2finale;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * De bellenblazer: klik en er komt een straal bellen uit. Of er een
 * emmer geraakt wórdt, berekent {@link D2fEmmers} uit de look-richting
 * van de speler; dit item doet alleen de straal en geeft de klik door.
 */
public class BellenblazerItem extends Item {

    public static final int WACHT = 8;

    public BellenblazerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        // The client only reports success. The stream, the hit test and the cooldown all run on
        // the server, so each click is handled once.
        if (world.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        ServerPlayer p = (ServerPlayer) player;
        stroom(p);
        D2fEmmers.blaas(p);
        // The cooldown is WACHT = 8 ticks and is applied even when blaas ignored the click or hit
        // nothing.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), WACHT);
        return InteractionResult.SUCCESS;
    }

    /** De straal bellen van de ogen voor je uit — puur feest, géén hit. */
    static void stroom(ServerPlayer p) {
        ServerLevel level = p.level();
        // The stream starts 0.2 below eye height, just under the view.
        Vec3 oog = p.getEyePosition().add(0, -0.2, 0);
        Vec3 kijk = p.getLookAngle();
        // One particle every 0.6 blocks from 0.8 to 11.6, about the 12-block reach of
        // D2fEmmers.BEREIK. The spread grows with distance: 0.096 at d=0.8 and 0.312 at d=11.6.
        for (double d = 0.8; d <= 12.0; d += 0.6) {
            Vec3 q = oog.add(kijk.scale(d));
            level.sendParticles(ParticleTypes.BUBBLE_POP, q.x, q.y, q.z,
                    1, 0.08 + d * 0.02, 0.08 + d * 0.02, 0.08 + d * 0.02, 0.0);
        }
        level.playSound(null, p.blockPosition(), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                SoundSource.PLAYERS, 0.7f, 1.4f + p.getRandom().nextFloat() * 0.3f);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(getDescriptionId() + ".tooltip").withStyle(ChatFormatting.DARK_AQUA));
    }
}
