/*
 * Converts a pixel rectangle at (x, y) of size width by height into texture coordinates normalized
 * by the full region's width and height.
 */
package com.pelrabex;

class TextureRegion {
    public float u1, v1;
    float u2, v2;
    TextureRegion(float regionWidth, float regionHeight, float x, float y, float width, float height){
        this.u1 = x / regionWidth;
        this.v1 = y / regionHeight;
        this.u2 = this.u1 + width / regionWidth;
        this.v2 = this.v1 + height / regionHeight;
    }
}
