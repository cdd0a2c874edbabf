package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** Bepaalt per speler welke marker boven een GUH staat en stuurt die markers naar de client,
 *  alleen wanneer er iets veranderd is. */
public final class NpcMarkers {
	/** De byte-codes van de markers. */
	public static final byte GEEN = 0, ZIJ = 1, HOOFD = 2, INLEVEREN = 3, PRATEN = 4;

	/** De hash van de laatst verstuurde markers per speler. */
	private static final Map<UUID, Integer> LAATST = new HashMap<>();

	/** Spelers die bij de volgende ronde hoe dan ook opnieuw markers krijgen. */
	private static final Set<UUID> VIES = new HashSet<>();

	private NpcMarkers() {}

	/** Laat de volgende ronde de markers voor deze speler opnieuw versturen. */
	public static void vies(final ServerPlayer speler) {
		// The flag is consumed by the next send in tick.
		VIES.add(speler.getUUID());
	}

	/** De marker van deze NPC voor deze speler: inleveren gaat voor praten, daarna een beschikbare
	 *  hoofd- of zijquest. */
	public static byte marker(final ServerPlayer speler, final String npc) {
		/* voorrang: inleveren > praten-doel */
		byte beste = GEEN;
		for (final Quest q : Questlog.actieve(speler)) {
			// Returns at once, so a quest ready to hand in here wins even over a talk goal found
			// in an earlier quest.
			if (q.inleveren().equals(npc) && Questlog.allesKlaar(speler, q)) return INLEVEREN;
			for (int i = 0; i < q.doelen().size(); i++) {
				final Quest.Doel d = q.doelen().get(i);
				// Talk and escort goals for this NPC only count while unfinished; later matches
				// keep the same PRATEN value.
				if ((d.type() == Quest.Doel.Type.PRAAT || d.type() == Quest.Doel.Type.ESCORTE) && d.doel().equals(npc) && !Questlog.doelKlaar(speler, q, i))
					beste = PRATEN;
			}
		}
		// An open talk or escort goal hides any quest this NPC could still give.
		if (beste != GEEN) return beste;
		for (final Quest q : Quests.alle().values()) {
			// Auto quests only get a marker when they are main-line; the first match in
			// Quests.alle() order decides between HOOFD and ZIJ.
			if (q.gever().equals(npc) && (!q.auto() || q.hoofd()) && Questlog.beschikbaar(speler, q))
				return q.hoofd() ? HOOFD : ZIJ;
		}
		return GEEN;
	}

	/** Eens per seconde: per speler de markers van de GUHs binnen 48 blokken. */
	static void tick(final MinecraftServer server) {
		// Runs on one tick in every 20 (count modulo 20 equal to 13), which is once per second at
		// 20 ticks per second.
		if (server.getTickCount() % 20 != 13) return;
		final ServerLevel niveau = Vadsrijk.level(server);
		if (niveau == null) return;
		for (final ServerPlayer speler : niveau.players()) {
			final List<Integer> ids = new ArrayList<>();
			final List<Byte> soorten = new ArrayList<>();
			// inflate(48) grows the player's box by 48 on every axis, so the range is a box, not a
			// sphere.
			for (final RijkGuh guh : niveau.getEntitiesOfClass(RijkGuh.class,
							speler.getBoundingBox().inflate(48))) {
				final byte m = marker(speler, guh.npcId());
				if (m != GEEN) {
					ids.add(guh.getId());
					soorten.add(m);
				}
			}
			final int[] idArray = ids.stream().mapToInt(Integer::intValue).toArray();
			final byte[] soortArray = new byte[soorten.size()];
			// Copied by hand because a List<Byte> cannot be streamed straight into a byte[].
			for (int i = 0; i < soortArray.length; i++) soortArray[i] = soorten.get(i);
			/* Alleen versturen als er iets veranderd is, of als de speler als vies gemarkeerd staat */
			final int hash = 31 * Arrays.hashCode(idArray) + Arrays.hashCode(soortArray);
			final Integer vorige = LAATST.get(speler.getUUID());
			// Short-circuit order matters: the dirty flag is only removed when it alone triggers
			// the send. If the hash already changed, the flag stays set and causes one more send
			// next round.
			if (vorige == null || vorige.intValue() != hash || VIES.remove(speler.getUUID())) {
				LAATST.put(speler.getUUID(), hash);
				NpcPayloads.stuur(speler, new NpcPayloads.Markers(idArray, soortArray));
			}
		}
	}

	/** Vergeet de opgeslagen staat van een speler. */
	static void vergeet(final UUID speler) {
		// Both maps are keyed by UUID and only shrink here or when a send consumes the flag;
		// without this call, entries for departed players remain.
		LAATST.remove(speler);
		VIES.remove(speler);
	}
}
