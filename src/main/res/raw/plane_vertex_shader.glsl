// Clip quad: the texture coordinate is passed through as it is.
uniform mat4 u_MVPMatrix;
attribute vec4 a_Position;
attribute vec4 vTexCoord;
varying vec2 v_TexCoord;

void main() {
    gl_Position = u_MVPMatrix * a_Position;
    v_TexCoord = vTexCoord.xy;
}
