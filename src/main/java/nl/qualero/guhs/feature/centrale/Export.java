/*
 * Gives villagers with one of four mod professions a new set of bulk export trades once per
 * in-game day, chosen from a fixed pool per profession. Talking to a villager on the server calls
 * ververs with the day derived from game time; ververs stores that day in the villager's
 * persistent data, strips earlier export offers and adds PER_DAG new ones picked at random.
 * isExport recognises export offers by comparing them against the pool, and both the refresh and
 * the trade listener rely on it.
 */
package nl.qualero.guhs.feature.centrale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;

import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.guhvillagers.GuhVillagerHandel;
import nl.qualero.guhs.feature.guhvillagers.GuhVillagerHandel.Ruil;
import nl.qualero.guhs.feature.guhvillagers.GuhVillagersFeature;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Exportruilen: villagers met een beroep uit de mod krijgen elke dag een paar
 * bulkruilen uit de pool van hun beroep.
 */
public final class Export {

    /** Zoveel exportruilen per dag. */
    public static final int PER_DAG = 2;
    /** Zo vaak is elke exportruil te gebruiken. */
    public static final int KEER = 4;

    /** Sleutel in de persistente data: de dag van de laatste verversing. */
    private static final String DAG = "guhs_export_dag";

    private Export() {}

    /**
     * Builds a pool entry with an empty list and KEER as its uses; in the pools below n2 is 0
     * wherever wants2 is null.
     */
    private static Ruil r(String wants, int n, @Nullable String wants2, int n2,
            String gives, int g, int xp) {
        return new Ruil(wants, n, wants2, n2, gives, g, List.of(), KEER, xp);
    }

    /**
     * Per beroep de ruilen waaruit elke dag PER_DAG gekozen worden.
     */
    static final Map<String, List<Ruil>> POOL = Map.of(
            "vadsmonteur", List.of(
                    r("guhs:block_of_kaasknabbels", 64, null, 0, "guhs:droomzand", 12, 20),
                    r("guhs:block_of_kaasknabbels", 64, "guhs:block_of_kaasknabbels", 64,
                            "guhs:weerpotje_regenboog", 1, 30),
                    r("guhs:block_of_kaasknabbels", 48, null, 0, "guhs:weerpotje_bellen", 1, 25),
                    r("guhs:block_of_kaasknabbels", 64, "guhs:knuffelsteen", 64,
                            "guhs:fossiel_tguh", 1, 40),
                    r("guhs:block_of_kaasknabbels", 64, "guhs:knuffelsteen", 64,
                            "guhs:fossiel_pteroguh", 1, 40)),
            "mijnwerker", List.of(
                    r("guhs:knuffelsteen", 64, "guhs:knuffelsteen", 64, "guhs:droomzand", 8, 20),
                    r("guhs:gladde_knuffelsteen", 64, null, 0, "guhs:knuffel_wolk", 1, 25),
                    r("guhs:viltsteen", 64, "guhs:knuffelsteen", 64, "guhs:fossiel_mammoet", 1, 40),
                    r("guhs:knuffelsteen_trap", 64, null, 0, "guhs:fossiel_stokstaartje", 1, 40),
                    r("guhs:knuffelsteen", 64, "guhs:block_of_kaasknabbels", 32,
                            "guhs:knuffel_starry", 1, 30)),
            "kristalslijper", List.of(
                    r("minecraft:pink_wool", 64, "minecraft:white_wool", 64, "guhs:knuffel_rainbow", 1, 30),
                    r("minecraft:light_blue_wool", 64, null, 0, "guhs:blubkleding_sjaaltje", 1, 25),
                    r("minecraft:magenta_wool", 64, null, 0, "guhs:blubkleding_bubbelhelm", 1, 25),
                    r("minecraft:lime_wool", 64, "minecraft:yellow_wool", 64,
                            "guhs:knuffel_pluisguh", 1, 30),
                    r("minecraft:purple_wool", 64, null, 0, "guhs:blubkleding_sterrenkroontje", 1, 25)),
            "toverguh", List.of(
                    r("guhs:roze_broodje", 32, null, 0, "guhs:slaapmutsje", 1, 25),
                    r("guhs:guh_taart", 16, null, 0, "guhs:pyjama_pakje", 1, 30),
                    r("guhs:roze_guh_koek", 24, null, 0, "guhs:badjasje", 1, 25),
                    r("guhs:sterrenkoekje", 32, "guhs:roze_broodje", 32, "guhs:weerpotje_regenboog", 1, 30),
                    r("guhs:roze_knabbelkoekje", 64, null, 0, "guhs:blubkleding_slaapmutsje", 1, 25)));

    /** Het beroep van deze villager als het er een van de mod is, anders null. */
    @Nullable
    static String beroep(Villager v) {
        // Only these four professions are checked; any other, vanilla ones included, yields null.
        Holder<VillagerProfession> holder = v.getVillagerData().profession();
        for (var p : List.of(GuhVillagersFeature.TOVERGUH, GuhVillagersFeature.VADSMONTEUR,
                GuhVillagersFeature.MIJNWERKER, GuhVillagersFeature.KRISTALSLIJPER)) {
            if (holder.is(p.getKey())) {
                // The profession id's path is the key looked up in POOL, so pool keys must match
                // these paths.
                return p.getId().getPath();
            }
        }
        return null;
    }

    public static void register() {
        // Praten met een villager ververst zijn exportruilen.
        NeoForge.EVENT_BUS.addListener(Export::praat);
        // Een exportruil levert een advancement en een gidspagina op.
        NeoForge.EVENT_BUS.addListener(Export::gehandeld);
    }

    private static void praat(PlayerInteractEvent.EntityInteract event) {
        // Only server-side interactions refresh, and any villager qualifies here; ververs filters
        // out other professions. Game time 130000 gives day 5, as a day is 24000 ticks.
        if (event.getTarget() instanceof Villager v
                && event.getLevel() instanceof ServerLevel level) {
            ververs(v, level.getGameTime() / 24000L);
        }
    }

    /** Vervangt de exportruilen één keer per dag door PER_DAG nieuwe. Geeft false
     *  als de villager geen beroep van de mod heeft of al op deze dag ververst is. */
    public static boolean ververs(Villager v, long dag) {
        String beroep = beroep(v);
        // A villager never refreshed reads -1, which no day from game time can equal, so its first
        // talk always refreshes.
        if (beroep == null || v.getPersistentData().getLongOr(DAG, -1L) == dag) {
            return false;
        }
        // The day is stored before offers are built, so a day on which none could be built still
        // counts as refreshed.
        v.getPersistentData().putLong(DAG, dag);
        MerchantOffers offers = v.getOffers();
        // Any offer whose first cost and result match a pool entry is removed, whether or not
        // ververs added it.
        offers.removeIf(Export::isExport);
        // POOL lists are immutable, so picks are removed from a copy; removing means one day never
        // repeats an entry.
        List<Ruil> pool = new ArrayList<>(POOL.get(beroep));
        // The same villager on the same day always gets the same seed, so repeated refreshes pick
        // the same entries.
        RandomSource rnd = RandomSource.create(v.getUUID().getLeastSignificantBits() ^ dag);
        int erbij = 0;
        // Stops after PER_DAG offers or an empty pool; an entry that yields a null offer is used
        // up without counting, so with five entries at most five builds are tried.
        while (erbij < PER_DAG && !pool.isEmpty()) {
            MerchantOffer offer = GuhVillagerHandel.offer(pool.remove(rnd.nextInt(pool.size())),
                    v.registryAccess(), rnd);
            if (offer != null) {
                offers.add(offer);
                erbij++;
            }
        }
        return true;
    }

    /** Hoort deze ruil bij een van de exportpools? */
    public static boolean isExport(MerchantOffer offer) {
        // Only the first cost item, its count and the result item are compared; the second cost
        // and the result count play no part. For example, 64 guhs:block_of_kaasknabbels for
        // guhs:droomzand matches the first vadsmonteur entry at any result count.
        String wants = id(offer.getBaseCostA());
        String gives = id(offer.getResult());
        int aantal = offer.getBaseCostA().getCount();
        for (List<Ruil> lijst : POOL.values()) {
            for (Ruil r : lijst) {
                if (r.wants().equals(wants) && r.wantCount() == aantal
                        && r.gives() != null && r.gives().equals(gives)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String id(ItemStack stack) {
        Identifier key =
                BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Gives the namespace:path form that the pool strings use.
        return key.toString();
    }

    private static void gehandeld(TradeWithVillagerEvent event) {
        // Only server players trading an offer that isExport recognises get the advancement and
        // the guide page.
        if (event.getEntity() instanceof ServerPlayer p
                && isExport(event.getMerchantOffer())) {
            GuhAdvancements.grant(p, "centrale_export");
            GidsFeature.grant(p, "techniek/centrale_export");
        }
    }
}
