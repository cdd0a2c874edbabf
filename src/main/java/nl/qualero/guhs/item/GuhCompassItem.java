/*
 * Compass item bound to one structure key. On use, the server looks up the nearest matching
 * structure from the player's position and writes it as a lodestone target on the held stack. The
 * normal compass display then points there. Bus stations and the fixed temple come from positions
 * the world already stores; any other structure is searched with the chunk generator up to
 * ZOEKSTRAAL chunks away.
 */
package nl.qualero.guhs.item;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import nl.qualero.guhs.feature.safari.bus.Busstation;
import nl.qualero.guhs.feature.vadsrijk.npc.Werver;
import nl.qualero.guhs.feature.vadsrijk.wereld.VasteTempel;

/** Een kompas dat naar het dichtstbijzijnde bouwwerk van één soort wijst. */
public class GuhCompassItem extends Item {

    /** Zo ver (in chunks) zoekt het kompas. */
    public static final int ZOEKSTRAAL = 100;

    /**
     * Fixed per compass item, so each structure kind needs its own registered item.
     */
    private final ResourceKey<Structure> structuur;

    public GuhCompassItem(ResourceKey<Structure> structuur, Item.Properties props) {
        super(props);
        this.structuur = structuur;
    }

    /** Het midden van het dichtstbijzijnde bouwwerk van deze soort, of null. */
    @Nullable
    public static BlockPos findCenter(ServerLevel level, ResourceKey<Structure> structuur, BlockPos vanaf) {
        // Bouwwerken die de wereld al onthoudt, vindt het kompas zonder te zoeken.
        BlockPos bekend = structuur.equals(Busstation.KEY) ? Busstation.dichtstbij(level, vanaf)
                : structuur.equals(Werver.TEMPEL) ? VasteTempel.wijs(level) : null;
        // A stored position skips the generator search entirely.
        if (bekend != null) return bekend;
        // A key missing from the structure registry gives null, just like finding nothing.
        Holder<Structure> holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).get(structuur).orElse(null);
        if (holder == null) return null;
        // The false flag makes the search include structures that were already located, so the
        // same nearest one is found again. A null pair means nothing was found within the radius.
        Pair<BlockPos, Holder<Structure>> gevonden = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(holder), vanaf, ZOEKSTRAAL, false);
        return gevonden == null ? null : gevonden.getFirst();
    }

    /** Gebruiken richt het kompas op het dichtstbijzijnde bouwwerk. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client does nothing and reports SUCCESS; the server does the search.
        if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
        ItemStack stack = player.getItemInHand(hand);
        BlockPos doel = findCenter(sl, structuur, player.blockPosition());
        if (doel == null) {
            // The true flag shows the message above the hotbar instead of in chat.
            player.displayClientMessage(Component.translatable("item.guhs.kompas.niets"), true);
            return InteractionResult.FAIL;
        }
        // The target is recomputed from the player's current position on every use. Tracked is
        // false, so the target stays even though no lodestone block stands there.
        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(
                java.util.Optional.of(net.minecraft.core.GlobalPos.of(level.dimension(), doel)), false));
        return InteractionResult.SUCCESS;
    }
}
