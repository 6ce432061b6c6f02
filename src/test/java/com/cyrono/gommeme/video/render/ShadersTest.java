/*
 * Compiles each GLSL source in res/raw with the glslangValidator program and checks its exit code.
 * It also reads the renderer's private blend vertices by reflection, to check that setMetaData
 * rebuilds them from scratch instead of scaling the previous result.
 */
package com.cyrono.gommeme.video.render;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The five shaders the GL renderer loads from res/raw compile (Debian's glslangValidator), and the
 * renderer's blend quad follows the video it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class ShadersTest {

    @Test
    public void shadersCompile() throws Exception {
        for (String shader : new String[]{"camera_vertex_shader:vert", "plane_vertex_shader:vert", "plane_fragment_shader:frag",
                "chroma_key_blend_fragment_shader:frag", "chroma_key_3:frag"}) {
            String[] s = shader.split(":");
            // The stage is the text after the colon. The path is relative, so the test must run
            // from the module's directory.
            Process p = new ProcessBuilder("glslangValidator", "-S", s[1], "src/main/res/raw/" + s[0] + ".glsl").redirectErrorStream(true).start();
            // Output is read to the end before waitFor, so a full pipe cannot stall the validator.
            // Errors are merged in to give the failure message.
            String log = new String(p.getInputStream().readAllBytes());
            assertEquals(s[0] + ": " + log, 0, p.waitFor());
        }
    }

    /** A second setMetaData scales the unit quad afresh: mode 310 twice, mode 300 landscape then portrait. */
    @Test
    public void setMetaDataAgainStartsFromTheUnitQuad() throws Exception {
        Field vertices = ChromaKeyRenderer.class.getDeclaredField("blendVertices");
        vertices.setAccessible(true);
        ChromaKeyRenderer made = new ChromaKeyRenderer(RuntimeEnvironment.getApplication(), 310);
        made.setMetaData(1080, 1920, 1080, 2340, 0);
        // Cloned because the second call may write into the same array, which would make the
        // comparison pass trivially.
        float[] once = ((float[]) vertices.get(made)).clone();
        made.setMetaData(1080, 1920, 1080, 2340, 0);
        assertArrayEquals(once, (float[]) vertices.get(made), 1e-6f);

        ChromaKeyRenderer mixed = new ChromaKeyRenderer(RuntimeEnvironment.getApplication(), 300);
        mixed.setMetaData(1920, 1080, 1080, 2340, 0);
        mixed.setMetaData(720, 1280, 1080, 2340, 0);
        // The expected x extent, 0.5625, equals 720 / 1280, so nothing of the earlier 1920x1080
        // call remains.
        assertArrayEquals(new float[]{-0.5625f, -1, 0, 0.5625f, -1, 0, -0.5625f, 1, 0, 0.5625f, 1, 0},
                (float[]) vertices.get(mixed), 1e-6f);
    }
}
