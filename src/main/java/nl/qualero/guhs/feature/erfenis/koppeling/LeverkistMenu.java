/*
 * Builds a six-row chest menu whose first 54 slots are swapped for GrootVak slots. These accept
 * stacks up to GROTE_STAPEL but hand out at most an item's normal stack size per removal. On the
 * server the container is the chest's block entity. On the client, client() supplies an empty
 * SimpleContainer with the same raised limit, so both sides agree on the slot sizes. The player
 * inventory slots that ChestMenu adds after the chest slots are left unchanged.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Kistmenu waarin de vakken van de kist vervangen zijn door vakken die
 * stapels tot {@link Leverkist#GROTE_STAPEL} toelaten.
 */
public class LeverkistMenu extends ChestMenu {

    public LeverkistMenu(int id, Inventory inventory, Container kist) {
        // 6 rijen.
        super(KoppelingFeature.LEVERKIST_MENU.get(), id, inventory, kist, 6);
        // ChestMenu adds the container slots first, so indexes 0 to 53 are exactly the chest
        // slots. Each one keeps its container slot and screen position.
        for (int i = 0; i < Leverkist.SLOTS; i++) {
            Slot oud = slots.get(i);
            Slot groot = new GrootVak(kist, oud.getContainerSlot(), oud.x, oud.y);
            groot.index = i;        // Niet via addSlot, dus de index zelf zetten.
            slots.set(i, groot);
        }
    }

    /** Menu aan de clientkant, met een lege container die grote stapels toelaat. */
    public static LeverkistMenu client(int id, Inventory inventory) {
        // The override raises the container limit to match the server, so the client does not
        // treat large stacks as overfull.
        return new LeverkistMenu(id, inventory, new SimpleContainer(Leverkist.SLOTS) {
            @Override
            public int getMaxStackSize() { return Leverkist.GROTE_STAPEL; }
        });
    }

    static class GrootVak extends Slot {
        GrootVak(Container c, int slot, int x, int y) { super(c, slot, x, y); }

        @Override public int getMaxStackSize(ItemStack stack) { return Leverkist.GROTE_STAPEL; }

        /**
         * Eruit gaat per keer hooguit de gewone stapelgrootte van het voorwerp.
         */
        @Override
        public Optional<ItemStack> tryRemove(int amount, int maxAmount, Player player) {
            // An empty slot keeps the requested amount. Otherwise both limits are capped at the
            // item's normal size. For example, taking all of a 500-stone slot removes 64 and
            // leaves 436.
            int normaal = getItem().isEmpty() ? amount : getItem().getMaxStackSize();
            return super.tryRemove(Math.min(amount, normaal), Math.min(maxAmount, normaal), player);
        }
    }
}
