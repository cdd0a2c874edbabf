package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;

/**
 * Meesterproeven: per ambacht een bundel eisen die pas open gaat op level 80.
 * Wie alle proeven van een ambacht haalt, krijgt penningen en een titel.
 */
public final class Meesterproeven {

    /** Minimaal plek-level voor de 'glinster'-proef. */
    public static final int GLINSTER_NIVEAU = 74;
    /** Minimaal plek-level voor de 'perfect'-proef bij het oogsten. */
    public static final int PERFECT_NIVEAU = 64;
    /** Minimaal korf-level voor de 'korf'-proef. */
    public static final int KORF_NIVEAU = 48;
    /** Penningen wanneer alle proeven van een ambacht gehaald zijn. */
    public static final int PENNINGEN = 30;

    /**
     * Eén meesterproef. [id] is ambacht-lokaal; de opslag-sleutel is ambacht_id.
     */
    public record Proef(Ambacht ambacht, String id, int doel) {
        /**
         * Proef ids repeat across ambachten ("perfect" appears four times), so the ambacht prefix
         * keeps each count in its own slot; changing this format leaves stored counts under the
         * old keys.
         */
        public String sleutel() { return ambacht.id + "_" + id; }
        public String key() { return "vadsrijk.ambacht.proef." + ambacht.id + "." + id; }
    }

    /** De volgorde is ook de volgorde op het scherm. */
    public static final List<Proef> ALLE = List.of(
            new Proef(Ambacht.VERZAMELEN, "glinster", 1),
            new Proef(Ambacht.VERZAMELEN, "perfect", 25),
            new Proef(Ambacht.VERZAMELEN, "top", 10),
            new Proef(Ambacht.VERZAMELEN, "korf", 3),
            new Proef(Ambacht.VISSEN, "topvis", 3),
            new Proef(Ambacht.VISSEN, "soorten", 3),
            new Proef(Ambacht.VISSEN, "perfect", 20),
            new Proef(Ambacht.SMEDEN, "perfect", 1),
            new Proef(Ambacht.SMEDEN, "sieraden", 4),
            new Proef(Ambacht.SMEDEN, "top", 3),
            new Proef(Ambacht.KOKEN, "feest", 1),
            new Proef(Ambacht.KOKEN, "menu", 8),
            new Proef(Ambacht.KOKEN, "perfect", 15));

    private Meesterproeven() {}

    /** Registreert per ambacht de proef-titel, als die er nog niet is. */
    static void registreer() {
        for (Ambacht a : Ambacht.values()) {
            String id = titelId(a);
            // Skips titles that already exist, so calling registreer again does not register a
            // title twice.
            if (Titels.van(id) == null)
                Titels.registreer(new Titels.Titel(id,
                        "gui.guhs.titels.naam." + id, ChatFormatting.GOLD,
                        a.icoon, p -> klaar(p, a)));
        }
    }

    public static String titelId(Ambacht a) { return "vr_amb_" + a.id + "_proef"; }

    /** De proeven van één ambacht, in vaste volgorde. */
    public static List<Proef> van(Ambacht a) {
        var l = new ArrayList<Proef>();
        // A new list on each call, in the order of ALLE.
        for (var pr : ALLE) if (pr.ambacht() == a) l.add(pr);
        return l;
    }

    @Nullable
    public static Proef van(Ambacht a, String id) {
        for (var pr : ALLE) if (pr.ambacht() == a && pr.id().equals(id)) return pr;
        return null;
    }

    /** Geopend vanaf level 80 in dat ambacht, mits de cap dat toelaat. */
    public static boolean open(ServerPlayer p, Ambacht a) {
        // Both must hold: with CAP below 80 no proef ever opens, whatever the stored level.
        return AmbachtXp.CAP >= 80 && AmbachtData.level(p, a) >= 80;
    }

    public static int stand(ServerPlayer p, Proef pr) {
        // A missing key reads as 0, and a stored value above doel reads as doel.
        return Math.min(pr.doel(),
                AmbachtData.tag(p).getCompoundOrEmpty("proeven").getIntOr(pr.sleutel(), 0));
    }

    /** Alle proeven van het ambacht staan op doel. */
    public static boolean klaar(ServerPlayer p, Ambacht a) {
        // An ambacht with no proeven in ALLE counts as klaar at once.
        for (var pr : van(a)) if (stand(p, pr) < pr.doel()) return false;
        return true;
    }

    public static void zet(ServerPlayer p, Proef pr, int n) {
        var t = AmbachtData.tag(p);
        // The copy is written back with put, so the change also lands when "proeven" did not exist
        // yet.
        var c = t.getCompoundOrEmpty("proeven").copy();
        // Clamped to [0, doel]: with doel 25, n 30 stores 25 and n -3 stores 0.
        c.putInt(pr.sleutel(), Math.max(0, Math.min(pr.doel(), n)));
        t.put("proeven", c);
    }

    /**
     * Telt [n] bij een proef op; meldt het halen ervan en beloont zodra alle
     * proeven van het ambacht klaar zijn.
     */
    static void tel(ServerPlayer p, Ambacht a, String id, int n) {
        var pr = van(a, id);
        if (pr == null || n <= 0 || !open(p, a)) return;
        int was = stand(p, pr);
        // A proef already at doel takes no more counts, so nothing below runs twice for it.
        if (was >= pr.doel()) return;
        zet(p, pr, was + n);
        // Only the step that reaches doel gets past here, so the "gehaald" message goes out once
        // per proef.
        if (stand(p, pr) < pr.doel()) return;
        p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.proef.gehaald",
                Component.translatable(pr.key(), pr.doel()))
                .withStyle(ChatFormatting.GOLD));
        // klaar is checked first, so "proeven_klaar" is only recorded once every proef is done;
        // the reward runs only when voegToe returns true.
        if (klaar(p, a) && AmbachtData.voegToe(p, "proeven_klaar", a.id)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.proef.alles",
                    Component.translatable(a.naamKey()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            EcoUtil.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.8F, 1.2F);
            Knutselwinkel.geef(p, PENNINGEN);
        }
    }

    /** Telt één keer per uniek ding: vis-soort, sieraad, menu-gerecht. */
    private static void telEens(ServerPlayer p, Ambacht a, String id, String wat) {
        // Checked before voegToe, so a unique thing seen before level 80 is not recorded and can
        // still count later.
        if (!open(p, a)) return;
        if (AmbachtData.voegToe(p, "proef_" + a.id + "_" + id, wat)) tel(p, a, id, 1);
    }

    // ---- meldpunten ----

    /** Eén oogst; [q] == 2 is perfect, [m] mag null zijn. */
    static void oogst(ServerPlayer p, AmbachtPlekken.Groep g, int plekLevel, int q, boolean zeldzaam, @Nullable Materialen.Materiaal m) {
        Ambacht a = g.ambacht();
        // Groups without their own level count for no proef.
        if (!g.eigenLevel()) return;
        if (zeldzaam && plekLevel >= GLINSTER_NIVEAU) tel(p, a, "glinster", 1);
        if (q == 2 && plekLevel >= PERFECT_NIVEAU) tel(p, a, "perfect", 1);
        // Each tier 7 fish id counts once towards "soorten".
        if (a == Ambacht.VISSEN && m != null && m.vis() && m.tier() == 7)
            telEens(p, a, "soorten", m.id());
    }

    /** Eén top-tier-stuk. */
    static void top(ServerPlayer p, Ambacht a) {
        tel(p, a, a == Ambacht.VISSEN ? "topvis" : "top", 1);
    }

    /** Een korf op eigen niveau met minstens acht raten. */
    static void korf(ServerPlayer p, AmbachtPlekken.Groep g, int raten) {
        // All three must hold: own level, group level at least 48, and at least 8 raten.
        if (g.eigenLevel() && g.level() >= KORF_NIVEAU && raten >= 8)
            tel(p, Ambacht.VERZAMELEN, "korf", 1);
    }

    /**
     * Een gemaakt recept van tier 7 of hoger; [q] == 2 is perfect.
     */
    static void gemaakt(ServerPlayer p, Recepten.Recept r, int vads, int q) {
        if (r.tier() < 7) return;
        Ambacht a = r.ambacht();
        if (a == Ambacht.SMEDEN) {
            // "meester" recipes only count as perfect with vads at 100 or more.
            if (r.soort().equals("meester") && vads >= 100) tel(p, a, "perfect", 1);
            if (r.kiest()) telEens(p, a, "sieraden", r.doel());
            if (r.in().stream().anyMatch(i -> i.opties().contains("gloeibrons")))
                tel(p, a, "top", 1);
        } else if (a == Ambacht.KOKEN
                && (r.soort().equals("eten") || r.soort().equals("drank"))) {
            // Only "eten" looks up a gerecht; a "drank" never counts for "feest", but still counts
            // for "menu" and "perfect".
            var g = r.soort().equals("eten") ? Eten.GERECHTEN.get(r.doel()) : null;
            if (g != null && g.feest() && vads >= 100) tel(p, a, "feest", 1);
            telEens(p, a, "menu", r.id());
            if (q == 2) tel(p, a, "perfect", 1);
        }
    }

    /** Schermdata: ster, en de stand per proef als ze open zijn. */
    static void scherm(ServerPlayer p, Ambacht a, CompoundTag t) {
        // ster is always written; the proef list only while the ambacht is open.
        t.putBoolean("ster", klaar(p, a));
        if (!open(p, a)) return;
        var l = new ListTag();
        for (var pr : van(a)) {
            var e = new CompoundTag();
            e.putString("key", pr.key());
            e.putInt("doel", pr.doel());
            e.putInt("stand", stand(p, pr));
            l.add(e);
        }
        t.put("proeven", l);
    }
}
