/*
 * Collects textured quads into one float array and draws them with a single indexed GL_TRIANGLES
 * call through Vertices. beginBatch resets the counters and can bind a texture, drawSprite or
 * drawSpriteRotated each append four vertices, and endBatch uploads the filled part of the array
 * and draws it. When a batch reaches maxSprites the draw methods flush it themselves and start
 * again, so one begin/end pair may hold more sprites than that. The index pattern is built once in
 * the constructor and serves every batch.
 */
package com.pelrabex;

import javax.microedition.khronos.opengles.GL10;

class SpriteBatch
{
    /**
     * Each vertex is x, y, a third coordinate, u and v, so one sprite takes 4 × 5 = 20 floats.
     */
    private static final int VERTEX_SIZE = 5;
    private static final int VERTICES_PER_SPRITE = 4;
    private static final int INDICES_PER_SPRITE = 6;

    private float[] vertexBuffer;
    private Vertices vertices;
    private int bufferIndex;
    private int maxSprites;
    private int numSprites;
    private float x1;
    private float y1;
    private float z1;
    private float x2;
    private float y2;
    private float z2;
    private float x3;
    private float y3;
    private float z3;
    private float x4;
    private float y4;
    private float z4;
    GL10 gl;
    /**
     * Scratch values reused on every drawSpriteRotated call, so no arrays are allocated per
     * sprite.
     */
    private float DXplus, DYplus, DXminus, DYminus, DZ;
    private float rotatedDbl[] = new float[3];
    private float rotatedDbr[] = new float[3];
    private float rotatedDtl[] = new float[3];
    private float rotatedDtr[] = new float[3];

	SpriteBatch(GL10 gl, int maxSprites)
    {
		this.gl = gl;
    	
        this.vertexBuffer = new float[maxSprites * VERTICES_PER_SPRITE * VERTEX_SIZE];

        this.vertices = new Vertices(gl, maxSprites * VERTICES_PER_SPRITE, maxSprites * INDICES_PER_SPRITE, false, true, false);
        this.bufferIndex = 0;
        this.maxSprites = maxSprites;
        this.numSprites = 0;
        
        short[] indices = new short[maxSprites * INDICES_PER_SPRITE];
        int len = indices.length;
        short j = 0;
        
        // Each quad becomes two triangles sharing corners 0 and 2; for sprite 1, j is 4 and the
        // indices are 4,5,6,6,7,4. Indices are shorts, so they stay correct only while 4 ×
        // maxSprites − 1 is at most 32767, which means maxSprites up to 8192.
        for (int i = 0; i < len; i += INDICES_PER_SPRITE, j += VERTICES_PER_SPRITE)
        {
            indices[i + 0] = (short) (j + 0);
            indices[i + 1] = (short) (j + 1);
            indices[i + 2] = (short) (j + 2);
            indices[i + 3] = (short) (j + 2);
            indices[i + 4] = (short) (j + 3);
            indices[i + 5] = (short) (j + 0);
        }
        this.vertices.setIndices(indices, 0, indices.length);
    }

	/**
	 * Every sprite drawn until another texture is bound uses this texture, including sprites drawn
	 * after an automatic flush.
	 */
	void beginBatch(int textureId)
    {
        this.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        this.numSprites = 0;
        this.bufferIndex = 0;
    }

	void beginBatch()
    {
        this.numSprites = 0;
        this.bufferIndex = 0;
    }

	/**
	 * Counters are not reset here, so without beginBatch the next endBatch draws these sprites
	 * again along with any new ones.
	 */
	void endBatch()
    {
        if (this.numSprites > 0)
        {
            this.vertices.setVertices(this.vertexBuffer, 0, this.bufferIndex);
            this.vertices.bind();
            this.vertices.draw(GL10.GL_TRIANGLES, 0, this.numSprites * INDICES_PER_SPRITE);
            this.vertices.unbind();
        }
    }

	void drawSprite(float x, float y, float width, float height, TextureRegion region, float angle)
    {
        // Full batch: draw what is buffered and restart at the front of the array before adding
        // this sprite.
        if(this.numSprites == this.maxSprites)
        {
            endBatch();
            this.numSprites = 0;
            this.bufferIndex = 0;
        }

        // Example: x=10, y=20, width=4, height=2 gives corners from (8,19) to (12,21), written
        // bottom-left, bottom-right, top-right, top-left with v2 on the bottom edge.
        float halfWidth = width / 2;
        float halfHeight = height / 2;

        float x1 = x - halfWidth;
        float y1 = y - halfHeight;

        float x2 = x + halfWidth;
        float y2 = y + halfHeight;

        this.vertexBuffer[this.bufferIndex++] = x1;
        this.vertexBuffer[this.bufferIndex++] = y1;
        // The angle fills the third slot of each vertex; the corners themselves are not rotated
        // here.
        this.vertexBuffer[this.bufferIndex++] = angle;
        this.vertexBuffer[this.bufferIndex++] = region.u1;
        this.vertexBuffer[this.bufferIndex++] = region.v2;

        this.vertexBuffer[this.bufferIndex++] = x2;
        this.vertexBuffer[this.bufferIndex++] = y1;
        this.vertexBuffer[this.bufferIndex++] = angle;
        this.vertexBuffer[this.bufferIndex++] = region.u2;
        this.vertexBuffer[this.bufferIndex++] = region.v2;

        this.vertexBuffer[this.bufferIndex++] = x2;
        this.vertexBuffer[this.bufferIndex++] = y2;
        this.vertexBuffer[this.bufferIndex++] = angle;
        this.vertexBuffer[this.bufferIndex++] = region.u2;
        this.vertexBuffer[this.bufferIndex++] = region.v1;

        this.vertexBuffer[this.bufferIndex++] = x1;
        this.vertexBuffer[this.bufferIndex++] = y2;
        this.vertexBuffer[this.bufferIndex++] = angle;
        this.vertexBuffer[this.bufferIndex++] = region.u1;
        this.vertexBuffer[this.bufferIndex++] = region.v1;

        this.numSprites++;
    }

    /***
     * Rotates a sprite corner offset using the axis components ux, uy and the cosine and sine of the angle.
     */
    private float[] rotateSprite(
    		float cx, float cy, float cz, // corner offset
            float ux, float uy, // axis components
    		float cosv, float sinv, // cosine and sine of the angle
    		float[] out)
    {
    	// Example: ux=0, uy=1, cosv=1, sinv=0 maps offset (−2,−1) to (−2,0,−1), so width stays
    	// along x while height moves onto the third axis.
    	out[0] = cx * cosv  +  ux * cy * sinv;
    	out[1] = cx * sinv  -  ux * cy * cosv;
    	out[2] = cy * uy;

    	return out;
    }
    
	/**
	 * Builds the four corner offsets around the centre, turns each with rotateSprite, then adds x,
	 * y and z, so cosv and sinv must come from the same angle.
	 */
	void drawSpriteRotated(float x, float y, float width, float height, TextureRegion region, float z, float ux, float uy, float cosv, float sinv)
    {
        if(this.numSprites == this.maxSprites)
        {
            endBatch();
            this.numSprites = 0;
            this.bufferIndex = 0;
        }

        DXplus = width / 2; DXminus = -width / 2;
        DYplus = height / 2; DYminus = -height / 2;
        DZ = 0;

        rotatedDbl = rotateSprite(DXminus,DYminus,DZ, ux,uy, cosv,sinv, rotatedDbl);
        rotatedDbr = rotateSprite(DXplus,DYminus,DZ, ux,uy, cosv,sinv, rotatedDbr);
        rotatedDtr = rotateSprite(DXplus,DYplus,DZ, ux,uy, cosv,sinv, rotatedDtr);
        rotatedDtl = rotateSprite(DXminus,DYplus,DZ, ux,uy, cosv,sinv, rotatedDtl);

        // Corners keep the order bottom-left, bottom-right, top-right, top-left to match the
        // constructor's index pattern and the u/v assignment below.
        x1 = rotatedDbl[0]+x; y1 = rotatedDbl[1]+y; z1 = z+rotatedDbl[2];
        x2 = rotatedDbr[0]+x; y2 = rotatedDbr[1]+y; z2 = z+rotatedDbr[2];
        x3 = rotatedDtr[0]+x; y3 = rotatedDtr[1]+y; z3 = z+rotatedDtr[2];
        x4 = rotatedDtl[0]+x; y4 = rotatedDtl[1]+y; z4 = z+rotatedDtl[2];

        this.vertexBuffer[this.bufferIndex++] = x1;
        this.vertexBuffer[this.bufferIndex++] = y1;
        this.vertexBuffer[this.bufferIndex++] = z1;
        this.vertexBuffer[this.bufferIndex++] = region.u1;
        this.vertexBuffer[this.bufferIndex++] = region.v2;

        this.vertexBuffer[this.bufferIndex++] = x2;
        this.vertexBuffer[this.bufferIndex++] = y2;
        this.vertexBuffer[this.bufferIndex++] = z2;
        this.vertexBuffer[this.bufferIndex++] = region.u2;
        this.vertexBuffer[this.bufferIndex++] = region.v2;

        this.vertexBuffer[this.bufferIndex++] = x3;
        this.vertexBuffer[this.bufferIndex++] = y3;
        this.vertexBuffer[this.bufferIndex++] = z3;
        this.vertexBuffer[this.bufferIndex++] = region.u2;
        this.vertexBuffer[this.bufferIndex++] = region.v1;

        this.vertexBuffer[this.bufferIndex++] = x4;
        this.vertexBuffer[this.bufferIndex++] = y4;
        this.vertexBuffer[this.bufferIndex++] = z4;
        this.vertexBuffer[this.bufferIndex++] = region.u1;
        this.vertexBuffer[this.bufferIndex++] = region.v1;

        this.numSprites++;
    }
}
