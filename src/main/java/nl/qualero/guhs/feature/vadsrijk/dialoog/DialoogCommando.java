package nl.qualero.guhs.feature.vadsrijk.dialoog;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Dialoog-commando's om het dialoogpaneel te testen:
 * <ul>
 *   <li>{@code dialoog demo} – een scene met regels van verschillende sprekers, een doel en vijf opties.</li>
 *   <li>{@code dialoog vol} – één regel met de volledige keuzelijst.</li>
 *   <li>{@code dialoog oud} – wisselt per speler tussen de oude en de nieuwe dialoog.</li>
 * </ul>
 */
public final class DialoogCommando {

	/** Sleutel van de demo-scene. */
	public static final String SLEUTEL = "vr_dialoog_demo";

	/**
	 * Translation-key prefix for lines 0..7, "vol" and the "doel.*" keys.
	 */
	static final String DEMO = "vadsrijk.dialoog.demo.";
	/** Emotie per demo-regel (index ↔ {@link #DEMO}0..7); {@code null} = geen. */
	static final Emotie[] DEMO_EMOTIES = {
			null, Emotie.BLIJ, Emotie.VERDRIETIG, Emotie.VERRAST,
			Emotie.BOOS, null, Emotie.NEUTRAAL, null
	};
	/** Per speler het doel dat bij de demo-scene hoort. */
	static final Map<UUID, CompoundTag> DOEL_VOLGEND = new ConcurrentHashMap<>();

	private DialoogCommando() {
	}

	static void register(RegisterCommandsEvent event) {
		// Antwoord-luisteraar: elke keuze sluit de scene.
		Praat.luister(SLEUTEL, (p, spreker, optie) -> {
			// A negative option means nothing was chosen, and the scene stays open.
			if (optie < 0) return; // geen keuze
			Praat.sluit(p);
			p.sendSystemMessage(Component.translatable("vadsrijk.dialoog.demo.gekozen", optie)
					.withStyle(ChatFormatting.LIGHT_PURPLE));
		});

		final LiteralArgumentBuilder<CommandSourceStack> d = Commands.literal("dialoog")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

		d.then(Commands.literal("demo").executes(c -> {
			// Throws a command error when the source is not a player.
			demo(c.getSource().getPlayerOrException());
			return 1;
		}));
		d.then(Commands.literal("vol").executes(c -> {
			vol(c.getSource().getPlayerOrException());
			return 1;
		}));
		d.then(Commands.literal("oud").executes(c -> {
			final ServerPlayer p = c.getSource().getPlayerOrException();
			// Toggles membership. If add succeeds, the player is now in OUD (oud = true).
			// Otherwise remove succeeds, so oud = !true = false.
			final boolean oud = RijkDialoog.OUD.add(p.getUUID()) || !RijkDialoog.OUD.remove(p.getUUID());
			c.getSource().sendSuccess(() -> Component.translatable(oud
					? "vadsrijk.dialoog.cmd.oud" : "vadsrijk.dialoog.cmd.nieuw"), false);
			return 1;
		}));
		// Registered under the shared Vadsrijk root instead of as a top-level command.
		event.getDispatcher().register(VadsrijkCommando.wortel(d));
	}

	/** De demo-scene: acht regels, een aangeboden doel en vijf opties. */
	public static void demo(ServerPlayer p) {
		// There are eight lines, matching the eight entries of DEMO_EMOTIES by index.
		final List<Praat.Regel> r = new ArrayList<>();
		r.add(new Praat.Regel(null, "vadsrijk.npc.verteller", DEMO + "0"));
		r.add(new Praat.Regel(null, "vadsrijk.npc.naam.oma_truus", DEMO + "1"));
		r.add(new Praat.Regel(null, "vadsrijk.npc.naam.z2_poollicht", DEMO + "2"));
		r.add(new Praat.Regel(null, "vadsrijk.npc.naam.z3_imker_1", DEMO + "3"));
		r.add(new Praat.Regel(null, "vadsrijk.z3npc.imker.naam", DEMO + "4"));
		r.add(new Praat.Regel(p, "vadsrijk.npc.jij", DEMO + "5"));
		r.add(new Praat.Regel(null, "vadsrijk.npc.naam.trainer_ridder", DEMO + "6"));
		r.add(new Praat.Regel(null, "vadsrijk.npc.naam.oma_truus", DEMO + "7"));
		// One entry per player, overwritten by every demo or vol call. Here it is an offered step
		// with the flag false.
		DOEL_VOLGEND.put(p.getUUID(), RijkDialoog.doel("aanbod", new QuestStap("demo", false,
				Component.translatable(DEMO + "doel.titel"),
				Component.translatable(DEMO + "doel.wat"),
				Component.translatable(DEMO + "doel.waar"), null, null)));
		Praat.scene(p, SLEUTEL, r,
				new Praat.Optie(1, "vadsrijk.npc.optie.ja"),
				new Praat.Optie(2, "vadsrijk.npc.optie.rol.winkel"),
				new Praat.Optie(3, "vadsrijk.npc.optie.reiskaart"),
				new Praat.Optie(4, "vadsrijk.npc.optie.vlieg.kandijkom"),
				new Praat.Optie(5, "vadsrijk.npc.optie.later"));
	}

	/** Eén regel met de volledige keuzelijst en een actief doel. */
	public static void vol(ServerPlayer p) {
		final List<Praat.Optie> o = new ArrayList<>();
		final String[] keys = {
				"vadsrijk.npc.optie.ja",
				"vadsrijk.npc.optie.rol.winkel", "vadsrijk.npc.optie.rol.bank",
				"vadsrijk.npc.optie.rol.stal", "vadsrijk.npc.optie.rol.smid",
				"vadsrijk.npc.optie.reiskaart", "vadsrijk.npc.optie.vlieg.zwamzoet",
				"vadsrijk.npc.optie.vlieg.kandijkom.slot", "vadsrijk.npc.optie.later"
		};
		// Ids start at 10, so nine keys give ids 10..18, clear of the demo's 1..5. Both scenes
		// share SLEUTEL, so any choice closes either one.
		for (int i = 0; i < keys.length; i++) o.add(new Praat.Optie(10 + i, keys[i]));
		DOEL_VOLGEND.put(p.getUUID(), RijkDialoog.doel("actief", new QuestStap("demo", true,
				Component.translatable(DEMO + "doel.titel"),
				Component.translatable(DEMO + "doel.wat"),
				Component.translatable(DEMO + "doel.waar"), null, null)));
		Praat.scene(p, SLEUTEL,
				java.util.List.of(new Praat.Regel(null, "vadsrijk.npc.naam.oma_truus", DEMO + "vol")),
				o.toArray(new Praat.Optie[0]));
	}
}
