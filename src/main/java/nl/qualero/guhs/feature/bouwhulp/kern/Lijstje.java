/*
 * Builds a written book listing the materials still needed for a project and hands it to a player.
 * The shorter geef and boek overloads forward to the five-argument forms with an empty gemaakt
 * list and dekking -1. geef sends an overlay message and returns whether a book was given, while
 * boek lays out the pages. The first page holds a header, the total and an optional coverage line,
 * followed by item lines sorted by count, largest first, with stack breakdowns. Items that will be
 * made follow on their own pages, split by a line budget.
 */
package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/// Het boodschappenlijstje: een geschreven boek met wat er nog nodig is,
/// en daarna wat er gemaakt wordt.
public final class Lijstje {

    /// Regelbudget per blad voor de gemaakte stukken.
    static final int PER_BLAD = 10;

    public static boolean geef(ServerPlayer p, String project, Map<Item, Integer> nodig) {
        return geef(p, project, nodig, List.of());
    }

    public static boolean geef(ServerPlayer p, String project, Map<Item, Integer> nodig,
                               List<Werkplan.Gemaakt> gemaakt) {
        return geef(p, project, nodig, gemaakt, -1);
    }

    public static boolean geef(ServerPlayer p, String project, Map<Item, Integer> nodig,
                               List<Werkplan.Gemaakt> gemaakt, int dekking) {
        // When nothing is needed, the player gets only a green message and no book, and the method
        // returns false.
        if (nodig.isEmpty()) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.lijstje.niets")
                    .withStyle(ChatFormatting.GREEN));
            return false;
        }
        ItemStack boek = boek(project, p.getGameProfile().name(), nodig, gemaakt, dekking);
        // The book is dropped at the player when the inventory cannot take it.
        if (!p.getInventory().add(boek))
            p.drop(boek, false);
        p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.lijstje.gegeven")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    public static ItemStack boek(String project, String schrijver, Map<Item, Integer> nodig) {
        return boek(project, schrijver, nodig, List.of());
    }

    public static ItemStack boek(String project, String schrijver, Map<Item, Integer> nodig,
                                 List<Werkplan.Gemaakt> gemaakt) {
        return boek(project, schrijver, nodig, gemaakt, -1);
    }

    public static ItemStack boek(String project, String schrijver, Map<Item, Integer> nodig,
                                 List<Werkplan.Gemaakt> gemaakt, int dekking) {
        List<Map.Entry<Item, Integer>> lijst = new ArrayList<>(nodig.entrySet());
        // The sort is stable, so items with equal counts keep the map's iteration order.
        lijst.sort(Map.Entry.<Item, Integer>comparingByValue().reversed());
        int totaal = lijst.stream().mapToInt(Map.Entry::getValue).sum();

        // Eerste blad: kop en totaal, en eventueel de dekking.
        List<Filterable<Component>> bladen = new ArrayList<>();
        MutableComponent blad = Component.empty()
                .append(Component.translatable("gui.guhs.bouwhulp.lijstje.kop", project)
                        .withStyle(ChatFormatting.BOLD)).append("\n")
                .append(Component.translatable("gui.guhs.bouwhulp.lijstje.totaal", totaal)
                        .withStyle(ChatFormatting.DARK_GRAY)).append("\n");
        // regels counts lines used on the page: header, total and a blank line make 3, and the
        // coverage line reserves 2 more. A new page starts at 13, so the first page holds 10 item
        // lines without coverage and 8 with it.
        int regels = 3;
        if (dekking >= 0) {
            // Coverage is shown against the 80 threshold, in green at 80 or more and in red below.
            // A negative dekking leaves the line out.
            blad.append(Component.translatable("gui.guhs.bouwhulp.lijstje.dekking",
                            dekking, 80)
                    .withStyle(dekking >= 80 ? ChatFormatting.DARK_GREEN
                            : ChatFormatting.DARK_RED)).append("\n");
            regels += 2;
        }
        blad.append("\n");
        for (var e : lijst) {
            if (regels >= 13) {
                bladen.add(Filterable.passThrough(blad));
                blad = Component.empty();
                regels = 0;
            }
            int n = e.getValue();
            int stapel = e.getKey().getDefaultInstance().getMaxStackSize();
            // Water buckets get their own translated line instead of the count × name form.
            MutableComponent regel = e.getKey() == Items.WATER_BUCKET
                    ? Component.translatable("gui.guhs.bouwhulp.water.regel", n)
                            .withStyle(ChatFormatting.DARK_BLUE)
                    : Component.literal(n + "× ").withStyle(ChatFormatting.DARK_RED)
                            .append(e.getKey().getDefaultInstance().getHoverName().copy()
                                    .withStyle(ChatFormatting.BLACK));
            // The stack breakdown appears only for stackable items with at least one full stack.
            // For a stack size of 64, n=150 shows "(2×64+22)" and n=128 shows "(2×64)".
            if (stapel > 1 && n >= stapel)
                regel.append(Component.literal(" (" + (n / stapel) + "×" + stapel
                        + (n % stapel > 0 ? "+" + (n % stapel) : "") + ")")
                        .withStyle(ChatFormatting.DARK_GRAY));
            blad.append(regel).append("\n");
            regels++;
        }

        // Daarna de stukken die gemaakt worden, op eigen bladen.
        if (!gemaakt.isEmpty()) {
            // The current page is closed so the made-items section starts on a fresh page.
            bladen.add(Filterable.passThrough(blad));
            blad = Component.empty()
                    .append(Component.translatable("gui.guhs.bouwhulp.lijstje.maakt")
                            .withStyle(ChatFormatting.BOLD)).append("\n\n");
            // The header counts as 2 lines and each entry as 2 against PER_BLAD. That fits 4
            // entries on the first such page and 5 on each later one.
            int r = 2;
            for (var g : gemaakt) {
                if (r >= PER_BLAD) {
                    bladen.add(Filterable.passThrough(blad));
                    blad = Component.empty();
                    r = 0;
                }
                blad.append(Werkplan.regel(g).copy()
                        .withStyle(ChatFormatting.DARK_GREEN)).append("\n");
                r += 2;
            }
        }
        // The page in progress is always added, so the book has at least one page.
        bladen.add(Filterable.passThrough(blad));

        String titel = Component.translatable("gui.guhs.bouwhulp.lijstje.titel").getString();   // max 32 tekens, dus ingekort
        ItemStack boek = new ItemStack(Items.WRITTEN_BOOK);
        // Generation 0 marks an original copy, and the final true marks the page components as
        // already resolved.
        boek.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(titel.length() > 32 ? titel.substring(0, 32) : titel),
                schrijver, 0, bladen, true));
        return boek;
    }

    private Lijstje() {
    }
}
