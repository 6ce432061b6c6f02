// Camera quad: the texture coordinate goes through the SurfaceTexture matrix (uSTMatrix).
uniform mat4 u_MVPMatrix;
uniform mat4 uSTMatrix;
attribute vec4 a_Position;
attribute vec4 vTexCoord;
varying vec2 v_TexCoord;

void main() {
    gl_Position = u_MVPMatrix * a_Position;
    v_TexCoord = (uSTMatrix * vTexCoord).xy;
}
