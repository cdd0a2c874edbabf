/*
 * Registers a "beleving" command tree of test triggers that fire one feedback effect each without
 * a fight: a streak, a screen shake, a hit-stop, a boss phase or victory moment, a real boss
 * defeat, a falling loot chest and a row of sample damage numbers. The literal tree is wrapped by
 * VadsrijkCommando.wortel before registration. Subcommands that need a target pick the nearest
 * living entity of a class within a radius through dichtste. Every reply goes through zeg, which
 * returns 1 as the command result. Each subcommand throws through getPlayerOrException when not
 * run by a player.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.beleving;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/** Losse triggers om de beleving zonder gevecht te testen. Alleen voor OP'ers. */
final class BelevingCommando {

	private BelevingCommando() {}

	/**
	 * Only the subcommand literals carry the gamemaster permission check; the "beleving" literal
	 * itself has none, so its branches are hidden from players below that level.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
		return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
	}

	static void register(RegisterCommandsEvent event) {
		LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("beleving");

		b.then(dev("getallen").executes(BelevingCommando::getallen));

		// n is limited to 1..200. The streak is cleared first, then Reeks.tel is called n times
		// with one shared timestamp, and only the value returned by the last call is kept as the
		// stand.
		b.then(dev("reeks").then(Commands.argument("n", IntegerArgumentType.integer(1, 200)).executes(c -> {
			ServerPlayer p = c.getSource().getPlayerOrException();
			int n = IntegerArgumentType.getInteger(c, "n");
			Reeks.wis(p.getUUID());
			long nu = Beleving.nu(p);
			int stand = 0;
			for (int i = 0; i < n; i++) {
				stand = Reeks.tel(p.getUUID(), nu);
			}
			CompoundTag d = new CompoundTag();
			d.putInt("n", stand);
			d.putBoolean("mijlpaal", Reeks.mijlpaal(stand));
			// Sends the bonus as whole percent: an xp factor of 1.25 gives round(0.25 * 100) = 25.
			d.putInt("xp", (int) Math.round((Reeks.xpFactor(stand) - 1.0) * 100));
			BelevingPayloads.stuur(p, "reeks", d);
			if (Reeks.mijlpaal(stand)) {
				// Confetti appears three blocks ahead of the eyes along the look direction, at
				// intensity 2 from a stand of 25 upward and 1 below that.
				Beleving.confetti(p.level(), p.getEyePosition().add(p.getLookAngle().scale(3)),
						stand >= 25 ? 2 : 1);
			}
			return zeg(c, "Vrolijke reeks x" + stand + " (xp x" + Reeks.xpFactor(stand) + ")");
		})));

		b.then(dev("schud").executes(c -> {
			Beleving.schud(c.getSource().getPlayerOrException(), 1.0f, 20);
			return zeg(c, "Schud!");
		}));

		b.then(dev("klap").executes(c -> {
			ServerPlayer p = c.getSource().getPlayerOrException();
			VadsrijkMob m = dichtste(p, VadsrijkMob.class, 24);
			if (m == null) return zeg(c, "Geen wezen in de buurt.");
			Beleving.klap(p.level(), m, p, 4, 1.0f);
			return zeg(c, "Hit-stop op " + m.getName().getString());
		}));

		b.then(dev("fase").executes(c -> {
			ServerPlayer p = c.getSource().getPlayerOrException();
			VadsrijkBaas baas = dichtste(p, VadsrijkBaas.class, 64);
			if (baas == null) return zeg(c, "Geen baas in de buurt.");
			// Next phase, but never below 2, so a boss at phase 0 or 1 both get phase 2; the reply
			// recomputes the same value.
			Beleving.faseMoment(baas, Math.max(2, baas.fase() + 1), true);
			return zeg(c, "Fasemoment " + Math.max(2, baas.fase() + 1));
		}));

		b.then(dev("overwinning").executes(c -> {
			ServerPlayer p = c.getSource().getPlayerOrException();
			VadsrijkBaas baas = dichtste(p, VadsrijkBaas.class, 64);
			if (baas == null) return zeg(c, "Geen baas in de buurt.");
			Beleving.overwinning(baas);
			return zeg(c, "Overwinningsmoment (de baas blijft staan)");
		}));

		// Test de echte verslagen-flow: de baas krijgt dodelijke schade
		b.then(dev("versla").executes(c -> {
			ServerPlayer p = c.getSource().getPlayerOrException();
			VadsrijkBaas baas = dichtste(p, VadsrijkBaas.class, 64);
			if (baas == null) return zeg(c, "Geen baas in de buurt.");
			// One more than baas.vads() is dealt, with the player passed as the source, so the
			// normal damage path runs instead of calling a victory method directly.
			baas.krijgSchade(baas.vads() + 1.0, p);
			return zeg(c, "Verslagen: " + baas.getName().getString());
		}));

		// The rarity is a single word with suggestions from the lower-cased Zeldzaamheid names;
		// the block position is optional and must be loaded.
		b.then(dev("kist")
				.then(Commands.argument("zeldzaamheid", StringArgumentType.word())
						.suggests((c, s) -> SharedSuggestionProvider.suggest(
								Arrays.stream(Zeldzaamheid.values())
										.map(z -> z.name().toLowerCase()).toList(), s))
						.executes(c -> kist(c, null))
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.executes(c -> kist(c, BlockPosArgument.getLoadedBlockPos(c, "pos"))))));

		event.getDispatcher().register(VadsrijkCommando.wortel(b));
	}

	private static int kist(CommandContext<CommandSourceStack> c, BlockPos pos)
			throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		Zeldzaamheid z = Zeldzaamheid.van(StringArgumentType.getString(c, "zeldzaamheid"));
		// Without a position the chest lands at the player's height, offset by the look vector's
		// horizontal part times 3. That part is not normalised, so looking level gives 3 blocks
		// while looking 60 degrees down gives cos 60 * 3 = 1.5.
		BlockPos plek = pos != null ? pos
				: BlockPos.containing(p.position().add(p.getLookAngle().multiply(3, 0, 3)));
		// Rolls one kussenzwaard at the player's level, raised to at least 1, with the chosen
		// rarity, and hands it to the chest as a single-item result with 0 as its long value.
		ItemStack stuk = Rollen.stack(Rollen.rol(BasisTypes.van("kussenzwaard"),
				Math.max(1, Spelers.level(p)), z, p.getRandom()));
		BaasKist.plaats(p.level(), p, plek, new LootTabel.Resultaat(List.of(stuk), 0L));
		return zeg(c, "Een vallende kist (" + z.name().toLowerCase() + ") op " + plek.toShortString());
	}

	private static int getallen(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		ServerLevel sl = p.level();
		// Builds a row across the view: kijk is the horizontal look direction, rechts is it turned
		// a quarter turn around the vertical axis, and the row centre lies 5 blocks ahead and 0.6
		// below eye level.
		Vec3 kijk = p.getLookAngle().multiply(1, 0, 1).normalize();
		Vec3 rechts = new Vec3(-kijk.z, 0, kijk.x);
		Vec3 m = p.getEyePosition().add(kijk.scale(5)).add(0, -0.6, 0);
		// Seven samples cover plain, element-coloured, weak and tough hits, two crits, one
		// damage-over-time number and one number on a player.
		Getalstijl.Stijl[] st = {
				Getalstijl.van(4, false, Element.GEEN, 1.0, false, false),
				Getalstijl.van(23, false, Element.VUUR, 1.5, false, false),
				Getalstijl.van(9, false, Element.WATER, 0.7, false, false),
				Getalstijl.van(96, true, Element.ROZE, 1.0, false, false),
				Getalstijl.van(310, true, Element.NATUUR, 1.5, false, false),
				Getalstijl.van(18, false, Element.VUUR, 1.0, true, false),
				Getalstijl.van(14, false, Element.GEEN, 1.0, false, true) };
		for (int i = 0; i < st.length; i++) {
			// Samples are spaced 1.3 blocks apart around the centre: with 7 entries, (i - 3) * 1.3
			// runs from -3.9 to 3.9. Odd indices are raised 0.5 so neighbours do not overlap.
			Vec3 at = m.add(rechts.scale((i - (st.length - 1) / 2.0) * 1.3)).add(0, i % 2 * 0.5, 0);
			MutableComponent t = Getalstijl.tekst(st[i]);
			// Index 5 is the damage-over-time sample, so it gets the same steam sign that
			// Getalstijl.toon appends to merged dot numbers.
			if (i == 5) t.append(Component.literal(" \u2668"));
			Getallen.tekst(sl, at.x, at.y, at.z, t, st[i].schaal());
		}
		return 1;
	}

	/**
	 * Searches an axis-aligned cube of half-size r around the player's feet, not a sphere, and
	 * keeps only living entities. The nearest by squared distance wins, an earlier entity keeps
	 * its place on a tie, and null is returned when nothing is found.
	 */
	private static <T extends Entity> T dichtste(ServerPlayer p, Class<T> soort,
			double r) {
		List<T> l = p.level().getEntitiesOfClass(soort, new AABB(p.position(),
				p.position()).inflate(r), e -> e.isAlive());
		T best = null;
		for (T e : l) {
			if (best == null || e.distanceToSqr(p) < best.distanceToSqr(p)) best = e;
		}
		return best;
	}

	private static int zeg(CommandContext<CommandSourceStack> c, String s) {
		// The false flag keeps the message to the sender instead of also broadcasting it to other
		// operators.
		c.getSource().sendSuccess(() -> Component.literal(s), false);
		return 1;
	}
}
