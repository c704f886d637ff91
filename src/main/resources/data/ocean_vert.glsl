// Sky sphere around the eye: a deep-water gradient by height in the view.
#define PROCESSING_COLOR_SHADER

uniform mat4 transformMatrix;
uniform mat4 modelviewMatrix;

attribute vec4 position;
varying float height;

void main() {
  gl_Position = transformMatrix * position;
  // Eye space is y-down, as the sketch's world: -y is up.
  height = -normalize(vec3(modelviewMatrix * position)).y;
}
