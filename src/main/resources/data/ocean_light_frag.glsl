#ifdef GL_ES
precision mediump float;
#endif

uniform float fade;
// ruins is 0.7 to 1 on the ruins' detail blocks and 0 elsewhere; ruinsExpanded is their pulse.
uniform float ruins;
uniform float ruinsExpanded;

varying vec4 vertColor;

void main() {
  vec3 glow = vec3(0.5, 1.0, 0.9);
  vec3 lit = mix(vertColor.rgb, glow, 0.6*clamp(ruins*ruinsExpanded, 0.0, 1.0));
  gl_FragColor = vec4(lit * fade, vertColor.a);
}
