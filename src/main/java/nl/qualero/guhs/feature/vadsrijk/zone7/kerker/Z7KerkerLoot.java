package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;

/**
 * Kistloot van de bazen in de zone-7-kerker. De eindbazen geven twee stukken en bij de eerste kill
 * is het eerste stuk episch.
 */
public final class Z7KerkerLoot {

    /**
     * Kans dat een stuk episch is op geluk (naast de eerste-kill-episch).
     */
    public static final double EPISCH_KANS = 0.15;

    private Z7KerkerLoot() {
    }

    public static LootTabel.Resultaat kist(String baas, ServerPlayer p, int lv, boolean eersteKill, RandomSource r) {
        // Only these two names count as end bosses. Every other name takes the single-piece path.
        boolean eind = baas.equals("grote_demper") || baas.equals("boorkop");
        List<ItemStack> buit = new ArrayList<>();

        int stukken = eind ? 2 : 1;
        for (int i = 0; i < stukken; i++) {
            BasisType t = ZonePools.stuk(7, Spelers.data(p).klasse, r);
            if (t == null) {
                // geen zone-7-stuk beschikbaar: val terug op de zone-6-pool
                t = ZonePools.stuk(6, Spelers.data(p).klasse, r);
            }
            // With both pools empty the piece is skipped, so the loot can hold fewer pieces than
            // stukken.
            if (t == null) continue;

            // Thanks to the short-circuit, the random roll is skipped whenever the first-kill rule
            // already applies, which changes how many values are drawn from r. The first-kill epic
            // only ever hits piece 0 of an end boss.
            Zeldzaamheid z = (eersteKill && i == 0 && eind) || r.nextDouble() < EPISCH_KANS
                    ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM;
            buit.add(Rollen.stack(Rollen.rol(t, lv, z, r)));
        }

        if (eind) {
            LootTabel set = LootTabellen.van("z7wezens:centralewacht");
            if (set != null) buit.addAll(set.rol(lv, r).items());
        }

        // opwindveertjes, alleen als het item geregistreerd is
        Optional<Item> veer = BuiltInRegistries.ITEM.getOptional(Guhs.id("vr_z7_opwindveertje"));
        veer.ifPresent(item ->
                buit.add(new ItemStack(item, (eind ? 3 : 1) + r.nextInt(3))));

        // At lv 68 an end boss gives 16,000 + 6,120 = 22,120 coins and any other boss 9,000 +
        // 4,080 = 13,080.
        long munten = eind ? 16_000 + 90L * lv : 9_000 + 60L * lv;
        return new LootTabel.Resultaat(buit, munten);
    }
}
