package nl.qualero.guhs.feature.vadsrijk.klassen.spec;

/**
 * De zes specs: twee per klasse, elk met een eigen knoop in de boom van zijn klasse.
 */
public enum Spec {

    /** Knuffelridder links. */
    SCHILDRIDDER ("schildridder",  "knuffelridder", true,  0xFF7AC8, "minecraft:shield"),
    /** Knuffelridder rechts. */
    REUZENKUSSEN ("reuzenkussen",  "knuffelridder", false, 0xFFB86B, "minecraft:white_bed"),
    /** Pluisjager links. */
    SCHERPSCHUTTER("scherpschutter", "pluisjager", true,  0x6FD8A8, "minecraft:bow"),
    /** Pluisjager rechts. */
    STRIKKENZETTER("strikkenzetter", "pluisjager", false, 0xC8E66F, "minecraft:tripwire_hook"),
    /** Vadsmagier links. */
    STERRENWEVER ("sterrenwever",  "vadsmagier",  true,   0xB58CFF, "minecraft:nether_star"),
    /** Vadsmagier rechts. */
    ZEGENZANGER  ("zegenzanger",   "vadsmagier",  false,  0xFFD24A, "minecraft:note_block");

    public final String id;
    /** De klasse waar hij bij hoort. */
    public final String klasse;
    /** Of dit de linker spec van zijn klasse is. */
    public final boolean links;
    public final int kleur;
    public final String icoon;

    Spec(String id, String klasse, boolean links, int kleur, String icoon) {
        this.id = id; this.klasse = klasse; this.links = links; this.kleur = kleur; this.icoon = icoon;
    }

    /** De letter van een klasse voor knoop-namen. */
    public static String prefix(String klasse) {
        return switch (klasse) {
            case "pluisjager" -> "j";
            case "vadsmagier" -> "m";
            // Every other name, including unknown ones, falls back to "r".
            default -> "r";
        };
    }

    /** De knoop-id, volgens de {@code r_/j_/m_}-afspraak. */
    public String knoop() {
        // For example, SCHERPSCHUTTER gives "j_spec_scherpschutter". uit() finds a chosen spec by
        // exactly this string.
        return prefix(klasse) + "_spec_" + id;
    }

    /** De naam-vertaalsleutel. */
    public String naamKey() { return "vadsrijk.klassen.spec." + id; }

    /** De titelsleutel voor tier {@code stap}, begrensd op 1–3. */
    public String titelKey(int stap) {
        // The tier is clamped, so 0 reads as tier 1 and 7 reads as tier 3.
        return "vadsrijk.klassen.titel." + id + "." + Math.max(1, Math.min(3, stap));
    }

    /** De andere spec van dezelfde klasse. */
    public Spec ander() {
        for (Spec s : values()) if (s.klasse.equals(klasse) && s != this) return s;
        // Every listed class has two specs, so this fallback is not reached for the constants
        // above.
        return this;
    }

    @javax.annotation.Nullable
    public static Spec van(@javax.annotation.Nullable String id) {
        if (id == null) return null;
        for (Spec s : values()) if (s.id.equals(id)) return s;
        return null;
    }

    /** De specs van een klasse: links, dan rechts. */
    public static java.util.List<Spec> vanKlasse(String klasse) {
        java.util.List<Spec> l = new java.util.ArrayList<>();
        // Two passes keep the left spec first, whatever the declaration order.
        for (Spec s : values()) if (s.klasse.equals(klasse) && s.links) l.add(s);
        for (Spec s : values()) if (s.klasse.equals(klasse) && !s.links) l.add(s);
        return l;
    }

    /** De spec die een speler in deze klasse gekozen heeft ({@code null} als hij nog geen spec koos). */
    @javax.annotation.Nullable
    public static Spec uit(String klasse, java.util.Collection<String> knopen) {
        for (Spec s : values()) {
            // If both specs' knopen are present, the one declared first wins.
            if (s.klasse.equals(klasse) && knopen.contains(s.knoop())) return s;
        }
        return null;
    }
}
