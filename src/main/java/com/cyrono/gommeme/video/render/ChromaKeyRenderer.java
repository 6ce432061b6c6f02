/*
 * Renders one frame with OpenGL ES 2.0 in one of three modes fixed at construction. Mode 300 draws
 * the camera texture as a full plane, then alpha-blends a scaled, rotated video texture over it.
 * Mode 310 draws only the video texture through the color-selection program. Mode 320 draws only
 * the camera texture through that program. The constructor compiles programs and caches locations,
 * setMetaData and setCameraSize shape the vertex buffers and orientation, and the selection
 * setters feed per-frame uniforms. setMetaData must precede setCameraSize because the latter reads
 * the display size, and draw needs its mode's buffers built first.
 */
package com.cyrono.gommeme.video.render;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

public class ChromaKeyRenderer {

    /**
     * Unit quad in clip space, three floats per vertex in triangle-strip order (bottom-left,
     * bottom-right, top-left, top-right). setCameraSize copies it back before stretching, so
     * repeated calls never compound.
     */
    private final float[] defaultPlaneVertices = {
            -1.0f,-1.0f,0.0f,
            1.0f,-1.0f,0.0f,
            -1.0f,1.0f,0.0f,
            1.0f,1.0f,0.0f,
    };
    /**
     * Working copy for the mode 300 camera plane; x sits at indices 0, 3, 6, 9 and y at 1, 4, 7,
     * 10.
     */
    private float[] planeVertices = {
            -1.0f,-1.0f,0.0f,
            1.0f,-1.0f,0.0f,
            -1.0f,1.0f,0.0f,
            1.0f,1.0f,0.0f,
    };
    /**
     * One (s,t) pair per vertex in the same order as the quad, spanning the whole texture from
     * (0,0) to (1,1).
     */
    private final float[] defaultPlaneTexCoords = {
            0.0f,0.0f,1.0f,0.0f,0.0f,1.0f,1.0f,1.0f
    };
    /**
     * Built only by setCameraSize in mode 300 and null until then.
     */
    private FloatBuffer planeVertexBuffer;
    private FloatBuffer planeTexCoordBuffer;

    /**
     * -1 means no program; only mode 300 builds this one, and release deletes ids above zero and
     * resets them to -1.
     */
    private int planeProgram = -1;
    private int planePositionLocation, planeTexCoordLocation, planeMvpLocation, planeStMatrixLocation, planeTextureLocation;

    private final float[] defaultBlendVertices = {
            -1.0f,-1.0f,0.0f,
            1.0f,-1.0f,0.0f,
            -1.0f,1.0f,0.0f,
            1.0f,1.0f,0.0f,
    };
    /**
     * Quad for the blend program in all modes; setMetaData shapes it for modes 300 and 310,
     * setCameraSize for mode 320.
     */
    private float[] blendVertices = {
            -1.0f,-1.0f,0.0f,
            1.0f,-1.0f,0.0f,
            -1.0f,1.0f,0.0f,
            1.0f,1.0f,0.0f,
    };
    private final float[] defaultBlendTexCoords = {
            0.0f,0.0f,1.0f,0.0f,0.0f,1.0f,1.0f,1.0f
    };
    private FloatBuffer blendVertexBuffer;
    private FloatBuffer blendTexCoordBuffer;


    private int blendProgram = -1;
    /**
     * Only the constructor branch for the active mode fills these: blendThresholdLocation and
     * transparentLocation in mode 300, blendStMatrixLocation in mode 320, the others as listed
     * there.
     */
    private int blendPositionLocation = -1, blendTexCoordLocation = -1, blendMvpLocation = -1, blendStMatrixLocation = -1, blendTextureLocation, blendThresholdLocation, transparentLocation, eraseThresholdLocation, selectedColorSizeLocation;

    private int backgroundColorLocation;
    /**
     * Three slots match toggleSelectColor's cap of three selected colors and the shader arrays
     * indexed 0 to 2.
     */
    private int[] blendThresholdLocations = new int[3];
    private int[] selectColorLocations = new int[3];

    /**
     * GL name of an external OES texture, assigned by the caller and sampled in modes 300 and 320.
     */
    public int cameraTexture;

    /**
     * External OES texture drawn on unit 1 in modes 300 and 310.
     */
    public int blendTexture;

    /**
     * Texture transform sent as uSTMatrix with cameraTexture; the caller fills it.
     */
    public float[] stMatrix = new float[16];

    /**
     * Scratch matrix rebuilt at the start of every mode's draw.
     */
    private float[] mvpMatrix = new float[16];
    /**
     * Set by setMetaData from video size and rotation; used by modes 300 and 310.
     */
    private float[] orientationMatrix = new float[16];
    private float[] scaleMatrix = new float[16];
    private float[] rotationMatrix = new float[16];

    /**
     * Stored by setMetaData and read by setCameraSize to fit the camera aspect.
     */
    private int displayWidth;
    private int displayHeight;

    /**
     * Read only by the mode 300 overlay: scale shrinks it uniformly and the offsets shift it in
     * scaled units.
     */
    public float scale = 0.5f;
    public float offsetX = 0f;
    public float offsetY = 0f;

    private float transparency = 1f;
    /**
     * Sent as an int uniform in modes 310 and 320.
     */
    private int eraseThreshold = 10;
    /**
     * Slider value, only read in mode 300; setMetaData resets it to 20 in that mode.
     */
    private int threshold = 30;
    /**
     * RGBA in 0..1; stays all zero until setBackgroundColor sets it with alpha 1.
     */
    private float[] backgroundColor = {0f, 0f, 0f, 0f};
    /**
     * Both maps are keyed by the packed color int passed to toggleSelectColor; a selected color
     * with no threshold entry falls back to 30 in draw.
     */
    private HashMap<Integer, float[]> selectColors = new HashMap<>();
    private HashMap<Integer, Integer> colorThresholds = new HashMap<>();

    private int mode = 300;


    /**
     * Must run on a thread with a current GL context. A mode other than 300, 310 or 320 builds no
     * program, and draw then only clears the screen.
     */
    public ChromaKeyRenderer(Context context, int mode) {

        this.mode = mode;

        if (mode == 300) {
            // Mode 300 needs two programs: one with uSTMatrix for the camera plane and a blend
            // program built from the plane vertex shader, which takes no texture matrix.
            planeProgram = GlUtil.createProgram(GlUtil.readRawResource(context, R.raw.camera_vertex_shader), GlUtil.readRawResource(context,R.raw.plane_fragment_shader));
            planePositionLocation = GLES20.glGetAttribLocation(planeProgram, "a_Position");
            GlUtil.checkLocation(planePositionLocation, "a_Position");
            planeTexCoordLocation = GLES20.glGetAttribLocation(planeProgram, "vTexCoord");
            GlUtil.checkLocation(planeTexCoordLocation, "vTexCoord");
            planeMvpLocation = GLES20.glGetUniformLocation(planeProgram, "u_MVPMatrix");
            GlUtil.checkLocation(planeMvpLocation, "u_MVPMatrix");
            planeStMatrixLocation = GLES20.glGetUniformLocation(planeProgram, "uSTMatrix");
            GlUtil.checkLocation(planeStMatrixLocation, "uSTMatrix");
            planeTextureLocation = GLES20.glGetUniformLocation(planeProgram, "texture0");
            GlUtil.checkLocation(planeTextureLocation, "texture0");

            blendProgram = GlUtil.createProgram(GlUtil.readRawResource(context, R.raw.plane_vertex_shader), GlUtil.readRawResource(context, R.raw.chroma_key_blend_fragment_shader));
            blendPositionLocation = GLES20.glGetAttribLocation(blendProgram, "a_Position");
            GlUtil.checkLocation(blendPositionLocation, "a_Position");
            blendTexCoordLocation = GLES20.glGetAttribLocation(blendProgram, "vTexCoord");
            GlUtil.checkLocation(blendTexCoordLocation, "vTexCoord");
            blendMvpLocation = GLES20.glGetUniformLocation(blendProgram, "u_MVPMatrix");
            GlUtil.checkLocation(blendMvpLocation, "u_MVPMatrix");
            blendTextureLocation = GLES20.glGetUniformLocation(blendProgram, "texture0");
            GlUtil.checkLocation(blendTextureLocation, "texture0");
            // These lookups skip checkLocation, so a missing uniform leaves -1, and GL ignores
            // uniform calls at location -1.
            blendThresholdLocation = GLES20.glGetUniformLocation(blendProgram, "blendThreshold");
            transparentLocation = GLES20.glGetUniformLocation(blendProgram, "transparent");
        } else if (mode == 310) {
            blendProgram = GlUtil.createProgram(GlUtil.readRawResource(context, R.raw.plane_vertex_shader), GlUtil.readRawResource(context, R.raw.chroma_key_3));
            blendPositionLocation = GLES20.glGetAttribLocation(blendProgram, "a_Position");
            GlUtil.checkLocation(blendPositionLocation, "a_Position");
            blendTexCoordLocation = GLES20.glGetAttribLocation(blendProgram,"vTexCoord");
            GlUtil.checkLocation(blendTexCoordLocation, "vTexCoord");
            blendMvpLocation = GLES20.glGetUniformLocation(blendProgram, "u_MVPMatrix");
            GlUtil.checkLocation(blendMvpLocation, "u_MVPMatrix");
            blendTextureLocation = GLES20.glGetUniformLocation(blendProgram, "texture0");
            GlUtil.checkLocation(blendTextureLocation, "texture0");
            // Array elements are looked up one at a time by their indexed names.
            blendThresholdLocations[0] = GLES20.glGetUniformLocation(blendProgram, "blendThreshold[0]");
            blendThresholdLocations[1] = GLES20.glGetUniformLocation(blendProgram, "blendThreshold[1]");
            blendThresholdLocations[2] = GLES20.glGetUniformLocation(blendProgram, "blendThreshold[2]");
            eraseThresholdLocation = GLES20.glGetUniformLocation(blendProgram, "eraseThreshold");
            selectColorLocations[0] = GLES20.glGetUniformLocation(blendProgram, "select_color[0]");
            selectColorLocations[1] = GLES20.glGetUniformLocation(blendProgram, "select_color[1]");
            selectColorLocations[2] = GLES20.glGetUniformLocation(blendProgram, "select_color[2]");
            selectedColorSizeLocation = GLES20.glGetUniformLocation(blendProgram, "selected_color_size");
            backgroundColorLocation = GLES20.glGetUniformLocation(blendProgram, "background_color");
        } else if (mode == 320) {
            // Same fragment program as mode 310, but with the camera vertex shader so uSTMatrix
            // can be applied to the camera texture.
            blendProgram = GlUtil.createProgram(GlUtil.readRawResource(context, R.raw.camera_vertex_shader), GlUtil.readRawResource(context, R.raw.chroma_key_3));
            blendPositionLocation = GLES20.glGetAttribLocation(blendProgram, "a_Position");
            GlUtil.checkLocation(blendPositionLocation, "a_Position");
            blendTexCoordLocation = GLES20.glGetAttribLocation(blendProgram, "vTexCoord");
            GlUtil.checkLocation(blendTexCoordLocation, "vTexCoord");
            blendMvpLocation = GLES20.glGetUniformLocation(blendProgram, "u_MVPMatrix");
            GlUtil.checkLocation(blendMvpLocation, "u_MVPMatrix");
            blendStMatrixLocation = GLES20.glGetUniformLocation(blendProgram, "uSTMatrix");
            GlUtil.checkLocation(blendStMatrixLocation, "uSTMatrix");
            blendTextureLocation = GLES20.glGetUniformLocation(blendProgram, "texture0");
            GlUtil.checkLocation(blendTextureLocation, "texture0");
            blendThresholdLocations[0] = GLES20.glGetUniformLocation(blendProgram, "blendThreshold[0]");
            blendThresholdLocations[1] = GLES20.glGetUniformLocation(blendProgram, "blendThreshold[1]");
            blendThresholdLocations[2] = GLES20.glGetUniformLocation(blendProgram, "blendThreshold[2]");
            eraseThresholdLocation = GLES20.glGetUniformLocation(blendProgram, "eraseThreshold");
            selectColorLocations[0] = GLES20.glGetUniformLocation(blendProgram, "select_color[0]");
            selectColorLocations[1] = GLES20.glGetUniformLocation(blendProgram, "select_color[1]");
            selectColorLocations[2] = GLES20.glGetUniformLocation(blendProgram, "select_color[2]");
            selectedColorSizeLocation = GLES20.glGetUniformLocation(blendProgram, "selected_color_size");
            backgroundColorLocation = GLES20.glGetUniformLocation(blendProgram, "background_color");
        }
    }

    /**
     * Clears to opaque black and draws for the current mode; only mode 300 uses transform.
     * glFinish at the end blocks until the GPU has run every queued command.
     */
    public void draw(float[] transform) {

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (mode == 300) {
            // Draw plane
            GLES20.glUseProgram(planeProgram);
            ((Buffer) planeVertexBuffer).position(0);
            // Stride 12 is three floats of 4 bytes. The buffer is rewound first because GL reads
            // client arrays from the buffer's current position.
            GLES20.glVertexAttribPointer(planePositionLocation, 3, GLES20.GL_FLOAT, false, 12, planeVertexBuffer);
            GLES20.glEnableVertexAttribArray(planePositionLocation);
            ((Buffer) planeTexCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(planeTexCoordLocation, 2, GLES20.GL_FLOAT, false, 8, planeTexCoordBuffer);
            GLES20.glEnableVertexAttribArray(planeTexCoordLocation);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
            GLES20.glUniform1i(planeTextureLocation, 0);

            // Identity MVP leaves the camera plane exactly as setCameraSize shaped it.
            Matrix.setIdentityM(mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(planeMvpLocation, 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(planeStMatrixLocation, 1, false, stMatrix, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(planePositionLocation);
            GLES20.glDisableVertexAttribArray(planeTexCoordLocation);

            // Draw blend plane
            GLES20.glEnable(GLES20.GL_BLEND);
            // Source-alpha blending gives src*a + dst*(1-a), compositing the overlay over the
            // camera plane already drawn.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glUseProgram(blendProgram);
            Matrix.setIdentityM(mvpMatrix, 0);
            // Scale then translateM yields scale × translate, so offsets are scaled too: scale 0.5
            // and offsetX 0.4 shift the quad by -0.2 in x.
            Matrix.setIdentityM(scaleMatrix, 0);
            scaleMatrix[0] *= scale;
            scaleMatrix[5] *= scale;
            scaleMatrix[10] *= scale;
            Matrix.translateM(scaleMatrix, 0, -offsetX, offsetY, 0f);
            // Each call premultiplies, giving transform × scale × rotation × orientation. A vertex
            // is oriented first, then turned by setRotation, then scaled and shifted, then mapped
            // by the caller's transform.
            Matrix.multiplyMM(mvpMatrix, 0, orientationMatrix, 0, mvpMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, rotationMatrix, 0, mvpMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, scaleMatrix, 0, mvpMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, transform, 0, mvpMatrix, 0);

            // Maps the slider to a fraction: default 30 gives (15+25)*0.01 = 0.40, the 20 set by
            // setMetaData gives 0.35, and 0 to 100 spans 0.25 to 0.75.
            GLES20.glUniform1f(blendThresholdLocation, (threshold * 0.5f + 25) * 0.01f);
            GLES20.glUniform1f(transparentLocation, transparency);

            ((Buffer) blendVertexBuffer).position(0);
            GLES20.glVertexAttribPointer(blendPositionLocation, 3, GLES20.GL_FLOAT, false, 12, blendVertexBuffer);
            GLES20.glEnableVertexAttribArray(blendPositionLocation);
            ((Buffer) blendTexCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(blendTexCoordLocation, 2, GLES20.GL_FLOAT, false, 8, blendTexCoordBuffer);
            GLES20.glEnableVertexAttribArray(blendTexCoordLocation);

            // The overlay uses unit 1 so it does not replace the camera texture bound on unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, blendTexture);
            GLES20.glUniform1i(blendTextureLocation, 1);

            GLES20.glUniformMatrix4fv(blendMvpLocation, 1, false, mvpMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Blending is turned off again so later draws in this context are not blended.
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisableVertexAttribArray(blendPositionLocation);
            GLES20.glDisableVertexAttribArray(blendTexCoordLocation);
        } else if (mode == 310) {
            GLES20.glUseProgram(blendProgram);
            Matrix.setIdentityM(mvpMatrix, 0);
            // Mode 310 applies only the orientation from setMetaData: no scale, offset,
            // setRotation angle or caller transform.
            Matrix.multiplyMM(mvpMatrix, 0, orientationMatrix, 0, mvpMatrix, 0);

            GLES20.glUniform1i(eraseThresholdLocation, eraseThreshold);
            GLES20.glUniform4f(backgroundColorLocation, backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);

            int size = selectColors.size();
            // With nothing selected, one pure green color with threshold 30 is sent and the count
            // set to 1, so the shader always has at least one color.
            if (size == 0) {
                GLES20.glUniform4f(selectColorLocations[0], 0f, 1f, 0f, 1f);
                GLES20.glUniform1i(blendThresholdLocations[0], 30);
                size = 1;
            } else {
                int i = 0;
                // HashMap order is not insertion order, so a color's slot can change after
                // toggles; its threshold goes to the same index i, so pairs stay matched.
                for (Integer key : selectColors.keySet()) {
                    float[] colors = selectColors.get(key);
                    GLES20.glUniform4f(selectColorLocations[i], colors[0], colors[1], colors[2], colors[3]);
                    int thres = colorThresholds.containsKey(key) ? colorThresholds.get(key) : 30;
                    GLES20.glUniform1i(blendThresholdLocations[i], thres);
                    i++;
                }
            }

            // Tells the shader how many of the three slots hold valid colors.
            GLES20.glUniform1i(selectedColorSizeLocation, size);

            ((Buffer) blendVertexBuffer).position(0);
            GLES20.glVertexAttribPointer(blendPositionLocation, 3, GLES20.GL_FLOAT, false, 12, blendVertexBuffer);
            GLES20.glEnableVertexAttribArray(blendPositionLocation);
            ((Buffer) blendTexCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(blendTexCoordLocation, 2, GLES20.GL_FLOAT, false, 8, blendTexCoordBuffer);
            GLES20.glEnableVertexAttribArray(blendTexCoordLocation);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, blendTexture);
            GLES20.glUniform1i(blendTextureLocation, 1);

            GLES20.glUniformMatrix4fv(blendMvpLocation, 1, false, mvpMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(blendPositionLocation);
            GLES20.glDisableVertexAttribArray(blendTexCoordLocation);
        } else if (mode == 320) {
            // Draw blend plane
            GLES20.glUseProgram(blendProgram);
            GLES20.glUniform1i(eraseThresholdLocation, eraseThreshold);
            GLES20.glUniform4f(backgroundColorLocation, backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);

            int size = selectColors.size();
            if (size == 0) {
                GLES20.glUniform4f(selectColorLocations[0], 0f, 1f, 0f, 1f);
                GLES20.glUniform1i(blendThresholdLocations[0], 30);
                size = 1;
            } else {
                int i = 0;
                for (Integer key : selectColors.keySet()) {
                    float[] colors = selectColors.get(key);
                    GLES20.glUniform4f(selectColorLocations[i], colors[0], colors[1], colors[2], colors[3]);
                    int thres = colorThresholds.containsKey(key) ? colorThresholds.get(key) : 30;
                    GLES20.glUniform1i(blendThresholdLocations[i], thres);
                    i++;
                }
            }

            GLES20.glUniform1i(selectedColorSizeLocation, size);

            ((Buffer) blendVertexBuffer).position(0);
            GLES20.glVertexAttribPointer(blendPositionLocation, 3, GLES20.GL_FLOAT, false, 12, blendVertexBuffer);
            GLES20.glEnableVertexAttribArray(blendPositionLocation);
            ((Buffer) blendTexCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(blendTexCoordLocation, 2, GLES20.GL_FLOAT, false, 8, blendTexCoordBuffer);
            GLES20.glEnableVertexAttribArray(blendTexCoordLocation);

            // Mode 320 samples the camera texture on unit 0 with identity MVP and the caller's
            // stMatrix.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
            GLES20.glUniform1i(blendTextureLocation, 0);
            Matrix.setIdentityM(mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(blendMvpLocation, 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(blendStMatrixLocation, 1, false, stMatrix, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(blendPositionLocation);
            GLES20.glDisableVertexAttribArray(blendTexCoordLocation);
        }


        GLES20.glUseProgram(0);
        GLES20.glFinish();
    }


    /**
     * Four bytes per float in a direct, native-order buffer as glVertexAttribPointer needs;
     * rewinding after put is required because put leaves the position at the end.
     */
    private FloatBuffer toFloatBuffer(float[] arr) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(arr.length * 4);
        buffer.order(ByteOrder.nativeOrder());

        FloatBuffer fb = buffer.asFloatBuffer();
        fb.put(arr);
        ((Buffer) fb).position(0);

        return fb;
    }

    /**
     * Needs the GL context current. Cached locations and vertex buffers are left as they are.
     */
    public void release() {
        if (blendProgram > 0) {
            GLES20.glDeleteProgram(blendProgram);
            blendProgram = -1;
        }

        if (planeProgram > 0) {
            GLES20.glDeleteProgram(planeProgram);
            planeProgram = -1;
        }
        selectColors.clear();
        colorThresholds.clear();
    }

    public void clearSelections() {
        selectColors.clear();
        colorThresholds.clear();
    }

    /**
     * Returns true when the color is removed or added; false only when it is new and three are
     * already selected. Example: 0xFF00FF00 gives 0, 255, 0, stored as {0, 1, 0, 1} with threshold
     * 30. Input alpha is dropped from the stored color but stays part of the key.
     */
    public boolean toggleSelectColor(int color) {
        if (selectColors.containsKey(color)) {
            selectColors.remove(color);
            colorThresholds.remove(color);
            return true;
        }

        if (selectColors.size() < 3) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            float[] colors = new float[]{red / 255f, green / 255f, blue / 255f, 1f};

            Logger.logVerbose("Grafika", "[setSelectColor] " + red + ", " + green + ", " + blue);
            selectColors.put(color, colors);
            colorThresholds.put(color, 30);
            return true;
        }

        return false;
    }

    /**
     * Input alpha is ignored; the stored alpha is always 1.
     */
    public void setBackgroundColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        backgroundColor[0] = red / 255f;
        backgroundColor[1] = green / 255f;
        backgroundColor[2] = blue / 255f;
        backgroundColor[3] = 1f;
    }

    public void setThreshold(int value) {
        Logger.logVerbose("Grafika", "[setThreshold] value = " + value);
        threshold = value;
    }
    /**
     * Only read for colors present in selectColors, and a later toggle that adds the color resets
     * its threshold to 30.
     */
    public void setColorThreshold(int color, int threshold) {
        colorThresholds.put(color, threshold);
    }

    /**
     * Replaces the matrix rather than adding to it: angle in degrees about z, read only by mode
     * 300. setMetaData resets it to identity.
     */
    public void setRotation(float angle) {
        Matrix.setRotateM(rotationMatrix, 0, angle, 0f, 0f, 1f);
    }

    /**
     * Uploaded only in mode 300.
     */
    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    /**
     * Fits the camera aspect to the display by stretching one axis of a unit quad: the plane quad
     * in mode 300, the blend quad in mode 320; other modes change nothing. h is the height the
     * camera image would have at display width.
     */
    public void setCameraSize(int camWidth, int camHeight) {
        int h;
        if (mode == 300) {
            h = (int)(((float)(displayWidth * camHeight) / camWidth));

            Logger.logVerbose("Grafika","[setCameraSize] mCamHeight = " + camHeight + ", mCamWidth = " + camWidth);

            for (int i = 0; i < defaultPlaneVertices.length; i++) {
                planeVertices[i] = defaultPlaneVertices[i];
            }

            // Example on a 1080x1920 display: camera 1920x1080 gives h = 607, so wr ≈ 3.163
            // stretches x to ±3.163 and clipping trims the sides. Camera 1080x1920 gives h = 1920,
            // so hr = 1 leaves the square.
            if (displayHeight > h) {
                float wr = (float)displayHeight/h;
                planeVertices[0] = -wr;
                planeVertices[3] = wr;
                planeVertices[6] = -wr;
                planeVertices[9] = wr;
            } else {
                float hr = (float)h/displayHeight;
                planeVertices[1] = -hr;
                planeVertices[4] = -hr;
                planeVertices[7] = hr;
                planeVertices[10] = hr;
            }

            Logger.logVerbose("Grafika","[setCameraSize] PLANEVTX = " + planeVertices[0] + ","+ planeVertices[1] + "," +planeVertices[2]);
            Logger.logVerbose("Grafika","[setCameraSize] PLANEVTX = " + planeVertices[3] + ","+ planeVertices[4] + "," +planeVertices[5]);
            Logger.logVerbose("Grafika","[setCameraSize] PLANEVTX = " + planeVertices[6] + ","+ planeVertices[7] + "," +planeVertices[8]);
            Logger.logVerbose("Grafika","[setCameraSize] PLANEVTX = " + planeVertices[9] + ","+ planeVertices[10] + "," +planeVertices[11]);

            // New buffers replace the old ones, so the next draw uses the new shape.
            planeVertexBuffer = toFloatBuffer(planeVertices);
            planeTexCoordBuffer = toFloatBuffer(defaultPlaneTexCoords);
        } else if (mode == 320) {
            h = (int)(((float)(displayWidth * camHeight) / camWidth));

            Logger.logVerbose("Grafika","[setCameraSize] mCamHeight = " + camHeight + ", mCamWidth = " + camWidth);

            for (int i = 0; i < defaultBlendVertices.length; i++) {
                blendVertices[i] = defaultBlendVertices[i];
            }

            if (displayHeight > h) {
                float wr = (float)displayHeight/h;
                blendVertices[0] = -wr;
                blendVertices[3] = wr;
                blendVertices[6] = -wr;
                blendVertices[9] = wr;
            } else {
                float hr = (float)h/displayHeight;
                blendVertices[1] = -hr;
                blendVertices[4] = -hr;
                blendVertices[7] = hr;
                blendVertices[10] = hr;
            }

            Logger.logVerbose("Grafika","[setCameraSize] BLENDVTX = " + blendVertices[0] + ","+ blendVertices[1] + "," +blendVertices[2]);
            Logger.logVerbose("Grafika","[setCameraSize] BLENDVTX = " + blendVertices[3] + ","+ blendVertices[4] + "," +blendVertices[5]);
            Logger.logVerbose("Grafika","[setCameraSize] BLENDVTX = " + blendVertices[6] + ","+ blendVertices[7] + "," +blendVertices[8]);
            Logger.logVerbose("Grafika","[setCameraSize] BLENDVTX = " + blendVertices[9] + ","+ blendVertices[10] + "," +blendVertices[11]);

            blendVertexBuffer = toFloatBuffer(blendVertices);
            blendTexCoordBuffer = toFloatBuffer(defaultBlendTexCoords);
        }
    }

    /**
     * Stores the display size, resets the rotation and orientation matrices to identity and the
     * blend quad to the unit square. It then shapes both for mode 300 or 310; mode 320 gets only
     * the reset.
     */
    public void setMetaData(int videoWidth, int videoHeight, int displayWidth, int displayHeight, int rotation) {
        Logger.logVerbose("Grafika","[setMetaData] videoW = " + videoWidth + ", videoH = " + videoHeight + ", displayW = " + displayWidth + ", displayH = " + displayHeight + ", rotation = " + rotation);
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;

        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.setIdentityM(orientationMatrix, 0);

        for (int i = 0; i < defaultBlendVertices.length; i++) {
            blendVertices[i] = defaultBlendVertices[i];
        }

        if (mode == 300) {
            // Gives a threshold uniform of 0.35 until setThreshold changes it.
            threshold = 20;
            // Shrinks the short axis to the video aspect: 720x1280 gives x ±0.5625, 1280x720 gives
            // y ±0.5625. A square video takes the else branch with hr = 1.
            if (videoWidth < videoHeight) {
                float wr = (float)videoWidth/videoHeight;
                blendVertices[0] = -wr;
                blendVertices[3] = wr;
                blendVertices[6] = -wr;
                blendVertices[9] = wr;
            } else {
                float hr = (float)videoHeight/videoWidth;
                blendVertices[1] = -hr;
                blendVertices[4] = -hr;
                blendVertices[7] = hr;
                blendVertices[10] = hr;
            }

            Logger.logVerbose("Grafika","[setMetaData] BLENDVTX = " + blendVertices[0] + ","+ blendVertices[1] + "," +blendVertices[2]);
            Logger.logVerbose("Grafika","[setMetaData] BLENDVTX = " + blendVertices[3] + ","+ blendVertices[4] + "," +blendVertices[5]);
            Logger.logVerbose("Grafika","[setMetaData] BLENDVTX = " + blendVertices[6] + ","+ blendVertices[7] + "," +blendVertices[8]);
            Logger.logVerbose("Grafika","[setMetaData] BLENDVTX = " + blendVertices[9] + ","+ blendVertices[10] + "," +blendVertices[11]);

            blendVertexBuffer = toFloatBuffer(blendVertices);
            blendTexCoordBuffer = toFloatBuffer(defaultBlendTexCoords);

            int angle;
            // Degrees about z: rotation 90 gives -90 for portrait and 270 for landscape.
            if (videoWidth < videoHeight) angle = rotation - 180;
            else angle = rotation + 180;

            Matrix.rotateM(orientationMatrix, 0, angle, 0f, 0f, 1f);

        } else if (mode == 310) {
            int min = Math.min(videoWidth, videoHeight);
            int max = Math.max(videoWidth, videoHeight);

            // Ratios of the video's short and long sides to display width and height.
            float dw = (float)min/displayWidth;
            float dh = (float)max/displayHeight;
            // Rotated or landscape video: swap the ratios.
            if (rotation != 0 || videoWidth > videoHeight) {
                // Rotated or landscape video: swap the ratios
                float t = dw;
                dw = dh;
                dh = t;
            }
            // Example: 720x1280 video, rotation 0, 1080x2340 display gives dw ≈ 0.667 and dh ≈
            // 0.547, so r ≈ 1.219 widens x to ±1.219. Equal ratios give r = 1 and leave the quad
            // unchanged.
            if (dh < dw) {
                float r = dw/dh;
                blendVertices[0] *= r;
                blendVertices[3] *= r;
                blendVertices[6] *= r;
                blendVertices[9] *= r;
            } else {
                float r = dh/dw;
                blendVertices[1] *= r;
                blendVertices[4] *= r;
                blendVertices[7] *= r;
                blendVertices[10] *= r;
            }

            Logger.logVerbose("Grafika","[setMetaData] BLENDVTX = " + blendVertices[0] + ","+ blendVertices[1] + "," +blendVertices[2]);
            Logger.logVerbose("Grafika","[setMetaData] BLENDVTX = " + blendVertices[3] + ","+ blendVertices[4] + "," +blendVertices[5]);
            Logger.logVerbose("Grafika","[setMetaData] BLENDVTX = " + blendVertices[6] + ","+ blendVertices[7] + "," +blendVertices[8]);
            Logger.logVerbose("Grafika","[setMetaData] BLENDVTX = " + blendVertices[9] + ","+ blendVertices[10] + "," +blendVertices[11]);

            blendVertexBuffer = toFloatBuffer(blendVertices);
            blendTexCoordBuffer = toFloatBuffer(defaultBlendTexCoords);

            // Unrotated portrait video is mirrored in x, then turned -180. Otherwise y is mirrored
            // and rotation 0 or 180 is raised by 90, so landscape at 0 turns 90 and rotation 180
            // turns 270.
            if (rotation == 0 && videoWidth <= videoHeight) {
                orientationMatrix[0] *= -1;
                Matrix.rotateM(orientationMatrix, 0, rotation - 180, 0f, 0f, 1f);
            } else {
                orientationMatrix[5] *= -1;
                if (rotation == 0 || rotation == 180) rotation += 90;
                Matrix.rotateM(orientationMatrix, 0, rotation, 0f, 0f, 1f);
            }
        }
    }
}
