package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Een mini-planner voor het rijk: taken op een ronde, die elke server-tik
 * meetellen en uitgevoerd worden zodra hun ronde bereikt is.
 */
public final class Later {

	private record Taak(long op, Runnable wat) {
	}

	private static final List<Taak> TAKEN = new ArrayList<>();
	private static long nu;
	private static final Logger LOGGER = LogUtils.getLogger();

	private Later() {
	}

	/** Voer [wat] na zoveel ronden uit (minstens een ronde later). */
	public static synchronized void na(int ticks, Runnable wat) {
		// A delay below 1 becomes 1. Because tick raises nu before it compares, a task runs on the
		// next tick at the earliest.
		TAKEN.add(new Taak(nu + Math.max(1, ticks), wat));
	}

	static void tick(MinecraftServer server) {
		// klaar-gemelde taken eerst apart brengen: wat erin draait mag zelf weer plannen
		List<Runnable> klaar = new ArrayList<>();
		synchronized (Later.class) {
			nu++;
			Iterator<Taak> it = TAKEN.iterator();
			while (it.hasNext()) {
				Taak t = it.next();
				if (t.op() <= nu) {
					klaar.add(t.wat());
					it.remove();
				}
			}
		}
		for (Runnable r : klaar) {
			// A failing task is logged, and the rest of this tick's tasks still run.
			try {
				r.run();
			} catch (RuntimeException e) {
				LOGGER.warn("Vadsrijk wereld: uitgestelde taak faalde", e);
			}
		}
	}

	/**
	 * Only pending tasks are dropped; nu keeps counting.
	 */
	static synchronized void wis() {
		TAKEN.clear();
	}
}
