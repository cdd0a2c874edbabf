/*
 * Builds a guild's clickable chat menus and sends them to one player, one system message per row.
 * The public screens look up the player's guild through Bonden, read its state and render rows of
 * buttons whose click events run "/bond ..." commands; where a name or text must be typed, a
 * button pre-fills the chat box instead. Screens that need a guild fall back to the main menu toon
 * when the player has none. The small formatting helpers are shared by every screen, and so are
 * the notification rows for invitations and join requests. The travel-stone menu lists hubs
 * filtered by hubOpen.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStackTemplate;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;

/**
 * De klikbare chatmenu's van een gilde: elke keus is een knop of een
 * vooraf ingevuld commando dat je zelf bevestigt.
 */
public final class BondPaneel {

    /**
     * Every member is static, so no instance is ever made.
     */
    private BondPaneel() {}

    // ---- helpers voor opmaak -------------------------------------------------

    static MutableComponent knop(Component label, String commando,
                                 ChatFormatting kleur, @Nullable Component hover) {
        // The colour goes on the outer component, so the brackets and the label inherit it unless
        // the label carries its own style.
        MutableComponent c = Component.literal("[").append(label).append("]")
                .withStyle(kleur);
        // The cast picks the Style-function overload of withStyle for the lambda; that overload
        // edits the current style, so the colour set just above stays.
        return c.withStyle((UnaryOperator<Style>) s -> {
            s = s.withClickEvent(new ClickEvent.RunCommand(commando));
            // A null hover means the button gets a click action only.
            return hover == null ? s : s.withHoverEvent(new HoverEvent.ShowText(hover));
        });
    }

    /**
     * Shorthand for a translated label with no hover text.
     */
    static MutableComponent knop(String key, String commando, ChatFormatting kleur) {
        return knop(Component.translatable(key), commando, kleur, null);
    }

    /**
     * Een knop die een vaste woorddeel in de chatbox vult en jou laat afmaken –
     * voor alles wat je echt moet typen (namen, de werf-tekst).
     */
    static MutableComponent typ(String key, String voorstel) {
        // SuggestCommand only places voorstel in the chat box without running it, so the player
        // finishes and sends the line. The hover is the same generic typing hint for every such
        // button.
        return Component.literal("[").append(Component.translatable(key)).append("]")
                .withStyle(ChatFormatting.YELLOW)
                .withStyle((UnaryOperator<Style>) s -> s
                        .withClickEvent(new ClickEvent.SuggestCommand(voorstel))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.translatable("vadsrijk.gilden.knop.typ"))));
    }

    /**
     * The title is copied before styling, so the caller's component keeps its own style.
     */
    static MutableComponent kop(Component titel) {
        return Component.literal("✿ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(titel.copy().withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append(Component.literal(" ✿").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Een simpele vulbalk: {@code ||||||||----}. */
    static MutableComponent balk(long heb, long nodig, int breed) {
        // Number of filled cells. Example: heb 30, nodig 100, breed 20 gives 30*20/100 = 6 filled
        // and 14 grey. A nodig of 0 or less gives a full bar, which is how toon shows max level.
        // An overshoot is capped by Math.min: heb 150 gives 30, capped to 20.
        int vol = nodig <= 0 ? breed
                : (int) Math.min(breed, heb * breed / Math.max(1, nodig));
        // The filled and empty parts together are breed characters long when vol lies between 0
        // and breed.
        return Component.literal("|".repeat(vol)).withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal("|".repeat(breed - vol))
                        .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Stuurt één regel als systeembericht naar de speler. */
    static void regel(ServerPlayer p, Component c) {
        p.sendSystemMessage(c);
    }

    /**
     * Joins the parts with one space between each. An empty component still gets its separator, so
     * a hidden button leaves an extra space in the row.
     */
    static MutableComponent rij(Component... delen) {
        MutableComponent c = Component.empty();
        for (int i = 0; i < delen.length; i++) {
            // No space before the first part.
            if (i > 0) {
                c.append(Component.literal(" "));
            }
            c.append(delen[i]);
        }
        return c;
    }

    /** De gildenaam, met het banier-item als hover. */
    static MutableComponent naamMetBanier(ServerPlayer p, Bond b) {
        // The tag from BondChat comes before the bold name. Hovering the name shows the guild's
        // banner item, built from the player's level registry access.
        return BondChat.tag(b).append(
                Component.literal(b.naam).withStyle((UnaryOperator<Style>) st -> st
                        .withBold(true)
                        .withHoverEvent(new HoverEvent.ShowItem(ItemStackTemplate.fromNonEmptyStack(Banier.item(p.level().registryAccess(), b))))));
    }

    // ---- de hub --------------------------------------------------------------

    /** Het hoofdmenu. */
    public static void toon(ServerPlayer p) {
        // A null result means the player is in no guild, and the guildless menu is shown.
        Bond b = Bonden.van(p);
        // A blank line sets the menu apart from earlier chat.
        regel(p, Component.literal(" "));
        if (b == null) {
            regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.titel_geen")));
            regel(p, Component.translatable("vadsrijk.gilden.paneel.geen")
                    .withStyle(ChatFormatting.GRAY));
            // The invitation row appears only when BondActies reports a pending invitation. Its
            // yes and no buttons run the same commands as the uitnodiging notification.
            Bond u = BondActies.uitnodigingVan(p);
            if (u != null) {
                regel(p, rij(
                        Component.translatable("vadsrijk.gilden.paneel.uitnodiging", u.naam)
                                .withStyle(ChatFormatting.AQUA),
                        knop("vadsrijk.gilden.knop.ja", "/bond accepteer", ChatFormatting.GREEN),
                        knop("vadsrijk.gilden.knop.nee", "/bond weiger", ChatFormatting.RED)));
            }
            // Guildless players get only the board, the ranking and the explanation.
            regel(p, rij(
                    knop("vadsrijk.gilden.knop.bord", "/bond bord", ChatFormatting.AQUA),
                    knop("vadsrijk.gilden.knop.ranglijst", "/bond ranglijst", ChatFormatting.GOLD),
                    knop("vadsrijk.gilden.knop.uitleg", "/bond uitleg", ChatFormatting.GRAY)));
            // Stops here so the guild part below is never built for a player without a guild.
            return;
        }

        // BondXp.week runs on the guild before its level and xp are read; taken does the same
        // before reading its task arrays.
        BondXp.week(b);
        // l is null when the player's key is not among the members. The display then falls back to
        // REKRUUT, and every rights-gated button below is left out.
        Bond.Lid l = b.lid(Bonden.sleutel(p));
        // lv indexes DREMPELS: lv - 1 is always read, so lv must be at least 1, while DREMPELS[lv]
        // is only read when lv is below MAX.
        int lv = b.level();
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.titel")));
        // The bar shows progress inside the current level: xp minus the current threshold, out of
        // the span to the next threshold. With thresholds of 100 and 300 and xp 200, it fills
        // 100*20/200 = 10 of 20 cells. At MAX the span passed is 0, so the bar is full and the
        // text reads "MAX".
        regel(p, rij(
                naamMetBanier(p, b),
                Component.translatable("vadsrijk.gilden.paneel.level", lv)
                        .withStyle(ChatFormatting.GOLD),
                balk(b.xp - BondXp.DREMPELS[lv - 1],
                        lv >= BondXp.MAX ? 0 : BondXp.DREMPELS[lv] - BondXp.DREMPELS[lv - 1], 20),
                Component.literal(lv >= BondXp.MAX ? "MAX" : b.xp + "/" + BondXp.DREMPELS[lv])
                        .withStyle(ChatFormatting.GRAY)));
        // The translation arguments come in this order: rank name, member count, castle name,
        // castle number, and the treasury formatted by Spelers.munten.
        regel(p, Component.translatable("vadsrijk.gilden.paneel.info",
                Component.translatable(l == null ? Rang.REKRUUT.naamKey() : l.rang.naamKey()),
                b.leden.size(), Component.translatable(Kasteel.naamKey(b.kasteel)), b.kasteel,
                Spelers.munten(b.kas)).withStyle(ChatFormatting.WHITE));
        // The rust line is shown only when BondXp.rust returns a positive value.
        long rust = BondXp.rust(p);
        if (rust > 0) {
            regel(p, Component.translatable("vadsrijk.gilden.paneel.rust", rust)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        regel(p, rij(
                knop("vadsrijk.gilden.knop.leden", "/bond leden", ChatFormatting.AQUA),
                knop("vadsrijk.gilden.knop.taken", "/bond taken", ChatFormatting.AQUA),
                knop("vadsrijk.gilden.knop.perks", "/bond perks", ChatFormatting.AQUA),
                knop("vadsrijk.gilden.knop.kasteel", "/bond kasteel", ChatFormatting.AQUA)));
        // The chat button's label flips with the player's current BondChat mode, but both labels
        // run the same "/bond chat". The recruiting and banner buttons need the WERVEN and BANIER
        // rights; without them they become empty components.
        regel(p, rij(
                knop(BondChat.modus(p) ? "vadsrijk.gilden.knop.chat_uit" : "vadsrijk.gilden.knop.chat_aan",
                        "/bond chat", ChatFormatting.LIGHT_PURPLE),
                knop("vadsrijk.gilden.knop.thuis", "/bond thuis", ChatFormatting.LIGHT_PURPLE),
                knop("vadsrijk.gilden.knop.ranglijst", "/bond ranglijst", ChatFormatting.GOLD),
                l != null && l.rang.mag(Rang.Recht.WERVEN)
                        ? knop("vadsrijk.gilden.knop.werving", "/bond werving", ChatFormatting.YELLOW) : Component.empty(),
                l != null && l.rang.mag(Rang.Recht.BANIER)
                        ? knop("vadsrijk.gilden.knop.banier", "/bond banier", ChatFormatting.YELLOW) : Component.empty(),
                knop("vadsrijk.gilden.knop.verlaat", "/bond verlaat", ChatFormatting.DARK_RED)));
        // Only members with the recruiting right see the count of open requests. Its button opens
        // the member list, where leden lists those requests with yes and no buttons.
        if (l != null && l.rang.mag(Rang.Recht.WERVEN) && !b.aanvragen.isEmpty()) {
            regel(p, Component.translatable("vadsrijk.gilden.paneel.aanvragen",
                    b.aanvragen.size()).withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(" "))
                    .append(knop("vadsrijk.gilden.knop.bekijk", "/bond leden", ChatFormatting.YELLOW)));
        }
    }

    // ---- ledenlijst ----------------------------------------------------------

    /** Ledenlijst met bevord-knoppen voor wie daar het recht toe heeft. */
    public static void leden(ServerPlayer p) {
        Bond b = Bonden.van(p);
        // Without a guild the main menu is shown instead.
        if (b == null) { toon(p); return; }
        // The server is needed to find which members are online.
        MinecraftServer s = p.level().getServer();
        Bond.Lid ik = b.lid(Bonden.sleutel(p));
        // The header shows the member count against 50, the same cap bord uses to hide full
        // guilds.
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.leden",
                b.leden.size(), 50)));
        // Online members' keys are gathered first, so each row can check its own status with a set
        // lookup.
        Set<String> online = new HashSet<>();
        for (ServerPlayer o : BondChat.online(s, b)) online.add(Bonden.sleutel(o));

        // A copy is sorted, so b.leden itself keeps its own order.
        List<Map.Entry<String, Bond.Lid>> lijst = new ArrayList<>(b.leden.entrySet());
        // Sorted by Rang's compareTo order first, then by name ignoring case, so members of the
        // same rank come out alphabetically.
        lijst.sort((x, y) -> x.getValue().rang != y.getValue().rang
                ? x.getValue().rang.compareTo(y.getValue().rang)
                : x.getValue().naam.compareToIgnoreCase(y.getValue().naam));
        for (Map.Entry<String, Bond.Lid> e : lijst) {
            Bond.Lid l = e.getValue();
            // A filled green dot marks an online member and a hollow grey one an offline member;
            // the check uses the map key, not the display name.
            MutableComponent r = Component
                    .literal(online.contains(e.getKey()) ? "● " : "○ ")
                    .withStyle(online.contains(e.getKey()) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                    // Het karakter tussen haakjes als dat anders heet dan de speler.
                    .append(Component.literal(l.naam + (l.karakter.isEmpty()
                            || l.karakter.equals(l.naam) ? "" : " (" + l.karakter + ")"))
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable(l.rang.naamKey()).withStyle(l.rang.kleur))
                    .append(Component.literal("  " + l.bijdrage + " xp")
                            .withStyle(ChatFormatting.GRAY));
            // Knoppen alleen naast wie je mag bevorderen/verwijderen.
            if (ik != null && ik.rang.boven(l.rang)) {
                // The action commands name the member by display name, not by map key.
                String naam = l.naam;
                if (ik.rang.mag(Rang.Recht.BEVORDEREN)) {
                    Rang h = l.rang.hoger();
                    // Promotion is offered only when the next-higher rank is still below the
                    // viewer's own rank, so nobody can be raised to the viewer's level or above.
                    // hoger returning null means the member is already at the top.
                    if (h != null && ik.rang.boven(h)) {
                        r.append(" ").append(knop(Component.literal("▲"),
                                "/bond bevorder " + naam, ChatFormatting.GREEN,
                                Component.translatable("vadsrijk.gilden.knop.bevorder")));
                    }
                    // Demotion needs only a lower rank to exist; the outer check already ensures
                    // the viewer outranks the member.
                    if (l.rang.lager() != null) {
                        r.append(" ").append(knop(Component.literal("▼"),
                                "/bond degradeer " + naam, ChatFormatting.GOLD,
                                Component.translatable("vadsrijk.gilden.knop.degradeer")));
                    }
                }
                // Removing and handing over leadership each need their own right, so a viewer may
                // see any mix of the four buttons.
                if (ik.rang.mag(Rang.Recht.VERWIJDEREN)) {
                    r.append(" ").append(knop(Component.literal("✖"),
                            "/bond verwijder " + naam, ChatFormatting.RED,
                            Component.translatable("vadsrijk.gilden.knop.verwijder")));
                }
                // The crown button for handing over leadership is tied to the OPHEFFEN right.
                if (ik.rang.mag(Rang.Recht.OPHEFFEN)) {
                    r.append(" ").append(knop(Component.literal("♛"),
                            "/bond leider " + naam, ChatFormatting.GOLD,
                            Component.translatable("vadsrijk.gilden.knop.leider")));
                }
            }
            regel(p, r);
        }
        // In each request entry the key goes into the keur command and the value is the text
        // shown.
        if (ik != null && ik.rang.mag(Rang.Recht.WERVEN)) {
            for (Map.Entry<String, String> verzoek : b.aanvragen.entrySet()) {
                regel(p, rij(
                        Component.translatable("vadsrijk.gilden.paneel.aanvraag", verzoek.getValue())
                                .withStyle(ChatFormatting.YELLOW),
                        knop("vadsrijk.gilden.knop.ja", "/bond keur " + verzoek.getKey() + " ja", ChatFormatting.GREEN),
                        knop("vadsrijk.gilden.knop.nee", "/bond keur " + verzoek.getKey() + " nee", ChatFormatting.RED)));
            }
        }
        // Uitnodigen: namen typ je, vandaar de voorgevulde commandoregel.
        regel(p, rij(
                ik != null && ik.rang.mag(Rang.Recht.UITNODIGEN)
                        ? typ("vadsrijk.gilden.knop.uitnodigen", "/bond uitnodig ") : Component.empty(),
                knop("vadsrijk.gilden.knop.terug", "/bond", ChatFormatting.GRAY)));
    }

    // ---- weektaken ----------------------------------------------------------

    /** De taken van deze week, met voortgang en beloning. */
    public static void taken(ServerPlayer p) {
        Bond b = Bonden.van(p);
        if (b == null) { toon(p); return; }
        // Run before b.taken, taakKlaar and voortgang are read. Those two arrays are indexed in
        // parallel with the task list.
        BondXp.week(b);
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.taken")));
        for (int i = 0; i < b.taken.size(); i++) {
            // An id that BondXp.taak does not know gives null, and its goal then defaults to 1. A
            // known task scales its goal with the member count.
            BondXp.Taak t = BondXp.taak(b.taken.get(i));
            // Example: a task whose doel gives 60 for the current member count, with voortgang 15,
            // draws 15*12/60 = 3 of 12 cells and the text "15/60".
            long doel = t == null ? 1 : t.doel(b.leden.size());
            regel(p, rij(
                    Component.literal(b.taakKlaar[i] ? "✔" : "•")
                            .withStyle(b.taakKlaar[i] ? ChatFormatting.GREEN : ChatFormatting.LIGHT_PURPLE),
                    Component.translatable("vadsrijk.gilden.taak." + b.taken.get(i) + ".lang", doel)
                            .withStyle(ChatFormatting.WHITE),
                    balk(b.voortgang[i], doel, 12),
                    Component.literal(b.voortgang[i] + "/" + doel).withStyle(ChatFormatting.GRAY)));
        }
        // The explanation line gets the fixed values 400, 1000 formatted as coins, and 500 as its
        // arguments.
        regel(p, Component.translatable("vadsrijk.gilden.paneel.taken_uitleg",
                400L, Spelers.munten(1000L), 500L)
                .withStyle(ChatFormatting.GRAY));
        regel(p, knop("vadsrijk.gilden.knop.terug", "/bond", ChatFormatting.GRAY));
    }

    // ---- beloningen ----------------------------------------------------------

    /** Welke beloningen je bij je level al hebt vrijgespeeld. */
    public static void perks(ServerPlayer p) {
        Bond b = Bonden.van(p);
        // This screen also works without a guild. lv is then 0, so only perks with a level of 0 or
        // less count as earned.
        int lv = b == null ? 0 : b.level();
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.perks")));
        for (BondXp.Perk k : BondXp.perks()) {
            // Earned perks get a green tick; the others show their required level in grey.
            boolean heb = lv >= k.level();
            regel(p, rij(
                    Component.literal(heb ? "✔" : "lv " + k.level())
                            .withStyle(heb ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                    Component.translatable(k.key(), k.args())
                            .withStyle(heb ? ChatFormatting.WHITE : ChatFormatting.GRAY)));
        }
        regel(p, Component.translatable("vadsrijk.gilden.paneel.perks_uitleg")
                .withStyle(ChatFormatting.GRAY));
        regel(p, knop("vadsrijk.gilden.knop.terug", "/bond", ChatFormatting.GRAY));
    }

    // ---- kasteel ------------------------------------------------------------

    /** De voortgang naar het volgende kasteel, en de knop om eraan bij te dragen. */
    public static void kasteel(ServerPlayer p) {
        Bond b = Bonden.van(p);
        // Without a guild the main menu is shown instead.
        if (b == null) { toon(p); return; }
        // A null member gets no build button below.
        Bond.Lid l = b.lid(Bonden.sleutel(p));
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.kasteel",
                Component.translatable(Kasteel.naamKey(b.kasteel)), b.kasteel)));

        // Beschrijving van het huidige kasteel.
        regel(p, Component.translatable("vadsrijk.gilden.kasteel.uitleg." + Math.max(1, b.kasteel))
                .withStyle(ChatFormatting.GRAY));
        // A null from Kasteel.volgende means there is no further castle, so only the maximum
        // message and the bottom row appear.
        Kasteel.Kosten k = Kasteel.volgende(b);
        if (k == null) {
            regel(p, Component.translatable("vadsrijk.gilden.kasteel.max")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // The next castle is numbered b.kasteel + 1 and uses that number for its name key.
            regel(p, Component.translatable("vadsrijk.gilden.paneel.volgende",
                    Component.translatable(Kasteel.naamKey(b.kasteel + 1)), b.kasteel + 1)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Each requirement row shows a green tick when it is met and a red dot when it is not:
            // first the guild level, then the treasury, then each material.
            regel(p, rij(
                    Component.literal(b.level() >= k.bondLevel() ? "✔" : "•")
                            .withStyle(b.level() >= k.bondLevel() ? ChatFormatting.GREEN : ChatFormatting.RED),
                    Component.translatable("vadsrijk.gilden.kasteel.eis.level", k.bondLevel())));
            regel(p, rij(
                    Component.literal(b.kas >= k.kas() ? "✔" : "•")
                            .withStyle(b.kas >= k.kas() ? ChatFormatting.GREEN : ChatFormatting.RED),
                    Component.translatable("vadsrijk.gilden.kasteel.eis.kas",
                            Spelers.munten(b.kas), Spelers.munten(k.kas()))));
            // Materials missing from the depot count as 0. The item's translation key is built
            // from the material key.
            for (Map.Entry<String, Integer> e : k.materialen().entrySet()) {
                // Example: a requirement of 64 with 16 in the depot shows a red dot, a bar of
                // 16*10/64 = 2 of 10 cells, and "16/64".
                int heb = b.depot.getOrDefault(e.getKey(), 0);
                regel(p, rij(
                        Component.literal(heb >= e.getValue() ? "✔" : "•")
                                .withStyle(heb >= e.getValue() ? ChatFormatting.GREEN : ChatFormatting.RED),
                        Component.translatable("item.guhs.vr_amb_" + e.getKey()),
                        balk(heb, e.getValue(), 10),
                        Component.literal(heb + "/" + e.getValue()).withStyle(ChatFormatting.GRAY)));
            }
            // Elke knop doet iets: geld in de kas en materiaal in het depot.
            regel(p, rij(
                    knop("vadsrijk.gilden.knop.doneer", "/bond kasteel doneer", ChatFormatting.AQUA),
                    knop(Component.literal("+1z"), "/bond kas 100", ChatFormatting.GOLD,
                            Component.translatable("vadsrijk.gilden.knop.kas", Spelers.munten(100L))),
                    knop(Component.literal("+10z"), "/bond kas 1000", ChatFormatting.GOLD,
                            Component.translatable("vadsrijk.gilden.knop.kas", Spelers.munten(1000L))),
                    knop(Component.literal("+1g"), "/bond kas 10000", ChatFormatting.GOLD,
                            Component.translatable("vadsrijk.gilden.knop.kas", Spelers.munten(10000L))),
                    l != null && l.rang.mag(Rang.Recht.KASTEEL)
                            ? knop("vadsrijk.gilden.knop.bouw", "/bond kasteel bouw", ChatFormatting.GREEN)
                            : Component.empty()));
        }
        // The home and back row is shown both with and without a next castle.
        regel(p, rij(
                knop("vadsrijk.gilden.knop.thuis", "/bond thuis", ChatFormatting.LIGHT_PURPLE),
                knop("vadsrijk.gilden.knop.terug", "/bond", ChatFormatting.GRAY)));
    }

    // ---- werving ------------------------------------------------------------

    /** Wervingstekst, het minimaal vereiste level en open/dicht-knoppen. */
    public static void werving(ServerPlayer p) {
        Bond b = Bonden.van(p);
        // Without a guild the main menu is shown instead.
        if (b == null) { toon(p); return; }
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.werving")));
        // The button shows the current state, and clicking it sends the opposite value, so each
        // click toggles.
        regel(p, rij(
                Component.translatable("vadsrijk.gilden.werving.werft").withStyle(ChatFormatting.WHITE),
                knop(b.werft ? "vadsrijk.gilden.knop.aan" : "vadsrijk.gilden.knop.uit",
                        "/bond werving " + (b.werft ? "uit" : "aan"),
                        b.werft ? ChatFormatting.GREEN : ChatFormatting.RED)));
        // This button also toggles: its label shows whether joining is free or by request, and its
        // command sends the opposite state.
        regel(p, rij(
                Component.translatable("vadsrijk.gilden.werving.vrij").withStyle(ChatFormatting.WHITE),
                knop(b.vrij ? "vadsrijk.gilden.knop.vrij" : "vadsrijk.gilden.knop.aanvraag",
                        "/bond werving " + (b.vrij ? "dicht" : "open"), ChatFormatting.AQUA)));
        // Steps are clamped to 1..60 before they go into the command. Example: minLevel 3 gives -5
        // → 1 and +5 → 8, while 58 gives +5 → 60.
        regel(p, rij(
                Component.translatable("vadsrijk.gilden.werving.min", b.minLevel)
                        .withStyle(ChatFormatting.WHITE),
                knop(Component.literal("-5"), "/bond werving level " + Math.max(1, b.minLevel - 5),
                        ChatFormatting.GOLD, null),
                knop(Component.literal("+5"), "/bond werving level " + Math.min(60, b.minLevel + 5),
                        ChatFormatting.GOLD, null)));
        // An empty recruiting text is shown as "-". The change button pre-fills the command so the
        // new text can be typed after it.
        regel(p, rij(
                Component.translatable("vadsrijk.gilden.werving.tekst",
                        b.werfTekst.isEmpty() ? "-" : b.werfTekst).withStyle(ChatFormatting.WHITE),
                typ("vadsrijk.gilden.knop.wijzig", "/bond werving tekst ")));
        regel(p, knop("vadsrijk.gilden.knop.terug", "/bond", ChatFormatting.GRAY));
    }

    // ---- wervingsbord --------------------------------------------------------

    /** Het wervingsbord: gilden die nu leden zoeken. */
    public static void bord(ServerPlayer p) {
        MinecraftServer s = p.level().getServer();
        regel(p, Component.literal(" "));
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.bord")));
        // The player's own level decides below whether a join button is offered.
        int lv = Spelers.data(p).level();
        int n = 0;
        // Guilds come in ranking order. Those not recruiting, or already at 50 members, are
        // skipped without counting towards the limit.
        for (Bond b : Bonden.get(s).ranglijst()) {
            if (!b.werft || b.leden.size() >= 50) continue;
            n++;
            MutableComponent r = rij(
                    naamMetBanier(p, b),
                    Component.translatable("vadsrijk.gilden.bord.regel",
                            b.level(), b.leden.size(), b.minLevel).withStyle(ChatFormatting.GRAY));
            if (!b.werfTekst.isEmpty()) {
                r.append(Component.literal(" \"" + b.werfTekst + "\"")
                        .withStyle(ChatFormatting.ITALIC, ChatFormatting.WHITE));
            }
            // Only a player without a guild who meets the guild's minimum level gets a button. The
            // label depends on whether joining is free, but both labels run the same aanmelden
            // command with the guild id.
            if (Bonden.van(p) == null && lv >= b.minLevel) {
                r.append(" ").append(knop(
                        b.vrij ? "vadsrijk.gilden.knop.word_lid" : "vadsrijk.gilden.knop.aanmelden",
                        "/bond aanmelden " + b.id, ChatFormatting.GREEN));
            }
            regel(p, r);
            // n counts only guilds actually shown, so up to twelve rows appear even when many
            // guilds are skipped.
            if (n >= 12) break; // Hoogstens twaalf gilden.
        }
        // The empty-board line appears when no guild passed the filter.
        if (n == 0) {
            regel(p, Component.translatable("vadsrijk.gilden.bord.leeg")
                    .withStyle(ChatFormatting.GRAY));
        }
        regel(p, Component.translatable("vadsrijk.gilden.bord.zelf")
                .withStyle(ChatFormatting.GRAY));
    }

    // ---- ranglijst ----------------------------------------------------------

    /** De top tien van de gilden. */
    public static void ranglijst(ServerPlayer p) {
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.ranglijst")));
        int i = 0;
        for (Bond b : Bonden.get(p.level().getServer()).ranglijst()) {
            // i is raised before the check, so inside the loop it is the 1-based rank, and the
            // loop stops after the tenth guild. i stays 0 only when the ranking is empty.
            if (++i > 10) break;
            // The first three places are numbered in gold, the rest in grey.
            regel(p, rij(
                    Component.literal(i + ".").withStyle(i <= 3 ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                    naamMetBanier(p, b),
                    Component.translatable("vadsrijk.gilden.rang.regel",
                            b.level(), b.xp, b.leden.size(),
                            Component.translatable(Kasteel.naamKey(b.kasteel)))
                            .withStyle(ChatFormatting.GRAY)));
        }
        if (i == 0) {
            regel(p, Component.translatable("vadsrijk.gilden.bord.leeg")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    // ---- banier --------------------------------------------------------------

    /** Banier aanpassen: de grondkleur en tot drie lagen met patroon en kleur. */
    public static void banier(ServerPlayer p) {
        Bond b = Bonden.van(p);
        // Without a guild the main menu is shown instead.
        if (b == null) { toon(p); return; }
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.banier")));
        regel(p, rij(naamMetBanier(p, b),
                Component.translatable("vadsrijk.gilden.banier.hover").withStyle(ChatFormatting.GRAY)));

        // De grondkleur.
        regel(p, rij(
                Component.translatable("vadsrijk.gilden.banier.basis").withStyle(ChatFormatting.WHITE),
                knop(Component.literal("◀"), "/bond banier basis " + kleurNaast(b.basis, -1).getName(),
                        ChatFormatting.AQUA, null),
                Component.translatable("color.minecraft." + b.basis.getName())
                        .withStyle((UnaryOperator<Style>) st -> st.withColor(Banier.rgb(b.basis))),
                knop(Component.literal("▶"), "/bond banier basis " + kleurNaast(b.basis, 1).getName(),
                        ChatFormatting.AQUA, null)));

        // Up to three layers are shown. At the first missing index an add button appears for that
        // slot, with the default pattern "rand" in white, and the loop stops there. With three
        // layers there is no add button.
        for (int i = 0; i < 3; i++) {
            if (i >= b.lagen.size()) {
                regel(p, knop("vadsrijk.gilden.knop.laag_erbij",
                        "/bond banier laag " + (i + 1) + " rand white", ChatFormatting.GREEN));
                break;
            }
            Bond.Laag l = b.lagen.get(i);
            // The pattern's position in Banier.PATRONEN is used to pick its neighbours. Element
            // [0] of each entry is the name the command takes.
            int pi = Banier.index(l.patroon());
            // floorMod wraps backwards: at position 0 the previous pattern is the last in the
            // list.
            String vorig = Banier.PATRONEN.get(Math.floorMod(pi - 1, Banier.PATRONEN.size()))[0];
            String volg = Banier.PATRONEN.get((pi + 1) % Banier.PATRONEN.size())[0];
            // Each button resends the whole layer. The pattern arrows keep the current colour, the
            // colour arrows keep the current pattern, and ✖ removes the layer by its 1-based
            // number.
            regel(p, rij(
                    Component.translatable("vadsrijk.gilden.banier.laag", i + 1).withStyle(ChatFormatting.WHITE),
                    knop(Component.literal("◀"), "/bond banier laag " + (i + 1) + " " + vorig + " " + l.kleur().getName(),
                            ChatFormatting.AQUA, null),
                    Component.translatable("vadsrijk.gilden.patroon." + l.patroon()),
                    knop(Component.literal("▶"), "/bond banier laag " + (i + 1) + " " + volg + " " + l.kleur().getName(),
                            ChatFormatting.AQUA, null),
                    knop(Component.literal("◀"), "/bond banier laag " + (i + 1) + " " + l.patroon() + " "
                            + kleurNaast(l.kleur(), -1).getName(), ChatFormatting.GOLD, null),
                    Component.translatable("color.minecraft." + l.kleur().getName())
                            .withStyle((UnaryOperator<Style>) st -> st.withColor(Banier.rgb(l.kleur()))),
                    knop(Component.literal("▶"), "/bond banier laag " + (i + 1) + " " + l.patroon() + " "
                            + kleurNaast(l.kleur(), 1).getName(), ChatFormatting.GOLD, null),
                    knop(Component.literal("✖"), "/bond banier weg " + (i + 1), ChatFormatting.RED,
                            Component.translatable("vadsrijk.gilden.knop.weg"))));
        }
        regel(p, knop("vadsrijk.gilden.knop.terug", "/bond", ChatFormatting.GRAY));
    }

    /** De kleur {@code stap} plaatsen verder in de volgorde van {@link DyeColor}, rondlopend. */
    static DyeColor kleurNaast(DyeColor c, int stap) {
        DyeColor[] v = DyeColor.values();
        // With the sixteen dye colours, the last one plus 1 wraps to the first, and the first
        // minus 1 wraps to the last.
        return v[Math.floorMod(c.ordinal() + stap, v.length)];
    }

    // ---- meldingen -----------------------------------------------------------

    static void uitnodiging(ServerPlayer naar, Bond b, String van) {
        // Sent to the invited player. The yes and no buttons are the same ones toon shows for a
        // pending invitation.
        regel(naar, rij(
                Component.translatable("vadsrijk.gilden.uitnodiging", van).withStyle(ChatFormatting.AQUA),
                naamMetBanier(naar, b),
                knop("vadsrijk.gilden.knop.ja", "/bond accepteer", ChatFormatting.GREEN),
                knop("vadsrijk.gilden.knop.nee", "/bond weiger", ChatFormatting.RED)));
    }

    /**
     * Sent to member o. sleutel goes into the keur command while wie is only displayed, matching
     * the request rows in leden.
     */
    static void aanvraag(ServerPlayer o, Bond b, String sleutel, String wie) {
        regel(o, rij(BondChat.tag(b),
                Component.translatable("vadsrijk.gilden.paneel.aanvraag", wie).withStyle(ChatFormatting.YELLOW),
                knop("vadsrijk.gilden.knop.ja", "/bond keur " + sleutel + " ja", ChatFormatting.GREEN),
                knop("vadsrijk.gilden.knop.nee", "/bond keur " + sleutel + " nee", ChatFormatting.RED)));
    }

    // ---- teleport ------------------------------------------------------------

    /** Een reisbestemming van de steen; {@code reis} is het reisdoel waar hij aan vastzit, of null. */
    record Hub(String id, Supplier<BlockPos> plek, @Nullable String reis) {}

    /**
     * List order is button order in the stone menu. knuffelkamp has no travel goal, so hubOpen
     * lets it through for every player. Positions are suppliers, so each one is looked up only
     * when it is used.
     */
    static final List<Hub> HUBS = List.of(
            new Hub("knuffelkamp", () -> WereldPlekken.plek("kampvuur_kamp"), null),
            new Hub("zwamzoet", () -> WereldPlekken.plek("plein"), "zwamzoet"),
            new Hub("kandijkom", () -> Z2WereldPlekken.plek("plein"), "kandijkom"),
            new Hub("honingtak", () -> Z3WereldPlekken.plek("markt"), "schemerwortel"),
            new Hub("lampionhaven", () -> Z4WereldPlekken.plek("plein"), "lampionkust"),
            new Hub("hoogvads", () -> Z5WereldPlekken.plek("markt_fontein"), "hoogvads"));

    /** Open zonder reisdoel, in creative, of als de quest-motor geen reisslot meer teruggeeft. */
    static boolean hubOpen(ServerPlayer p, Hub h) {
        // Thanks to short-circuiting, QuestMotor is consulted only for hubs with a travel goal and
        // players not in creative.
        return h.reis() == null || p.isCreative()
                || QuestMotor.reisSlot(p, h.reis()) == null;
    }

    static void steen(ServerPlayer p, Bond b) {
        // The current KLOK value is stored under "steen" in the player's BondXp tag before the
        // menu is built.
        BondXp.tag(p).putLong("steen", BondXp.KLOK.getAsLong());
        regel(p, Component.literal(" "));
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.steen")));
        // A positive wait is shown, formatted by BondTeleport.tijd, but the destination buttons
        // are still listed.
        long wacht = BondTeleport.wacht(p);
        if (wacht > 0) {
            regel(p, Component.translatable("vadsrijk.gilden.tp.wacht", BondTeleport.tijd(wacht))
                    .withStyle(ChatFormatting.GRAY));
        }
        List<Component> knoppen = new ArrayList<>();
        CompoundTag t = BondXp.tag(p);
        // The return button appears only when the tag holds a "terug_x" entry.
        if (t.contains("terug_x")) {
            knoppen.add(knop("vadsrijk.gilden.knop.terug_waar", "/bond reis terug", ChatFormatting.GREEN));
        }
        // The square button is added for every player, whatever their hubs allow.
        knoppen.add(knop("vadsrijk.gilden.knop.plein", "/bond reis plein", ChatFormatting.AQUA));
        for (Hub h : HUBS) {
            if (hubOpen(p, h)) {
                knoppen.add(knop(Component.translatable("vadsrijk.gilden.hub." + h.id()),
                        "/bond reis " + h.id(), ChatFormatting.LIGHT_PURPLE,
                        Component.translatable("vadsrijk.gilden.knop.hub_hover")));
            }
        }
        // All destinations go into one row, joined with spaces by rij.
        regel(p, rij(knoppen.toArray(new Component[0])));
    }

    // ---- uitleg --------------------------------------------------------------

    static void uitleg(ServerPlayer p) {
        regel(p, kop(Component.translatable("vadsrijk.gilden.paneel.uitleg")));
        // Four explanation lines, each given the same arguments: the price from BondActies
        // formatted as coins, and 56.
        for (int i = 1; i <= 4; i++) {
            regel(p, Component.translatable("vadsrijk.gilden.uitleg." + i,
                    Spelers.munten(BondActies.PRIJS), 56).withStyle(ChatFormatting.WHITE));
        }
    }

    /** Of de speler in een stadsgebied staat. */
    static boolean inStad(ServerPlayer p) {
        // No area at the player's block position counts as outside a town.
        Gebieden.Gebied g = Gebieden.op(p.blockPosition());
        return g != null && g.stad();
    }

    /**
     * A predicate that accepts every player.
     */
    static Predicate<ServerPlayer> ALTIJD = p -> true;
}
