/*
 * Builds and wires the winter dialogue scenes. Each scene method puts Praat.Regel lines and
 * optional numbered options together and hands them to Praat.scene under a scene id. register
 * hooks a listener on every one of those ids, and most listeners compare the player's current
 * story step before reacting. Choices come in pairs: a scene with options leads to a follow-up
 * scene, and the follow-up's listener advances the Verhaallijn. The oliebollen flow loops through
 * the baking game until it returns a non-negative score, and then ends in the tasting scene.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcFeature;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;
import nl.qualero.guhs.feature.guhwinter.npc.NpcDefs;
import nl.qualero.guhs.feature.guhwinter.npc.NpcFase;
import nl.qualero.guhs.feature.guhwinter.spellen.Oliebollen;
import nl.qualero.guhs.feature.guhwinter.tekenen.KerstboomTekeningen;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De spreekregels van de winter-scenes: wie zegt wat, en welke keuze wat oplevert.
 */
public final class WinterGesprek {
    /**
     * Prefix for every spoken-line and option translation key; r and optie both prepend it to the
     * short key they receive.
     */
    static final String P = "guhwinter.verhaal.praat.";
    /** Zinnen zonder spreker noemen de verteller. */
    static final String VERTELLER = "guhwinter.verhaal.verteller";
    /**
     * Prefix of NPC speaker names. The portrait source strips it to get the NpcDefs key, so
     * "guhwinter.npc.naam.joost" becomes "joost".
     */
    static final String NAAM = "guhwinter.npc.naam.";

    // scene-id's = luister-namen
    static final String BOOM = "guhwinter_boom";
    /**
     * Follow-up of BOOM with no options; its listener is where K_SPARREN advances.
     */
    static final String BOOM_GEKOZEN = "guhwinter_boom_gekozen";
    static final String VERSIEREN = "guhwinter_versieren";
    static final String OPA = "guhwinter_opa";
    static final String OPA_ANTWOORD = "guhwinter_opa_antwoord";
    static final String LIN = "guhwinter_lin";
    static final String PROEVEN = "guhwinter_proeven";
    static final String VOORNEMENS = "guhwinter_voornemens";
    static final String PAKJESAVOND_KORT = "guhwinter_pakjesavond_kort";
    static final String LIN_NOG_EEN = "guhwinter_lin_nog";

    private WinterGesprek() {
    }

    /** Koppelt de winter-portretten aan hun spreker, en bedraadt de luisteraars op de scene-id's. */
    static void register() {
        // A name without the winter prefix, or one with no NpcDefs entry, returns null and gets no
        // portrait from here.
        Praat.portretBron(naam -> {
            if (!naam.startsWith(NAAM)) return null;
            String sleutel = naam.substring(NAAM.length());
            NpcDefs.Def def = NpcDefs.van(sleutel);
            if (def == null) return null;
            // De ozovads is een paard: die vraagt een paard-portret, geen poppetje.
            if (sleutel.equals("ozovads")) {
                CompoundTag tag = new CompoundTag();
                tag.putString("Type", "minecraft:horse");
                return tag;
            }
            // Altijd kerst-kleren in het gesprek.
            return Praat.guhPortret((EntityType) GuhwinterNpcFeature.GUH.get(), def.variant(), def.kleren(NpcFase.KERST), false);
        });

        // The options are id 0 (small) and 1 (big). A negative keuze is ignored, and so is any
        // pick made outside K_SPARREN. The step itself only moves in the BOOM_GEKOZEN listener.
        Praat.luister(BOOM, (p, spreker, keuze) -> {
            if (keuze < 0 || WinterVerhaal.KERST.stap(p) != WinterVerhaal.K_SPARREN) return;
            boomGekozen(p, keuze);
        });
        // BOOM_GEKOZEN is shown without options, and this listener acts only on a negative keuze;
        // that is where the player leaves K_SPARREN.
        Praat.luister(BOOM_GEKOZEN, (p, spreker, keuze) -> {
            if (keuze < 0) WinterVerhaal.KERST.verder(p, WinterVerhaal.K_SPARREN);
        });
        // The step advances before either branch runs, so both the drawing (option 1) and the
        // bauble (option 0) complete K_VERSIEREN.
        Praat.luister(VERSIEREN, (p, spreker, keuze) -> {
            if (keuze < 0 || WinterVerhaal.KERST.stap(p) != WinterVerhaal.K_VERSIEREN) return;
            WinterVerhaal.KERST.verder(p, WinterVerhaal.K_VERSIEREN);
            if (keuze == 1) {
                KerstboomTekeningen.open(p);
            } else {
                Praat.sluit(p);
                p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.4F);
                p.sendSystemMessage(Component.translatable("guhwinter.verhaal.bal").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        });
        Praat.luister(OPA, (p, spreker, keuze) -> {
            if (keuze < 0 || WinterVerhaal.KERST.stap(p) != WinterVerhaal.K_OPA) return;
            opaAntwoord(p, keuze);
        });
        // The two cookies are handed out only when verder returns true, so the gift follows
        // verder's result rather than each showing of the scene. If the inventory cannot take
        // them, they are dropped at the player.
        Praat.luister(OPA_ANTWOORD, (p, spreker, keuze) -> {
            if (keuze >= 0 || !WinterVerhaal.KERST.verder(p, WinterVerhaal.K_OPA)) return;
            ItemStack koekje = new ItemStack(Items.COOKIE, 2);
            if (!p.getInventory().add(koekje)) p.drop(koekje, false);
        });

        // LIN and LIN_NOG_EEN react the same way: close the dialogue, then bake. Option 1 means
        // airfryer and option 0 means the pan.
        Praat.luister(LIN, (p, spreker, keuze) -> {
            if (keuze < 0 || WinterVerhaal.OUDJAAR.stap(p) != WinterVerhaal.O_OLIEBOLLEN) return;
            Praat.sluit(p);
            bakken(p, keuze == 1);
        });
        Praat.luister(LIN_NOG_EEN, (p, spreker, keuze) -> {
            if (keuze < 0 || WinterVerhaal.OUDJAAR.stap(p) != WinterVerhaal.O_OLIEBOLLEN) return;
            Praat.sluit(p);
            bakken(p, keuze == 1);
        });
        // OUDJAAR leaves O_OLIEBOLLEN here, from the tasting scene shown by proeven, and not at
        // the moment the score arrives.
        Praat.luister(PROEVEN, (p, spreker, keuze) -> {
            if (keuze < 0) WinterVerhaal.OUDJAAR.verder(p, WinterVerhaal.O_OLIEBOLLEN);
        });
        // Only a negative keuze counts. The step is not advanced here: a "gehoord" flag is set and
        // the writing screen opens, and Voornemens takes over from there.
        Praat.luister(VOORNEMENS, (p, spreker, keuze) -> {
            if (keuze >= 0 || WinterVerhaal.OUDJAAR.stap(p) != WinterVerhaal.O_VOORNEMENS) return;
            WinterVerhaal.OUDJAAR.vlag(p, "gehoord", true);
            Voornemens.openSchrijven(p);
        });
        Praat.luister(PAKJESAVOND_KORT, (p, spreker, keuze) -> {
            if (keuze < 0) WinterVerhaal.SINT.verder(p, WinterVerhaal.S_PAKJESAVOND);
        });
    }

    // -- bouwstenen ----------------------------------------------------------------------------

    /** Een regel van een NPC-sleutel, de speler zelf ({@code "speler"}), of {@code ""} voor de verteller. */
    static Praat.Regel r(ServerPlayer p, String wie, String sleutel, Object... args) {
        // The player speaks as itself with an empty name key, so an NPC key that is literally
        // "speler" cannot be used as a speaker.
        if (wie.equals("speler")) {
            return new Praat.Regel(p, "", P + sleutel, args);
        }
        if (wie.isEmpty()) {
            return new Praat.Regel(null, VERTELLER, P + sleutel, args);
        }
        // Een NPC binnen tien blokken spreekt als zichzelf; anders volstaat het portret.
        Entity e = null;
        if (p.level() instanceof ServerLevel sl) {
            var echt = GuhwinterNpcs.get(sl, wie);
            // The distance check is strict. At 9.5 blocks the NPC entity itself speaks; at 10.0
            // the line keeps only the name and portrait, with a null entity.
            if (echt != null && echt.distanceTo(p) < 10) e = echt;
        }
        return new Praat.Regel(e, NAAM + wie, P + sleutel, args);
    }

    static Praat.Optie optie(int id, String sleutel) {
        return new Praat.Optie(id, P + sleutel);
    }

    private static void toon(ServerPlayer p, String scene, List<Praat.Regel> regels, Praat.Optie... keuzes) {
        Praat.scene(p, scene, regels, keuzes);
    }

    // -- scene: korte pakjesavond ---------------------------------------------------------------

    static void pakjesavondKort(ServerPlayer p) {
        toon(p, PAKJESAVOND_KORT, List.of(
                r(p, "joost", "kort.0"),
                r(p, "suus", "kort.1"),
                r(p, "suus", "kort.2"),
                r(p, "joost", "kort.3"),
                r(p, "suus", "kort.4")));
    }

    // -- scene: de boom kiezen ------------------------------------------------------------------

    static void boomKiezen(ServerPlayer p) {
        toon(p, BOOM, List.of(
                r(p, "", "boom.0"),
                r(p, "joost", "boom.1"),
                r(p, "niels", "boom.2")),
                optie(0, "boom.klein"), optie(1, "boom.groot"));
    }

    /**
     * The first line depends on the choice (0 gives the small-tree line, anything else the big
     * one). The happy-villager particles go only to this player, around them and one block up.
     */
    private static void boomGekozen(ServerPlayer p, int keuze) {
        toon(p, BOOM_GEKOZEN, List.of(
                r(p, "niels", keuze == 0 ? "boom.klein.0" : "boom.groot.0"),
                r(p, "joost", "boom.3"),
                r(p, "", "boom.4")));
        if (p.level() instanceof ServerLevel sl) {
            sl.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, false, false,
                    p.getX(), p.getY() + 1.0, p.getZ(), 12, 1.2, 0.8, 1.2, 0.1);
        }
    }

    // -- scene: versieren -----------------------------------------------------------------------

    static void versieren(ServerPlayer p) {
        toon(p, VERSIEREN, List.of(
                r(p, "corine", "versieren.0"),
                r(p, "suus", "versieren.1"),
                r(p, "joost", "versieren.2"),
                r(p, "suus", "versieren.3"),
                r(p, "evi", "versieren.4")),
                optie(1, "versieren.tekening"), optie(0, "versieren.bal"));
    }

    // -- scene: opa → koekjes -------------------------------------------------------------------

    static void opa(ServerPlayer p) {
        toon(p, OPA, List.of(
                r(p, "corine", "opa.0"),
                r(p, "wijnand", "opa.1"),
                r(p, "corine", "opa.2"),
                r(p, "krijn", "opa.3"),
                r(p, "marrie", "opa.4"),
                r(p, "wijnand", "opa.5")),
                optie(0, "opa.wijnand"), optie(1, "opa.jochum"));
    }

    /**
     * Choice 0 gives the player and wijnand their wijnand lines; any other value gives the jochum
     * lines. The last two lines are the same either way.
     */
    private static void opaAntwoord(ServerPlayer p, int keuze) {
        List<Praat.Regel> regels = new ArrayList<>();
        regels.add(r(p, "speler", keuze == 0 ? "opa.wijnand.0" : "opa.jochum.0"));
        regels.add(r(p, "wijnand", keuze == 0 ? "opa.wijnand.1" : "opa.jochum.1"));
        regels.add(r(p, "corine", "opa.6"));
        regels.add(r(p, "wijnand", "opa.7"));
        toon(p, OPA_ANTWOORD, regels);
    }

    // -- scene: Lin → oliebollen → proeverij ----------------------------------------------------

    static void lin(ServerPlayer p) {
        toon(p, LIN, List.of(
                r(p, "liek", "lin.0"),
                r(p, "lin", "lin.1"),
                r(p, "liek", "lin.2"),
                r(p, "lin", "lin.3"),
                r(p, "lin", "lin.4"),
                r(p, "joost", "lin.5"),
                r(p, "niels", "lin.6")),
                optie(0, "lin.pan"), optie(1, "lin.airfryer"));
    }

    /** Start het bakspel; het resultaat wordt meegenomen in de proeverij. */
    static void bakken(ServerPlayer p, boolean airfryer) {
        // If a minigame other than the oliebollen one is busy for this player, a gray notice is
        // sent and nothing starts. The player stays at O_OLIEBOLLEN.
        if (Minigames.busyElsewhere(p, "guhwinter_oliebollen")) {
            p.sendSystemMessage(Component.translatable("guhwinter.verhaal.bezig").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The callback re-checks the connection and the step itself instead of relying on the
        // checks made before the game started.
        Oliebollen.start(p, airfryer, score -> {
            if (p.hasDisconnected()) return;
            if (WinterVerhaal.OUDJAAR.stap(p) != WinterVerhaal.O_OLIEBOLLEN) return;
            if (score < 0) {
                // negatieve score: het bakken is afgebroken, dus opnieuw kiezen
                toon(p, LIN_NOG_EEN, List.of(r(p, "lin", "lin.nog")),
                        optie(0, "lin.pan"), optie(1, "lin.airfryer"));
                return;
            }
            proeven(p, score, airfryer);
        });
    }

    // -- scene: de proeverij — score kiest de oordelen ------------------------------------------

    static void proeven(ServerPlayer p, int score, boolean airfryer) {
        // The score bands are: 80 and up is top, 50–79 goed, 20–49 raar, and below 20 vulkaan. For
        // example, 64 gives goed, so evi gives the verdict.
        String band = score >= 80 ? "top" : score >= 50 ? "goed" : score >= 20 ? "raar" : "vulkaan";
        String wie = switch (band) {
            case "top" -> "joost";
            case "goed" -> "evi";
            case "raar" -> "niels";
            default -> "liek";
        };
        List<Praat.Regel> regels = new ArrayList<>();
        // The narrator line gets the score as a translation argument. After the band's verdict
        // line, every band gets the same five closing lines.
        regels.add(r(p, "", airfryer ? "proef.airfryer" : "proef.pan", score));
        regels.add(r(p, wie, "proef." + band));
        regels.add(r(p, "joost", "proef.0"));
        regels.add(r(p, "evi", "proef.1"));
        regels.add(r(p, "lin", "proef.2"));
        regels.add(r(p, "liek", "proef.3"));
        regels.add(r(p, "niels", "proef.4"));
        // The scene is shown before the nuts are given. The count is score / 20 rounded down, with
        // a minimum of 1, so 64 gives 3 and 15 gives 1. proeven does not check the story step
        // itself.
        toon(p, PROEVEN, regels);
        // pepernoten naar de score, minstens één
        Guhwinter.geefPepernoten(p, Math.max(1, score / 20));
    }

    // -- scene: voornemens ----------------------------------------------------------------------

    static void voornemens(ServerPlayer p) {
        // A scene without options; its listener reacts only to a negative keuze.
        toon(p, VOORNEMENS, List.of(
                r(p, "evi", "voornemen.0"),
                r(p, "suus", "voornemen.suus"),
                r(p, "joost", "voornemen.joost"),
                r(p, "niels", "voornemen.niels"),
                r(p, "evi", "voornemen.evi"),
                r(p, "niels", "voornemen.niels2"),
                r(p, "evi", "voornemen.evi2"),
                r(p, "lin", "voornemen.lin"),
                r(p, "liek", "voornemen.liek"),
                r(p, "lin", "voornemen.lin2"),
                r(p, "suus", "voornemen.suus2"),
                r(p, "joost", "voornemen.joost2"),
                r(p, "suus", "voornemen.suus3"),
                r(p, "evi", "voornemen.kaartje")));
    }

    // -- ontwikkelaars: elke scene los af te spelen ---------------------------------------------
    static final List<String> DEV = List.of("boom", "versieren", "opa", "lin", "proeven",
            "voornemens", "pakjesavond_kort");

    /**
     * Maps each DEV name to a runnable that plays that scene directly; the listeners still check
     * steps when choices come back. proeven runs with score 64 and the airfryer, which gives band
     * goed and 3 pepernoten. Unknown names return null.
     */
    @Nullable
    static Runnable dev(ServerPlayer p, String naam) {
        return switch (naam) {
            case "boom" -> () -> boomKiezen(p);
            case "versieren" -> () -> versieren(p);
            case "opa" -> () -> opa(p);
            case "lin" -> () -> lin(p);
            case "proeven" -> () -> proeven(p, 64, true);
            case "voornemens" -> () -> voornemens(p);
            case "pakjesavond_kort" -> () -> pakjesavondKort(p);
            default -> null;
        };
    }
}
