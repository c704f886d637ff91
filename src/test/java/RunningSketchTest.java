/*
 * Runs a Recorder subclass of the sketch once in this JVM, from a temporary sketch folder whose
 * sync file is SYNC. It waits for the sketch to end itself, and the tests then read the per-frame
 * values it recorded and the state it ended in. The static sketch, its frames and firstCenters are
 * shared by every test, and they hold the full run only because runSketch waits first. One test
 * launches the sketch's main class in a separate JVM with a shorter sync file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PShape;
import processing.core.PVector;

// The sketch as it runs under Xvfb, fed sync files of the tests' own.
class RunningSketchTest {
  // About 14.9 rows a second: fade rises over 20 s; the credits wait below speed 0, then start at
  // row 120; stopNow ends it at row 150.
  static final String SYNC = "<tracks>\n"
      + "<track name=\"fade\"><key row=\"0\" value=\"0\" interpolation=\"1\"/><key row=\"300\" value=\"1\" interpolation=\"0\"/></track>\n"
      + "<track name=\"cameraMode\"><key row=\"0\" value=\"1\" interpolation=\"0\"/></track>\n"
      + "<track name=\"camMoveDist\"><key row=\"0\" value=\"0.1\" interpolation=\"0\"/></track>\n"
      + "<track name=\"predatorSpeed\"><key row=\"0\" value=\"1\" interpolation=\"0\"/></track>\n"
      + "<track name=\"mediumFishSpeed\"><key row=\"0\" value=\"1\" interpolation=\"0\"/></track>\n"
      + "<track name=\"ruinRaise\"><key row=\"0\" value=\"1\" interpolation=\"0\"/></track>\n"
      + "<track name=\"ruinExtend\"><key row=\"0\" value=\"1\" interpolation=\"0\"/></track>\n"
      + "<track name=\"creditScrollSpeed\"><key row=\"0\" value=\"-1\" interpolation=\"0\"/><key row=\"120\" value=\"1\" interpolation=\"0\"/></track>\n"
      + "<track name=\"stopNow\"><key row=\"0\" value=\"0\" interpolation=\"0\"/><key row=\"150\" value=\"1\" interpolation=\"0\"/></track>\n"
      + "</tracks>\n";

  // Keeps, for each frame: time, fade, creditScrollSpeed, the credits' y before and after, and the eye's
  // distance to the point it looks at before and after. The sketch's exit ends the run, not the JVM.
  public static class Recorder extends deeplyfishy {
    final ArrayList<float[]> frames = new ArrayList<float[]>();
    /**
     * Released from exitActual. Waiting on it in runSketch also makes the frames written on the
     * animation thread visible to the test thread.
     */
    final CountDownLatch exited = new CountDownLatch(1);
    PVector[] firstCenters;

    public void draw() {
      // Captured before super.draw, so each before and after pair spans exactly one frame's
      // update.
      float yBefore = scroller.yPos;
      PVector eyeBefore = camPos.copy();
      super.draw();
      frames.add(new float[] {(float)moonlander.getCurrentTime(), (float)moonlander.getValue("fade"),
          (float)moonlander.getValue("creditScrollSpeed"), yBefore, scroller.yPos,
          eyeBefore.dist(focusPos), camPos.dist(focusPos)});
      // Taken after the first draw, so these are the centers after one step, not the spawn points.
      if (firstCenters == null) firstCenters = centers();
    }

    PVector[] centers() {
      // Index 1 is smallScool2, which the target test reads.
      Scool[] scools = {smallScool, smallScool2, averageScool, averageScool2, averageScool3, bigScool1, bigScool2, bigScool3};
      PVector[] centers = new PVector[scools.length];
      // Copied, so later swimming cannot change the stored centers.
      for (int i = 0; i < scools.length; i++) centers[i] = scools[i].scoolCenter.copy();
      return centers;
    }

    public void exitActual() {
      // Takes the place of PApplet's own shutdown and only releases the latch.
      exited.countDown();
    }
  }

  static Recorder sketch = new Recorder();

  static Path sketchFolder(String sync) throws Exception {
    // Processing looks for data files in the data folder under the sketch path, and
    // syncdata.rocket is read from there.
    Path folder = Files.createTempDirectory("deeplyfishy");
    Files.createDirectories(folder.resolve("data"));
    Files.writeString(folder.resolve("data/syncdata.rocket"), sync);
    return folder;
  }

  @BeforeAll
  static void runSketch() throws Exception {
    // The run should take about 10 s, since row 150 comes at 150/14.93 s. The 120 s limit only
    // guards against a hang.
    PApplet.runSketch(new String[] {"--sketch-path=" + sketchFolder(SYNC), "Recorder"}, sketch);
    assertTrue(sketch.exited.await(120, TimeUnit.SECONDS), "the sketch ends itself at stopNow");
  }

  @Test
  void startsThroughMainAndEndsAtStopNowWithNoShaderOrFileError() throws Exception {
    Path folder = sketchFolder("<tracks><track name=\"fade\"><key row=\"0\" value=\"1\" interpolation=\"0\"/></track>"
        + "<track name=\"stopNow\"><key row=\"0\" value=\"0\" interpolation=\"0\"/><key row=\"30\" value=\"1\" interpolation=\"0\"/></track></tracks>");
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Launches the sketch's own main with the test classpath, in the temporary folder that holds
    // the shorter sync file, where stopNow comes at row 30.
    Process run = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "deeplyfishy")
        .directory(folder.toFile()).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child cannot stall on a full pipe.
    String output = new String(run.getInputStream().readAllBytes());
    assertTrue(run.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, run.exitValue(), output);
    // Processing names a uniform that a shader lacks, and a file it cannot find.
    for (String fault : new String[] {"uniform", "missing", "Exception"}) assertFalse(output.contains(fault), output);
  }

  @Test
  void syncTracksFollowTheTimeAt112BpmAnd8RowsABeat() {
    // Row = time*112/60*8, and fade rises linearly to 1 at row 300. At 10 s that gives row 149.3
    // and fade 0.498.
    for (float[] f : sketch.frames) assertEquals(f[0]*112/60*8/300, f[1], 1e-3);
    float[] last = sketch.frames.get(sketch.frames.size() - 1);
    // The last frame must have reached row 150, where stopNow turns to 1.
    assertTrue(last[0]*112/60*8 >= 150);
  }

  @Test
  void cameraModeOneClosesOnTheLeadPredator() {
    // With camMoveDist at 0.1, each frame must leave 0.9 of the eye's distance to the focus. The
    // added 1e-4 covers distances near zero.
    for (float[] f : sketch.frames) assertEquals(0.9f*f[5], f[6], 1e-3f*f[5] + 1e-4f);
  }

  @Test
  void creditsMoveUpOnlyWhileTheirSpeedIsAboveZero() {
    int still = 0, moving = 0;
    for (float[] f : sketch.frames) {
      if (f[2] > 0) {
        // Moving frames drop yPos by 200*speed/60, so 3.33 at speed 1.
        assertEquals(f[3] - 200*f[2]/60, f[4], 1e-3);
        moving++;
      } else {
        assertEquals(f[3], f[4]);
        still++;
      }
    }
    // The switch at row 120 in SYNC makes sure that both cases occur.
    assertTrue(still > 0 && moving > 0);
  }

  @Test
  void everyScoolSwimsAndTheyStepTowardTheirTarget() {
    PVector[] last = sketch.centers();
    // Each of the eight schools must have moved more than 0.01 since the first frame.
    for (int i = 0; i < last.length; i++) assertTrue(last[i].dist(sketch.firstCenters[i]) > 0.01f, "scool " + i);
    PVector target = sketch.smallScool2.target;
    assertTrue(last[1].dist(target) < sketch.firstCenters[1].dist(target));
  }

  @Test
  void seabedIsBuiltFromItsHeightAndNormalRules() {
    deeplyfishy.Terrain terrain = sketch.terrain;
    assertEquals(0.2f, terrain.cellPos(1), 1e-5);
    assertEquals(-terrain.cellPos(100), terrain.cellPos(-100));
    // cellPos is odd-symmetric around cell 0, and it is not linear, since 100 cells give about
    // 50.24 rather than 20.
    assertEquals(50.24f, terrain.cellPos(100), 0.01f);
    assertEquals(-2, terrain.roughHeightAt(0, 0));
    assertEquals(23, terrain.roughHeightAt(0, 50), 1e-4);
    PShape shape = terrain.terrainShape;
    // 200 by 200 cells, with six vertices each.
    assertEquals(200*200*6, shape.getVertexCount());
    PVector normal = new PVector();
    // Samples every 997th vertex, 241 of the 240000.
    for (int i = 0; i < shape.getVertexCount(); i += 997) {
      PVector v = shape.getVertex(i);
      float h = terrain.heightAt(v.x, v.z);
      assertEquals(h, v.y, 1e-4);
      // The final height lies between the rough height and 22.5 below it.
      assertTrue(h >= terrain.roughHeightAt(v.x, v.z) && h <= terrain.roughHeightAt(v.x, v.z) + 22.5f);
      terrain.normalAt(v.x, v.z, normal);
      assertEquals(normal, shape.getNormal(i, null));
      assertEquals(1, normal.mag(), 1e-4);
      // A negative y means the normal points up in Processing's y-down space.
      assertTrue(normal.y < 0);
      // It leans toward the lower side (higher y, as y points down).
      assertEquals(Math.signum(terrain.heightAt(v.x + 0.1f, v.z) - terrain.heightAt(v.x - 0.1f, v.z)), Math.signum(normal.x));
    }
    // Vertex 0 is the cell at -100, -100, so the mesh starts at that corner.
    PVector corner = shape.getVertex(0);
    assertEquals(terrain.cellPos(-100), corner.x);
    assertEquals(terrain.cellPos(-100), corner.z);
  }

  @Test
  void ruinStacksStandOnTheSeabedLevelsPlusTwoBlocksHigh() {
    // Each group is a run of stacks, and each stack lists its base first and then its upper
    // blocks.
    assertEquals(30, sketch.ruins.groups.size());
    for (deeplyfishy.RuinGroup group : sketch.ruins.groups) {
      int i = 0;
      while (i < group.ruins.size()) {
        deeplyfishy.Ruin base = group.ruins.get(i);
        for (int level = 0; level < base.levels + 2; level++) {
          deeplyfishy.Ruin block = group.ruins.get(i + level);
          assertEquals(base.pos.x, block.pos.x);
          assertEquals(base.pos.z, block.pos.z);
          // Block level k sits k*size above the seabed at the base. For levels = 1 that gives
          // three blocks at h, h + size and h + 2*size.
          assertEquals(sketch.terrain.heightAt(base.pos.x, base.pos.z) + level*base.size, block.pos.y, 1e-4);
        }
        // Jumps to the next stack's base, levels + 2 entries on.
        i += base.levels + 2;
      }
    }
  }
}
