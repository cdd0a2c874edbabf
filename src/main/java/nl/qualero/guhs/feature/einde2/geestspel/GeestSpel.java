package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestWezen;
import nl.qualero.guhs.feature.einde2.zij.Zij;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/// Het spel in de geestenwereld. Luistert naar server-events en stuurt door naar
/// de onderdelen.
public final class GeestSpel {

    public static final String DATA = "guhs_einde2_geest_spel_";

    /// Straal (blokken) van "dichtbij".
    static final double PRAAT_AFSTAND = 10;

    private GeestSpel() {
    }

    /* ── de speler in de geestenwereld ────────────────────────────────── */

    /// De speler komt de geestenwereld binnen.
    static void binnen(ServerPlayer p) {
        GuhAdvancements.grant(p, "einde2_geest_spel_binnen");
        Verschijningen.sfeer(p);
    }

    /// Bij binnenkomen en verlaten van de geestenwereld.
    static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // The two checks are independent. Entering calls binnen and leaving calls weg, each only
        // for its own side of the change.
        if (event.getTo() == Geestenwereld.DIM) {
            binnen(p);
        }
        if (event.getFrom() == Geestenwereld.DIM) {
            weg(p);
        }
    }

    /// Bij uitloggen: opruimen en de snelreis vergeten.
    static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            weg(p);
            // Fast travel is forgotten only on logout, not on a dimension change.
            Snelreis.vergeet(p);
        }
    }

    /// De speler is weg — uit de dimensie of uit de server. Ruim zijn standen op.
    static void weg(ServerPlayer p) {
        GeestActeurs.weg(p.getUUID());
        Proeven.stop(p);
        Lantaarns.vergeet(p);
        KohRaadsels.stop(p);
        Chakras.stop(p);
        Mysterie.vergeet(p);
        Verschijningen.vergeet(p);
        GeestLagen.opWeg(p);
        // The atmosphere is updated last, after all per-player state, including the appearances,
        // has been forgotten.
        Verschijningen.sfeer(p);
    }

    /// De post-tick. Buiten de dimensie alleen de chakra-gloed en de trage
    /// snelreis-check; binnen de tick van alle onderdelen.
    static void opTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // De chakra-gloed draait elke 20 ticks, ook buiten de dimensie.
        if ((p.tickCount + p.getId()) % 20 == 0) {
            Chakras.gloedTick(p);
        }
        // Uit de dimensie: alleen de snelreis-check, traag.
        if (p.level().dimension() != Geestenwereld.DIM) {
            // Outside the dimension, the fast-travel check runs once every 200 ticks, staggered by
            // entity id like the rest.
            if ((p.tickCount + p.getId()) % 200 == 0) {
                Snelreis.buitenTick(p);
            }
            return;
        }
        if (!p.isAlive() || p.isSpectator()) {
            return;
        }
        // Deze twee draaien elke tick.
        Proeven.elkeTick(p);
        Lantaarns.elkeTick(p);
        // De rest vuurt elke tiende tick, en pauzeert tijdens een cutscene.
        if ((p.tickCount + p.getId()) % 10 != 0) {
            return;
        }
        if (Cutscenes.bezig(p)) {
            return;
        }
        WitteLotus.tick(p);
        GeestHints.tick(p);
        Proeven.tick(p);
        Lantaarns.tick(p);
        HeiBai.tick(p);
        KohRaadsels.tick(p);
        Chakras.tick(p);
        Snelreis.tick(p);
        Verschijningen.tick(p);
        Mysterie.tick(p);
    }

    /* ── de wereld klikken, de wezens en de omgeving ──────────────────── */

    /// Rechtsklik met de hoofdhand op een blok in de geestenwereld: stuur door naar
    /// het prop op die plek. Handelt een onderdeel de klik af, dan wordt het event
    /// geannuleerd.
    static void opBlokKlik(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND || p.level().dimension() != Geestenwereld.DIM
                || p.isSpectator()) {
            return;
        }
        BlockPos pos = event.getPos();
        // Het prop op het blok zelf, anders op het blok erboven.
        String prop = GeestPlek.propOp(pos);
        if (prop == null) {
            // A miss on the block itself falls back to the prop one block higher, such as when
            // clicking the ground under it.
            prop = GeestPlek.propOp(pos.above());
        }
        if (prop == null || !klik(p, prop, pos)) {
            return;
        }
        // The event is cancelled only when some part actually handled the click. Otherwise vanilla
        // interaction goes on as usual.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /// Verstuur de klik door naar het onderdeel in kwestie.
    static boolean klik(ServerPlayer p, String prop, BlockPos pos) {
        if (Cutscenes.bezig(p)) {
            return false;
        }
        // Short-circuit order sets the priority. The first part that handles the prop wins, and
        // the parts after it are not called for this click.
        return WitteLotus.klik(p, prop) || Proeven.klik(p, prop) || HeiBai.klik(p, prop)
                || Chakras.klik(p, prop) || Mysterie.klik(p, prop);
    }

    /// Klik op een van onze wezens. Geeft `true` als een onderdeel hem afhandelde.
    static boolean opWezenKlik(GeestWezen w, ServerPlayer p) {
        if (p.level().dimension() != Geestenwereld.DIM || Cutscenes.bezig(p)) {
            return false;
        }
        return Lantaarns.klik(p, w) || HeiBai.klikWezen(p, w) || KohRaadsels.klikWezen(p, w)
                || Mysterie.klikWezen(p, w);
    }

    /// Klik op een ander entity dan een [GeestWezen] in de geestenwereld.
    static void opEntityKlik(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Only the main hand is handled, so a single click is not handled twice. Spirit beings are
        // left to opWezenKlik.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getTarget() instanceof GeestWezen) {
            return;
        }
        if (p.level().dimension() != Geestenwereld.DIM || Cutscenes.bezig(p)) {
            return;
        }
        if (Mysterie.klikAnder(p, event.getTarget()) || Verschijningen.klik(p, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /* ── spreken ──────────────────────────────────────────────────────── */

    /// De verteller in cursief paars.
    public static void verteller(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable(key, args)
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
    }

    /// Met een spreker: dat wezen zegt het. Zonder: de naam in paars, de regel in wit.
    public static void zeg(ServerPlayer p, @Nullable Entity spreker, String naamKey, String key,
            Object... args) {
        if (spreker != null) {
            GuhQuests.say(p, spreker, key, args);
            return;
        }
        p.sendSystemMessage(Component.literal("<").append(Component.translatable(naamKey))
                .append("> ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.translatable(key, args).withStyle(ChatFormatting.WHITE)));
    }

    /// De paarse regel boven de hotbar.
    public static void balk(ServerPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /// Titel in paars, de optionele ondertitel in wit.
    public static void titel(ServerPlayer p, String titelKey, @Nullable String subKey, Object... args) {
        Zij.titel(p, Component.translatable(titelKey).withStyle(ChatFormatting.LIGHT_PURPLE),
                subKey == null ? null
                        : Component.translatable(subKey, args).withStyle(ChatFormatting.WHITE),
                6, 50, 14);
    }

    /* ── de gedeelde arsenaal ────────────────────────────────────────── */

    /// Geef een voorwerp; past het niet in de inventaris, dan valt het neer.
    public static void geef(ServerPlayer p, Item item, int n) {
        ItemStack stack = new ItemStack(item, n);
        // If add returns false, whatever is left in the stack is dropped at the player, with no
        // random spread from the second argument.
        if (!p.getInventory().add(stack)) {
            p.drop(stack, false);
        }
    }

    /// Speel een geluid af bij de speler.
    public static void geluid(ServerPlayer p, SoundEvent s, float volume, float pitch) {
        Schijn.geluid(p, s, p.blockPosition(), volume, pitch);
    }

    /// Speel een geluid uit [E2Audio] af op naam.
    public static void geluid(ServerPlayer p, String naam, float volume, float pitch) {
        geluid(p, E2Audio.geluid(naam).get(), volume, pitch);
    }

    /// Speel een geluid op een *plek* in de wereld.
    public static void geluid(ServerPlayer p, Vec3 waar, SoundEvent s, float volume, float pitch) {
        // A null source player makes the level send the sound to every player in range, p
        // included.
        p.level().playSound(null, waar.x, waar.y, waar.z, s, SoundSource.NEUTRAL, volume, pitch);
    }

    /* ── de gebakken dialogen ─────────────────────────────────────────── */

    /// Speel een dialoog af; sprekers die te ver weg zijn krijgen een vaste naam.
    public static void praat(ServerPlayer p, String sleutel, List<Praat.Regel> regels, Praat.Optie... opties) {
        Praat.scene(p, sleutel, dichtbij(p, regels), opties);
    }

    /// Sprekers in een andere wereld of verder dan [#PRAAT_AFSTAND] worden
    /// vervangen door hun naamsleutel, zonder spreker.
    static List<Praat.Regel> dichtbij(ServerPlayer p, List<Praat.Regel> regels) {
        // Builds a new list of the same length and order. The input list is never changed.
        List<Praat.Regel> uit = new ArrayList<>(regels.size());
        for (Praat.Regel r : regels) {
            Entity s = r.spreker();
            // A speaker in another level, or more than 10 blocks away, loses the speaker. The line
            // keeps its text and args.
            if (s != null && (s.level() != p.level() || s.distanceTo(p) > PRAAT_AFSTAND)) {
                // An empty name key counts as absent, because regel() stores "" when there is a
                // speaker. In that case the name comes from the entity itself.
                String naam = r.naamKey() != null && !r.naamKey().isEmpty() ? r.naamKey()
                        : naamKey(s);
                uit.add(new Praat.Regel(null, naam, r.tekstKey(), r.args()));
            } else {
                uit.add(r);
            }
        }
        return uit;
    }

    /// De vertaalsleutel voor de naam van een wezen: zijn eigen naam als die een
    /// vertaaltekst is, anders de naam van zijn type.
    static String naamKey(Entity e) {
        Component c = e.getCustomName();
        if (c != null && c.getContents() instanceof TranslatableContents t) {
            return t.getKey();
        }
        // A custom name that is plain text rather than a translation key falls through to the
        // type's description id.
        return e.getType().getDescriptionId();
    }

    /// Een regel; met een spreker blijft de naamsleutel leeg.
    public static Praat.Regel regel(@Nullable Entity spreker, String naamKey, String tekstKey,
            Object... args) {
        // With a speaker the name key is stored as "", so the entity provides the name until
        // dichtbij replaces it.
        return new Praat.Regel(spreker, spreker != null ? "" : naamKey, tekstKey, args);
    }

    /// Een verteller-regel (geen spreker).
    public static Praat.Regel verteller(String tekstKey, Object... args) {
        return new Praat.Regel(null, "", tekstKey, args);
    }

    /* ── de adem van het kijken ───────────────────────────────────────── */

    /// Of de speler met ten hoogste `graden` graden speling naar het punt kijkt, en
    /// het binnen `max` blokken ligt. Een punt vrijwel in het oog telt niet.
    public static boolean kijktNaar(ServerPlayer p, Vec3 punt, double graden, double max) {
        Vec3 oog = p.getEyePosition();
        Vec3 d = punt.subtract(oog);
        double afstand = d.length();
        // A point closer than 0.01 would give a near-zero vector that cannot be normalized
        // meaningfully. Such a point is rejected instead.
        if (afstand > max || afstand < 0.01) {
            return false;
        }
        double cos = d.normalize().dot(p.getViewVector(1));
        // Compares cosines instead of angles. For 30 degrees the threshold is about 0.866, and a
        // larger dot product means a smaller angle.
        return cos >= Math.cos(Math.toRadians(graden));
    }
}
