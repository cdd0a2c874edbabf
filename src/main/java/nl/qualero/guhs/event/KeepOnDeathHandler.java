/*
 * Lets players keep tagged items through death. The drops listener copies every KEEP_ON_DEATH
 * stack, takes the originals out of the death drops and parks the copies in BEWAARD under the
 * player's UUID. The clone listener then hands them back to the respawned player. register must be
 * called once to hook up both listeners. BEWAARD lives only in memory, so parked items are lost if
 * the server stops before the player respawns.
 */
package nl.qualero.guhs.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.Guhs;

/** Spullen met de tag {@link #KEEP_ON_DEATH} houdt een speler als hij doodgaat. */
public final class KeepOnDeathHandler {

    /** Wat een speler bij het doodgaan houdt. */
    public static final TagKey<Item> KEEP_ON_DEATH = TagKey.create(Registries.ITEM, Guhs.id("keep_on_death"));

    /** Per speler wat hij bij zijn dood hield, tot hij terugkomt. */
    private static final Map<UUID, List<ItemStack>> BEWAARD = new HashMap<>();

    private KeepOnDeathHandler() {}

    /** Hangt de handler aan de game-bus. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(KeepOnDeathHandler::onDrops);
        NeoForge.EVENT_BUS.addListener(KeepOnDeathHandler::onClone);
    }

    /** Bij het doodgaan: wat bewaard blijft valt niet. */
    public static void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        List<ItemStack> mee = new ArrayList<>();
        for (ItemEntity item : e.getDrops()) {
            // Copies are stored so the parked list does not depend on the item entities that are
            // removed next.
            if (item.getItem().is(KEEP_ON_DEATH)) mee.add(item.getItem().copy());
        }
        if (mee.isEmpty()) return;
        // The drops are changed only after collecting, and only when something is kept; every
        // matching stack is removed, however many there are.
        e.getDrops().removeIf(item -> item.getItem().is(KEEP_ON_DEATH));
        // New items are appended rather than replacing the list, so a second death before
        // respawning adds to what is already parked.
        BEWAARD.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).addAll(mee);
    }

    /** Bij het terugkomen: de bewaarde spullen terug in de inventaris. */
    public static void onClone(PlayerEvent.Clone e) {
        // Only a clone after death gives items back; any other clone leaves the parked list in
        // place.
        if (!e.isWasDeath()) return;
        // remove takes the list out of the map, so each kept stack is handed back only once.
        List<ItemStack> mee = BEWAARD.remove(e.getEntity().getUUID());
        if (mee == null) return;
        for (ItemStack s : mee) {
            // A stack that does not fit is dropped at the player's feet rather than lost.
            if (!e.getEntity().getInventory().add(s)) e.getEntity().drop(s, false);
        }
    }
}
