package nl.qualero.guhs.feature.safari.verblijf;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import nl.qualero.guhs.feature.safari.Safari;

/**
 * Het verblijfsbord als item. De diersoort staat in de custom-data; een
 * bord zonder soort is blanco en kan niet geplaatst worden.
 */
public class VerblijfsbordItem extends BlockItem {

    /** De sleutel van de diersoort in de custom-data van het bord. */
    public static final String SOORT = "guhs_verblijf_soort";

    public VerblijfsbordItem(Block block, Item.Properties props) {
        super(block, props);
    }

    /** Welk dier op dit bord staat — leeg als het bord nog blanco is. */
    public static String soort(ItemStack stack) {
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        // Without custom data, or without the key, the result is "", the same as a blank bord.
        return d == null ? "" : d.copyTag().getStringOr(SOORT, "");
    }

    /** Een bord met dit dier erop. */
    public static ItemStack bord(String soort) {
        ItemStack stack = new ItemStack((ItemLike) VerblijfFeature.BORD_ITEM.get());
        // An empty species gives a stack with no custom data, so soort() on it returns "" again.
        if (!soort.isEmpty()) {
            CompoundTag t = new CompoundTag();
            t.putString(SOORT, soort);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        }
        return stack;
    }

    /** De vertaalde naam van een dier-id. */
    public static Component naam(String soort) {
        return Component.translatable("entity.guhs.safari." + soort);
    }

    @Override
    public Component getName(ItemStack stack) {
        String soort = soort(stack);
        // A blank bord keeps the plain item name.
        if (soort.isEmpty()) return super.getName(stack);
        boolean terrarium = terrarium(soort);
        return Component.translatable(terrarium
                        ? "item.guhs.safari_verblijfsbord.terrarium_met"
                        : "item.guhs.safari_verblijfsbord.met", naam(soort));
    }

    /** Woont dit diertje in een terrarium? */
    public static boolean terrarium(String soort) {
        VerblijfData.Dier d = VerblijfData.dier(soort);
        return d != null && d.terrarium();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        String soort = soort(stack);
        Component lore = Component.translatable(soort.isEmpty()
                ? "item.guhs.safari_verblijfsbord.leeg"
                : terrarium(soort)
                        ? "item.guhs.safari_verblijfsbord.terrarium_lore"
                        : "item.guhs.safari_verblijfsbord.lore");
        tooltip.accept(lore.copy().withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // De controles met meldingen gebeuren op de server.
        String soort = soort(context.getItemInHand());
        // Only the server has the level and player needed for these checks and messages. On the
        // client, only a blank bord is stopped. On the server, d is null for both a blank bord and
        // an unknown species.
        if (context.getLevel() instanceof ServerLevel level
                && context.getPlayer() instanceof ServerPlayer p) {
            VerblijfData.Dier d = VerblijfData.dier(soort);
            if (d == null) {
                p.sendOverlayMessage(
                        Component.translatable("item.guhs.safari_verblijfsbord.leeg")
                                .withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            // Niet in de echte safariwereld.
            if (Safari.echt(level)) {
                p.sendOverlayMessage(
                        Component.translatable("gui.guhs.verblijf.niet_in_park")
                                .withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            // Een waterdier heeft genoeg water in de buurt nodig.
            if (d.waterNodig() > 0 && !d.terrarium()) {
                // Counts water within a circle of radius 12 around the clicked block.
                int water = water(level, context.getClickedPos(), 12);
                if (water < d.waterNodig()) {
                    p.sendOverlayMessage(Component.translatable(
                            "gui.guhs.verblijf.water_nodig", naam(soort), d.waterNodig())
                            .withStyle(ChatFormatting.RED));
                    return InteractionResult.FAIL;
                }
            }
        } else if (soort.isEmpty()) {
            // Een blanco bord valt niet te plaatsen.
            return InteractionResult.FAIL;
        }
        return super.place(context);
    }

    @Override
    protected @Nullable BlockState getPlacementState(BlockPlaceContext ctx) {
        // Een terrariumdier plaatst het terrariumblok in plaats van het bord.
        VerblijfData.Dier soort = VerblijfData.dier(soort(ctx.getItemInHand()));
        if (soort != null && soort.terrarium()) {
            BlockState wand = VerblijfFeature.TERRARIUM.get().getStateForPlacement(ctx);
            // When the terrarium cannot stand here, null is returned and placement fails.
            return wand != null && canPlace(ctx, wand) ? wand : null;
        }
        return super.getPlacementState(ctx);
    }

    /** Hoeveel waterblokken liggen er in de cirkel met straal r om dit punt? */
    static int water(ServerLevel level, BlockPos p, int r) {
        int n = 0;
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                // Corners of the square outside the circle are skipped. With r = 12, columns with
                // dx² + dz² above 144 are left out.
                if (dx * dx + dz * dz > r * r) continue;
                // Van zes blokken onder tot twee boven het punt.
                for (int dy = -6; dy <= 2; dy++) {
                    FluidState f =
                            level.getFluidState(q.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz));
                    // Still and flowing water both count, and each block counts once.
                    if (f.is(Fluids.WATER)
                            || f.is(Fluids.FLOWING_WATER)) n++;
                }
            }
        return n;
    }
}
