// Stand-in for Minecraft's CameraType: only the members that the mod calls.
package net.minecraft.client;

/** Where the camera sits: in the head, behind or in front. */
public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;
    private final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }

    public boolean isFirstPerson() { return firstPerson; }

    public boolean isMirrored() { return mirrored; }
}
