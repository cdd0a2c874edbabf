package nl.qualero.guhs.feature.einde2.zwevers;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Event-afhandeling en commando's voor de zwevers.
 */
public final class E2ZweversEvents
{
	private E2ZweversEvents() {}
	/** Werkt elke tick de kruimelkwallen, elementdieren en leegtewalvissen bij */
	@SubscribeEvent
	public static void onLevelTick(final LevelTickEvent.Post event)
	{
		Kruimelkwallen.onLevelTick(event);
		Elementdieren.onLevelTick(event);
		Leegtewalvissen.onLevelTick(event);
	}

	// --- Zachte landing ---------------------------------------------------------------------------------

	/** Een val kort na een stuiter wordt opgevangen: de markering wordt opgeruimd en de val geannuleerd
	 * als hij binnen de termijn valt. */
	@SubscribeEvent
	public static void onFall(final LivingFallEvent event)
	{
		LivingEntity e = event.getEntity();
		CompoundTag opslag = e.getPersistentData();
		// Long.MIN_VALUE stands for "no bounce marker".
		long stuiter = opslag.getLongOr("guhs_einde2_zwevers_gestuiterd", Long.MIN_VALUE);
		if (stuiter == Long.MIN_VALUE)
		{
			return;
		}

		// Removed before the time check, so even a fall outside the window uses up the marker.
		opslag.remove("guhs_einde2_zwevers_gestuiterd"); // de markering geldt maar voor één val

		if (zachtGeland(e.level().getGameTime(), stuiter))
		{
			// Cancelling the fall event means this landing is not handled as a fall.
			event.setCanceled(true);
		}
	}

	/** Valt de landing binnen 400 ticks (20 seconden) na het stuiteren? */
	public static boolean zachtGeland(final long nu, final long stuiter)
	{
		// Inclusive window. With a bounce at 1000, a landing at 1400 is caught but 1401 is not. A
		// marker later than now never counts.
		return nu >= stuiter && nu - stuiter <= 400;
	}

	// --- Walviszicht bij binnenkomst --------------------------------------------------------------------

	/** Stuurt de walviszicht naar de speler bij het inloggen. */
	@SubscribeEvent
	public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event)
	{
		// Only server-side players get the whale view sent.
		if (event.getEntity() instanceof ServerPlayer player)
		{
			Walviszicht.stuur(player);
		}
	}

	// --- Commando's: /guhs einde2 zwevers ... -----------------------------------------------------------

	@SubscribeEvent
	public static void onCommands(final RegisterCommandsEvent event)
	{
		LiteralArgumentBuilder<CommandSourceStack> zwevers = Commands.literal("zwevers")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				// Eén van elk dier in een rij naast je
				.then(Commands.literal("rij").executes(commando -> rij(commando.getSource().getPlayerOrException())))
				// Een kruimelkwallen-zwerm twee blokken boven je
				.then(Commands.literal("zwerm").executes(commando ->
				{
					ServerPlayer player = commando.getSource().getPlayerOrException();
					// The command result is the number of jellyfish spawned.
					return Kruimelkwallen.zwerm(player.level(), player.blockPosition().above(2), player.getRandom()).size();
				}))
				// Een leegtewalvis 50 blokken voor je
				.then(Commands.literal("walvis").executes(commando ->
						walvis(commando.getSource().getPlayerOrException())))
				.then(Commands.literal("walviszicht")
						.then(Commands.literal("aan")
								.executes(commando -> zicht(commando.getSource(), commando.getSource().getPlayerOrException(), true))
								.then(Commands.argument("speler", EntityArgument.player())
										.executes(commando -> zicht(commando.getSource(), EntityArgument.getPlayer(commando, "speler"), true))))
						.then(Commands.literal("uit")
								.executes(commando -> zicht(commando.getSource(), commando.getSource().getPlayerOrException(), false))
								.then(Commands.argument("speler", EntityArgument.player())
										.executes(commando -> zicht(commando.getSource(), EntityArgument.getPlayer(commando, "speler"), false)))))
				.then(Commands.literal("slee")
						.executes(commando -> slee(commando.getSource().getPlayerOrException())));

		event.getDispatcher().register(Commands.literal("guhs")
				.then(Commands.literal("einde2").then(zwevers)));
	}

	/** Zet een leegtewalvis 50 blokken recht voor je en 14 blokken lager. */
	static int walvis(final ServerPlayer player)
	{
		// Keeps only the horizontal direction of the look.
		Vec3 kijk = player.getLookAngle().multiply(1, 0, 1);
		// Looking almost straight up or down leaves a near-zero vector, so he falls back to +Z
		// instead of normalising it.
		kijk = kijk.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : kijk.normalize();
		Vec3 plek = player.position().add(kijk.scale(50)).add(0, -14, 0);
		LeegtewalvisguhEntity walvis = Leegtewalvissen.op(player.level(), plek, player.getYRot() - 90);
		// The command result is 1 if a whale was placed, else 0.
		return walvis == null ? 0 : 1;
	}

	/** Zet één van elk dier in een rij naast je, met hun honk of thuis op hun eigen plek. */
	static int rij(final ServerPlayer player)
	{
		ServerLevel level = player.level();
		BlockPos pos = player.blockPosition();
		int n = 0;
		for (EntityType<? extends Mob> soort : List.of(E2ZweversFeature.KRUIMELKWAL.get(),
				E2ZweversFeature.VLEERMUIS_LEMURGUH.get(), E2ZweversFeature.OTTER_PINGUINGUH.get(),
				E2ZweversFeature.DAS_MOLGUH.get(), E2ZweversFeature.SCHILDPAD_EENDGUH.get()))
		{
			// A type that cannot be created is skipped. n only counts created animals, so the row
			// has no gaps.
			Mob dier = soort.create(level, EntitySpawnReason.TRIGGERED);
			if (dier == null)
			{
				continue;
			}
			// The animals are spaced 1.5 blocks apart along +X, centred on the block. The
			// jellyfish is raised 0.6.
			dier.snapTo(pos.getX() + 0.5 + n * 1.5, pos.getY() + (dier instanceof KruimelkwalEntity ? 0.6 : 0.0),
					pos.getZ() + 0.5, 0, 0);
			dier.setYHeadRot(0);
			dier.setYBodyRot(0);
			dier.setPersistenceRequired(); // geen despawn
			if (dier instanceof Elementdier elementdier)
			{
				// Set after snapTo, so the home is the animal's new spot in the row.
				elementdier.setHonk(dier.blockPosition(), 1);
			}
			else if (dier instanceof KruimelkwalEntity kruimelkwal) // geen Elementdier: krijgt een thuis
			{
				kruimelkwal.setThuis(dier.position(), 1);
			}
			level.addFreshEntity(dier);
			n++;
		}
		return n;
	}

	/** Zet de walviszicht aan of uit voor een speler. */
	private static int zicht(final CommandSourceStack source, final ServerPlayer player, final boolean ziet)
	{
		Walviszicht.zet(player, ziet);
		// Passing true also reports the change to other operators and the server log.
		source.sendSuccess(() -> Component.translatable(
				"gui.guhs.einde2_zwevers.commando.walviszicht_" + (ziet ? "aan" : "uit"),
				player.getDisplayName()), true);
		return 1;
	}

	/** Laat de dichtstbijzijnde Otter-Pinguinguh binnen 16 blokken rijden. */
	private static int slee(final ServerPlayer player)
	{
		OtterPinguinguhEntity dichtbij = null;
		for (OtterPinguinguhEntity otter : player.level().getEntities(E2ZweversFeature.OTTER_PINGUINGUH.get(),
				player.getBoundingBox().inflate(16), o -> o.isAlive()))
		{
			if (dichtbij == null || otter.distanceToSqr(player) < dichtbij.distanceToSqr(player))
			{
				dichtbij = otter;
			}
		}
		if (dichtbij == null)
		{
			return 0;
		}
		dichtbij.laatRijden(true);
		return 1;
	}
}
