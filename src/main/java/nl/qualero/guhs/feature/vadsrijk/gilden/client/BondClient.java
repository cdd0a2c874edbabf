/*
 * Client-side bond hooks. init installs a callback that, when bond tags arrive, queues a refresh
 * of every loaded player's display name on the client thread. It also adds a listener that puts a
 * bond button beside the inventory screen.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.gilden.BondTags;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

public final class BondClient {
	private BondClient() {}

	public static void init(IEventBus modBus) {
		// Refresh the display names of all players whenever bond tags arrive.
		BondTags.ontvangen = () -> Minecraft.getInstance().execute(() -> {
			Minecraft mc = Minecraft.getInstance();
			// The level is null outside a world, for example on the title screen, so there is
			// nothing to refresh then.
			if (mc.level != null) {
				for (Player p : mc.level.players()) {
					p.refreshDisplayName();
				}
			}
		});
		// The bond button left of the inventory, in the Vadsrijk outside creative mode.
		NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
			Minecraft mc = Minecraft.getInstance();
			Screen scherm = e.getScreen();
			if (scherm instanceof InventoryScreen s && mc.player != null
					&& Vadsrijk.in(mc.player) && !mc.player.isCreative()) {
				// At guiLeft - 24, the 20-wide button ends 4 pixels left of the inventory panel; y
				// = guiTop + 70.
				int x = s.getGuiLeft() - 24;
				int y = s.getGuiTop() + 4 + 66;
				e.addListener(Button.builder(Component.literal("⚑"), b -> {
						if (mc.getConnection() != null) {
							// Sends the text as a command, as if the player typed /bond.
							mc.getConnection().sendCommand("bond");
						}
						// The inventory closes even when there is no connection to send on.
						mc.setScreen(null);
					}).bounds(x, y, 20, 20)
					.tooltip(Tooltip.create(Component.translatable("vadsrijk.gilden.knop.inventaris")))
					.build());
			}
		});
	}
}
