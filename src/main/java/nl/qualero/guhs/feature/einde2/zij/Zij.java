/*
 * Collects small static helpers shared by the side quests. They cover text to a player (chat
 * lines, NPC speech and hints through GuhQuests, overlay messages, titles), a sound at the
 * player's position, and a gate that checks whether a quest's element power has been learned. They
 * also hand out items, including once-only grants, read a stored place name from an entity, and
 * find the nearest matching entity around a point. No helper keeps state of its own.
 */
package nl.qualero.guhs.feature.einde2.zij;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Gedeelde hulpmiddelen voor de zijquests.
 */
public final class Zij {

    /** Voorvoegsel van de vertaalsleutels van deze feature. */
    public static final String Q = "quest.guhs.einde2_zij.";
    public static final String GUI = "gui.guhs.einde2_zij.";

    private Zij() {
    }

    // --------------------------------------------------------------- tekst

    /** Een chatregel van een spreker zonder lichaam: {@code <naam> tekst}. */
    public static void stem(ServerPlayer p, String naamKey, String key, Object... args) {
        // The purple style covers "<", the name and "> "; the message carries its own white style,
        // which takes precedence over the inherited purple.
        MutableComponent lijn = Component.literal("<").append(Component.translatable(naamKey))
                .append("> ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.translatable(key, args).withStyle(ChatFormatting.WHITE));
        p.sendSystemMessage(lijn);
    }

    /** Een regel van een spreker in de wereld. */
    public static void zeg(ServerPlayer p, Entity spreker, String key, Object... args) {
        GuhQuests.say(p, spreker, key, args);
    }

    /** Een hint voor de speler. */
    public static void hint(ServerPlayer p, String key) {
        GuhQuests.hint(p, key);
    }

    /** Een stille melding boven de hotbar. */
    public static void melding(ServerPlayer p, String key, Object... args) {
        // Goes to the action-bar overlay in gold rather than to chat.
        p.sendOverlayMessage(Component.translatable(key, args).withStyle(ChatFormatting.GOLD));
    }

    /** Een geluid op de positie van de speler. */
    public static void geluid(ServerPlayer p, SoundEvent s, float volume, float pitch) {
        // Played at the player's block position through Schijn, which receives the player as its
        // first argument.
        Schijn.geluid(p, s, p.blockPosition(), volume, pitch);
    }

    /** Een titel met optionele ondertitel en eigen in-, blijf- en uittijden. */
    public static void titel(ServerPlayer p, Component titel, @javax.annotation.Nullable Component sub,
                             int in, int blijf, int uit) {
        // Without a connection no packets are sent.
        if (p.connection == null) {
            return;
        }
        // The timings packet goes first so they apply to the title that follows; the subtitle is
        // sent before the title because the client shows a subtitle only once a title arrives.
        // Values are in ticks, e.g. 4, 50, 10 from the fire temple.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(in, blijf, uit));
        if (sub != null) {
            p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
        }
        p.connection.send(new ClientboundSetTitleTextPacket(titel));
    }

    // --------------------------------------------------------------- poorten

    public static boolean element(ServerPlayer p, String lijn, @javax.annotation.Nullable Entity spreker) {
        // A line with no element attached passes the gate.
        Einde2Ids.Element e = ZijLijnen.element(lijn);
        if (e == null || ZijKrachten.geleerd(p, e)) {
            return true;
        }
        // The key comes from the enum name lowercased with Locale.ROOT, so VUUR gives
        // "quest.guhs.einde2_zij.element.vuur" on any system locale.
        String key = "quest.guhs.einde2_zij.element." + e.name().toLowerCase(java.util.Locale.ROOT);
        if (spreker != null) {
            zeg(p, spreker, key);
        } else {
            // Zonder spreker als systeembericht.
            p.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        }
        return false;
    }

    // --------------------------------------------------------------- uitrusting

    public static void geef(ServerPlayer p, ItemStack... stacks) {
        for (ItemStack s : stacks) {
            // Each stack is copied before handing over, so the caller's stacks are not given away
            // themselves.
            Minigames.give(p, s.copy());
        }
    }

    /**
     * Uitrusting die nooit twee keer komt.
     */
    public static boolean eenmalig(Verhaallijn lijn, ServerPlayer p, String naam, ItemStack... stacks) {
        // The name is the once-only key on the line; the return value tells whether the items were
        // actually given.
        if (!lijn.eenmalig(p, naam)) {
            return false;
        }
        geef(p, stacks);
        return true;
    }

    // --------------------------------------------------------------- plek

    /** De plek-naam die bij deze entiteit is opgeslagen, of een lege tekst. */
    public static String plek(Entity e) {
        // NPCs keep the value in their role data, other entities in persistent data; a missing key
        // gives an empty string.
        if (e instanceof GuhNpcEntity npc) {
            return npc.roleData.getStringOr("guhs_plek", "");
        }
        return e.getPersistentData().getStringOr("guhs_plek", "");
    }

    // --------------------------------------------------------------- zoeken

    public static @javax.annotation.Nullable GuhNpcEntity npc(net.minecraft.server.level.ServerLevel level,
                                                             Vec3 bij, GuhNpcEntity.Kind kind, double straal) {
        // The search box is a cube of half-size straal, so matches near its corners can be up to
        // straal times the square root of 3 away; the closest by squared distance wins, an earlier
        // match wins ties, and null is returned when none is found.
        GuhNpcEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (GuhNpcEntity n : level.getEntitiesOfClass(GuhNpcEntity.class,
                new AABB(bij, bij).inflate(straal), n1 -> n1.isAlive() && n1.getKind() == kind)) {
            double d = n.distanceToSqr(bij);
            if (d < bestD) {
                bestD = d;
                best = n;
            }
        }
        return best;
    }

    public static @javax.annotation.Nullable CastWezen wezen(net.minecraft.server.level.ServerLevel level,
                                                            Vec3 bij, String wie, double straal) {
        // Same nearest-match search as npc(), selecting live CastWezen by their wie() text instead
        // of by kind.
        CastWezen best = null;
        double bestD = Double.MAX_VALUE;
        for (CastWezen w : level.getEntitiesOfClass(CastWezen.class,
                new AABB(bij, bij).inflate(straal), w1 -> w1.isAlive() && w1.wie().equals(wie))) {
            double d = w.distanceToSqr(bij);
            if (d < bestD) {
                bestD = d;
                best = w;
            }
        }
        return best;
    }
}
