package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Wat er bij een level-up in een ambacht ontgrendelt.
 */
public final class Ontgrendel {

    /** Maximaal aantal namen in de regel. */
    public static final int MAX = 6;

    private Ontgrendel() {}

    /**
     * De recepten van 'a' met level in ([van], [tot]], zonder verhaal-recepten.
     */
    public static List<Recepten.Recept> recepten(Ambacht a, int van, int tot) {
        var l = new ArrayList<Recepten.Recept>();
        // van is exclusive and tot inclusive: a level-up from 9 to 10 lists level 10 recipes only.
        for (var r : Recepten.ALLE.values())
            if (r.ambacht() == a && r.level() > van && r.level() <= tot
                    && !r.soort().equals("verhaal")) l.add(r);
        return l;
    }

    /**
     * De plek-groepen van 'a' met eigen level in ([van], [tot]].
     */
    public static List<AmbachtPlekken.Groep> plekken(Ambacht a, int van, int tot) {
        var l = new ArrayList<AmbachtPlekken.Groep>();
        for (var g : AmbachtPlekken.GROEPEN)
            if (g.eigenLevel() && g.ambacht() == a && g.level() > van && g.level() <= tot)
                l.add(g);
        return l;
    }

    /**
     * De melding bij een level-up van [voor] naar [na]: wat er nieuw open is.
     * Null als er niets te melden is.
     */
    @Nullable
    static Component regel(ServerPlayer p, Ambacht a, int voor, int na) {
        // Nothing is reported until OPEN_TIER reaches 7.
        if (AmbachtXp.OPEN_TIER < 7) return null;
        int zone = ZonePoort.hoogste(p);
        var namen = new ArrayList<Component>();
        // Recepten boven de bereikte zone en nog onbekende PIEP-recepten blijven verborgen.
        for (var r : recepten(a, voor, na)) {
            // Only tier 6 and up is hidden by zone: at zone 6 tier 6 shows but tier 7 does not;
            // lower tiers always show.
            if (r.tier() >= 6 && r.tier() > zone) continue;
            if (PiepHaken.recept(r) && !PiepHaken.kent(p)) continue;
            namen.add(Component.translatable(r.naamKey()));
        }
        // Plekken: PIEP-plekken alleen als de speler PIEP kent, andere op zone.
        for (var g : plekken(a, voor, na))
            if (PiepHaken.is(g) ? PiepHaken.kent(p) : g.zone() <= zone)
                namen.add(Component.translatable("vadsrijk.ambacht.groep." + g.id()));
        if (namen.isEmpty()) return null;
        // Recipes come before plekken, so with more than six names the plekken are the first to
        // drop off.
        var rij = Component.empty();
        // At most six names, joined by ", ". With 9 names, 6 are shown and 3 is passed to the
        // "meer" key.
        for (int i = 0; i < Math.min(6, namen.size()); i++)
            rij.append(i == 0 ? Component.empty() : Component.literal(", "))
                    .append(namen.get(i));
        if (namen.size() > 6)
            rij.append(Component.translatable("vadsrijk.ambacht.level_nieuw.meer",
                    namen.size() - 6));
        return Component.translatable("vadsrijk.ambacht.level_nieuw", na, rij)
                .withStyle(ChatFormatting.LIGHT_PURPLE);
    }
}
