/*
 * Stores which mount looks a player has unlocked as a comma-separated "garderobe" string in the
 * economie tag. The look worn by each species is stored under rijdieren/<species id>/uiterlijk.
 * geef records an unlock and notifies the NIEUW listeners; kies puts a look on; uiterlijk reads it
 * back and drops parts the player no longer owns. inhalen grants looks, species and plume colours
 * whose source is already met; koop and ruil charge coins or golden feathers. schermData fills the
 * mount screen and doe handles its buttons.
 */
package nl.qualero.guhs.feature.vadsrijk.rijdier;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;

/**
 * Garderobe van de rijdieren: looks vrijspelen, kopen, ruilen en aankleden,
 * plus de gegevens voor het rijdierscherm.
 */
public final class Aankleden {
    /** Waar een soort vandaan komt. */
    public static final Map<RijdierSoort, Uiterlijk.Bron> SOORT_BRON = new EnumMap<>(RijdierSoort.class);
    /** Waar een pluimkleur vandaan komt. */
    public static final Map<RijdierSoort.PluimKleur, Uiterlijk.Bron> PLUIM_BRON
            = new EnumMap<>(RijdierSoort.PluimKleur.class);

    /** Luisteraars voor elke nieuw vrijgespeelde look: (speler, look-sleutel). */
    public static final List<BiConsumer<ServerPlayer, String>> NIEUW
            = new CopyOnWriteArrayList<>();
    static {
        // Only the species and colours listed here have a source; schermData adds soortBron and
        // kleurBron from these maps, and doe answers "al" for a species without one.
        SOORT_BRON.put(RijdierSoort.DUINHUPPER, Uiterlijk.Bron.geheim("knuffels_10"));
        SOORT_BRON.put(RijdierSoort.WOLKWALKALFJE, Uiterlijk.Bron.veren(20));
        SOORT_BRON.put(RijdierSoort.ZWAMZWIJNTJE, Uiterlijk.Bron.baas("guhs:vr_baas_opperzwam"));
        PLUIM_BRON.put(RijdierSoort.PluimKleur.KRISTAL, Uiterlijk.Bron.baas("guhs:vr_z2_baas_spiegelzucht"));
        PLUIM_BRON.put(RijdierSoort.PluimKleur.LAMPION, Uiterlijk.Bron.veren(12));
    }

    private Aankleden() {
    }

    private static CompoundTag eco(ServerPlayer p) {
        return Spelers.data(p).extra("economie");
    }

    private static Set<String> garderobe(ServerPlayer p) {
        Set<String> s = new LinkedHashSet<>();
        // Splitting an empty string gives one empty element, so empty keys are dropped; the
        // LinkedHashSet removes duplicates and keeps the unlock order.
        for (String k : eco(p).getStringOr("garderobe", "").split(",")) {
            if (!k.isEmpty()) s.add(k);
        }
        return s;
    }

    /** Heeft de speler deze look? (Start-looks: als je het soort hebt.) */
    public static boolean heeft(ServerPlayer p, Uiterlijk.Variant v) {
        // Start looks are never stored: a look without a species counts as owned, and one with a
        // species counts as owned once the player has that species.
        if (v.bron().soort().equals("start")) {
            return v.soort() == null || Rijdieren.heeft(p, v.soort());
        }
        return garderobe(p).contains(v.sleutel());
    }

    /** Geef een look vrij. {@code melden}: chatbericht en geluid. */
    public static boolean geef(ServerPlayer p, Uiterlijk.Variant v, boolean melden) {
        // An owned look returns false before any write, message or listener call, so unlocks are
        // never announced twice and start looks are never written.
        if (heeft(p, v)) return false;
        Set<String> g = garderobe(p);
        g.add(v.sleutel());
        // The whole set is joined and written back as one string.
        eco(p).putString("garderobe", String.join(",", g));
        if (melden) {
            Component naam = Component.translatable(v.naamKey()).withStyle(ChatFormatting.GOLD);
            // A look without a species uses nieuw.<axis id>, a VACHT look of a species uses
            // nieuw.vacht_van, and any other species look uses nieuw.<axis id>_van.
            p.sendSystemMessage(Component.translatable(
                    v.soort() == null ? "vadsrijk.rijdier.nieuw." + v.as().id()
                            : v.as() == Uiterlijk.As.VACHT ? "vadsrijk.rijdier.nieuw.vacht_van"
                            : "vadsrijk.rijdier.nieuw." + v.as().id() + "_van",
                    naam,
                    v.soort() == null ? Component.empty() : Component.translatable(v.soort().naamKey()),
                    Component.keybind("key.guhs.vr_rijdieren").withStyle(ChatFormatting.YELLOW))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.9F, 1.5F);
        }
        // Listeners run even when melden is false, so unlocks from alles and koop also reach them.
        for (BiConsumer<ServerPlayer, String> h : NIEUW) h.accept(p, v.sleutel());
        return true;
    }

    /** Geeft een look vrij op sleutel, met melding. */
    public static boolean geef(ServerPlayer p, String sleutel) {
        Uiterlijk.Variant v = Uiterlijk.vanSleutel(sleutel);
        // An unknown key returns false without a message.
        return v != null && geef(p, v, true);
    }

    /** Geeft alle looks vrij, zonder melding. */
    public static void alles(ServerPlayer p) {
        for (Uiterlijk.Variant v : Uiterlijk.alle()) geef(p, v, false);
    }

    /** Wist de garderobe en het gekozen uiterlijk van elk rijdier. */
    public static void reset(ServerPlayer p) {
        eco(p).remove("garderobe");
        // Only the chosen look of each species is removed; the species entries themselves stay.
        CompoundTag r = eco(p).getCompoundOrEmpty("rijdieren");
        for (String k : r.keySet()) {
            CompoundTag m = r.getCompoundOrEmpty(k);
            m.remove("uiterlijk");
            r.put(k, m);
        }
    }

    // ---- dragen ----------------------------------------------------------

    /** Het gedragen uiterlijk van een soort; een look die de speler niet heeft valt weg. */
    public static String uiterlijk(ServerPlayer p, RijdierSoort s) {
        // delen gives three parts in the order VACHT, PATROON, TUIG; kies indexes these parts by
        // As.ordinal(), so the enum order must match.
        String[] d = Uiterlijk.delen(eco(p).getCompoundOrEmpty("rijdieren")
                .getCompoundOrEmpty(s.id()).getStringOr("uiterlijk", ""));
        return Uiterlijk.maak(
                eigen(p, s, Uiterlijk.As.VACHT, d[0]),
                eigen(p, s, Uiterlijk.As.PATROON, d[1]),
                eigen(p, s, Uiterlijk.As.TUIG, d[2]));
    }

    /**
     * An empty id stays empty; an unknown id, or a look the player does not own, also becomes
     * empty, so it is no longer shown.
     */
    private static String eigen(ServerPlayer p, RijdierSoort s, Uiterlijk.As as, String id) {
        if (id.isEmpty()) return "";
        Uiterlijk.Variant v = Uiterlijk.van(s, as, id);
        return v != null && heeft(p, v) ? id : "";
    }

    /** Trek een look aan. Lege {@code id} haalt de look van die as weg. */
    public static boolean kies(ServerPlayer p, RijdierSoort s, Uiterlijk.As as, String id) {
        // Without the species nothing is stored and false is returned; an empty id skips the
        // ownership check because it only removes a look.
        if (!Rijdieren.heeft(p, s)) return false;
        if (!id.isEmpty()) {
            Uiterlijk.Variant v = Uiterlijk.van(s, as, id);
            if (v == null || !heeft(p, v)) return false;
        }
        // Starts from the filtered look, so unowned parts are dropped when the look is saved
        // again.
        String[] d = Uiterlijk.delen(uiterlijk(p, s));
        // Choosing "naturel" as VACHT stores an empty part, the same as wearing no coat.
        d[as.ordinal()] = as == Uiterlijk.As.VACHT && id.equals("naturel") ? "" : id;
        CompoundTag r = eco(p).getCompoundOrEmpty("rijdieren");
        CompoundTag m = r.getCompoundOrEmpty(s.id());
        m.putString("uiterlijk", Uiterlijk.maak(d[0], d[1], d[2]));
        r.put(s.id(), m);
        eco(p).put("rijdieren", r);
        // Meteen in beeld: zit de speler op dit soort, dan wisselt hij zo.
        if (p.getVehicle() instanceof RijdierEntity re && re.soort() == s) {
            re.zetUiterlijk(uiterlijk(p, s));
        }
        return true;
    }

    // ---- inhalen ---------------------------------------------------------

    public static boolean gehaald(ServerPlayer p, Uiterlijk.Bron b) {
        // Only prestatie, geheim and baas sources can be met through play; any other source kind
        // returns false here.
        return switch (b.soort()) {
            case "prestatie", "geheim" -> Prestaties.gehaald(p, b.sleutel());
            case "baas" -> Prestaties.baasVerslagen(p, b.sleutel());
            default -> false;
        };
    }

    /** Geeft looks, soorten en pluimkleuren die de speler al verdiend heeft; geeft het aantal terug. */
    public static int inhalen(ServerPlayer p) {
        // A player without any mount gets nothing, not even looks without a species.
        if (!Rijdieren.heeftEen(p)) return 0;
        int n = 0;
        for (Uiterlijk.Variant v : Uiterlijk.alle()) {
            // A look is skipped if its source does not unlock on its own, if it belongs to a
            // species the player lacks, if it is already owned, or if its source is not yet met.
            if (!v.bron().vanzelf()) continue;
            if (v.soort() != null && !Rijdieren.heeft(p, v.soort())) continue;
            if (heeft(p, v) || !gehaald(p, v.bron())) continue;
            if (geef(p, v, true)) n++;
        }
        for (Map.Entry<RijdierSoort, Uiterlijk.Bron> e : SOORT_BRON.entrySet()) {
            if (!e.getValue().vanzelf() || Rijdieren.heeft(p, e.getKey())) continue;
            // Counts only when Rijdieren.geef reports that the species was actually given.
            if (gehaald(p, e.getValue()) && Rijdieren.geef(p, e.getKey())) n++;
        }
        for (Map.Entry<RijdierSoort.PluimKleur, Uiterlijk.Bron> e : PLUIM_BRON.entrySet()) {
            // Plume colours are granted only to owners of PLUIMGUH who do not yet have that
            // colour.
            if (!e.getValue().vanzelf() || !Rijdieren.heeft(p, RijdierSoort.PLUIMGUH)
                    || Rijdieren.heeftKleur(p, e.getKey())) continue;
            if (gehaald(p, e.getValue()) && Rijdieren.geefKleur(p, e.getKey())) n++;
        }
        return n;
    }

    // ---- kopen en ruilen -------------------------------------------------

    /** Vertaalsleutel als feedback. */
    static String koop(ServerPlayer p, Uiterlijk.Variant v) {
        // Checks run in this order: already owned, not a stal source or species missing, then
        // enough coins; coins are taken only after the first two checks pass.
        if (heeft(p, v)) return "vadsrijk.economie.rijdier.al";
        if (!v.bron().soort().equals("stal")
                || v.soort() != null && !Rijdieren.heeft(p, v.soort())) {
            return "vadsrijk.rijdier.niet_te_koop";
        }
        if (!Spelers.neemMunten(p, v.bron().waarde())) return "vadsrijk.economie.smid.te_weinig";
        // Given without a message; the purchase sound below takes its place.
        geef(p, v, false);
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.6F, 1.4F);
        return "vadsrijk.rijdier.gekocht";
    }

    /** Gouden veren → het gegeven. Vertaalsleutel als feedback. */
    static String ruil(ServerPlayer p, Uiterlijk.Bron b, Runnable geven) {
        if (!b.soort().equals("veren")) return "vadsrijk.rijdier.niet_te_koop";
        // The feather cost is the source value cast to int; geven runs only after the feathers
        // were taken.
        if (!GoudenVeren.neem(p, (int) b.waarde())) return "vadsrijk.rijdier.te_weinig_veren";
        geven.run();
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 1.7F);
        return "vadsrijk.rijdier.geruild";
    }

    // ---- schermdata ------------------------------------------------------

    public static void schermData(ServerPlayer p, RijdierSoort s, CompoundTag t) {
        // A species the player does not own is sent with an empty look.
        t.putString("uiterlijk", Rijdieren.heeft(p, s) ? uiterlijk(p, s) : "");
        ListTag l = new ListTag();
        for (Uiterlijk.As as : Uiterlijk.As.values()) {
            // Sends every look of every axis of the species, with ownership, source and progress.
            for (Uiterlijk.Variant v : Uiterlijk.van(s, as)) {
                CompoundTag c = new CompoundTag();
                c.putString("as", as.id());
                c.putString("id", v.id());
                c.putBoolean("heeft", heeft(p, v));
                bron(p, v.bron(), c);
                l.add(c);
            }
        }
        t.put("looks", l);
        Uiterlijk.Bron sb = SOORT_BRON.get(s);
        if (sb != null) {
            CompoundTag c = new CompoundTag();
            bron(p, sb, c);
            t.put("soortBron", c);
        }
        if (s.kleuren()) {
            CompoundTag kb = new CompoundTag();
            for (Map.Entry<RijdierSoort.PluimKleur, Uiterlijk.Bron> e : PLUIM_BRON.entrySet()) {
                CompoundTag c = new CompoundTag();
                bron(p, e.getValue(), c);
                kb.put(e.getKey().id(), c);
            }
            t.put("kleurBron", kb);
        }
    }

    private static void bron(ServerPlayer p, Uiterlijk.Bron b, CompoundTag c) {
        c.putString("bron", b.soort());
        c.putLong("waarde", b.waarde());
        c.putString("sleutel", b.sleutel());
        c.putString("tekst", b.tekstKey());
        int[] v = Prestaties.voortgang(p, b.sleutel());
        // Progress counts are added only when the goal needs more than zero.
        if (v[1] > 0) { c.putInt("heb", v[0]); c.putInt("nodig", v[1]); }
    }

    public static void schermData(ServerPlayer p, CompoundTag d) {
        d.putInt("veren", Z3Data.veren(p));
    }

    /** Schermknoppen voor looks, soorten en pluimkleuren; null als de actie niet van hier is. */
    @Nullable
    public static String doe(ServerPlayer p, boolean stal, String actie, CompoundTag a) {
        RijdierSoort s = RijdierSoort.van(a.getStringOr("soort", ""));
        String asId = a.getStringOr("as", "");
        String id = a.getStringOr("id", "");
        Uiterlijk.As as = null;
        // Matches the axis by id; an unknown axis id leaves as null.
        for (Uiterlijk.As x : Uiterlijk.As.values()) if (x.id().equals(asId)) as = x;
        return switch (actie) {
            // Failure gives an empty string, which differs from null: null means the action is not
            // handled here.
            case "kleed" -> s != null && as != null && kies(p, s, as, id)
                    ? "vadsrijk.rijdier.aangekleed" : "";
            case "koop_look" -> {
                // Looks can only be bought at the stable.
                if (!stal) yield "vadsrijk.rijdier.alleen_stal";
                Uiterlijk.Variant v = s == null || as == null ? null : Uiterlijk.van(s, as, id);
                yield v == null ? "" : koop(p, v);
            }
            case "ruil" -> {
                // "soort" as the axis id trades for a whole species; a species that is already
                // owned or has no source answers "al".
                if (asId.equals("soort") && s != null) {
                    Uiterlijk.Bron b = SOORT_BRON.get(s);
                    yield b == null || Rijdieren.heeft(p, s) ? "vadsrijk.economie.rijdier.al"
                            : ruil(p, b, () -> Rijdieren.geef(p, s));
                }
                // A pluimkleur trade with an unknown colour, a colour without a source, or one
                // already owned answers "al".
                if (asId.equals("pluimkleur")) {
                    RijdierSoort.PluimKleur k = RijdierSoort.PluimKleur.vanOfNull(id);
                    Uiterlijk.Bron b = k == null ? null : PLUIM_BRON.get(k);
                    yield b == null || Rijdieren.heeftKleur(p, k) ? "vadsrijk.economie.rijdier.al"
                            : ruil(p, b, () -> Rijdieren.geefKleur(p, k));
                }
                // Any other trade is a look; an unknown look is also answered with "al".
                Uiterlijk.Variant v = s == null || as == null ? null : Uiterlijk.van(s, as, id);
                yield v == null || heeft(p, v) ? "vadsrijk.economie.rijdier.al"
                        : ruil(p, v.bron(), () -> geef(p, v, true));
            }
            // Returns null for any other action, so the caller can pass it on.
            default -> null;
        };
    }

}
