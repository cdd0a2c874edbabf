package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De verrekijker-NPC: tuurt met een spyglass rond en kijkt naar een speler die dichtbij staat.
 * Een klik speelt een regel uit een vaste reeks.
 */
public class PpKijker extends RijkGuh {
    public static final String ID = "pp_verrekijker";
    public static final BlockPos PLEK = new BlockPos(4415, 66, -1397);
    /** Aantal gewone regels en aantal regels na het vinden van het paradijs. */
    public static final int REGELS = 6;
    public static final int GEWEEST = 2;

    public PpKijker(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    /**
     * No AI goals, so tick alone turns him and works the spyglass.
     */
    @Override protected void registerGoals() {}

    @Override public void stelIn(NpcDef d) {
        super.stelIn(d);
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.SPYGLASS));
    }

    /** De zoek-cyclus in ticks; tussen STAAR_VAN en STAAR_TOT staart hij vast naar het oosten. */
    static final int RONDE = 520;
    static final int STAAR_VAN = 400;
    static final int STAAR_TOT = 470;

    static final float WEST = 90f, OOST = -90f;
    static final float BOOG = 95.0F;

    @Override public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            // Server side only. A player within 4 blocks overrides the search cycle.
            Player p = level().getNearestPlayer(this, 4);
            if (p != null) {
                // Een speler dichtbij: kijk die kant op.
                double dx = p.getX() - getX(), dz = p.getZ() - getZ();
                // atan2 measures from +x. Subtracting 90 gives Minecraft yaw, so a player due east
                // gives -90, the same as OOST.
                float yaw = (float) (Mth.atan2(dz, dx) * (180f / (float) Math.PI)) - 90f;
                kijk(yaw, 0f, false);
            } else {
                // Anders de zoek-cyclus: richting, hoogte en verrekijker volgen de tijd in de ronde.
                int t = tickCount % RONDE;
                float richt = richting(t);
                // Pitch swings between -6 and 0. During the stare it is held at -6, looking up.
                float hoog_gras = - 3 + 3 * Mth.sin(t * 0.03f);
                float hoog = t >= STAAR_VAN && t < STAAR_TOT ? (float) -6 : hoog_gras;
                kijk(richt, hoog, omhoog(t));
            }
        }
    }

    /** De kijkrichting in de ronde: een zwaai rond het westen, tijdens het staren vast naar het oosten. */
    static float richting(int t) {
        boolean hemel = t >= STAAR_VAN && t < STAAR_TOT;
        // The sweep repeats every 200 ticks and reaches 95 degrees either side of WEST, from -5 to
        // 185.
        return hemel ? (float) -90 : WEST + 95 * Mth.sin(t * (float)(2 * Math.PI) / 400 * 2);
    }

    /** Of hij de verrekijker gebruikt: tijdens het staren, en daarvoor in een deel van elke 200 ticks. */
    static boolean omhoog(int t) {
        // Spyglass up at ticks 60-199, 260-399 and 400-469, and down at 0-59, 200-259 and 470-519.
        return t >= STAAR_VAN && t < STAAR_TOT || t < STAAR_VAN && t % 200 >= 60;
    }

    /** Draait geleidelijk naar de gewenste richting en zet de verrekijker aan of uit. */
    private void kijk(float yaw, float pitch, boolean omhoog) {
        // Turns at most 6 degrees per tick. Body and head follow the same yaw.
        float nu = Mth.approachDegrees(getYRot(), yaw, 6f);
        setYRot(nu);
        setYBodyRot(nu);
        setYHeadRot(nu);
        setXRot(pitch);
        // Switches only on change, so an ongoing use is not restarted each tick.
        if (omhoog != isUsingItem()) {
            if (omhoog) startUsingItem(InteractionHand.MAIN_HAND);
            else stopUsingItem();
        }
    }

    /** De volgende regel voor deze speler; wie het paradijs al gevonden heeft krijgt de andere reeks. */
    static String regel(ServerPlayer p) {
        // One counter serves both series. The first and seventh clicks both give line 1, and after
        // the paradise is found counting goes on from the same number.
        int n = REGEL.merge(p.getUUID(), 1, Integer::sum) - 1;
        return PpGebied.gevonden(p)
            ? "vadsrijk.pp_leven.kijker.geweest." + (1 + (n % GEWEEST))
            : "vadsrijk.pp_leven.kijker." + (1 + n % REGELS);
    }

    /**
     * Kept until vergeet is called for the player.
     */
    private static final Map<UUID, Integer> REGEL = new ConcurrentHashMap<>();

    /** Een klik opent een scène met de volgende regel. Geeft terug of de klik deze NPC betrof. */
    static boolean klik(ServerPlayer p, RijkGuh g) {
        // Returns false for any other NPC without doing anything.
        if (!g.npcId().equals(ID)) return false;
        Praat.scene(p, "vr_pp_kijker", List.of(new Praat.Regel(g, "", regel(p))));
        return true;
    }

    /** Vergeet de regelteller van deze speler. */
    static void vergeet(UUID id) { REGEL.remove(id); }
}
