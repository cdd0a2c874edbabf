package nl.qualero.guhs.feature.grotspellen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/// De 'leen'-items van de grotspellen, plus hun handvatten.
///
/// Een **leen** is gebonden aan het spel: zodra `GrotSpel.speelt(player)` weer `false` is,
/// wordt het item bij de volgende tik uit je inventaris gewist — ligt het op de grond,
/// dan verdwijnt het.
public final class GrotSpelItems {

    /**
     * Only static members and nested classes; no instances.
     */
    private GrotSpelItems() {
    }

    /// Basisklasse voor een leen: kan niet weggegooid of in een container-item gestopt worden,
    /// en verdwijnt buiten het spel.
    public static class Leen extends Item {

        private final String naam;

        public Leen(Properties properties, String naam) {
            super(properties);
            this.naam = naam;
        }

        /**
         * Outside the game, or when held by anything but a player, the stack is emptied.
         */
        public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
            if (!(entity instanceof Player player) || !GrotSpel.speelt(player)) {
                stack.setCount(0);
            }
        }

        @Override
        public boolean onDroppedByPlayer(ItemStack item, Player player) {
            // Gooi het niet weg — gewoon vasthouden.
            return false;
        }

        /**
         * On the server a dropped leen vanishes at once. Returning true skips the rest of the
         * item-entity update on both sides.
         */
        public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
            if (!entity.level().isClientSide()) {
                entity.discard();
            }
            return true;
        }

        @Override
        public boolean canFitInsideContainerItems() {
            return false;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            tooltip.accept(Component.translatable("item.guhs." + naam + ".lore")
                    .withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable("item.guhs.grotspel.leen")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /// Het schatschepje — klik op de schatgrond om te graven.
    public static class Schepje extends Leen {

        public Schepje(Properties properties) {
            super(properties, "schatschepje");
        }

        @Override
        public InteractionResult useOn(UseOnContext context) {
            // Digging happens only on the server. The result depends only on the clicked block, so
            // client and server agree on success.
            if (context.getPlayer() instanceof ServerPlayer p && !context.getLevel().isClientSide()) {
                Schatgraven.graaf(p, context.getClickedPos());
            }
            return context.getLevel().getBlockState(context.getClickedPos()).is(GrotSpellenFeature.SCHATGROND.get())
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
    }

    /// Het glimnetje — gebruik het om te zwaaien en glimwormen te vangen. Kort afkoelen tussen de zwaaien.
    public static class Netje extends Leen {

        public Netje(Properties properties) {
            super(properties, "glimnetje");
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            if (player instanceof ServerPlayer p && !level.isClientSide()) {
                Glimwormvangen.zwaai(p);
                // The cooldown starts after every swing, whether or not anything was caught;
                // ZWAAI_PAUZE is 8 ticks.
                p.getCooldowns().addCooldown(player.getItemInHand(hand), Glimwormvangen.ZWAAI_PAUZE);
            }
            // Swings on both sides and always reports SUCCESS.
            player.swing(hand);
            return InteractionResult.SUCCESS;
        }
    }

    /// Het glimpotje in je rugslot. Zijn lichtstand (0..4) zit in `CustomModelData`;
    /// Glimwormvangen werkt hem bij.
    public static class Potje extends Leen {

        public Potje(Properties properties) {
            super(properties, "glimpotje_rug");
        }
    }

    /// De potje-licht-stand (0..4) die op dit item is gezet.
    public static int stand(ItemStack stack) {
        net.minecraft.world.item.component.@Nullable CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // With no component or no floats, the stand reads as 0; the stored float is rounded back
        // to an int.
        return data == null || data.floats().isEmpty() ? 0 : Math.round(data.floats().get(0));
    }

    public static void zetStand(ItemStack stack, int stand) {
        // The stand is the only float; the other lists stay empty.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of((float) stand), List.of(), List.of(), List.of()));
    }
}
