/*
 * Hooks the Zone 2 systems into the game: register attaches the item and component registers to
 * the mod bus, runs the init of each subsystem, adds a kill hook for crystal drops, runs the
 * frozen status every server tick, clears Juwelier state on logout and adds the z2systemen
 * command. Network payloads are registered separately through payloads. The kill hook drops
 * crystals only for mobs of level 20 or higher inside the Zone 2 box, with one chance roll per
 * helper. The command tree sits under the shared vadsrijk root and needs gamemaster permission.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collections;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.world.TikWacht;

/**
 * De registraties van de zone-2-systemen: items en componenten, de
 * kristaldrop, de bevroren-tick, de juwelier-payloads en het commando.
 */
public final class Z2SystemenRegistry {
	private Z2SystemenRegistry() {}

	/**
	 * The deferred registers are attached to the mod bus first; the registreer and init calls come
	 * after.
	 */
	public static void register(IEventBus modBus) {
		Kristallen.ITEMS.register(modBus);
		Kristallen.COMPONENTS.register(modBus);
		Z2Wapens.ITEMS.register(modBus);
		Z2Winkel.ITEMS.register(modBus);
		Z2Wapens.registreer();
		Z2Winkel.registreer();
		Kristallen.init();
		Bevroren.init();
		Boomrijen.init();
		Advancement3.init();

		// Kristallen vallen na een kill in zone 2.
		Haken.VERSLAGEN.add(Z2SystemenRegistry::kristalDrop);

		// Bevroren tikt mee met de server.
		TikWacht.post("Z2SystemenRegistry:57", e -> Bevroren.tick(e.getServer()));

		// Wie uitlogt, wordt door de juwelier vergeten.
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
			Juwelier.vergeet(e.getEntity().getUUID()));

		// Registers commando as a RegisterCommandsEvent listener on the game bus, so the tree is
		// rebuilt whenever commands are registered.
		NeoForge.EVENT_BUS.addListener(Z2SystemenRegistry::commando);
	}

	/**
	 * Separate from register; it is called with the payload registrar.
	 */
	public static void payloads(PayloadRegistrar r) {
		JuwelierPayloads.register(r);
	}

	/** Kristaldrop na een kill, alleen in zone 2; een baas laat er voor elke helper altijd één vallen. */
	static void kristalDrop(Haken.Verslagen v) {
		VadsrijkMob m = v.mob();
		// Both conditions must hold: a level 25 mob outside the Zone 2 box drops nothing, and
		// neither does a level 15 mob inside it.
		if (m.mobLevel() < Z2SystemenPlekken.ZONE2_LEVEL || !Z2SystemenPlekken.inZone2(m.position())) return;
		boolean baas = m instanceof VadsrijkBaas;
		// The quality is chosen once per kill and is the same for every helper.
		int q = Kristallen.dropKwaliteit(m.elite(), baas);
		// Boss 1.0, elite 0.35, other mobs 0.08; nextDouble stays below 1.0, so a boss drop always
		// passes the check.
		double kans = baas ? 1.0 : m.elite() ? 0.35 : 0.08;
		// The kind names are copied into a list so one can be picked by index, in the key order of
		// SOORTEN.
		List<String> soorten = List.copyOf(Kristallen.SOORTEN.keySet());
		for (ServerPlayer p : v.helpers()) {
			// Each helper rolls separately with their own random source, so with three helpers on
			// a normal mob each has their own 8 % chance.
			if (p.getRandom().nextDouble() >= kans) continue;
			ItemStack s = Kristallen.stack(soorten.get(p.getRandom().nextInt(soorten.size())), q, 1);
			// Dropped half a block above the mob, with the crystal as the only item in the result.
			LootBundel.laatVallen(p, m.position().add(0, 0.5, 0),
				new LootTabel.Resultaat(List.of(s), 0L), q);
		}
	}

	/** Het z2systemen-commando, onder de vadsrijk-wortel. */
	private static void commando(RegisterCommandsEvent event) {
		// Every subcommand below inherits this gamemaster permission check.
		LiteralArgumentBuilder<CommandSourceStack> k = Commands.literal("z2systemen")
			.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
		// getPlayerOrException makes these subcommands fail for non-player sources such as the
		// console.
		k.then(Commands.literal("juwelier")
			.executes(c -> { Juwelier.open(c.getSource().getPlayerOrException()); return 1; }));
		k.then(Commands.literal("winkel")
			.executes(c -> { Winkels.open(c.getSource().getPlayerOrException(),
				"z2_kandijkraam"); return 1; }));
		// kristal kind quality [n]: the kind is suggested from SOORTEN, quality is 0 to 2, and n
		// is 1 to 64 and defaults to 1.
		k.then(Commands.literal("kristal")
			.then(Commands.argument("soort", StringArgumentType.word())
				.suggests((c, b) -> SharedSuggestionProvider.suggest(
					Kristallen.SOORTEN.keySet(), b))
				.then(Commands.argument("kwaliteit", IntegerArgumentType.integer(0, 2))
					.executes(c -> kristal(c.getSource(), StringArgumentType.getString(c, "soort"),
						IntegerArgumentType.getInteger(c, "kwaliteit"), 1))
					.then(Commands.argument("n", IntegerArgumentType.integer(1, 64))
						.executes(c -> kristal(c.getSource(), StringArgumentType.getString(c, "soort"),
							IntegerArgumentType.getInteger(c, "kwaliteit"), IntegerArgumentType.getInteger(c, "n")))))));
		// sokjes n puts n empty sockets (0 to 2) on the gear in the main hand, replacing the
		// current sockets and any gems in them.
		k.then(Commands.literal("sokjes")
			.then(Commands.argument("n", IntegerArgumentType.integer(0, 2)).executes(c -> {
				ServerPlayer p = c.getSource().getPlayerOrException();
				ItemStack s = p.getItemInHand(InteractionHand.MAIN_HAND);
				Uitrusting u = Rollen.van(s);
				// The command returns 0 when the held item is not gear.
				if (u == null) return 0;
				s.set(KernRegistry.UITRUSTING.get(),
					u.metSokjes(Collections.nCopies(IntegerArgumentType.getInteger(c, "n"), "")));
				return 1;
			})));
		// Freezes the running player with 100 and no source, the same call the test uses.
		k.then(Commands.literal("bevries").executes(c -> {
			Bevroren.geef(c.getSource().getPlayerOrException(), 100, null); return 1; }));
		// Hangs the whole z2systemen tree under the vadsrijk root command.
		event.getDispatcher().register(VadsrijkCommando.wortel(k));
	}

	private static int kristal(CommandSourceStack s, String soort, int q, int n) throws CommandSyntaxException {
		ServerPlayer p = s.getPlayerOrException();
		ItemStack i = Kristallen.stack(soort, q, n);
		// An empty stack means the kind is unknown; the player gets a failure message and the
		// command returns 0.
		if (i.isEmpty()) { s.sendFailure(Component.literal("Onbekend kristal: " + soort)); return 0; }
		p.getInventory().add(i);
		return 1;
	}
}
