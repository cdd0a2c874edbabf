package nl.qualero.guhs.feature.vadsrijk.scheiding;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.world.TikWacht;

/** De grens tussen thuis en het Rijk: registreert de handlers die lijf, reizen, commando's,
 *  weggooien en menu's aan de juiste kant houden. */
public final class Scheiding {
    /** Spelers die nooit vrijgesteld worden, ook niet met beheerrechten. */
    public static final Set<UUID> NOOIT_VRIJ = ConcurrentHashMap.newKeySet();

    private Scheiding() {}

    public static void register(IEventBus modBus) {
        // Bij elke kantwissel het lijf meteen laten volgen.
        Haken.BINNEN.add((p, binnen) -> Lichaam.verzoen(p));
        // Eens per seconde alle spelers nalopen, voor het geval een wissel gemist werd.
        TikWacht.post("Scheiding:46", t -> {
            // Runs once every 20 ticks, offset by 10: ticks 10, 30, 50 and so on. verzoen returns
            // early when the body already matches, so settled players cost only a lookup.
            if (t.getServer().getTickCount() % 20 == 10)
                for (ServerPlayer p : t.getServer().getPlayerList().getPlayers())
                    Lichaam.verzoen(p);
        });
        // After a respawn the body is checked again against the player's side.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Lichaam.verzoen(p);
        });

        // HIGHEST priority so travel is handled before listeners at normal priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Grens::reis);

        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Vangnet::gooi);
        NeoForge.EVENT_BUS.addListener(Grens::spawnpunt);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Grens::commando);
        NeoForge.EVENT_BUS.addListener(GrensCheck::commando);

        NeoForge.EVENT_BUS.addListener((PlayerContainerEvent.Open e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Menus.open(p, e.getContainer());
        });
    }

    /** Binnen: in het Rijk, of aan de Rijkskant gemarkeerd. */
    public static boolean binnen(ServerPlayer p) {
        // True when either holds. A player standing in the Rijk while marked for the home side
        // still counts as inside here.
        return Vadsrijk.in(p) || Spelers.data(p).binnen;
    }

    /** Beheerders zijn vrijgesteld, tenzij ze op NOOIT_VRIJ staan. */
    public static boolean vrijgesteld(ServerPlayer p) {
        // Membership in NOOIT_VRIJ wins over any permission level.
        return !NOOIT_VRIJ.contains(p.getUUID())
                && p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Geeft een stapel aan de thuiskant. Staat de speler in het Rijk maar aan de thuiskant, dan
     *  gaat het in de inventaris en wordt wat niet past bewaard; anders wordt het thuis neergelegd. */
    public static void geefThuis(ServerPlayer p, ItemStack s) {
        // An empty stack does nothing on either path.
        if (s.isEmpty()) return;
        // The player stands in the Rijk but is marked for the home side. What the inventory cannot
        // take is stored, and the stack is zeroed so the caller sees it fully used up.
        if (Vadsrijk.in(p) && !Spelers.data(p).binnen) {
            p.getInventory().add(s);
            if (!s.isEmpty()) {
                Inventaris.bewaar(p, s);
                s.setCount(0);
            }
        } else {
            Inventaris.legThuis(p, s);
        }
    }
}
