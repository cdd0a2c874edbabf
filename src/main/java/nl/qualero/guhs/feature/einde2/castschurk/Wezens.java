package nl.qualero.guhs.feature.einde2.castschurk;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

/**
 * De wezens van de cast-schurk: afmetingen, aantal soorten en animaties.
 *
 * De animaties hebben elk een duur in ticks: 0 = loopt onbepaald door, >0 = eenmalig.
 */
public enum Wezens {
    DRAAKGUH(2.4f, 2.4f, 2,
            "praat:24", "vlieg_rond:0", "vuur:40", "buig:40", "slaap:0"),
    BOSCO(1.3f, 1.4f, 0,
            "praat:24", "loop:0", "zit:0", "eet:60", "brom:30"),
    WAN_SHI_GUH(2.2f, 3.6f, 0,
            "praat:24", "draai_kop:40", "spreid:0", "buig:40"),
    VOSGUH(0.6f, 0.7f, 0,
            "praat:24", "loop:0", "snuffel:40", "breng:30"),
    LEEUWSCHILDPAD_GUH(1.0f, 1.0f, 2,
            "praat:0", "ontwaak:60", "zegen:50"),
    FLOPSIE(1.6f, 2.4f, 0,
            "praat:24", "loop:0", "knuffel:40", "spring:30", "lik:30"),
    LUCHTBIZON_GUH(2.9f, 2.5f, 5,
            "praat:24", "walk:0", "vlieg:0", "brul:40"),
    MAANVIS(0.5f, 0.3f, 0,
            "praat:24", "zwem:0", "gloei:40", "gevangen:0"),
    OCEAANVIS(0.5f, 0.3f, 0,
            "praat:24", "zwem:0", "gloei:40");

    /** Breedte en hoogte van het wezen. */
    public final float breed, hoog;
    /** Aantal kleur-soorten (0 = geen). */
    public final int soorten;
    private final List<String> animaties;
    /** Per animatie de duur in ticks (zelfde volgorde als [animaties]). */
    private final int[] duren;

    Wezens(float breed, float hoog, int soorten, String... spec) {
        this.breed = breed;
        this.hoog = hoog;
        this.soorten = soorten;
        // Each spec is "name:ticks", split at the first colon: "vuur:40" gives the name "vuur". A
        // spec without a colon stops the enum from loading.
        this.animaties = Arrays.stream(spec).map(a -> a.substring(0, a.indexOf(':'))).toList();
        // Same split, so "vuur:40" gives 40. A duration that is not a number stops the enum from
        // loading.
        this.duren = Arrays.stream(spec).mapToInt(a -> Integer.parseInt(a.substring(a.indexOf(':') + 1))).toArray();
    }

    /** 't registry-/animatie-/resource-id ("draakguh"). */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public List<String> animaties() {
        return animaties;
    }

    /** Kent het wezen deze animatie? idle altijd. */
    public boolean heeft(String animatie) {
        // "idle" counts as known even though no entry lists it.
        return animatie.equals("idle") || animaties.contains(animatie);
    }

    /** De duur in ticks (0 = loopt onbepaald, ook voor onbekende animaties). */
    public int duur(String animatie) {
        int i = animaties.indexOf(animatie);
        // Unknown names also give 0, so blijft checks heeft first to keep them from counting as
        // looping.
        return i < 0 ? 0 : duren[i];
    }

    /** Blijft de animatie doorlopen (idle of een bekende animatie met duur 0)? */
    public boolean blijft(String animatie) {
        return animatie.equals("idle") || (heeft(animatie) && duur(animatie) == 0);
    }

    /** Welke animatie bij bewegen speelt, of null als het wezen er geen heeft. */
    public @Nullable String beweegLoop() {
        // "loop" wins over "walk", and "walk" over "zwem"; no current entry lists more than one of
        // them.
        if (animaties.contains("loop")) return "loop";
        if (animaties.contains("walk")) return "walk";
        return animaties.contains("zwem") ? "zwem" : null;
    }

    /** Heeft elke soort een eigen textuur? De leeuwschildpadguh niet. */
    public boolean textuurPerSoort() {
        return soorten > 0 && this != LEEUWSCHILDPAD_GUH;
    }

    /** De textuurnaam voor een soort. */
    public String textuur(int soort) {
        // Soort 0, and any creature without a texture per soort, uses the bare id; LUCHTBIZON_GUH
        // with soort 3 gives "luchtbizon_guh_3".
        return textuurPerSoort() && soort > 0 ? id() + "_" + soort : id();
    }

    /** Het wezen bij een entity-type, of null. */
    public static @Nullable Wezens van(EntityType<?> type) {
        String id = EntityType.getKey(type).getPath();
        // Only the path of the registry key is compared, so the namespace plays no part.
        for (Wezens w : values()) if (w.id().equals(id)) return w;
        return null;
    }
}
