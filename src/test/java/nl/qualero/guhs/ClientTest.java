package nl.qualero.guhs;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInClient;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.client.screen.BankGuhScreen;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.h4vuur.E2H4VuurFeature;
import nl.qualero.guhs.feature.einde2.h4vuur.GuhvatarBeeldBlockEntity;
import nl.qualero.guhs.feature.einde2.vetbootje.E2VetbootjeFeature;
import nl.qualero.guhs.feature.erfenis.kaart.KaartPayloads;
import nl.qualero.guhs.feature.erfenis.kaart.client.BestelScherm;
import nl.qualero.guhs.feature.mijnhuisje.MijnhuisjeFeature;
import nl.qualero.guhs.feature.vadsrijk.hud.client.HudBewerker;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagMenu;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagRegistry;
import nl.qualero.guhs.feature.vadsrijk.tmodels.client.KlodderGeoRenderer;
import nl.qualero.guhs.feature.vadsrijk.toetsen.client.ToetsenScherm;
import nl.qualero.guhs.menu.BankGuhMenu;
import nl.qualero.guhs.registry.ModBlocks;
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

	/** The game's client cannot draw an entity without a renderer: every entity type of the mod has one. */
	@Test
	void everyEntityTypeOfTheModHasARenderer() {
		assertEquals(List.of(), BuiltInRegistries.ENTITY_TYPE.keySet().stream()
				.filter(id -> id.getNamespace().equals(Guhs.MODID))
				.filter(id -> !client.entityRenderers().containsKey(BuiltInRegistries.ENTITY_TYPE.getValue(id)))
				.map(Identifier::toString).sorted().toList());
		// The Klodderreus is drawn by the geo renderer whose animations KlodderGeo.speel plays.
		assertInstanceOf(KlodderGeoRenderer.class, client.entityRenderers().get(KernRegistry.KLODDERREUS.get()));
	}

	/** In the Vadsrijk, zones 2, 3 and 4 each turn the fog to their own colour, away from that of the land around them. */
	@Test
	void zonesTwoToFourColourTheirFog() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		mc.level = new ClientLevel(Vadsrijk.DIM);
		mc.player = new LocalPlayer(mc.level, new GameProfile(server.player().getUUID(), "Dev"));
		try {
			// Far from every zone, then in zone 2, zone 3 and zone 4's fog.
			List<Float> rood = new ArrayList<>();
			for (double[] plek : new double[][] {{100_000, 100_000}, {700, -1100}, {1300, -900}, {2490, -320}}) {
				mc.player.setPos(plek[0], 80, plek[1]);
				for (int i = 0; i < 100; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
				rood.add(NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(new Camera(), 0, 0, 0, 0)).getRed());
			}
			for (int zone = 1; zone <= 3; zone++) {
				assertTrue(Math.abs(rood.get(zone) - rood.get(0)) > 0.1F, "zone " + (zone + 1) + ": " + rood);
			}
		} finally {
			mc.level = level;
			mc.player = player;
		}
	}

	/**
	 * The bank's screen draws the kinds in the bank with their counts, which the server sends it; a click on a kind
	 * takes a stack of it out.
	 */
	@Test
	void theBankScreenShowsTheBanksCountsAndAClickTakesAStack() {
		ServerPlayer p = server.player();
		BlockPos plek = p.blockPosition().offset(2, 0, 0);
		server.level().setBlockAndUpdate(plek, ModBlocks.BANK_GUH.get().defaultBlockState());
		BankGuhBlockEntity bank = (BankGuhBlockEntity) server.level().getBlockEntity(plek);
		bank.getStorage().insert(new ItemStack(Items.COBBLESTONE), 1234);
		p.gameMode.useItemOn(p, server.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(plek), Direction.UP, plek, false));
		// The client opens the same menu with its screen, as the game's client does when the server opens a menu.
		Minecraft mc = Minecraft.getInstance();
		BankGuhMenu menu = ModMenus.BANK_GUH.get().create(p.containerMenu.containerId, mc.player.getInventory());
		mc.player.containerMenu = menu;
		BankGuhScreen screen = new BankGuhScreen(menu, mc.player.getInventory(), Component.literal("bank"));
		mc.setScreen(screen);
		try {
			server.tick(1);
			GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
			screen.extractRenderStateWithTooltipAndSubtitles(g, -1, -1, 0);
			assertTrue(g.drawnText().contains("1.2k"), "drawn: " + g.drawnText());
			screen.mouseClicked(new MouseButtonEvent(screen.getGuiLeft() + 9, screen.getGuiTop() + 19, new MouseButtonInfo(0, 0)), false);
			server.tick(1);
			assertEquals(1234 - 64, bank.getStorage().count(new ItemStack(Items.COBBLESTONE)));
			assertEquals(64, p.containerMenu.getCarried().getCount());
			assertEquals(1234 - 64, menu.inhoud().totalItems(), "the screen's count follows");
		} finally {
			p.closeContainer();
			mc.player.containerMenu = mc.player.inventoryMenu;
			mc.setScreen(null);
			server.level().removeBlock(plek, false);
		}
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
		assertAll(client.guiLayers().getLayers().stream()
				.map(l -> (Executable) () -> l.layer().render(new GuiGraphicsExtractor(427, 240), new DeltaTracker())));
	}

	/** The packet that brings a Guhvatar statue to a client carries its owner, so the client's copy draws that owner. */
	@Test
	void aStatuesUpdatePacketCarriesItsOwnerToTheClient() {
		BlockPos plek = server.player().blockPosition().offset(-2, 0, 0);
		server.level().setBlockAndUpdate(plek, E2H4VuurFeature.BEELD.get().defaultBlockState());
		try {
			((GuhvatarBeeldBlockEntity) server.level().getBlockEntity(plek)).zetEigenaar(ResolvableProfile.createUnresolved("Dev"));
			var pakket = (net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket)
					server.level().getBlockEntity(plek).getUpdatePacket();
			GuhvatarBeeldBlockEntity kopie = new GuhvatarBeeldBlockEntity(plek, E2H4VuurFeature.BEELD.get().defaultBlockState());
			kopie.loadWithComponents(TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
					server.level().registryAccess(), pakket == null ? new CompoundTag() : pakket.getTag()));
			assertEquals(ResolvableProfile.createUnresolved("Dev"), kopie.eigenaar());
		} finally {
			server.level().removeBlock(plek, false);
		}
	}

	/** A click on an NPC opens its dialogue on the client through the server's payload; the chosen answer goes back to the server, whose reply shows. */
	@Test
	void aClickOnAnNpcOpensItsDialogueAndItsAnswerReachesTheServer() {
		GuhNpcEntity ranger = ModEntities.GUH_NPC.get().create(server.level(), EntitySpawnReason.COMMAND);
		ranger.setKind(GuhNpcEntity.Kind.BEVERBEEK_RANGER);
		ranger.snapTo(server.player().getX() + 1, server.player().getY(), server.player().getZ(), 0, 0);
		server.level().addFreshEntity(ranger);
		try {
			List<String> dialogue = server.runLine("click 1");
			assertTrue(dialogue.contains("[screen]   gui.guhs.beverbeek.ranger.hallo"), "click: " + dialogue);
			String aaien = dialogue.stream().filter(l -> l.endsWith(": gui.guhs.beverbeek.ranger.optie.aaien")).findFirst().orElseThrow();
			List<String> answer = server.runLine("button " + aaien.replaceAll("\\D*(\\d+):.*", "$1"));
			assertTrue(answer.contains("[screen]   gui.guhs.beverbeek.ranger.aaien"), "answer: " + answer);
		} finally {
			ranger.discard();
			Minecraft.getInstance().setScreen(null);
		}
	}

	/** The order list the server sends draws a card per cart, the village's name cut down beside its tag. */
	@Test
	void theOrderListDrawsACardForEachCart() {
		CompoundTag kar = new CompoundTag();
		kar.putString("DorpNaam", "Knabbelwijk");
		kar.putInt("Fase", 3);
		net.minecraft.nbt.ListTag karren = new net.minecraft.nbt.ListTag();
		karren.add(kar);
		CompoundTag lijst = new CompoundTag();
		lijst.put("Karren", karren);
		try {
			KaartPayloads.BESTEL_KLANT.accept(new KaartPayloads.BestelLijst(lijst, true));
			Screen screen = Minecraft.getInstance().screen;
			assertInstanceOf(BestelScherm.class, screen);
			GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
			screen.extractRenderStateWithTooltipAndSubtitles(g, -1, -1, 0);
			assertTrue(g.drawnText().contains("erfenis.kaart.bestel.rust"), "drawn: " + g.drawnText());
		} finally {
			Minecraft.getInstance().setScreen(null);
		}
	}

	@Test
	void theKeyOverviewListsTheModsKeys() {
		try {
			List<String> shown = server.runLine("/toetsen");
			assertTrue(shown.contains("[screen]   key.guhs.vr_questlog") && shown.contains("[screen]   key.guhs.vr_emotes"), "shown: " + shown);
		} finally {
			Minecraft.getInstance().setScreen(null);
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
