/*
 * Thin static front for the collection tab row: each method forwards to the matching VadsrijkMenu
 * call. A null active tab is passed on as an empty string, so VadsrijkMenu never receives null.
 */
package nl.qualero.guhs.feature.vadsrijk.client;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;

/**
 * De collectie-tabrij; geeft alles door aan de tabrij van {@link VadsrijkMenu}.
 */
public final class CollectieTabs {

    private CollectieTabs() {}

    public static final int HOOGTE = 20;

    /** Registreert een tab in de tabrij van VadsrijkMenu. */
    public static void registreer(String id, int order, Supplier<Component> label, Runnable open) {
        VadsrijkMenu.alsNieuw(id, order, label, open);
    }

    /**
     * The row counts as visible only when VadsrijkMenu has at least one main tab.
     */
    public static boolean zichtbaar() {
        return !VadsrijkMenu.hoofdtabs().isEmpty();
    }

    public static void teken(GuiGraphicsExtractor g, Font font, int left, int top, int w,
                             @Nullable String actief, int mouseX, int mouseY) {
        VadsrijkMenu.tekenTabs(g, font, left, top, w, actief == null ? "" : actief, mouseX, mouseY);
    }

    /**
     * The client font comes from the Minecraft singleton because callers don't supply one; the
     * result is whatever VadsrijkMenu.klik returns.
     */
    public static boolean klik(double mouseX, double mouseY, int left, int top, int w,
                               @Nullable String actief) {
        return VadsrijkMenu.klik(Minecraft.getInstance().font, mouseX, mouseY, left, top, w,
                0, actief == null ? "" : actief);
    }
}
