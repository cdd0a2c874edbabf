package nl.qualero.guhs.feature.vadsrijk.zone9.spullen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingData;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * De kleren uit de sprookjes van de Zone 9 van het Vadsrijk.
 *
 * <p>Een {@link Stuk} is een kledingstuk met een plek op het lichaam. Stukken worden ontgrendeld,
 * per plek gekozen, of tijdelijk geleend; het uiterlijk gaat naar alle spelers.</p>
 */
public final class Z9Kleren {

    private Z9Kleren() {
    }

    /**
     * De plek op het lichaam.
     */
    public enum Plek {
        VOETEN,
        BENEN,
        BORST,
        /**
         * Rug; niet te ontgrendelen of te kiezen, alleen te lenen.
         */
        RUG;

        /**
         * Lower-case name, e.g. BORST gives "borst". This is the key in z9keuze, in the appearance
         * tag and in kies requests.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Een kledingstuk, met zijn plek en het sprookje dat het geeft.
     */
    public record Stuk(String id, Plek plek, String sprookje) {
        public String naamKey() {
            return P + "kleren." + id;
        }
    }

    public static final String P = "vadsrijk.z9spullen.";

    /**
     * Alle kledingstukken, in vaste volgorde.
     */
    public static final Map<String, Stuk> STUKKEN = new LinkedHashMap<>();
    public static final String VLEUGELS = "zwanenvleugels";
    static {
        for (var s : List.of(
                new Stuk("muiltje", Plek.VOETEN, "balzaal"),
                new Stuk("linkerlaarzen", Plek.VOETEN, "laars"),
                new Stuk("onderbroek", Plek.BENEN, "guheizer"),
                new Stuk("naamkaartje", Plek.BORST, "repel"),
                new Stuk(VLEUGELS, Plek.RUG, ""))) {
            STUKKEN.put(s.id(), s);
        }
    }

    /**
     * Hoofddeksels (accessoires) per sprookje.
     */
    public static final Map<String, String> HOOFD = new LinkedHashMap<>();
    static {
        HOOFD.put("staartlint", "toren");
        HOOFD.put("slaapmuts", "doorn");
        HOOFD.put("guhbinhoed", "guhbin");
        HOOFD.put("rodekap", "oma");
        HOOFD.put("papierenkroon", "kikker");
        HOOFD.put("snavel", "lelijk");
    }

    // De slaapmuts heeft een geheime voorwaarde in plaats van een slotvlag.
    private static final String GEHEIM = "geheim:z9_doorn";

    public static String hoofdId(String naam) {
        return "accessoire:z9_" + naam;
    }

    /**
     * Registreert de hoofddeksels als accessoire bij Cosmetica.
     */
    static void registreerHoofd() {
        // The sleeping cap uses the secret condition; every other hat uses the slot flag of its
        // tale.
        HOOFD.forEach((naam, tale) -> Cosmetica.registreer(new Cosmetica.Ding(hoofdId(naam),
                Cosmetica.Soort.ACCESSOIRE, tale.equals("doorn") ? GEHEIM : "vlag:" + Z9Ids.slotVlag(tale), null, 0, 9)));
    }

    /**
     * Sleutels in KledingData.
     */
    private static final String H = "z9heeft";
    private static final String U = "z9keuze";

    public static boolean heeft(ServerPlayer p, String id) {
        return KledingData.deel(p, H).getBooleanOr(id, false);
    }

    /**
     * Geeft de speler een kledingstuk; rugstukken niet. Geeft terug of het nieuw was.
     */
    public static boolean ontgrendel(ServerPlayer p, String id, boolean melding) {
        var s = STUKKEN.get(id);
        // Owned pieces return false, so no second message, save or cupboard packet is sent.
        if (s == null || s.plek() == Plek.RUG || heeft(p, id)) return false;
        KledingData.deel(p, H).putBoolean(id, true);
        KledingData.bewaard(p);
        if (melding) {
            p.sendSystemMessage(Component.translatable(P + "kleren.nieuw",
                    Component.translatable(s.naamKey()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.4f);
        }
        // Only this player's cupboard changes; appearance stays the same until the piece is
        // chosen.
        stuurKast(p);
        return true;
    }

    public static String keuze(ServerPlayer p, Plek plek) {
        return KledingData.deel(p, U).getStringOr(plek.id(), "");
    }

    /**
     * Kiest een stuk voor een plek; een lege id haalt de keuze weg.
     */
    public static boolean kies(ServerPlayer p, String plek, String id) {
        Plek pl = null;
        // The place must match the lower-case id exactly, so "Borst" or "rug" gives false.
        for (var q : Plek.values()) if (q.id().equals(plek) && q != Plek.RUG) pl = q;
        if (pl == null) return false;
        var k = KledingData.deel(p, U);
        // Clearing always saves and broadcasts, even if nothing was chosen.
        if (id.isEmpty()) {
            k.remove(pl.id());
        } else {
            var s = STUKKEN.get(id);
            // The piece must exist, belong to this place and be owned.
            if (s == null || s.plek() != pl || !heeft(p, id)) return false;
            k.putString(pl.id(), id);
        }
        KledingData.bewaard(p);
        stuurRond(p);
        return true;
    }

    // -- Lenen -----------------------------------------------------------------

    /**
     * Geleende stukken per speler, met de tick waarop ze verlopen. Alleen in het geheugen.
     */
    private static final Map<UUID, Map<String, Long>> LENING = new ConcurrentHashMap<>();

    /**
     * Leent een stuk of hoofddeksel voor een aantal seconden.
     */
    public static boolean leen(ServerPlayer p, String id, int seconden) {
        // Names from STUKKEN or HOOFD are accepted, including the wings, and ownership is not
        // needed. Lending again overwrites the expiry.
        if ((!STUKKEN.containsKey(id) && !HOOFD.containsKey(id)) || seconden < 1) return false;
        LENING.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>())
                .put(id, tik(p) + seconden * 20L);
        stuurRond(p);
        return true;
    }

    public static boolean leent(ServerPlayer p, String id) {
        var l = LENING.get(p.getUUID());
        return l != null && l.containsKey(id);
    }

    public static void geefTerug(ServerPlayer p) {
        if (LENING.remove(p.getUUID()) != null) stuurRond(p);
    }

    /**
     * Haalt verlopen leningen weg.
     */
    static void verloop(ServerPlayer p, long nu) {
        var l = LENING.get(p.getUUID());
        if (l == null) return;
        // The values view removes whole entries. The broadcast happens only if something expired,
        // and an empty map is dropped.
        if (l.values().removeIf(t -> t <= nu)) {
            if (l.isEmpty()) LENING.remove(p.getUUID());
            stuurRond(p);
        }
    }

    static long tik(ServerPlayer p) {
        var s = p.level().getServer();
        // With no server this gives 0, and leen and verloop then count from tick 0.
        return s == null ? 0 : s.getTickCount();
    }

    /**
     * Elke seconde: buiten het Vadsrijk alles terug, anders verlopen leningen weg.
     */
    static void seconde(MinecraftServer server) {
        // The keys are copied because geefTerug and verloop remove entries inside the loop.
        // Offline players keep their loans until uitgelogd.
        for (var u : List.copyOf(LENING.keySet())) {
            var p = server.getPlayerList().getPlayer(u);
            if (p == null) continue;
            if (!Vadsrijk.in(p)) geefTerug(p);
            else verloop(p, server.getTickCount());
        }
    }

    static void uitgelogd(UUID u) {
        LENING.remove(u);
    }

    /**
     * Actie "weg" geeft alles terug; anders leent "id" of "id:seconden".
     */
    static void actie(ServerPlayer p, @Nullable String arg) {
        if (arg == null || arg.isEmpty()) return;
        if (arg.equals("weg")) {
            geefTerug(p);
            return;
        }
        var delen = arg.split(":");
        int sec = 60;
        // A non-number keeps 60; zero or negative values are refused by leen, and there is no
        // upper bound.
        try { sec = delen.length > 1 ? Integer.parseInt(delen[1]) : 60; } catch (NumberFormatException ignored) {}
        leen(p, delen[0], sec);
    }

    // -- Uitlezen --------------------------------------------------------------

    /**
     * Wat de speler draagt: gekozen stukken per plek en geleende ids.
     */
    public static CompoundTag uiterlijk(ServerPlayer p) {
        var u = new CompoundTag();
        for (var pl : Plek.values()) {
            String id = keuze(p, pl);
            // A choice shows only while the piece is still owned.
            if (!id.isEmpty() && heeft(p, id)) u.putString(pl.id(), id);
        }
        // Geleende ids, gesorteerd en komma-gescheiden.
        var l = LENING.get(p.getUUID());
        if (l != null && !l.isEmpty()) {
            var ids = new ArrayList<>(l.keySet());
            // Sorting makes the same set of loans always give the same string.
            ids.sort(String::compareTo);
            u.putString("leen", String.join(",", ids));
        }
        return u;
    }

    public static CompoundTag kast(ServerPlayer p) {
        var t = new CompoundTag();
        // Copied so the packet does not share the stored tag.
        t.put("heeft", KledingData.deel(p, H).copy());
        // Open zodra poort 9 open is.
        t.putBoolean("open", ZonePoort.open() >= 9);
        return t;
    }

    // -- Transport --------------------------------------------------------------

    static void stuurKast(ServerPlayer p) {
        Z9KlerenPayloads.stuur(p, new Z9KlerenPayloads.Kast(kast(p)));
    }

    static void stuurRond(ServerPlayer p) {
        var s = p.level().getServer();
        if (s == null) return;
        var u = new Z9KlerenPayloads.Uiterlijk(p.getUUID(), uiterlijk(p));
        // Sent to every player, including p, so its own client sees the change too.
        for (var ander : s.getPlayerList().getPlayers()) Z9KlerenPayloads.stuur(ander, u);
    }

    /**
     * Stuurt een nieuwe speler het uiterlijk van de anderen, zijn eigen uiterlijk rond en zijn kast.
     */
    static void login(ServerPlayer p) {
        var s = p.level().getServer();
        if (s == null) return;
        for (var ander : s.getPlayerList().getPlayers()) {
            // p is skipped here because stuurRond below already sends its own appearance to
            // everyone, p included.
            if (ander != p) Z9KlerenPayloads.stuur(p, new Z9KlerenPayloads.Uiterlijk(ander.getUUID(), uiterlijk(ander)));
        }
        stuurRond(p);
        stuurKast(p);
    }

    /**
     * Ontgrendelt het hoofddeksel in de Kledingkast.
     */
    static boolean hoofd(ServerPlayer p, String naam) {
        return Kledingkast.ontgrendel(p, hoofdId(naam), true);
    }
}
