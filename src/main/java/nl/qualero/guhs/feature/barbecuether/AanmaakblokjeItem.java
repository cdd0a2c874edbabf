/*
 * Lights the Barbecuether portal when this item is used against an empty grillkool frame, and
 * otherwise places the item as an ordinary block. useOn looks at the cell in front of the clicked
 * face and asks GrillPortalShape for a complete frame around it. On the server it then hands the
 * found shape to light, which fills the opening with portal blocks.
 */
package nl.qualero.guhs.feature.barbecuether;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Het aanmaakblokje: tegen een heel grillkool-kader aan steekt het het Barbecuether-portaal aan;
 * anders zet je het neer als blokje.
 */
public class AanmaakblokjeItem extends BlockItem {

    public AanmaakblokjeItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The clicked block is the frame itself, so the search starts at its neighbour on the
        // clicked face, which is the air cell inside the opening.
        BlockPos plek = context.getClickedPos().relative(context.getClickedFace());
        Optional<GrillPortalShape> vorm = GrillPortalShape.findEmptyShape(context.getLevel(), plek);
        // Without a complete empty frame this behaves like a plain BlockItem.
        if (vorm.isEmpty()) return super.useOn(context);
        // Only the server changes the world and uses up one item, but both sides return SUCCESS so
        // the use counts as handled on each.
        if (!context.getLevel().isClientSide()) {
            light(context.getLevel(), vorm.get(), plek, context.getPlayer());
            context.getItemInHand().consume(1, context.getPlayer());
        }
        return InteractionResult.SUCCESS;
    }

    /** Steekt het kader aan: het gat vult zich met portaal. */
    public static void light(Level level, GrillPortalShape vorm, BlockPos plek, @Nullable Player speler) {
        // Writes portal into every cell of the opening that findEmptyShape measured.
        vorm.createPortalBlocks(level);
    }
}
