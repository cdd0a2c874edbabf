package nl.qualero.guhs.client;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;

/**
 * Bepaalt per model welke botten verborgen of getekend worden, afhankelijk van variant en
 * kleding. De uitkomsten worden per model en per naamtest gecachet.
 */
public final class GuhBoneMasks {

    private GuhBoneMasks() {}

    /**
     * Weak keys let a model's entry go once the model is no longer referenced. The synchronized
     * wrapper makes computeIfAbsent run under the map's lock.
     */
    private static final Map<BakedGeoModel, Masks> MODELS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static Masks of(BakedGeoModel model) {
        return MODELS.computeIfAbsent(model, Masks::new);
    }

    /** Welke botten zelf getekend worden, en welke botten daaronder een getekend bot hebben. */
    public record Mask(boolean[] own, boolean[] below) {}

    /** Alle botten van één model in een platte lijst, met hun kinderen. */
    public static final class Masks {
        public final GeoBone[] bones;
        private final int[][] children;
        private final boolean[] variantBone;
        /** Botten waarvan de naam op "_kruin" eindigt. */
        private final boolean[] kruin;
        /** Per slot: welke variantbotten het bedekt. */
        private final boolean[][] covered = new boolean[GuhClothes.Slot.values().length][];
        /**
         * The key is the variant ordinal shifted left by 8, OR'd with one bit per worn slot.
         * Variant 2 with slots 0 and 3 gives 521. This only works while there are at most 8 slots.
         */
        private final Map<Integer, boolean[]> hidden = new ConcurrentHashMap<>();
        private final Map<Integer, Mask> clothes = new ConcurrentHashMap<>();

        Masks(BakedGeoModel model) {
            // Eerst de boom vanaf de topbotten, daarna botten uit de lookup die daar niet in zaten.
            Map<GeoBone, Integer> index = new IdentityHashMap<>();
            List<GeoBone> order = new ArrayList<>();
            for (GeoBone top : model.topLevelBones()) collect(top, order, index);
            for (GeoBone bone : model.boneLookup().get().values()) {
                if (!index.containsKey(bone)) collect(bone, order, index);
            }
            // Position in this array is the bone's index. Because collection is depth-first, each
            // parent comes before its children.
            bones = order.toArray(GeoBone[]::new);

            int n = bones.length;
            children = new int[n][];
            variantBone = new boolean[n];
            kruin = new boolean[n];
            for (int i = 0; i < n; i++) {
                GeoBone[] kids = bones[i].children();
                children[i] = new int[kids.length];
                // Every child was collected by the recursion, so the lookup always finds it.
                for (int k = 0; k < kids.length; k++) children[i][k] = index.get(kids[k]);
                String name = bones[i].name();
                variantBone[i] = GuhVariant.isVariantBone(name);
                kruin[i] = name.endsWith("_kruin");
            }
            for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
                boolean[] c = covered[slot.ordinal()] = new boolean[n];
                for (int i = 0; i < n; i++) {
                    c[i] = variantBone[i] && GuhClothes.slotCovers(slot, bones[i].name());
                }
            }
        }

        private static void collect(GeoBone bone, List<GeoBone> order, Map<GeoBone, Integer> index) {
            // A bone reached a second time keeps its first index and is not walked again.
            if (index.putIfAbsent(bone, order.size()) != null) return;
            order.add(bone);
            for (GeoBone child : bone.children()) collect(child, order, index);
        }

        public boolean variantBone(int i) {
            return variantBone[i];
        }

        /**
         * Welke variantbotten verborgen zijn voor deze variant met deze gedragen slots: bedekt
         * door kleding, of niet getoond door de variant. Gecachet per variant en slots.
         */
        public boolean[] hidden(GuhVariant variant, Iterable<GuhClothes.Slot> worn) {
            int slots = 0;
            // Wearing the same slot twice sets the same bit. Wearing nothing gives 0.
            for (GuhClothes.Slot slot : worn) slots |= 1 << slot.ordinal();
            final int wornSlots = slots;
            // The returned array is cached and shared between calls, so callers must not write to
            // it.
            return hidden.computeIfAbsent((variant.ordinal() << 8) | wornSlots, k -> {
                boolean[] h = new boolean[bones.length];
                for (int i = 0; i < bones.length; i++) {
                    if (!variantBone[i]) continue;
                    boolean cover = false;
                    for (GuhClothes.Slot s : GuhClothes.Slot.values()) {
                        if ((wornSlots & (1 << s.ordinal())) != 0 && covered[s.ordinal()][i]) {
                            cover = true;
                            break;
                        }
                    }
                    // Bones that are not variant bones are never hidden.
                    h[i] = cover || !variant.shows(bones[i].name());
                }
                return h;
            });
        }

        /** Welke botten dit kledingstuk tekent; kruinbotten alleen als kruinToo geldt.
         *  Gecachet per stuk en kruinToo. */
        public Mask clothes(GuhClothes piece, boolean kruinToo) {
            // The key is the piece ordinal times two plus the kruinToo flag. Piece 4 with kruinToo
            // gives 9.
            return clothes.computeIfAbsent((piece.ordinal() << 1) | (kruinToo ? 1 : 0), k -> {
                boolean[] own = new boolean[bones.length];
                for (int i = 0; i < bones.length; i++) {
                    own[i] = piece.shows(bones[i].name()) && (kruinToo || !kruin[i]);
                }
                return mask(own);
            });
        }

        /**
         * Lookups match keys by equals, which for lambdas means the same instance. Passing a fresh
         * predicate on each call builds a new mask each time.
         */
        private final Map<Predicate<String>, Mask> perTest =
                Collections.synchronizedMap(new WeakHashMap<>());

        /**
         * Het masker voor een naamtest, eenmalig gebouwd en daarna per test gecachet.
         */
        public Mask of(Predicate<String> shows) {
            // Two callers can both build a mask for the same test. Both masks are equal, so it
            // does not matter which one stays in the map.
            Mask m = perTest.get(shows);
            if (m == null) {
                m = bouw(shows);
                perTest.put(shows, m);
            }
            return m;
        }

        private Mask bouw(Predicate<String> shows) {
            boolean[] own = new boolean[bones.length];
            for (int i = 0; i < bones.length; i++) {
                own[i] = shows.test(bones[i].name());
            }
            return mask(own);
        }

        private Mask mask(boolean[] own) {
            boolean[] below = new boolean[bones.length];
            // Kinderen komen ná hun ouder, dus achteraan beginnen loopt van kind naar ouder.
            for (int i = bones.length - 1; i >= 0; i--) {
                for (int c : children[i]) {
                    // A bone counts as having something drawn below it if any child is drawn or
                    // has something drawn below it. For the chain 0 → 1 → 2 with only bone 2
                    // drawn, bones 1 and 0 are marked and bone 2 is not.
                    if (own[c] || below[c]) { below[i] = true; break; }
                }
            }
            return new Mask(own, below);
        }
    }
}
