// Stand-in for the Moonlander sync library (a GNU Rocket client), which no registry serves.
// Playback mode only, with no Rocket editor connection: the tracks come from data/syncdata.rocket
// (Rocket's XML export) and the soundtrack plays through Minim. Where no sound device opens, Minim
// gives no player and the demo runs on silently, its time still from the clock.
package moonlander.library;

import java.util.HashMap;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {
  // Each track's keys as {row, value, interpolation}, read once from the file.
  private final HashMap<String, double[][]> tracks = new HashMap<String, double[][]>();
  private final double rowsPerSecond;
  private AudioPlayer player;
  private long startNanos;
  private double time;

  private Moonlander(int bpm, int rowsPerBeat) {
    rowsPerSecond = bpm/60.0*rowsPerBeat;
  }

  public static Moonlander initWithSoundtrack(PApplet parent, String file, int bpm, int rowsPerBeat) {
    Moonlander moonlander = new Moonlander(bpm, rowsPerBeat);
    for (XML track : parent.loadXML("syncdata.rocket").getChildren("track")) {
      XML[] keys = track.getChildren("key");
      double[][] parsed = new double[keys.length][];
      for (int i = 0; i < keys.length; i++) {
        parsed[i] = new double[] {keys[i].getDouble("row"), keys[i].getDouble("value"), keys[i].getInt("interpolation")};
      }
      moonlander.tracks.put(track.getString("name"), parsed);
    }
    moonlander.player = new Minim(parent).loadFile(file);
    return moonlander;
  }

  public void start() {
    if (player != null) player.play();
    startNanos = System.nanoTime();
  }

  // Samples the clock once a frame, so every track read in that frame sees the same time.
  public void update() {
    time = (System.nanoTime() - startNanos)/1e9;
  }

  public double getCurrentTime() {
    return time;
  }

  public int getIntValue(String name) {
    return (int)getValue(name);
  }

  // Keys are in row order. Each key's interpolation leads to the next one:
  // 0 step (hold), 1 linear, 2 smooth, 3 ramp.
  public double getValue(String name) {
    double[][] keys = tracks.get(name);
    if (keys == null || keys.length == 0) return 0;
    double row = time*rowsPerSecond;
    int i = 0;
    while (i+1 < keys.length && keys[i+1][0] <= row) i++;
    double row0 = keys[i][0];
    double value = keys[i][1];
    if (i+1 == keys.length || row <= row0) return value;
    double t = (row - row0)/(keys[i+1][0] - row0);
    switch ((int)keys[i][2]) {
      case 1: break;
      case 2: t = t*t*(3 - 2*t); break;
      case 3: t = t*t; break;
      default: t = 0;
    }
    return value + (keys[i+1][1] - value)*t;
  }
}
