package nl.qualero.guhs.feature.einde2.spd1start;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * De brief in een zeepbel die voor de speler uit zweeft.
 *
 * <p><b>Het hangt aan de speler, niet aan de plek.</b> De bel verschijnt ~9 blokken voor je en
 * drijft dan naar een plek vlak voor je neus, en volgt als je loopt. Klik je erop, dan knapt hij
 * en speelt de briefscène.
 */
public final class Bubbelbrief {

    /** Ticks rust voordat de bel verschijnt. */
    static final int WACHT = 200;

    /** Beginafstand tot de speler, blokken tot het oogpunt, vlak vooruit. */
    static final double START = 9;

    /** Eindafstand tot diezelfde plek: vlak voor je neus. */
    static final double STOP = 2.4;

    /**
     * Not read anywhere in this class; the drift speed is the fixed 0.8-block step in drijf.
     */
    static final double SNELHEID = 0.16;

    /** Zo lang (ticks) zweeft de bel rond voordat hij verdwijnt. */
    static final int VOLGT = 30 * 50;

    /** Ticks tot de bel terugkomt nadat hij verdwenen is. */
    static final int TERUG = 3 * 1200;

    private Bubbelbrief() {
    }

    /** Per speler de tick vanaf wanneer de wachttijd voor de bel telt. */
    private static final java.util.Map<java.util.UUID, Long> RUSTIG = new java.util.concurrent.ConcurrentHashMap<>();

    /** Of de bel voor deze speler mag verschijnen. */
    static boolean mag(ServerPlayer p) {
        // Every check is repeated each tick. When one fails, tick removes the bubble and resets
        // the wait.
        return SpVerhaal.magBeginnen(p) && E2SpD1Start.stap(p) == 0
                && GuheindeFeature.isGuheinde(p.level()) && p.isAlive() && !p.isSpectator()
                && !Cutscenes.bezig(p) && p.getVehicle() == null;
    }

    /** De entiteiten van één bel en de tick waarop hij gemaakt is. */
    private record Bel(Display.ItemDisplay bel, Display.ItemDisplay brief, Display.TextDisplay naam,
            Interaction knop, long sinds) {

        /** Of de bel of de knop al verwijderd is. */
        boolean weg() {
            // Only the bubble and the button are checked. A removed letter or name tag does not
            // count as gone.
            return bel.isRemoved() || knop.isRemoved();
        }

        void ruimOp() {
            D1Tijdelijk.weg(bel);
            D1Tijdelijk.weg(brief);
            D1Tijdelijk.weg(naam);
            D1Tijdelijk.weg(knop);
        }
    }

    /** De bel per speler. */
    private static final Map<UUID, Bel> BELLEN = new ConcurrentHashMap<>();

    /** Per servertick: de bel laten verschijnen, verlopen of drijven. */
    static void tick(ServerPlayer p) {
        long nu = p.level().getServer().getTickCount();
        if (!mag(p)) {
            RUSTIG.remove(p.getUUID());
            weg(p);
            return;
        }
        // Records the first tick this player was eligible. Because tick clears it whenever mag
        // fails, the 200-tick wait restarts after every interruption.
        long sinds = RUSTIG.computeIfAbsent(p.getUUID(), u -> nu);
        Bel b = BELLEN.get(p.getUUID());

        // A bubble that is removed or in another level than the player is dropped. A fresh one can
        // then be made in this same tick if the wait has passed.
        if (b != null && (b.weg() || b.bel.level() != p.level())) {
            weg(p);
            b = null;
        }

        // 1500 ticks is 75 seconds at the normal 20 ticks per second.
        if (b != null && nu - b.sinds > VOLGT) {
            // te lang rondgezweefd: weghalen en pas na TERUG ticks een nieuwe.
            weg(p);
            // Setting the start to nu + 3600 - 200 means the check nu' - sinds < WACHT only passes
            // once nu' >= nu + 3600. That gives exactly TERUG ticks, or 3 minutes.
            RUSTIG.put(p.getUUID(), nu + TERUG - WACHT);
            p.sendOverlayMessage(E2SpD1Start.tekst("brief.weg").withStyle(ChatFormatting.AQUA));
            return;
        }
        if (b == null) {
            if (nu - sinds < WACHT) {
                return;
            }
            b = maak(p);
            if (b == null) {
                return;
            }
            p.sendOverlayMessage(E2SpD1Start.tekst("brief.komt").withStyle(ChatFormatting.AQUA));
            if (E2SpD1Start.lijn().eenmalig(p, "sp_d1_start_brief_melding")) {
                E2SpD1Start.zie(p, "brief.melding");
            }
            p.level().playSound(null, p.blockPosition(), E2SponsguhFeature.BELLEN.get(), SoundSource.NEUTRAL, 0.7f,
                    1.2f);
        }
        drijf(p, b, nu);
    }

    /**
     * Waar de bel {@code afstand} blokken voor je neus hangt, net onder oogniveau en iets naar
     * rechts zodat hij niet recht voor je kijk zit.
     */
    static Vec3 doel(ServerPlayer p, double afstand) {
        // Pitch is forced to 0, so looking up or down does not move the bubble; only the yaw
        // counts.
        Vec3 kijk = Vec3.directionFromRotation(0, p.getYRot());
        // Horizontal perpendicular to kijk. At yaw 0, kijk is (0,0,1) and this gives (-1,0,0).
        Vec3 rechts = new Vec3(-kijk.z, 0, kijk.x);
        return p.getEyePosition().add(kijk.scale(afstand)).add(rechts.scale(0.35)).add(0, -0.15, 0);
    }

    /** Bel, brief, naam en knop samen op een plek die bij deze speler in de buurt zit. */
    private static @Nullable Bel maak(ServerPlayer p) {
        ServerLevel level = p.level();
        // Spawns 1.5 blocks above the target point, so the bubble first sinks while it drifts in.
        Vec3 plek = doel(p, START).add(0, 1.5, 0);

        Display.ItemDisplay bel = D1Tijdelijk.item(level, plek, "guhs:zeepbel", 0.85f,
                false, "fixed");
        Display.ItemDisplay brief = D1Tijdelijk.item(level, plek.add(0, 0.05, 0), "minecraft:paper", 0.42f,
                false, "vertical");
        Display.TextDisplay naam = D1Tijdelijk.tekst(level, plek.add(0, 0.75, 0),
                E2SpD1Start.tekst("brief.naam").withStyle(ChatFormatting.AQUA), 0.6f, 0,
                200);
        Interaction knop = D1Tijdelijk.knop(level, plek.add(0, -0.5, 0), 1.1f, 1.1f);
        // A Bel is only registered when all four entities exist.
        if (bel == null || brief == null || naam == null || knop == null) {
            return null;
        }
        Bel b = new Bel(D1Tijdelijk.zet(level, bel, p), D1Tijdelijk.zet(level, brief, p),
                D1Tijdelijk.zet(level, naam, p), D1Tijdelijk.zet(level, knop, p), level.getServer().getTickCount());
        BELLEN.put(p.getUUID(), b);
        return b;
    }

    /** Laat de bel naar zijn plek vlak voor de speler drijven. */
    private static void drijf(ServerPlayer p, Bel b, long nu) {
        Vec3 hier = b.bel.position();
        // Bobbing of ±0.12 blocks with a period of 2π/0.12, about 52 ticks.
        double pad = nu * 0.12;
        Vec3 doel = doel(p, STOP).add(0, Math.sin(pad) * 0.12, 0);
        Vec3 weg = doel.subtract(hier);
        double d = weg.length();

        // Hij springt niet de hele afstand in één tick. Hij *drijft*.
        Vec3 nieuw;
        if (d > 24) {
            // The reset point lacks the 1.5 lift used in maak.
            nieuw = doel(p, START); // te ver weg: opnieuw op beginafstand
        } else if (d > 0.05) {
            // Moves at most 0.8 blocks per tick. At d = 4 the scale is 0.2, so the step is 0.8; at
            // d = 0.5 the scale is 1 and it lands on the target.
            nieuw = hier.add(weg.scale(Math.min(1.0, 0.8 / d)));
        } else {
            nieuw = doel;
        }

        // These offsets must match the ones in maak, or the parts drift apart.
        b.bel.setPos(nieuw);
        b.brief.setPos(nieuw.add(0, 0.05, 0));
        b.naam.setPos(nieuw.add(0, 0.75, 0));
        b.knop.setPos(nieuw.add(0, -0.5, 0));

        // Particles on 5 of every 10 ticks.
        if (nu % 10 < 5) {
            E2SpD1Start.ver(p, ParticleTypes.BUBBLE_POP, nieuw, 2, 0.35, 0.35, 0.35, 0.01);
            E2SpD1Start.ver(p, ParticleTypes.END_ROD, nieuw, 1, 0.3, 0.3, 0.3, 0);
        }
    }

    /** Of deze entiteit bij de bel van de speler hoort. */
    static boolean isVan(ServerPlayer p, Entity e) {
        Bel b = BELLEN.get(p.getUUID());
        return b != null && (e == b.knop || e == b.bel || e == b.brief || e == b.naam);
    }

    /** De speler klikte op een entiteit; {@code true} als die bij zijn bel hoorde. */
    static boolean klik(ServerPlayer p, Entity e) {
        if (!isVan(p, e)) {
            return false;
        }
        pop(p);
        return true;
    }

    /** De bel laten knappen en de briefscène afspelen. */
    static void pop(ServerPlayer p) {
        // Blocks a second pop after the step has already moved on or while a scene is running.
        if (E2SpD1Start.stap(p) != 0 || Cutscenes.bezig(p)) {
            return;
        }
        Bel b = BELLEN.get(p.getUUID());
        // Without a bubble, for example when pop is called directly, the effects play at the near
        // point.
        Vec3 plek = b != null ? b.bel.position() : doel(p, STOP);
        // Removed before the scene, so later clicks on the old entities no longer match isVan.
        weg(p);

        ServerLevel level = p.level();
        level.playSound(null, BlockPos.containing(plek), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                SoundSource.NEUTRAL, 1.0f, 1.0f);
        E2SpD1Start.ver(p, ParticleTypes.BUBBLE_POP, plek, 30, 0.4, 0.4, 0.4, 0.05);

        // Start de verhaallijn; speelt de scène niet, dan telt de brief meteen als gelezen.
        E2SpD1Start.lijn().begin(p);
        if (!Cutscenes.speel(p, D1Scenes.BRIEF, p.blockPosition(), Rotation.NONE, Bubbelbrief::gelezen)) {
            gelezen(p);
        }
    }

    /** Na de brief de verhaallijn een stap verder. */
    static void gelezen(ServerPlayer p) {
        // The wait is only cleared when the storyline actually advanced.
        if (E2SpD1Start.lijn().verder(p, 0)) {
            RUSTIG.remove(p.getUUID());
        }
    }

    /** Weghalen; de wachttijd in RUSTIG blijft staan. */
    static void weg(ServerPlayer p) {
        Bel b = BELLEN.remove(p.getUUID());
        if (b != null) {
            b.ruimOp();
        }
    }

    /**
     * Meteen een nieuwe bel maken.
     *
     * @return of dat lukte
     */
    static boolean zetNu(ServerPlayer p) {
        // Removes the old entities first; otherwise maak would overwrite the map entry and leave
        // them in the world.
        weg(p);
        // Skips mag and the wait. The next tick still removes the bubble if mag fails.
        return maak(p) != null;
    }

    /** Wachttijd overslaan, zodat de bel bij de volgende tick mag verschijnen. */
    static void nu(ServerPlayer p) {
        RUSTIG.put(p.getUUID(), (long) p.level().getServer().getTickCount() - WACHT);
    }

    /** Of de speler een bel heeft die nog bestaat. */
    static boolean heeft(ServerPlayer p) {
        Bel b = BELLEN.get(p.getUUID());
        return b != null && !b.weg();
    }

    /** De knop van {@code p}'s bel, of {@code null} als die er niet is. */
    static @Nullable Interaction knop(ServerPlayer p) {
        Bel b = BELLEN.get(p.getUUID());
        return b == null ? null : b.knop;
    }

    /** Bel en wachttijd van deze speler opruimen. */
    static void vergeet(UUID speler) {
        Bel b = BELLEN.remove(speler);
        if (b != null) {
            b.ruimOp();
        }
        RUSTIG.remove(speler);
    }
}
