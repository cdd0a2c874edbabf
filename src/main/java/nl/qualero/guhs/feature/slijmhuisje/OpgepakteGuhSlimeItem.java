/*
 * Turns a guh slime entity into an item and back. van saves the entity's data into the stack's
 * custom data, leaving out identity, position, motion and leash, and naar builds a fresh entity
 * from that data. oppakken handles entity interaction and picks a slime up into an empty main hand
 * when the player sneaks; useOn places it back in the world. Both naar and the tooltip read the
 * size through grootte, so a stored size other than 1, 2 or 4 is normalised the same way in both.
 */
package nl.qualero.guhs.feature.slijmhuisje;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.entity.GuhSlimeEntity;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.storage.Nbt;

/**
 * Een opgepakte guh-slijm als item; de entity-gegevens worden in de custom data bewaard.
 */
public class OpgepakteGuhSlimeItem extends Item {

    public static final String GROOTTE = "guhs_slijm_grootte";

    public OpgepakteGuhSlimeItem(final Properties properties) {
        super(properties);
    }

    /**
     * Must run while the entity still exists, since it reads the live entity; oppakken calls it
     * before discard.
     */
    public static ItemStack van(final GuhSlimeEntity slijm) {
        final CompoundTag tag = new CompoundTag();
        Nbt.saveWithoutId(slijm, tag);
        // identiteit, positie, beweging en leiband niet meenemen
        tag.remove("UUID");
        tag.remove("Pos");
        tag.remove("Motion");
        tag.remove("leash");
        tag.remove("Leash");
        // The size is written under its own key so grootte can read it without depending on the
        // entity's saved layout.
        tag.putInt(GROOTTE, slijm.getSize());
        final ItemStack stack = new ItemStack(SlijmhuisjeFeature.OPGEPAKTE_GUH_SLIME.get());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        if (slijm.hasCustomName()) {
            stack.set(DataComponents.CUSTOM_NAME, slijm.getCustomName());
        }
        return stack;
    }

    /** Opgeslagen grootte, afgerond naar 1, 2 of 4. */
    public static int grootte(final ItemStack stack) {
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        final int g = data == null ? 1 : data.copyTag().getIntOr(GROOTTE, 1);
        // Missing data or a missing key gives 1, any value up to 1 gives 1, 2 stays 2, and every
        // larger value becomes 4; a stored 3, for example, reads as 4.
        return g <= 1 ? 1 : g <= 2 ? 2 : 4;
    }

    /** Sluipend met lege hand op een guh-slijm klikken pakt hem op. */
    public static void oppakken(final PlayerInteractEvent.EntityInteract event) {
        final Player player = event.getEntity();
        if (!(event.getTarget() instanceof GuhSlimeEntity slijm)
                || !player.isShiftKeyDown()
                || event.getHand() != InteractionHand.MAIN_HAND
                || !player.getMainHandItem().isEmpty()
                || !slijm.isAlive()) {
            return;
        }
        // The event is cancelled on both sides so the normal interaction with the slime does not
        // also run; only the server goes on to build the item.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(player instanceof ServerPlayer speler)) {
            return;
        }
        final ItemStack stack = van(slijm);
        slijm.level().playSound(null, slijm.blockPosition(), SoundEvents.SLIME_SQUISH_SMALL, SoundSource.NEUTRAL, 0.8f, 1.4f);
        slijm.discard();
        // The main hand was checked to be empty above, so setting it overwrites nothing.
        speler.setItemInHand(InteractionHand.MAIN_HAND, stack);
        speler.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.opgepakt", stack.getHoverName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Maakt de guh-slijm weer aan uit het item; null als dat niet lukt. */
    @Nullable
    public static GuhSlimeEntity naar(final ItemStack stack, final Level level) {
        // create can return null; naar then returns null and useOn answers FAIL.
        final GuhSlimeEntity slijm = ModEntities.GUH_SLIME.get().create(level, EntitySpawnReason.TRIGGERED);
        if (slijm == null) {
            return null;
        }
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            Nbt.load(slijm, data.copyTag());
        }
        // Forces the size from grootte so the entity matches the tooltip; a stored 3 spawns at
        // size 4.
        if (slijm.getSize() != grootte(stack)) {
            slijm.setSize(grootte(stack), false);
        }
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            slijm.setCustomName(stack.getHoverName());
        }
        // Marked persistent so the placed slime is not despawned like a wild mob.
        slijm.setPersistenceRequired();
        return slijm;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        // The client only reports success; placement happens on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        final BlockPos clicked = context.getClickedPos();
        // in een blok zonder botsvorm zelf, anders ernaast
        final BlockPos pos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked
                : clicked.relative(context.getClickedFace());
        final var player = context.getPlayer();
        final ItemStack stack = context.getItemInHand();
        final GuhSlimeEntity slijm = naar(stack, level);
        if (slijm == null) {
            return InteractionResult.FAIL;
        }
        // naar de speler toe gekeerd
        final float yaw = player == null ? 0f : player.getYRot() + 180f;
        // Centred on the block in X and Z, standing on its bottom face.
        slijm.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0f);
        // Motion and fall distance are cleared so values loaded from the item cannot carry over
        // into the placed slime.
        slijm.setDeltaMovement(Vec3.ZERO);
        slijm.fallDistance = 0;
        level.addFreshEntity(slijm);
        level.playSound(null, pos, SoundEvents.SLIME_JUMP_SMALL, SoundSource.NEUTRAL, 0.8f, 1.2f);
        // The item is used up only after the entity has been added to the level.
        stack.shrink(1);
        if (player instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.slijmhuisje.neergezet", slijm.getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final TooltipDisplay display,
                                final Consumer<Component> tooltip, final TooltipFlag flag) {
        // With a custom name, the stack's title shows that name, so the item type is added as an
        // extra line.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            tooltip.accept(Component.translatable(getDescriptionId()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        tooltip.accept(Component.translatable("item.guhs.opgepakte_guh_slime.grootte." + grootte(stack))
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.guhs.opgepakte_guh_slime.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
