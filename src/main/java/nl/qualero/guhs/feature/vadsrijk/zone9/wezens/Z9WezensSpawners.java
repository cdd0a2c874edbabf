package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;

/**
 * Registreert de spawners van de zone 9 wezens: per regio (Z9WezensPlekken) één spawner per soort, plus één
 * spawner per leider, via de spawner-engine van kern.mob.Spawners.
 * Wezens spawnen alleen op goede bodem en nooit op het veilige plein.
 */
public final class Z9WezensSpawners {
    /** Kans dat een spawn een elite wordt. */
    public static final double ELITE = 0.05;

    public static final List<Spawners.Spawner> ALLE = new ArrayList<>();
    private static final Set<String> IDS = new HashSet<>();
    /** Hoeveel wezens elk gebied maximaal tegelijk heeft. */
    public static final Map<String, Integer> MAX_PER_GEBIED = new LinkedHashMap<>();
    private static boolean geregistreerd;

    private Z9WezensSpawners() {}

    public static void registreer() {
        // The spawn rules are added to Spawners only on the first call. A repeated call would
        // otherwise stack duplicate rules, while the lists below are still rebuilt every time.
        if (!geregistreerd) {
            geregistreerd = true;
            // The block centre (+0.5) is tested, so the whole safe square blocks spawns, including
            // its edge blocks.
            Spawners.VERBODEN.add((wereld, blok) -> Z9WezensPlekken.inZone(blok.getX() + 0.5, blok.getY(), blok.getZ() + 0.5)
                    && Z9WezensPlekken.veiligPlek(blok.getX() + 0.5, blok.getZ() + 0.5)); // geen wezens op het veilige plein

            // Wezens-spawners spawnen alleen op goede bodem (zie goedeBodem).
            Spawners.VERBODEN_VOOR.add((s, blok) -> {
                // This is checked against IDS at call time, so it follows the spawners from the
                // latest registration.
                if (!IDS.contains(s.id())) return false; // alleen wezens-spawners
                var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
                var wereld = server == null ? null : nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.level(server);
                // If there is no server or level, the spawn is not blocked. Otherwise the block
                // below the spawn position must be good ground.
                return wereld != null && !goedeBodem(wereld.getBlockState(blok.below()));
            });
        }
        // Clearing first makes a repeated call replace these lists and totals instead of adding to
        // them.
        ALLE.clear();
        IDS.clear();
        MAX_PER_GEBIED.clear();
        // per regio een spawner per soort in z'n eigen gebied.
        for (Z9WezensPlekken.Regio r : Z9WezensPlekken.REGIOS)
            r.wezens().forEach((soort, aantal) -> addSpawner(new Spawners.Spawner("z9wezens:" + r.id() + "#" + soort,
                    r.centrum(), r.straal(), Z9WezensRegistry.SOORTEN.get(soort), aantal,
                    // doornrank en vouwvogel respawnen iets sneller.
                    (soort.equals("doornrank") || soort.equals("vouwvogel")) ? 700 : 850, r.minLevel(), r.maxLevel(), null, ELITE), r.gebied()));
        // de leiders: één spawner op elke vaste plek.
        for (Z9WezensPlekken.Leider l : Z9WezensPlekken.LEIDERS)
            addSpawner(new Spawners.Spawner("z9wezens:leider_" + l.naam(), l.plek(), 5,
                    Z9WezensRegistry.SOORTEN.get(l.soort()), 1, 6000, l.level(), l.level(), null, 1.0), "leiders");
    }

    private static void addSpawner(Spawners.Spawner s, String gebied) {
        Spawners.registreer(s);
        ALLE.add(s);
        IDS.add(s.id());
        // Caps of spawners in the same area are summed. For example, two regions with 3 and 4 in
        // one area give 7. Each leader adds 1 to "leiders".
        MAX_PER_GEBIED.merge(gebied, s.max(), Integer::sum);
    }

    /** Wezens-vriendelijke bodem: de papier-blokken, aarde/gras en mos. */
    public static boolean goedeBodem(net.minecraft.world.level.block.state.BlockState st) {
        return st.is(nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken.PAPIERGRAS.get())
                || st.is(nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken.SPRIETPLAAT.get())
                || st.is(nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken.PAPIERGRAS_PLAAT.get())
                || st.is(nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken.INKTLETTER.get())
                || st.is(nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken.INKTLETTER_PLAAT.get())
                || st.is(nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken.PAPIER.get())
                || st.is(nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken.PAPIER_PLAAT.get())
                || st.is(net.minecraft.tags.BlockTags.DIRT)
                || st.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                || st.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK);
    }

    /** Aantal van een soort tegelijk, opgeteld over de regio's van dat gebied. */
    public static int tegelijk(String soort, String gebied) {
        return Z9WezensPlekken.regios(soort, gebied).stream().mapToInt(r -> r.wezens().get(soort)).sum();
    }

    /** Het totale aantal wezens dat tegelijk mag leven (de som over alle gebieden). */
    public static int maxTotaal() {
        return MAX_PER_GEBIED.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** Id van het gebied waar een plek ligt, of "-". */
    static String gebiedOp(net.minecraft.core.BlockPos pos) {
        var g = nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Positions outside every area get "-".
        return g == null ? "-" : g.id();
    }
}
