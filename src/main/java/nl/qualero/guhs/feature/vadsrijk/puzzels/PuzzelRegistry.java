/*
 * Registers one block per puzzle kind in SOORTEN and nine page items under the "guhs" namespace,
 * and hooks the puzzle feature into the server. On each server start the definitions are read with
 * Puzzels.laad and the book is rebuilt, on stop every active instance is removed, every tick goes
 * to Puzzels.tick and chat goes to Puzzels.zeg. register must receive the mod bus, or the deferred
 * registers never reach the game. The gamemaster-only "puzzel" command tree lists, teleports to,
 * solves, resets, places, copies and forgets puzzles; most subcommands go through metId, which
 * resolves the id to a PuzzelDef before running.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

/**
 * De puzzel-feature op een rij: de puzzelblokken, de bladzijden, de
 * event-haakjes en het commando-gebied {@code puzzel} onder het
 * vadsrijk-commando.
 */
public final class PuzzelRegistry {

	/** Alle soorten puzzelblokken. */
	public static final List<String> SOORTEN = List.of(
			"drukplaat", "klanksteen", "voorspeelsteen", "symboolsteen",
			"probeerknop", "herstelknop",
			"spiegel", "lichtbron", "lichtdoel", "schuifblok",
			"doelvloer", "startlantaarn",
			"eindplaat", "scheur",
			"geheimdeur", "hendel",
			"fluistersteen", "sterrensteen", "sterrenkaart");

	/** Bladzijden 1–9. */
	public static final int BLADZIJDES = 9;

	/**
	 * Both registers use namespace "guhs" and take effect only once register hands them the mod
	 * bus.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

	/** Blok per soort — registerId {@code vr_pz_<soort>}. */
	private static final Map<String, DeferredBlock<PuzzelBlok>> BLOK = new HashMap<>();
	/** Bladzijden 1–9. */
	private static final List<DeferredItem<Bladzijde>> PAGINAS = new ArrayList<>();

	static {
		// Each kind gets block id "vr_pz_" plus the kind, e.g. "spiegel" becomes "vr_pz_spiegel";
		// the same kind string goes to the PuzzelBlok constructor and to eigenschappen.
		for (String soort : SOORTEN) {
			BLOK.put(soort, BLOCKS.registerBlock("vr_pz_" + soort, p -> new PuzzelBlok(p, soort), () -> eigenschappen(soort)));
		}
		for (int n = 1; n <= BLADZIJDES; n++) {
			// A final copy is needed because the lambda cannot capture the changing loop variable
			// n.
			final int nr = n;
			// Pages are added in order 1 to 9, so index n-1 of PAGINAS holds page n; bladzijde
			// relies on this.
			PAGINAS.add(ITEMS.registerItem("vr_pz_bladzijde_" + n, p -> new Bladzijde(p, nr), () -> new Item.Properties().stacksTo(1)));
		}
	}

	private PuzzelRegistry() {
	}

	/**
	 * Builds the properties in three passes: the vanilla block to copy, noOcclusion for the listed
	 * kinds, and light emission. Example "startlantaarn": copies the lantern, gets noOcclusion,
	 * and glows 15 when AAN is true, else 10.
	 */
	private static BlockBehaviour.Properties eigenschappen(String soort) {
		Block bron;
		switch (soort) {
			case "spiegel", "lichtdoel", "sterrensteen" -> bron = Blocks.AMETHYST_BLOCK;
			case "schuifblok" -> bron = Blocks.PACKED_ICE;
			case "startlantaarn" -> bron = Blocks.LANTERN;
			case "hendel" -> bron = Blocks.LEVER;
			case "sterrenkaart" -> bron = Blocks.SPRUCE_PLANKS;
			default -> bron = Blocks.STONE;
		}
		// Hardness -1 makes the block unbreakable in survival and the huge resistance withstands
		// explosions, as with bedrock; noLootTable means nothing drops.
		BlockBehaviour.Properties p = BlockBehaviour.Properties.ofFullCopy(bron)
				.strength(-1F, 3_600_000F)
				.noLootTable();
		switch (soort) {
			case "drukplaat", "eindplaat", "probeerknop", "herstelknop", "hendel", "startlantaarn" ->
					p = p.noOcclusion();
			default -> {
			}
		}
		switch (soort) {
			// These kinds read the AAN state, so they glow 10 when on and go dark (0) when off.
			case "klanksteen", "lichtdoel", "doelvloer", "eindplaat", "drukplaat" -> {
				p = p.lightLevel(s -> s.getValue(PuzzelBlok.AAN) ? 10 : 0);
			}
			case "startlantaarn" -> {
				p = p.lightLevel(s -> s.getValue(PuzzelBlok.AAN) ? 15 : 10);
			}
			case "sterrensteen" -> {
				p = p.lightLevel(s -> s.getValue(PuzzelBlok.AAN) ? 12 : 2);
			}
			// Fixed light levels here ignore the block state.
			case "lichtbron" -> {
				p = p.lightLevel(s -> 12);
			}
			case "fluistersteen", "scheur" -> {
				p = p.lightLevel(s -> 3);
			}
			default -> {
			}
		}
		return p;
	}

	@Nullable
	public static PuzzelBlok blok(String soort) {
		// An unknown kind yields null instead of an exception.
		DeferredBlock<PuzzelBlok> b = BLOK.get(soort);
		return b == null ? null : b.get();
	}

	@Nullable
	public static Item bladzijde(int n) {
		// Only 1 to PAGINAS.size() is valid: n=0 or n=10 gives null, while n=3 returns
		// PAGINAS.get(2).
		return n < 1 || n > PAGINAS.size() ? null : PAGINAS.get(n - 1).get();
	}

	/**
	 * Hands both deferred registers to the mod bus and adds the game-bus listeners and the tick
	 * callback.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		PuzzelBoek.registreer();

		// laden bij elke start; bij stop alle actieve puzzels verwijderen
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
			// Definitions are read first, then the book is rebuilt from them.
			Puzzels.laad(e.getServer());
			PuzzelBoek.herbouw();
		});
		// Iterates a snapshot of the ids, so removing instances does not walk the live key set
		// while it is being changed.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) ->
				List.copyOf(Puzzels.alleInst().keySet()).forEach(Puzzels::verwijder));
		// Runs Puzzels.tick every server tick through TikWacht, under the given label.
		TikWacht.post("PuzzelRegistry:120", e -> Puzzels.tick(e.getServer()));
		// "zeg" in chat
		NeoForge.EVENT_BUS.addListener((ServerChatEvent e) -> {
			// When Puzzels.zeg takes the message (returns true), the chat event is cancelled so
			// the text is not broadcast.
			if (Puzzels.zeg(e.getPlayer(), e.getRawText())) {
				e.setCanceled(true);
			}
		});
		// TegelPatch and ZandHerstel register their own commands on the same event.
		NeoForge.EVENT_BUS.addListener(PuzzelRegistry::commando);
		NeoForge.EVENT_BUS.addListener(TegelPatch::commando);
		NeoForge.EVENT_BUS.addListener(ZandHerstel::commando);
	}

	/**
	 * Uitvoering van een subcommando {@code <naam> <id>}, met de al
	 * opgezochte puzzel.
	 */
	@FunctionalInterface
	interface Uitvoer {
		/**
		 * Gets the command context, the executing player and the already resolved definition; its
		 * int is the command result.
		 */
		int doe(CommandContext<CommandSourceStack> c, ServerPlayer p, PuzzelDef d) throws CommandSyntaxException;
	}

	/**
	 * Builds "<naam> <id>" with suggestions from all definition ids. An unknown id sends a failure
	 * and returns 0; a source that is not a player makes getPlayerOrException throw a
	 * CommandSyntaxException.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> metId(String naam, Uitvoer u) {
		return Commands.literal(naam).then(Commands.argument("id", StringArgumentType.word())
				.suggests((c, b) -> SharedSuggestionProvider.suggest(Puzzels.defs().stream().map(PuzzelDef::id), b))
				.executes(c -> {
					PuzzelDef d = Puzzels.def(StringArgumentType.getString(c, "id"));
					if (d == null) {
						c.getSource().sendFailure(Component.literal("Onbekende puzzel (zie /guhs vadsrijk puzzel lijst)"));
						return 0;
					}
					return u.doe(c, c.getSource().getPlayerOrException(), d);
				}));
	}

	/** Teleporteert de speler naar een plek in het rijk, zo nodig eerst naar binnen. */
	static void naar(ServerPlayer p, Vec3 v) {
		// Without the realm level nothing happens and the caller is not told.
		ServerLevel sl = Vadsrijk.level(p.level().getServer());
		if (sl == null) {
			return;
		}
		// A player outside the realm is first brought in with naarBinnen, then teleported to the
		// exact spot.
		if (!Vadsrijk.in(p)) {
			VadsrijkCommando.naarBinnen(p, false);
		}
		// Arrives with zero velocity, keeps the current yaw and levels the pitch to 0.
		p.teleport(new TeleportTransition(sl, v, Vec3.ZERO, p.getYRot(), 0F, TeleportTransition.DO_NOTHING));
	}

	/**
	 * Every subcommand needs gamemaster permission; the tree hangs under the realm root from
	 * VadsrijkCommando.wortel.
	 */
	private static void commando(RegisterCommandsEvent event) {
		LiteralArgumentBuilder<CommandSourceStack> k = Commands.literal("puzzel")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

		k.then(Commands.literal("lijst").executes(c -> {
			ServerPlayer p = c.getSource().getPlayerOrException();
			PuzzelData data = PuzzelData.get(c.getSource().getServer());
			for (PuzzelDef d : Puzzels.defs()) {
				// A placed puzzle shows its origin; otherwise the anchor point, or "ONTBREEKT"
				// plus the anchor's name when no point exists.
				PuzzelData.Plek pl = data.plek(d.id());
				String waar = pl != null
						? pl.origin().toShortString()
						: "nog niet geplaatst (anker " + (d.anker().punt() == null
								? "ONTBREEKT: " + d.anker().plek() : d.anker().punt().toShortString()) + ")";
				// Solved puzzles for this player get a green ✔, the others a white dot.
				p.sendSystemMessage(Component.literal((PuzzelSpeler.opgelost(p, d.id()) ? "✔ " : "· ") + d.id() + " [z" + d.zone() + ", " + d.soort() + "] ")
						.withStyle(PuzzelSpeler.opgelost(p, d.id()) ? ChatFormatting.GREEN : ChatFormatting.WHITE)
						.append(Component.translatable(d.naamKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
						.append(Component.literal(" @ " + waar).withStyle(ChatFormatting.GRAY)));
			}
			// The result equals the number of definitions listed.
			return Puzzels.defs().size();
		}));
		// naar de puzzel toe
		k.then(metId("tp", (c, p, d) -> {
			// A placed instance means standing in front of it via kijkPlek.
			Puzzels.Inst in = Puzzels.inst(d.id());
			if (in != null) {
				// ervoor, kijkend naar de puzzel
				naar(p, PuzzelStempel.kijkPlek(in.origin, d));
				return 1;
			}
			// nog niet geplaatst: naar zijn anker
			BlockPos a = d.anker().punt();
			if (a == null) {
				c.getSource().sendFailure(Component.literal("Het anker " + d.anker().plek() + " bestaat niet (meer)"));
				return 0;
			}
			// atBottomCenterOf gives the block's centre at floor height; adding 1 in y puts the
			// player on top of the anchor block.
			naar(p, Vec3.atBottomCenterOf(a).add(0, 1, 0));
			p.sendSystemMessage(Component.literal("Nog niet geplaatst: hij verschijnt zo hier in de buurt. Doe de tp nog eens om er vlak voor te staan.")
					.withStyle(ChatFormatting.GRAY));
			return 1;
		}));
		// oplossen via de echte invoer
		k.then(metId("los", (c, p, d) -> {
			Puzzels.Inst in = Puzzels.inst(d.id());
			if (in == null) {
				c.getSource().sendFailure(Component.literal("Nog niet geplaatst: eerst /guhs vadsrijk puzzel tp " + d.id()));
				return 0;
			}
			// andere wereld of verder dan 20 blokken: eerst ernaartoe
			if (p.level() != in.level || p.distanceToSqr(in.midden().getCenter()) > 400) {
				naar(p, PuzzelStempel.kijkPlek(in.origin, d));
			}
			// The outcome of PuzzelDev.los sets both the coloured message and the 1/0 result.
			boolean ok = PuzzelDev.los(in, p);
			p.sendSystemMessage(Component.literal(ok ? "Opgelost via de echte invoer." : "Niet gelukt! (zie log)")
					.withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
			return ok ? 1 : 0;
		}));
		k.then(metId("reset", (c, p, d) -> {
			Puzzels.Inst in = Puzzels.inst(d.id());
			// Without an instance there is nothing to reset, but the confirmation is still sent;
			// after herstel the mistakes and rotations are cleared too.
			if (in != null) {
				Puzzels.herstel(in); // terug naar de ontwerpstaat
				in.fouten.clear(); // en alle pogingen/tips vergeten
				in.draaien.clear();
			}
			p.sendSystemMessage(Component.literal("Puzzel teruggezet (en je pogingen/tips vergeten)").withStyle(ChatFormatting.GRAY));
			return 1;
		}));
		// naam, uitleg, tips en antwoorden tonen, zonder hem te spelen
		k.then(metId("hint", (c, p, d) -> {
			p.sendSystemMessage(Component.translatable(d.naamKey()).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
			// Shows the four text parts through d.key.
			for (String deel : List.of("uitleg", "hint1", "hint2", "aanwijzing")) {
				p.sendSystemMessage(Component.literal(deel + ": ").withStyle(ChatFormatting.GRAY)
						.append(Component.translatable(d.key(deel))));
			}
			// Answers are shown only when the definition has any words.
			if (!d.woorden().isEmpty()) {
				p.sendSystemMessage(Component.literal("antwoorden: " + String.join(", ", d.woorden())).withStyle(ChatFormatting.GRAY));
			}
			return 1;
		}));
		// Does not use metId: an unknown id returns 0 without a failure message, and "opnieuw"
		// passes true to PuzzelStempel.plaats.
		k.then(Commands.literal("plaats")
				.then(Commands.argument("id", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(Puzzels.defs().stream().map(PuzzelDef::id), b))
						.executes(c -> {
							PuzzelDef d = Puzzels.def(StringArgumentType.getString(c, "id"));
							return d == null ? 0 : plaats(c, c.getSource().getPlayerOrException(), d, false);
						})
						.then(Commands.literal("opnieuw").executes(c -> {
							PuzzelDef d = Puzzels.def(StringArgumentType.getString(c, "id"));
							return d == null ? 0 : plaats(c, c.getSource().getPlayerOrException(), d, true);
						}))));
		// testkopie voor je neus, niet op de vaste plek
		k.then(metId("hier", (c, p, d) -> {
			ServerLevel sl = p.level();
			// The offset is along world axes, whatever way the player faces: x shifts by half the
			// width (integer division, width 7 gives -3) and z by +2.
			BlockPos o = p.blockPosition().offset(-(d.breed() / 2), 0, 2);
			PuzzelStempel.stempel(sl, d, o);
			// The true flag marks a test copy; herstel then puts it into its design state.
			Puzzels.Inst in = Puzzels.activeer(d, sl, o, true); // testkopie
			Puzzels.herstel(in); // in de ontwerpstaat zetten
			p.sendSystemMessage(Component.literal("Testkopie van " + d.id() + " vóór je neergezet (telt niet als de echte plek).").withStyle(ChatFormatting.GRAY));
			return 1;
		}));
		// vergeet een puzzel (of "alles") bij de speler zelf, zodat de beloning opnieuw kan
		k.then(Commands.literal("vergeet")
				.then(Commands.argument("id", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(
								Stream.concat(Stream.of("alles"),
										Puzzels.defs().stream().map(PuzzelDef::id)), b))
						.executes(c -> {
							String id = StringArgumentType.getString(c, "id");
							// "alles" becomes null, which vergeet treats as wiping all puzzle
							// data.
							PuzzelSpeler.vergeet(c.getSource().getPlayerOrException(), id.equals("alles") ? null : id);
							c.getSource().sendSuccess(() -> Component.literal("Vergeten: " + id + " (de beloning kan opnieuw)"), false);
							return 1;
						})));
		// aan/uit: sterrenpuzzels testen zonder op de nacht te wachten
		k.then(Commands.literal("nacht").executes(c -> {
			// A single flag for the whole server, not per player; each call flips it.
			Puzzels.nachtForceren = !Puzzels.nachtForceren;
			c.getSource().sendSuccess(() -> Component.literal("Sterrenpuzzels doen alsof het nacht is: " + Puzzels.nachtForceren), false);
			return 1;
		}));
		k.then(Commands.literal("herlaad").executes(c -> {
			// Same reload order as on server start; the result is the count read.
			int n = Puzzels.laad(c.getSource().getServer());
			PuzzelBoek.herbouw();
			c.getSource().sendSuccess(() -> Component.literal(n + " puzzels gelezen"), false);
			return n;
		}));
		// zelf een bladzijde ophalen
		k.then(Commands.literal("bladzijde").then(Commands.argument("n", IntegerArgumentType.integer(1, BLADZIJDES)).executes(c -> {
			ServerPlayer p = c.getSource().getPlayerOrException();
			int n = IntegerArgumentType.getInteger(c, "n");
			// Marks the page as read, then gives the item; geef drops it when the inventory is
			// full.
			Bladzijde.lees(p, n);
			PuzzelSpeler.geef(p, new ItemStack(bladzijde(n)));
			return 1;
		})));
		event.getDispatcher().register(VadsrijkCommando.wortel(k));
	}

	/**
	 * Places in the realm level, not the player's level; a null origin means no anchor or an
	 * unloaded area.
	 */
	private static int plaats(CommandContext<CommandSourceStack> c, ServerPlayer p, PuzzelDef d, boolean opnieuw) {
		MinecraftServer server = c.getSource().getServer();
		ServerLevel sl = Vadsrijk.level(server);
		if (sl == null) {
			return 0;
		}
		BlockPos o = PuzzelStempel.plaats(sl, d, opnieuw);
		if (o == null) {
			c.getSource().sendFailure(Component.literal("Anker ontbreekt of het gebied is niet geladen (ga er eerst heen met tp)"));
			return 0;
		}
		p.sendSystemMessage(Component.literal(d.id() + " staat op " + o.toShortString()).withStyle(ChatFormatting.GRAY));
		return 1;
	}
}
