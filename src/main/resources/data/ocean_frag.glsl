#ifdef GL_ES
precision mediump float;
#endif

uniform float fade;

varying float height;

void main() {
  vec3 deep = vec3(0.0, 0.03, 0.1);
  vec3 surface = vec3(0.1, 0.45, 0.6);
  vec3 water = mix(deep, surface, clamp(height*0.5 + 0.5, 0.0, 1.0));
  gl_FragColor = vec4(water * fade, 1.0);
}
