/*
 * Runs the Lootjes gift-draw game on the server: players sign up through a chat book with
 * clickable buttons, and a draw pairs each entrant with a recipient and a numbered build plot.
 * Capture then packs each plot's blocks into a gift, and delivery puts a sack holding that gift
 * and any drawing into the recipient's inventory. All lasting progress lives in LootjesData, which
 * every method fetches from the server and marks dirty after changing it. The phases run as trek,
 * then vang, then bezorg, and bezorg captures first when that has not happened yet. Two in-memory
 * maps hold only per-session tick state for the door-knock animation and the full-inventory
 * reminder.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterZone;
import nl.qualero.guhs.feature.guhwinter.tekenen.Doel;
import nl.qualero.guhs.feature.guhwinter.tekenen.Tekening;
import nl.qualero.guhs.feature.guhwinter.tekenen.Tekeningen;

/**
 * Het Lootjes-spel: inschrijven en uitschrijven, trekken, vangen, de
 * verrassingszak bezorgen, en brieven aan de deelnemers.
 */
public final class Lootjes {

    /**
     * Upper limit on entrants and on build plots; sign-up refuses the ninth player, and the heart
     * counter in the book always draws this many hearts.
     */
    public static final int MAX = 8;
    /**
     * Number of pepernoten given with the consolation letter when the draw falls through; it is
     * also passed into that letter's text.
     */
    public static final int PEPERNOTEN_TROOST = 25;
    /**
     * Prefix for every translation key in this class, so "in.al" becomes
     * "guhwinter.lootjes.in.al".
     */
    static final String T = "guhwinter.lootjes.";

    /**
     * Derived on demand from LootjesData rather than stored, see status(MinecraftServer, UUID).
     */
    public enum Status { NIET, INGESCHREVEN, GETROKKEN, KLAAR }

    // tick-toestand: wie wacht er op de deur, en hoe vaak hebben we 't al gezegd
    private static final java.util.Map<UUID, Integer> KLOPPEN = new java.util.HashMap<>();
    /**
     * Server tick of the last "bag full" message per player, used to throttle that reminder in
     * probeerZak.
     */
    private static final java.util.Map<UUID, Long> VOL_GEZEGD = new java.util.HashMap<>();

    private Lootjes() {}

    /**
     * Convenience overload that resolves the server and UUID from the player.
     */
    public static boolean isIngeschreven(ServerPlayer p) {
        return isIngeschreven(p.level().getServer(), p.getUUID());
    }

    public static boolean isIngeschreven(net.minecraft.server.MinecraftServer server, UUID id) {
        return LootjesData.get(server).isIngeschreven(id);
    }

    public static Status status(ServerPlayer p) {
        return status(p.level().getServer(), p.getUUID());
    }

    /**
     * Checks run in order of precedence: not signed up gives NIET; finished or a failed draw gives
     * KLAAR even before the draw data is looked at; otherwise GETROKKEN only when the draw
     * happened and this player holds a lootje. A signed-up player who was left out of a completed
     * draw therefore stays INGESCHREVEN.
     */
    public static Status status(net.minecraft.server.MinecraftServer server, UUID id) {
        LootjesData d = LootjesData.get(server);
        if (!d.isIngeschreven(id)) return Status.NIET;
        if (d.klaar.contains(id) || d.mislukt) return Status.KLAAR;
        return d.getrokken && d.lootje.containsKey(id) ? Status.GETROKKEN : Status.INGESCHREVEN;
    }

    /**
     * Counts sign-ups, not draw pairs, so it keeps its value after the draw.
     */
    public static int aantal(net.minecraft.server.MinecraftServer server) {
        return LootjesData.get(server).ingeschreven.size();
    }

    // ── het boek: de hele feature op één pagina ────────────────────────────

    public static void openBoek(ServerPlayer p) {
        // Sends one chat page whose later lines depend on the phase; each branch below returns
        // early, so only one phase block is ever shown.
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        LootjesData d = LootjesData.get(server);

        p.sendSystemMessage(Component.literal(" "));
        p.sendSystemMessage(Component
                .translatable(T + "boek.titel")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));

        // hoeveel spelers hebben zich al gemeld
        MutableComponent hartjes = Component.empty();
        // One heart per possible slot: with 3 of 8 signed up, three hearts are pink and five are
        // dark gray.
        for (int i = 0; i < MAX; i++) {
            hartjes.append(Component.literal("❤").withStyle(
                    i < d.ingeschreven.size()
                            ? net.minecraft.ChatFormatting.LIGHT_PURPLE : net.minecraft.ChatFormatting.DARK_GRAY));
        }
        p.sendSystemMessage(Component
                .translatable(T + "boek.teller", hartjes, d.ingeschreven.size(), MAX)
                .withStyle(net.minecraft.ChatFormatting.WHITE));

        if (!d.ingeschreven.isEmpty()) {
            MutableComponent namen = Component.empty();
            // Names are joined in sign-up order with gray commas in between.
            for (int i = 0; i < d.ingeschreven.size(); i++) {
                if (i > 0) namen.append(Component.literal(", ").withStyle(net.minecraft.ChatFormatting.GRAY));
                var x = d.ingeschreven.get(i);
                // jouw eigen naam springt eruit
                namen.append(Component.literal(x.naam()).withStyle(
                        x.id().equals(p.getUUID())
                                ? net.minecraft.ChatFormatting.LIGHT_PURPLE : net.minecraft.ChatFormatting.AQUA));
            }
            p.sendSystemMessage(Component
                    .translatable(T + "boek.namen", namen)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }

        boolean erin = d.isIngeschreven(p.getUUID());

        // Sign-up phase: shown while sign-up is open and no draw has happened; the buttons offered
        // depend on whether the reader is in, the list is full, or neither.
        if (Guhwinter.inschrijvenOpen(server) && !d.getrokken) {
            p.sendSystemMessage(Component
                    .translatable(T + "boek.sint")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));

            if (erin) {
                p.sendSystemMessage(Component
                        .translatable(T + "boek.jij_erin")
                        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE)
                        .append(" ").append(knop("boek.knop.uit", "uitschrijven",
                                net.minecraft.ChatFormatting.GRAY)));
            } else if (d.ingeschreven.size() >= MAX) {
                p.sendSystemMessage(Component
                        .translatable(T + "boek.vol")
                        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            } else {
                p.sendSystemMessage(knop("boek.knop.in", "inschrijven", net.minecraft.ChatFormatting.GREEN));
            }

            p.sendSystemMessage(Component
                    .translatable(T + "boek.wanneer")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }

        // inschrijving is dicht, trekking gaat of is al gebeurd
        if (!d.getrokken) {
            // Sign-up closed but not yet drawn: entrants are told the draw is coming, everyone
            // else that sign-up is closed.
            p.sendSystemMessage(Component
                    .translatable(T + (erin ? "boek.trekken_straks" : "boek.dicht"))
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            return;
        }

        if (d.mislukt) {
            p.sendSystemMessage(Component
                    .translatable(T + "boek.mislukt")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            return;
        }

        // From here the draw succeeded; a null result means the reader gave no lootje, shown as
        // finished once delivery has happened and as not taking part before that.
        UUID ontvanger = d.lootjeVan(p.getUUID());
        if (ontvanger == null) {
            p.sendSystemMessage(Component
                    .translatable(T + (d.bezorgd ? "boek.klaar" : "boek.niet_mee"))
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            return;
        }

        // While building is open the giver sees the recipient and a 1-based plot number; the
        // button label switches to continue once a drawing id is stored for them.
        if (Guhwinter.bouwenOpen(server)) {
            p.sendSystemMessage(Component
                    .translatable(T + "boek.jouw_lootje", Component.literal(d.naam(ontvanger)).withStyle(net.minecraft.ChatFormatting.AQUA), d.veldVan(p.getUUID()) + 1)
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            p.sendSystemMessage(knop(d.tekening.containsKey(p.getUUID())
                            ? "boek.knop.teken_verder" : "boek.knop.teken", "teken", net.minecraft.ChatFormatting.GREEN)
                    .append(" ").append(Guhwinter.hoeKomIkDaar()));
            p.sendSystemMessage(Component
                    .translatable(T + "boek.tot")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        } else if (!d.bezorgd) {
            p.sendSystemMessage(Component
                    .translatable(T + "boek.wachten")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
        } else {
            p.sendSystemMessage(Component
                    .translatable(T + "boek.klaar")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
        }
    }

    /**
     * Builds a bold clickable label that runs "/guhs winter lootjes <sub>" and shows the key with
     * ".hover" appended as its tooltip, so every button needs both translation keys.
     */
    private static MutableComponent knop(String sleutel, String sub, net.minecraft.ChatFormatting kleur) {
        return Component.translatable(T + sleutel).withStyle(s -> s
                .withColor(kleur).withBold(true)
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/guhs winter lootjes " + sub))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                        Component.translatable(T + sleutel + ".hover"))));
    }

    // ── inschrijven / uitschrijven ─────────────────────────────────────────

    static void inschrijven(ServerPlayer p) {
        // Guard order matters: the closed check comes first, so after the draw even an entrant
        // hears it is closed rather than that they are already in.
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        LootjesData d = LootjesData.get(server);

        if (!Guhwinter.bezig(server) || !Guhwinter.inschrijvenOpen(server) || d.getrokken) {
            zeg(p, "in.dicht");
            return;
        }
        if (d.isIngeschreven(p.getUUID())) {
            zeg(p, "in.al");
            return;
        }
        if (d.ingeschreven.size() >= MAX) {
            zeg(p, "boek.vol");
            return;
        }

        // Real players are stored with nep false, which later decides whether they get letters;
        // the game-profile name is kept so the name can be shown while the player is offline.
        d.ingeschreven.add(new LootjesData.Deelnemer(p.getUUID(), p.getGameProfile().name(), false));
        d.setDirty();

        // ploink
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
        // Both sounds go to everyone nearby, because the player argument is null.
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);

        // Confirms with the new count out of MAX, for example 4 of 8.
        p.sendSystemMessage(Component
                .translatable(T + "in.gelukt", d.ingeschreven.size(), MAX)
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    }

    static void uitschrijven(ServerPlayer p) {
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        LootjesData d = LootjesData.get(server);

        // Unlike inschrijven this does not check whether the event is running, only that sign-up
        // is open and no draw exists.
        if (!Guhwinter.inschrijvenOpen(server) || d.getrokken) {
            zeg(p, "uit.te_laat");
            return;
        }
        // removeIf both removes the entry and reports whether the player was signed up at all.
        if (!d.ingeschreven.removeIf(x -> x.id().equals(p.getUUID()))) {
            zeg(p, "uit.niet");
            return;
        }
        d.setDirty();
        p.sendSystemMessage(Component
                .translatable(T + "uit.gelukt")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
    }

    // ── de tekening voor je lootje ─────────────────────────────────────────

    static void teken(ServerPlayer p) {
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        LootjesData d = LootjesData.get(server);

        // magTekenen returns a full translation key explaining the refusal, or null when drawing
        // is allowed.
        String nee = magTekenen(server, p.getUUID());
        if (nee != null) {
            p.sendSystemMessage(Component.translatable(nee).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            return;
        }

        // Opens the editor on the giver's earlier drawing when one is stored, so saving again
        // updates that drawing instead of starting over.
        Tekeningen.openEditor(p, Doel.LOOTJE, d.tekening.get(p.getUUID()));
        p.sendOverlayMessage(Component
                .translatable(T + "teken.voor", d.naam(d.lootjeVan(p.getUUID())))
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    }

    /** Vertaalsleutel waarom deze speler niet mag tekenen, of null als het mag. */
    @Nullable
    static String magTekenen(net.minecraft.server.MinecraftServer server, UUID id) {
        LootjesData d = LootjesData.get(server);
        // Having no lootje is reported before the closed building phase, so players left out of
        // the draw never see the closed message.
        if (!d.getrokken || d.lootjeVan(id) == null) return T + "teken.geen_lootje";
        if (!Guhwinter.bouwenOpen(server)) return T + "teken.dicht";
        return null;
    }

    /**
     * Called after the editor saves; saves from players without a lootje are ignored so nothing is
     * stored for them.
     */
    static void tekeningOpgeslagen(ServerPlayer p, Tekening t) {
        LootjesData d = LootjesData.get(p.level().getServer());
        if (d.lootjeVan(p.getUUID()) == null) return;
        // A save counts as new when its id differs from the stored one, which includes the case
        // where nothing was stored yet.
        boolean nieuw = !t.id().equals(d.tekening.get(p.getUUID()));
        d.tekening.put(p.getUUID(), t.id());
        d.setDirty();
        p.sendSystemMessage(Component
                .translatable(T + (nieuw ? "teken.bewaard" : "teken.bijgewerkt"),
                        d.naam(d.lootjeVan(p.getUUID())))
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    }

    // ── trekken, vangen, bezorgen ──────────────────────────────────────────

    static String trek(net.minecraft.server.MinecraftServer server) {
        // Returns a status line for whoever started the draw; the flag is set before the size
        // check, so a failed draw also cannot be repeated.
        LootjesData d = LootjesData.get(server);
        if (d.getrokken) return "al getrokken";
        d.getrokken = true;

        // Works on a copy so the draw sees a fixed list in sign-up order.
        List<LootjesData.Deelnemer> namen = new ArrayList<>(d.ingeschreven);

        if (namen.size() < 2) {
            // te weinig deelnemers: geen trekking, gewoon een troostbriefje
            d.mislukt = true;
            // With zero or one entrant nobody is paired; real entrants get a consolation letter,
            // which brief turns into pepernoten and a finished state.
            for (var x : namen) if (!x.nep()) d.brief(x.id(), "geen_trekking");
            d.setDirty();
            bezorgBrieven(server);
            return "minder dan 2 namen (" + namen.size() + "): geen trekking, troostbriefjes";
        }

        // p[i] is de index van de ontvanger van deelnemer i
        int[] p = Trekking.trek(namen.size(), new java.util.Random());

        // elke gever krijgt het eerste vrije bouwplekje, in volgorde van aanmelding
        int vrij = 0;
        // For each giver in sign-up order, store the recipient from the permutation and the lowest
        // plot index for which eigenaarVanVeld reports no owner yet; with no plots taken
        // beforehand, three givers get plots 0, 1 and 2.
        for (int i = 0; i < namen.size(); i++) {
            UUID gever = namen.get(i).id();
            d.lootje.put(gever, namen.get(p[i]).id());
            while (vrij < MAX && d.eigenaarVanVeld(vrij) != null) vrij++;
            d.veld.put(gever, vrij++);
            // Only real players are queued a letter; nep entrants still get a recipient and a
            // plot.
            if (!namen.get(i).nep()) d.brief(gever, "trekking");
        }
        d.setDirty();

        // Plot signs are written only when the event dimension is loaded; the draw itself is
        // already stored either way.
        net.minecraft.server.level.ServerLevel level = server.getLevel(GuhwinterZone.DIMENSIE);
        if (level != null) LootjesPlaatsing.schrijfBorden(level);

        // Online players read their letters now; offline players get them from opLogin.
        bezorgBrieven(server);
        return "getrokken: " + namen.size() + " namen";
    }

    /** Pakt de inhoud van elk bouwplekje in als cadeau. */
    static String vang(net.minecraft.server.MinecraftServer server) {
        // Bouwkist herstellen voor wie nog aan het bouwen is
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // This runs for every online player before the already-captured check, so calling vang
            // again still returns build chests to anyone who has one.
            if (Bouwkist.herstel(p)) {
                p.sendSystemMessage(Component
                        .translatable(T + "bouwen.tijd_om")
                        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            }
        }

        LootjesData d = LootjesData.get(server);
        if (d.gevangen) return "al gevangen";

        net.minecraft.server.level.ServerLevel level = server.getLevel(GuhwinterZone.DIMENSIE);
        if (level == null) return "geen Guhmension";

        // Each giver's plot is captured from its minimum corner and rotated toward the plot's
        // front, then stored under the giver's UUID; givers whose plot index has no Veld are
        // skipped and get no cadeau entry.
        int n = 0;
        for (var e : d.veld.entrySet()) {
            Bouwvelden.Veld v = Bouwvelden.veld(e.getValue());
            if (v == null) continue;
            // vangen vanaf de hoek van het veld, gedraaid naar de voorkant
            Inhoud gevangen = Inhoud.vang(level, v.min()).gedraaid(v.naarVoorkant());
            d.cadeau.put(e.getKey(), gevangen.opslaan());
            n++;
        }
        d.gevangen = true;
        d.setDirty();
        return n + " bouwplekjes ingepakt";
    }

    /** Vangt zo nodig eerst, en zet daarna de zakken klaar voor alle ontvangers. */
    static String bezorg(net.minecraft.server.MinecraftServer server) {
        LootjesData d = LootjesData.get(server);
        // Captures only after a successful draw that has not been captured yet; vang's own guard
        // would return early anyway, but this also skips its chest restoring.
        if (!d.gevangen && d.getrokken && !d.mislukt) vang(server);
        if (d.bezorgd) return "al bezorgd";

        d.bezorgd = true;
        // Every recipient of a lootje is queued, including nep entrants who received one; the
        // queue survives restarts because it lives in LootjesData.
        for (UUID ontvanger : d.lootje.values()) d.teBezorgen.add(ontvanger);
        d.setDirty();

        // wie online is krijgt 'm nu
        int n = 0;
        // Online recipients start the knock animation at counter 0; the sack itself is handed over
        // by tick at counter 40, not here.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (d.teBezorgen.contains(p.getUUID())) {
                KLOPPEN.put(p.getUUID(), 0);
                n++;
            }
        }
        return d.teBezorgen.size() + " zakken klaar, " + n + " spelers online krijgen hem nu";
    }

    // ── de verrassingszak ──────────────────────────────────────────────────

    /** De zak die deze speler krijgt; null als niemand een lootje voor deze speler had. */
    @Nullable
    static ItemStack maakZak(net.minecraft.server.MinecraftServer server, UUID ontvanger) {
        LootjesData d = LootjesData.get(server);
        // The sack is built around who gave to this recipient; the gift and drawing are looked up
        // under the giver's UUID.
        UUID gever = d.geverVoor(ontvanger);
        if (gever == null) return null;

        String maker = d.naam(gever);
        String voor = d.naam(ontvanger);

        CompoundTag tag = d.cadeau.get(gever);
        // A giver without a captured plot still yields a surprise, made from an empty Inhoud,
        // which the lore then marks as empty.
        SurpriseData gift = new SurpriseData(tag != null ? tag : new Inhoud().opslaan(), maker, voor);

        // altijd de surprise, en de tekening als die er is
        java.util.List<ItemStack> inhoud = new ArrayList<>();
        // Order inside the sack is fixed: the surprise first, then the drawing if one exists.
        inhoud.add(SurpriseItem.maak(gift));

        UUID tekeningId = d.tekening.get(gever);
        // Both the stored id and the drawing itself must exist; an id whose drawing cannot be
        // found counts as no drawing.
        boolean tekening = tekeningId != null
                && Tekeningen.get(server, tekeningId) != null;
        if (tekening) inhoud.add(Tekeningen.maakItem(tekeningId, maker));

        ItemStack zak = new ItemStack(LootjesFeature.ZAK.get());
        zak.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(inhoud));

        // Lore always names recipient and maker, and adds gray notes for an empty gift and for a
        // missing drawing.
        java.util.List<Component> regels = new ArrayList<>();
        regels.add(Component.translatable(T + "zak.voor", voor).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        regels.add(Component.translatable(T + "zak.van", maker).withStyle(net.minecraft.ChatFormatting.AQUA));
        if (gift.leeg()) {
            regels.add(Component.translatable(T + "zak.leeg")
                    .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
        }
        if (!tekening) {
            regels.add(Component.translatable(T + "zak.geen_tekening")
                    .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
        }
        zak.set(DataComponents.LORE, new ItemLore(regels));
        return zak;
    }

    /**
     * Probeert de zak in de inventaris van de speler te stoppen.
     * @return true als de bonk klaar is (afgegeven, niet te geven, of niks te bezorgen).
     */
    static boolean probeerZak(ServerPlayer p) {
        // A false return keeps the player in teBezorgen, so tick tries again on its half-minute
        // pass; true means the queue no longer needs them.
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        LootjesData d = LootjesData.get(server);
        // Players not in the queue count as done.
        if (!d.teBezorgen.contains(p.getUUID())) return true; // niks voor jou vandaag

        // nog aan het bouwen: later opnieuw proberen
        if (Bouwkist.bouwt(p)) return false;

        // A recipient nobody gave to is still taken off the queue and marked finished, so the
        // retry loop stops trying.
        ItemStack zak = maakZak(server, p.getUUID());
        if (zak == null) { // geen gever voor deze speler: niets te bezorgen
            d.teBezorgen.remove(p.getUUID());
            d.klaar.add(p.getUUID());
            d.setDirty();
            return true;
        }

        // The free-slot check runs first, so a sack is only added when an empty slot exists rather
        // than being split over partial stacks; on success the player moves from the queue to
        // finished.
        if (p.getInventory().getFreeSlot() >= 0 && p.getInventory().add(zak)) {
            d.teBezorgen.remove(p.getUUID());
            d.klaar.add(p.getUUID());
            d.setDirty();
            // Pushes the changed inventory to the client right away.
            p.inventoryMenu.broadcastChanges();

            p.sendSystemMessage(Component
                    .translatable(T + "zak.gekregen", d.naam(d.geverVoor(p.getUUID())))
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            p.level().playSound(null, p.blockPosition(),
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.3f);
            return true;
        }

        // inventaris vol: hooguit eens per 6000 ticks melden
        long nu = server.getTickCount();
        Long laatst = VOL_GEZEGD.get(p.getUUID());
        if (laatst == null || nu - laatst > 6000L) {
            VOL_GEZEGD.put(p.getUUID(), nu);
            p.sendSystemMessage(Component
                    .translatable(T + "zak.tas_vol")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
        return false;
    }

    // ── brieven aan de deur ────────────────────────────────────────────────

    static void bezorgBrieven(net.minecraft.server.MinecraftServer server) {
        // Only online players are handled; queued letters of offline players stay until opLogin.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) brieven(p);
    }

    static void brieven(ServerPlayer p) {
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        LootjesData d = LootjesData.get(server);
        // The queue is removed before sending, so each letter is shown at most once even if
        // sending fails midway.
        List<String> l = d.brieven.remove(p.getUUID());
        if (l == null || l.isEmpty()) return;
        d.setDirty();
        for (String soort : l) brief(p, d, soort);
    }

    /**
     * Any kind other than "trekking" is treated as the no-draw letter, which also hands out the
     * consolation pepernoten.
     */
    private static void brief(ServerPlayer p, LootjesData d, String soort) {
        String naam = p.getGameProfile().name();

        p.sendSystemMessage(Component.literal(" "));
        p.sendSystemMessage(Component
                .translatable(T + "brief.kop")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        p.sendSystemMessage(Component
                .translatable(T + "brief.aanhef", naam)
                .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));

        if ("trekking".equals(soort)) {
            // The lootje and plot are read at display time, so a letter read after login shows the
            // current draw data.
            UUID ontvanger = d.lootjeVan(p.getUUID());
            p.sendSystemMessage(Component
                    .translatable(T + "brief.trekking.1",
                            Component.literal(d.naam(ontvanger)).withStyle(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.BOLD))
                    .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));
            p.sendSystemMessage(Component
                    .translatable(T + "brief.trekking.2", d.veldVan(p.getUUID()) + 1)
                    .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));
            p.sendSystemMessage(Component
                    .translatable(T + "brief.trekking.3")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));
            p.sendSystemMessage(Component
                    .translatable(T + "brief.groet")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));
            p.sendSystemMessage(knop("boek.knop.teken", "teken", net.minecraft.ChatFormatting.GREEN)
                    .append(" ").append(Guhwinter.hoeKomIkDaar()));
        } else {
            p.sendSystemMessage(Component
                    .translatable(T + "brief.geen.1")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));
            p.sendSystemMessage(Component
                    .translatable(T + "brief.geen.2", PEPERNOTEN_TROOST)
                    .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));
            p.sendSystemMessage(Component
                    .translatable(T + "brief.groet")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));

            // The consolation letter settles the player: pepernoten are given and the player is
            // marked finished in the same step.
            Guhwinter.geefPepernoten(p, PEPERNOTEN_TROOST);
            d.klaar.add(p.getUUID());
            d.setDirty();
        }

        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.6f);
    }

    // ── tick & levenscyclus ────────────────────────────────────────────────

    static void opLogin(ServerPlayer p) {
        // Order on login: return any build chest, read waiting letters, then start knocking when a
        // sack is queued.
        Bouwkist.herstel(p);
        brieven(p);
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        LootjesData d = LootjesData.get(server);
        if (d.teBezorgen.contains(p.getUUID())) {
            // Starting at -60 means 60 ticks of silence, knocks at 60, 68 and 76 ticks, the bang
            // message at 62 and the delivery attempt at 100 ticks after login.
            KLOPPEN.put(p.getUUID(), -60); // pauze van drie seconden voor het kloppen
        }
    }

    /**
     * Drops only the session maps; the queued sack in LootjesData stays for the next login.
     */
    static void uitgelogd(UUID id) {
        KLOPPEN.remove(id);
        VOL_GEZEGD.remove(id);
    }

    static void tick(net.minecraft.server.MinecraftServer server) {
        // klop-animatie voor wie een zak krijgt
        if (!KLOPPEN.isEmpty()) {
            // Each entry's value counts ticks; negative values are a delay before the first knock.
            Iterator<java.util.Map.Entry<UUID, Integer>> it = KLOPPEN.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<UUID, Integer> e = it.next();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                // Players who went offline leave the animation; opLogin starts it again when they
                // return.
                if (p == null) { it.remove(); continue; }

                int t = e.getValue() + 1;
                e.setValue(t);

                if (t == 0 || t == 8 || t == 16) {
                    p.level().playSound(null, p.blockPosition(),
                            net.minecraft.sounds.SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                            net.minecraft.sounds.SoundSource.BLOCKS, 0.45f, 1.5f);
                }
                if (t == 2) {
                    p.sendSystemMessage(Component
                            .translatable(T + "zak.bonk")
                            .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
                }
                // At 40 the sack is tried and the entry is dropped whatever the result; a failed
                // try is retried by the half-minute pass below.
                if (t == 40) {
                    p.sendSystemMessage(Component
                            .translatable(T + "zak.voor_de_deur")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.ITALIC));
                    probeerZak(p);
                    it.remove();
                }
            }
        }

        // elke halve minuut openstaande zakken opnieuw proberen
        if (server.getTickCount() % 600 == 0) {
            LootjesData d = LootjesData.get(server);
            if (!d.teBezorgen.isEmpty()) {
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    if (d.teBezorgen.contains(p.getUUID()) && !KLOPPEN.containsKey(p.getUUID())) {
                        probeerZak(p);
                    }
                }
            }
        }
    }

    // ── beheer ─────────────────────────────────────────────────────────────

    static void vergeetAlles() {
        // Clears only the in-memory tick state, not the saved game data.
        KLOPPEN.clear();
        VOL_GEZEGD.clear();
    }

    /**
     * Shared shortcut for pink one-line replies; the key is prefixed with T.
     */
    private static void zeg(ServerPlayer p, String sleutel, Object... args) {
        p.sendSystemMessage(Component.translatable(T + sleutel, args).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    }

    // ── test ───────────────────────────────────────────────────────────────

    /** Een test-surprise met de huidige inhoud van veld n; null als de dimensie of het veld ontbreekt. */
    @Nullable
    static ItemStack testSurprise(net.minecraft.server.MinecraftServer server, int veld, String voor) {
        // A preview only: it captures the plot as it stands now and builds a surprise without
        // storing anything in LootjesData.
        net.minecraft.server.level.ServerLevel level = server.getLevel(GuhwinterZone.DIMENSIE);
        Bouwvelden.Veld v = Bouwvelden.veld(veld);
        if (level == null || v == null) return null;

        LootjesData d = LootjesData.get(server);
        UUID eigenaar = d.eigenaarVanVeld(veld);
        // A plot without an owner gets a fixed fallback maker name.
        String maker = eigenaar == null ? "Sinterklaas" : d.naam(eigenaar);

        return SurpriseItem.maak(SurpriseData.van(
                Inhoud.vang(level, v.min()).gedraaid(v.naarVoorkant()), maker, voor));
    }
}
