/*
 * Runs the sketch's fish and school logic with no window. The constructor gives the sketch a 100
 * by 100 Terrain, fish() builds fishes that differ only in position, and stepAlone runs one step
 * of a fish that has no neighbours. The tests check the predator and prey links made by
 * setupfishes, fleeing, turning up near the seabed, and the findMass and matchSpeed helpers on
 * their own.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import processing.core.PGraphics;
import processing.core.PVector;

// The flocking rules of the sketch's own Fish and Scool, without a window.
class FishTest {
  deeplyfishy sketch = new deeplyfishy();

  FishTest() {
    // Set before any fish steps, since step reads the seabed height from the sketch's terrain.
    sketch.terrain = sketch.new Terrain(100, 100);
  }

  deeplyfishy.Fish fish(float x, float y, float z) {
    return sketch.new Fish(new PVector(x, y, z), 0, 1, 1, 1, 100, 100, 100, 100, 100, 100);
  }

  // One step alone, its target where it is, so only the rule under test steers it.
  void stepAlone(deeplyfishy.Fish f, ArrayList<deeplyfishy.Scool> predators, float speedMod) {
    // A list holding only f leaves it no neighbours, and both position arguments are copies, so
    // they stay put while f moves.
    f.step(new ArrayList<deeplyfishy.Fish>(Arrays.asList(f)), 1/60f, f.position.copy(),
        new ArrayList<PVector>(), 3, predators, f.position.copy(), speedMod);
  }

  @Test
  void predatorsHuntTheirPreyAfterSetup() {
    // setupfishes runs with a bare PGraphics in g and no window opened.
    sketch.g = new PGraphics();
    sketch.setupfishes();
    assertSame(sketch.smallScool, sketch.bigScool1.prey);
    assertSame(sketch.averageScool, sketch.bigScool2.prey);
    assertEquals(Arrays.asList(sketch.bigScool1), sketch.smallScool.predators);
    assertEquals(Arrays.asList(sketch.bigScool2), sketch.averageScool.predators);
  }

  @Test
  void fishFleesAPredatorWithinTwoUnits() {
    deeplyfishy.Fish f = fish(0, -10, 0);
    f.velocition.set(0, 0, 1);
    deeplyfishy.Scool predators = sketch.new Scool(1, new PVector(1.5f, -10, 0), 0, 1, 1, 1, 0, 0, 0, 0, 0, 0);
    stepAlone(f, new ArrayList<deeplyfishy.Scool>(Arrays.asList(predators)), 1);
    assertTrue(f.terror > 0);
    // The predator sits 1.5 units along +x, so f must flee the other way at twice its maxVelocity.
    assertEquals(-2*f.maxVelocity, f.velocition.x, 1e-4);
    assertTrue(f.position.x < 0);
  }

  @Test
  void fishNearTheBottomAtItsXAndZTurnsUp() {
    // The bottom is read at x, z: at z = 20 it is 0.5 below the fish, at z = -2.5 it would be 4.4.
    deeplyfishy.Fish f = fish(0, -2.5f, 20);
    f.velocition.set(0, -1, 0);
    // With speedMod 0 and no predators, the seabed is the only thing left to lift y above -1.
    stepAlone(f, new ArrayList<deeplyfishy.Scool>(), 0);
    assertTrue(f.velocition.y > -1);
  }

  @Test
  void pullTowardTheNeighboursGrowsWithTheirDistance() {
    deeplyfishy.Fish f = fish(10, 0, 0);
    ArrayList<deeplyfishy.Fish> fishes = new ArrayList<deeplyfishy.Fish>(Arrays.asList(f, fish(13, 0, 0)));
    // With one neighbour 3 units away and 10 passed in, the test expects a pull of 0.3, the 3-unit
    // offset divided by 10.
    PVector pull = f.findMass(f, fishes, 10, 0);
    assertEquals(0.3f, pull.x, 1e-5);
    assertEquals(0, pull.y, 1e-5);
  }

  @Test
  void speedIsMatchedToTheNeighboursVelocity() {
    deeplyfishy.Fish f = fish(10, 0, 0);
    deeplyfishy.Fish near = fish(11, 0, 0);
    near.velocition.set(2, 0, 0);
    deeplyfishy.Fish far = fish(20, 0, 0);
    PVector match = f.matchSpeed(f, new ArrayList<deeplyfishy.Fish>(Arrays.asList(f, near, far)));
    assertEquals(0.01f, match.x, 1e-6);
    assertEquals(0, match.y, 1e-6);
  }
}
