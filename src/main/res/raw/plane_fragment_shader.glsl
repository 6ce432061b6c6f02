#extension GL_OES_EGL_image_external : require
// Draws the external texture unchanged.
precision mediump float;
uniform samplerExternalOES texture0;
varying vec2 v_TexCoord;

void main() {
    gl_FragColor = texture2D(texture0, v_TexCoord);
}
