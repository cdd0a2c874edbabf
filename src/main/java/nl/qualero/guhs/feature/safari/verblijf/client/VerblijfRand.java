package nl.qualero.guhs.feature.safari.verblijf.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * De roze rand van een verblijf: een cirkel of rechthoek van deeltjes rond
 * een bord, een tijdje lang zichtbaar.
 */
public final class VerblijfRand {

    /** De standaardrand. */
    private static final DustParticleOptions ROZE = new DustParticleOptions(0xFF5FB4, 1.6f);

    /** Grotere deeltjes op de hoeken van een rechthoek. */
    private static final DustParticleOptions HOEK = new DustParticleOptions(0xFFF07A, 2.0f);

    /**
     * 2400 ticks, which is two minutes at 20 ticks per second.
     */
    static final int DUUR = 20 * 120;

    /**
     * Only one rand exists at a time. Showing another bord replaces it.
     */
    @Nullable private static BlockPos bord;
    private static boolean rechthoek;
    private static int straal;
    private static int breedte;
    private static int diepte;
    private static int over;

    static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    /** Staat de rand van dit bord nu aan? */
    static boolean aan(BlockPos pos) {
        return bord != null && bord.equals(pos) && over > 0;
    }

    /**
     * Aan/uit: staat de rand van dit bord aan, dan gaat hij uit; anders
     * gaat hij twee minuten aan.
     */
    static void wissel(CompoundTag data) {
        BlockPos pos = BlockPos.of(data.getLongOr("Pos", 0L));
        if (aan(pos)) {
            bord = null;
            over = 0;
        } else toon(data, DUUR);
    }

    /**
     * Teken de rand van dit bord een tijdje lang: een cirkel met de straal,
     * of een rechthoek met de halve breedte en diepte.
     */
    static void toon(CompoundTag data, int ticks) {
        bord = BlockPos.of(data.getLongOr("Pos", 0L));
        rechthoek = data.getBooleanOr("Rechthoek", false);
        // Any size missing from the packet defaults to 12.
        straal = data.getIntOr("Straal", 12);
        breedte = data.getIntOr("Breedte", 12);
        diepte = data.getIntOr("Diepte", 12);
        // The longer remaining time is kept. With ticks set to 0 (vernieuw), only the sizes
        // change.
        over = Math.max(over, ticks);
    }

    /**
     * Staat de rand van dit bord aan, dan neemt hij de nieuwe maten over
     * zonder langer te blijven staan.
     */
    static void vernieuw(CompoundTag data) {
        if (aan(BlockPos.of(data.getLongOr("Pos", 0L)))) toon(data, 0);
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // over counts down every client tick, including the ticks that draw nothing.
        if (bord == null || over <= 0 || level == null || mc.player == null) return;
        over--;
        // Verder dan 96 blokken van het bord: uit.
        if (mc.player.blockPosition().distSqr(bord) > 96.0 * 96.0) {
            bord = null;
            over = 0;
            return;
        }
        // Eens per vier ticks.
        if (level.getGameTime() % 4 != 0) return;
        // Ongeveer een punt per blok langs de rand.
        int n = rechthoek ? (breedte + diepte) * 4 : (int) Math.ceil(2 * Math.PI * straal);
        for (int i = 0; i < n; i++) {
            int x, z;
            if (rechthoek) {
                // t runs from 0 up to just under 4. Its whole part picks the side, and f is the
                // fraction along that side. The sides are walked in order: z = -diepte, then x =
                // +breedte, then z = +diepte, then x = -breedte.
                double t = (double) i / n * 4, f = t - (int) t;
                int kant = (int) t;
                x = bord.getX() + (switch (kant) {
                    case 0 -> (int) Math.round(-breedte + f * 2 * breedte);
                    case 1 -> breedte;
                    case 2 -> (int) Math.round(breedte - f * 2 * breedte);
                    default -> -breedte;
                });
                z = bord.getZ() + (switch (kant) {
                    case 0 -> -diepte;
                    case 1 -> (int) Math.round(-diepte + f * 2 * diepte);
                    case 2 -> diepte;
                    default -> (int) Math.round(diepte - f * 2 * diepte);
                });
            } else {
                double hoek = (double) i / n * Math.PI * 2;
                x = bord.getX() + (int) Math.round(Math.cos(hoek) * straal);
                z = bord.getZ() + (int) Math.round(Math.sin(hoek) * straal);
            }
            // Alleen in geladen chunks.
            if (!level.isLoaded(new BlockPos(x, bord.getY(), z))) continue;
            // The particle sits on the highest motion-blocking block, ignoring leaves.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Only points exactly on a rectangle corner get the larger particle. Point 0 is always
            // the corner (-breedte, -diepte).
            boolean hoek = rechthoek && Math.abs(x - bord.getX()) == breedte
                    && Math.abs(z - bord.getZ()) == diepte;
            level.addParticle(hoek ? HOEK : ROZE, x + 0.5, y + 0.25, z + 0.5,
                    0, 0.01, 0);
            // Een tweede deeltje iets hoger.
            level.addParticle(ROZE, x + 0.5, y + 1.1, z + 0.5, 0, 0.01, 0);
        }
    }

    private VerblijfRand() {}
}
