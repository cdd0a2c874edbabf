package nl.qualero.guhs.feature.einde2.spcast;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;

/** 
 * De looks die de Sponsguh-cast kan dragen.

 */
public final class SpCast {
    public static final String SNOR = "snor";
    public static final String EMMER = "emmer";
    public static final String DROOG = "droog";
    public static final String IJSJE = "ijsje";
    public static final String NETJE = "netje";
    public static final String PETJE = "petje";
    public static final String MANAGER = "manager";
    public static final String KROON_VAST = "kroon_vast";

    /** In dezelfde volgorde als Cast.LOOKS (de bits).*/
    public static final List<String> LOOKS = List.of(SNOR, EMMER, DROOG, IJSJE, NETJE, PETJE, MANAGER, KROON_VAST);

    private SpCast() {
    }

    /** Zet de look aan of uit; niets bij andere wezens of onbekende namen.*/
    public static void zetLook(Entity e, String look, boolean aan) {
        // Only names in LOOKS are passed on, so unknown names change nothing.
        if (e instanceof SponsguhWezen w && LOOKS.contains(look)) {
            w.zetLook(look, aan);
        }
    }

    public static boolean heeftLook(Entity e, String look) {
        return e instanceof SponsguhWezen w && w.heeftLook(look);
    }

    /** Of dit wezen de look kan dragen.*/
    public static boolean kan(Entity e, String look) {
        return e instanceof SponsguhWezen w && w.cast().kanLook(look);
    }

    /** Hetzelfde, per cast.*/
    public static boolean kan(Cast cast, String look) {
        return cast.kanLook(look);
    }

    /** Voegt de bekende looks toe aan de Looks-lijst in de tag.*/
    public static CompoundTag nbt(CompoundTag leek, String... looks) {
        // Appends to any existing Looks value, comma-separated. For example, an empty tag with
        // (SNOR, "x", EMMER) gives "snor,emmer".
        StringBuilder s = new StringBuilder(leek.getStringOr("Looks", ""));
        for (String look : looks) {
            if (LOOKS.contains(look)) {
                s.append(s.isEmpty() ? "" : ",").append(look);
            }
        }
        leek.putString("Looks", s.toString());
        return leek;
    }

    /** Hetzelfde, als consumer voor een acteur-NBT.*/
    public static Consumer<CompoundTag> nbt(String... looks) {
        // The tag is read only when the consumer runs, so it appends to whatever Looks holds at
        // that moment.
        return leek -> nbt(leek, looks);
    }
}
