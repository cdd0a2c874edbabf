/*
 * Registers the arms banner as a block, a block item and a block entity in the guhs namespace. It
 * also connects the Z8Wapens logic to the game through a quest action, player login and logout,
 * server stop, a tick hook and the /z8wapen admin commands. register must be given the mod event
 * bus so the deferred registers attach, and payloads is called separately with the payload
 * registrar. opPlek turns world place ids into banner block states, which the zet command uses to
 * fill empty places.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van het wapenvaandel, de bijbehorende events en de
 * /z8wapen-commando's.
 */
public final class Z8WapenRegistry {

	/**
	 * This is the id of both the block and its block entity type.
	 */
	public static final String VAANDEL_ID = "vr_z8_wapenvaandel";

	public static final DeferredRegister.Blocks BLOCKS =
			DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("guhs");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

	/**
	 * A destroy time of -1 makes the banner unbreakable by mining, and the huge resistance keeps
	 * explosions from removing it. It has no collision, hides no neighbouring faces and drops
	 * nothing.
	 */
	public static final DeferredBlock<WapenVaandelBlok> VAANDEL = BLOCKS.registerBlock(
			VAANDEL_ID, WapenVaandelBlok::new,
			() -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.NONE)
					.strength(-1.0F, 3_600_000.0F)
					.sound(SoundType.WOOL)
					.noOcclusion()
					.noCollision()
					.noLootTable()
	);

	public static final DeferredItem<BlockItem> VAANDEL_ITEM =
			ITEMS.registerSimpleBlockItem(VAANDEL);

	/**
	 * VAANDEL.get() sits inside the supplier, so it is only called when the type is built, after
	 * the block has been registered. The type accepts only this one block.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WapenVaandelBlok.Leeg>> VAANDEL_BE =
			BLOCK_ENTITIES.register(VAANDEL_ID, () -> new BlockEntityType<>(
					WapenVaandelBlok.Leeg::new, VAANDEL.get()));

	private Z8WapenRegistry() {}

	/**
	 * Registers, quest-actie, events, tik en commando's aanmelden.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		// The returned value is discarded; reading the static KAAP field makes the JVM initialize
		// Z8Wapens here rather than on first use.
		Z8Wapens.KAAP.id();

		// A quest step with action z8_wapen opens the drawing screen when its argument is empty or
		// teken, and any other argument does nothing. The cast fixes the lambda's functional type.
		QuestMotor.ACTIES.put("z8_wapen", (BiConsumer<ServerPlayer, String>) (speler, arg) -> {
			if (arg.isEmpty() || arg.equals("teken")) Z8Wapens.open(speler);
		});

		// Login is forwarded only for server-side players, while logout passes the UUID of
		// whatever entity logged out.
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer p) Z8Wapens.login(p);
		});

		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
				Z8Wapens.uitgelogd(e.getEntity().getUUID()));

		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> Z8Wapens.wisAlles());
		TikWacht.post("Z8Wapens", e -> Z8Wapens.tick(e.getServer()));
		NeoForge.EVENT_BUS.addListener(Z8WapenRegistry::commandos);
	}

	public static void payloads(PayloadRegistrar r) { Z8WapenPayloads.register(r); }

	/**
	 * De vaandelstaat die bij een plek-id hoort, of null als er geen
	 * vaandel hoort.
	 */
	@Nullable
	public static BlockState opPlek(String id) {
		BlockState b = VAANDEL.get().defaultBlockState();

		// For example, z8_vaandel_zwaan_2 ends in _2 and becomes a POORT banner, while
		// z8_vaandel_beer_3 becomes a ZAAL banner. A suffix such as _5 does not match and falls
		// through to the later checks.
		if (id.matches("z8_vaandel_(hert|zwaan|beer)_[1-4]")) {
			WapenVaandelBlok.Soort soort = id.endsWith("_1") || id.endsWith("_2")
					? WapenVaandelBlok.Soort.POORT : WapenVaandelBlok.Soort.ZAAL;
			return b.setValue(WapenVaandelBlok.SOORT, soort);
		}

		if (id.matches("(anker_)?z8_rij_van_eer_\\d+")) {
			// The digits after the last underscore count from 1. anker_z8_rij_van_eer_5 gives n =
			// 4, so NUMMER 4 with rotation 8. A suffix of _0 gives -1 and _13 gives 12, both
			// outside the 12 slots, so the result is null.
			int n = Integer.parseInt(id.substring(id.lastIndexOf('_') + 1)) - 1;
			if (n < 0 || n >= 12) return null;

			return b.setValue(WapenVaandelBlok.SOORT, WapenVaandelBlok.Soort.EER)
					.setValue(WapenVaandelBlok.NUMMER, n)
					.setValue(WapenVaandelBlok.ROTATIE, 8);
		}

		if (id.equals("z8_vijfde_vaandel")) {
			return b.setValue(WapenVaandelBlok.SOORT, WapenVaandelBlok.Soort.MOL);
		}

		return null;
	}

	// ------------------------------------------------------------------ /z8wapen

	/** Een subcommando alleen voor beheerders. */
	private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
		return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
	}

	@Nullable
	private static Wapen zoek(MinecraftServer server, String naam) {
		// A name matches regardless of case, or the maker UUID matches in its exact string form.
		// The first hit in the order of alle() is returned, so of two arms with the same name only
		// the first can be found this way.
		return Z8WapenData.van(server).alle().stream()
				.filter(w -> w.naam().equalsIgnoreCase(naam)
						|| w.maker().toString().equals(naam))
				.findFirst().orElse(null);
	}

	private static void commandos(final RegisterCommandsEvent event) {
		LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z8wapen");

		w.then(dev("teken")
				.executes(c -> {
					// With a console source, getPlayerOrException makes the command fail.
					Z8Wapens.open(c.getSource().getPlayerOrException());
					return 1;
				}));

		w.then(dev("lijst").executes(c -> {
			Z8WapenData d = Z8WapenData.van(c.getSource().getServer());
			c.getSource().sendSuccess(() -> Component.literal(
					d.alle().size() + " wapens, " + d.ridders().size() + " in de rij van eer"), false);

			d.alle().forEach(x -> c.getSource().sendSuccess(() -> Component.literal(
					" - " + x.naam() + " v" + x.versie() + " " + x.vorm().id()
					+ (x.armschild() ? " +armschild" : "")
					+ (x.ridder() > 0 ? " ridder" : "")), false));

			return d.alle().size();
		}));

		w.then(dev("wis")
				.then(Commands.argument("naam", StringArgumentType.word()).executes(c -> {
					// word() accepts only one unquoted word, so arms whose name has a space can
					// only be found through the maker UUID.
					Wapen x = zoek(c.getSource().getServer(), StringArgumentType.getString(c, "naam"));
					if (x == null) {
						c.getSource().sendFailure(Component.literal("Geen wapen van die naam (zie lijst)"));
						return 0;
					}
					// The arms are deleted by maker UUID, and the success message is also
					// broadcast to operators.
					Z8Wapens.wis(c.getSource().getServer(), x.maker());
					c.getSource().sendSuccess(() -> Component.literal(
							"Wapen van " + x.naam() + " is weg"), true);
					return 1;
				})));

		//  /z8wapen ridder <orde> en /z8wapen hang <orde>: testen per
		//  orde.
		for (String wat : new String[]{"ridder", "hang"}) {
			w.then(dev(wat)
					.then(Commands.argument("orde", StringArgumentType.word())
							.suggests((cs, b) -> {
								Z8Wapens.ORDES.forEach(b::suggest);
								return b.buildFuture();
							})
							.executes(c -> {
								ServerPlayer p = c.getSource().getPlayerOrException();
								String o = StringArgumentType.getString(c, "orde");
								if (!Z8Wapens.ORDES.contains(o)) return 0;

								if (wat.equals("ridder")) {
									// The quest flag is set first, then the new state is sent, and
									// then ridder runs for the player.
									Questlog.zetVlag(p, "z8_" + o, true);
									Z8Wapens.stuurStaat(p);
									Z8Wapens.ridder(p);
									return 1;
								} else {
									return Z8Wapens.hang(p, o) ? 1 : 0;
								}
							})));
		}

		// Dev-reset: 'zalen' en 'geteld' van de speler wissen.
		w.then(dev("los").executes(c -> {
			ServerPlayer p = c.getSource().getPlayerOrException();
			// Only the zalen and geteld keys of the player's z8wapen extra data are removed, and
			// the new state is sent right after.
			Spelers.data(p).extra("z8wapen").remove("zalen");
			Spelers.data(p).extra("z8wapen").remove("geteld");
			Z8Wapens.stuurStaat(p);
			return 1;
		}));

		w.then(dev("roep").executes(c -> {
			for (int i = 1; i <= 20; i++) {
				Component r = Z8Wapens.roep(i);
				c.getSource().sendSuccess(() -> r, false);
			}
			return 20;
		}));

		// /z8wapen zet: vaandels neerzetten op alle lege plekken.
		w.then(dev("zet").executes(c -> {
			ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
			int n = 0;

			for (var e : Z8WereldPlekken.ALLE.entrySet()) {
				BlockState s = opPlek(e.getKey());
				// A place gets a banner only when opPlek knows its id and the block there is air,
				// so repeated runs skip places already filled. Flag 3 updates neighbours and sends
				// the change to clients. With no level, nothing is placed and the command reports
				// 0.
				if (sl != null && s != null && sl.getBlockState(e.getValue()).isAir()) {
					sl.setBlock(e.getValue(), s, 3);
					n++;
				}
			}
			int k = n;
			c.getSource().sendSuccess(() -> Component.literal(k + " vaandels gezet"), true);
			return n;
		}));

		// The command tree is attached under the root from VadsrijkCommando.wortel before it is
		// registered.
		event.getDispatcher().register(VadsrijkCommando.wortel(w));
	}
}
