package nl.qualero.guhs.feature.einde2.verhaal;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;

/**
 * <b>Hervatten van het einde2-verhaal.</b> Bepaalt met welke lijn de speler bezig is ({@link #huidig}),
 * waar hij daarvoor heen moet ({@link #waar}), brengt hem daar op verzoek naartoe ({@link #verder}) en
 * meldt zich zelfstandig bij een respawn, inloggen en een wereld-wissel van of naar het Guheinde
 * ({@link #meld}).
 */
public final class E2Hervat {

    public static final String P = "gui.guhs.einde2_verhaal.hervat."; // lang-sleutels

    /** Extra lijnen die ook deze stappenmachine gebruiken, los van de {@code guheinde}-groep. */
    public static final List<String> EXTRA = List.of("werktuigguh", "vredesballon");
    /** Extra groepen die ook als einde2-lijn gelden. */
    public static final Set<String> EXTRA_GROEPEN = ConcurrentHashMap.newKeySet();
    /** Lijnen die na de einde2-hoofdstukken aan de beurt komen; {@link #huidig} valt daarop terug. */
    public static final List<String> NA_HOOFDSTUKKEN = new CopyOnWriteArrayList<>();

    /** Een bestemming: welke wereld, waar en in welke kijkrichting. {@code pos == null} betekent dat de
     *  plek nog niet gevonden is; {@code soort} zegt wat voor bestemming het is. */
    public record Plek(ResourceKey<Level> dim, @Nullable Vec3 pos, float yaw, String soort) {}

    /** Tijdstip (gametijd) van de laatste melding per speler. */
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();
    /** Binnen deze afstand tot de bestemming toont {@link #meld} de stap-hint in plaats van de richting
     *  naar de kaasbol. */
    public static final int VER = 160;
    /** Minimale tijd in ticks tussen twee meldingen bij inloggen of het verlaten van het Guheinde. */
    public static final int RUST = 900;

    /** Levert de plek van de kaasbol in een wereld, of {@code null} als die er niet is. */
    public static volatile Function<ServerLevel, BlockPos> KAASBOL = l -> null;

    private E2Hervat() {
    }

    /* == Richting == */

    public static boolean isEinde2(Verhaallijn l) {
        return "guheinde".equals(l.groep()) || EXTRA.contains(l.id()) || EXTRA_GROEPEN.contains(l.groep());
    }

    /** Een lijn is <b>actief</b> als ze niet klaar is en begonnen is, of als ze een voorganger heeft en
     *  nu aan de beurt is. */
    public static boolean actief(ServerPlayer p, Verhaallijn l) {
        // && binds tighter than ||, so this reads begonnen || (na != null && aanDeBeurt).
        return !l.klaar(p) && (l.begonnen(p) || l.na() != null && l.aanDeBeurt(p));
    }

    /** De lijn waar de speler nu mee bezig is: de gevolgde einde2-lijn als die actief is, anders het
     *  eerste onafgeronde hoofdstuk (alleen als dat actief is), anders de eerste actieve
     *  na-hoofdstuk-lijn. */
    public static @Nullable Verhaallijn huidig(ServerPlayer p) {
        if (!E2Verhaal.magBeginnen(p)) {
            return null;
        }
        Verhaallijn g = Verhaallijnen.gevolgd(p);
        // A followed einde2 line takes precedence over the chapter order, even over an earlier
        // unfinished chapter.
        if (g != null && isEinde2(g) && actief(p, g)) {
            return g;
        }
        for (String id : E2Verhaal.HOOFDSTUKKEN) {
            Verhaallijn l = E2Verhaal.lijn(id);
            if (l != null && !l.klaar(p)) {
                // Returns at the first chapter that is not finished, even when it is inactive, so
                // the NA_HOOFDSTUKKEN lines are only reached once every chapter that exists is
                // finished.
                return actief(p, l) ? l : null;
            }
        }
        for (String id : NA_HOOFDSTUKKEN) {
            Verhaallijn l = Verhaallijnen.van(id);
            if (l != null && actief(p, l)) {
                return l;
            }
        }
        return null;
    }

    /** Heeft hij iets om naar terug te keren? Stap 0 van {@code guhvatar_lucht} telt niet mee. */
    public static boolean kanVerder(ServerPlayer p) {
        Verhaallijn l = huidig(p);
        // Step 0 of guhvatar_lucht does not count as something to return to; meld also stays
        // silent then.
        return l != null && !(l.id().equals("guhvatar_lucht") && l.stap(p) == 0);
    }

    /** De bestemming voor de huidige lijn, of {@code null} als er geen is. */
    public static @Nullable Plek waar(ServerPlayer p) {
        Verhaallijn l = huidig(p);
        return l == null ? null : waar(p, l);
    }

    /** De bestemming voor een <b>aangegeven</b> lijn: eerst een stap-hint, anders de plek of structuur
     *  uit het doel van de stap. {@code null} als de lijn klaar is of er geen bestemming is. */
    public static @Nullable Plek waar(ServerPlayer p, Verhaallijn l) {
        if (l.klaar(p)) {
            return null;
        }
        ServerLevel guheinde = p.level().getServer() == null ? null
                : p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        // 1. Een expliciete hint voor deze stap, tenzij die naar de Geestenwereld wijst terwijl de
        //    speler er niet is.
        StapHint.Hint h = StapHint.hint(l.id(), l.stap(p));
        boolean geestDicht = geestDicht(p, h);
        // The hint is only used when both its block and its world are available; otherwise the
        // step goal below decides.
        if (h != null && !geestDicht) {
            StapHint.Doel t = h.terugDoel();
            BlockPos b = t.blok(p);
            ServerLevel level = p.level().getServer().getLevel(t.dim());
            if (b != null && level != null) {
                // kijk naar het eigenlijke doel van de hint, als dat ergens anders ligt
                BlockPos naar = h.doel().blok(p);
                Vec3 pos = veilig(level, Vec3.atBottomCenterOf(b));
                // With no separate target, or one on the same block, the player keeps his current
                // yaw.
                float yaw = naar != null && !naar.equals(b) ? yawNaar(pos, Vec3.atCenterOf(naar)) : p.getYRot();
                return new Plek(t.dim(), pos, yaw, "hint");
            }
        }
        boolean hoofdstuk = E2Verhaal.HOOFDSTUKKEN.contains(l.id());
        Doel d = l.doel(p);
        String structuur = null;
        String soort = "aankomst";
        // 2. De structuur uit het doel, of bij een hoofdstuk de structuur van dat hoofdstuk.
        if (d != null && d.dim() == GuheindeFeature.GUHEINDE) {
            structuur = d.structuur();
            // een doel met een plek maar zonder structuur: buiten de hoofdstukken direct naar die plek
            if (structuur == null && d.plek() != null) {
                if (!hoofdstuk) {
                    // Null when the Guheinde world is not loaded, even though the goal has a
                    // place.
                    return guheinde == null ? null
                            : new Plek(GuheindeFeature.GUHEINDE, veilig(guheinde, Vec3.atBottomCenterOf(d.plek())),
                            p.getYRot(), "plek");
                }
                // A chapter ignores a bare place and goes to its own structure.
                structuur = E2Verhaal.structuurVan(l.id());
            }
        } else if (hoofdstuk) {
            structuur = E2Verhaal.structuurVan(l.id());
            if (d != null && d.dim() == Geestenwereld.DIM) {
                soort = "geest";
            }
        }
        // een hint naar de Geestenwereld van buitenaf: terug naar de structuur van het hoofdstuk
        if (geestDicht && hoofdstuk) {
            structuur = E2Verhaal.structuurVan(l.id());
            soort = "geest";
        }
        if (structuur != null && guheinde != null) {
            if (!Plekken.bekend(guheinde, structuur)) {
                // nog niet gevonden: zoeken en laten wachten
                Plekken.zoekVooruit(guheinde);
                // A null pos means wait; verder reports "wacht" for it and does not teleport.
                return new Plek(GuheindeFeature.GUHEINDE, null, 0.0F, "wacht");
            }
            Vec3 a = Plekken.aankomst(guheinde, structuur);
            if (a == null) {
                // geen aankomstpunt: op de grond boven het midden van de structuur
                BoundingBox doos = Plekken.doos(guheinde, structuur);
                if (doos == null) {
                    return new Plek(GuheindeFeature.GUHEINDE, null, 0.0F, "wacht");
                }
                BlockPos m = doos.getCenter();
                laad(guheinde, m);
                // The heightmap gives the first free y above the top block in the centre column.
                a = new Vec3(m.getX() + 0.5, guheinde.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, m.getX(), m.getZ()), m.getZ() + 0.5);
            }
            // kijk naar het midden van de structuur
            BoundingBox doos = Plekken.doos(guheinde, structuur);
            // Without a box the player looks at a itself, so yawNaar returns 0.
            Vec3 midden = doos == null ? a : Vec3.atCenterOf(doos.getCenter());
            return new Plek(GuheindeFeature.GUHEINDE,
                    veilig(guheinde, a), yawNaar(a, midden), soort);
        }
        return null;
    }

    /** Wijst de hint naar de Geestenwereld terwijl de speler daar niet is? */
    public static boolean geestDicht(ServerPlayer p, @Nullable StapHint.Hint h) {
        return h != null && h.terugDoel().dim() == Geestenwereld.DIM
                && p.level().dimension() != Geestenwereld.DIM;
    }

    /** De yaw die van {@code van} naar {@code naar} kijkt; 0 als ze (horizontaal) samenvallen. */
    private static float yawNaar(Vec3 van, Vec3 naar) {
        Vec3 d = naar.subtract(van);
        // Minecraft yaw 0 faces +Z, hence atan2(-dx, dz); a target one block east, d = (1, 0, 0),
        // gives -90 degrees. The 1.0E-4 limit on the squared distance means about 0.01 block
        // horizontally.
        return d.horizontalDistanceSqr() < 1.0E-4 ? 0.0F : (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /** Een chunk in elk geval *laden*: zonder chunk geen hoogte = {@code y=0} i.p.v. de vloer. */
    private static void laad(ServerLevel level, BlockPos b) {
        if (!level.isLoaded(b)) {
            // Block to chunk coordinates by an arithmetic shift: x 35 gives chunk 2, x -1 gives
            // chunk -1.
            level.getChunk(b.getX() >> 4, b.getZ() >> 4);
        }
    }

    /** Een vrij staanpunt <b>rond {@code pos}</b>, ring voor ring tot 6 blokken ver: eerst zonder
     *  klimmen (tot 3 omlaag), dan tot 16 omhoog (tot 6 omlaag). Anders {@code pos} zelf. */
    public static Vec3 veilig(ServerLevel level, Vec3 pos) {
        laad(level, BlockPos.containing(pos));
        for (int klim : new int[]{0, 16}) {
            for (int rr = 0; rr <= 6; rr++) {
                for (int dx = -rr; dx <= rr; dx++) {
                    for (int dz = -rr; dz <= rr; dz++) {
                        // Only the cells on the square ring at distance rr are tried: rr 0 is pos
                        // itself, ring 1 has 8 cells, ring 6 has 48, so 169 cells per pass. The
                        // whole flat pass runs before any climbing, so a level spot 6 blocks away
                        // beats climbing at the centre.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != rr) {
                            continue;
                        }
                        int zak = klim == 0 ? 3 : 6;
                        Vec3 q = staan(level, new Vec3(pos.x + dx, pos.y, pos.z + dz), klim, zak);
                        if (q != null) {
                            return q;
                        }
                    }
                }
            }
        }
        return pos;
    }

    /** Een staanpunt ≤{@code klim} hoog en ≤{@code zak} laag rond {@code p}: vrije ruimte met een vloer
     *  eronder. {@code null} als niet gevonden. */
    private static @Nullable Vec3 staan(ServerLevel level, Vec3 p, int klim, int zak) {
        Vec3 q = p;
        int up = 0;
        // With klim 0 this loop does not run, so only the point itself is tested for room.
        while (up < klim && !vrij(level, q)) {
            q = q.add(0, 1, 0);
            up++;
        }
        if (!vrij(level, q)) {
            return null;
        }
        // Walks down from the free point until the block below is solid; if there is no floor
        // within zak blocks, or the column is blocked first, the spot is rejected.
        for (int down = 0; down <= zak; down++) {
            Vec3 f = q.add(0, -down, 0);
            if (!vrij(level, f)) {
                return null;
            }
            if (!vrij(level, f.add(0, -1, 0))) {
                // The feet are set just above the floor, matching the 0.01 offset vrij tests with.
                return new Vec3(f.x, Math.floor(f.y) + 0.05, f.z);
            }
        }
        return null;
    }

    /** Past een speler met de voeten op dit punt zonder botsing? */
    private static boolean vrij(ServerLevel level, Vec3 voeten) {
        // The box starts 0.01 above the block boundary, so a floor exactly at the feet does not
        // count as a collision.
        AABB doos = EntityType.PLAYER.getDimensions().makeBoundingBox(voeten.x, Math.floor(voeten.y) + 0.01, voeten.z);
        return level.noCollision(doos);
    }

    /* == verder == */

    /** Brengt de speler naar de bestemming van zijn huidige stap. {@code true} als dat lukte. */
    public static boolean verder(ServerPlayer p) {
        return verder(p, "verder");
    }

    /** Zoals {@link #verder(ServerPlayer)}, met een eigen lang-sleutel voor de eerste melding. */
    public static boolean verder(ServerPlayer p, String sleutel) {
        Verhaallijn l = huidig(p);
        if (l == null) {
            p.sendSystemMessage(Component.translatable(P + "niets").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // No message during a cutscene; the caller only gets false.
        if (Cutscenes.bezig(p)) {
            return false;
        }
        Plek w = waar(p, l);
        if (w == null || w.pos() == null) {
            // geen bestemming, of de plek wordt nog gezocht
            p.sendSystemMessage(Component.translatable(w == null ? P + "geen_plek" : P + "wacht")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Dismount first so the player is moved without his vehicle.
        if (p.getVehicle() != null) {
            p.stopRiding();
        }
        Duwtje.terug(p, w.dim(), w.pos(), w.yaw());
        p.sendSystemMessage(Component.translatable(P + sleutel).withStyle(ChatFormatting.LIGHT_PURPLE));
        p.sendSystemMessage(waarZin(p, l).withStyle(ChatFormatting.GOLD));
        if (w.soort().equals("geest")) {
            p.sendSystemMessage(Component.translatable(P + "geest").withStyle(ChatFormatting.AQUA));
        }
        // bij een structuur-bestemming Appa erbij roepen
        if (w.soort().equals("aankomst") || w.soort().equals("geest")) {
            // Ten ticks after arriving, Appa is called only if the player has him, he is not away
            // and the player is not riding.
            StapHint.later(p, 10, s -> {
                if (Appa.heeft(s) && !Appa.isWeg(s) && s.getVehicle() == null) {
                    Appa.roep(s);
                }
            });
        }
        String id = l.id();
        // The id is captured now, so the hint after 30 ticks is for this line even if the current
        // line changes meanwhile.
        StapHint.later(p, 30, s -> StapHint.toon(s, id, true));
        return true;
    }

    /** De zin met de naam van de lijn en wat er nu te doen is. */
    public static MutableComponent waarZin(ServerPlayer p, Verhaallijn l) {
        return Component.translatable(P + "waar",
                Component.translatable("gui.guhs.verhalen." + l.id() + ".naam"),
                Component.translatable("gui.guhs.verhalen." + l.id() + ".nu." + l.sleutel(p)));
    }

    /* == Zelfstandig melden == */

    /** Aanleiding voor een melding. */
    public enum Waarom {
        /** Na een respawn. */
        RESPAWN,
        /** Na het inloggen. */
        LOGIN,
        /** Na het verlaten van het Guheinde. */
        WEG,
        /** Na aankomst in het Guheinde. */
        TERUG,
    }

    /** Meldt de speler waar hij in het verhaal is en hoe hij er komt. Bij {@link Waarom#LOGIN} en
     *  {@link Waarom#WEG} hooguit eens per {@link #RUST} ticks. {@code true} als er gemeld is. */
    public static boolean meld(ServerPlayer p, Waarom waarom) {
        Verhaallijn l = huidig(p);
        // Nothing is reported inside the Geestenwereld, or when there is nothing to return to.
        if (l == null || Cutscenes.bezig(p) || p.level().dimension() == Geestenwereld.DIM
                || !kanVerder(p)) {
            return false;
        }
        long nu = p.level().getGameTime();
        Long vorig = LAATST.get(p.getUUID());
        // Only LOGIN and WEG are throttled, but every report below updates LAATST, so a RESPAWN or
        // TERUG report also restarts the 900-tick window. abs() also throttles when the stored
        // time lies ahead of now.
        if ((waarom == Waarom.WEG || waarom == Waarom.LOGIN) && vorig != null && Math.abs(nu - vorig) < RUST) {
            return false;
        }
        // Stored before deciding what to send; every path from here on sends something.
        LAATST.put(p.getUUID(), nu);
        boolean inGE = GuheindeFeature.isGuheinde(p.level());
        BlockPos bolHier = inGE ? KAASBOL.apply(p.level()) : null;
        // net aangekomen bij de kaasbol
        if (waarom == Waarom.TERUG && bolHier != null
                && bolHier.closerToCenterThan(p.position(), 96.0)) {
            p.sendSystemMessage(waarZin(p, l).withStyle(ChatFormatting.GOLD));
            p.sendSystemMessage(Component.translatable(P + "kaasbol_hier")
                    .withStyle(ChatFormatting.YELLOW));
            p.sendOverlayMessage(Component.translatable(P + "kaasbol_balk")
                    .withStyle(ChatFormatting.GOLD));
            return true;
        }
        p.sendSystemMessage(waarZin(p, l).withStyle(ChatFormatting.GOLD));
        // Outside the Guheinde only the portal text follows.
        if (!inGE) {
            p.sendSystemMessage(Component.translatable(P + "portaal")
                    .withStyle(ChatFormatting.YELLOW));
            return true;
        }
        Plek w = waar(p, l);
        // dichtbij: de stap-hint; anders de richting naar de kaasbol
        if (w != null && w.pos() != null && w.dim() == p.level().dimension()
                && p.position().distanceTo(w.pos()) <= 160.0) {
            StapHint.toon(p, l.id(), false);
            return true;
        }
        BlockPos bol = KAASBOL.apply(p.level());
        // Without a kaasbol in this world a general "elsewhere" text replaces the direction.
        Component r = bol == null ? Component.translatable("gui.guhs.einde2_verhaal.hint.elders")
                : Richting.van(p.position(), Vec3.atCenterOf(bol));
        p.sendSystemMessage(Component.translatable(P + "kaasbol", r).withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /** Registreert de luisteraars voor respawn, inloggen, wereld-wissel en uitloggen. */
    static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            // niet na het verslaan van de End
            if (!e.isEndConquered() && e.getEntity() instanceof ServerPlayer p) {
                StapHint.later(p, 40, s -> meld(s, Waarom.RESPAWN));
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Login waits 100 ticks, longer than the 40 for other reports.
                StapHint.later(p, 100, s -> meld(s, Waarom.LOGIN));
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // wissels van of naar de Geestenwereld worden niet gemeld
                if (e.getTo() == Geestenwereld.DIM || e.getFrom() == Geestenwereld.DIM) {
                    return;
                }
                // Only arriving in or leaving the Guheinde is reported; other world changes are
                // ignored.
                if (e.getTo() == GuheindeFeature.GUHEINDE) {
                    StapHint.later(p, 40, s -> meld(s, Waarom.TERUG));
                } else if (e.getFrom() == GuheindeFeature.GUHEINDE) {
                    StapHint.later(p, 40, s -> meld(s, Waarom.WEG));
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Clearing the entry here means a new login is never throttled by reports from the
            // previous session.
            LAATST.remove(e.getEntity().getUUID());
            StapHint.vergeet(e.getEntity().getUUID());
        });
    }
}
