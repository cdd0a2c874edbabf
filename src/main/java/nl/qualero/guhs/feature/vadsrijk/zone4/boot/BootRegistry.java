/*
 * Wires the boat feature into the game. It attaches the entity and item registers to the mod bus
 * and links the NPC roles, the flow predicate and the wardrobe exemption. On the NeoForge bus it
 * adds listeners for commands, a once-a-second player tick, login and logout, and for keeping
 * boats and boat items from other sources out of Vadsrijk. register expects the mod event bus, and
 * payloads is a separate entry point for packet registration. vreemdeBoot and vreemdBootItem are
 * the two tests that the blocking listeners share.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4Stroming;

/** Bedrading: entiteit/item, NPC-rollen, stroming, commando's, events en pakketten. */
public final class BootRegistry {
    private BootRegistry() {}

    public static void register(IEventBus modBus) {
        BootSpul.ENTITIES.register(modBus);
        BootSpul.ITEMS.register(modBus);

        // Boten horen bij de Z4-stroming.
        Z4Stroming.EIGEN = e -> e instanceof BootEntity;

        // NPC-rollen: bootje geven en het boot-scherm openen.
        NpcRollen.koppel("z4_zeilboot_geef", Boot::geef);
        // Unlike the giving role, this role needs an adapter lambda because Boot.scherm takes a
        // second argument. That argument is passed here as an empty string.
        NpcRollen.koppel("z4_zeilboot", p -> Boot.scherm(p, ""));
        // Het bootje heeft geen garderobe.
        Uiterlijk.zonderGarderobe(RijdierSoort.ZEILBOOTJE);

        // /v boot …
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> BootCommando.register(e));

        // Elke seconde per speler.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // A player's tickCount goes up by one each tick, and the game runs at 20 ticks per
            // second. The modulo therefore lets Boot.spelerTik run at counts 20, 40, 60 and so on,
            // once per second. Only server-side players get past the instanceof check.
            if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 20 == 0) {
                Boot.spelerTik(p);
            }
        });
        // LOWEST priority makes this handler run after every login listener registered at a higher
        // priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Boot.ingelogd(p);
        });
        // Removes the leaving player's entry from Boot.PROEF by UUID, so the entry does not carry
        // over past the session.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                Boot.PROEF.remove(e.getEntity().getUUID()));

        // Vreemde boten verschijnen niet in Vadsrijk.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Joins on the client side and joins in levels outside Vadsrijk are left alone. Only
            // server-side joins inside Vadsrijk are filtered.
            if (e.getLevel().isClientSide() || !Vadsrijk.in(e.getLevel())) return;
            // Cancelling the join keeps the entity from being added to the level at all.
            if (vreemdeBoot(e.getEntity())) e.setCanceled(true);
        });
        // A boat item can be used on an entity, on a block or on its own, so all three events are
        // blocked; FAIL stops the item's own use.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> {
            if (!Vadsrijk.in(e.getEntity())) return;
            if (vreemdBootItem(e.getItemStack())) {
                weiger(e.getEntity());
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (!Vadsrijk.in(e.getEntity())) return;
            // This is the same check as for clicks on an entity, applied here to clicks on a
            // block.
            if (vreemdBootItem(e.getItemStack())) {
                weiger(e.getEntity());
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) -> {
            if (!Vadsrijk.in(e.getEntity())) return;
            // This is the same check again, applied here to using the item in the air.
            if (vreemdBootItem(e.getItemStack())) {
                weiger(e.getEntity());
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
            }
        });
    }

    public static void payloads(PayloadRegistrar r) {
        BootPayloads.register(r);
    }

    /**
     * Only a ServerPlayer gets the overlay text. When the interact events fire on the client, they
     * are cancelled without a message.
     */
    private static void weiger(Player p) {
        if (p instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("vadsrijk.z4boot.geen_vreemde_boot")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Een boot die niet uit Vadsrijk komt. */
    public static boolean vreemdeBoot(Entity e) {
        // Players and the feature's own mounts never count as foreign, and this is checked before
        // the class-name test.
        if (e instanceof Player || e instanceof RijdierEntity) return false;
        // Alles uit het eigen Vadsrijk-pakket mag.
        String pakket = e.getClass().getName();
        // Any entity whose class lives under the Vadsrijk package passes, even if it extends
        // AbstractBoat.
        if (pakket.startsWith("nl.qualero.guhs.feature.vadsrijk.")) return false;
        if (e instanceof AbstractBoat) return true;
        // Ook zonder code-koppeling: herkennen op naam.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // For boats that do not extend AbstractBoat, this falls back to the registry path. For
        // example, oak_boat ends in boat and counts, while aircraft fails every test because it
        // ends in raft but not in _raft.
        return id != null && bootNaam(id.getPath());
    }

    /** Een boot-item van buiten Vadsrijk. */
    public static boolean vreemdBootItem(ItemStack s) {
        // An empty stack never counts as a boat item.
        if (s.isEmpty()) return false;
        // This test comes before the vr_ exemption, so any BoatItem is refused even when its path
        // starts with vr_.
        if (s.getItem() instanceof BoatItem) return true;
        Identifier id = BuiltInRegistries.ITEM.getKey(s.getItem());
        // The exemption looks only at the path, not at the namespace. So vr_item_zeilbootje
        // passes, and so would a vr_ item from another namespace.
        if (id != null && id.getPath().startsWith("vr_")) return false; // eigen — mag
        return id != null && bootNaam(id.getPath());
    }

    /**
     * The match works on substrings, so it is broad. sailboat, log_raft and boat_anchor all count,
     * and raft on its own counts, but aircraft does not.
     */
    private static boolean bootNaam(String pad) {
        return pad.endsWith("boat") || pad.endsWith("_raft")
                || pad.equals("raft") || pad.contains("boat_") || pad.contains("_boat");
    }
}
