/*
 * Item for a drawing, whose TekeningRef component drives its name, tooltip preview and placing.
 * useOn hangs a TekeningEntity against the wall behind the clicked face and uses up one item.
 * Without a ref the item keeps its base name, shows the empty tooltip line and cannot be placed.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public class TekeningItem extends Item {

    public TekeningItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The maker's name comes straight from the component, so naming needs no storage lookup.
        var ref = stack.get(TekenenFeature.TEKENING_REF.get());
        return ref == null
            ? super.getName(stack)
            : Component.translatable("item.guhs.guhwinter_tekening.van", ref.maker());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        var ref = stack.get(TekenenFeature.TEKENING_REF.get());
        Direction kant = context.getClickedFace();
        // The entity goes in the block in front of the clicked face, hanging against that face.
        BlockPos pos = context.getClickedPos().relative(kant);
        Player speler = context.getPlayer();

        // Placing fails when there is no ref or the clicked face is top or bottom. It also fails
        // when a player is present but may not use the item there. && binds before ||, so the
        // permission check only runs when there is a player.
        if (ref == null || kant.getAxis().isVertical()
                || speler != null && !speler.mayUseItemAt(pos, kant, stack)) {
            return InteractionResult.FAIL;
        }

        Level level = context.getLevel();
        TekeningEntity e = new TekeningEntity(level, pos, kant, ref);
        // If the spot cannot hold the drawing, the item is not used up and CONSUME is returned.
        // The message is only sent from the server side.
        if (!e.survives()) {
            if (speler != null && !level.isClientSide()) {
                speler.sendOverlayMessage(Component.translatable("guhwinter.tekenen.past_niet")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return InteractionResult.CONSUME;
        }

        // The sound, game event and new entity happen only on the server. The shrink and SUCCESS
        // happen on both sides.
        if (!level.isClientSide()) {
            e.playPlacementSound();
            level.gameEvent(speler, GameEvent.ENTITY_PLACE, e.position());
            level.addFreshEntity(e);
        }
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    // ── Het voorbeeld in de tooltip ────────────────────

    /// Het voorbeeld dat onder de itemnaam hangt
    public record Voorbeeld(UUID id) implements TooltipComponent {}

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // Without a ref there is no preview image.
        var ref = stack.get(TekenenFeature.TEKENING_REF.get());
        return ref == null
            ? Optional.empty()
            : Optional.of(new Voorbeeld(ref.id()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, Consumer<Component> builder,
                                TooltipFlag flag) {
        var ref = stack.get(TekenenFeature.TEKENING_REF.get());
        // Adds one gray line, using the leeg key without a ref and the lore key otherwise.
        builder.accept(Component.translatable(ref == null
                ? "item.guhs.guhwinter_tekening.leeg"
                : "item.guhs.guhwinter_tekening.lore")
            .withStyle(ChatFormatting.GRAY));
    }
}
