#extension GL_OES_EGL_image_external : require
// Keys green out of the clip. The alpha grows with the pixel's distance from green in the CbCr
// plane: at blendThreshold and below it is 0, 0.1 above it 1. It is then scaled by transparent.
precision mediump float;
uniform samplerExternalOES texture0;
uniform float blendThreshold;
uniform float transparent;
varying vec2 v_TexCoord;

vec2 chroma(vec3 rgb) {
    float y = dot(rgb, vec3(0.299, 0.587, 0.114));
    return vec2((rgb.b - y) * 0.565, (rgb.r - y) * 0.713);
}

void main() {
    vec4 color = texture2D(texture0, v_TexCoord);
    float d = distance(chroma(color.rgb), chroma(vec3(0.0, 1.0, 0.0)));
    gl_FragColor = vec4(color.rgb, smoothstep(blendThreshold, blendThreshold + 0.1, d) * transparent);
}
