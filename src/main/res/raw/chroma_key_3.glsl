#extension GL_OES_EGL_image_external : require
// Replaces the pixels near any of the first selected_color_size colours of select_color by
// background_color. A colour's range is its blendThreshold in hundredths of RGB distance; over
// the next eraseThreshold hundredths the pixel fades back in.
precision mediump float;
uniform samplerExternalOES texture0;
uniform vec4 select_color[3];
uniform int blendThreshold[3];
uniform int selected_color_size;
uniform int eraseThreshold;
uniform vec4 background_color;
varying vec2 v_TexCoord;

void main() {
    vec4 color = texture2D(texture0, v_TexCoord);
    float soft = float(eraseThreshold) * 0.01;
    float keep = 1.0;
    for (int i = 0; i < 3; i++) {
        if (i < selected_color_size) {
            float range = float(blendThreshold[i]) * 0.01;
            keep = min(keep, smoothstep(range, range + soft, distance(color.rgb, select_color[i].rgb)));
        }
    }
    gl_FragColor = mix(background_color, color, keep);
}
