/*
 * Carries out every guild action a player can trigger: founding, inviting and accepting, applying
 * and approving, leaving, removing, rank changes, handing over leadership, disbanding, recruitment
 * settings, banner and treasury. Each public action runs its checks in a fixed order and returns
 * an Uitslag at the first one that fails. Most actions change nothing until their checks pass.
 * Persistent guild state lives in the per-server Bonden object and is marked dirty after changes.
 * BondChat, BondTags, Kasteel and BondPaneel are called afterwards to pass the change on.
 * Invitations are kept only in a static in-memory map, keyed by the player's Bonden key, with an
 * expiry time taken from nu().
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;

import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;

/**
 * Alle gildeacties: oprichten bij de klerk, uitnodigen en accepteren,
 * ledenbeheer, rangen, werving, banier, kas en opheffen. Elke actie geeft een
 * Uitslag terug die de aanroeper als (vertaalde) chatregel toont.
 */
public final class BondActies {

    /** Prijs om een gilde op te richten (niet final, dus tijdens runtime aanpasbaar). */
    public static long PRIJS = 10_000L;
    /** Minimum level om een gilde op te richten. */
    public static final int MIN_LEVEL = 56;
    /** Maximum aantal leden per gilde. */
    public static final int MAX_LEDEN = 50;
    public static final long AUTO_LID = 200;
    /** Geldigheid van een uitnodiging (ms). */
    public static final long UITNODIGING_MS = 300_000L;
    /** Quest die, naast het minimum level, het oprichten openstelt. */
    public static final String ZONE4_KLAAR = "z4_hq07_opstijgpier";

    /**
     * Only static members, so the class is never instantiated.
     */
    private BondActies() {}

    /** Het resultaat van een actie: OK of mislukt, met de te tonen regel. */
    public record Uitslag(boolean ok, Component tekst) {
        /**
         * Successful result in light purple; the key and arguments stay a translatable component,
         * so the receiving client fills the arguments into its own language.
         */
        static Uitslag ja(String key, Object... args) {
            return new Uitslag(true, Component.translatable(key, args).withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        /**
         * Failed result, styled red, built the same way as ja.
         */
        static Uitslag nee(String key, Object... args) {
            return new Uitslag(false, Component.translatable(key, args).withStyle(ChatFormatting.RED));
        }
    }

    // ===== oprichten =====

    /** Mag deze speler al een eigen gilde stichten? (level 56, quest klaar of creatief) */
    public static boolean magOprichten(ServerPlayer p) {
        // Any one of the three conditions is enough. For example, a level 40 player who finished
        // the quest may found a guild.
        return Spelers.data(p).level() >= MIN_LEVEL
                || NpcApi.questKlaar(p, ZONE4_KLAAR)
                // Creatieve spelers kennen geen level- of questeis.
                || p.isCreative();
    }

    /** Richt een gilde op: naam + tag, prijs, bezettingscheck en de klerk erbij. */
    public static Uitslag maak(ServerPlayer p, String naam, String tag, boolean bijKlerk) {
        // Delegates with dev false, so the eligibility check and payment apply; creative players
        // still skip payment.
        return maak(p, naam, tag, bijKlerk, false);
    }

    public static Uitslag maak(ServerPlayer p, String naam, String tag, boolean bijKlerk, boolean dev) {
        MinecraftServer s = p.level().getServer();
        Bonden d = Bonden.get(s);
        // The name is normalised before any check, so "  De   Wachters " becomes "De Wachters".
        // The tag is uppercased with Locale.ROOT, so the occupancy check compares it in one case.
        naam = naam.trim().replaceAll(" +", " ");
        tag = tag.trim().toUpperCase(Locale.ROOT);

        // The checks run from cheapest to costliest; payment comes last, so no coins are taken
        // when any other check fails.
        if (!bijKlerk) return Uitslag.nee("vadsrijk.gilden.fout.klerk");
        if (Bonden.van(p) != null) return Uitslag.nee("vadsrijk.gilden.fout.al_in_bond");
        if (!dev && !magOprichten(p)) {
            return Uitslag.nee("vadsrijk.gilden.fout.te_vroeg", MIN_LEVEL);
        }
        if (!NAAM.matcher(naam).matches()) return Uitslag.nee("vadsrijk.gilden.fout.naam");
        if (!TAG.matcher(tag).matches()) return Uitslag.nee("vadsrijk.gilden.fout.tag");
        // Occupancy is checked before payment, so a taken name or tag never costs the player
        // coins.
        if (d.naamBezet(naam) || d.tagBezet(tag)) return Uitslag.nee("vadsrijk.gilden.fout.bezet");
        // In dev-modus of creatief wordt er niet betaald.
        if (!dev && !p.isCreative() && !Spelers.neemMunten(p, PRIJS)) {
            // The failure message shows the price formatted by Spelers.munten.
            return Uitslag.nee("vadsrijk.gilden.fout.munten", Spelers.munten(PRIJS));
        }

        // A new guild starts with two default banner layers and the founder as its only member,
        // with rank LEIDER.
        Bond b = d.nieuw(naam, tag, nu());
        b.lagen.add(new Bond.Laag("bloem", DyeColor.WHITE));
        b.lagen.add(new Bond.Laag("rand", DyeColor.MAGENTA));
        d.zetLid(b, Bonden.sleutel(p), nieuwLid(p, Rang.LEIDER));
        // The founder is now in a guild, so any pending invitation for them is dropped from the
        // in-memory map.
        UITNODIGINGEN.remove(Bonden.sleutel(p));
        BondXp.week(b);
        d.neemKavel(b);
        b.kasteel = 1;
        Kasteel.bouw(s, b);
        BondTags.ververs(s);
        // Announced to every online player; the false argument sends it as a chat line rather than
        // an action-bar overlay.
        s.getPlayerList().broadcastSystemMessage(
                Component.translatable("vadsrijk.gilden.opgericht.iedereen", p.getGameProfile().name(), b.naam, b.tag)
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                false);
        return Uitslag.ja("vadsrijk.gilden.opgericht", b.naam);
    }

    // ===== uitnodigen/lid worden =====

    /** Nodigt iemand uit. De uitnodiging verloopt na 5 minuten. */
    public static Uitslag nodigUit(ServerPlayer van, ServerPlayer naar) {
        // The inviter must be in a guild and hold the UITNODIGEN right before the target is
        // checked.
        Bond b = Bonden.van(van);
        if (b == null) return Uitslag.nee("vadsrijk.gilden.fout.geen_bond");
        Bond.Lid l = b.lid(Bonden.sleutel(van));
        if (l == null || !l.rang.mag(Rang.Recht.UITNODIGEN)) {
            return Uitslag.nee("vadsrijk.gilden.fout.recht");
        }
        // Compares object identity: a player cannot invite themselves.
        if (van == naar) return Uitslag.nee("vadsrijk.gilden.fout.zelf");
        if (Bonden.van(naar) != null) return Uitslag.nee("vadsrijk.gilden.fout.ander_al", naar.getGameProfile().name());
        if (b.leden.size() >= MAX_LEDEN) return Uitslag.nee("vadsrijk.gilden.fout.vol", MAX_LEDEN);
        // Stored under the target's key, so a newer invitation replaces an older one and a player
        // holds at most one. Expiry is now plus 300000 ms; for example, nu() = 1_000_000 gives tot
        // = 1_300_000.
        UITNODIGINGEN.put(Bonden.sleutel(naar), new Uitnodiging(b.id, van.getGameProfile().name(), nu() + UITNODIGING_MS));
        BondPaneel.uitnodiging(naar, b, van.getGameProfile().name());
        return Uitslag.ja("vadsrijk.gilden.uitgenodigd", naar.getGameProfile().name());
    }

    /** De openstaande uitnodiging van deze speler, als ze nog geldig is. */
    @Nullable
    public static Bond uitnodigingVan(ServerPlayer p) {
        // Expired entries are not removed here; only the tot check hides them.
        Uitnodiging u = UITNODIGINGEN.get(Bonden.sleutel(p));
        // The strict comparison means an invitation still counts at exactly its expiry time.
        if (u == null || u.tot() < nu()) return null;
        return Bonden.get(p.level().getServer()).bond(u.bond());
    }

    public static Uitslag accepteer(ServerPlayer p) {
        // Removing first consumes the invitation even when it has expired or the join then fails.
        Uitnodiging u = UITNODIGINGEN.remove(Bonden.sleutel(p));
        if (u == null || u.tot() < nu()) return Uitslag.nee("vadsrijk.gilden.fout.geen_uitnodiging");
        Bond b = Bonden.get(p.level().getServer()).bond(u.bond());
        // Covers a guild that was disbanded between the invitation and acceptance.
        if (b == null) return Uitslag.nee("vadsrijk.gilden.fout.geen_uitnodiging");
        // treedToe checks membership and capacity again, because both may have changed since the
        // invitation.
        return treedToe(p, b);
    }

    public static Uitslag weiger(ServerPlayer p) {
        // There is no expiry check, so refusing an expired but still stored invitation also
        // succeeds.
        return UITNODIGINGEN.remove(Bonden.sleutel(p)) == null
                ? Uitslag.nee("vadsrijk.gilden.fout.geen_uitnodiging")
                : Uitslag.ja("vadsrijk.gilden.geweigerd");
    }

    /** Speler wordt lid (uitnodiging, open gilde of goedgekeurde aanvraag). */
    static Uitslag treedToe(ServerPlayer p, Bond b) {
        MinecraftServer s = p.level().getServer();
        // These checks are repeated here because all three join paths (invitation, open guild,
        // approval) end here.
        if (Bonden.van(p) != null) return Uitslag.nee("vadsrijk.gilden.fout.al_in_bond");
        if (b.leden.size() >= MAX_LEDEN) return Uitslag.nee("vadsrijk.gilden.fout.vol", MAX_LEDEN);
        // Removes any pending application by this player so it does not stay in the list after
        // joining.
        b.aanvragen.remove(Bonden.sleutel(p));
        // Every new member starts as REKRUUT.
        Bonden.get(s).zetLid(b, Bonden.sleutel(p), nieuwLid(p, Rang.REKRUUT));
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.nieuw_lid", p.getGameProfile().name())
                .withStyle(ChatFormatting.AQUA));
        BondTags.ververs(s);
        return Uitslag.ja("vadsrijk.gilden.toegetreden", b.naam);
    }

    /** Meldt aan bij een gilde: open = direct lid, besloten = in de aanvragenlijst. */
    public static Uitslag meldAan(ServerPlayer p, Bond b) {
        if (Bonden.van(p) != null) return Uitslag.nee("vadsrijk.gilden.fout.al_in_bond");
        if (!b.werft) return Uitslag.nee("vadsrijk.gilden.fout.werft_niet");
        int lv = Spelers.data(p).level();
        // Compared against the level from Spelers.data, not the character name or rank.
        if (lv < b.minLevel) return Uitslag.nee("vadsrijk.gilden.fout.min_level", b.minLevel);
        // An open guild skips the application list and joins at once.
        if (b.vrij) return treedToe(p, b);
        String k = Bonden.sleutel(p);
        // One application per player key per guild; a second is refused.
        if (b.aanvragen.containsKey(k)) return Uitslag.nee("vadsrijk.gilden.fout.al_aangemeld");
        // At most 30 pending applications per guild; the message receives 30 as its limit.
        if (b.aanvragen.size() >= 30) return Uitslag.nee("vadsrijk.gilden.fout.vol", 30);
        String kar = karakterNaam(p);
        // Builds a label such as "Piet (Elra) lv 42", or "Piet lv 42" without a character name.
        // keurGoed takes the player name from the first word of this label.
        b.aanvragen.put(k, p.getGameProfile().name()
                + (kar.isEmpty() ? "" : " (" + kar + ")") + " lv " + lv);
        MinecraftServer s = p.level().getServer();
        // aanvragen is changed directly on the Bond, so the store has to be marked dirty by hand.
        Bonden.get(s).setDirty();
        // Online leden met wervingsrecht krijgen de aanvraag meteen te zien.
        for (ServerPlayer o : BondChat.online(s, b)) {
            Bond.Lid l = b.lid(Bonden.sleutel(o));
            if (l != null && l.rang.mag(Rang.Recht.WERVEN)) BondPaneel.aanvraag(o, b, k, b.aanvragen.get(k));
        }
        return Uitslag.ja("vadsrijk.gilden.aangemeld", b.naam);
    }

    public static Uitslag keurGoed(ServerPlayer officier, String sleutel, boolean ja) {
        Bond b = Bonden.van(officier);
        Bond.Lid l = b == null ? null : b.lid(Bonden.sleutel(officier));
        // The officer needs the WERVEN right, the same right that decides who is shown
        // applications in meldAan.
        if (l == null || !l.rang.mag(Rang.Recht.WERVEN)) return Uitslag.nee("vadsrijk.gilden.fout.recht");
        // The application is removed before the outcome is known, so a refusal, or a failure later
        // in this method, also drops it.
        String wie = b.aanvragen.remove(sleutel);
        MinecraftServer s = officier.level().getServer();
        Bonden.get(s).setDirty();
        if (wie == null) return Uitslag.nee("vadsrijk.gilden.fout.geen_aanvraag");
        // A rejection still returns ok true, because the officer's action succeeded.
        if (!ja) return Uitslag.ja("vadsrijk.gilden.afgewezen", wie);
        // Online met hetzelfde karakter: gewoon toetreden.
        Karakter.Sleutel ks = Karakter.Sleutel.van(sleutel);
        ServerPlayer p = ks == null ? null : s.getPlayerList().getPlayer(ks.speler());
        // The player must be online with exactly the character named by the key. Online with
        // another character falls through to the offline path.
        if (p != null && Bonden.sleutel(p).equals(sleutel)) {
            Uitslag u = treedToe(p, b);
            if (u.ok()) p.sendSystemMessage(u.tekst());
            // When the join succeeds, the joining player gets treedToe's message and the officer
            // gets a confirmation. When it fails, treedToe's failure goes back to the officer.
            return u.ok() ? Uitslag.ja("vadsrijk.gilden.goedgekeurd", wie) : u;
        }
        // Offline: de aanvraag-regel begint met de spelernaam - gebruik die als lidnaam.
        if (Bonden.get(s).vanSleutel(sleutel) != null) return Uitslag.nee("vadsrijk.gilden.fout.ander_al", wie);
        if (b.leden.size() >= MAX_LEDEN) return Uitslag.nee("vadsrijk.gilden.fout.vol", MAX_LEDEN);
        // The first word of the label becomes the member name: "Piet (Elra) lv 42" gives "Piet".
        // The character is stored as empty.
        String naam = wie.split(" ")[0];
        Bonden.get(s).zetLid(b, sleutel, new Bond.Lid(naam, "", Rang.REKRUUT, nu()));
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.nieuw_lid", naam)
                .withStyle(ChatFormatting.AQUA));
        return Uitslag.ja("vadsrijk.gilden.goedgekeurd", wie);
    }

    // ===== leden beheer =====

    public static Uitslag verlaat(ServerPlayer p) {
        MinecraftServer s = p.level().getServer();
        Bond b = Bonden.van(p);
        if (b == null) return Uitslag.nee("vadsrijk.gilden.fout.geen_bond");
        String k = Bonden.sleutel(p);
        Bond.Lid l = b.lid(k);
        // A leader must hand over leadership before leaving while other members remain.
        if (l != null && l.rang == Rang.LEIDER && b.leden.size() > 1) {
            return Uitslag.nee("vadsrijk.gilden.fout.leider_eerst");
        }
        // A sole member leaves through hefOp, which also needs the OPHEFFEN right and an empty
        // bank; if either fails, that member cannot leave.
        if (b.leden.size() <= 1) return hefOp(p); // laatste lid: het gilde wordt opgeheven
        Bonden.get(s).haalWeg(b, k);
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.vertrokken", p.getGameProfile().name())
                .withStyle(ChatFormatting.GRAY));
        BondTags.ververs(s);
        return Uitslag.ja("vadsrijk.gilden.verlaten", b.naam);
    }

    /** Vindt een lidsleutel op spelernaam, sleutel of "naam/karakter". */
    @Nullable
    public static String zoekLid(Bond b, String naam) {
        // Returns the first entry that matches, in the map's iteration order. Names match
        // case-insensitively, keys exactly, and "Piet/elra" matches name Piet with character Elra.
        // Two characters with the same player name both match a bare name, and only the first is
        // returned.
        for (Map.Entry<String, Bond.Lid> e : b.leden.entrySet()) {
            if (e.getValue().naam.equalsIgnoreCase(naam)
                    || e.getKey().equals(naam)
                    || (e.getValue().naam + "/" + e.getValue().karakter).equalsIgnoreCase(naam)) {
                return e.getKey();
            }
        }
        return null;
    }

    public static Uitslag verwijder(ServerPlayer door, String naam) {
        MinecraftServer s = door.level().getServer();
        Bond b = Bonden.van(door);
        Bond.Lid ik = b == null ? null : b.lid(Bonden.sleutel(door));
        if (ik == null || !ik.rang.mag(Rang.Recht.VERWIJDEREN)) return Uitslag.nee("vadsrijk.gilden.fout.recht");
        String k = zoekLid(b, naam);
        Bond.Lid hij = k == null ? null : b.lid(k);
        if (hij == null) return Uitslag.nee("vadsrijk.gilden.fout.geen_lid", naam);
        // The actor must rank strictly above the target, so equal ranks cannot remove each other.
        if (!ik.rang.boven(hij.rang)) return Uitslag.nee("vadsrijk.gilden.fout.rang_hoog");
        Bonden.get(s).haalWeg(b, k);
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.verwijderd", hij.naam, door.getGameProfile().name())
                .withStyle(ChatFormatting.GRAY));
        Karakter.Sleutel ks = Karakter.Sleutel.van(k);
        ServerPlayer p = ks == null ? null : s.getPlayerList().getPlayer(ks.speler());
        // Only a player who is online with the removed character is told directly.
        if (p != null && Bonden.sleutel(p).equals(k)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.gilden.jij_verwijderd", b.naam).withStyle(ChatFormatting.RED));
        }
        BondTags.ververs(s);
        return Uitslag.ja("vadsrijk.gilden.verwijderd_ok", hij.naam);
    }

    public static Uitslag rang(ServerPlayer door, String naam, boolean op) {
        MinecraftServer s = door.level().getServer();
        Bond b = Bonden.van(door);
        Bond.Lid ik = b == null ? null : b.lid(Bonden.sleutel(door));
        if (ik == null || !ik.rang.mag(Rang.Recht.BEVORDEREN)) return Uitslag.nee("vadsrijk.gilden.fout.recht");
        String k = zoekLid(b, naam);
        Bond.Lid hij = k == null ? null : b.lid(k);
        if (hij == null) return Uitslag.nee("vadsrijk.gilden.fout.geen_lid", naam);
        if (!ik.rang.boven(hij.rang)) return Uitslag.nee("vadsrijk.gilden.fout.rang_hoog");
        // hoger and lager give null past the ends of the rank order, which the next check rejects.
        Rang nieuw = op ? hij.rang.hoger() : hij.rang.lager();
        // A promotion must leave the target below the actor's own rank; demotions only need the
        // earlier check.
        if (nieuw == null || (op && !ik.rang.boven(nieuw))) return Uitslag.nee("vadsrijk.gilden.fout.rang_grens");
        // The rank is changed in place on the Lid, so setDirty is required for it to be saved.
        hij.rang = nieuw;
        Bonden.get(s).setDirty();
        BondChat.meld(s, b, Component.translatable(
                        op ? "vadsrijk.gilden.bevorderd" : "vadsrijk.gilden.gedegradeerd",
                        hij.naam, Component.translatable(nieuw.naamKey()))
                .withStyle(ChatFormatting.AQUA));
        return Uitslag.ja("vadsrijk.gilden.rang_ok", hij.naam, Component.translatable(nieuw.naamKey()));
    }

    public static Uitslag draagOver(ServerPlayer leider, String naam) {
        MinecraftServer s = leider.level().getServer();
        Bond b = Bonden.van(leider);
        Bond.Lid ik = b == null ? null : b.lid(Bonden.sleutel(leider));
        // Handing over requires the same right as disbanding.
        if (ik == null || !ik.rang.mag(Rang.Recht.OPHEFFEN)) return Uitslag.nee("vadsrijk.gilden.fout.recht");
        String k = zoekLid(b, naam);
        Bond.Lid hij = k == null ? null : b.lid(k);
        // Handing over to oneself is rejected with the same message as an unknown member.
        if (hij == null || hij == ik) return Uitslag.nee("vadsrijk.gilden.fout.geen_lid", naam);
        hij.rang = Rang.LEIDER;
        // The roles are swapped: the old leader stays in the guild as OFFICIER.
        ik.rang = Rang.OFFICIER;
        Bonden.get(s).setDirty();
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.nieuwe_leider", hij.naam)
                .withStyle(ChatFormatting.GOLD));
        return Uitslag.ja("vadsrijk.gilden.overgedragen", hij.naam);
    }

    public static Uitslag hefOp(ServerPlayer leider) {
        MinecraftServer s = leider.level().getServer();
        Bond b = Bonden.van(leider);
        Bond.Lid ik = b == null ? null : b.lid(Bonden.sleutel(leider));
        if (ik == null || !ik.rang.mag(Rang.Recht.OPHEFFEN)) return Uitslag.nee("vadsrijk.gilden.fout.recht");
        // The guild bank must be empty before anything is torn down.
        if (!b.bankLeeg(s.registryAccess())) return Uitslag.nee("vadsrijk.gilden.fout.bank_vol");
        BondBank.sluitAlles(s, b);
        if (b.kas > 0) {
            // The whole treasury is paid out to the player who disbands the guild, then set to
            // zero.
            Spelers.geefMunten(leider, b.kas);
            b.kas = 0;
        }
        Kasteel.geefDepotTerug(leider, b);
        Kasteel.ruimOp(s, b);
        // De melding gaat nog naar de volledige ledenlijst; daarna valt alles weg.
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.opgeheven", b.naam)
                .withStyle(ChatFormatting.GRAY));
        Bonden.get(s).hefOp(b);
        BondTags.ververs(s);
        return Uitslag.ja("vadsrijk.gilden.opgeheven_ok", b.naam);
    }

    // ===== banier / kas / instellingen =====

    /** Controleert of de speler in een gilde zit en het gevraagde recht heeft. */
    static Uitslag mag(ServerPlayer p, Rang.Recht r) {
        Bond b = Bonden.van(p);
        Bond.Lid l = b == null ? null : b.lid(Bonden.sleutel(p));
        if (l == null) return Uitslag.nee("vadsrijk.gilden.fout.geen_bond");
        // On success the result only signals a pass; callers in this class use ok() and return
        // their own text.
        return l.rang.mag(r) ? Uitslag.ja("") : Uitslag.nee("vadsrijk.gilden.fout.recht");
    }

    /** Werving-flag, vrije toegang, minlevel en een kort wervingstekstje. */
    public static Uitslag werving(ServerPlayer p, @Nullable Boolean werft, @Nullable Boolean vrij,
                                  @Nullable Integer minLevel, @Nullable String tekst) {
        Uitslag m = mag(p, Rang.Recht.WERVEN);
        if (!m.ok()) return m;
        // Not null here, because mag only succeeds when the player is in a guild.
        Bond b = Bonden.van(p);
        if (werft != null) b.werft = werft;
        if (vrij != null) b.vrij = vrij;
        // Each null argument leaves that setting unchanged. The minimum level is clamped to 1..60,
        // so 75 becomes 60 and 0 becomes 1.
        if (minLevel != null) b.minLevel = Math.max(1, Math.min(60, minLevel));
        if (tekst != null) {
            // Removes every character except letters, digits, spaces and . , ! ? ' - : ( ), trims,
            // then cuts the result to 60 characters.
            String t = tekst.replaceAll("[^\\p{L}\\p{N} .,!?'\\-:()]", "").trim();
            b.werfTekst = t.length() > 60 ? t.substring(0, 60) : t;
        }
        Bonden.get(p.level().getServer()).setDirty();
        return Uitslag.ja("vadsrijk.gilden.werving_ok");
    }

    /** Zet de basiskleur van de banier. */
    public static Uitslag banierBasis(ServerPlayer p, DyeColor c) {
        Uitslag m = mag(p, Rang.Recht.BANIER);
        if (!m.ok()) return m;
        Bond b = Bonden.van(p);
        b.basis = c;
        return banierKlaar(p, b);
    }

    /** Zet een laag (0..2) met patroon + kleur, of wist 'm bij leeg patroon. */
    public static Uitslag banierLaag(ServerPlayer p, int i, String patroon, DyeColor c) {
        Uitslag m = mag(p, Rang.Recht.BANIER);
        if (!m.ok()) return m;
        Bond b = Bonden.van(p);
        // An empty pattern removes layer i, and later layers shift down one place. An index
        // outside the list is ignored and still reports success.
        if (patroon.isEmpty()) {
            if (i >= 0 && i < b.lagen.size()) b.lagen.remove(i);
            return banierKlaar(p, b);
        }
        // At most three layers. An index past the current size appends, so index 2 on a one-layer
        // banner ends up at position 1.
        if (Banier.vanilla(patroon) == null || i < 0 || i >= 3) {
            return Uitslag.nee("vadsrijk.gilden.fout.patroon");
        }
        Bond.Laag l = new Bond.Laag(patroon, c);
        if (i < b.lagen.size()) b.lagen.set(i, l);
        else b.lagen.add(l);
        return banierKlaar(p, b);
    }

    /**
     * Shared ending of both banner actions: save, recolour the castle banners and refresh
     * BondTags.
     */
    private static Uitslag banierKlaar(ServerPlayer p, Bond b) {
        MinecraftServer s = p.level().getServer();
        Bonden.get(s).setDirty();
        Kasteel.kleurBanieren(s, b);
        BondTags.ververs(s);
        return Uitslag.ja("vadsrijk.gilden.banier_ok");
    }

    public static Uitslag kasGeef(ServerPlayer p, long brons) {
        Bond b = Bonden.van(p);
        if (b == null) return Uitslag.nee("vadsrijk.gilden.fout.geen_bond");
        // Zero or negative amounts are refused before any coins are taken. Math.max keeps the
        // message from showing a negative amount.
        if (brons <= 0 || !Spelers.neemMunten(p, brons)) {
            return Uitslag.nee("vadsrijk.gilden.fout.munten", Spelers.munten(Math.max(0, brons)));
        }
        // Any member may donate; no rank right is checked.
        b.kas += brons;
        MinecraftServer s = p.level().getServer();
        Bonden.get(s).setDirty();
        BondChat.meld(s, b, Component.translatable("vadsrijk.gilden.kas_gift",
                        p.getGameProfile().name(), Spelers.munten(brons))
                .withStyle(ChatFormatting.GOLD));
        return Uitslag.ja("vadsrijk.gilden.kas_ok", Spelers.munten(brons));
    }

    // ===== hulpjes en uitnodigingen (in-memory) =====

    static long nu() {
        // All timestamps in this class come from BondXp.KLOK, so invitation expiry and member join
        // times use the same clock.
        return BondXp.KLOK.getAsLong();
    }

    static String karakterNaam(ServerPlayer p) {
        try {
            // A null name or any runtime exception gives "", so a failed character lookup cannot
            // stop a join or an application.
            String n = Karakter.naam(p);
            return n == null ? "" : n;
        } catch (RuntimeException e) {
            return "";
        }
    }

    static Bond.Lid nieuwLid(ServerPlayer p, Rang r) {
        // The member name is the profile name and the join time is nu().
        return new Bond.Lid(p.getGameProfile().name(), karakterNaam(p), r, nu());
    }

    // naam: 3–20 tekens, tag: 2–4 letters/cijfers (de tag wordt vooraf in hoofdletters gezet).
    static final java.util.regex.Pattern NAAM = java.util.regex.Pattern.compile(
            "[A-Za-z0-9][A-Za-z0-9 \\-]{1,18}[A-Za-z0-9]");
    /**
     * Names such as "Orde-7" pass; a name that starts or ends with a space or hyphen fails. The
     * tag is already uppercased in maak, so "ab1" is checked as "AB1".
     */
    static final java.util.regex.Pattern TAG = java.util.regex.Pattern.compile("[A-Za-z0-9]{2,4}");

    /** Een uitnodiging in de wachtrij voor een speler. */
    record Uitnodiging(int bond, String van, long tot) {
    }

    /**
     * Pending invitations are held only in memory, keyed by the target's Bonden key;
     * ConcurrentHashMap allows access from more than one thread.
     */
    private static final Map<String, Uitnodiging> UITNODIGINGEN = new ConcurrentHashMap<>();

    /**
     * Drops every pending invitation at once.
     */
    static void wisUitnodigingen() {
        UITNODIGINGEN.clear();
    }
}
