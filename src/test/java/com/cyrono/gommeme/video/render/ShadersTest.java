package com.cyrono.gommeme.video.render;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The five shaders the GL renderer loads from res/raw compile (Debian's glslangValidator).
 */
public class ShadersTest {

    @Test
    public void shadersCompile() throws Exception {
        for (String shader : new String[]{"camera_vertex_shader:vert", "plane_vertex_shader:vert", "plane_fragment_shader:frag",
                "chroma_key_blend_fragment_shader:frag", "chroma_key_3:frag"}) {
            String[] s = shader.split(":");
            Process p = new ProcessBuilder("glslangValidator", "-S", s[1], "src/main/res/raw/" + s[0] + ".glsl").redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes());
            assertEquals(s[0] + ": " + log, 0, p.waitFor());
        }
    }
}
