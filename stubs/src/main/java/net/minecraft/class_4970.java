// Stand-in for Minecraft's AbstractBlock, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public abstract class class_4970 {
    /** The settings only matter to the world's physics, which is left out. */
    protected class_4970(class_2251 settings) {
    }

    /** onUse: the player uses the block with an empty hand. */
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.field_5811;
    }

    /** Settings */
    public static class class_2251 {
        private float strength;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        /** Sets hardness and blast resistance alike. */
        public class_2251 method_9632(float strength) {
            this.strength = strength;
            return this;
        }
    }
}
