// Stand-in for Minecraft's MutableText, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String string;
    private class_2583 style = class_2583.field_24360;

    class_5250(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return this.string;
    }

    @Override
    public class_2583 getStyle() {
        return this.style;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        this.style = switch (formatting) {
            case field_1067 -> this.style.method_10982(true);
            case field_1056 -> this.style.method_10978(true);
            case field_1073 -> this.style.method_30938(true);
        };
        return this;
    }

    /** fillStyle: what styleOverride sets wins, the rest stays. */
    public class_5250 method_27696(class_2583 styleOverride) {
        this.style = styleOverride.withParent(this.style);
        return this;
    }
}
