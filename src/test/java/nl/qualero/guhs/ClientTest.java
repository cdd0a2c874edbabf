package nl.qualero.guhs;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.StandInClient;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.einde2.vetbootje.E2VetbootjeFeature;
import nl.qualero.guhs.feature.mijnhuisje.MijnhuisjeFeature;
import nl.qualero.guhs.feature.vadsrijk.hud.client.HudBewerker;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagMenu;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagRegistry;
import nl.qualero.guhs.feature.vadsrijk.toetsen.client.ToetsenScherm;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModMenus;

/** Loads the mod as a client: its client side registers renderers, screens and keys, its own and the features'. */
class ClientTest {
	private static StandInClient client;
	private static StandInServer server;
	private static Inventory inventory;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.startClient();
		client = server.client();
		inventory = server.player().getInventory();
	}

	@Test
	void theClientSideRegistersItsRenderersScreensAndKeys() {
		assertInstanceOf(GuhRenderer.class, client.entityRenderers().get(ModEntities.GUH.get()));
		assertTrue(client.menuScreens().getScreens().containsKey(ModMenus.BANK_GUH.get()));
		assertTrue(client.keyMappings().getMappings().stream().anyMatch(k -> k.getCategory() == GuhKeys.CATEGORY),
				"a feature's key in the guhs category");
	}

	/** Each registered screen opens on its menu as the game makes it for the player, and each HUD layer draws once. */
	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	void eachScreenOpensOnItsMenuAndEachHudLayerDraws() {
		// The extra data that the server writes when it opens these menus, in the order of their writers.
		Map<MenuType<?>, Consumer<RegistryFriendlyByteBuf>> extra = Map.of(
				OpslagRegistry.OPSLAG_MENU.get(), buf -> OpslagMenu.schrijf(buf, 1, 6, 5, new CompoundTag()),
				E2VetbootjeFeature.WERF_MENU.get(), buf -> { buf.writeVarInt(0); buf.writeVarInt(0); buf.writeUtf("", 64); },
				MijnhuisjeFeature.MENU.get(), buf -> {
					buf.writeBlockPos(BlockPos.ZERO); buf.writeVarInt(0); buf.writeVarInt(0); buf.writeInt(0); buf.writeVarInt(0);
				});
		Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = client.menuScreens().getScreens();
		assertAll(screens.entrySet().stream().map(e -> (Executable) () -> {
			RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.level().registryAccess());
			extra.getOrDefault(e.getKey(), b -> { }).accept(buf);
			AbstractContainerMenu menu = e.getKey().create(1, inventory, buf);
			Screen screen = ((MenuScreens.ScreenConstructor) e.getValue()).create(menu, inventory, Component.literal("t"));
			screen.init(427, 240);
		}));
		// The HUD draws for the client's own player in its level.
		Minecraft mc = Minecraft.getInstance();
		mc.level = new ClientLevel(Level.OVERWORLD);
		mc.player = new LocalPlayer(mc.level, new GameProfile(server.player().getUUID(), "Dev"));
		try {
			assertAll(client.guiLayers().getLayers().stream()
					.map(l -> (Executable) () -> l.layer().render(new GuiGraphicsExtractor(427, 240), new DeltaTracker())));
		} finally {
			mc.player = null;
			mc.level = null;
		}
	}

	@Test
	void theClientsOwnCommandsOpenTheirScreens() {
		try {
			server.command("/hudbewerker");
			assertInstanceOf(HudBewerker.class, Minecraft.getInstance().screen);
			server.command("/toetsen");
			assertInstanceOf(ToetsenScherm.class, Minecraft.getInstance().screen);
		} finally {
			Minecraft.getInstance().setScreen(null);
		}
	}
}
