/*
 * Registers the gamemaster-only `/z9bazen` test command and hangs it under the shared root from
 * `VadsrijkCommando.wortel`. Most subcommands go through `doe`, which looks up the nearest
 * `GroteBozeWolf` within 48 blocks of the calling player, runs one action on it and reports its
 * phase and health percentage. `reset` and `info` work on the arena entry `z9bazen:wolf` instead,
 * and `zet` spawns a loose wolf that is not tied to that arena.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.bazen;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;

/**
 * {@code /z9bazen} — testcommando's voor de Grote Boze Wolf.
 *
 * <pre>
 * naar   — naar de drie huizen
 * reset
 * zet    — plaats een losse wolf voor je
 * wakker
 * nies | dak
 * stamp | brei | kluwen | dutje | zakdoek
 * fase   — maak wakker en doe 51 % schade
 * blij
 * meld
 * info
 * </pre>
 */
public final class Z9BazenCommando {

	private Z9BazenCommando() {
	}

	static void register(final RegisterCommandsEvent event) {
		// The node needs gamemaster permission, and every branch added below only takes effect
		// once the finished node is registered at the end.
		final LiteralArgumentBuilder<CommandSourceStack> knoop = Commands.literal("z9bazen")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

		knoop.then(Commands.literal("naar").executes(c -> {
			final ServerPlayer p = c.getSource().getPlayerOrException();
			final ServerLevel level = Vadsrijk.level(c.getSource().getServer());
			if (level == null) return zeg(c, "Geen Vadsrijk.");
			if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
			// The target lies 18 blocks in +z from the wolf's spot; the chunk is loaded first so
			// that `opDeGrond` can read real terrain there.
			final BlockPos open = Z9BazenPlekken.WOLF.offset(0, 0, 18);
			level.getChunk(open);
			final BlockPos grond = Z9BazenPlekken.opDeGrond(level, open);
			// Centres the player on the block (+0.5), one block above the ground, facing yaw 180;
			// the empty flag set means all coordinates are absolute.
			p.teleportTo(level, grond.getX() + 0.5, grond.getY() + 1, grond.getZ() + 0.5, Set.of(), 180f, 0f, true);
			return zeg(c, "Bij de drie huizen.");
		}));

		knoop.then(Commands.literal("reset").executes(c -> {
			Arenas.reset(c.getSource().getServer(), "z9bazen:wolf");
			return zeg(c, "De wolf zit er weer.");
		}));

		knoop.then(Commands.literal("zet").executes(c -> {
			final ServerPlayer p = c.getSource().getPlayerOrException();
			final GroteBozeWolf wolf = Z9BazenRegistry.WOLF.get().create(p.level(), EntitySpawnReason.COMMAND);
			// The wolf stands 6 blocks in +z from the player at yaw 180, which by `voor()` (−sin,
			// 0, cos) is (0, 0, −1), so it faces back toward the player.
			wolf.snapTo(p.getX(), p.getY(), p.getZ() + 6, 180f, 0f);
			wolf.stelIn(82, null, false, Set.of());
			// Home is the spawn spot itself.
			wolf.zetThuis(wolf.position());
			p.level().addFreshEntity(wolf);
			return zeg(c, "Een losse wolf zit hier.");
		}));

		doe(knoop, "wakker", (w, level, p) -> w.maakWakker(p));
		doe(knoop, "nies", (w, level, p) -> w.nies(level, p));
		doe(knoop, "dak", (w, level, p) -> {
			// Lays three roofs, indexes 0 to 2, at x offsets −1.6, 0 and +1.6 and 1.5 blocks in +z
			// from the player.
			for (int i = 0; i < 3; i++) w.legDak(level, i, p.position().add(i * 1.6 - 1.6, 0, 1.5));
		});
		doe(knoop, "stamp", (w, level, p) -> w.stamp(level));
		doe(knoop, "brei", (w, level, p) -> w.brei(level));
		doe(knoop, "kluwen", (w, level, p) -> w.kluwen(level, p));
		doe(knoop, "dutje", (w, level, p) -> w.dutje(level));
		doe(knoop, "zakdoek", (w, level, p) -> w.zakdoek(level));

		doe(knoop, "fase", (w, level, p) -> {
			w.maakWakker(p);
			// Example: with maxVads 1000 this deals 510, leaving 490 (49 %).
			w.krijgSchade(w.maxVads() * 0.51, p); // net over de eerste helft
		});
		// Calls the defeat path directly, with the player as the last attacker.
		doe(knoop, "blij", (w, level, p) -> w.verslagen(p));

		knoop.then(Commands.literal("meld").executes(c -> {
			NpcApi.meld(c.getSource().getPlayerOrException(), "z9", "wolf");
			return zeg(c, "Melding z9:wolf.");
		}));

		knoop.then(Commands.literal("info").executes(c -> {
			final ServerLevel level = Vadsrijk.level(c.getSource().getServer());
			final VadsrijkBaas wolf = level == null ? null
					: Arenas.baas(level, "z9bazen:wolf");
			// With no wolf, the remaining respawn time is (respawnOp − gameTime) / 20 seconds,
			// clamped at 0. For example, respawnOp 12400 at tick 12000 gives 20 s, and a missing
			// level shows 0.
			return zeg(c, wolf == null
					? "weg, terug over "
					+ (level == null ? 0 : Math.max(0, (Arenas.respawnOp("z9bazen:wolf") - level.getGameTime()) / 20L))
					+ " s"
					: "fase " + wolf.fase() + ", " + (int) wolf.vads() + "/" + (int) wolf.maxVads()
					+ " op " + wolf.blockPosition().toShortString());
		}));

		event.getDispatcher().register(VadsrijkCommando.wortel(knoop));
	}

	/**
	 * Action for one `doe` subcommand; it gets the found wolf, the player's level and the player.
	 */
	private interface Doe {
		void doe(GroteBozeWolf wolf, ServerLevel level, ServerPlayer p);
	}

	/**
	 * When no wolf is near, the command sends a failure and returns 0.
	 */
	private static void doe(final LiteralArgumentBuilder<CommandSourceStack> knoop, final String naam, final Doe doe) {
		knoop.then(Commands.literal(naam).executes(c -> {
			final GroteBozeWolf wolf = vind(c);
			if (wolf == null) {
				c.getSource().sendFailure(Component.literal("Geen wolf in de buurt."));
				return 0;
			}
			final ServerPlayer p = c.getSource().getPlayerOrException();
			doe.doe(wolf, p.level(), p);
			// The percentage is truncated: 490 of 1000 gives 49 %.
			return zeg(c, naam + ": fase " + wolf.fase() + ", "
					+ (int) (100.0 * wolf.vads() / wolf.maxVads()) + " %");
		}));
	}

	@Nullable
	private static GroteBozeWolf vind(final CommandContext<CommandSourceStack> c)
			throws CommandSyntaxException {
		// Searches the player's bounding box grown 48 blocks on every side, takes the nearest wolf
		// by squared distance, and gives null when there is none.
		final ServerPlayer p = c.getSource().getPlayerOrException();
		return p.level().getEntitiesOfClass(GroteBozeWolf.class, p.getBoundingBox().inflate(48)).stream()
				.min(Comparator.comparingDouble(wolf -> wolf.distanceToSqr(p)))
				.orElse(null);
	}

	/**
	 * Always returns 1 as the success count; `false` keeps the message from being broadcast to
	 * other operators.
	 */
	private static int zeg(final CommandContext<CommandSourceStack> c, final String tekst) {
		c.getSource().sendSuccess(() -> Component.literal(tekst), false);
		return 1;
	}
}
