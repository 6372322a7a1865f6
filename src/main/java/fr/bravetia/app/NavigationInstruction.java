/*
 * Immutable holder for a navigation instruction: its text, its icon string and the integer
 * shapeIndex it is tied to.
 */
package fr.bravetia.app;

public final class NavigationInstruction {
    public final int shapeIndex;
    public final String text;
    public final String icon;

    public NavigationInstruction(int shapeIndex, String text, String icon) {
        this.shapeIndex = shapeIndex;
        this.text = text;
        this.icon = icon;
    }
}
