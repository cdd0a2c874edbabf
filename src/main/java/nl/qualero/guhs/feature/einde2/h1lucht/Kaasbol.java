package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;

import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.einde2.verhaal.E2Hervat;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * De kaasbol. Per speler een eigen {@link KaasbolEntity} die alleen voor die speler zichtbaar is,
 * op een vaste plek in de Guheinde. Klikken start de opening of hervat het verhaal.
 */
public final class Kaasbol {

    static final int ZOEK = 64;
    /** Binnen deze afstand tot de plek wordt de bol getoond. */
    static final int BEREIK = 96;

    /** De bol per speler. */
    private static final Map<UUID, KaasbolEntity> BOLLEN = new ConcurrentHashMap<>();
    /** De plek van de bol per wereld, eenmaal bepaald en daarna onthouden. */
    private static final Map<ServerLevel, BlockPos> PLEK = Collections.synchronizedMap(new WeakHashMap<>());

    private Kaasbol() {}

    /** Of de speler het verhaal mag beginnen en de lijn nog op stap 0 staat. */
    public static boolean mag(ServerPlayer p) {
        return E2Verhaal.magBeginnen(p) && E2H1Lucht.LIJN.stap(p) == 0;
    }

    /**
     * Of de bol getoond wordt: wanneer de speler mag beginnen, of wanneer hij nergens in zit en
     * het verhaal kan hervatten.
     */
    public static boolean zichtbaar(ServerPlayer p) {
        return mag(p) || (p.getVehicle() == null && E2Hervat.kanVerder(p));
    }

    /**
     * Zoekt langs z = 6 de laatste kolom met grond en zet de bol drie blokken daarvoor (niet voor
     * x = 78). Geeft null zolang een kolom onderweg nog niet geladen is.
     */
    @Nullable
    public static BlockPos plek(ServerLevel guheinde) {
        // The spot is cached per world only once it has been found, so a null result is not stored
        // and the scan runs again on a later tick.
        BlockPos al = Kaasbol.PLEK.get(guheinde);
        if (al != null) {
            return al;
        }
        BlockPos bol;
        int z = 6;
        int laatsteX = 82;
        int laatsteY = Integer.MIN_VALUE;
        // Walks east along z = 6 and stops at the first column whose height is at or below minY +
        // 1, which counts as having no ground.
        for (int x = 76; x <= 136; x++) {
            BlockPos kolom = new BlockPos(x, guheinde.getMinY() + 1, z);
            // Any unloaded column aborts the whole search, so a partly loaded row never fixes the
            // spot.
            if (!guheinde.isLoaded(kolom)) {
                return null;
            }
            int y = guheinde.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y <= guheinde.getMinY() + 1) {
                break;
            }
            laatsteX = x;
            laatsteY = y;
        }
        // Only true when column 76 already had no ground; column 82 is then used as the end of the
        // ground.
        if (laatsteY == Integer.MIN_VALUE) {
            int x = 82;
            laatsteX = x;
            laatsteY = guheinde.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        }
        // Three blocks before the last ground column, never west of 78. Ground up to x = 120 gives
        // x = 117, and ground ending at x = 79 gives x = 78.
        int x = Math.max(78, laatsteX - 3);
        bol = new BlockPos(x, guheinde.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        PLEK.put(guheinde, bol);
        return bol;
    }

    static void tick(ServerPlayer p) {
        if (!GuheindeFeature.isGuheinde(p.level()) || !Kaasbol.zichtbaar(p)) {
            weg(p);
            return;
        }
        ServerLevel g = p.level();
        BlockPos plek = plek(g);
        // The bol is also removed while the spot is unknown or the player is more than BEREIK
        // blocks away, and it is rebuilt once they are back in range.
        if (plek == null || !plek.closerToCenterThan(p.position(), BEREIK)) {
            weg(p);
            return;
        }
        KaasbolEntity bol = BOLLEN.get(p.getUUID());
        // A bol that was discarded or left behind in another world is replaced with a new one.
        if (bol == null || bol.isRemoved() || bol.level() != g) {
            bol = E2H1LuchtFeature.KAASBOL.get().create(g, EntitySpawnReason.TRIGGERED);
            // Nothing is stored, so creation is tried again on the next tick.
            if (bol == null) {
                return;
            }
            // The + 0.5 centres the bol on the block.
            bol.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, 200f, 0f);
            Zicht.alleenVoor(bol, p.getUUID());
            Tijdelijk.merk(bol);
            g.addFreshEntity(bol);
            Kaasbol.BOLLEN.put(p.getUUID(), bol);
        }
        // Eenmalige melding zolang de speler mag beginnen.
        if (Kaasbol.mag(p) && E2H1Lucht.LIJN.eenmalig(p, "kaasbol_melding")) {
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_h1_lucht.kaasbol.melding")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    static void weg(ServerPlayer p) {
        KaasbolEntity bol = BOLLEN.remove(p.getUUID());
        if (bol != null && !bol.isRemoved()) {
            bol.discard();
        }
    }

    /** Ruimt de bol van een speler op aan de hand van zijn UUID. */
    static void vergeet(UUID speler) {
        KaasbolEntity bol = BOLLEN.remove(speler);
        if (bol != null && !bol.isRemoved()) {
            bol.discard();
        }
    }

    @Nullable
    static KaasbolEntity van(ServerPlayer p) {
        return BOLLEN.get(p.getUUID());
    }

    /** De speler klikt op een bol; alleen zijn eigen bol telt, en niet tijdens een filmpje. */
    static void open(ServerPlayer p, Entity bol) {
        // Compares by identity, so clicks on another player's bol are ignored.
        if (BOLLEN.get(p.getUUID()) != bol || Cutscenes.bezig(p)) {
            return;
        }
        klik(p, bol.blockPosition());
    }

    /**
     * Start de opening als de speler mag beginnen, anders hervat het verhaal als dat kan.
     * Geeft terug wat er gebeurde: "intro", "verder" of een lege tekst.
     */
    static String klik(ServerPlayer p, BlockPos anker) {
        if (Kaasbol.mag(p)) {
            opening(p, anker);
            return "intro";
        }
        if (E2Hervat.kanVerder(p)) {
            E2Hervat.verder(p);
            return "verder";
        }
        return "";
    }

    private static void opening(ServerPlayer p, BlockPos anker) {
        E2H1Lucht.LIJN.begin(p);
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h1_lucht.kaasbol.klik")
                .withStyle(ChatFormatting.YELLOW));
        E2Audio.moment(p, "intro");
        // If the first scene does not start, only the audio stops and the opening is not finished.
        // If only the intro fails to start, the opening finishes straight away.
        if (!Cutscenes.speel(p, H1Scenes.KAASBOL, anker, Rotation.NONE, s -> {
            if (!Cutscenes.speel(s, H1Scenes.INTRO, anker, Rotation.NONE, s2 -> {
                E2Audio.stopMoment(s2, 40);
                geopend(s2);
            })) {
                E2Audio.stopMoment(s, 40);
                geopend(s);
            }
        })) {
            E2Audio.stopMoment(p, 40);
        }
    }

    /** Na de opening: de lijn verder, de bol weg, Appa geven en vertrekken. */
    static void geopend(ServerPlayer p) {
        // When the line does not move on from step 0, no Appa is given and no flight starts.
        if (!E2H1Lucht.LIJN.verder(p, 0)) {
            return;
        }
        weg(p);
        Appa.geef(p);
        vlieg(p);
    }

    /** Vlucht naar de zuidelijke luchttempel; meldt het als die niet kan starten. */
    static void vlieg(ServerPlayer p) {
        if (!E2Reizen.vlieg(p, "zuidelijke_luchttempel", E2Reizen.Vlucht.START, Tempel::aangekomen)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_h1_lucht.vlucht.mislukt")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
