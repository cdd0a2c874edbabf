/*
 * Collects the static helpers that quest code uses on a player. They cover the quest tag kept per
 * UUID in GuhWorldData, chat lines prefixed with an NPC's name, overlay hints, and counting,
 * taking and giving items.
 */
package nl.qualero.guhs.quest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.world.GuhWorldData;

/**
 * Wat verhalen en klusjes met een speler doen: zijn voortgang bewaren, een NPC iets laten zeggen,
 * een hint geven en spullen tellen, geven en nemen.
 */
public final class GuhQuests {

    private GuhQuests() {}

    /** De bewaarde voortgang van deze speler (blijft over dood en uitloggen heen). */
    public static CompoundTag saved(Player p) {
        // Returns the tag object held by GuhWorldData for this UUID, so writes to it land in that
        // data.
        return GuhWorldData.get(p.level().getServer()).player(p.getUUID()).quests;
    }

    /** De {@code npc} zegt iets tegen de speler: "Naam: tekst". */
    public static void say(ServerPlayer p, Entity npc, String key, Object... args) {
        p.sendSystemMessage(Component.empty().append(npc.getDisplayName()).append(": ")
                .append(Component.translatable(key, args)));
    }

    /** Een korte hint boven de hotbar. */
    public static void hint(ServerPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args));
    }

    /** Hoeveel de speler van dit item bij zich heeft. */
    public static int count(Player p, Item item) {
        return p.getInventory().countItem(item);
    }

    /** Neemt {@code n} van dit item af, als de speler er genoeg heeft; anders niets. */
    public static boolean take(Player p, Item item, int n) {
        // Checking first means no partial take: either all n items go or nothing changes.
        if (count(p, item) < n) return false;
        int over = n;
        // Slots are walked in index order and the loop stops once n is reached; e.g. n 10 with
        // stacks of 4 and 64 takes 4 and then 6.
        for (int i = 0; i < p.getInventory().getContainerSize() && over > 0; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(item)) {
                int weg = Math.min(over, s.getCount());
                s.shrink(weg);
                over -= weg;
            }
        }
        return true;
    }

    /** Geeft de speler één van dit item; past het niet, dan valt het voor zijn voeten. */
    public static void give(Player p, Item item) {
        ItemStack s = new ItemStack(item);
        if (!p.getInventory().add(s)) p.drop(s, false);
    }
}
