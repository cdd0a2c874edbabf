// Stand-in for NeoForge's CalculatePlayerTurnEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

/** Fired when the mouse turns the player: the sensitivity can be changed. */
public class CalculatePlayerTurnEvent extends net.neoforged.bus.api.Event {
    private double mouseSensitivity;
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() { return mouseSensitivity; }

    public void setMouseSensitivity(double mouseSensitivity) { this.mouseSensitivity = mouseSensitivity; }

    public boolean getCinematicCameraEnabled() { return cinematicCameraEnabled; }

    public void setCinematicCameraEnabled(boolean enabled) { this.cinematicCameraEnabled = enabled; }
}
