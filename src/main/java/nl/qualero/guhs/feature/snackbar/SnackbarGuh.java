/*
 * Drives the Snackbarguh NPC through a single shared instance: its dialogue, its shop and its paid
 * recipe lessons. talk opens the main menu, and each button the player clicks comes back to
 * antwoord as an int id. That id either opens the shop, shows another dialogue page, or, from
 * RECEPT and PAGINA upward, carries a recipe index or a page start. Learning runs through leer,
 * which checks whether the recipe is known and whether the player can pay before taking knabbels
 * and recording it in SnackRecepten. offers builds a fixed list of eight snacks, each priced in
 * kaas knabbels.
 */
package nl.qualero.guhs.feature.snackbar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.frituur.FrituurFeature;
import nl.qualero.guhs.feature.frituur.SnackRecepten;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.registry.ModItems;

/**
 * De Snackbarguh: verkoopt snacks voor kaas knabbels en leert de speler frituurrecepten
 * tegen betaling in knabbels.
 */
public final class SnackbarGuh implements NpcRole {
    public static final SnackbarGuh ROL = new SnackbarGuh();

    /** Wat elke snack bij leren kost — in kaas knabbels. */
    public static final Map<String, Integer> PRIJZEN = Map.of(
            "patatje_vads", 24, "patatje_oorlog", 24, "bitterguhllen", 32,
            "kaassoufflguh", 32, "kaaskroket", 32, "patatje_guhspeciaal", 40,
            "frikandel_guhspeciaal", 48, "vetste_hap", 256);

    /**
     * Button ids: values below RECEPT are fixed buttons, RECEPT plus an index in ALLE picks a
     * recipe (index 3 gives 103), and PAGINA plus a start shows a page (start 4 gives 1004).
     * Recipe ids stay below PAGINA only while ALLE has fewer than 900 entries.
     */
    private static final int PER_PAGINA = 4;
    private static final int BESTELLEN = 1;
    private static final int RECEPTEN = 2;
    private static final int UITLEG = 3;
    private static final int TERUG = 4;
    private static final int DOEI = 9;
    private static final int RECEPT = 100; // + index = leer dit recept
    private static final int PAGINA = 1000; // + begin = receptenpagina vanaf dat punt

    private static final String T = "gui.guhs.snackbar.guh.";

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer p) {
        Praat.open(p, npc, null, T + "hallo", new Object[] {},
                new Praat.Optie(BESTELLEN, T + "optie.bestellen"),
                new Praat.Optie(RECEPTEN, T + "optie.recepten"),
                new Praat.Optie(UITLEG, T + "optie.uitleg"),
                new Praat.Optie(DOEI, T + "optie.doei"));
    }

    @Override
    public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
        switch (optie) {
            case BESTELLEN -> {
                // The talk screen is closed first so the shop opens on its own.
                Praat.sluit(p);
                npc.openShop(p);
            }
            case RECEPTEN -> recepten(npc, p, 0);
            case UITLEG -> Praat.open(p, npc, null, T + "uitleg", new Object[] {},
                    new Praat.Optie(TERUG, T + "optie.terug"),
                    new Praat.Optie(DOEI, T + "optie.doei"));
            case TERUG -> talk(npc, p);
            case DOEI -> Praat.sluit(p);
            default -> {
                // Page ids are tested first because they are also at least RECEPT; the size check
                // ignores any recipe index that falls outside ALLE.
                if (optie >= PAGINA) recepten(npc, p, optie - PAGINA);
                else if (optie >= RECEPT && optie - RECEPT < SnackRecepten.ALLE.size())
                    koop(npc, p, SnackRecepten.ALLE.get(optie - RECEPT));
            }
        }
    }

    /** De nog te leren recepten, vier per pagina, met een knop naar de volgende pagina. */
    private static void recepten(GuhNpcEntity npc, ServerPlayer p, int vanaf) {
        List<String> open = nogTeLeren(p);
        if (open.isEmpty()) {
            Praat.open(p, npc, null, T + "alles", new Object[] {},
                    new Praat.Optie(TERUG, T + "optie.terug"),
                    new Praat.Optie(DOEI, T + "optie.doei"));
            return;
        }
        // A start at or past the end wraps to the first page. With 5 open recipes, the second page
        // starts at 4; its next button carries 1008, and 8 is at least 5, so the list starts again
        // at 0.
        int start = vanaf < open.size() ? vanaf : 0;
        List<Praat.Optie> opties = new ArrayList<>();
        // Shows at most four recipes; each button carries the index in the full ALLE list, not in
        // the sorted open list, so antwoord can look the id up again.
        for (String id : open.subList(start, Math.min(open.size(), start + PER_PAGINA)))
            opties.add(new Praat.Optie(RECEPT + SnackRecepten.ALLE.indexOf(id), "gui.guhs.snackbar.recept." + id));
        // The next button appears on every page once more than four are open, including the last
        // page, where it wraps through the start check above.
        if (open.size() > PER_PAGINA) opties.add(new Praat.Optie(PAGINA + start + PER_PAGINA, T + "optie.volgende"));
        opties.add(new Praat.Optie(TERUG, T + "optie.terug"));
        Praat.open(p, npc, null, T + "recepten", new Object[] {}, opties.toArray(new Praat.Optie[0]));
    }

    /** De recepten die de speler nog niet kent — goedkoopste eerst, bij gelijke prijs op naam. */
    static List<String> nogTeLeren(ServerPlayer p) {
        // Sorts by price, then alphabetically by id. patatje_oorlog and patatje_vads both cost 24,
        // so oorlog comes first; vetste_hap at 256 always ends the list.
        return SnackRecepten.ALLE.stream()
                .filter(id -> !SnackRecepten.kent(p, id))
                .sorted(Comparator.comparingInt((String id) -> prijs(id))
                        .thenComparing(id -> id))
                .toList();
    }

    private static void koop(GuhNpcEntity npc, ServerPlayer p, String id) {
        // On success a level-up sound plays at the NPC for everyone nearby, since the player
        // argument is null. A chat line names the recipe and the list reopens at its first page.
        // On failure the player sees the price with a button back to the recipes.
        if (leer(p, id)) {
            p.level().playSound(null, npc.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.NEUTRAL, 0.6f, 1.5f);
            p.sendSystemMessage(Component.translatable(T + "geleerd",
                    Component.translatable("item.guhs." + id)).withStyle(ChatFormatting.LIGHT_PURPLE));
            recepten(npc, p, 0);
        } else {
            Praat.open(p, npc, null, T + "te_duur", new Object[] {prijs(id)},
                    new Praat.Optie(RECEPTEN, T + "optie.ander"),
                    new Praat.Optie(DOEI, T + "optie.doei"));
        }
    }

    /** Betaal en leer — false als het recept al bekend is of de knabbels ontbreken. */
    static boolean leer(ServerPlayer p, String id) {
        int prijs = prijs(id);
        var knabbel = ModItems.KAAS_KNABBELS.get();
        // Players with infinite materials skip the knabbel check; for everyone else the full price
        // must be in the inventory before anything is taken.
        if (SnackRecepten.kent(p, id) || !(p.hasInfiniteMaterials()
                || p.getInventory().countItem(knabbel) >= prijs)) return false;
        if (!p.hasInfiniteMaterials())
            p.getInventory().clearOrCountMatchingItems(s -> s.is(knabbel), prijs, p.inventoryMenu.getCraftSlots());
        SnackRecepten.leer(p, id);
        return true;
    }

    private static int prijs(String id) {
        return PRIJZEN.getOrDefault(id, 64);
    }

    @Override
    public MerchantOffers offers(GuhNpcEntity npc) {
        MerchantOffers offers = new MerchantOffers();
        offers.add(snack(5, FrituurFeature.PATATJE_KAASSAUS.get()));
        offers.add(snack(7, FrituurFeature.PATATJE_VADS.get()));
        offers.add(snack(8, FrituurFeature.PATATJE_OORLOG.get()));
        offers.add(snack(9, FrituurFeature.PATATJE_GUHSPECIAAL.get()));
        offers.add(snack(8, FrituurFeature.KAASKROKET.get()));
        offers.add(snack(9, FrituurFeature.FRIKANDEL.get()));
        offers.add(snack(7, FrituurFeature.BITTERGUHLLEN.get()));
        offers.add(snack(7, FrituurFeature.KAASSOUFFLGUH.get()));
        // De Vetste Hap verkoopt 'ie niet — die maak je zelf.
        return offers;
    }

    private static MerchantOffer snack(int prijs, Item item) {
        // Each offer has Integer.MAX_VALUE uses, gives 0 experience and has a price multiplier of
        // 0f, so the knabbel price does not shift with demand.
        return new MerchantOffer(
                new ItemCost(ModItems.KAAS_KNABBELS.get(), prijs),
                new ItemStack(item), Integer.MAX_VALUE, 0, 0f);
    }

    private SnackbarGuh() {}
}
