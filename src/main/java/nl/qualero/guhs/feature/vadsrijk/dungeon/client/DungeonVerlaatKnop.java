package nl.qualero.guhs.feature.vadsrijk.dungeon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonNet;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * De verlaat-knop naast je inventaris tijdens een dungeon-speelsessie. Bij het
 * openen van het inventarisvenster: zit je in Vadsrijk en in een dungeon (zie
 * {@link DungeonNet#LID})? Dan staat er een knop naast — druk erop en je krijgt
 * de vraag of je weg wilt ({@link ConfirmScreen}), met het inventarisvenster
 * als bestemming als je nee zegt. Ja stuurt de verlaat-druk naar de server.
 */
public final class DungeonVerlaatKnop {

    private DungeonVerlaatKnop() {
    }

    public static void installeer() {
        // This runs after every screen init, including re-inits, so the button is added again each
        // time.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // The button keeps this id. A later membership packet only takes effect the next time
            // the screen is built.
            String dungeon = DungeonNet.LID;
            Screen s = e.getScreen();
            // The button needs an inventory screen, a player, Vadsrijk and a non-empty LID.
            if (!(s instanceof InventoryScreen inv) || mc.player == null
                    || !Vadsrijk.in(mc.player) || dungeon.isEmpty()) return;
            // The button sits 4 px to the right of the inventory panel and is 96 by 20 px.
            int x = inv.getGuiLeft() + inv.getXSize() + 4;
            int y = inv.getGuiTop() + 4;
            e.addListener(Button.builder(
                            Component.translatable("vadsrijk.dungeon.inv.knop"),
                            b -> vraag(mc, inv, dungeon))
                    .bounds(x, y, 96, 20)
                    .tooltip(Tooltip.create(Component.translatable("vadsrijk.dungeon.inv.tip")))
                    .build());
        });
    }

    static void vraag(Minecraft mc, InventoryScreen terug, String dungeon) {
        // The confirmation replaces the inventory. Choosing no shows the same InventoryScreen
        // again, which builds the button once more.
        mc.setScreen(new ConfirmScreen(ja -> {
            if (ja) {
                // ja: verlaat-druk naar de server, en het scherm dicht.
                ClientPacketDistributor.sendToServer(
                        new DungeonNet.Actie("verlaat", dungeon));
                // The press is sent first, then the screen is closed without waiting for the
                // server.
                mc.setScreen(null);
            } else {
                // nee: terug naar het inventarisvenster.
                mc.setScreen(terug);
            }
        }, Component.translatable("vadsrijk.dungeon.inv.vraag"),
                Component.translatable("vadsrijk.dungeon.inv.uitleg"),
                Component.translatable("vadsrijk.dungeon.inv.ja"),
                Component.translatable("vadsrijk.dungeon.inv.nee")));
    }
}
