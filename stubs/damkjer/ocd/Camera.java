// Stand-in for the OCD camera library (damkjer.ocd.Camera), which no registry serves.
// Only what the sketch calls: an eye, an aim point, and feed() to hand both to the sketch.
package damkjer.ocd;

import processing.core.PApplet;

public class Camera {
  private final PApplet parent;
  private float eyeX, eyeY, eyeZ;
  private float aimX, aimY, aimZ;

  // The eye starts at x, y, z, looking at the origin.
  public Camera(PApplet parent, float x, float y, float z) {
    this.parent = parent;
    jump(x, y, z);
  }

  public void aim(float x, float y, float z) {
    aimX = x;
    aimY = y;
    aimZ = z;
  }

  public void jump(float x, float y, float z) {
    eyeX = x;
    eyeY = y;
    eyeZ = z;
  }

  // Up is +y, as in Processing's y-down space; the far plane keeps the radius-160 sky sphere in view.
  public void feed() {
    parent.camera(eyeX, eyeY, eyeZ, aimX, aimY, aimZ, 0, 1, 0);
    parent.perspective(PApplet.THIRD_PI, (float)parent.width/parent.height, 0.1f, 1000.0f);
  }
}
