package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Een loot-tabel: gewogen regels, een aantal worpen en een muntbereik.
 *
 * @param regels       de regels met basis-stuk en gewicht
 * @param rollen       hoeveel worpen er gedaan worden
 * @param kans         kans dat een worp iets oplevert
 * @param geluk        geluk bij het rollen van de {@link Zeldzaamheid}
 * @param muntenMin    minimum aantal munten
 * @param muntenMax    maximum aantal munten
 */
public record LootTabel(List<Regel> regels, int rollen, double kans, double geluk,
                         int muntenMin, int muntenMax) {

    public record Regel(String basisType, int gewicht) {}

    /** De opbrengst: items en munten. */
    public record Resultaat(List<ItemStack> items, long munten) {}

    /** Rolt de tabel op dit level. */
    public Resultaat rol(int level, net.minecraft.util.RandomSource r) {
        List<ItemStack> uit = new ArrayList<>();
        // The weights go through DropBalans, so non-jewellery rules count five times their listed
        // weight. A total of 0 skips all rolls.
        final int[] som = {regels.stream().mapToInt(DropBalans::gewicht).sum()};
        for (int i = 0; i < rollen && som[0] > 0; i++) {
            // Each roll first has to pass kans. A failed roll yields nothing and does not retry.
            if (r.nextDouble() >= kans) continue;
            int x = r.nextInt(som[0]);
            for (Regel g : regels) {
                x -= DropBalans.gewicht(g);
                if (x >= 0) continue;
                // A rule with an unknown basis type still uses up the roll, but adds no item.
                BasisType t = BasisTypes.van(g.basisType());
                if (t != null) {
                    var st = Rollen.stack(Rollen.rol(t, level, Zeldzaamheid.rol(r, geluk), r));
                    if (!st.isEmpty()) uit.add(st);
                }
                break;
            }
        }
        // The coin range is inclusive. For example, min 3 and max 5 gives 3 to 5. If max is not
        // above min, the result is always min.
        long munten = muntenMax <= muntenMin ? muntenMin
            : muntenMin + r.nextInt(muntenMax - muntenMin + 1);
        return new Resultaat(uit, munten);
    }
}
