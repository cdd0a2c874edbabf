/*
 * Registers zone 9's life features at mod setup: register runs Z9Leven's sound-region and
 * fixed-animal-spot setup, adds a stinger to the zone's slot event and hooks command registration
 * onto the NeoForge game bus, not the mod bus passed in. The command listener builds a
 * gamemaster-only z9leven tree that lists zone 9 crafting groups and teleports to a group's
 * anchor. No network payloads are registered.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.leven;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;

/** Registreert het leven van zone 9. */
public final class Z9LevenRegistry {

	/**
	 * Shared prefix for this feature's language keys, the same one used by keys such as
	 * vadsrijk.z9leven.blad.
	 */
	public static final String L = "vadsrijk.z9leven.";

	private Z9LevenRegistry() {}

	/**
	 * Called once during mod setup; modBus is not used here.
	 */
	public static void register(IEventBus modBus) {
		// Geluidsstreken van zone 9.
		Z9Leven.streken();
		// Vaste plekken voor beestjes.
		Z9Leven.beestjesPlekken();
		// Bij het slot klinkt de stinger "slotregel".
		Z9Stand.BIJ_SLOT.add(
				(p, i) -> GeluidRegistry.stinger(p, "slotregel"));
		// Commands are registered on each RegisterCommandsEvent, so the tree is rebuilt whenever
		// the server asks for commands.
		NeoForge.EVENT_BUS.addListener(Z9LevenRegistry::commandos);
	}

	/** Geen eigen pakketten. */
	public static void payloads(PayloadRegistrar registrar) {}

	private static void commandos(RegisterCommandsEvent e) {
		// Permission is checked once at the root, so both subcommands need gamemaster level.
		LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z9leven")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
		w.then(Commands.literal("plekken").executes(c -> {
			StringBuilder sb = new StringBuilder("Ambachtplekken van zone 9:");
			// Only zone 9 groups are printed; a group without an anchor shows "-".
			for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN)
				if (g.zone() == 9) sb.append("\n").append(g.id()).append(" lv ").append(g.level())
					.append(" T").append(g.tier()).append(" @ ").append(g.anker() == null ? "-" : g.anker().toShortString());
			c.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
			return 1;
		}));
		w.then(Commands.literal("tp").then(Commands.argument("groep", StringArgumentType.word())
				.suggests((c, b) -> {
					// Suggestions list only zone 9 ids, but the lookup in executes accepts any
					// group id.
					AmbachtPlekken.GROEPEN.stream()
							.filter(g -> g.zone() == 9).forEach(g -> b.suggest(g.id()));
					return b.buildFuture();
				})
				.executes(c -> {
					ServerPlayer p = c.getSource().getPlayerOrException();
					var g = AmbachtPlekken.groep(
							StringArgumentType.getString(c, "groep"));
					// An unknown id and a group without an anchor both fail with the same message
					// and return 0.
					if (g == null || g.anker() == null) {
						c.getSource().sendFailure(Component.literal("Onbekende groep"));
						return 0;
					}
					// Lands in the middle of the anchor block, two blocks above it.
					p.teleportTo(g.anker().getX() + 0.5, g.anker().getY() + 2, g.anker().getZ() + 0.5);
					return 1;
				})));
		// The z9leven tree is wrapped by VadsrijkCommando.wortel before registration, so it sits
		// under that shared root.
		e.getDispatcher().register(VadsrijkCommando.wortel(w));
	}
}
