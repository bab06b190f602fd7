// Stand-in for Minecraft's MatrixStack, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 2D transforms; the z parts are ignored, since everything is drawn flat in call order. */
public class class_4587 {
    private final Deque<AffineTransform> saved = new ArrayDeque<>();
    private AffineTransform current = new AffineTransform();

    /** push */
    public void method_22903() {
        this.saved.push(new AffineTransform(this.current));
    }

    /** pop */
    public void method_22909() {
        this.current = this.saved.pop();
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        this.current.translate(x, y);
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        this.current.scale(x, y);
    }

    public AffineTransform getTransform() {
        return this.current;
    }
}
