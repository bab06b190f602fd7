// Stand-in for Minecraft's Item, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final int maxCount;

    public class_1792(class_1793 settings) {
        this.maxCount = settings.maxCount;
    }

    @Override
    public class_1792 asItem() {
        return this;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    /** Use (right click): by default nothing happens and the stack in that hand stays as it is. */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return new class_1271<>(class_1269.field_5811, user.method_5998(hand));
    }

    /** Settings */
    public static class class_1793 {
        private int maxCount = 64;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }
    }
}
