package com.mojang.blaze3d.vertex;

import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/** Stand-in for the older generation's transform stack (see README), kept in a JOML matrix stack. */
public final class PoseStack {
    private final Matrix4fStack matrix = new Matrix4fStack(32);

    public void pushPose() {
        matrix.pushMatrix();
    }

    public void popPose() {
        matrix.popMatrix();
    }

    public void translate(float x, float y, float z) {
        matrix.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        matrix.scale(x, y, z);
    }

    /** The screen point for a local point. */
    public Vector3f apply(float x, float y) {
        return matrix.transformPosition(new Vector3f(x, y, 0));
    }

    public float scaleX() {
        return matrix.m00();
    }
}
