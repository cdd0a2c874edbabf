/*
 * Snapshot of one net as it was when read: its positions, its nodes in walk order, and the supply
 * and demand summed once in the constructor. Each source gets a share in thousandths that caps how
 * much of its supply counts. status and draait are worked out on every call from these sums and
 * the live storage contents.
 */
package nl.qualero.guhs.feature.vadskracht;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Eén vadskracht-net zoals het nu ligt: zijn knopen, wat de bronnen geven, wat de verbruikers
 * vragen en wat de opslag bewaart.
 */
public final class VadsNet {
    /** Why a net does or does not run. The ordinal is saved (MeterBlock): only add at the end. */
    public enum Status { LEEG, DRAAIT, TE_ZWAAR, GEEN_BRON, TE_GROOT }

    /** Geen net. */
    public static final VadsNet EMPTY = new VadsNet(Set.of(), List.of(), false);

    private final Set<BlockPos> plekken;
    private final List<VadsKnoop> knopen;
    private final boolean teGroot;
    /**
     * Share per source in thousandths, keyed by identity and filled once in the constructor.
     */
    private final Map<VadsBron, Integer> delen = new IdentityHashMap<>();
    private final int aanbod;
    private final int vraag;

    VadsNet(Set<BlockPos> plekken, List<VadsKnoop> knopen, boolean teGroot) {
        this.plekken = Collections.unmodifiableSet(plekken);
        this.knopen = List.copyOf(knopen);
        this.teGroot = teGroot;
        // Per soort: the first vol() sources count fully, up to max for half, the rest not.
        Map<BronSoort, Integer> geteld = new java.util.EnumMap<>(BronSoort.class);
        int a = 0;
        int v = 0;
        for (VadsKnoop k : this.knopen) {
            if (k instanceof VadsBron b) {
                BronSoort s = b.vadsSoort();
                // Sources without a kind always count fully.
                int deel = 1000;
                if (s != null) {
                    int n = geteld.merge(s, 1, Integer::sum);
                    // Sources are counted per kind in walk order; if vol() is 2 and max is 4, the
                    // first two count 1000, the third and fourth 500 and the rest 0.
                    deel = n <= s.vol() ? 1000 : n <= s.max ? 500 : 0;
                }
                delen.put(b, deel);
                // The long product avoids overflow; supply 30 with share 500 adds 15.
                a += (int) ((long) Math.max(0, b.vadsAanbod()) * deel / 1000);
            }
            // Negative supply or demand is treated as zero.
            if (k instanceof VadsVerbruiker c) v += Math.max(0, c.vadsVraag());
        }
        this.aanbod = a;
        this.vraag = v;
    }

    /** De plekken van alle knopen (ook de delen van een machine). */
    public Set<BlockPos> plekken() {
        return plekken;
    }

    /** De plekken van het net als lange getallen ({@link BlockPos#asLong}). */
    public long[] blokken() {
        return plekken.stream().mapToLong(BlockPos::asLong).toArray();
    }

    /** Of dit blok een plek van het net is. */
    public boolean bevat(BlockPos pos) {
        return plekken.contains(pos.immutable());
    }

    /** De knopen van het net, elk één keer. */
    public List<VadsKnoop> knoopLijst() {
        return knopen;
    }

    /** De plekken van de knopen van het net, elk één keer. */
    public List<BlockPos> knopen() {
        return knopen.stream().map(VadsKnoop::vadsPlek).toList();
    }

    public int aanbod() {
        return aanbod;
    }

    public int vraag() {
        return vraag;
    }

    /** Wat de bronnen tekortkomen; 0 als ze genoeg geven. */
    public int tekort() {
        return Math.max(0, vraag - aanbod);
    }

    public long buffer() {
        long b = 0;
        for (VadsKnoop k : knopen) if (k instanceof VadsOpslag o) b += o.vadsInhoud();
        return b;
    }

    public long bufferMax() {
        long b = 0;
        for (VadsKnoop k : knopen) if (k instanceof VadsOpslag o) b += o.vadsMax();
        return b;
    }

    public Status status() {
        if (knopen.isEmpty()) return Status.LEEG;
        if (teGroot) return Status.TE_GROOT;
        // A net with nodes but no supply and empty storage reports no source even when its demand
        // is zero.
        if (aanbod == 0 && buffer() == 0) return Status.GEEN_BRON;
        // Example: demand 50 and supply 30 leave 20 short; storage holding 15 makes the net too
        // heavy, while 20 or more keeps it running.
        if (tekort() > 0 && buffer() < tekort()) return Status.TE_ZWAAR;
        return Status.DRAAIT;
    }

    public boolean draait() {
        return status() == Status.DRAAIT;
    }

    /** Hoeveel bronnen van deze soort in het net zitten. */
    public int aantal(BronSoort soort) {
        int n = 0;
        for (VadsKnoop k : knopen) if (k instanceof VadsBron b && b.vadsSoort() == soort) n++;
        return n;
    }

    /** Hoeveel bronnen van deze soort er samen echt meetellen (halve tellen naar beneden). */
    public int effectief(BronSoort soort) {
        int d = 0;
        for (Map.Entry<VadsBron, Integer> e : delen.entrySet()) if (e.getKey().vadsSoort() == soort) d += e.getValue();
        // Halves round down: two full sources and one half give 2500, so 2.
        return d / 1000;
    }

    /** Het deel van deze bron dat meetelt, 0..1000. */
    public int deel(VadsBron bron) {
        // A source that is not in this net counts as 0.
        return delen.getOrDefault(bron, 0);
    }

    public boolean teltMee(VadsBron bron) {
        return deel(bron) > 0;
    }

    @Override
    public String toString() {
        return "VadsNet[" + status() + ", " + knopen.size() + " knopen, " + aanbod + "/" + vraag + "]";
    }
}
