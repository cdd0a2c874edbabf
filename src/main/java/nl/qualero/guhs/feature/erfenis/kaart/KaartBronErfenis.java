package nl.qualero.guhs.feature.erfenis.kaart;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.feature.erfenis.ErfenisData;
import nl.qualero.guhs.feature.erfenis.GebouwType;

/**
 * Kaartbron op basis van de erfenis-bases: de spelersbases zijn de spelersdorpen, en elk NPC-dorp krijgt een
 * eigen base.
 */
public final class KaartBronErfenis implements KaartBron {
    @Override
    public List<KaartDorp> spelerDorpen(MinecraftServer server, long nu) {
        List<KaartDorp> l = new ArrayList<>();
        for (Base b : ErfenisData.get(server).alleBases()) {
            if (!b.npc) {
                l.add(new KaartDorp(b.id, b.naam, b.naam, false, b.cx, b.cz, hoeve(b), b.knusheid(),
                        NpcNamen.spelerKleur(b.id), false));
            }
        }
        return l;
    }

    /** Het hoeve-level van een base. */
    static int hoeve(Base b) {
        return b.hoeveLevel();
    }

    /** Het hoogste marktplein-level van een base. */
    static int marktplein(Base b) {
        return b.besteLevel(GebouwType.MARKTPLEIN);
    }

    @Override
    public int hoeveLevel(MinecraftServer server, UUID speler) {
        Base b = ErfenisData.get(server).van(speler);
        // NPC bases also answer 1, so the result matches the default, which only looks at player
        // villages.
        return b != null && !b.npc ? hoeve(b) : 1;
    }

    @Override
    public int marktpleinLevel(MinecraftServer server, UUID speler) {
        Base b = ErfenisData.get(server).van(speler);
        // Same rule as hoeveLevel: no base or an NPC base gives 0.
        return b != null && !b.npc ? marktplein(b) : 0;
    }

    @Override
    public Set<Long> bezetteCellen(MinecraftServer server) {
        return ErfenisData.get(server).bezetteCellen();
    }

    @Override
    public UUID eigenDorp(ServerPlayer p) {
        return Erfenis.eigenBase(p).id;
    }

    @Override
    public boolean bezoek(ServerPlayer p, UUID dorp, @Nullable NpcDorp npc, boolean bovenaanzicht) {
        MinecraftServer server = p.level().getServer();
        ErfenisData data = ErfenisData.get(server);
        // Een NPC-dorp zonder base krijgt er eerst een.
        Base b = data.van(dorp);
        if (b == null && npc != null) {
            // This can still leave no base when another base holds the cell. The check below then
            // reports the village as gone.
            npcVeranderd(server, npc);
            b = data.van(dorp);
        }
        if (b == null) {
            // Every false return first sends a chat message, as KaartBron.bezoek requires.
            p.sendSystemMessage(Component.translatable("erfenis.kaart.weg"));
            return false;
        }
        if (!Erfenis.gaNaar(p, b)) {
            p.sendSystemMessage(Component.translatable("erfenis.cmd.geen_dim"));
            return false;
        }
        if (bovenaanzicht) {
            Erfenis.openOverzichtStraks(p);
        }
        return true;
    }

    /** Maakt of werkt de base van een NPC-dorp bij; is de cel al bezet, dan komt er alleen een waarschuwing in het log. */
    @Override
    public void npcVeranderd(MinecraftServer server, NpcDorp dorp) {
        ErfenisData data = ErfenisData.get(server);
        Base b = data.npcBase(dorp.id, dorp.naam, dorp.cx, dorp.cz, plan(dorp), System.currentTimeMillis());
        // npcBase gives null when another base holds the cell. Nothing is changed then, and
        // veranderd is not called.
        if (b == null) {
            LogUtils.getLogger().warn("Erfenis kaart: NPC village {} cannot get cell {},{} (taken by another base)",
                    dorp.naam, dorp.cx, dorp.cz);
            return;
        }
        data.veranderd(server, b);
    }

    /** Verwijdert de base van een verdwenen NPC-dorp. */
    @Override
    public void npcWeg(MinecraftServer server, NpcDorp dorp) {
        ErfenisData.get(server).verwijder(dorp.id);
    }

    /** Zorgt dat elk NPC-dorp op de kaart een base heeft. */
    public static void zorgNpcBases(MinecraftServer server) {
        // Only acts when this class is the active source; with any other source, NPC villages get
        // no base here.
        if (!(KaartFeature.BRON instanceof KaartBronErfenis bron)) {
            return;
        }
        ErfenisData data = ErfenisData.get(server);
        // Over een kopie van de NPC-lijst lopen.
        for (NpcDorp d : new ArrayList<>(KaartData.get(server).npcs())) {
            // Villages that already have a base are left alone, so repeated calls create nothing
            // twice.
            if (data.van(d.id) == null) {
                bron.npcVeranderd(server, d);
            }
        }
    }

    static List<Base.Plan> plan(NpcDorp d) {
        List<Base.Plan> l = new ArrayList<>();
        for (KaartGebouw g : d.plan) {
            GebouwType t = GebouwType.van(g.type().id);
            if (t != null) {
                // Unknown building types are dropped. The level is clamped to 1..topLevel: level 0
                // becomes 1, and level 9 with topLevel 5 becomes 5.
                l.add(new Base.Plan(t, Math.max(1, Math.min(g.level(), t.topLevel())), g.x(), g.z(), g.rot()));
            }
        }
        return l;
    }
}
