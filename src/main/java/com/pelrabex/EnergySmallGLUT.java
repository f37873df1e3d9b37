/*
 * Builds and draws OpenGL ES 1.1 geometry: a sphere-shaped mesh of triangles coloured from a
 * per-angle value matrix held in GlobalState, a flat rectangular panel frame with small marks, and
 * a plus-shaped marker for each roof direction. setCachedMatrixDataTriangles must run first: it
 * fills the vertex and colour lists, wraps them in FloatBuffers and sets matrixCreated, which each
 * draw method checks before drawing. setRoofVectors builds the roof markers and setRoofIndices
 * picks their colours, and draw_roof needs both. The non-private methods other than the
 * constructor are synchronized, so rebuilding and drawing never overlap.
 */
package com.pelrabex;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

class EnergySmallGLUT extends SmallGLUT{
    /**
     * Anchor of the "panel top" label and its normalized direction; both are set at the end of
     * setCachedMatrixDataTriangles.
     */
    private vector3D paneltop=new vector3D();
    private vector3D paneltopnorm=new vector3D();
    private float colors[];
    private float vertices[];
    private float roofVertices[];
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mColorBuffer;   
    private FloatBuffer roofVertexBuffer;

    private FloatBuffer collectorBuffer;
    /**
     * Four corner points per roof direction, in the order the GL_LINES pass pairs them.
     */
    private List<vector3D> roofVectors=new ArrayList<vector3D>();  
    private int roofIterator=0;
    /**
     * One entry per roof marker drawn; a negative entry draws that marker black, any other value
     * draws it white.
     */
    private int roofIndicesToHighlight[];
    private int howManyRoofSurfaces=0;
    /**
     * Width of the frame bars in collectorArray.
     */
    private float thick=0.1f;
        
    /**
     * 42 vertices (14 triangles) at z = -7: four bars 0.1 thick, six vertices each, frame a 3.2 by
     * 4.4 rectangle, then two three-triangle marks sit on the inner left edge near y = 1.2 and y =
     * -1.2. draw_Collector draws exactly 42 vertices, so changing the triangles here means
     * changing that count too.
     */
    private float collectorArray[] = 
                      {
                       1.6f, 2.2f, -7.0f,
                       1.6f,-2.2f, -7.0f,
                       1.6f-thick,-2.2f, -7.0f,
                       1.6f,2.2f, -7.0f,
                       1.6f-thick,-2.2f, -7.0f,
                       1.6f-thick,2.2f, -7.0f,

                       -1.6f,2.2f,-7.0f,
                       -1.6f,-2.2f, -7.0f,
                       -1.6f+thick,-2.2f, -7.0f,
                       -1.6f,2.2f, -7.0f,
                       -1.6f+thick,-2.2f, -7.0f,
                       -1.6f+thick,2.2f, -7.0f,

                       1.6f,2.2f, -7.0f,
                       1.6f,2.2f-thick, -7.0f,
                       -1.6f,2.2f, -7.0f,
                       1.6f,2.2f-thick, -7.0f,
                       -1.6f,2.2f, -7.0f,
                       -1.6f,2.2f-thick, -7.0f,

                       1.6f,-2.2f, -7.0f,
                       1.6f,-2.2f+thick, -7.0f,
                       -1.6f,-2.2f, -7.0f,
                       1.6f,-2.2f+thick, -7.0f,
                       -1.6f,-2.2f, -7.0f,
                       -1.6f,-2.2f+thick, -7.0f,
                       
                       -1.6f+thick,1.2f,-7.0f,
                       -1.4f+thick,1.4f,-7.0f,
                       -1.4f+thick,1.0f,-7.0f,
                       
                       -1.4f+thick,1.1f, -7.0f,
                       -1.2f+thick,1.1f, -7.0f,
                       -1.4f+thick,1.3f, -7.0f,
                       
                       -1.2f+thick,1.1f, -7.0f,                       
                       -1.4f+thick,1.3f, -7.0f,
                       -1.2f+thick,1.3f, -7.0f,


                       -1.6f+thick,-1.2f,-7.0f,
                       -1.4f+thick,-1.4f,-7.0f,
                       -1.4f+thick,-1.0f,-7.0f,
                       
                       -1.4f+thick,-1.1f, -7.0f,
                       -1.2f+thick,-1.1f, -7.0f,
                       -1.4f+thick,-1.3f, -7.0f,
                       
                       -1.2f+thick,-1.1f, -7.0f,                       
                       -1.4f+thick,-1.3f, -7.0f,
                       -1.2f+thick,-1.3f, -7.0f

                      };

    /**
     * Flat RGBA values, four per vertex in lvectors, in the same order.
     */
    private List<Float> lcolors = new ArrayList<Float>();
    private List<vector3D> lvectors = new ArrayList<vector3D>();        
    /**
     * Checked by every draw method; it is false during a rebuild and when GlobalState has no
     * matrix.
     */
    private boolean matrixCreated=false;
    GlobalState CacheData;
    EnergySmallGLUT(float topa,GlobalState CacheData_){
        super();
        CacheData=CacheData_;
    }                     

    /**
     * Unboxes lcolors into the primitive array that getFloatBufferFromFloatArray takes.
     */
    private void make_color_array(){
        this.colors = null;
        this.colors = new float[lcolors.size()];
        for (int i=0;i<lcolors.size();i++){
            this.colors[i]=lcolors.get(i);
        }
    }       

    /**
     * Flattens lvectors into x,y,z triples with each coordinate negated, mirroring every point
     * through the origin; for example 1,2,3 is stored as -1,-2,-3.
     */
    private synchronized void make_vertices_array(){
        this.vertices = null;
        this.vertices = new float[this.lvectors.size()*3];
        for (int i=0;i<this.lvectors.size();i++){ 
             this.vertices[3*i]=-1 * this.lvectors.get(i).x;
             this.vertices[3*i+1]=-1 * this.lvectors.get(i).y;
             this.vertices[3*i+2]=-1 * this.lvectors.get(i).z;
        }
    }  
    
    /**
     * Applies the same negated flattening to the roof marker corners, so the markers are mirrored
     * into the same space as the sphere.
     */
    private synchronized void make_roof_vertices_array(){
        this.roofVertices = null;
        this.roofVertices = new float[this.roofVectors.size()*3];
        for (int i=0;i<this.roofVectors.size();i++){ 
             this.roofVertices[3*i]=-1 * this.roofVectors.get(i).x;
             this.roofVertices[3*i+1]=-1 * this.roofVectors.get(i).y;
             this.roofVertices[3*i+2]=-1 * this.roofVectors.get(i).z;                   
        }
    } 
    
    
    // Maps a normalized value (0..1) to a blue-green-yellow-red colour ramp.
    private synchronized float[] pointsColors(float tem){
        // Each quarter of the range ramps one channel: 0.1 gives blue 0.4; 0.3 gives blue 0.8 and
        // green 0.2; 0.6 gives green 1 and red 0.4; 0.8 gives red 1 and green 0.8.
        float[] ret = new float[3]; 
        if(tem<0.25f){ret[0]=0;ret[1]=0;ret[2]=tem*4f;}
        else if(tem>=0.25f&&tem<0.5f){ret[2]=1f-((tem-0.25f)*4f);ret[1]=(tem-0.25f)*4f;ret[0]=0;}
        else if(tem>=0.5f&&tem<0.75f){ret[2]=0f;ret[1]=1f;ret[0]=(tem-0.5f)*4f;} 
        else if(tem>=0.75f){ret[1]=1f-((tem-0.75f)*4f);ret[0]=1;ret[2]=0;}                        
                      
        return ret;                                             
    }
    
    synchronized void setCachedMatrixDataTriangles(){               
        // The flag is cleared first and set only after a full rebuild, so it stays false when
        // matrixGL is null.
        matrixCreated=false; 
        lvectors.clear();               
        lcolors.clear();                
        if(CacheData.matrixGL!=null){
            // Rows are read at i and i+1 with i up to 17, and columns at j and j+1 up to 35, so
            // the matrix must have at least 19 rows of at least 36 values.
            float[][] cachedmatrix=CacheData.matrixGL.getAngleEnergyPeriod(); 
            float theta=0;
            float phi=0;
            float max=0;
             // 18 theta bands by 36 phi steps, 10 apart; each cell adds two triangles of six
             // vertices in all, so a rebuild gives 18*36*6 = 3888 vertices.
             for (int i=0;i<18;i++){
                 for (int j=0;j<36;j++){ 
                     
                     
                          // Cell vertex order is (i,j), (i+1,j), (i+1,j+1), then (i,j), (i+1,j+1),
                          // (i,j+1); the colour loop below must follow the same order.
                          if(j<35){
                            vector3D nowy = new vector3D();                                            
                            theta = i * 10;
                            phi = j *10;
                            nowy.setVecFromAngles(theta, phi);                        
                            nowy.mult(20.0f);
                            lvectors.add(nowy);                                                                                                     

                            vector3D nowy1 = new vector3D();                                           
                            theta = (i+1) * 10;
                            phi = j *10;
                            nowy1.setVecFromAngles(theta, phi);                        
                            nowy1.mult(20.0f);                   
                            lvectors.add(nowy1);                       

                            vector3D nowy2 = new vector3D();                                           
                            theta = (i+1) * 10;
                            phi = (j+1) *10;
                            nowy2.setVecFromAngles(theta, phi);                        
                            nowy2.mult(20.0f);                        
                            lvectors.add(nowy2);                                                                          

                            vector3D nowy3 = new vector3D();                                           
                            theta = (i) * 10;
                            phi = (j) *10;
                            nowy3.setVecFromAngles(theta, phi);                        
                            nowy3.mult(20.0f);                        
                            lvectors.add(nowy3);  
                            
                            vector3D nowy4 = new vector3D();                                           
                            theta = (i+1) * 10;
                            phi = (j+1) *10;
                            nowy4.setVecFromAngles(theta, phi);                        
                            nowy4.mult(20.0f);                        
                            lvectors.add(nowy4);

                            vector3D nowy5 = new vector3D();                                           
                            theta = (i) * 10;
                            phi = (j+1) *10;
                            nowy5.setVecFromAngles(theta, phi);                        
                            nowy5.mult(20.0f);                        
                            lvectors.add(nowy5);
                            
                            if(max<cachedmatrix[i][j]) max=cachedmatrix[i][j];
                         }
                          else{
                            // last column wraps around to phi = 0
                            vector3D nowy = new vector3D();                                            
                            theta = i * 10;
                            phi = j *10;
                            nowy.setVecFromAngles(theta, phi);                        
                            nowy.mult(20.0f);
                            lvectors.add(nowy);                                                                                                     

                            vector3D nowy1 = new vector3D();                                           
                            theta = (i+1) * 10;
                            phi = j *10;
                            nowy1.setVecFromAngles(theta, phi);                        
                            nowy1.mult(20.0f);                   
                            lvectors.add(nowy1);                       

                            vector3D nowy2 = new vector3D();                                           
                            theta = (i+1) * 10;
                            // In the last column the j+1 neighbours are the phi = 0 points, so the
                            // final strip joins back onto column 0 and closes the seam.
                            phi = 0 *10;
                            nowy2.setVecFromAngles(theta, phi);                        
                            nowy2.mult(20.0f);                        
                            lvectors.add(nowy2);                                                                          

                            vector3D nowy3 = new vector3D();                                           
                            theta = (i) * 10;
                            phi = (j) *10;
                            nowy3.setVecFromAngles(theta, phi);                        
                            nowy3.mult(20.0f);                        
                            lvectors.add(nowy3);  
                            
                            vector3D nowy4 = new vector3D();                                           
                            theta = (i+1) * 10;
                            phi = 0 *10;
                            nowy4.setVecFromAngles(theta, phi);                        
                            nowy4.mult(20.0f);                        
                            lvectors.add(nowy4);

                            vector3D nowy5 = new vector3D();                                           
                            theta = (i) * 10;
                            phi = 0 *10;
                            nowy5.setVecFromAngles(theta, phi);                        
                            nowy5.mult(20.0f);                        
                            lvectors.add(nowy5);                                              
                          }
                 } 
             }
             
             // Normalized values for the six vertices of a cell; when max is not positive they are
             // never assigned and stay 0, so every vertex gets the colour for 0, which is black.
             float pp0=0;
             float pp1=0;
             float pp2=0;
             float pp3=0;
             float pp4=0;
             float pp5=0;
             for (int i=0;i<18;i++){
                 for (int j=0;j<36;j++){                                             

                    if(max>0){
                        if(j<35){
                            // Dividing by max maps the largest value to 1.0; with max 8, a cell
                            // value of 2 becomes 0.25, which pointsColors turns into pure blue.
                            pp0=cachedmatrix[i][j]/max;
                            pp1=cachedmatrix[i+1][j]/max;
                            pp2=cachedmatrix[i+1][j+1]/max;
                            pp3=cachedmatrix[i][j]/max;
                            pp4=cachedmatrix[i+1][j+1]/max;
                            pp5=cachedmatrix[i][j+1]/max;        

                        }
                        else{
                            // The wrap column takes its j+1 values from column 0, matching the
                            // vertices built above.
                            pp0=cachedmatrix[i][j]/max;
                            pp1=cachedmatrix[i+1][j]/max;
                            pp2=cachedmatrix[i+1][0]/max;
                            pp3=cachedmatrix[i][j]/max;
                            pp4=cachedmatrix[i+1][0]/max;
                            pp5=cachedmatrix[i][0]/max;                                                 
                        }
                     
                    }
                    float[] pp0_=pointsColors(pp0);
                    float[] pp1_=pointsColors(pp1);
                    float[] pp2_=pointsColors(pp2);
                    float[] pp3_=pointsColors(pp3);
                    float[] pp4_=pointsColors(pp4);
                    float[] pp5_=pointsColors(pp5);
               
                
                // Alpha is fixed at 1, giving four floats per vertex in lvectors order, as
                // glColorPointer with size 4 in draw_matrix reads them.
                lcolors.add(pp0_[0]);  
                lcolors.add(pp0_[1]);
                lcolors.add(pp0_[2]);
                lcolors.add(1f);
                lcolors.add(pp1_[0]);
                lcolors.add(pp1_[1]);
                lcolors.add(pp1_[2]);
                lcolors.add(1f);
                lcolors.add(pp2_[0]);
                lcolors.add(pp2_[1]);
                lcolors.add(pp2_[2]);
                lcolors.add(1f);
                lcolors.add(pp3_[0]);
                lcolors.add(pp3_[1]);
                lcolors.add(pp3_[2]);
                lcolors.add(1f);
                lcolors.add(pp4_[0]);
                lcolors.add(pp4_[1]);
                lcolors.add(pp4_[2]);
                lcolors.add(1f);
                lcolors.add(pp5_[0]);
                lcolors.add(pp5_[1]);
                lcolors.add(pp5_[2]);
                lcolors.add(1f);                                     
                 }                                                         
             } 
             
             // Both primitive arrays are rebuilt from the lists and wrapped into the buffers
             // draw_matrix binds.
             make_vertices_array();                                           
             make_color_array();         
             
               mVertexBuffer = getFloatBufferFromFloatArray(vertices);
               mColorBuffer = getFloatBufferFromFloatArray(colors);   
                               
             matrixCreated=true;              
        }
        else{ matrixCreated=false; }  

        
        // The label anchor sits at -1.25, 0, -7, in the frame's z = -7 plane, and its normalized
        // copy goes to drawRotatedC as the direction arguments.
        paneltop.x=-1.25f;paneltop.y=-0.0f;paneltop.z=-7f;
        paneltopnorm=paneltop.normuj(); 
        // The frame buffer is rebuilt on each call, even with no matrix, but draw_Collector draws
        // it only when matrixCreated is true.
        collectorBuffer = getFloatBufferFromFloatArray(collectorArray);                                                

    }              
    
            
    /**
     * Draws the white frame, then the "panel top" label; texturing and blending are switched on
     * only around the text calls and off again afterwards, so later geometry is drawn without
     * them.
     */
    synchronized void draw_Collector(GL11 gl,GLText text){
        if(matrixCreated){                
            // No colour array is bound here, so the constant colour from glColor4f applies to
            // every vertex as long as GL_COLOR_ARRAY is disabled, as draw_matrix leaves it.
            gl.glVertexPointer(3,GL11.GL_FLOAT,0,collectorBuffer);          
            gl.glColor4f(1f,1f,1f,1f);
            gl.glLineWidth(1.0f);
            gl.glDrawArrays(GL11.GL_TRIANGLES, 0, 42);
            
            gl.glEnable(GL11.GL_TEXTURE_2D);            
            gl.glEnable(GL11.GL_BLEND);           
            // Alpha blending lets the transparent parts of the glyph texture show the geometry
            // behind.
            gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);  
            text.setScale(.01f);    
            text.begin(1.0f, 1.0f, 1.0f, 1.0f);
            text.drawRotatedC("panel top", paneltop.x, paneltop.y, paneltop.z,paneltopnorm.x,paneltopnorm.y,paneltopnorm.z);
            text.end();              
            gl.glDisable(GL11.GL_BLEND); 
            gl.glDisable(GL11.GL_TEXTURE_2D);            
           
        }                          
    }    

    
    /**
     * Draws the mesh twice from one vertex buffer: first as triangles coloured per vertex, then as
     * 5-pixel white points at each vertex.
     */
    synchronized void draw_matrix(GL11 gl,GLText text){       
        if(matrixCreated){ 
            gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
            gl.glColorPointer(4,GL11.GL_FLOAT,0,mColorBuffer);                 
            gl.glVertexPointer(3,GL11.GL_FLOAT,0,mVertexBuffer);          
            gl.glDrawArrays(GL11.GL_TRIANGLES, 0, lvectors.size());  
            // The colour array is disabled before the point pass so glColor4f takes effect and
            // later draws are not coloured from mColorBuffer.
            gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
            gl.glColor4f(1f,1f,1f,1f);
            gl.glPointSize(5.0f);
            gl.glDrawArrays(GL11.GL_POINTS, 0, lvectors.size());                         
        }                
    }

    /**
     * For each roof pointing vector in GlobalState, builds four points around a position made from
     * its normalized direction and 3.0f: two offset 0.1 each way along a first axis at right
     * angles to the direction, and two offset 0.1 each way along a second axis at right angles to
     * both. Drawn as GL_LINES pairs, they form a plus-shaped marker 0.2 across.
     */
    synchronized void setRoofVectors(){                    
        roofVectors.clear();
        vector3D versor=new vector3D(1.0f,0.0f,0.0f);
        vector3D versor1=new vector3D(1.0f,0.0f,0.0f);
        vector3D vtemp=new vector3D(0.0f,0.0f,1.0f);
        float halfxy=0.1f;
        for(int i=0;i<CacheData.roofspointingVectors.size();i++){
            vector3D temp0=new vector3D();
            vector3D temp1=new vector3D();
            vector3D temp2=new vector3D();
            vector3D temp3=new vector3D();
            vector3D vabs=new vector3D(CacheData.roofspointingVectors.get(i).normuj(),3.0f);
            
            
            // The reference axis for the first cross product depends on the direction's angles:
            // the z axis when theta exceeds 45, otherwise the x axis.
            if(CacheData.roofspointingVectors.get(i). getDegTheta()>45){
                vector3D vp__=CacheData.roofspointingVectors.get(i).vectorProduct(vtemp);
                vp__=vp__.normuj();
                vector3D vm__=vp__.mult(-1.0f);
                // Crossing the first axis with the direction gives the second axis; both are
                // normalized, so each offset below has length 0.1.
                vector3D vforward=vp__.vectorProduct(CacheData.roofspointingVectors.get(i)).normuj();
                vector3D vmforward=vforward.mult(-1.0f);
                vector3D q=vp__.mult(halfxy); 
                vector3D mq=vm__.mult(halfxy);                 
                vector3D f=vforward.mult(halfxy); 
                vector3D mf=vmforward.mult(halfxy); 
                temp0=vabs.sum(q);
                temp1=vabs.sum(mq);
                temp2=vabs.sum(f);
                temp3=vabs.sum(mf);
            }
            else if((CacheData.roofspointingVectors.get(i). getDegPhi()>45&&CacheData.roofspointingVectors.get(i). getDegPhi()<135)||(CacheData.roofspointingVectors.get(i). getDegPhi()>225&&CacheData.roofspointingVectors.get(i). getDegPhi()<315.0f)){

                vector3D vp__=CacheData.roofspointingVectors.get(i).vectorProduct(versor);                
                vp__=vp__.normuj(); 
                vector3D vm__=vp__.mult(-1.0f);
                vector3D vforward=vp__.vectorProduct(CacheData.roofspointingVectors.get(i)).normuj();                
                vector3D vmforward=vforward.mult(-1.0f);
                vector3D q=vp__.mult(halfxy);
                vector3D mq=vm__.mult(halfxy);
                vector3D f=vforward.mult(halfxy);
                vector3D mf=vmforward.mult(halfxy);
                temp0=vabs.sum(q); 
                temp1=vabs.sum(mq);
                temp2=vabs.sum(f);
                temp3=vabs.sum(mf);
                
            }
            else{

                vector3D vp__=CacheData.roofspointingVectors.get(i).vectorProduct(versor1);                
                vp__=vp__.normuj(); 
                vector3D vm__=vp__.mult(-1.0f);
                vector3D vforward=vp__.vectorProduct(CacheData.roofspointingVectors.get(i)).normuj();                
                vector3D vmforward=vforward.mult(-1.0f);
                vector3D q=vp__.mult(halfxy);
                vector3D mq=vm__.mult(halfxy);
                vector3D f=vforward.mult(halfxy);
                vector3D mf=vmforward.mult(halfxy);
                temp0=vabs.sum(q); 
                temp1=vabs.sum(mq);
                temp2=vabs.sum(f);
                temp3=vabs.sum(mf);  
            }  
            // Order matters: temp0 and temp1 form one segment and temp2 and temp3 the other, and
            // draw_roof reads marker n from vertices 4n to 4n+3.
            roofVectors.add(temp0);
            roofVectors.add(temp1);
            roofVectors.add(temp2);
            roofVectors.add(temp3);            
        } 
                               
        make_roof_vertices_array();
        roofVertexBuffer = getFloatBufferFromFloatArray(this.roofVertices);    

    }
    
    /**
     * Keeps the caller's array itself, not a copy, and its length sets how many markers draw_roof
     * draws. That length must not exceed the number of roof vectors used in setRoofVectors, since
     * each marker reads four vertices from roofVertexBuffer.
     */
    synchronized void setRoofIndices(int[] indices){
        this.roofIndicesToHighlight=indices;
        howManyRoofSurfaces=indices.length;
    }

    /**
     * Draws each selected roof marker as two thick line segments; because only matrixCreated is
     * checked, setRoofVectors and setRoofIndices must have run first.
     */
    synchronized void draw_roof(GL11 gl,GLText text){
            if(matrixCreated){ 
                gl.glVertexPointer(3,GL11.GL_FLOAT,0,roofVertexBuffer);         
                gl.glColor4f(1f,1f,1f,1f);
                   gl.glLineWidth(10.0f);
                
                   for(roofIterator=0;roofIterator<this.howManyRoofSurfaces;roofIterator++){
                       // With indices {2, -1}, marker 0 is drawn white from vertices 0 to 3 and
                       // marker 1 black from vertices 4 to 7.
                       if(this.roofIndicesToHighlight[roofIterator]<0){
                           gl.glColor4f(0f,0f,0f,1f);
                       }
                       else gl.glColor4f(1f,1f,1f,1f);                       
                       gl.glDrawArrays(GL11.GL_LINES, roofIterator*4,4);  
                   }
            }                          
    }    

}
