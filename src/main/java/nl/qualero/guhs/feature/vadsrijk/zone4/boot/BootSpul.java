/*
 * Declares the boat's entity type and the bottle item that hands out a boat. Both go through
 * deferred registers in the guhs namespace, which BootRegistry attaches to the mod bus. Using the
 * bottle on the server calls Boot.geef. The bottle is used up only when that call returns true and
 * the player is not in creative mode.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;

/** Entiteit + de fles die het bootje geeft. */
public final class BootSpul {
    private BootSpul() {}

    /**
     * Entries added here become real registry entries only once this register is attached to the
     * mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /**
     * The item-specific register lets registerItem pass the supplied Properties to the Fles
     * constructor. Each bottle stacks to 1 and has rare rarity.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    /** Het bootje; de entiteit zelf is een {@link BootEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<RijdierEntity>> ZEILBOOTJE =
            ENTITIES.register("vr_eco_zeilbootje", () -> EntityType.Builder
                    .<RijdierEntity>of(BootEntity::new, MobCategory.MISC)
                    .sized(2.0f, 1.1f).eyeHeight(0.9f)
                    .clientTrackingRange(10).updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_eco_zeilbootje"))));

    /** De zeilbootje-fles. */
    public static final DeferredItem<Fles> ICOON = ITEMS.registerItem(
            "vr_item_zeilbootje", Fles::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /** Gebruiken geeft het bootje; lukt dat, dan gaat de fles op (behalve in creatief). */
    public static class Fles extends Item {
        public Fles(Properties p) { super(p); }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Only the server acts here. On the client the method falls straight through to
            // SUCCESS without giving or consuming anything.
            if (player instanceof ServerPlayer sp) {
                if (Boot.geef(sp)) {
                    // The stack is read fresh from the hand that was used. With a stack size of 1,
                    // shrink(1) empties the slot, while creative players keep their bottle.
                    if (!sp.isCreative()) sp.getItemInHand(hand).shrink(1);
                } else {
                    // A false result from Boot.geef leaves the bottle untouched and shows this
                    // message in the action bar instead.
                    sp.sendOverlayMessage(Component.translatable("vadsrijk.economie.rijdier.al")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            // SUCCESS is returned on both sides and in both outcomes, so a refused give still
            // counts as a completed use.
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
            // Every stack gets the same single gray translated line, whatever the stack, context
            // or flag.
            tooltip.accept(Component.translatable("vadsrijk.z4boot.fles.uitleg")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
