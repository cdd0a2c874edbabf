package nl.qualero.guhs.feature.vadsrijk.ambacht;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.grotten.GrotData;
import nl.qualero.guhs.feature.vadsrijk.grotten.Grotten;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepGebied;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.world.TikWacht;

/**
 * Houdt bij welke ambachtsplekken een speler bezocht heeft, wat er nog dicht
 * is, en wijst een gekozen plek aan.
 */
public final class PlekGids {

    static final String BEZOCHT = "bezocht";

    static final String STREKEN = "streken";
    /** De streek buiten elke zone op het vasteland. */
    static final String NIEMANDSLAND = "niemandsland";

    static final String WIJS = "wijs";

    /**
     * This is the prefix for the translation keys of place texts.
     */
    public static final String T = "vadsrijk.ambacht.plek.";

    /** Geheime plekken: pas zichtbaar na een bezoek. */
    public static final Set<String> GEHEIM = Set.of("z1_vis_druipmeer", "z2_mijn_ijsgrot");

    /** Het hoogteverschil met het anker waarbinnen een plek als bezocht telt. */
    static final int HOOGTE = 32;
    /** Idem voor geheime plekken. */
    static final int HOOGTE_GEHEIM = 8;
    /** Binnen deze afstand van het anker toont de kaart het anker zelf. */
    static final int ANKER_VER = 24;

    private PlekGids() {
    }

    static void registreer() {
        NpcVolg.EXTRA.add(PlekGids::volgRegel);
        // Only categories whose id starts with "plekken_" are filled, and only rows whose id is a
        // known group.
        Voltooiing.RIJ_HAAK.put(AmbachtBoek.BOEK.id(), (p, c, d, rij) -> {
            AmbachtPlekken.Groep g = c.id().startsWith("plekken_") ? AmbachtPlekken.groep(d.id()) : null;
            if (g != null) {
                boekRij(p, g, rij);
            }
        });
        // The paradise category of the book stays hidden until the player has seen the paradise.
        Voltooiing.CATEGORIE_ZICHTBAAR.put(AmbachtBoek.BOEK.id() + "/plekken_99",
                PiepHaken::kent);
        TikWacht.post("PlekGids", e -> tik(e.getServer()));
    }

    /** Wat in de weg staat ("zone", "grot" of "geheim"), leeg als de plek open is. */
    public static String dicht(ServerPlayer p, AmbachtPlekken.Groep g) {
        // Paradise places depend only on kent, so they are never reported as "grot" or "geheim".
        if (PiepHaken.is(g)) {
            return PiepHaken.kent(p) ? "" : "zone";
        }
        // Once a place is completed or visited, it stays open whatever the zone.
        if (AmbachtData.heeft(p, "plekken", g.id()) || AmbachtData.heeft(p, BEZOCHT, g.id())) {
            return "";
        }
        // Places with an "nl_" poi open at highest zone 7 or after the player has been in
        // niemandsland.
        if (g.poi().startsWith("nl_")) {
            return ZonePoort.hoogste(p) < 7 && !AmbachtData.heeft(p, STREKEN, NIEMANDSLAND) ? "zone" : "";
        }
        // The checks run in order zone, then grot, then geheim, so the first blocker is the one
        // reported.
        if (ZonePoort.hoogste(p) < g.zone()) {
            return "zone";
        }
        GrotData.Grot grot = grot(g);
        if (grot != null && !Grotten.heeft(p, grot, "ontdekt")) {
            return "grot";
        }
        // Secret places report "geheim" until visited; after that the check above opens them.
        return GEHEIM.contains(g.id()) ? "geheim" : "";
    }

    /** De grot waar deze plek in ligt, of {@code null}. */
    @Nullable
    private static GrotData.Grot grot(AmbachtPlekken.Groep g) {
        if (!g.poi().startsWith("grot_")) {
            return null;
        }
        for (GrotData.Grot k : GrotData.ALLE) {
            // The trailing underscore stops a short cave id from matching a longer one. With cave
            // "a", poi "grot_ab_x" does not match "grot_a_". The first match in GrotData.ALLE
            // wins.
            if (g.poi().startsWith("grot_" + k.id() + "_")) {
                return k;
            }
        }
        return null;
    }

    /**
     * KLAAR takes precedence over GEWEEST in staat.
     */
    public static final int NIET = 0, GEWEEST = 1, KLAAR = 2;

    public static int staat(ServerPlayer p, AmbachtPlekken.Groep g) {
        return AmbachtData.heeft(p, "plekken", g.id()) ? KLAAR
                : AmbachtData.heeft(p, BEZOCHT, g.id()) ? GEWEEST : NIET;
    }

    /** Telt bezoeken, eens per 20 ticks. */
    static void tik(MinecraftServer server) {
        // This runs once per second, on ticks 11, 31, 51 and so on.
        if (server.getTickCount() % 20 != 11) {
            return;
        }
        ServerLevel niveau = Vadsrijk.level(server);
        if (niveau == null) {
            return;
        }
        for (ServerPlayer p : niveau.players()) {
            // Spectators never record visits.
            if (p.isSpectator()) {
                continue;
            }
            bezoek(p);
        }
    }

    /** Markeert niemandsland en de plekken waar de speler nu bij staat. */
    static void bezoek(ServerPlayer p) {
        // Niemandsland means on the mainland, in no zone, and outside the paradise.
        if (VastelandVorm.inGebied(p.getX(), p.getZ())
                && VadsrijkZones.zoneVan(p.getX(), p.getY(), p.getZ()) == null
                && !PiepGebied.in(p.getX(), p.getY(), p.getZ())) {
            AmbachtData.voegToe(p, STREKEN, NIEMANDSLAND);
        }
        for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
            // Secret places are recorded even though dicht reports "geheim"; a visit is the only
            // way they open. Other places are recorded only when already open, and only once,
            // while still NIET.
            if (bij(p, g) && staat(p, g) == NIET && (GEHEIM.contains(g.id()) || dicht(p, g).isEmpty())) {
                AmbachtData.voegToe(p, BEZOCHT, g.id());
            }
        }
    }

    /**
     * This is a horizontal circle of radius straal plus a vertical band. With straal 40, a player
     * 30 east and 30 north is outside: 900 + 900 = 1800 > 1600.
     */
    static boolean bij(ServerPlayer p, AmbachtPlekken.Groep g) {
        BlockPos anker = g.anker();
        if (anker == null) {
            return false;
        }
        // Distances are measured from the centre of the anchor block.
        double dx = anker.getX() + 0.5 - p.getX();
        double dz = anker.getZ() + 0.5 - p.getZ();
        return dx * dx + dz * dz <= g.straal() * g.straal()
                && Math.abs(anker.getY() - p.getY()) <= (GEHEIM.contains(g.id()) ? HOOGTE_GEHEIM : HOOGTE);
    }

    /**
     * Het punt voor de kaart: de bekende spot die het dichtst bij het anker ligt,
     * of het anker zelf als die spot binnen {@link #ANKER_VER} ligt of er geen is.
     */
    @Nullable
    public static BlockPos kaartpunt(@Nullable MinecraftServer server, AmbachtPlekken.Groep g) {
        BlockPos anker = g.anker();
        List<PlekWereld.Spot> spots = server != null && anker != null ? PlekWereld.get(server).bekend(g) : null;
        BlockPos beste = null;
        if (spots != null) {
            for (PlekWereld.Spot spot : spots) {
                for (BlockPos positie : spot.posities()) {
                    if (beste == null || positie.distSqr(anker) < beste.distSqr(anker)) {
                        beste = positie;
                    }
                }
            }
        }
        // ANKER_VER 24 gives a limit of 576. A spot 20 blocks away (400) still shows the anchor;
        // one 30 blocks away (900) shows the spot. With no anchor there are no spots, and the
        // result is null.
        return beste != null && beste.distSqr(anker) > ANKER_VER * ANKER_VER ? beste : anker;
    }

    /** Een aan te wijzen punt, en of er nu iets te halen valt. */
    public record Punt(BlockPos pos, boolean vol) {
    }

    /**
     * Het beste punt om de speler naartoe te wijzen: eerst wat nu te halen valt,
     * daarna het dichtstbijzijnde.
     *
     * @return het punt, of het anker als er geen bekende spot is; {@code null} zonder anker
     */
    @Nullable
    public static Punt punt(ServerPlayer p, AmbachtPlekken.Groep g) {
        MinecraftServer server = p.level().getServer();
        List<PlekWereld.Spot> spots = server == null ? null : PlekWereld.get(server).bekend(g);
        BlockPos beste = null;
        // 9 is above every rank, so the first non-empty spot always wins. The distance tie-break
        // runs only once beste is set.
        int besteRang = 9;
        if (spots != null) {
            Grondstoffen grondstoffen = Grondstoffen.get(server);
            long nu = p.level().getGameTime();
            for (PlekWereld.Spot spot : spots) {
                // Empty spots are skipped because the fallback position reads the first entry.
                if (spot.posities().isEmpty()) {
                    continue;
                }
                int rang;
                BlockPos positie;
                if (g.soort() == NodeSoort.KORF) {
                    // Eigen korf met raten eerst, dan eigen korf, dan die van anderen.
                    rang = !Imkeren.eigen(p, spot) ? 2
                            : Imkeren.raten(p, spot) > 0 ? 0 : 1;
                    positie = Verzamelen.positie(p, spot);
                } else {
                    Grondstoffen.Node node = grondstoffen.bekend(spot.id());
                    // A spot with no known node counts as ready.
                    boolean vol = node == null || nu >= node.klaar();
                    // Ranks for nodes: 0 is ready with a known position, 1 is ready otherwise, 3
                    // is not ready.
                    rang = !vol ? 3 : node != null && node.pos() != null ? 0 : 1;
                    positie = node != null && node.pos() != null ? node.pos() : Grondstoffen.blokPos(g.soort(), spot.posities().get(0));
                }
                if (rang < besteRang || rang == besteRang && positie.distToCenterSqr(p.position()) < beste.distToCenterSqr(p.position())) {
                    besteRang = rang;
                    beste = positie;
                }
            }
        }
        if (beste != null) {
            // For hives only rank 1, an own empty hive, counts as not full; for other places only
            // rank 3 does.
            return new Punt(beste, g.soort() == NodeSoort.KORF ? besteRang != 1 : besteRang < 3);
        }
        BlockPos anker = g.anker();
        // Without any usable spot the anchor is pointed at and counted as full.
        return anker == null ? null : new Punt(anker, true);
    }

    /** De gegevens van een plek voor het boek; alleen "dicht" en "soort" als de plek dicht is. */
    public static CompoundTag rij(ServerPlayer p, AmbachtPlekken.Groep g) {
        CompoundTag tag = new CompoundTag();
        String dicht = dicht(p, g);
        tag.putString("dicht", dicht);
        tag.putString("soort", g.soort().naamKey());
        // Closed rows carry only dicht and soort, so no id, name or position is sent.
        if (!dicht.isEmpty()) {
            return tag;
        }
        tag.putString("id", g.id());
        tag.putString("n", naamKey(g));
        tag.putString("amb", g.ambacht().naamKey());
        tag.putInt("lv", Verzamelen.nodig(g));
        tag.putInt("jij", AmbachtData.level(p, g.ambacht()));
        tag.putInt("st", staat(p, g));
        tag.putBoolean("korf", g.soort() == NodeSoort.KORF);
        BlockPos positie = kaartpunt(p.level().getServer(), g);
        if (positie != null) {
            tag.putLong("pos", positie.asLong());
            // The wijs flag is written only when there is a position to point at.
            tag.putBoolean("wijs", g.id().equals(wijst(p)));
        }
        return tag;
    }

    /** Vult een rij van het ambachtsboek aan met de plekgegevens. */
    private static void boekRij(ServerPlayer p, AmbachtPlekken.Groep g, CompoundTag rij) {
        CompoundTag tag = rij(p, g);
        boolean dicht = !tag.getStringOr("dicht", "").isEmpty();
        // The h and ha keys are always removed; the name is removed only for closed rows.
        rij.putBoolean("g", dicht);
        rij.remove("h");
        rij.remove("ha");
        if (dicht) {
            rij.remove("n");
        }
        rij.put("plek", tag);
    }

    public static String naamKey(AmbachtPlekken.Groep g) {
        return "vadsrijk.ambacht.groep." + g.id();
    }

    /** De id van de aangewezen plek, leeg als er geen is. */
    public static String wijst(ServerPlayer p) {
        return AmbachtData.tag(p).getStringOr("wijs", "");
    }

    /** Zet het aanwijzen van een plek aan of uit; {@code false} als de plek niet aanwijsbaar is. */
    public static boolean wijs(ServerPlayer p, String id) {
        AmbachtPlekken.Groep g = AmbachtPlekken.groep(id);
        // Unknown, anchorless or closed places are refused without changing the current pointer.
        if (g == null || g.anker() == null || !dicht(p, g).isEmpty()) {
            return false;
        }
        // Choosing the place that is already pointed at switches pointing off.
        boolean uit = id.equals(wijst(p));
        if (uit) {
            AmbachtData.tag(p).remove("wijs");
        } else {
            AmbachtData.tag(p).putString("wijs", id);
        }
        p.sendOverlayMessage((uit ? Component.translatable(T + "wijs.uit")
                : Component.translatable(T + "wijs.aan", Component.translatable(naamKey(g)))).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Na het oogsten van de aangewezen plek stopt het aanwijzen. */
    static void geoogst(ServerPlayer p, AmbachtPlekken.Groep g) {
        if (g.id().equals(wijst(p))) {
            AmbachtData.tag(p).remove("wijs");
        }
    }

    /** De volgregel voor de aangewezen plek; bij een fout wordt het aanwijzen gewist. */
    @Nullable
    static NpcPayloads.VolgRegel volgRegel(ServerPlayer p) {
        // Clearing the pointer on any runtime error stops the same failing id from being tried
        // again on the next call.
        try {
            return maakRegel(p);
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("ambacht: aanwijzen {}", wijst(p), e);
            AmbachtData.tag(p).remove("wijs");
            return null;
        }
    }

    @Nullable
    private static NpcPayloads.VolgRegel maakRegel(ServerPlayer p) {
        String id = wijst(p);
        AmbachtPlekken.Groep g = id.isEmpty() ? null : AmbachtPlekken.groep(id);
        // A closed place yields no rule but keeps the stored id.
        Punt pp = g == null || !dicht(p, g).isEmpty() ? null : punt(p, g);
        if (pp == null) {
            return null;
        }
        int lv = AmbachtData.level(p, g.ambacht());
        int nodig = Verzamelen.nodig(g);

        // Te laag level gaat voor; anders een melding als er nu niets te halen valt.
        Component ambacht = Component.translatable(g.ambacht().naamKey());
        // A closed hive gives the wait text; other sorts give the empty text.
        Component extra = lv < nodig
                ? Component.translatable(T + "volg.laag", ambacht, nodig, lv).withStyle(ChatFormatting.RED)
                : pp.vol() ? null
                : Component.translatable(T + (g.soort() == NodeSoort.KORF ? "volg.wacht" : "volg.leeg"))
                .withStyle(ChatFormatting.GRAY);
        // Paradise places use their own quest id and name the paradise instead of a zone.
        QuestStap stap = QuestStap.reis(p, new QuestStap(
                PiepHaken.is(g) ? "pp_ambacht_plek" : "ambacht_plek", false, Component.translatable(naamKey(g)),
                Component.translatable(T + (g.soort() == NodeSoort.KORF ? "volg.wat.korf" : "volg.wat"),
                        Component.translatable(g.soort().naamKey())),
                Component.translatable(T + "volg.waar", PiepHaken.is(g)
                                ? Component.translatable("vadsrijk.pp_ambacht.naam")
                                : ZonePoort.zoneNaam(g.zone()),
                        pp.pos().getX(), pp.pos().getZ()),
                pp.pos(), extra));
        return new NpcPayloads.VolgRegel(stap.quest(), false, stap.titel(), stap.wat(), stap.waar(),
                Optional.ofNullable(stap.extra()), Optional.ofNullable(stap.doel()));
    }
}
