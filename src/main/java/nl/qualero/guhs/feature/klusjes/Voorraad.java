/*
 * Treats the chests inside a huisje's area as one store. kisten scans the area for loaded,
 * unprotected chest blocks that Kisten can open and sorts them by distance to the heart. tel, neem
 * and breng go through that list in order, so the nearest chest is filled and emptied first. Every
 * call rescans the whole area.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.vadskracht.Kisten;

/** De voorraad van een huisje: de kisten in zijn gebied, dichtstbij het hart eerst. */
public final class Voorraad {

    private Voorraad() {}

    /** De kisten in het gebied van het huisje, dichtstbij het hart eerst. */
    public static List<BlockPos> kisten(ServerLevel level, Huisje h) {
        List<BlockPos> uit = new ArrayList<>();
        AABB g = h.gebied();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(g.minX, g.minY, g.minZ),
                BlockPos.containing(g.maxX - 1, g.maxY - 1, g.maxZ - 1))) {
            // A chest counts only when it is loaded, inside the real area, opened by Kisten and
            // not protected.
            if (level.isLoaded(p) && h.inGebied(p) && level.getBlockEntity(p) instanceof ChestBlockEntity
                    && Kisten.van(level, p, null) != null && !KlusGebied.beschermd(level, p))
                uit.add(p.immutable());
        }
        // Sorted by squared distance to the heart; ties keep scan order because List.sort is
        // stable.
        uit.sort(Comparator.comparingDouble(p -> p.distSqr(h.pos())));
        return uit;
    }

    /** Heeft het huisje een voorraad? */
    public static boolean heeftOpslag(ServerLevel level, Huisje h) {
        return !kisten(level, h).isEmpty();
    }

    /** Hoeveel passende items er in de voorraad zitten. */
    public static int tel(ServerLevel level, Huisje h, Predicate<ItemStack> past) {
        long n = 0;
        for (BlockPos p : kisten(level, h)) {
            ResourceHandler<ItemResource> k = Kisten.van(level, p, null);
            if (k != null) n += Kisten.tel(k, past);
        }
        // Summed as a long and capped at Integer.MAX_VALUE, so many full chests can't overflow the
        // int result.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Haalt tot {@code max} passende items (van één soort) uit de voorraad; leeg als er niets is. */
    public static ItemStack neem(ServerLevel level, Huisje h, Predicate<ItemStack> past, int max) {
        ItemStack uit = ItemStack.EMPTY;
        for (BlockPos p : kisten(level, h)) {
            ResourceHandler<ItemResource> k = Kisten.van(level, p, null);
            if (k == null) continue;
            // Stops once max items are gathered: with max 16 and 10 taken from the first chest,
            // the next chest is asked for 6.
            int nog = max - uit.getCount();
            if (nog <= 0) break;
            // After the first find only the same kind is taken, so the result stays one stack.
            ItemStack eerst = uit;
            ItemStack d = Kisten.neem(k, uit.isEmpty() ? past : s -> ItemStack.isSameItemSameComponents(s, eerst), nog);
            if (d.isEmpty()) continue;
            // The first find becomes the result stack; later finds only add to its count.
            if (uit.isEmpty()) uit = d;
            else uit.grow(d.getCount());
        }
        return uit;
    }

    /** Stopt de stapel in de voorraad; geeft terug wat niet paste. */
    public static ItemStack breng(ServerLevel level, Huisje h, ItemStack stapel) {
        ItemStack rest = stapel;
        for (BlockPos p : kisten(level, h)) {
            // Stops as soon as everything fits, leaving farther chests untouched.
            if (rest.isEmpty()) break;
            ResourceHandler<ItemResource> k = Kisten.van(level, p, null);
            if (k != null) rest = Kisten.stop(k, rest);
        }
        return rest;
    }

    /** Waar je de voorraad haalt en brengt: de kist het dichtst bij het hart, of anders het hart. */
    public static BlockPos brengPlek(ServerLevel level, Huisje h) {
        List<BlockPos> k = kisten(level, h);
        // With no chest, the heart itself is the spot.
        return k.isEmpty() ? h.pos() : k.get(0);
    }
}
