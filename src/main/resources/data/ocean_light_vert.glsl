// Terrain, ruins and fish, lit by the sketch's directional sun.
#define PROCESSING_LIGHT_SHADER

uniform mat4 transformMatrix;
uniform mat3 normalMatrix;
uniform vec3 lightNormal[8];

attribute vec4 position;
attribute vec4 color;
attribute vec3 normal;

varying vec4 vertColor;

void main() {
  gl_Position = transformMatrix * position;
  vec3 ecNormal = normalize(normalMatrix * normal);
  // Some light reaches every side through the water, the rest comes from the sun.
  float diffuse = max(0.0, dot(-lightNormal[0], ecNormal));
  vertColor = vec4(color.rgb * (0.35 + 0.65*diffuse), color.a);
}
