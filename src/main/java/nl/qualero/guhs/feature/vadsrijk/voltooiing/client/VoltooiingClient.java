/*
 * Wires the client side of completion: a key mapping, receiver callbacks assigned into
 * VoltooiingPayloads, tick listeners and a full-screen overlay layer. Every receiver moves onto
 * the client thread with execute() before it touches screens or state. The book and travel
 * receivers refresh an already open screen of the matching type through update() instead of
 * replacing it. The travel-done receiver arms the static fade counter, which a tick listener
 * counts down and the overlay layer draws as a fading pink wash.
 */
package nl.qualero.guhs.feature.vadsrijk.voltooiing.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

import nl.qualero.guhs.feature.knus.client.KnusToast;
import nl.qualero.guhs.feature.vadsrijk.client.CollectieTabs;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingPayloads;

/**
 * Client-kant van de voltooiing: de boek-toets, de voltooiings-toasts, de
 * kampvuur-reis en de roze overgang na een reis.
 */
public final class VoltooiingClient {
    private VoltooiingClient() {
    }

    public static final String TAB = "voltooiing";

    /** B: open het boek (alleen in het Vadsrijk, zonder open scherm). */
    public static final KeyMapping BOEK = new KeyMapping("key.guhs.vr_boek", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B, KernClient.CATEGORIE);

    /**
     * Takes the mod event bus. The key mapping and the GUI layer are registered through its
     * registration events, while the tick listeners go onto the game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(BOEK));
        VoltooiingPayloads.boekOntvanger = b -> Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof BoekScherm s) {
                s.update(b.data(), List.of());
            } else {
                mc.setScreen(new BoekScherm(b.data()));
            }
        });
        // A procent of -1 marks a newly unlocked travel zone and shows a campfire icon; any other
        // value is a completion percentage, shown in the title with a book icon.
        VoltooiingPayloads.toastOntvanger = t -> Minecraft.getInstance().execute(() ->
                Minecraft.getInstance().getToastManager().addToast(
                t.procent() == -1
                        ? new KnusToast(
                        Component.translatable("vadsrijk.voltooiing.reis.vrij.toast.titel"),
                        Component.translatable("vadsrijk.voltooiing.reis.vrij.toast.tekst",
                                Component.translatable(t.zoneKey())),
                        new ItemStack(Items.CAMPFIRE))
                        : new KnusToast(
                        Component.translatable("vadsrijk.voltooiing.toast.titel", t.procent()),
                        Component.translatable("vadsrijk.voltooiing.toast.tekst",
                                Component.translatable(t.zoneKey())),
                        new ItemStack(Items.WRITABLE_BOOK))));
        // — de kampvuur-reis: lijst-scherm, reis klaar en roze overgang. —
        VoltooiingPayloads.reisOntvanger = r -> Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof ReisScherm s) {
                s.update(r.data(), List.of());
            } else {
                mc.setScreen(new ReisScherm(r.data()));
            }
        });
        VoltooiingPayloads.reisKlaarOntvanger = r -> Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            // The travel list is closed only if it is still the open screen, so a different screen
            // opened in the meantime is left alone.
            if (mc.screen instanceof ReisScherm) {
                mc.setScreen(null);
            }
            // At least 1, so the overlay never divides by zero when it divides by fadeMax.
            fadeMax = Math.max(1, r.ticks());
            fade = fadeMax;
        });
        // De roze overgang loopt elke tick een stap af.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> {
                    if (fade > 0) {
                        fade--;
                    }
                });
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(
                nl.qualero.guhs.Guhs.id("vr_kampvuur_reis_fade"), (g, dt) -> {
                    if (fade <= 0) {
                        return;
                    }
                    // Fraction of the fade that is left, interpolated by the partial tick and
                    // clamped to 0..1; squaring it makes the fade drop quickly at first. With
                    // fadeMax 20, fade 10 and partial 0.5, k is 0.475 and the alpha is 53 of a
                    // maximum of 235.
                    float k = Mth.clamp((fade - dt.getGameTimeDeltaPartialTick(false)) / (float) fadeMax, 0f, 1f);
                    int a = (int) (k * k * 235);
                    // The alpha goes into the top byte, over a fixed pink RGB.
                    g.fill(0, 0, g.guiWidth(), g.guiHeight(), a << 24 | 0x00FFD6EC);
                }));
        // In het Vadsrijk: klikken van eigen toetsen die op dezelfde toets als
        // BOEK liggen worden weggegooid.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> {
                    Minecraft mc = Minecraft.getInstance();
                    // Inside the Vadsrijk, drains the clicks of the mod's other keys that are
                    // bound to the same key as BOEK, so only the book reacts to that key.
                    if (mc.player != null && nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(mc.player)) {
                        for (KeyMapping k : mc.options.keyMappings) {
                            if (k != BOEK && k.getCategory() == nl.qualero.guhs.client.GuhKeys.CATEGORY
                                    && k.same(BOEK)) {
                                while (k.consumeClick()) {
                                }
                            }
                        }
                        return;
                    }
                });

        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> {
                    Minecraft mc = Minecraft.getInstance();
                    boolean binnen = mc.player != null
                            && nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(mc.player)
                            && mc.screen == null;
                    // Clicks are drained on every tick even when they cannot open the book, so
                    // presses made outside the Vadsrijk or with a screen open do not build up and
                    // fire later.
                    while (BOEK.consumeClick()) {
                        if (binnen) {
                            open();
                        }
                    }
                });
        // The book tab calls the same open() as the key.
        CollectieTabs.registreer(TAB, 30, () -> Component.translatable("vadsrijk.voltooiing.tab.boek"),
                VoltooiingClient::open);
    }

    /**
     * Ticks left in the pink overlay; 0 means the overlay is hidden.
     */
    private static int fade;

    /**
     * Starts at 1 so the divisor is non-zero even before the first fade.
     */
    private static int fadeMax = 1;

    /**
     * Only sends an Open request with an empty string to the server; the screen itself is opened
     * by boekOntvanger when book data arrives.
     */
    public static void open() {
        net.neoforged.neoforge.client.network.ClientPacketDistributor
                .sendToServer(new nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingPayloads.Open(""));
    }
}
