/*
 * Serves the stable screens: data builds one entry per RijdierSoort, with owned state, level,
 * stats, colours and outfit data, and stuur sends it with context "stal", or with "" for the
 * view-only overview. doe handles a screen action, allows buying and the whistle only in the
 * "stal" context, and always resends the screen with the resulting message key. starterScherm
 * lists the starter colours with PLUIMGUH level-1 stats, and doeStarter closes the screen once a
 * starter colour is granted.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.PluimTraining;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;

/**
 * De stal: je rijdieren bekijken, kiezen en kopen, en een rijfluitje halen. Daarnaast het
 * starter-scherm waarin je een gekleurde {@link RijdierSoort#PLUIMGUH} kiest.
 */
public final class Stal {
    public static final long FLUITJE_PRIJS = 25L;
    /**
     * The only context in which koop and haalFluitje run; any other context is treated as the
     * overview.
     */
    static final String CTX_STAL = "stal";

    private Stal() {}

    /** Opent de stal zelf, waar je ook kunt kopen. */
    public static void open(ServerPlayer speler) {
        if (Vadsrijk.in(speler)) stuur(speler, CTX_STAL, "");
    }

    /** Het overzicht van al je rijdieren, buiten de stal. */
    public static void overzicht(ServerPlayer speler) {
        Aankleden.inhalen(speler);
        // A player with no mount gets a chat message instead of a screen.
        if (!Rijdieren.heeftEen(speler)) {
            EcoUtil.zeg(speler, "vadsrijk.economie.rijdier.geen");
            return;
        }
        // The empty context makes data mark the screen as not being the stable, so purchases are
        // refused.
        if (Vadsrijk.in(speler)) stuur(speler, "", "");
    }

    /** De staldata voor het scherm. */
    public static CompoundTag data(ServerPlayer speler, boolean stal) {
        CompoundTag tag = new CompoundTag();
        ListTag lijst = new ListTag();
        RijdierSoort actief = Rijdieren.actief(speler);
        for (RijdierSoort soort : RijdierSoort.values()) {
            CompoundTag t = new CompoundTag();
            boolean heeft = Rijdieren.heeft(speler, soort);
            int level = heeft ? Rijdieren.level(speler, soort) : 1;
            t.putString("soort", soort.id());
            t.putBoolean("heeft", heeft);
            t.putInt("level", level);
            t.putLong("xp", heeft ? Rijdieren.xp(speler, soort) : 0L);
            t.putLong("nodig", RijdierSoort.xpNodig(level));
            // Only the speed includes the training bonus; "getraind" is true for any positive
            // bonus.
            double training = PluimTraining.bonus(speler, soort); // training telt op bij de snelheid
            t.putDouble("snelheid", soort.snelheid(level) + training);
            t.putBoolean("getraind", training > 0);
            t.putDouble("sprong", soort.sprong(level));
            t.putBoolean("actief", soort == actief);
            t.putLong("prijs", soort.prijs);
            // Only soorts with colours carry the active colour and a list of every colour with its
            // ownership flag and price.
            if (soort.kleuren()) {
                t.putString("kleur", Rijdieren.kleur(speler, soort).id());
                ListTag kleuren = new ListTag();
                for (RijdierSoort.PluimKleur k : RijdierSoort.PluimKleur.values()) {
                    CompoundTag kt = new CompoundTag();
                    kt.putString("id", k.id());
                    kt.putBoolean("heeft", Rijdieren.heeftKleur(speler, k));
                    kt.putLong("prijs", k.prijs);
                    kleuren.add(kt);
                }
                t.put("kleuren", kleuren);
            }
            Aankleden.schermData(speler, soort, t);
            RijdierBuit.schermData(speler, soort, t);
            lijst.add(t);
        }
        tag.put("rijdieren", lijst);
        tag.putBoolean("stal", stal);
        tag.putBoolean("starter", Rijdieren.heeftStarter(speler));
        tag.putBoolean("fluitje", EcoUtil.tel(speler.getInventory(), EcoSpul.RIJFLUITJE.get()) > 0);
        tag.putLong("munten", Spelers.data(speler).munten);
        Aankleden.schermData(speler, tag);
        return tag;
    }

    private static void stuur(ServerPlayer speler, String ctx, String melding) {
        CompoundTag tag = data(speler, CTX_STAL.equals(ctx));
        // zonder melding: wie een rijdier heeft maar nog niet mag rijden, krijgt de hint
        // om het rijden in de stal te leren
        if ((melding == null || melding.isEmpty()) && !Rijdieren.magRijden(speler)
                && Rijdieren.heeftEen(speler)) {
            melding = "vadsrijk.economie.rijdier.leer_stal";
        }
        tag.putString("melding", melding);
        EcoPayloads.open(speler, "stal", ctx, tag, List.of());
    }

    static void doe(ServerPlayer speler, String ctx, String actie, CompoundTag args) {
        if (!Vadsrijk.in(speler)) return;
        boolean stal = CTX_STAL.equals(ctx);
        String melding = "";
        // Unknown ids give a null soort or colour, which makes the matching actions do nothing.
        RijdierSoort soort = RijdierSoort.van(args.getStringOr("soort", ""));
        RijdierSoort.PluimKleur kleur = RijdierSoort.PluimKleur.vanOfNull(args.getStringOr("kleur", ""));
        switch (actie) {
            case "kies" -> {
                // The colour is only passed for soorts that have colours; the sound and message
                // follow only when Rijdieren.kies returns true.
                if (soort != null && Rijdieren.kies(speler, soort, soort.kleuren() ? kleur : null)) {
                    melding = "vadsrijk.economie.stal.gekozen";
                    EcoUtil.geluid(speler, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.7f, 1.4f);
                }
            }
            case "koop" -> { if (stal && soort != null) melding = koop(speler, soort, kleur); }
            case "fluitje" -> { if (stal) melding = haalFluitje(speler); }
            // Unhandled actions go to Aankleden; a null reply leaves the message empty.
            default -> { String m = Aankleden.doe(speler, stal, actie, args); if (m != null) melding = m; }
        }
        // The screen is resent even when nothing happened, so counts and coins stay current.
        stuur(speler, ctx, melding);
    }

    /** Koopt een rijfluitje als je er nog geen hebt; geeft de meldingssleutel terug. */
    private static String haalFluitje(ServerPlayer speler) {
        // Checks run in this order: an existing whistle, then a free inventory slot, then payment,
        // so coins are only taken once there is room.
        if (EcoUtil.tel(speler.getInventory(), EcoSpul.RIJFLUITJE.get()) > 0) return "vadsrijk.economie.stal.heb_al";
        if (EcoUtil.vrij(speler.getInventory()) == 0) return "vadsrijk.economie.winkel.tas_vol";
        if (!Spelers.neemMunten(speler, FLUITJE_PRIJS)) return "vadsrijk.economie.smid.te_weinig";
        EcoUtil.geefOfBewaar(speler, new ItemStack(EcoSpul.RIJFLUITJE.get()));
        return "vadsrijk.economie.stal.fluitje";
    }

    /** Koopt een soort, of bij een soort met kleuren een kleur; geeft de meldingssleutel terug. */
    static String koop(ServerPlayer speler, RijdierSoort soort, RijdierSoort.PluimKleur kleur) {
        // For a soort with colours, buying means buying a colour. A colour with price 0 or less is
        // not for sale, and buying requires the starter or an owned PLUIMGUH.
        if (soort.kleuren()) {
            if (kleur == null || kleur.prijs <= 0) return "";
            if (Rijdieren.heeftKleur(speler, kleur)) return "vadsrijk.economie.rijdier.al";
            if (!Rijdieren.heeftStarter(speler) && !Rijdieren.heeft(speler, RijdierSoort.PLUIMGUH)) {
                return "vadsrijk.economie.stal.eerst_starter";
            }
            if (!Spelers.neemMunten(speler, kleur.prijs)) return "vadsrijk.economie.smid.te_weinig";
            Rijdieren.geefKleur(speler, kleur);
            return "vadsrijk.economie.stal.gekocht";
        }
        // A soort priced 0 or less cannot be bought, and other soorts require owning at least one
        // mount first.
        if (soort.prijs <= 0) return "";
        if (Rijdieren.heeft(speler, soort)) return "vadsrijk.economie.rijdier.al";
        if (!Rijdieren.heeftEen(speler)) return "vadsrijk.economie.stal.eerst_starter";
        if (!Spelers.neemMunten(speler, soort.prijs)) return "vadsrijk.economie.smid.te_weinig";
        Rijdieren.geef(speler, soort);
        return "vadsrijk.economie.stal.gekocht";
    }

    static void starterScherm(ServerPlayer speler) {
        CompoundTag tag = new CompoundTag();
        ListTag lijst = new ListTag();
        for (RijdierSoort.PluimKleur k : RijdierSoort.PluimKleur.values()) {
            // Only colours flagged as starter are offered, sent as plain id strings.
            if (k.starter) lijst.add(StringTag.valueOf(k.id()));
        }
        tag.put("starters", lijst);
        tag.putDouble("snelheid", RijdierSoort.PLUIMGUH.snelheid(1));
        tag.putDouble("sprong", RijdierSoort.PLUIMGUH.sprong(1));
        EcoPayloads.open(speler, "starter", "", tag, List.of());
    }

    static void doeStarter(ServerPlayer speler, String actie, CompoundTag args) {
        if (!"kies".equals(actie)) return;
        RijdierSoort.PluimKleur kleur = RijdierSoort.PluimKleur.vanOfNull(args.getStringOr("kleur", ""));
        // Only "kies" is handled; if the colour is unknown or geefStarter refuses, the screen
        // stays open without a message.
        if (kleur != null && Rijdieren.geefStarter(speler, kleur)) EcoPayloads.sluit(speler);
    }
}
