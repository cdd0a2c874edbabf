/*
 * Wires up the client side of mounts: two key mappings, a collection tab that sends
 * RijdierToets(1) when opened, a receiver that stores the latest RijdierHud packet, two tick
 * listeners and a GUI layer drawn above the hotbar. The receiver writes hud and hudTijd, teken
 * reads them to count the cooldown down between packets, and logging out clears hud. init must be
 * called with the mod bus before the key-mapping and GUI-layer registration events fire, or those
 * listeners miss them.
 */
package nl.qualero.guhs.feature.vadsrijk.economie.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.feature.vadsrijk.client.CollectieTabs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoPayloads;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;

/** De rijdier-toetsen, de rijdieren-tab en het rijdier-icoon naast de hotbar. */
public final class RijdierClient {
    /**
     * Default key X; inside Vadsrijk with no screen open, each press sends RijdierToets(0).
     */
    public static final KeyMapping RIJDEN = new KeyMapping("key.guhs.vr_rijdier",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, KernClient.CATEGORIE);
    /** Opent het rijdieren-scherm. */
    public static final KeyMapping SCHERM = new KeyMapping("key.guhs.vr_rijdieren",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, KernClient.CATEGORIE);
    /**
     * Tab id under which the mounts tab is registered with CollectieTabs.
     */
    public static final String TAB = "rijdieren";

    /**
     * The last HUD packet, assigned only inside Minecraft.execute, so it changes on the client
     * thread where teken reads it.
     */
    private static EcoPayloads.RijdierHud hud;
    /**
     * Wall-clock milliseconds at which hud was last set; teken measures cooldown progress from
     * here.
     */
    private static long hudTijd;

    private RijdierClient() {}

    public static void init(IEventBus modBus) {
        CollectieTabs.registreer(TAB, 10, () -> Component.translatable("vadsrijk.economie.rijdieren.titel"),
                () -> ClientPacketDistributor.sendToServer(new EcoPayloads.RijdierToets(1)));
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            e.register(RIJDEN);
            e.register(SCHERM);
        });
        EcoPayloads.hudOntvanger = h -> Minecraft.getInstance().execute(() -> {
            hud = h;
            hudTijd = System.currentTimeMillis();
        });
        // Inside Vadsrijk, drains queued clicks from other keys in GuhKeys.CATEGORY bound to the
        // same key as RIJDEN or SCHERM, so only these two respond; outside Vadsrijk it returns
        // early and those keys work normally.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || !Vadsrijk.in(mc.player)) {
                return;
            }
            // binnen Vadsrijk worden andere mod-toetsen op dezelfde knop leeggemaakt
            for (KeyMapping k : mc.options.keyMappings) {
                if (k != RIJDEN && k != SCHERM && k.getCategory() == GuhKeys.CATEGORY
                        && (k.same(RIJDEN) || k.same(SCHERM))) {
                    while (k.consumeClick()) {}
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // Clicks are consumed even when binnen is false, so presses made in a menu or outside
            // Vadsrijk are dropped instead of firing later.
            boolean binnen = mc.player != null && Vadsrijk.in(mc.player) && mc.screen == null;
            while (RIJDEN.consumeClick()) {
                if (binnen) ClientPacketDistributor.sendToServer(new EcoPayloads.RijdierToets(0));
            }
            while (SCHERM.consumeClick()) {
                if (binnen) ClientPacketDistributor.sendToServer(new EcoPayloads.RijdierToets(1));
            }
        });
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(VanillaGuiLayers.HOTBAR,
                Guhs.id("vr_rijdier_hud"), RijdierClient::teken));
        // Clearing hud on logout keeps a stale icon from showing after joining another server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> hud = null);
    }

    /** Tekent het rijdier-icoon rechts naast de hotbar, met een randkleur en woord per staat. */
    private static void teken(GuiGraphicsExtractor g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // Reads the field once so the whole frame uses one packet.
        EcoPayloads.RijdierHud h = hud;
        // State 0, a missing packet, hidden GUI or leaving Vadsrijk all hide the icon, as does an
        // unknown soort below.
        if (mc.player == null || !Vadsrijk.in(mc.player) || mc.options.hideGui || h == null || h.staat() == 0) {
            return;
        }
        RijdierSoort s = RijdierSoort.van(h.soort());
        if (s == null) {
            return;
        }
        Font f = mc.font;
        int x = g.guiWidth() / 2 + 98 + 92 + 22;
        int y = g.guiHeight() - 22;
        // cd in ticks, afgeteld sinds het laatste HUD-pakket
        int cd = h.cd() - (int) ((System.currentTimeMillis() - hudTijd) / 50L);
        boolean rijdt = h.staat() == 2;
        boolean schrik = h.staat() == 4 && cd > 0;
        boolean wacht = (h.staat() == 3 || h.staat() == 4) && cd > 0;
        boolean arena = h.staat() == 5;
        // Border priority is riding, then startled, then arena, then waiting, and the last color
        // is used for any other state.
        int rand = rijdt ? 0xFF5BD18A : schrik ? 0xFFE0405A : arena ? 0xFF6A6070 : wacht ? 0xFF6A3A5A : 0xFFFF7FC0;
        g.fill(x - 1, y - 1, x + 21, y + 21, rand);
        g.fill(x, y, x + 20, y + 20, 0xE0281A24);
        ItemStack icoon = EcoSpul.icoon(s, RijdierSoort.PluimKleur.van(h.kleur()));
        g.item(icoon, x + 2, y + 2);
        if (wacht) {
            // cooldown-balk met de resterende seconden
            int hoog = (int) Math.ceil(20.0F * cd / Math.max(1, h.cdMax()));
            g.fill(x, y + 20 - Math.min(20, hoog), x + 20, y + 20, 0xB0000000);
            // Rounds ticks up to whole seconds, so 70 ticks show 4 and a single tick still shows
            // 1.
            String sec = String.valueOf((cd + 19) / 20);
            g.text(f, sec, x + 10 - f.width(sec) / 2, y + 6, 0xFFFFFFFF, true);
        }
        if (schrik) {
            g.text(f, "!", x + 16, y - 4, 0xFFFF5070, true);
        }
        if (arena) {
            // arena: verduisterd met een kruis erover
            g.fill(x, y, x + 20, y + 20, 0x90000000);
            // Two diagonals of 1 px squares from offset 3 to 16 draw the cross.
            for (int i = 3; i < 17; i++) {
                g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFFE0405A);
                g.fill(x + 19 - i, y + i, x + 20 - i, y + i + 1, 0xFFE0405A);
            }
        }
        // de toetsnaam klein op het icoon, ingekort tot drie tekens
        String toets = RIJDEN.getTranslatedKeyMessage().getString();
        // Long key names are cut to their first three characters to fit the 20 px icon.
        if (toets.length() > 3) toets = toets.substring(0, 3);
        g.pose().pushMatrix();
        g.pose().translate(x + 1, y + 1);
        g.pose().scale(0.6F, 0.6F);
        g.text(f, toets, 0, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        // het woord voor de staat boven het icoon
        String woord = rijdt ? "vadsrijk.economie.rijdier.hud.rijdt"
                : schrik ? "vadsrijk.economie.rijdier.hud.schrik"
                : arena ? "vadsrijk.economie.rijdier.hud.arena"
                : null;
        if (woord != null) {
            String t = Component.translatable(woord).getString();
            g.pose().pushMatrix();
            g.pose().translate(x + 10, y - 7);
            g.pose().scale(0.6F, 0.6F);
            // Drawn at -width / 2 after translating to the icon centre, so the scaled label is
            // centred above the icon in the border color.
            g.text(f, t, -f.width(t) / 2, 0, rand, true);
            g.pose().popMatrix();
        }
    }

}
