package nl.qualero.guhs.feature.einde2.vesting;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeReis;
import nl.qualero.guhs.feature.guheinde.MagereCellen;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De magere guhs in de {@code cel_*}-plekken van de vesting. {@link MagereCellen}
 * doet het werk; hier krijgen ze hun tag en wordt geteld hoeveel een speler er
 * heeft bevrijd.
 */
public final class VestingCellen {

    /** Hoeveel er zijn vrijgelaten. */
    public static final String BEVRIJD = "guhs_einde2_vesting_bevrijd";

    /** De guhs die in de cel hoort — onderscheidt ze van de andere magere guhs. */
    public static final String TAG = "guhs_einde2_vesting_cel";

    /** Vanaf zoveel bevrijdingen volgt het tweede advancement. */
    public static final int BEVRIJDER = 6;

    /** Zoekafstand naar een vesting rond de speler. */
    public static final int BEREIK = 48;

    /** Advancement voor de eerste bevrijding. */
    public static final String EERSTE = "einde2_vesting_bevrijd";

    /** Advancement voor {@link #BEVRIJDER} bevrijdingen. */
    public static final String ZES = "einde2_vesting_bevrijder";

    /** Speler en guh van een klik die misschien een voeding wordt. */
    @Nullable
    private static ServerPlayer wacht;
    /**
     * Filled only by voorKlik and emptied by the next naKlik, so at most one pending click exists
     * at a time.
     */
    @Nullable
    private static GuhEntity wachtGuh;

    /** Hoeveel de speler er heeft bevrijd. */
    public static int bevrijd(ServerPlayer speler) {
        // A player without the key has freed 0.
        return GuhQuests.saved(speler).getIntOr(BEVRIJD, 0);
    }

    /** Is dit een van de gevangenen? */
    public static boolean isCelGuh(GuhEntity guh) {
        // Both the lean variant and the tag are needed; lean guhs outside the cells lack the tag.
        return guh.getVariant() == GuhVariant.MAGER
                && guh.entityTags().contains(TAG);
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer speler)) return;
        // Runs once every 100 ticks per player. Adding the entity id spreads players over
        // different ticks.
        if ((speler.tickCount + speler.getId()) % 100 != 0) return;
        if (speler.isSpectator()) return;
        if (!GuheindeFeature.isGuheinde(speler.level())) return;

        ServerLevel level = speler.level();
        StructureStart start = Plekken.bij(level, "mika_vesting", speler.blockPosition(),
                BEREIK);
        // No start within BEREIK (48) blocks, or one not built from the fortress pieces, means no
        // check.
        if (start == null || !E2VestingFeature.modulair(start)) return;

        controleer(level, cellen(start), speler.position());
    }

    /** Alle cel-plekken van de vesting. */
    public static List<BlockPos> cellen(StructureStart start) {
        List<BlockPos> uit = new ArrayList<>();
        // Every place whose id starts with "cel_", at every position it has in this start. Gives
        // an empty list when there are none.
        for (Plekken.Plek plek : Plekken.van("mika_vesting").values()) {
            if (plek.id().startsWith("cel_")) uit.addAll(Plekken.alle(start, plek));
        }
        return uit;
    }

    /**
     * Laat {@link MagereCellen} de cellen controleren en zet {@link #TAG} op
     * elke guh die daarbij nieuw is.
     */
    public static List<GuhEntity> controleer(ServerLevel level, List<BlockPos> cellen, Vec3 bij) {
        // Only guhs returned as new get TAG here.
        List<GuhEntity> nieuw = MagereCellen.controleer(level, cellen, bij);
        for (GuhEntity guh : nieuw) {
            guh.addTag(TAG);
        }
        return nieuw;
    }

    /** Een nieuwe magere guh in de cel, met {@link #TAG}. */
    public static GuhEntity nieuwe(ServerLevel level, BlockPos cel) {
        GuhEntity guh = MagereCellen.nieuweMagere(level, cel);
        guh.addTag(TAG);
        return guh;
    }

    /** Onthoudt een klik met knabbel op een cel-guh die deze speler nog niet voerde. */
    static void voorKlik(PlayerInteractEvent.EntityInteract event) {
        // Cleared first, so an early return never leaves a click from an earlier event pending.
        wacht = null;
        wachtGuh = null;
        // The event also comes for the off hand; only the main hand counts.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getTarget() instanceof GuhEntity guh)) return;
        if (!(event.getEntity() instanceof ServerPlayer speler)) return;
        if (!isCelGuh(guh)) return;
        if (!GuheindeReis.isKnabbel(speler.getMainHandItem())) return;
        // A guh this player already fed is not counted again, so each guh counts at most once per
        // player.
        if (MagereCellen.heeftGevoerd(guh, speler.getUUID())) return;

        wacht = speler;
        wachtGuh = guh;
    }

    /** Telt de klik mee als de guh daarna gevoerd is. */
    static void naKlik(PlayerInteractEvent.EntityInteract event) {
        // Read and cleared before any check, so a pending click lasts for exactly one event.
        ServerPlayer speler = wacht;
        GuhEntity guh = wachtGuh;
        wacht = null;
        wachtGuh = null;

        if (speler == null || guh == null) return;
        // Only the same player and the same guh instance as in voorKlik.
        if (event.getEntity() != speler || event.getTarget() != guh) return;
        // Only counts if the click really fed the guh.
        if (!MagereCellen.heeftGevoerd(guh, speler.getUUID())) return;
        tel(speler);
    }

    /** Telt een bevrijding op en geeft het nieuwe aantal terug. */
    public static int tel(ServerPlayer speler) {
        CompoundTag data = GuhQuests.saved(speler);
        int aantal = data.getIntOr(BEVRIJD, 0) + 1;
        data.putInt(BEVRIJD, aantal);

        // EERSTE is granted on every count; ZES on every count from BEVRIJDER on.
        GuhAdvancements.grant(speler, EERSTE);
        if (aantal >= BEVRIJDER) {
            GuhAdvancements.grant(speler, ZES);
        }

        // With BEVRIJDER 6: count 1 gives "eerste", 6 gives "zes", and 2 to 5 and 7 upward give
        // "teller".
        String sleutel = aantal == 1 ? "gui.guhs.einde2_vesting.bevrijd.eerste"
                : aantal == BEVRIJDER ? "gui.guhs.einde2_vesting.bevrijd.zes"
                : "gui.guhs.einde2_vesting.bevrijd.teller";
        Component regel = Component.translatable(sleutel, aantal)
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        // De mijlpalen in de chat, de rest boven de hotbar.
        if (aantal == 1 || aantal == BEVRIJDER) speler.sendSystemMessage(regel);
        else speler.sendOverlayMessage(regel);

        return aantal;
    }

    private VestingCellen() {}
}
