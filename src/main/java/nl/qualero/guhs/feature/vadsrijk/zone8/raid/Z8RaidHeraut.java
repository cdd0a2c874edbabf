/*
 * Sets up the zone 8 raid herald: two NPCs near the raid start, their shared role, an extra follow
 * rule and a two-line floating board above the start. init registers the NPC positions and
 * definitions, binds the role to leg and adds volgRegel to NpcVolg.EXTRA. Talking to an NPC with
 * that role ends in leg, which shows either the closed text or the intro lines plus the group
 * status. tick calls bord every hundredth tick value, and bord spawns or repositions the title and
 * body text entities through Dubbel and DungeonBord.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonBord;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * De heraut van de raid: twee NPC's bij de start, een volgregel en een bord.
 */
public final class Z8RaidHeraut {
    /**
     * Both NPC definitions carry this role, and init binds it to leg, so both NPCs give the same
     * reply.
     */
    public static final String ROL = "z8raid_heraut";
    public static final String TOETER = "z8raid_toeter";
    public static final String STIJGBEUGEL = "z8raid_stijgbeugel";

    /**
     * Set on the first init call so later calls return early; init is synchronized, so two threads
     * cannot both pass the check and register the NPCs twice.
     */
    private static boolean klaar;

    private Z8RaidHeraut() {
    }

    /** Registreert de NPC's, de rol en de extra volgregel — eenmaal. */
    public static synchronized void init() {
        if (klaar) {
            return;
        }
        klaar = true;
        // Both NPCs stand 5 blocks toward negative x from the raid start, one 4 blocks toward
        // positive z and one 4 toward negative z, facing 180 and 0 degrees.
        BlockPos toeter = Z8RaidPlekken.start().offset(-5, 0, 4);
        BlockPos knaap = Z8RaidPlekken.start().offset(-5, 0, -4);
        NpcPlekken.NPC.put(TOETER, toeter);
        NpcPlekken.NPC.put(STIJGBEUGEL, knaap);
        Npcs.voegToe(new NpcDef(TOETER, toeter, 180f, GuhVariant.SNOW,
                List.of(GuhClothes.KERMIS_HOED, GuhClothes.KERMIS_JASJE),
                NpcDef.Gedrag.STAAN, ROL, 1.05f));
        Npcs.voegToe(new NpcDef(STIJGBEUGEL, knaap, 0f, GuhVariant.NORMAL,
                List.of(GuhClothes.POLICE_CAP, GuhClothes.BLACK_BOWTIE),
                NpcDef.Gedrag.STAAN, ROL, 1.0f));
        NpcRollen.koppel(ROL, Z8RaidHeraut::leg);
        NpcVolg.EXTRA.add(Z8RaidHeraut::volgRegel);
    }

    public static void leg(ServerPlayer speler) {
        // When the raid is not open for this player, only the gray closed text from
        // Z8Raid.dichtTekst is sent and the intro is skipped.
        if (!Z8Raid.open(speler)) {
            speler.sendSystemMessage(Component.translatable(Z8Raid.dichtTekst(speler)).withStyle(ChatFormatting.GRAY));
            return;
        }
        // Sends the keys heraut.1 to heraut.3; only the first is gold, the other two gray.
        for (int i = 1; i <= 3; i++) {
            speler.sendSystemMessage(Component.translatable("vadsrijk.z8raid.heraut." + i)
                    .withStyle(i == 1 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        // A null group means the raid is free; otherwise halte is capped at 6 before
        // Z8RaidPlekken.deel, so a halte of 9 is shown as stage 6, together with g.n and the queue
        // size.
        Z8Raid.Groep g = Z8Raid.groep();
        speler.sendSystemMessage(g == null
                ? Component.translatable("vadsrijk.z8raid.wacht.vrij").withStyle(ChatFormatting.GREEN)
                : Component.translatable("vadsrijk.z8raid.wacht.bezet",
                        g.n, Z8RaidPlekken.deel(Math.min(6, g.halte)), Z8Raid.RIJ.size())
                        .withStyle(ChatFormatting.GOLD));
    }

    /** Volgregel voor wie in zone 8 zonder groep is, zone 8 af heeft en de raid nog niet cleared. */
    @Nullable
    static NpcPayloads.VolgRegel volgRegel(ServerPlayer speler) {
        // Every condition must pass: in Vadsrijk, not in a raid group, standing in zone Z8, quest
        // flag zone8_klaar set, and no clear flag, which Z8RaidLoot.clearKist sets after a clear.
        if (!Vadsrijk.in(speler) || Z8Raid.inGroep(speler)
                || VadsrijkZones.zoneVan(speler.getX(), speler.getY(), speler.getZ()) != VadsrijkZones.Zone.Z8
                || !Questlog.vlag(speler, "zone8_klaar")
                || Spelers.data(speler).extra("z8raid").getBooleanOr("clear", false)) {
            return null;
        }
        return volgRegel();
    }

    /**
     * Builds the same rule for every player, with its target position at the raid start; the
     * player-specific checks live only in the overload above.
     */
    static NpcPayloads.VolgRegel volgRegel() {
        String k = "vadsrijk.z8raid.volg.";
        return new NpcPayloads.VolgRegel("z8raid",
                false,
                Component.translatable(k + "titel"), Component.translatable(k + "wat"),
                Component.translatable(k + "waar"), Optional.of(Component.translatable(k + "extra")),
                Optional.of(Z8RaidPlekken.start()));
    }

    // === bord =============================================================================

    static void tick(ServerLevel sl, long nu) {
        // Only tick values that are multiples of 100 do any work; the board is then checked with
        // the wait condition on.
        if (nu % 100 != 0) {
            return;
        }
        bord(sl, true);
    }

    /**
     * Returns 1 when the board lines were checked or placed and 0 when it was skipped; with wacht
     * false the Dubbel.klaar check is bypassed.
     */
    static int bord(ServerLevel sl, boolean wacht) {
        // The lower text line sits 3 blocks above the bottom centre of the start block.
        Vec3 voet = Vec3.atBottomCenterOf(Z8RaidPlekken.start()).add(0, 3, 0);
        BlockPos chunk = BlockPos.containing(voet);
        // Skipped when the chunk is not loaded, when waiting and Dubbel reports the chunk not
        // ready, or when no player is within 48 blocks (squared distance 2304).
        if (!sl.hasChunkAt(chunk)
                || (wacht && !Dubbel.klaar(sl, chunk))
                || sl.players().stream().noneMatch(p -> p.position().distanceToSqr(voet) < 48 * 48)) {
            return 0;
        }
        Component[] regels = {
                Component.translatable("vadsrijk.z8raid.bord.titel")
                        .withStyle(s -> s.withBold(true).withColor(0xF2C25A)),
                Component.translatable("vadsrijk.z8raid.bord.1").withStyle(ChatFormatting.WHITE)
        };
        for (int i = 0; i < regels.length; i++) {
            // The title line is raised 0.32 blocks above the body line.
            Vec3 p = i == 0 ? voet.add(0, 0.32, 0) : voet;
            String sleutel = "z8raidbord:" + i;
            var bestaand = Dubbel.zoek(sl, sleutel);
            // 0.04 is a squared distance, so a line is only replaced when it has drifted 0.2
            // blocks or more, or when none exists for its key "z8raidbord:0" or "z8raidbord:1".
            if (bestaand == null || bestaand.position().distanceToSqr(p) >= 0.04) {
                if (bestaand != null) {
                    bestaand.discard();
                }
                // The title uses scale 1.7 and the body 0.95; maak may return null, and then no
                // tag is added.
                var tekst = DungeonBord.maak(sl, p, regels[i], i == 0 ? 1.7f : 0.95f, sleutel);
                if (tekst != null) {
                    tekst.addTag("guhs_z8raid_bord");
                }
            }
        }
        return 1;
    }
}
