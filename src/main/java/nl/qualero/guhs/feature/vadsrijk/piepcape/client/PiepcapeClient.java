package nl.qualero.guhs.feature.vadsrijk.piepcape.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.vadsrijk.piepcape.PiepBoos;
import nl.qualero.guhs.feature.vadsrijk.piepcape.PiepcapePayloads;

/**
 * Het boos aan de kant van de speler: de wenkbrauwen op het hoofd van
 * een boos piepdier, en een klik naar de server als de speler op dat
 * dier tikt.
 */
public final class PiepcapeClient {

    /**
     * Drawn as an extra pass that applies only to the model part with id "head".
     */
    static final Identifier WENKBRAUWEN = Guhs.id("textures/entity/guh_boos_wenkbrauwen.png");

    /** Welk dier boos is op welke speler, en tot wanneer (gametijd). */
    private static final Map<Integer, long[]> BOOS = new ConcurrentHashMap<>();

    private PiepcapeClient() { }

    public static void init(IEventBus modBus) {
        // Must run before the first Boos arrives; anything received earlier goes to the empty
        // default consumer.
        PiepcapePayloads.ontvanger = PiepcapeClient::ontvang;
        // of dit dier boos is op deze speler
        PiepBoos.KLIENT = (boos, bekijker) -> {
            // Entry layout is [0] the player's entity id and [1] the end game time.
            long[] b = actief(boos.getId());
            return b != null && b[0] == bekijker.getId();
        };
        // de wenkbrauwen op het hoofd van een boos dier
        GuhRenderer.hook((dier, stand, vlak) -> {
            // The isEmpty check is a cheap early exit on every rendered creature while nothing is
            // angry.
            if (BOOS.isEmpty() || actief(dier.getId()) == null) {
                return;
            }
            vlak.pass(WENKBRAUWEN, -1, id -> "head".equals(id));
        });
        // de klik gaat naar de server
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                PiepcapeClient::klik);
        // Entity ids and game time belong to the world being left, so stored entries would be
        // meaningless in the next one.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> BOOS.clear());
    }

    private static void ontvang(PiepcapePayloads.Boos pakket) {
        Minecraft mc = Minecraft.getInstance();
        // Zero or negative ticks switch the anger off. Without a level there is no game time to
        // anchor an end time, so the entry is dropped too.
        if (pakket.ticks() <= 0 || mc.level == null) {
            BOOS.remove(pakket.dier());
            return;
        }
        // Example: game time 1000 with ticks 60 stores end 1060; because actief uses a strict
        // less-than, the entry still counts at 1060 and expires at 1061.
        BOOS.put(pakket.dier(), new long[] {
                pakket.speler(), mc.level.getGameTime() + pakket.ticks()
        });
    }

    /** Speler en eindtijd van het boos van dit dier, of null als het niet (meer) boos is. */
    static long[] actief(int dier) {
        long[] b = BOOS.get(dier);
        Minecraft mc = Minecraft.getInstance();
        if (b == null || mc.level == null) {
            return null;
        }
        // Expiry is lazy: an entry is only removed when it is read after its end time.
        if (b[1] < mc.level.getGameTime()) {
            BOOS.remove(dier); // verlopen: vergeet het zelf
            return null;
        }
        return b;
    }

    /**
     * Runs at the highest priority so the use action can be cancelled before other listeners see
     * it. Only the use key in the main hand counts.
     */
    private static void klik(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) {
            return; // alleen de hoofdhand
        }
        if (BOOS.isEmpty()) {
            return; // geen enkel dier boos
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (mc.hitResult instanceof EntityHitResult hit
                && PiepBoos.isPiepdierSoort(hit.getEntity())
                && PiepBoos.KLIENT.test(hit.getEntity(), mc.player)) {
            // Cancelling stops the normal item or entity use; the hand swing is kept as feedback.
            event.setCanceled(true);
            event.setSwingHand(true);
            ClientPacketDistributor.sendToServer(
                    new PiepcapePayloads.Klik(hit.getEntity().getId()));
        }
    }
}
