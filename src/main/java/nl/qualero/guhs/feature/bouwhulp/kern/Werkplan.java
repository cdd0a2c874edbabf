package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

import nl.qualero.guhs.feature.fabriek.Bouwwegen;

/**
 * Het werkplan voor een bouw: welke craften nodig zijn en in welke volgorde.
 * <p>
 * Eerst wordt genomen wat al in de opslag ligt; wat dan nog ontbreekt wordt via
 * {@link Bouwwegen} gecraft, tot op {@link #MAX_DIEPTE} lagen diep en met een grens
 * aan de moeite.
 * </p>
 */
public final class Werkplan {
	/** Maximum diepte. */
	public static final int MAX_DIEPTE = 3;
	
	/** Maximum aantal verkenningen. */
	static final int MAX_WERK = 20_000;
	
	/** Maximum aantal kandidaten dat per ingrediënt gecraft wordt geprobeerd. */
	static final int MAX_KANDIDATEN = 16;
	
	private final ServerLevel level;
	private final Materiaal.Bronnen bronnen;
	
	/** Een craftstap. */
	public record Stap(Item uit, int aantal, List<Item> in) {
	}
	
	/** Een gemaakt item en wat er uit de opslag voor genomen is. */
	public record Gemaakt(Item item, int aantal, Map<Item, Integer> van) {
	}
	
	/** Wat nog uit de opslag te nemen is. */
	private Map<Item, Long> bron = new HashMap<>();
	
	/** Wat gemaakt is maar nog niet gebruikt. */
	private Map<Item, Long> vrij = new HashMap<>();
	
	private final List<Stap> stappen = new ArrayList<>();
	
	private final Map<Item, Integer> tekort = new LinkedHashMap<>();
	
	private final Map<Item, Integer> direct = new LinkedHashMap<>();
	
	private final List<Gemaakt> gemaakt = new ArrayList<>();
	
	/** Wat voor het huidige item uit de opslag genomen is. */
	private Map<Item, Integer> van = new LinkedHashMap<>();
	
	private int werk;
	
	/** Kandidaten per ingrediënt. */
	private final Map<Ingredient, List<Item>> kandidaatCache = new IdentityHashMap<>();
	
	private Werkplan(ServerLevel level, Materiaal.Bronnen bronnen) {
		this.level = level;
		this.bronnen = bronnen;
	}
	
	/**
	 * Bouwt een plan om alles wat nodig is te hebben.
	 */
	public static Werkplan maak(ServerLevel level, Map<Item, Integer> nodig, Materiaal.Bronnen bronnen) {
		var plan = new Werkplan(level, bronnen);
		// Gratis bronnen: alles komt direct, er wordt niets gecraft.
		if (bronnen.gratis()) {
			plan.direct.putAll(nodig);
			return plan;
		}
		var kort = new LinkedHashMap<Item, Integer>();
		for (var ingang : nodig.entrySet()) {
			long heb = plan.inBron(ingang.getKey());
			int neem = (int) Math.min(heb, ingang.getValue());
			// bron keeps only what is left after the direct take. Crafting can then never reuse
			// items already promised to the build.
			plan.bron.put(ingang.getKey(), heb - neem);
			if (neem > 0)
				plan.direct.put(ingang.getKey(), neem);
			if (neem < ingang.getValue())
				kort.put(ingang.getKey(), ingang.getValue() - neem);
		}
		for (var ingang : kort.entrySet())
			plan.dek(ingang.getKey(), ingang.getValue());
		return plan;
	}
	
	/**
	 * Maakt genoeg van een item.
	 * <p>
	 * Wat al gemaakt en nog vrij is wordt eerst gebruikt, pas daarna wordt er gecraft.
	 * </p>
	 */
	private void dek(Item x, int n) {
		// Each item gets a fresh map, because the Gemaakt added below keeps a reference to it.
		van = new LinkedHashMap<>();
		int kreeg = neemVrij(x, n);
		// Each successful maakEen adds one batch to vrij. The loop stops on the work limit or when
		// no way works, and the remainder becomes tekort.
		while (kreeg < n && werk < MAX_WERK) {
			var pad = new HashSet<Item>();
			if (!maakEen(x, 0, pad))
				break;
			kreeg += neemVrij(x, n - kreeg);
		}
		if (kreeg > 0)
			gemaakt.add(new Gemaakt(x, kreeg, van));
		if (kreeg < n)
			tekort.put(x, n - kreeg);
	}
	
	private int neemVrij(Item x, int n) {
		long heb = vrij.getOrDefault(x, 0L);
		int k = (int) Math.min(heb, n);
		if (k > 0)
			vrij.put(x, heb - k);
		return k;
	}
	
	private long inBron(Item i) {
		Long v = bron.get(i);
		if (v == null)
			bron.put(i, v = bronnen.tel(i));
		return v;
	}
	
	/**
	 * Craft één keer het item.
	 *
	 * @return of het gelukt is
	 */
	private boolean maakEen(Item x, int diepte, Set<Item> pad) {
		// Each call counts as one unit of work, even when it fails. The path check stops cycles
		// such as A needing B needing A, and depth 0 to 2 allows at most three nested craft
		// layers.
		if (diepte >= MAX_DIEPTE || werk++ > MAX_WERK || pad.contains(x))
			return false;
		
		pad.add(x);
		try {
			var wegen = new ArrayList<>(Bouwwegen.craftNaar(level, x));
			if (wegen.isEmpty())
				return false;
			
			// Score per weg: voor hoeveel ingrediënten al iets vrij of in de opslag is.
			var score = new HashMap<Bouwwegen.Weg, Integer>();
			for (var w : wegen)
				score.put(w, score(w, pad));
			
			// Hoogste score eerst, daarna op nodig.
			wegen.sort(Comparator.comparingInt((Bouwwegen.Weg w) -> -score.get(w))
					.thenComparingInt(Bouwwegen.Weg::nodig));
			
			for (var w : wegen) {
				// Toestand bewaren om bij mislukken terug te zetten.
				var bronKopie = new HashMap<>(bron);
				var vrijKopie = new HashMap<>(vrij);
				var vanKopie = new LinkedHashMap<>(van);
				int stappenVoor = stappen.size();
				
				var in = new ArrayList<Item>(w.in().size());
				boolean ok = true;
				for (var ing : w.in()) {
					Item c = kies(ing, diepte, pad);
					if (c == null) {
						ok = false;
						break;
					}
					in.add(c);
				}
				if (ok) {
					// The whole output goes to vrij. Leftovers, such as the rest of a batch of 4
					// when only 1 was needed, serve later ingredients and later dek calls.
					vrij.merge(x, (long) w.uit(), Long::sum);
					// The step is appended only after every ingredient's own sub-steps, so stappen
					// stays in execution order with ingredients crafted first.
					stappen.add(new Stap(x, w.uit(), List.copyOf(in)));
					return true;
				}
				// Mislukt: toestand terugzetten en de volgende weg proberen.
				bron = bronKopie;
				vrij = vrijKopie;
				van = vanKopie;
				while (stappen.size() > stappenVoor)
					stappen.removeLast();
			}
			return false;
		} finally {
			pad.remove(x);
		}
	}
	
	/**
	 * Telt de ingrediënten van de weg waarvoor al een kandidaat vrij of in de opslag is.
	 */
	private int score(Bouwwegen.Weg w, Set<Item> pad) {
		int n = 0;
		for (var ing : w.in())
			for (var c : kandidaten(ing, pad))
				if (vrij.getOrDefault(c, 0L) > 0 || inBron(c) > 0) {
					n++;
					break;
				}
		return n;
	}
	
	/**
	 * Kiest een item voor het ingrediënt: eerst wat al gemaakt is, dan uit de opslag,
	 * anders wordt een kandidaat gecraft.
	 */
	private Item kies(Ingredient ing, int diepte, Set<Item> pad) {
		var kandidaten = kandidaten(ing, pad);
		for (var c : kandidaten)
			if (vrij.getOrDefault(c, 0L) > 0) {
				vrij.merge(c, -1L, Long::sum);
				return c;
			}
		// Anders de kandidaat waarvan de opslag het meest heeft.
		Item beste = null;
		long meeste = 0;
		for (var c : kandidaten) {
			long heb = inBron(c);
			if (heb > meeste) {
				meeste = heb;
				beste = c;
			}
		}
		if (beste != null) {
			bron.put(beste, meeste - 1);
			van.merge(beste, 1, Integer::sum);
			return beste;
		}
		int geprobeerd = 0;
		for (var c : kandidaten) {
			// At most 16 candidates are tried, the same value as MAX_KANDIDATEN.
			if (geprobeerd++ >= 16 || werk > MAX_WERK)
				break;
			// A craft can succeed and still leave nothing of c free, so the count is checked
			// before using it.
			if (maakEen(c, diepte + 1, pad) && vrij.getOrDefault(c, 0L) > 0) {
				vrij.merge(c, -1L, Long::sum);
				return c;
			}
		}
		return null;
	}
	
	/**
	 * De items die aan het ingrediënt voldoen, zonder die op het pad.
	 */
	private List<Item> kandidaten(Ingredient ing, Set<Item> pad) {
		// The cache is keyed by Ingredient identity, not equality. Air, duplicates and items with
		// a crafting remainder are left out.
		var alle = kandidaatCache.computeIfAbsent(ing, sleutel -> {
			var gevonden = new ArrayList<Item>();
			sleutel.items().map(Holder::value).forEach(item -> {
				if (item == Items.AIR || gevonden.contains(item))
					return;
				// Items met een craftrest worden overgeslagen.
				var stapel = new ItemStack(item);
				if (!item.getCraftingRemainder(stapel).isEmpty())
					return;
				if (sleutel.test(stapel))
					gevonden.add(item);
			});
			return gevonden;
		});
		// This is the shared cached list, and callers must not modify it.
		if (pad.isEmpty())
			return alle;
		var uit = new ArrayList<Item>(alle.size());
		for (var c : alle)
			if (!pad.contains(c))
				uit.add(c);
		return uit;
	}
	
	/**
	 * @return wat niet te krijgen was, per item
	 */
	public Map<Item, Integer> tekort() {
		return tekort;
	}
	
	/** Wat gecraft wordt. */
	public List<Gemaakt> gemaakt() {
		return gemaakt;
	}
	
	/** Wat direct uit de opslag komt. */
	public Map<Item, Integer> direct() {
		return direct;
	}
	
	/** Hoeveel er van het item gemaakt wordt. */
	public int maakt(Item item) {
		// dek runs once per short item, so each item has at most one Gemaakt.
		for (var g : gemaakt)
			if (g.item() == item)
				return g.aantal();
		return 0;
	}
	
	/** De craftstappen, in volgorde. */
	public List<Stap> stappen() {
		return stappen;
	}
	
	/** Een regel voor één gemaakt item. */
	public static Component regel(Gemaakt g) {
		var naam = new ItemStack(g.item()).getHoverName();
		// An empty van means nothing was taken from storage for this item, so the "rest" line is
		// used.
		if (g.van().isEmpty())
			return Component.translatable("gui.guhs.bouwhulp.werkbank.regel.rest", g.aantal(), naam);
		return Component.translatable("gui.guhs.bouwhulp.werkbank.regel", g.aantal(), naam, lijst(g.van()));
	}
	
	/**
	 * Een lijst als "2× naam, 1× naam".
	 */
	public static MutableComponent lijst(Map<Item, Integer> items) {
		var uit = Component.empty();
		boolean eerst = true;
		for (var e : items.entrySet()) {
			if (!eerst)
				uit.append(", ");
			uit.append(e.getValue() + "× ").append(new ItemStack(e.getKey()).getHoverName());
			eerst = false;
		}
		return uit;
	}
	
	public static Component bericht(List<Gemaakt> gemaakt) {
		var m = Component.translatable("gui.guhs.bouwhulp.werkbank.bericht").withStyle(ChatFormatting.LIGHT_PURPLE);
		// Only the first 6 lines are shown. With 9 items, 6 lines are followed by one line for the
		// 3 others.
		for (int i = 0; i < Math.min(6, gemaakt.size()); i++)
			m.append(Component.literal("\n  • ").append(Werkplan.regel(gemaakt.get(i))).withStyle(ChatFormatting.GRAY));
		if (gemaakt.size() > 6)
			m.append(Component.literal("\n  ").append(Component.translatable("gui.guhs.bouwhulp.spook.meer",
					gemaakt.size() - 6)).withStyle(ChatFormatting.GRAY));
		return m;
	}
	
	/**
	 * Voert de stappen uit zolang hun ingrediënten te nemen zijn.
	 * <p>
	 * Lukt een stap niet, dan gaat wat er al voor genomen was in tegoed en stopt het.
	 * </p>
	 *
	 * @param bronnenMetTegoed de bronnen waaruit genomen wordt
	 * @param tegoed           krijgt wat gemaakt is
	 * @return hoeveel stappen gedaan zijn
	 */
	public int voerUit(Materiaal.Bronnen bronnenMetTegoed, Map<Item, Integer> tegoed) {
		int gedaan = 0;
		for (var s : stappen) {
			var genomen = new ArrayList<Item>(s.in().size());
			boolean ok = true;
			for (var i : s.in()) {
				// Each ingredient takes exactly one item. On failure the loop stops at once, and
				// later steps are not tried.
				if (bronnenMetTegoed.neem(i, 1) != 1) {
					ok = false;
					break;
				}
				genomen.add(i);
			}
			if (!ok) {
				// Wat al genomen was gaat in tegoed.
				genomen.forEach(terug -> tegoed.merge(terug, 1, Integer::sum));
				return gedaan;
			}
			// The whole batch output is credited, not just what was needed.
			tegoed.merge(s.uit(), s.aantal(), Integer::sum);
			gedaan++;
		}
		return gedaan;
	}
}
