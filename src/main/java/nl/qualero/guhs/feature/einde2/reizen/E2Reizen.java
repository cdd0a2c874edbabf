package nl.qualero.guhs.feature.einde2.reizen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Einde 2 Reizen. Vluchten op Appa naar structuren in Guheinde, en gasten die
 * met een gastheer meereizen.
 *
 * <p><b>Gasten</b> zijn spelers die met een gastheer meereizen. Ze blijven gast
 * zolang ze dichtbij genoeg zijn en de gastheer in de structuur blijft waar ze
 * samen aankwamen.
 */
public final class E2Reizen {

    /** Afstand waarbinnen gasten bij vertrek mee op Appa stappen. */
    public static final int MEE_AFSTAND = 24;
    /** Afstand waarbinnen een gast bij zijn gastheer blijft. */
    public static final int GAST_AFSTAND = 64;

    public static final String REIS_KEY = "guhs_einde2_reizen_reis";

    /** Soort vlucht. Alleen vluchten die niet VRIJ zijn worden bewaard om te hervatten. */
    public enum Vlucht {
        START, H1_H2, H2_H3, H3_H4, VRIJ
    }

    /** Wie bij wie reist, in welke structuur, en of de gast op Appa rijdt. */
    record Gast(UUID host, @Nullable String structuur, boolean rijdt) {}

    /** Wie er met wie meereizen. */
    private static final Map<UUID, Gast> GASTEN = new ConcurrentHashMap<>();

    /** Lopende reizen per speler. */
    static final Map<UUID, Reis> REIZEN = new ConcurrentHashMap<>();

    private E2Reizen() {}

    static void register() {
        Appa.AANGEKOMEN.add(E2Reizen::geland);
        Appa.OP_ZIJN_KOP = Fluitlijst::opZijnKop;
        Appa.KLIK = Fluitlijst::klik;
        Appa.FLUIT = AppaPlatform::fluit;
    }

    /**
     * Zet de rit in. Gasten in de buurt stappen mee op Appa.
     */
    public static boolean vlieg(ServerPlayer p, String structuur, Vlucht soort, @Nullable Consumer<ServerPlayer> daarna) {
        ServerLevel guheinde = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        // Flights start only inside Guheinde and only to a known structure.
        if (guheinde == null || p.level() != guheinde || !Plekken.bekend(guheinde, structuur)) {
            return false;
        }
        Appa.Landing landing = Landingen.van(guheinde, structuur, soort != Vlucht.VRIJ);
        if (landing == null || !Appa.heeft(p) || Appa.isWeg(p)) {
            return false;
        }
        // Any running trip is removed and cleaned up before the new flight, so a player holds at
        // most one entry in REIZEN.
        Reis oud = REIZEN.remove(p.getUUID());
        if (oud != null) {
            oud.ruimOp(p.level().getServer());
        }
        if (!Appa.vlieg(p, landing, true)) {
            return false;
        }
        AppaGuhEntity appa = Appa.geladen(p);
        if (appa == null) {
            return false;
        }
        E2Team.weg(p, null);
        for (ServerPlayer g : gasten(p)) {
            // Guests board only if they are not already on this Appa, are in the same level and
            // are at most MEE_AFSTAND (24) blocks away. The count is rechecked on each pass, so at
            // most three guests ride along.
            if (g.getVehicle() != appa && g.level() == p.level()
                    && g.distanceTo(p) <= MEE_AFSTAND
                    && appa.gasten().size() < 3) {
                // The guest first leaves any other vehicle, then is forced onto Appa.
                g.stopRiding();
                g.startRiding(appa, true, false);
            }
        }
        Reis r = new Reis(p, structuur, soort, landing, daarna);
        REIZEN.put(p.getUUID(), r);
        // Only non-VRIJ flights are written under REIS_KEY. wachtend and hervat read them back to
        // resume the flight.
        if (soort != Vlucht.VRIJ) {
            CompoundTag t = new CompoundTag();
            t.putString("Structuur", structuur);
            t.putString("Soort", soort.name());
            GuhQuests.saved(p).put(REIS_KEY, t);
        }
        r.begin(appa);
        return true;
    }

    /** Welke reis gaande is. */
    @Nullable
    public static Vlucht reis(ServerPlayer p) {
        Reis r = REIZEN.get(p.getUUID());
        return r == null ? null : r.soort;
    }

    /** Of de speler nog een reis heeft en op Appa zit. */
    public static boolean landtNog(ServerPlayer p) {
        return REIZEN.containsKey(p.getUUID()) && p.getVehicle() instanceof AppaGuhEntity;
    }

    /** Structuur en soort van de wachtende vlucht, uit de lopende reis of uit de bewaarde gegevens. */
    @Nullable
    static String[] wachtend(ServerPlayer p) {
        Reis r = REIZEN.get(p.getUUID());
        if (r != null && r.soort != Vlucht.VRIJ) {
            return new String[]{r.structuur, r.soort.name()};
        }
        // With no stored structure there is no waiting flight. A missing Soort falls back to VRIJ.
        CompoundTag t = GuhQuests.saved(p).getCompoundOrEmpty(REIS_KEY);
        String s = t.getStringOr("Structuur", "");
        return s.isEmpty() ? null : new String[]{s, t.getStringOr("Soort", Vlucht.VRIJ.name())};
    }

    /**
     * Zet een onderbroken vlucht opnieuw in. Een onbekende soort wordt VRIJ.
     */
    static boolean hervat(ServerPlayer p) {
        String[] w = wachtend(p);
        if (w == null) {
            return false;
        }
        // Only a live trip carries a callback. A flight resumed from stored data gets none.
        Reis r = REIZEN.get(p.getUUID());
        Vlucht soort;
        try {
            // valueOf throws on a name that is not in Vlucht, and that case becomes VRIJ.
            soort = Vlucht.valueOf(w[1]);
        } catch (IllegalArgumentException ex) {
            soort = Vlucht.VRIJ;
        }
        return vlieg(p, w[0], soort, r == null ? null : r.daarna);
    }

    private static void geland(ServerPlayer p) {
        Reis r = REIZEN.get(p.getUUID());
        AppaGuhEntity appa = Appa.geladen(p);
        // Because && binds tighter than ||, the landing counts when the player is within 16
        // blocks, or when the loaded Appa is within 16 blocks horizontally of the target.
        if (r != null && (r.dichtbij(p, 16) || appa != null && Reis.horizontaal(appa.position(), r.doel) <= 16)) {
            r.geland = true;
        }
    }

    /**
     * Aangekomen zonder vlucht: rondt een reis naar deze structuur af, of wist
     * de bewaarde vlucht erheen.
     */
    static void aangekomenZonderVlucht(ServerPlayer p, String structuur) {
        Reis r = REIZEN.get(p.getUUID());
        if (r != null && r.structuur.equals(structuur)) {
            klaar(p, r);
            return;
        }
        CompoundTag t = GuhQuests.saved(p).getCompoundOrEmpty(REIS_KEY);
        if (structuur.equals(t.getStringOr("Structuur", ""))) {
            GuhQuests.saved(p).remove(REIS_KEY);
        }
    }

    /** Het volgende reisdoel in het verhaal. */
    @Nullable
    public static String verhaalDoel(ServerPlayer p) {
        String[] wachtend = wachtend(p);
        if (wachtend != null) {
            return wachtend[0];
        }
        // The first unfinished chapter decides. If its structure is still locked, the result is
        // null and later chapters are not checked.
        for (String lijn : E2Verhaal.HOOFDSTUKKEN) {
            if (E2Verhaal.klaar(p, lijn)) {
                continue;
            }
            String structuur = E2Verhaal.structuurVan(lijn);
            return E2Verhaal.ontgrendeld(p, structuur) ? structuur : null;
        }
        // Reached only when every chapter is finished.
        return SpVerhaal.reisDoel(p);
    }

    /** De reis is klaar. Kijkers worden gasten, dan komt het daarna. */
    static void klaar(ServerPlayer p, Reis r) {
        // Removes only if the entry still maps to this trip, so a newer trip started in the
        // meantime stays.
        REIZEN.remove(p.getUUID(), r);
        r.ruimOp(p.level().getServer());
        if (r.soort != Vlucht.VRIJ) {
            GuhQuests.saved(p).remove(REIS_KEY);
        }
        // Looked up once, before the loop, so every viewer records the same structure.
        String in = structuurBij(p);
        for (ServerPlayer g : r.kijkers(p)) {
            E2Audio.stopMoment(g, 40);
            if (g != p) {
                GASTEN.put(g.getUUID(), new Gast(p.getUUID(), in, g.getVehicle() instanceof AppaGuhEntity));
                GuhAdvancements.grant(g, "einde2_reizen_gast");
            }
        }
        // The callback is cleared before it runs, so a second klaar for the same trip cannot run
        // it again.
        if (r.daarna != null) {
            Consumer<ServerPlayer> d = r.daarna;
            r.daarna = null;
            d.accept(p);
        }
    }

    static void tick(MinecraftServer server) {
        AppaReis.tick(server);
        // ConcurrentHashMap iteration tolerates the removals in this loop. Players who are offline
        // lose their trip.
        for (Map.Entry<UUID, Reis> e : REIZEN.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Reis r = e.getValue();
            if (p == null) {
                REIZEN.remove(e.getKey(), r);
                r.ruimOp(server);
                continue;
            }
            r.tick(p);
        }
        // Runs on ticks 3, 13, 23 and so on. The 40-tick step runs at 17, 57 and so on, which ends
        // in 7, so the two never share a tick.
        if (server.getTickCount() % 10 == 3) {
            gastenTick(server);
            Fluitlijst.vertrekTick(server);
        }
        // Geschenk, elke 40 ticks.
        if (server.getTickCount() % 40 == 17) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                AppaPlatform.geschenkTick(p);
            }
        }
    }

    /** Iemand is weg. Ruimt zijn reis en gastschappen op. */
    static void weg(ServerPlayer p) {
        AppaReis.vergeet(p.getUUID());
        Fluitlijst.VERTREK.remove(p.getUUID());
        Reis r = REIZEN.remove(p.getUUID());
        if (r != null) {
            r.ruimOp(p.level().getServer());
        }
        GASTEN.remove(p.getUUID());
        // Gasten van deze speler raken hun gastheer kwijt.
        GASTEN.values().removeIf(g -> g.host().equals(p.getUUID()));
    }

    static void leeg() {
        REIZEN.clear();
        GASTEN.clear();
        Fluitlijst.VERTREK.clear();
        AppaReis.leeg();
    }

    /**
     * Is deze speler een meereizende gast? Dan de gastheer, anders null.
     */
    @Nullable
    public static ServerPlayer gastheer(ServerPlayer p) {
        // Riding another player's Appa makes someone a guest, whatever GASTEN holds and whatever
        // the distance.
        if (p.getVehicle() instanceof AppaGuhEntity appa && !appa.isEigenaar(p)
                && appa.baas() instanceof ServerPlayer host && host != p) {
            return host;
        }
        Gast g = GASTEN.get(p.getUUID());
        if (g == null || p.level().getServer() == null) {
            return null;
        }
        ServerPlayer host = p.level().getServer().getPlayerList().getPlayer(g.host());
        // A stored guest counts only while the host is online, is another player, is in the same
        // level and is within GAST_AFSTAND (64) blocks.
        if (host == null || host == p || host.level() != p.level() || host.distanceTo(p) > GAST_AFSTAND) {
            return null;
        }
        return host;
    }

    /** Wie er bij deze speler meereizen. */
    public static List<ServerPlayer> gasten(ServerPlayer host) {
        List<ServerPlayer> uit = new ArrayList<>();
        if (host.level().getServer() == null) {
            return uit;
        }
        for (ServerPlayer p : host.level().getServer().getPlayerList().getPlayers()) {
            if (p != host && gastheer(p) == host) {
                uit.add(p);
            }
        }
        return uit;
    }

    /**
     * Bijhouden wie er meereizen. Wie op Appa van een ander rijdt wordt gast; wie
     * te ver weg is, of wiens gastheer de structuur verlaat, is geen gast meer.
     */
    static void gastenTick(MinecraftServer server) {
        // This overwrites any existing entry with no structure and rijdt set to true.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getVehicle() instanceof AppaGuhEntity appa && !appa.isEigenaar(p)
                    && appa.baas() instanceof ServerPlayer host && host != p) {
                GASTEN.put(p.getUUID(), new Gast(host.getUUID(), null, true));
            }
        }
        for (Map.Entry<UUID, Gast> e : GASTEN.entrySet()) {
            ServerPlayer g = server.getPlayerList().getPlayer(e.getKey());
            Gast gast = e.getValue();
            ServerPlayer host = server.getPlayerList().getPlayer(gast.host());
            // The entry is dropped when the guest or host is offline or they are in different
            // levels.
            if (g == null || host == null || host.level() != g.level()) {
                GASTEN.remove(e.getKey(), gast);
                continue;
            }
            // Wie op Appa van de gastheer rijdt, blijft gast.
            boolean rijdt = g.getVehicle() instanceof AppaGuhEntity appa && appa.isEigenaar(host);
            if (rijdt) {
                continue;
            }
            // On dismount, the host's current structure is fixed. If the host is in none, only the
            // distance rule applies from then on.
            if (gast.rijdt()) {
                // Van Appa af: de structuur waar de gastheer nu is wordt onthouden.
                Gast nu = new Gast(gast.host(), structuurBij(host), false);
                // Replaces only if the entry is unchanged, so an update made elsewhere is kept.
                GASTEN.replace(e.getKey(), gast, nu);
                gast = nu;
            }
            if (g.distanceTo(host) > GAST_AFSTAND) {
                GASTEN.remove(e.getKey(), gast);
                continue;
            }
            // De gast blijft zolang de gastheer in die structuur is.
            if (gast.structuur() != null) {
                var doos = doos(host.level(), gast.structuur());
                // An unknown structure also ends the guest status.
                if (doos == null || !doos.isInside(host.blockPosition())) {
                    GASTEN.remove(e.getKey(), gast);
                }
            }
        }
    }

    /** Laat iemand bij een gastheer meereizen. */
    static void maakGast(ServerPlayer p, ServerPlayer host, @Nullable String structuur) {
        GASTEN.put(p.getUUID(), new Gast(host.getUUID(), structuur, false));
    }

    /** De sluierdoos van een bekende structuur in Guheinde, of null. */
    @Nullable
    static BoundingBox doos(ServerLevel level, String structuur) {
        // Only in Guheinde and only for a known structure. Otherwise null.
        if (GuheindeFeature.isGuheinde(level) && Plekken.bekend(level, structuur)) {
            return E2Verhaal.sluierDoos(level, structuur);
        }
        return null;
    }

    /** De verhaalstructuur waar de speler nu in staat, of null. */
    @Nullable
    static String structuurBij(ServerPlayer p) {
        if (p.level() instanceof ServerLevel level && GuheindeFeature.isGuheinde(level)) {
            // If boxes overlap, the first structure in VERHAAL_STRUCTUREN wins.
            for (String s : Einde2Ids.VERHAAL_STRUCTUREN) {
                BoundingBox d = doos(level, s);
                if (d != null && d.isInside(p.blockPosition())) {
                    return s;
                }
            }
            return null;
        }
        return null;
    }

    /** Stuurt een chatregel; zonder spreker als grijze vertelling. */
    static void zeg(ServerPlayer p, String spreker, String key) {
        // An empty speaker gives gray italic narration with a leading "* ".
        if (spreker.isEmpty()) {
            p.sendSystemMessage(Component.literal("* ").append(Component.translatable(key))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        p.sendSystemMessage(Component.literal("<").append(naam(spreker)).append("> ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.translatable(key).withStyle(ChatFormatting.WHITE)));
    }

    static Component naam(String spreker) {
        // Team members use the key of their basis. Other speakers are appended to the key as
        // given.
        E2Team.Lid lid = E2Team.Lid.van(spreker);
        if (lid != null) {
            return Component.translatable("entity.guhs.guh_npc." + lid.basis().id());
        }
        return Component.translatable("entity.guhs.guh_npc." + spreker);
    }

    /** Toont tekst boven de hotbar. */
    static void boven(ServerPlayer p, Component tekst) {
        p.sendOverlayMessage(tekst);
    }

    /** Rondt de reis meteen af. */
    static boolean landNu(ServerPlayer p) {
        Reis r = REIZEN.get(p.getUUID());
        if (r == null) {
            return false;
        }
        // Goes through klaar, so guests are recorded and the callback still runs.
        klaar(p, r);
        return true;
    }

    static boolean isTijdelijk(Entity e) {
        return e.entityTags().contains("guhs_einde2_reizen_tijdelijk");
    }

}
