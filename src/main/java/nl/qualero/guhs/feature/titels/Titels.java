/*
 * Keeps a static registry of titles and works out per player which titles are earned, chosen and
 * already announced. Earned status is never stored: each call tests the title's predicate against
 * the player again. The chosen id and a comma-separated list of announced ids live in the player's
 * quest CompoundTag. kijk compares the earned titles with the announced list, sends a message for
 * each new one and writes the list back. ververs asks for the player's name to be rebuilt, which
 * is when the active title is applied.
 */
package nl.qualero.guhs.feature.titels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.quest.GuhQuests;

/**
 * Titels die een speler kan behalen en er één van dragen. Een titel is behaald zolang zijn
 * voorwaarde geldt; de keuze staat in de opgeslagen quest-data ({@code guhs_titel}), net als de
 * titels die de speler al gemeld zijn ({@code guhs_titels_bekend}, met komma's).
 */
public final class Titels {

    /** Sleutel van de gekozen titel. */
    public static final String KEUZE = "guhs_titel";
    /** Sleutel van de al gemelde titels. */
    public static final String BEKEND = "guhs_titels_bekend";
    /** Geen titel. */
    public static final String GEEN = "geen";

    /** Een titel: id, vertaalsleutel van de naam, kleur, icoon (item-id) en wanneer hij behaald is. */
    public record Titel(String id, String naamSleutel, ChatFormatting kleur, String icoon,
            Predicate<ServerPlayer> behaald) {

        /** De naam in zijn kleur. */
        public Component naam() {
            // Styles the translated name with the title's colour.
            return Component.translatable(naamSleutel).withStyle(kleur);
        }
    }

    /**
     * The map serves lookup by id; the list keeps registration order, which the map alone does
     * not. Both are concurrent collections.
     */
    private static final Map<String, Titel> ALLE = new ConcurrentHashMap<>();
    private static final List<String> VOLGORDE = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Titels() {}

    /** Voegt een titel toe; een titel met hetzelfde id wordt vervangen. */
    public static void registreer(Titel t) {
        // put returns the previous title, so only a new id is appended. A replaced title keeps its
        // original place and never appears twice in the order.
        if (ALLE.put(t.id(), t) == null) VOLGORDE.add(t.id());
    }

    @Nullable
    public static Titel van(@Nullable String id) {
        // A null id gives null without touching the map.
        return id == null ? null : ALLE.get(id);
    }

    /** Heeft de speler deze titel behaald? */
    public static boolean heeft(ServerPlayer p, @Nullable Titel t) {
        // A null title counts as not earned, so unknown ids fall through safely to false.
        return t != null && t.behaald().test(p);
    }

    /** Alle behaalde titels, in de volgorde waarin ze geregistreerd zijn. */
    public static List<Titel> behaald(ServerPlayer p) {
        List<Titel> uit = new ArrayList<>();
        for (String id : VOLGORDE) {
            Titel t = ALLE.get(id);
            // Titles are tested in registration order, so the result follows VOLGORDE.
            if (heeft(p, t)) uit.add(t);
        }
        return uit;
    }

    /** Het id van de gekozen titel, of {@link #GEEN}. */
    public static String keuze(ServerPlayer p) {
        // A player without a stored choice gets GEEN.
        return GuhQuests.saved(p).getStringOr(KEUZE, GEEN);
    }

    /** De gedragen titel: de keuze, zolang die nog behaald is; anders null. */
    @Nullable
    public static Titel actief(ServerPlayer p) {
        Titel t = van(keuze(p));
        // A title whose condition no longer holds is hidden, but the stored choice stays. It shows
        // again once the condition holds again.
        return heeft(p, t) ? t : null;
    }

    /** Kiest een titel ({@link #GEEN} legt hem af); alleen een behaalde titel kan gekozen worden. */
    public static boolean kies(ServerPlayer p, String id) {
        // GEEN is always accepted. An unknown id makes van return null, so heeft is false and
        // nothing is written.
        if (!GEEN.equals(id) && !heeft(p, van(id))) return false;
        GuhQuests.saved(p).putString(KEUZE, id);
        ververs(p);
        return true;
    }

    /** Meldt nieuw behaalde titels één keer, en ververst de naam. */
    public static void kijk(ServerPlayer p) {
        CompoundTag t = GuhQuests.saved(p);
        // Splitting an empty string gives one empty element, which is why the next line removes
        // it. For example, "a,b" gives [a, b].
        List<String> bekend = new ArrayList<>(Arrays.asList(t.getStringOr(BEKEND, "").split(",")));
        bekend.remove("");
        boolean nieuw = false;
        for (Titel ti : behaald(p)) {
            if (bekend.contains(ti.id())) continue;
            bekend.add(ti.id());
            nieuw = true;
            p.sendSystemMessage(Component.translatable("gui.guhs.titels.nieuw", ti.naam()).withStyle(ChatFormatting.GOLD));
        }
        // The list is only written back when something new was added. Ids whose condition no
        // longer holds stay in it, so a title earned again is not announced a second time.
        if (nieuw) t.putString(BEKEND, String.join(",", bekend));
        // The refresh runs every time, so a title that has lost its condition drops off the name
        // at the next check.
        ververs(p);
    }

    /** Laat de naam van de speler opnieuw opmaken, met de gedragen titel. */
    public static void ververs(ServerPlayer p) {
        // Both the display name and the tab list name are rebuilt.
        p.refreshDisplayName();
        p.refreshTabListName();
    }
}
