// Stand-in for Minecraft's Style, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** Bold, italic and underline; null means not set, so a parent style can supply it. */
public record class_2583(Boolean bold, Boolean italic, Boolean underlined) {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    /** withBold */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(bold, this.italic, this.underlined);
    }

    /** withItalic */
    public class_2583 method_10978(Boolean italic) {
        return new class_2583(this.bold, italic, this.underlined);
    }

    /** withUnderline */
    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(this.bold, this.italic, underlined);
    }

    public class_2583 withParent(class_2583 parent) {
        return new class_2583(this.bold != null ? this.bold : parent.bold,
                this.italic != null ? this.italic : parent.italic,
                this.underlined != null ? this.underlined : parent.underlined);
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(this.bold);
    }

    public boolean isItalic() {
        return Boolean.TRUE.equals(this.italic);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(this.underlined);
    }
}
