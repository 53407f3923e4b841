// Stand-in for Minecraft's blaze3d VertexConsumer, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3fc;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    default VertexConsumer addVertex(Vector3fc position) {
        return addVertex(position.x(), position.y(), position.z());
    }
}
