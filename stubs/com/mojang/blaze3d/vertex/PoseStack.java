// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack (plain host replacement, not the game's code).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps only the 2D part of the pose (translation and scale), so GuiGraphics can record text at
 * the position it would appear on screen.
 */
public class PoseStack {
    private double tx;
    private double ty;
    private double sx = 1.0;
    private double sy = 1.0;
    private final Deque<double[]> saved = new ArrayDeque<>();

    public void m_85836_() {
        saved.push(new double[] {tx, ty, sx, sy});
    }

    public void m_85849_() {
        double[] p = saved.pop();
        tx = p[0];
        ty = p[1];
        sx = p[2];
        sy = p[3];
    }

    public void m_252880_(float x, float y, float z) {
        tx += x * sx;
        ty += y * sy;
    }

    public void m_85841_(float x, float y, float z) {
        sx *= x;
        sy *= y;
    }

    /** Host helper: screen x of a point given in the current pose. */
    public int screenX(double x) {
        return (int) Math.round(tx + x * sx);
    }

    /** Host helper: screen y of a point given in the current pose. */
    public int screenY(double y) {
        return (int) Math.round(ty + y * sy);
    }

    /** Host helper: horizontal scale of the current pose. */
    public double scaleX() {
        return sx;
    }

    /** Host helper: vertical scale of the current pose. */
    public double scaleY() {
        return sy;
    }
}
