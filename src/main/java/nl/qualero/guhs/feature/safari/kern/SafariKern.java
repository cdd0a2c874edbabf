/*
 * Connects the safari to the mod. register hooks two SafariSync handlers and the command builder
 * onto the NeoForge event bus, and payloads passes the network registrar straight on to
 * SafariSync. The command tree always acts on the player who runs it: it reads or sets that
 * player's coins through SafariMunten, or clears their safari state through SafariSpeler.
 */
package nl.qualero.guhs.feature.safari.kern;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Koppelt de safari aan de rest van de mod.
 */
public final class SafariKern {

	/**
	 * Registreert de luisteraars voor inloggen, wereldwissel en het commando.
	 */
	public static void register() {
		NeoForge.EVENT_BUS.addListener(SafariSync::bijInloggen);
		NeoForge.EVENT_BUS.addListener(SafariSync::bijWereldWissel);
		NeoForge.EVENT_BUS.addListener(SafariKern::commando);
	}

	/**
	 * Registreert de netwerkpakketten van de safari.
	 */
	public static void payloads(PayloadRegistrar registrar) {
		SafariSync.payloads(registrar);
	}

	/**
	 * Registreert {@code /guhs safari munten [n]} en {@code /guhs safari wis} voor beheerders.
	 */
	private static void commando(RegisterCommandsEvent event) {
		// The gamemaster permission check sits on the safari literal, so both the munten and wis
		// branches below need it.
		event.getDispatcher().register(Commands.literal("guhs")
				.then(Commands.literal("safari").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("munten")
						.executes(ctx -> {
							// getPlayerOrException makes the command fail when it is run from a
							// source that is not a player, such as the console.
							ServerPlayer p = ctx.getSource().getPlayerOrException();
							ctx.getSource().sendSuccess(() -> Component.translatable(
									"commands.guhs.safari.munten", SafariMunten.saldo(p)), false);
							return 1;
						})
						.then(Commands.argument("n", IntegerArgumentType.integer(0))
								.executes(ctx -> {
									ServerPlayer p = ctx.getSource().getPlayerOrException();
									// zet never lowers the lifetime total, so setting 30 on a
									// player whose total is 75 leaves the total at 75.
									SafariMunten.zet(p.level().getServer(), p.getUUID(),
											IntegerArgumentType.getInteger(ctx, "n"));
									// The reply reads the balance back after zet. The true flag
									// also reports the change to other operators, unlike the
									// read-only branch above.
									ctx.getSource().sendSuccess(() -> Component.translatable(
											"commands.guhs.safari.munten", SafariMunten.saldo(p)), true);
									return 1;
								})))
				.then(Commands.literal("wis")
						.executes(ctx -> {
							ServerPlayer p = ctx.getSource().getPlayerOrException();
							SafariSpeler.wis(p.level().getServer(), p.getUUID());
							ctx.getSource().sendSuccess(() -> Component.translatable(
									"commands.guhs.safari.wis"), true);
							return 1;
						}))));
	}

	private SafariKern() {
	}
}
