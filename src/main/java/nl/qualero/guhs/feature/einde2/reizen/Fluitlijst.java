package nl.qualero.guhs.feature.einde2.reizen;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Ontdekt;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De fluitlijst: de vliegbestemmingen voor Appa die de speler bij het fluiten krijgt, het kiezen
 * van een bestemming en de vertrekvraag (yip-yip) die daarop volgt.
 */
public final class Fluitlijst {

    /** Id van de rij om op Appa te stappen. */
    static final String OPSTAPPEN = "";
    /** Synthetische doel-id: verder naar het huidige verhaaldoel. */
    static final String VERDER = "#verder";
    /** Kop-regel tussen de verhaal-plekken en de overige bestemmingen; geen bestemming. */
    static final String KOP = "#kop";
    /**
     * Maximum distance in blocks between player and loaded Appa for boarding or choosing from the
     * ground.
     */
    static final double BEREIK = 16.0;

    private Fluitlijst() {}

    /**
     * Fluiten met Appa's kop in beeld: in de geestenwereld alleen een melding, anders de lijst
     * openen. Geldt altijd als afgehandeld.
     */
    static boolean opZijnKop(ServerPlayer p) {
        if (AppaReis.inGeestenwereld(p)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.fluit.niet_hier")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        open(p);
        return true;
    }

    /** Klik met de fluit: de lijst openen, behalve in de geestenwereld. */
    static boolean klik(ServerPlayer p) {
        // Returning false reports the click as not handled in the spirit world, unlike opZijnKop.
        if (AppaReis.inGeestenwereld(p)) return false;
        open(p);
        return true;
    }

    static void open(ServerPlayer p) {
        CompoundTag data = new CompoundTag();
        data.put("Haltes", rijen(p));
        ModNetworking.sendTo(p, new E2ReizenPayloads.Bestemmingen(data));
    }

    /**
     * De lijst als payload: eerst de eigen perrons, dan opstappen (als je nog niet op je Appa zit),
     * het verhaaldoel en daarna de overige bestemmingen.
     */
    static ListTag rijen(ServerPlayer p) {
        ServerLevel einde2 = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        // This compares the level reference directly against the Guheinde level.
        boolean hierIsEinde2 = einde2 != null && p.level() == einde2;
        ListTag lijst = new ListTag();
        // Eigen perrons, dat in de huidige dimensie voorop.
        Map<ResourceKey<Level>, BlockPos> platforms = AppaPlatform.alle(p);
        java.util.List<ResourceKey<Level>> dims = new java.util.ArrayList<>(platforms.keySet());
        // List.sort is stable, so the other dimensions keep the map's order behind the current
        // one.
        dims.sort(java.util.Comparator.comparing(d -> d == p.level().dimension() ? 0 : 1));
        for (ResourceKey<Level> dim : dims) lijst.add(platformRij(p, dim, platforms.get(dim)));
        if (!(p.getVehicle() instanceof AppaGuhEntity appa) || !appa.isEigenaar(p)) {
            CompoundTag op = new CompoundTag();
            op.putString("Id", OPSTAPPEN);
            op.putString("Naam", "gui.guhs.einde2_reizen.fluit.opstappen");
            op.putInt("Afstand", -1);
            op.putBoolean("Opstappen", true);
            lijst.add(op);
        }
        String[] wacht = E2Reizen.wachtend(p);
        String verhaal = E2Reizen.verhaalDoel(p);
        if (verhaal != null) {
            // The row is marked Verder only when the destination being waited for is this story
            // goal.
            lijst.add(rij(einde2, hierIsEinde2, p, verhaal, wacht != null && wacht[0].equals(verhaal), true));
        }
        Set<String> ontdekt = Einde2Ontdekt.ontdekt(p);
        boolean guhvatarEr = false;
        boolean kopEr = false;
        for (String s : volgorde(bestemmingen(p), ontdekt)) {
            // The story goal already has its own row above, so it is not listed twice.
            if (s.equals(verhaal)) continue; // al bovenaan
            if (overig(s)) {
                // Eerste overige bestemming na de verhaal-plekken: kop ertussen.
                if (guhvatarEr && !kopEr) {
                    CompoundTag k = new CompoundTag();
                    k.putString("Id", KOP);
                    k.putString("Naam", "gui.guhs.einde2_reizen.fluit.kop_overig");
                    k.putInt("Afstand", -1);
                    k.putBoolean("Kop", true);
                    lijst.add(k);
                    kopEr = true;
                }
            } else {
                guhvatarEr = true;
            }
            CompoundTag t = rij(einde2, hierIsEinde2, p, s, false, false);
            if (nieuw(s, ontdekt)) t.putBoolean("Nieuw", true); // nog niet bezocht
            lijst.add(t);
        }
        return lijst;
    }

    /**
     * De lijst-volgorde: eerst {@link Einde2Ids#VERHAAL_STRUCTUREN}, dan
     * {@link E2Verhaal#GUHVATAR_ZIJ}, dan {@link Einde2Ids#SPONS_STRUCTUREN}, dan de rest.
     */
    static java.util.List<String> volgorde(java.util.List<String> namen, Set<String> ontdekt) {
        java.util.List<String> uit = new java.util.ArrayList<>();
        // This follows the order of the constant lists, not the order of namen, and only takes
        // names that are in namen.
        for (String s : Einde2Ids.VERHAAL_STRUCTUREN) if (namen.contains(s)) uit.add(s);
        // Nog niet bezochte eerst, daarna de bezochte.
        for (boolean ontdekt2 : new boolean[]{false, true}) {
            for (String s : E2Verhaal.GUHVATAR_ZIJ) {
                if (namen.contains(s) && ontdekt.contains(s) == ontdekt2) uit.add(s);
            }
        }
        for (String s : Einde2Ids.SPONS_STRUCTUREN) if (namen.contains(s)) uit.add(s);
        for (String s : namen) if (!uit.contains(s)) uit.add(s); // de rest, altijd achteraan
        return uit;
    }

    /** Hoort niet bij de verhaal-plekken of bij {@link E2Verhaal#GUHVATAR_ZIJ}. */
    static boolean overig(String s) {
        return !Einde2Ids.VERHAAL_STRUCTUREN.contains(s) && !E2Verhaal.GUHVATAR_ZIJ.contains(s);
    }

    /** Een plek uit {@link E2Verhaal#GUHVATAR_ZIJ} die je nog niet ontdekt hebt. */
    static boolean nieuw(String s, Set<String> ontdekt) {
        return E2Verhaal.GUHVATAR_ZIJ.contains(s) && !ontdekt.contains(s);
    }

    /** De bekende plekken in het Guheinde die een aankomstpunt hebben. */
    public static java.util.List<String> bestemmingen(ServerPlayer p) {
        ServerLevel e2 = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        java.util.List<String> namen = new java.util.ArrayList<>(E2Verhaal.bekendeGebouwen(p, false));
        // Na de finale: alle leegte-bouwwerken, spons-bouwwerken alleen als ze al bekend zijn.
        if (E2Verhaal.finaleKlaar(p)) {
            java.util.List<String> alle = new java.util.ArrayList<>(Einde2Ids.LEEGTE_STRUCTUREN);
            java.util.List<String> bekend = namen; // effectively final voor de lambda
            // Sponge structures stay only if already known; known names outside the void list are
            // added after it. For example, void list [x, s] with unknown sponge s and known [y]
            // gives [x, y].
            alle.removeIf(s -> Einde2Ids.SPONS_STRUCTUREN.contains(s) && !bekend.contains(s));
            for (String s : namen) if (!alle.contains(s)) alle.add(s);
            namen = alle;
        }
        // Without the Guheinde level nothing passes, and the list is empty.
        return namen.stream()
                .filter(s -> e2 != null && Plekken.bekend(e2, s) && Plekken.aankomst(e2, s) != null)
                .toList();
    }

    /** Een rij voor een eigen perron in de gegeven dimensie. */
    private static CompoundTag platformRij(ServerPlayer p, ResourceKey<Level> dim, BlockPos pos) {
        CompoundTag t = new CompoundTag();
        boolean hier = dim == p.level().dimension();
        t.putString("Id", AppaPlatform.rijId(dim));
        t.putBoolean("Platform", true);
        t.putString("Speler", p.getGameProfile().name());
        t.putString("Dim", dim.identifier().toString());
        // Rounded to whole blocks: a squared distance of 30.25 gives 5.5, which rounds to 6. The
        // value -1 means the platform is in another dimension.
        t.putInt("Afstand", hier ? (int) Math.round(Math.sqrt(p.distanceToSqr(
                Vec3.atBottomCenterOf(pos)))) : -1);
        t.putBoolean("Leegte", !hier);
        return t;
    }

    /** Mag ik hier heen? Perron-rijen: alleen met een eigen perron in die dimensie; verder
     * het verhaaldoel of een bekende bestemming. */
    static boolean mag(ServerPlayer p, String structuur) {
        ResourceKey<Level> dim = AppaPlatform.dimVan(structuur);
        // Platform rows are recognised by dimVan and only need the player's own platform; the
        // story and destination checks do not apply to them.
        if (dim != null) return AppaPlatform.van(p, dim) != null;
        return structuur.equals(E2Reizen.verhaalDoel(p))
                || bestemmingen(p).contains(structuur);
    }

    private static CompoundTag rij(@Nullable ServerLevel einde2, boolean hier, ServerPlayer p,
                                   String structuur, boolean verder, boolean verhaal) {
        CompoundTag t = new CompoundTag();
        t.putString("Id", structuur);
        t.putString("Naam", "structure.guhs." + structuur);
        // Afstand alleen voor een bekende plek en als de speler zelf in het Guheinde is.
        Vec3 a = einde2 != null && Plekken.bekend(einde2, structuur)
                ? Plekken.aankomst(einde2, structuur) : null;
        // The value -1 is used when the place is unknown or the player is not in the Guheinde.
        t.putInt("Afstand", a != null && hier
                ? (int) Math.round(Math.sqrt(p.distanceToSqr(a))) : -1);
        t.putBoolean("Verder", verder);
        t.putBoolean("Verhaal", verhaal);
        t.putBoolean("Leegte", !hier);
        return t;
    }

    /** Klik op de lijst: opstappen, of op Appa gaan zitten en om bevestiging van het vertrek vragen. */
    static void kies(ServerPlayer p, String structuur) {
        if (structuur.equals(KOP)) return; // scheiding, geen bestemming
        boolean opDeRug = p.getVehicle() instanceof AppaGuhEntity appa && appa.isEigenaar(p);
        AppaGuhEntity appa = Appa.geladen(p);
        // The same-level check comes first, because distance is only meaningful within one level.
        boolean inBereik = appa != null && appa.level() == p.level()
                && appa.distanceTo(p) <= BEREIK;
        // Resolved before the other checks, so the story goal goes through the same range and mag
        // checks as a direct choice.
        if (structuur.equals(VERDER)) {
            String verhaal = E2Reizen.verhaalDoel(p);
            if (verhaal == null) return; // geen verhaaldoel
            structuur = verhaal;
        }
        if (structuur.equals(OPSTAPPEN)) {
            // Boarding needs no mag check. Out of range or already riding, it returns without a
            // message.
            if (!opDeRug && inBereik && p.startRiding(appa)) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.opstappen",
                        appa.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return;
        }
        // Range only matters from the ground; riding one's own Appa skips it.
        if (!opDeRug && !inBereik) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.fluit.ver")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        if (!mag(p, structuur)) return;
        // Vanaf de grond: eerst op Appa zetten.
        if (!opDeRug && (appa == null || !p.startRiding(appa, true, false))) return;
        // Doel onthouden tot de client het vertrek bevestigt.
        VERTREK.put(p.getUUID(), structuur);
        CompoundTag data = new CompoundTag();
        data.put("Doel", doelRij(p, structuur));
        ModNetworking.sendTo(p, new E2ReizenPayloads.Vertrek(data));
    }

    /** Gekozen doel per speler dat op het antwoord van de vertrekvraag wacht; alleen in het geheugen. */
    static final java.util.Map<java.util.UUID, String> VERTREK = new java.util.concurrent.ConcurrentHashMap<>();

    /** De rij van het gekozen doel voor de vertrekvraag. */
    private static CompoundTag doelRij(ServerPlayer p, String structuur) {
        ResourceKey<Level> dim = AppaPlatform.dimVan(structuur);
        if (dim != null) {
            BlockPos pos = AppaPlatform.van(p, dim);
            // Falls back to the player's position so a row can still be built if the platform is
            // gone.
            return platformRij(p, dim, pos == null ? p.blockPosition() : pos);
        }
        ServerLevel einde2 = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        return rij(einde2, einde2 != null && p.level() == einde2, p, structuur, false,
                structuur.equals(E2Reizen.verhaalDoel(p)));
    }

    /** Antwoord op de vertrekvraag: bij ja vliegt Appa naar het doel, als de speler op zijn eigen Appa zit. */
    static void yipYip(ServerPlayer p, boolean gaan) {
        // The pending choice is removed before anything else, so each question is answered at most
        // once; a repeated or late answer finds nothing and does nothing.
        String doel = VERTREK.remove(p.getUUID());
        if (doel == null) return; // verlopen of nooit gevraagd
        if (!gaan) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.yip.blijft")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        if (p.getVehicle() instanceof AppaGuhEntity appa && appa.isEigenaar(p)) {
            // Checked again on answering, because the destination may no longer be allowed by the
            // time the player confirms.
            if (!mag(p, doel)) return;
            ResourceKey<Level> dim = AppaPlatform.dimVan(doel);
            boolean ok = dim != null ? AppaReis.naarPlatform(p, dim) : AppaReis.vliegNaar(p, doel);
            if (ok) GuhAdvancements.grant(p, "einde2_reizen_fluitvlucht");
        } else {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_reizen.yip.niet_op")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Vergeet de vertrekvraag van spelers die weg zijn of niet meer op hun eigen Appa zitten. */
    static void vertrekTick(net.minecraft.server.MinecraftServer server) {
        for (java.util.Map.Entry<java.util.UUID, String> e : VERTREK.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null || !(p.getVehicle() instanceof AppaGuhEntity a) || !a.isEigenaar(p)) {
                // Two-argument remove only drops the entry if it still holds this destination, so
                // a new choice stored by kies in the meantime survives. Removing while iterating a
                // ConcurrentHashMap does not throw.
                VERTREK.remove(e.getKey(), e.getValue());
            }
        }
    }
}
