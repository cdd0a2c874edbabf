package nl.qualero.guhs.feature.guhpixel.among.client;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.guhpixel.Guhpixel;

/** Houdt de kaart dicht zolang een among us-ronde loopt. */
public final class KaartBlok {
    /**
     * Class-name prefix of JourneyMap's fullscreen screens, matched by name so this class needs no
     * compile-time dependency on JourneyMap.
     */
    private static final String FULLSCREEN = "journeymap.client.ui.fullscreen.";
    /** Minimap-instellingen die gezien zijn, met of ze aan stonden voordat ze hier uitgezet werden. */
    private static final Map<Object, Boolean> UIT = new IdentityHashMap<>();
    /**
     * Once any reflective call fails, props() returns null from then on, so tick() stops touching
     * the minimap.
     */
    private static boolean kapot;

    private KaartBlok() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(KaartBlok::scherm);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // Logging out restores the minimap even while a round is still running.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> terug());
    }

    static boolean actief() {
        var mc = Minecraft.getInstance();
        return AmongClient.inRonde()
                && mc.level != null
                && mc.level.dimension() == Guhpixel.DIM;
    }

    /**
     * Houdt journeymap's volledige kaartscherm van de speler af. De hud-minimap is
     * daarmee niet gemoeid — die wordt uitgezet in {@link #tick()}.
     */
    private static void scherm(ScreenEvent.Opening event) {
        if (event.getNewScreen() != null
                && event.getNewScreen().getClass().getName().startsWith(FULLSCREEN)
                && actief()) {
            event.setCanceled(true);
            var mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendOverlayMessage(
                        Component.translatable("gui.guhs.among.geen_kaart"));
            }
        }
    }

    /** Sluit een open fullscreen-kaart van journeymap, en zet de minimap uit. */
    private static void tick() {
        // Restores the minimap on the first tick after the round ends or the player leaves the
        // dimension.
        if (!actief()) {
            terug();
            return;
        }
        var mc = Minecraft.getInstance();
        // Also closes a map screen that was already open before the round started.
        if (mc.screen != null && mc.screen.getClass().getName().startsWith(FULLSCREEN)) {
            mc.setScreen(null);
        }

        var props = props();
        if (props == null) {
            return;
        }
        try {
            var veld = props.getClass().getField("enabled").get(props);
            var aan = veld.getClass().getMethod("get").invoke(veld);
            if (Boolean.TRUE.equals(aan)) {
                // putIfAbsent keeps the first-seen state; later ticks read the already disabled
                // value and would otherwise record FALSE.
                UIT.putIfAbsent(props, Boolean.TRUE);
                veld.getClass().getMethod("set", Boolean.class).invoke(veld, false);
            } else {
                UIT.putIfAbsent(props, Boolean.FALSE);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            kapot = true;
        }
    }

    /**
     * Zet de kaart terug die we hebben uitgezet — maar alleen degene die we zelf
     * hebben uitgezet. De speler kan er al een uit gehad hebben.
     */
    private static void terug() {
        if (UIT.isEmpty()) {
            return;
        }
        for (var e : UIT.entrySet()) {
            // FALSE entries were already off before the round and stay off.
            if (!e.getValue()) {
                continue;
            }
            var props = e.getKey();
            try {
                var veld = props.getClass().getField("enabled").get(props);
                veld.getClass().getMethod("set", Boolean.class).invoke(veld, true);
                // save is called only when restoring, never when switching off.
                props.getClass().getMethod("save").invoke(props);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                kapot = true;
            }
        }
        // Entries that failed to restore are dropped too and are not retried.
        UIT.clear();
    }

    /**
     * De minimap-props. Ze bestaan pas nadat journeymap zelf is begonnen — wie het te
     * vroeg vraagt krijgt null, niet een crash.
     */
    @Nullable
    private static Object props() {
        if (kapot) {
            return null;
        }
        try {
            Class<?> ui = Class.forName("journeymap.client.ui.UIManager");
            Object manager = ui.getField("INSTANCE").get(null);
            Object minimap = manager == null ? null : ui.getMethod("getMiniMap").invoke(manager);
            return minimap == null ? null : minimap.getClass().getMethod("getCurrentMinimapProperties").invoke(minimap);
        } catch (ClassNotFoundException e) {
            kapot = true;
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            kapot = true;
            return null;
        }
    }
}
