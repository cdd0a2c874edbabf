/*
 * Registers the zone-3 NPCs with the shared NPC tables. init first copies the spot, quest-target
 * and boss maps of Z3NpcPlekken into the shared maps of NpcPlekken and QuestPlek, plus any
 * optional NpcPlekken fields found by reflection. It then builds one NpcDef per NPC through the
 * npc helpers, which look up each spawn point by id in Z3NpcPlekken.NPC before handing the
 * definition to Npcs.voegToe. The bridge NPCs and guards are generated in loops rather than listed
 * one by one. A static flag with a synchronized init makes later calls return without adding
 * anything twice.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;

/**
 * De NPC's van zone 3. Dit bestand voegt data toe, geen spelogica: de plekken uit
 * {@link Z3NpcPlekken} gaan naar de gedeelde kaarten, en per NPC wordt een
 * {@link NpcDef} gebouwd en via {@link Npcs#voegToe} toegevoegd.
 */
public final class Z3Npcs {
	private Z3Npcs() {}

	/**
	 * Set at the start of init, before any copying or adding, so a call that throws partway (for
	 * example on a missing spot) still counts as done and later calls return at once.
	 */
	private static boolean klaar;

	/**
	 * Shorthand for the common case of normal size: forwards with scale 1.0F.
	 */
	private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g,
			@Nullable String rol, GuhClothes... kleren) {
		npc(id, yaw, v, g, rol, 1.0F, kleren);
	}

	/**
	 * A float literal placed before the clothes selects this overload instead of the one above, as
	 * in the 1.15F calls below; without it the clothes go straight into the varargs.
	 */
	private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g,
			@Nullable String rol, float maat, GuhClothes... kleren) {
		// The spot is read from the zone-3 map itself, not the shared NpcPlekken.NPC, so the copy
		// at the top of init is not what makes this lookup succeed.
		BlockPos plek = Z3NpcPlekken.NPC.get(id);
		// A missing spot aborts the rest of init; NPCs added before it stay registered.
		if (plek == null) throw new IllegalStateException("no spot for zone-3 npc " + id);
		// The clothes keep the order in which they were passed.
		Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren), g, rol, maat));
	}

	/**
	 * synchronized together with the klaar check lets concurrent callers run the body only once.
	 */
	public static synchronized void init() {
		if (klaar) return;
		klaar = true;
		// De spawnpunten, quest-bestemmingen en bazen naar de gedeelde kaarten.
		NpcPlekken.NPC.putAll(Z3NpcPlekken.NPC);
		// The same POI map goes into both NpcPlekken and QuestPlek; putAll replaces any existing
		// entry with the same key.
		NpcPlekken.POI.putAll(Z3NpcPlekken.POI);
		QuestPlek.POI.putAll(Z3NpcPlekken.POI);
		QuestPlek.GEBIED.putAll(Z3NpcPlekken.GEBIED_DOEL);
		QuestPlek.BAAS.putAll(Z3NpcPlekken.BAAS);
		// Via reflectie: deze velden in NpcPlekken worden alleen gevuld als ze bestaan.
		vulTracker("GEBIED_DOEL", Z3NpcPlekken.GEBIED_DOEL);
		// Each vulTracker call quietly does nothing when NpcPlekken has no public field with that
		// name.
		vulTracker("KAMPVUUR", Z3NpcPlekken.KAMPVUUR);
		vulTracker("BAAS", Z3NpcPlekken.BAAS);

		npc("z3_kapitein", 90,  GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "luchtschip_z3",
				GuhClothes.BALLONPET, GuhClothes.BALLONBRIL,
				GuhClothes.STRIPED_SWEATER, GuhClothes.RED_BOWTIE);
		// Passes null as the role and 1.15F as the scale, so this NPC is larger and has no role
		// attached.
		npc("z3_raatje", 180, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null, 1.15F,
				GuhClothes.BZG_STROHOED, GuhClothes.STRIPED_SWEATER, GuhClothes.BURGEMEESTERSSJERP);
		npc("z3_wasja",  180, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "ordetempel", 1.15F,
				GuhClothes.STERRENKIJKERSMUTS, GuhClothes.STERRENCAPE, GuhClothes.STRIPED_SWEATER);
		npc("z3_veertje",270, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "stal", 1.1F,
				GuhClothes.JOCKEY_PET, GuhClothes.JOCKEY_JASJE, GuhClothes.BOERDERIJ_ZAKDOEK);

		// ── De handelaren ─────────────────────────────────────────────────────
		npc("z3_cafe",     90,  GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "honingthee", 1.1F,
				GuhClothes.SMUL_BAKKERSMUTS, GuhClothes.STRIPED_SWEATER, GuhClothes.SMUL_SCHORT);
		npc("z3_jager",    180, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "premiebord", 1.1F,
				GuhClothes.SAFARI_HOEDJE, GuhClothes.SAFARI_VESTJE, GuhClothes.SAFARI_VERREKIJKER);
		npc("z3_smid",     90,  GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "smid", 1.15F,
				GuhClothes.BUILDER_HELMET, GuhClothes.STRIPED_SWEATER, GuhClothes.GRILL_SCHORT);
		npc("z3_juwelier", 90,  GuhVariant.MINT, NpcDef.Gedrag.STAAN, "juwelier",
				GuhClothes.MONOCLE, GuhClothes.STRIPED_SWEATER, GuhClothes.KNUS_SJAALTJE);
		npc("z3_winkel",   270, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "honingkraam",
				GuhClothes.ZONNEHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.TUINSCHORTJE);
		npc("z3_wapens",   270, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "wapenwinkel",
				GuhClothes.EYEPATCH, GuhClothes.STRIPED_SWEATER, GuhClothes.KNIGHT_ARMOUR);
		npc("z3_kleermaker", 90, GuhVariant.MINT, NpcDef.Gedrag.STAAN, "kleermaker",
				GuhClothes.THEEMUTSJE, GuhClothes.STRIPED_SWEATER, GuhClothes.BLOESEMKRANSJE);
		npc("z3_markt",    0,  GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "markt",
				GuhClothes.KERMIS_HOED, GuhClothes.STRIPED_SWEATER, GuhClothes.KERMIS_STRIK);

		// ── Bewoners ──────────────────────────────────────────────────────────
		npc("z3_stalguh",   90,  GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, "stal",
				GuhClothes.BOERDERIJ_HOEDJE, GuhClothes.OVERALLS, GuhClothes.BOERDERIJ_ZAKDOEK);
		npc("z3_liftguh",   0,   GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "honinglift",
				GuhClothes.KARRETJES_CONDUCTEURSPETJE, GuhClothes.STRIPED_SWEATER,
				GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
		npc("z3_opa_bast",  90,  GuhVariant.GOLDEN, NpcDef.Gedrag.ZITTEN, null,
				GuhClothes.BZG_STROHOED, GuhClothes.STRIPED_SWEATER, GuhClothes.BIEB_LEESBRIL);
		// klein, wandelend
		npc("z3_zoemer",    0,   GuhVariant.GOLDEN, NpcDef.Gedrag.SLENTER, null, 0.7F,
				GuhClothes.OORSTRIKJE_GEEL, GuhClothes.STRIPED_SWEATER, GuhClothes.HEMEL_WOLKENVLEUGELTJES);
		npc("z3_honingbij", 180, GuhVariant.GOLDEN, NpcDef.Gedrag.SLENTER, null, 0.75F,
				GuhClothes.GLIM_ANTENNETJES, GuhClothes.STRIPED_SWEATER, GuhClothes.HEMEL_WOLKENVLEUGELTJES);
		npc("z3_raatwever", 90,  GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
				GuhClothes.THEEMUTSJE, GuhClothes.STRIPED_SWEATER, GuhClothes.TUINSCHORTJE);
		// bloesem, druppel, lampion
		npc("z3_bloesem",   270, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.SLENTER, null,
				GuhClothes.BLOESEMKRANSJE, GuhClothes.STRIPED_SWEATER);
		npc("z3_druppel",   180, GuhVariant.GOLDEN, NpcDef.Gedrag.SLENTER, null,
				GuhClothes.FEESTHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.SLINGER_SJAALTJE);
		npc("z3_lampion",   270, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null,
				GuhClothes.LICHTJES_PADDENSTOELHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.KNUS_SJAALTJE);
		npc("z3_imker_1",   0,   GuhVariant.GOLDEN, NpcDef.Gedrag.SLENTER, null,
				GuhClothes.BZG_STROHOED, GuhClothes.STRIPED_SWEATER, GuhClothes.TUINSCHORTJE);
		npc("z3_imker_2",   180, GuhVariant.CHOCO, NpcDef.Gedrag.SLENTER, null, GuhClothes.ZONNEHOEDJE,
				GuhClothes.STRIPED_SWEATER, GuhClothes.TUINSCHORTJE);
		npc("z3_imker_3",   90,  GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null,
				GuhClothes.BZG_STROHOED, GuhClothes.BZG_OVERALL, GuhClothes.KNUS_SJAALTJE);
		npc("z3_kuikenhoeder", 270, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null,
				GuhClothes.BOERDERIJ_HOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.PLUKMANDJE);
		npc("z3_kind_1",    90,  GuhVariant.GOLDEN, NpcDef.Gedrag.SLENTER, null, 0.7F,
				GuhClothes.OORSTRIKJE_ROZE, GuhClothes.STRIPED_SWEATER, GuhClothes.HEMEL_WOLKENVLEUGELTJES);
		npc("z3_kind_2",    270, GuhVariant.CHOCO, NpcDef.Gedrag.SLENTER, null, 0.7F,
				GuhClothes.BABYMUTSJE, GuhClothes.STRIPED_SWEATER, GuhClothes.HEMEL_WOLKENVLEUGELTJES);
		npc("z3_postguh",   0,   GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null,
				GuhClothes.POLICE_CAP, GuhClothes.STRIPED_SWEATER, GuhClothes.CAMPINGMARKT_RUGZAK);
		npc("z3_bladwachter", 180, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "kampwacht", 1.1F,
				GuhClothes.KNIGHT_HELMET, GuhClothes.STRIPED_SWEATER, GuhClothes.BLOESEMKRANSJE);
		npc("z3_lusje",     90,  GuhVariant.MINT, NpcDef.Gedrag.STAAN, null,
				GuhClothes.DETECTIVE_PET, GuhClothes.STRIPED_SWEATER, GuhClothes.DOOLHOF_KOMPAS);
		npc("z3_herbergier",90,  GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "winkel",
				GuhClothes.GRILL_KOKSMUTS, GuhClothes.STRIPED_SWEATER, GuhClothes.GRILL_SCHORT);

		// ── De nieuwe soorten guhs ────────────────────────────────────────────
		// elk een eigen variant, met kleren erbij
		npc("z3_knoest",    270, GuhVariant.BOSWACHTERGUH, NpcDef.Gedrag.STAAN, null, 0.8F,
				GuhClothes.LICHTJES_PADDENSTOELHOEDJE, GuhClothes.GLIM_ANTENNETJES);
		npc("z3_wortelien", 180, GuhVariant.BEVERGUH, NpcDef.Gedrag.STAAN, null, 1.1F,
				GuhClothes.TUINHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.BURGEMEESTERSSJERP);
		npc("z3_molenaar",  90,  GuhVariant.BEVERGUH, NpcDef.Gedrag.STAAN, null,
				GuhClothes.BOERDERIJ_HOEDJE, GuhClothes.OVERALLS, GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
		npc("z3_theeguh",   0,   GuhVariant.KIKKERGUH, NpcDef.Gedrag.STAAN, "honingthee",
				GuhClothes.THEEMUTSJE, GuhClothes.STRIPED_SWEATER, GuhClothes.KNUS_SJAALTJE);
		npc("z3_gloei",     0,   GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "kampwacht", 1.1F,
				GuhClothes.MIJNLAMPJE, GuhClothes.STRIPED_SWEATER, GuhClothes.KNIGHT_ARMOUR);
		// At 1.6F this is the largest NPC in the zone.
		npc("z3_nestwachter", 180, GuhVariant.KORSTGUH, NpcDef.Gedrag.STAAN, null, 1.6F,
				GuhClothes.GUHRIOBELONING_SCHILD, GuhClothes.BLOESEMKRANSJE);

		// ── Imkers ────────────────────────────────────────────────────────────
		npc("z3_imker_raatweide", 180, GuhVariant.GOLDEN, NpcDef.Gedrag.SLENTER, null,
				GuhClothes.BZG_STROHOED, GuhClothes.BZG_OVERALL, GuhClothes.TUINSCHORTJE);
		npc("z3_imker_molenhoek", 90, GuhVariant.BEVERGUH, NpcDef.Gedrag.SLENTER, null,
				GuhClothes.BOERDERIJ_HOEDJE, GuhClothes.OVERALLS, GuhClothes.KNUS_SJAALTJE);

		// ── Reizigers, zittend ────────────────────────────────────────────────
		npc("z3_reiziger_1", 0,  GuhVariant.NORMAL, NpcDef.Gedrag.ZITTEN, null,
				GuhClothes.ZONNEHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.CAMPINGMARKT_RUGZAK);
		npc("z3_reiziger_2", 90, GuhVariant.MINT, NpcDef.Gedrag.ZITTEN, null,
				GuhClothes.DETECTIVE_PET, GuhClothes.STRIPED_SWEATER, GuhClothes.DOOLHOF_KOMPAS);
		npc("z3_reiziger_3", 270, GuhVariant.CHOCO, NpcDef.Gedrag.ZITTEN, null,
				GuhClothes.TUINHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.CAMPINGMARKT_RUGZAK);
		npc("z3_reiziger_4", 180, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.ZITTEN, null,
				GuhClothes.JOCKEY_PET, GuhClothes.JOCKEY_JASJE, GuhClothes.KNUS_SJAALTJE);
		// zes op de brug, elk met een eigen kleur en kleding
		GuhVariant[] brugKleur = {GuhVariant.GOLDEN, GuhVariant.NORMAL, GuhVariant.CHOCO,
				GuhVariant.MINT, GuhVariant.GOLDEN, GuhVariant.NORMAL};
		// Runs for i = 1 to 6; brugKleur is indexed with i - 1 because the ids start at z3_brug_1.
		for (int i = 1; i <= 6; i++) {
			// Yaw steps by 60 degrees: i = 1 gives 60 and i = 6 gives 360. Even i wears
			// ZONNEHOEDJE and odd i BZG_STROHOED. Multiples of 3 get KNUS_SJAALTJE, the rest
			// RED_BOWTIE. For example, i = 3 is CHOCO at 180 with a straw hat and scarf.
			npc("z3_brug_" + i, 60 * i, brugKleur[i - 1], NpcDef.Gedrag.STAAN, null,
					i % 2 == 0 ? GuhClothes.ZONNEHOEDJE : GuhClothes.BZG_STROHOED,
					GuhClothes.STRIPED_SWEATER, i % 3 == 0 ? GuhClothes.KNUS_SJAALTJE : GuhClothes.RED_BOWTIE);
		}
		// ── Wachters ──────────────────────────────────────────────────────────
		// Elk spawnpunt dat met "z3_wacht_" begint krijgt een wachter; kleur en extra
		// kledingstuk gaan om de beurt door een vaste pool.
		GuhVariant[] kleuren = {GuhVariant.GOLDEN, GuhVariant.CHOCO, GuhVariant.NORMAL, GuhVariant.MINT};
		// Three extras against four colours, so a combination of colour and extra repeats only
		// every 12 guards.
		GuhClothes[] extra = {GuhClothes.BLOESEMKRANSJE, GuhClothes.KNUS_SJAALTJE, GuhClothes.RED_BOWTIE};
		// Counts only guards, not every key scanned, so the pools cycle over guards alone.
		int w = 0;
		// Which guard gets which colour follows the iteration order of the keys in
		// Z3NpcPlekken.NPC.
		for (String id : Z3NpcPlekken.NPC.keySet()) {
			// Any spot id with this prefix becomes a guard; adding a spot is enough to add a guard
			// here.
			if (!id.startsWith("z3_wacht_")) continue;
			// Example: w = 0 gives GOLDEN with BLOESEMKRANSJE, w = 3 gives MINT with
			// BLOESEMKRANSJE, and w = 4 gives GOLDEN with KNUS_SJAALTJE. Every guard faces 180 and
			// carries the kampwacht role.
			npc(id, 180, kleuren[w % kleuren.length], NpcDef.Gedrag.STAAN, "kampwacht",
					GuhClothes.KNIGHT_HELMET, GuhClothes.STRIPED_SWEATER, extra[w % extra.length]);
			// Incremented only after a guard is added, so skipped keys do not shift the pools.
			w++;
		}
	}

	/** Hangt een z3-kaart aan een veld uit {@link NpcPlekken}, als dat veld er al is. */
	@SuppressWarnings("unchecked")
	private static void vulTracker(String veld, Map<String, BlockPos> m) {
		// A missing field raises NoSuchFieldException, which is a ReflectiveOperationException,
		// and a field that is not a Map raises ClassCastException; both leave the shared tables
		// untouched.
		try {
			// getField only sees public fields, and f.get(null) reads the field as a static value.
			Field f = NpcPlekken.class.getField(veld);
			((Map<String, BlockPos>) f.get(null)).putAll(m);
		} catch (ReflectiveOperationException | ClassCastException ignored) {
			// veld ontbreekt of is geen kaart: dan niets te vullen
		}
	}
}
