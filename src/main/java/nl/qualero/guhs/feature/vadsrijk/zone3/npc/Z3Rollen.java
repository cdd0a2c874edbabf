package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Premiebord;

import org.slf4j.Logger;

/**
 * Koppelt de rollen van zone 3 aan de gedeelde rollen van {@link NpcRollen}: wat er
 * gebeurt als je een NPC aanklikt. Rollen die al gekoppeld zijn blijven staan; extra
 * gespreksopties gaan naar {@link QuestMotor#EXTRA}. Optionele onderdelen worden via
 * reflectie gezocht, zodat hun ontbreken geen crash geeft.
 */
public final class Z3Rollen {
	private static final Logger LOG = LogUtils.getLogger();
	private static final String V = "nl.qualero.guhs.feature.vadsrijk.";
	/** Eén kop thee per 6000 ticks per speler. */
	private static final long THEE_TIJD = 6_000L;
	/**
	 * Game time of the last tea given, keyed by player UUID.
	 */
	private static final Map<UUID, Long> THEE = new ConcurrentHashMap<>();

	private Z3Rollen() {}

	/**
	 * A role that is already bound keeps its earlier binding. Extra options are deduplicated by
	 * key, so calling this again adds nothing twice.
	 */
	static void koppel() {
		if (!NpcRollen.gekoppeld("premiebord")) NpcRollen.koppel("premiebord", p -> Premiebord.open(p, "premies"));
		if (!NpcRollen.gekoppeld("honingkraam")) NpcRollen.koppel("honingkraam", p -> Winkels.open(p, "z3_honingkraam"));
		// Extra opties voor de jager: de jacht en de penningwinkel.
		extra("z3_jager", "jacht", p -> true, p -> Premiebord.open(p, "jacht"));
		extra("z3_jager", "penningwinkel", p -> true, p -> Premiebord.open(p, "winkel"));
		extra("z3_veertje", "gouden_veren", GoudenVeren::kanRuilen, p -> GoudenVeren.ruil(p));
		extra("z3_wasja", "advancement", p -> Advancement.kanDoen(p), p -> Advancement.doe(p));
		if (!NpcRollen.gekoppeld("honinglift")) NpcRollen.koppel("honinglift", Z3Rollen::honinglift);
		if (!NpcRollen.gekoppeld("honingthee")) NpcRollen.koppel("honingthee", Z3Rollen::thee);
	}

	/** Voegt een keuze toe aan een NPC, zonder die dubbel aan te melden. */
	static void extra(String npc, String id,
			Predicate<ServerPlayer> zichtbaar, Consumer<ServerPlayer> doe) {
		List<QuestMotor.ExtraOptie> l = QuestMotor.EXTRA.computeIfAbsent(npc, k -> new CopyOnWriteArrayList<>());
		// The key depends only on id and is checked per NPC list. For example, "jacht" becomes
		// "vadsrijk.npc.optie.z3_jacht". Two NPCs can still each get the same option.
		String key = "vadsrijk.npc.optie.z3_" + id;
		if (l.stream().anyMatch(e -> e.tekstKey().equals(key))) return;
		l.add(new QuestMotor.ExtraOptie(key, zichtbaar, doe));
	}

	/** Brengt de speler met de honinglift omhoog of omlaag; is de lift dicht, dan alleen een melding. */
	static void honinglift(ServerPlayer p) {
		if (!Z3NpcApi.honinglift(p)) {
			p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.honinglift.dicht").withStyle(ChatFormatting.GRAY));
			return;
		}
		// Above Y 120 the ride goes down. At exactly 120 or below it goes up.
		boolean omlaag = p.getY() > 120;
		// eerst de rol, dan een adapter; lukt geen van beide, dan een melding en direct naar het andere eind
		if (NpcRollen.doe("z3_honinglift", p, omlaag ? "af" : "op")) return;
		// The names are tried in order, and the first one that handles the ride ends the search.
		if (reflectie(p, omlaag ? "af" : "op", "zone3.wereld.Z3Reizen#honinglift", "zone3.wereld.Honinglift#rij")) return;
		p.sendSystemMessage(Component.translatable(omlaag ? "vadsrijk.z3npc.honinglift.af" : "vadsrijk.z3npc.honinglift.op")
				.withStyle(ChatFormatting.GOLD));
		Z3Verhaal.zet(p, omlaag ? Z3NpcPlekken.HONINGLIFT_BENEDEN : Z3NpcPlekken.HONINGLIFT_BOVEN, 0F);
	}

	/** Geeft een kop honingthee, hooguit eens per {@link #THEE_TIJD} ticks per speler. */
	static void thee(ServerPlayer p) {
		long nu = p.level().getGameTime();
		Long vorige = THEE.get(p.getUUID());
		// The first tea is always given. Refusals do not move the timestamp. For example, tea at
		// 1000 refuses at 6999 (5999 < 6000) and gives again from 7000.
		if (vorige != null && nu - vorige < THEE_TIJD) {
			p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.thee.al")
					.withStyle(ChatFormatting.GRAY));
			return;
		}
		// Stored before the item is handed out, so the cooldown starts even if giving the item
		// fails.
		THEE.put(p.getUUID(), nu);
		Questlog.geef(p, new ItemStack(Z3NpcRegistry.item("honingthee")));
		p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.thee")
				.withStyle(ChatFormatting.LIGHT_PURPLE));
	}

	// ── reflectie ─────────────────────────────────────────────────────────────

	static boolean bestaat(String klasse) {
		try {
			// forName also initializes the class. A failing static initializer is a LinkageError
			// and so counts as not existing.
			Class.forName(V + klasse);
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/** Probeert een quest-adapter-methode: {@code (player)} of {@code (player, argument)}. */
	static boolean reflectie(ServerPlayer p, String arg, String... namen) {
		for (String naam : namen) {
			int h = naam.indexOf('#');
			Class<?> c;
			try { c = Class.forName(V + naam.substring(0, h)); }
			catch (ClassNotFoundException | LinkageError e) { continue; }
			// getMethods lists only public methods, including inherited ones. Every overload with
			// the right name is tried.
			for (Method m : c.getMethods()) {
				if (!m.getName().equals(naam.substring(h + 1)) || !Modifier.isStatic(m.getModifiers())) continue;
				Class<?>[] t = m.getParameterTypes();
				try {
					Object r;
					// isAssignableFrom also accepts a parameter declared as a supertype of
					// ServerPlayer.
					if (t.length == 1 && t[0].isAssignableFrom(ServerPlayer.class)) r = m.invoke(null, p);
					else if (t.length == 2 && t[0].isAssignableFrom(ServerPlayer.class) && t[1] == String.class) r = m.invoke(null, p, arg);
					else continue;
					// Een adapter die "false" teruggeeft laat ons doorvallen naar de volgende.
					if (r instanceof Boolean b && !b) continue;
					// A void method returns null, so it also counts as handled.
					return true;
				} catch (ReflectiveOperationException | RuntimeException e) {
					// The failure is logged, and the search goes on with the next overload or
					// name.
					LOG.warn("Vadsrijk z3 npc: adapter {} failed", naam, e);
				}
			}
		}
		return false;
	}
}
