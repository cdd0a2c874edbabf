/*
 * Turns a block click into placing the player's tame cog snail on the face that was clicked.
 * Before spawning, the server checks three things: that Vadsrijk.in is false for the level, that
 * Huisdieren.heeft confirms the pet, and that the spot is free of collisions. Placement then calls
 * SlakjeThuis.nieuw, which raises the player's generation and removes the previous snail. It then
 * stamps the new snail with the owner and that generation, adds it to the level, and records its
 * UUID so the next placement can find and remove it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;

/**
 * De sleutel waarmee een speler zijn tandwielslakje thuis neerzet.
 *
 * <p>Werkt niet in het rijk en alleen voor spelers die het slakje als
 * huisdier hebben. Een nieuw geplaatst slakje vervangt het vorige.</p>
 */
public class SlakjeSleutel extends Item {
    public SlakjeSleutel(Properties p) {
        super(p);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Only the server does any work; the client just reports success.
        if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer p)) return InteractionResult.PASS;

        if (Vadsrijk.in(sl)) {
            p.sendOverlayMessage(Component.translatable(
                    "vadsrijk.z7wezens.slakje.niet_rijk").withStyle(ChatFormatting.LIGHT_PURPLE));
            return InteractionResult.FAIL;
        }

        if (!Huisdieren.heeft(p, SlakjeThuis.PET)) {
            p.sendOverlayMessage(Component.translatable(
                    "vadsrijk.z7wezens.slakje.niet_van_jou").withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }

        // The snail goes into the neighbouring block. For example, clicking the top face of
        // (3,64,7) gives (3,65,7), and snapTo then centres it at (3.5, 65, 7.5).
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        Tandwielslakje s = Z7WezensRegistry.SLAKJE_THUIS.get().create(sl, EntitySpawnReason.TRIGGERED);
        if (s == null) return InteractionResult.FAIL;
        // Adding 180 to the player's yaw makes the snail face back toward the player.
        s.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, p.getYRot() + 180.0F, 0.0F);
        // The free-space check runs before nieuw, so a failed placement leaves the old snail and
        // the stored generation untouched.
        if (!sl.noCollision(s)) {
            p.sendOverlayMessage(Component.translatable(
                    "vadsrijk.z7wezens.slakje.geen_plek").withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        // Nieuwe generatie: het vorige slakje van deze speler verdwijnt.
        int gen = SlakjeThuis.nieuw(p, sl);
        // The generation must be set before the snail is added. If it were skipped, the snail
        // would keep generation 0 while nieuw has stored at least 1, and its own tick would
        // discard it.
        s.zet(p.getUUID(), gen);
        sl.addFreshEntity(s);
        // The UUID is recorded so the next call to nieuw can look this snail up in any level.
        SlakjeThuis.zetUuid(p, s.getUUID());
        s.poef();
        sl.playSound(null, pos, SoundEvents.COPPER_BULB_TURN_ON, SoundSource.NEUTRAL, 0.8F, 1.6F);
        p.sendOverlayMessage(Component.translatable(
                "vadsrijk.z7wezens.slakje.gezet").withStyle(ChatFormatting.LIGHT_PURPLE));
        // The stack is never shrunk, so the same key can place a snail again later.
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The tooltip adds two translated lore lines, the first in light purple and the second in
        // gray.
        tooltip.accept(Component.translatable("item.guhs.tandwielslakje_sleutel.lore")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.accept(Component.translatable("item.guhs.tandwielslakje_sleutel.lore2")
                .withStyle(ChatFormatting.GRAY));
    }
}
