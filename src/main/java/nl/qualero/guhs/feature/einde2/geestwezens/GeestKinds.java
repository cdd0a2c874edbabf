package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.Arrays;
import java.util.List;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * De soorten van de geestmodellen-slice: per soort doorzichtigheid, gloed, de animaties
 * met hun duur (ticks) en de mix-sets.
 */
public enum GeestKinds {

	/**
	 * Animations are "name:ticks" entries separated by commas. Mix sets are separated by '|', with
	 * the bone names inside a set separated by spaces.
	 */
	THEEGEEST_GUH(GuhNpcEntity.Kind.THEEGEEST_GUH, true, true, "praat:24,schenk:60,slurp:48", ""),
	BESTELGUH(GuhNpcEntity.Kind.BESTELGUH, false, false, "praat:24,bonnetje:48,ren:0", ""),
	JEONG_JEONG_GUH_ECHO(GuhNpcEntity.Kind.JEONG_JEONG_GUH_ECHO, true, true,
		"praat:24,kaars:40,waarschuw:30,tegel:40,verschijn:40", ""),
	OOM_MIROH_ECHO(GuhNpcEntity.Kind.OOM_MIROH_ECHO, true, true,
		"praat:24,thee:64,lach:36,wijsheid:44,tegel:40,verschijn:40", ""),
	BUMI_GUH_ECHO(GuhNpcEntity.Kind.BUMI_GUH_ECHO, true, true, "praat:24,giechel:30,spierbal:40,tegel:40,verschijn:40", ""),
	PAKGUH_ECHO(GuhNpcEntity.Kind.PAKGUH_ECHO, true, true, "praat:24,waterzweep:30,snor:40,tegel:40,verschijn:40", ""),
	PIANDAO_GUH_ECHO(GuhNpcEntity.Kind.PIANDAO_GUH_ECHO, true, true, "praat:24,buig:30,garde:0,pareer:10,slag:10,tegel:40,verschijn:40", ""),
	LOTUS_STICHTER_ECHO(GuhNpcEntity.Kind.LOTUS_STICHTER_ECHO, true, true,
		"praat:24,verhaal:60,buig:30,verschijn:40", ""),

	LOTUS_LID_ECHO(GuhNpcEntity.Kind.LOTUS_LID_ECHO, true, true,
		"praat:24,buig:30,knik:24,verschijn:40",
		"mix_0_hoed mix_0_sjerp|mix_1_haar mix_1_kraag|mix_2_haar mix_2_mantel"),

	GURU_PATHIK_GUH(GuhNpcEntity.Kind.GURU_PATHIK_GUH, true, true, "praat:24,wijs:30,sap:40,mediteer:0,verschijn:40", ""),
	KURUK_GUH(GuhNpcEntity.Kind.KURUK_GUH, true, true, "praat:24,water:40,verschijn:40,staat:0", ""),
	YANGCHEN_GUH(GuhNpcEntity.Kind.YANGCHEN_GUH, true, true, "praat:24,lucht:40,verschijn:40,staat:0", ""),
	SZETO_GUH(GuhNpcEntity.Kind.SZETO_GUH, true, true, "praat:24,vuur:40,verschijn:40,staat:0", "");

	public final GuhNpcEntity.Kind kind;
	private final boolean doorzichtig;
	private final boolean gloed;
	private final List<String> animaties;
	private final int[] duren;
	/** Per mix-variant (0,1,2,…): de botnamen waar die variant over gaat — leeg = geen mix-punten. */
	private final List<List<String>> mixSets;

	GeestKinds(GuhNpcEntity.Kind kind, boolean doorzichtig, boolean gloed, String animaties, String mix) {
		this.kind = kind;
		this.doorzichtig = doorzichtig;
		this.gloed = gloed;
		// An entry without ':' or with a non-integer duration throws while the enum initialises.
		String[] delen = animaties.split(",");
		this.animaties = Arrays.stream(delen).map(a -> a.substring(0, a.indexOf(':'))).toList();
		this.duren = Arrays.stream(delen).mapToInt(a -> Integer.parseInt(a.substring(a.indexOf(':') + 1))).toArray();
		// Format: "set|set|..." waar elke set door spaties gescheiden losse botnamen is.
		this.mixSets = mix.isEmpty() ? List.of()
			: Arrays.stream(mix.split("[|]"))
				.map(set -> List.<String>of(set.split(" ")))
				.toList();
	}

	/**
	 * Returns null for kinds outside the slice. The accessors that go through moet throw instead.
	 */
	public static GeestKinds rij(GuhNpcEntity.Kind kind) {
		for (GeestKinds r : values()) if (r.kind == kind) return r;
		return null;
	}

	private static GeestKinds moet(GuhNpcEntity.Kind kind) {
		GeestKinds r = rij(kind);
		if (r == null) throw new IllegalArgumentException(kind + " is not a kind of the slice geestmodellen");
		return r;
	}

	public static List<GuhNpcEntity.Kind> kinds() {
		return Arrays.stream(values()).map(r -> r.kind).toList();
	}

	/** De basissoort onder een geestmodellen-kind. */
	public static GuhNpcEntity.Kind basis(GuhNpcEntity.Kind kind) {
		// Returns the argument itself; the call only rejects kinds outside the slice.
		return moet(kind).kind;
	}

	/** De vaste 'lijf'-stand van de slice: elk kind gebruikt de zittende pose `zit`. */
	public static String lijf(GuhNpcEntity.Kind kind) {
		// Called only for its check, so unknown kinds throw here too.
		moet(kind);
		return "zit";
	}

	/** Aantal mix-modi dit kind ondersteunt. */
	public static int mix(GuhNpcEntity.Kind kind) {
		return moet(kind).mixSets.size();
	}

	/** De botnamen voor mix-variant `variant` (0,1,2,…) — leeg wanneer die variant niet bestaat. */
	public static List<String> mixBotten(GuhNpcEntity.Kind kind, int variant) {
		List<List<String>> sets = moet(kind).mixSets;
		// A negative or too-large variant gives an empty list instead of throwing.
		return variant < 0 || variant >= sets.size() ? List.of() : sets.get(variant);
	}

	/** Of het lijf van dit kind doorzichtig is. */
	public static boolean doorzichtig(GuhNpcEntity.Kind kind) {
		return moet(kind).doorzichtig;
	}

	/** Of het lijf van dit kind gloeit. */
	public static boolean gloed(GuhNpcEntity.Kind kind) {
		return moet(kind).gloed;
	}

	public static List<String> animaties(GuhNpcEntity.Kind kind) {
		return moet(kind).animaties;
	}

	/** Duur (ticks) van een animatie, -1 wanneer het kind of de animatie onbekend is. */
	public static int duur(GuhNpcEntity.Kind kind, String animatie) {
		GeestKinds r = rij(kind);
		if (r == null) return -1;
		int i = r.animaties.indexOf(animatie);
		return i < 0 ? -1 : r.duren[i];
	}
}
