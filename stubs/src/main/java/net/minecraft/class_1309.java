// Stand-in for Minecraft's LivingEntity, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1309 {
    private final Map<class_1268, class_1799> hands = new EnumMap<>(class_1268.class);

    /** getStackInHand */
    public class_1799 method_5998(class_1268 hand) {
        return this.hands.getOrDefault(hand, class_1799.EMPTY);
    }

    public void setStackInHand(class_1268 hand, class_1799 stack) {
        this.hands.put(hand, stack);
    }
}
