/*
 * Renders an underwater scene with Processing in P3D: a noise-shaped sea floor mesh, 30 clusters
 * of stacked ruin blocks, eight flocks of fish and optional scrolling credits, with per-frame
 * values read from named Moonlander tracks synced to a soundtrack. setup builds the camera, fish
 * schools, shaders, Moonlander, terrain, ruins and scroller in that order. The terrain must exist
 * before the ruins because each Ruin reads the applet's terrain heights when it is constructed.
 * Each draw updates Moonlander, moves school targets and the camera, and draws a camera-centred
 * sphere with the ocean shader, then terrain, ruins and fish under the oceanLight shader. Inner
 * classes share the applet's terrain, moonlander and oceanLight fields, and fish advance by a
 * fixed step of 1/fps per frame.
 */
import damkjer.ocd.Camera;

import java.util.ArrayList;

import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PShader;

public class deeplyfishy extends PApplet {
///////////////////////////////////////////
// Deeply Fishy !
//
// ____                   __                ___ _     _     
//|  _ \ ___  ___ _ __   / _|___  ___ _ __ / __\ |__ (_)___ 
//| | | / _ \/ _ \ '_ \ | |_/ __/ _ \ '_ \ \__ \ '_ \| / __|
//| |_| |  __/  __/ |_) ||  _\__ \  __/ |_) || __/  / | \__ \
//|____/ \___|\___| .__/ |_| |___/\___| .__/ |___|_|\_\_|___/
//                |_|                  |_|                  


float TURN = TWO_PI; // Ha! Take that tau fans ;-)

//screen resolution
int CANVAS_WIDTH = 1920;
int CANVAS_HEIGHT = 1080;
/**
 * Frame rate requested in setup and also the simulation step: draw uses 1/fps as deltaTime, so if
 * real frames come slower the whole animation runs slower rather than skipping ahead.
 */
int fps = 60;

Moonlander moonlander;

/**
 * ocean shades the camera-centred background sphere and oceanLight shades terrain, ruins and fish;
 * both receive the Moonlander fade value every frame.
 */
PShader ocean;
PShader oceanLight;
Camera camera;
/**
 * Accumulated phase of the light wobble; it grows by deltaTime*sunWorbleSpeed each frame, so a
 * change of speed alters the rate without making the phase jump.
 */
float worblePos = 0;


Ruins ruins;
Terrain terrain;
Scroller scroller;
/**
 * camPos and focusPos persist across frames; camera mode 1 eases camPos from its previous value,
 * while the other modes overwrite both every frame.
 */
PVector camPos = new PVector();
PVector focusPos = new PVector();


// Generates a noise based on the sum of simple sine waves
// time, time multiplied by whatever frequency.
public float sinNoise(float t, float x) {
  // Sum of three waves of amplitude 0.5, so the result stays within [-1.5, 1.5]; the third wave's
  // argument is itself slowly modulated by cos(t*0.001351), which keeps the pattern from repeating
  // over short spans.
  return 0.5f*sin(t*x) + 0.5f*cos(t*0.31232f*x) + 0.5f*sin((t*0.123f+cos(t*0.001351f))*0.871f*x );
}
// time, frequency, big size, small size, seed
public float shakyNoise(float time, float freq, float bass, float discant, float seed) {
  // Processing's noise returns values in [0,1], so each term is remapped to [-1,1] and scaled: a
  // slow term at 0.2*freq weighted by bass plus a fast term at freq weighted by discant, giving a
  // result within ±(bass+discant). The seed shifts the second noise coordinate so different seeds
  // give unrelated curves.
  return ((noise(time*0.2f*freq, seed*123.321f)*2.0f-1.0f)*bass + (noise(time*1.0f*freq, seed*887.213f)*2.0f-1.0f)*discant );
}

/**
 * Writes into pos in place; each axis uses sinNoise with its own time offset, so every coordinate
 * ranges over ±1.5*mag and y is also shifted by yDelta. For smallScool (mag 4, yDelta 2) x and z
 * stay in [-6, 6] and y in [-4, 8]; yScale scales only the y frequency.
 */
public void calcTargetPos(PVector pos, float time, float speed, float mag, float yScale, float yDelta) {
    pos.x = sinNoise(time+782.213f, speed)*mag;
    pos.y = sinNoise(time+3712.321f, speed*yScale)*mag + yDelta;
    pos.z = sinNoise(time+12.876f, speed)*mag; 
}


public void settings() {
size(CANVAS_WIDTH, CANVAS_HEIGHT, P3D);
fullScreen(P3D);

  // Fixed seeds make every random() and noise() draw repeat between runs, so fish, ruins and
  // terrain come out the same each launch; adding or removing a random() call before setup
  // finishes shifts everything generated after it.
  randomSeed(8719);
  noiseSeed(2131);
}


Scool smallScool;
Scool smallScool2;
Scool averageScool;
Scool averageScool2;
Scool averageScool3;
Scool bigScool1;
Scool bigScool2;
Scool bigScool3;


public void setup() {
noCursor();
  rectMode(CENTER);

  translate(width / 2, height / 2);
  scale(height/1000.f);

  // OCD camera starting at (-20,0,0) and looking at the origin; feed() applies its view to the
  // renderer, and draw repeats jump, aim and feed every frame.
  camera = new Camera(this, -20, 0, 0);
  camera.aim(0,0,0);
  camera.feed();



  // Schools are created before the terrain, but Fish only reads terrain inside step, which first
  // runs in draw.
  setupfishes();


  frameRate(fps);

  ocean = loadShader("ocean_frag.glsl","ocean_vert.glsl"); 
  ocean.set("fade", 1.0f);
  oceanLight = loadShader("ocean_light_frag.glsl","ocean_light_vert.glsl"); 
  oceanLight.set("fade", 1.0f);

  // Opens the soundtrack at 112 beats per minute with 8 rows per beat; the tracks read later with
  // getValue and getIntValue are looked up by name in that Moonlander project.
  moonlander = Moonlander.initWithSoundtrack(this, "Final Battle of the Dark Wizards.mp3", 112, 8);
  moonlander.start();

  // 100 gives a grid of 200 by 200 cells, from -100 to 99 on each axis; init builds the mesh once
  // and later frames only redraw it.
  terrain = new Terrain(100, 100);
  terrain.init();

  ruins = new Ruins();
  // Must follow terrain.init() and the assignment above, since Ruin's constructor places every
  // block at the applet terrain's heightAt.
  ruins.init(terrain);
  
  // Scroller's constructor sets the applet's text font and SHAPE text mode, so it needs the
  // renderer that exists once setup runs.
  scroller = new Scroller();
  
}


 

public void draw() {  
  background(0);
  fill(255);
  // Drops the shader left active by the previous frame, so the scroller's text is drawn with the
  // default shader.
  resetShader();

  moonlander.update();
  
  // Any value of 1 or more on the stopNow track ends the sketch; exit() returns normally, so the
  // rest of this frame is still drawn.
  int stopNow = moonlander.getIntValue("stopNow");
  if (stopNow >= 1) {
    exit();
  }
  
  
  float time = (float)moonlander.getCurrentTime();

    
  // Fixed step instead of measured frame time, as described at fps.
  float deltaTime = 1.f/fps;
 
  scroller.render(time, deltaTime);

  float fade = (float)moonlander.getValue("fade");
  ocean.set("fade", fade);  
  oceanLight.set("fade", fade);  
  
  
  // Only bigScool1, bigScool2 and averageScool take speed multipliers from tracks; the other
  // schools keep the default of 1.0.
  float predatorSpeed = (float)moonlander.getValue("predatorSpeed");
  bigScool1.scoolSpeedMod = predatorSpeed;
  bigScool2.scoolSpeedMod = predatorSpeed;
  
  float mediumSpeed = (float)moonlander.getValue("mediumFishSpeed");
  averageScool.scoolSpeedMod = mediumSpeed;
  
  float fishTargetSpeed = 0.05f;
  float fishTargetDist = 5.0f;
  // Three schools follow wandering targets computed from the track time, so seeking in the
  // timeline moves them at once. The next three get fixed targets, and bigScool1 and bigScool2
  // take their targets from their prey inside drawScool.
  calcTargetPos(smallScool.target, time+31.32f, fishTargetSpeed, fishTargetDist*0.8f, 0.5f, 2.0f);

  calcTargetPos(averageScool.target, time+9823.3f, fishTargetSpeed*0.7f, fishTargetDist*1.1f, 0.6f, -1.0f);
  calcTargetPos(averageScool2.target, time+732.3f, fishTargetSpeed*1.2f, fishTargetDist*0.8f, 0.6f, 0.5f);
  smallScool2.target.set(20, -3, 10);
  averageScool3.target.set(-20, -10, 30);  
  bigScool3.target.set(5, -16, -40);
  
  
  int cameraMode = moonlander.getIntValue("cameraMode");
  float baseCamMoveSpeed = (float)moonlander.getValue("camMoveSpeed");
  float baseCamMoveDist = (float)moonlander.getValue("camMoveDist");
  float targetY = (float)moonlander.getValue("targetY");
  float cameraY = (float)moonlander.getValue("camY");


  // Mode 1 eases toward the lead predator: each frame camPos moves the fraction camMoveDist of the
  // way to the fish, so 0.1 closes 10 % of the gap per frame, an exponential follow. With an empty
  // bigScool1 the code falls through to the default mode.
  if (cameraMode == 1 && bigScool1.fishes.size() > 0) {
    // focus on the lead predator fish
    Fish fish = bigScool1.fishes.get(0);
    focusPos.set(fish.position);
    camPos.lerp(focusPos, baseCamMoveDist);
  } else if (cameraMode == 2) { // Camera circles the centre
    // Circle of radius 20*camMoveDist around the y axis at height 0; one revolution takes
    // 1/(0.01*camMoveSpeed) seconds, e.g. 100 s at speed 1.
    float camMoveSpeed = 0.01f*baseCamMoveSpeed;
    float camMoveDist = 20.0f * baseCamMoveDist;
    focusPos.set(0.0f, targetY, 0.0f);
    camPos.set(-cos(time*camMoveSpeed*TURN)*camMoveDist, 0.0f, sin(time*camMoveSpeed*TURN)*camMoveDist);


  } else if (cameraMode == 3) { // Camera around focus
    float camMoveSpeed = 0.03f*baseCamMoveSpeed;
    float camMoveDist = 20.0f * baseCamMoveDist;
    focusPos.set(0.0f, targetY, 0.0f);
    // Ellipse with x radius 20*d and z radius 8*d centred at z = 16*d, so for positive d the
    // camera stays on the positive-z side at height 3 while the focus stays on the y axis.
    camPos.set(-cos(time*camMoveSpeed*TURN)*camMoveDist, 3.0f, sin(time*camMoveSpeed*TURN)*camMoveDist*0.4f + camMoveDist * 0.8f);

  } else {
    float camMoveSpeed = 0.1f*baseCamMoveSpeed;
    float camMoveDist = 50f * baseCamMoveDist;
    float focusPosSpeed = 0.89f*baseCamMoveSpeed;
    float focusPosDist = 20.f * baseCamMoveDist;
    // Default mode: camera and focus both wander by sinNoise. The camera spans ±1.5*50*camMoveDist
    // on x and z and moves on y at a fifth of the frequency, while the focus is centred vertically
    // on targetY.
    calcTargetPos(camPos, time, camMoveSpeed, camMoveDist, 0.2f, 0.0f);
    calcTargetPos(focusPos, time+3125.342f, focusPosSpeed, focusPosDist, 0.5f, targetY);
  }

  // camY offsets the camera vertically without touching camPos, so mode 1's easing works on the
  // unshifted position.
  camera.jump(camPos.x, camPos.y+cameraY, camPos.z);
  camera.aim(focusPos.x, focusPos.y, focusPos.z);
  camera.feed();

  
  noStroke();
  shader(ocean); 
  pushMatrix();
  // The 160-radius sphere is re-centred on the camera each frame, so its inside surrounds the view
  // in every camera mode.
  translate(camPos.x, camPos.y, camPos.z);
  sphere(160);
  popMatrix();
  
  float sunWorbleAmount = (float)moonlander.getValue("sunWorbleAmount");
  float sunWorbleSpeed = (float)moonlander.getValue("sunWorbleSpeed");
  worblePos += deltaTime * sunWorbleSpeed;
  // The light direction swings around the y axis on a circle of radius sunWorbleAmount while its y
  // component stays 10, so with amount 0 it points straight along +y.
  directionalLight(255, 255, 255, sin(worblePos)*sunWorbleAmount, 10, cos(worblePos)*sunWorbleAmount);
  shader(oceanLight);
  // Terrain is drawn before the ruins, so it sees the ruin uniforms as Ruins.render left them at
  // the end of the previous frame, which is 0.
  terrain.render();
  
  ruins.render(time, deltaTime);
  
  fill(100, 200, 255);
  
  // Fish are drawn last under the same oceanLight shader, after Ruins.render has reset its
  // uniforms to 0.
  drawfishes(deltaTime);

  
  noStroke();

}





 

public void setupfishes() {
  // Arguments are fish count, start centre, spread around it, minimum and maximum size, speed
  // modifier, body RGB and fin RGB. Each start vector must be its own object because the school
  // reuses it as its live centre.
  smallScool = new Scool(200, new PVector(0, 0, 0), 2.5f, 0.1f, 0.3f, 0.8f, 50, 175, 235, 50, 200, 200);
  smallScool2 = new Scool(50, new PVector(22, -5, 22), 2.5f, 0.2f, 0.5f, 0.8f, 160, 111, 55, 200, 60, 200);
  averageScool = new Scool(100, new PVector(-22.5f, -17.5f, 117.5f), 2.5f, 0.25f, 1.0f, 1.f, 60, 125, 235, 50, 200,  50);
  averageScool2 = new Scool(100, new PVector(4, -4, 1), 3.5f, 1.f, 2.f, 1.f, 70, 125, 50, 200,  50,  50);
  averageScool3 = new Scool(40, new PVector(4, -4, 1), 3.5f, 2.f, 3.f, 1.f, 100, 55, 200, 200,  150,  50);
  bigScool1 = new Scool(1, new PVector(-100.5f, -17.5f, 122.5f), 10.f, 15.0f, 20.0f, 1.5f,50, 235, 160, 200,  50,  50);
  bigScool2 = new Scool(2, new PVector(-102.5f, -17.5f, -100.5f), 10.f, 2.0f, 5.0f, 1.5f, 50, 235, 100, 200,  50,  50);
  bigScool3 = new Scool(5, new PVector(302.5f, -17.5f, 300.5f), 10.f, 12.0f, 25.0f, 1.5f, 100, 125, 130, 80,  90,  110);
  
  // Wires the two chases: bigScool1 steers at smallScool's centre and smallScool flees any
  // bigScool1 fish within 2 units, and bigScool2 and averageScool pair the same way. bigScool3 has
  // neither prey nor predators.
  smallScool.predators.add(bigScool1);
  averageScool.predators.add(bigScool2);
  bigScool1.prey = smallScool;
  bigScool2.prey = averageScool;
  noStroke();
}

public void drawfishes(float deltaTime) {
  // Order matters: prey schools are drawn before their hunters, so bigScool1 and bigScool2 aim at
  // centres already recomputed this frame.
  smallScool.drawScool(deltaTime);
  smallScool2.drawScool(deltaTime);
  averageScool.drawScool(deltaTime);
  averageScool2.drawScool(deltaTime);
  averageScool3.drawScool(deltaTime);
  bigScool1.drawScool(deltaTime);
  bigScool2.drawScool(deltaTime);
  bigScool3.drawScool(deltaTime);
}


/**
 * A flock of fish sharing one target, predator list and speed multiplier; drawScool moves and
 * draws its members once per frame.
 */
class Scool {
  ArrayList<Fish> fishes = new ArrayList();
  int scoolsize;
  /**
   * Steering target. When prey is set it is replaced by the prey's centre vector itself, not a
   * copy, so it follows that vector as it changes.
   */
  PVector target = new PVector(0, -2, 0);
  ArrayList<PVector> avoidThese = new ArrayList();
  ArrayList<Scool> predators = new ArrayList();
  Scool prey;
  /**
   * The same vector that was passed as averageStartPosition; drawScool overwrites it in place with
   * the mean fish position every frame.
   */
  PVector scoolCenter; 
  /**
   * Multiplies each fish's displacement per step, not its velocity, so it speeds movement without
   * changing the steering limits.
   */
  float scoolSpeedMod = 1.0f;



  Scool(int amount, PVector averageStartPosition, float positionSpread, float minsize, float maxSize, float speedModifier, float fishred, float fishgreen, float fishblue, float tailred, float tailgreen, float tailblue) {
    scoolsize = amount;
    for (int i=0; i < amount; i++) {
      fishes.add(new Fish(averageStartPosition, positionSpread, minsize, maxSize, speedModifier, fishred, fishgreen, fishblue, tailred, tailgreen, tailblue));
    }
    scoolCenter = averageStartPosition;
  }

  public void drawScool(float deltaTime) {
    if (prey != null) {
      target = prey.scoolCenter;
    }
    int num=0;
    // The centre is computed over all fish before any of them moves, so every fish steers by the
    // same centre this frame; for an empty school num stays 0 and the centre remains (0,0,0).
    scoolCenter.set(0, 0, 0);
    for (Fish f : fishes) { // first pass for center
      scoolCenter.add(f.position);
      num++;
    }
    if (num != 0) scoolCenter.div(num);
    
    for (Fish f : fishes) {
      // Each fish is drawn at its old position and then stepped; steps run in list order, so later
      // fish see neighbours already moved this frame. The centre is copied for each fish so step
      // cannot alter the shared vector.
      f.render(deltaTime);
      f.step(fishes, deltaTime, target, avoidThese, 3.0f, predators, scoolCenter.copy(), scoolSpeedMod);
      
    }
  }
}

/**
 * One fish with boids-style steering (cohesion, separation, target seeking, velocity matching,
 * obstacle avoidance and flight from predators) and a hand-built triangle mesh animated by tail
 * and mouth phases.
 */
class Fish {
  PVector position;
  PVector velocition;
  float maxVelocity;
  float maxVelocityChange;
  float searchDist;
  float size;
  float minVelosity;
  float contentDist;
  float crowdedDist;
  float tailPos;
  float tailSpeed;
  float maxMouthUp;
  float moutPos;
  float moutSpeed;
  int fishColor;
  int finColor;
  float minDistToBottom;
  /**
   * terror counts frames of panic; it is set when a predator comes within 2 units and holds back
   * normal steering while it stays high.
   */
  int terror;
  int lonly;


  Fish(PVector averageStartPosition, float positionSpread, float minsize, float maxSize, float speedModifier, float fishred, float fishgreen, float fishblue, float tailred, float tailgreen, float tailblue) { // standard fish
    // These first draws are overwritten below but still consume the seeded random sequence;
    // minVelosity, contentDist and crowdedDist keep values based on this first size between 0.05
    // and 0.2, not on the final size.
    position = new PVector(random(10, 15), random(-20, -15), random(-10, -5));
    velocition = new PVector(random(-0.5f, 0.5f), random(-0.5f, 0.5f), random(-0.5f, 0.5f));
    maxVelocity = random( 4.0f, 8.0f);
    maxVelocityChange = random(0.01f, 0.05f);
    searchDist = random(7.0f, 10.0f);
    size = random(0.05f, 0.2f);
    minVelosity = random(0.02f*size, 0.2f*size);
    contentDist = random(0.5f*size, 2.0f*size);
    crowdedDist = random(size*0.1f, size*2.0f);
    tailPos = random(0.0f, 1.0f);
    tailSpeed = random(25.0f, 40.0f);
    maxMouthUp = random(0.1f, 1.0f);
    moutPos = random(0.0f, 1.0f);
    moutSpeed = random(5.0f, 10.0f);
    fishColor = color(random(0, 175), random(100, 255), 255);
    finColor = color(random(0, 100), random(200, 255), random(100, 255));
    minDistToBottom = 1.0f;
    terror = 0;
    lonly = 0;

    //change position
    position = new PVector(random(averageStartPosition.x-positionSpread, averageStartPosition.x+positionSpread), random(averageStartPosition.y-positionSpread, averageStartPosition.y+positionSpread), random(averageStartPosition.z-positionSpread, averageStartPosition.z+positionSpread));
    //change size
    size = random(minsize, maxSize);
    // The speed range scales with the school's modifier, so 1.5 gives 6 to 12.
    maxVelocity = random(4.0f*speedModifier, 8.0f*speedModifier);  
    //change fishcolor
    fishColor = color(random(fishred-50, fishred+50), random(fishgreen-50, fishgreen+50), random(fishblue-20, fishblue +20));  
    // Processing's color() clamps each channel to 0–255, so the ±50 ranges here and for the body
    // colour saturate near the ends; the body's blue varies by only ±20.
    finColor = color(random(tailred-50, tailred+50), random(tailgreen-50, tailgreen+50), random(tailblue-50, tailblue +50));
  }

  /**
   * Sums the steering forces, scales them by deltaTime, halves the vertical part and caps the
   * change at maxVelocityChange before adding it to the velocity. It then handles predators, the
   * sea floor and the speed limits, and finally moves the fish by
   * velocity*deltaTime*scoolSpeedMod.
   */
  public void step(ArrayList<Fish> fishes, float deltaTime, PVector target, ArrayList<PVector> avoidThese, float avoidDist, ArrayList<Scool> predators, PVector scoolCenter, float scoolSpeedMod) {

 

    PVector center = new PVector();
    PVector avoid = new PVector();
    PVector toward = new PVector();
    PVector match = new PVector();
    PVector avoidObj = new PVector();
    PVector velocityChange = new PVector();
    
    float relativeMaxYVelocity = 0.5f;
    

    center = findMass(this, fishes, searchDist, contentDist);
    avoid = avoidFriends(this, fishes);
    // tovardPosition divides by 100 and this multiplies by 100, so the seek force is the raw
    // offset to the target; a target 10 units away outweighs the other small forces, and the clamp
    // below then limits the change.
    toward = tovardPosition(this, target).mult(100);
    match = matchSpeed(this, fishes);
    // The large weight makes any object in range dominate the sum, though the clamp below still
    // limits the total to maxVelocityChange.
    avoidObj = avoidObjects(avoidThese, this, avoidDist).mult(100000);

    velocityChange.add(center).add(avoid).add(toward).add(match).add(avoidObj);
    velocityChange.mult(deltaTime);
    velocityChange.y *= relativeMaxYVelocity;
    if(velocityChange.mag() > maxVelocityChange) velocityChange.normalize().mult(maxVelocityChange);
    // Steering is held back while terror exceeds 2/deltaTime, i.e. 120 frames at 60 fps; since a
    // scare starts terror at 240, the fish flees straight for about its first 120 frames.
    if(terror <= 2.0f/deltaTime) velocition.add(velocityChange);
    float distToPredator = 0.0f;

    if (predators != null) { // move away from predators
      for ( Scool predatorScool : predators) {
        for ( Fish predator : predatorScool.fishes) {
          distToPredator = predator.position.dist(position);
          if (distToPredator < 2.0f){ 
              // A scare sets terror to four seconds' worth of frames (240 at 60 fps) and replaces
              // the velocity with twice maxVelocity pointing straight away from that predator;
              // with several predators in range the last one checked wins.
              terror = 4*(int)(1.0f/deltaTime);
              PVector direction = position.copy().sub(predator.position).normalize();
              velocition = direction.mult(maxVelocity*2.0f);
          }
        }
      }
    }
    

    // The floor test uses the negated rough paraboloid, not the full noisy height: at the origin
    // roughHeightAt is -2, so bottomY is 2.
    float bottomY = -terrain.roughHeightAt(position.x, position.z);
    float bottomDist = abs(position.y - bottomY);
    // Only a negative y velocity within minDistToBottom is nudged, by a fifth of maxVelocityChange
    // per step, so the fish turns away gradually.
    if (velocition.y<0.0f && bottomDist < minDistToBottom) { // dont swim into bottom of sea ;-)
      velocition.y += maxVelocityChange * 0.2f; // change y velocity slowly
    }
    if (bottomDist < -0.2f) { // have we entered the terrain?
      velocition.y = 0.1f; // go up!
    }

    // Vertical speed is capped at half of maxVelocity, widened by the factor terror*deltaTime+1
    // while panicking (5 at terror 240); the sign is kept.
    if (abs(velocition.y) > maxVelocity * relativeMaxYVelocity*(terror*deltaTime+1.0f)) {
      float sign = 1.0f; //lazy way to keep sign of y
      if (velocition.y<0.0f) sign = -1.0f;
      velocition.y = sign* maxVelocity * relativeMaxYVelocity*(terror*deltaTime+1.0f);
    }
    
    // While terror is at least one second's worth, the speed bounds scale with terror*deltaTime:
    // at terror 240 the upper threshold is 4*maxVelocity, so the 2*maxVelocity flight speed passes
    // untouched. terror falls by one per frame in this branch.
    if (terror >= 1.0f/deltaTime) {
      
      if (velocition.mag() > maxVelocity*terror*deltaTime) velocition.normalize().mult(maxVelocity);
      else if (velocition.mag() < minVelosity*terror*deltaTime) velocition.normalize().mult(minVelosity);
      
      terror--;
    }else {
      if (velocition.mag() > maxVelocity) velocition.normalize().mult(maxVelocity);
      else if (velocition.mag() < minVelosity) velocition.normalize().mult(minVelosity);
    }
    
    PVector temp = velocition.copy().mult(deltaTime).mult(scoolSpeedMod);
    position.add(temp);
  }

  /**
   * Cohesion: averages the positions of other fish closer than searchDist and returns a unit
   * direction to that average, scaled by (dist-contentDist)/(searchDist-contentDist) and clamped
   * at 0 inside contentDist. With searchDist 8, contentDist 0.1 and the average 4 away the weight
   * is 3.9/7.9 ≈ 0.49; with no neighbours it returns the zero vector.
   */
  public PVector findMass(Fish thisFish, ArrayList<Fish> fishes, float searchDist, float contentDist) { // simple way
    PVector centerOfMass = new PVector();
    int num = 0;
    for (Fish f : fishes) { // first pass for center
      float dist = f.position.dist(thisFish.position);
      if ( f != thisFish && dist<searchDist) {
        centerOfMass.add(f.position);
        num++;
      }
    }
    if (num != 0) {
      centerOfMass.div(num);
      centerOfMass.sub(thisFish.position);
      float dist = centerOfMass.mag();
      float distFromContent = dist-contentDist;
      if (distFromContent<0)distFromContent=0;
      float magnitude = distFromContent/(searchDist-contentDist);
      centerOfMass.normalize().mult(magnitude);
    }

    return(centerOfMass);
  }

  /**
   * Separation: each other fish closer than 1 unit adds a push away of length 1-dist, and the
   * pushes are averaged, so a neighbour 0.25 away gives 0.75. Coincident fish add nothing, since
   * PVector.normalize leaves a zero vector unchanged.
   */
  public PVector avoidFriends(Fish thisFish, ArrayList<Fish> fishes) {
    PVector avoidance = new PVector();
    float avoidDist = 1.0f;
    int num = 0;
    PVector temp = new PVector();
    for (Fish f : fishes) {
      float dist = f.position.dist(thisFish.position);
      if ( f != thisFish && dist<avoidDist) {
        num++;
        temp = f.position.copy().sub(thisFish.position).div(avoidDist);
        float magn = avoidDist-temp.mag();
        temp.normalize().mult(magn);
        avoidance.sub(temp);
      }
    }

    if (num>0) avoidance.div(num); // avoid being crowded
    return(avoidance);
  }

  public PVector tovardPosition(Fish thisFish, PVector pos) {
    PVector towardPos = new PVector();
    towardPos.add(pos).sub(thisFish.position).div(100);
    return(towardPos);
  }
  
  /**
   * Alignment: averages the velocities, not the differences, of other fish within 3 units and
   * scales the result by 0.005, giving a small push along the group's shared heading.
   */
  public PVector matchSpeed(Fish thisFish, ArrayList<Fish> fishes) {
    PVector avgSpeed = new PVector();
    
    int num = 0;
    for (Fish f : fishes) {
      float dist = f.position.dist(thisFish.position);
      if ( f != thisFish && dist<3.0f) {
        avgSpeed.add(f.velocition);
        num++;
      }
    }
    if(num>0) avgSpeed.div(num);
    return (avgSpeed.mult(.005f));
  }
  
  /**
   * For each object within 2*distToAvoid and ahead of the fish (positive dot with the velocity),
   * rebuilds avoidDirection from its running value plus the object direction weighted by the dot,
   * normalises it and flips it away, scaled by (2*distToAvoid-dist)/distToAvoid*2. With
   * distToAvoid 3 and an object 2 away that factor is (6-2)/3*2 ≈ 2.67.
   */
  public PVector avoidObjects(ArrayList<PVector> objects, Fish thisFish, float distToAvoid) {
    PVector avoidDirection = new PVector();
    PVector distToObjectVec = new PVector();
    
    for ( PVector object : objects) {
      distToObjectVec = object.copy().sub(thisFish.position);
      float dot = distToObjectVec.dot(thisFish.velocition);
      if(distToObjectVec.mag() < distToAvoid*2.0f && dot > 0.0f) {
        PVector distChange = distToObjectVec.copy().normalize().mult(-dot);
        avoidDirection.sub(distChange).normalize();
        float avoidSpeed = (distToAvoid*2.0f - distToObjectVec.mag())/distToAvoid*2.0f;
        avoidDirection.mult(-avoidSpeed);
      }
    }
    
    return (avoidDirection);
  }


  /**
   * tailPos and moutPos advance by deltaTime, so tailSpeed and moutSpeed act as angular rates: a
   * tailSpeed of 30 gives one tail beat about every 0.21 s.
   */
  public void render(float deltaTime) {
    tailPos += deltaTime;
    moutPos += deltaTime;
    pushMatrix();

    translate(position.x, position.y, position.z);
    scale(size/5.5f);
    float x = velocition.x;
    float z = velocition.z;

    // Yaw comes from the horizontal velocity only, so the fish turns to face its heading but never
    // pitches; the 180° X rotation then flips the model.
    float angle = atan2(-z, x);

    rotateY(angle);
    rotateX(radians(180));

    //back
    translate(0, 0.4f, 0);
    fill(220, 190, 100);
    sphereDetail(10);
    sphere(0.3f);

    
    //eyes
    translate(0.05f, 0.1f, 0.2f);
    fill(0, 0, 0);
    sphere(0.1f);
    translate(0, 0, -0.4f);
    sphere(0.1f);

    //tail
    translate(-0.05f, -0.5f, 0.2f);
    // One TRIANGLE shape holds fins and body: every three consecutive vertices form a triangle,
    // and fill and normal calls between vertices set per-vertex colour and normal, so the vertex
    // count must stay a multiple of three.
    beginShape(TRIANGLE);
    fill(fishColor);
    // The second fill replaces the first, so all fins use finColor until the body's fill below.
    fill(finColor);
    // Tail tips swing ±0.5 in z, the dorsal fin moves opposite at 0.3 of that, and the side fins'
    // z spread oscillates between 0.2 and 1.0.
    float tailz = (sin(tailPos*tailSpeed)*0.5f) ;
    vertex(-3.0f, 0, 0);
    vertex(-4.5f, 1, tailz);
    vertex(-4.0f, 0, tailz);
    vertex(-3, 0, 0);
    vertex(-4.5f, -1, tailz);
    vertex(-4, 0, tailz);
    vertex(0, 1, 0);
    vertex(-0.5f, 1.5f, -tailz*.3f);
    vertex(-1, 1, 0);
    vertex(-1, 1, 0);
    vertex(-0.5f, 1.5f, -tailz*.3f);
    vertex(-1.5f, 1.5f, -tailz*.3f);
    float sidez = (sin(tailPos*tailSpeed) + 1.5f)/2.5f; 
    vertex(0, 0, .5f);
    vertex(-1, -1, sidez);
    vertex(-1, -0.5f, sidez);
    vertex(0, 0, -.5f);
    vertex(-1, -1, -sidez);
    vertex(-1, -0.5f, -sidez);

    //body
    float mouty = (sin(moutPos*moutSpeed) - 1.0f) *0.5f*maxMouthUp;
    // mouty lies in [-maxMouthUp, 0] and the other snout tip sits at -0.5*mouty, so the tips part
    // by at most 1.5*maxMouthUp as the mouth opens.
    fill(fishColor);
    // face
    normal(0, 0, -1);
    vertex(0, 0, -.5f);
    normal(0, -1, 0);
    vertex(0, -1, 0);
    normal(1, 0, 0);
    vertex(1, mouty, 0);

    normal(0, 0, -1);
    vertex(0, 0, -.5f);
    normal(1, 0, 0);
    vertex(1, -.5f*mouty, 0);
    normal(0, 1, 0);
    vertex(0, 1, 0);

    normal(1, 0, 0);
    vertex(1, -.5f*mouty, 0);
    normal(0, 1, 0);
    vertex(0, 1, 0);
    normal(0, 0, 1);
    vertex(0, 0, .5f);

    normal(1, 0, 0);
    vertex(1, mouty, 0);
    normal(0, 0, 1);
    vertex(0, 0, .5f);
    normal(0, -1, 0);
    vertex(0, -1, 0);

    //mouth
    fill(160, 30, 30);
    // Mouth triangles pair red snout tips with a black vertex at the origin, so the colour blends
    // into a dark throat.
    normal(0, 1, 0);
    vertex(1, mouty, 0);
    vertex(0, 0, .5f);
    fill(0, 0, 0);
    vertex(0, 0, 0);
    fill(160, 30, 30);
    vertex(1, mouty, 0);
    vertex(0, 0, -.5f);
    fill(0, 0, 0);
    vertex(0, 0, 0);

    fill(160, 30, 30);
    normal(0, -1, 0);
    vertex(1, -mouty*.5f, 0);
    vertex(0, 0, .5f);
    fill(0, 0, 0);
    vertex(0, 0, 0);
    fill(160, 30, 30);
    vertex(1, -mouty*.5f, 0);
    vertex(0, 0, -.5f);
    fill(0, 0, 0);
    vertex(0, 0, 0);

    fill(fishColor);

    //sides
    // 1st side
    normal(0, 0, -1);
    vertex(0, 0, -.5f);
    normal(0, 1, 0);
    vertex(0, 1, 0);
    normal(0, 0, -1);
    vertex(-1, 0, -.5f);

    normal(0, 0, -1);
    vertex(-1, 0, -.5f);
    normal(0, 1, 0);
    vertex(0, 1, 0);
    normal(0, 1, 0);
    vertex(-1, 1, 0);

    // 2nd side
    normal(0, 0, 1);
    vertex(0, 0, .5f);
    normal(0, 1, 0);
    vertex(0, 1, 0);
    normal(0, 0, 1);
    vertex(-1, 0, .5f);

    normal(0, 0, 1);
    vertex(-1, 0, .5f);
    normal(0, 1, 0);
    vertex(0, 1, 0);
    normal(0, 1, 0);
    vertex(-1, 1, 0);

    //bottom
    // 1st side
    normal(0, 0, -1);
    vertex(0, 0, -.5f);
    normal(0, -1, 0);
    vertex(0, -1, 0);
    normal(0, 0, -1);
    vertex(-1, 0, -.5f);

    normal(0, 0, -1);
    vertex(-1, 0, -.5f);
    normal(0, -1, 0);
    vertex(0, -1, 0);
    normal(0, -1, 0);
    vertex(-1, -1, 0);

    // 2nd side
    normal(0, 0, 1);
    vertex(0, 0, .5f);
    normal(0, -1, 0);
    vertex(0, -1, 0);
    normal(0, 0, 1);
    vertex(-1, 0, .5f);

    normal(0, 0, 1);
    vertex(-1, 0, .5f);
    normal(0, -1, 0);
    vertex(0, -1, 0);
    normal(0, -1, 0);
    vertex(-1, -1, 0);

    //back
    //1st side
    normal(0, 1, 0);
    vertex(-1, 1, 0);
    normal(0, 0, -1);
    vertex(-1, 0, -.5f);
    normal(0, 0, -1);
    vertex(-3, 0, 0);
    //2nd side
    normal(0, 0, 1);
    vertex(-1, 0, .5f);
    normal(0, 1, 0);
    vertex(-1, 1, 0);
    normal(0, 0, 1);
    vertex(-3, 0, 0);
    //3th side
    normal(0, -1, 0);
    vertex(-1, -1, 0);
    normal(0, 0, -1);
    vertex(-1, 0, -.5f);
    normal(0, 0, -1);
    vertex(-3, 0, 0);
    //4th side
    normal(0, -1, 0);
    vertex(-1, -1, 0);
    normal(0, 0, 1);
    vertex(-1, 0, .5f);
    normal(0, 0, 1);
    vertex(-3, 0, 0);

    // endShape closes the single triangle batch, and popMatrix restores the transform pushed at
    // the start so the next fish starts from the world frame.
    endShape();

    popMatrix();
  }
}



/**
 * Owns the 30 ruin clusters and draws them in turn.
 */
class Ruins {
  
  ArrayList<RuinGroup> groups;
  
  /**
   * Stored here, but the Ruin constructor reads the applet's terrain field, which is the same
   * object when called from setup.
   */
  Terrain terrain;
  
  Ruins() {
    groups = new ArrayList();
  }
  
  public void init(Terrain terrain) {
    this.terrain = terrain;
    int num = 30;
    for(int i=0; i<num; i++) {
      RuinGroup group = new RuinGroup();
      groups.add(group);
    }
  }
  
  public void render(float time, float deltaTime) {
    for (RuinGroup group : groups) {
      group.render(time, deltaTime);
    }
    // Resets both ruin uniforms to 0 after the last block, so fish drawn next and the terrain on
    // the following frame are shaded without the ruin values.
    oceanLight.set("ruins", 0.0f);
    oceanLight.set("ruinsExpanded", 0.0f);
  }
  
  
}

class RuinGroup {
  PVector pos;
  
  ArrayList<Ruin> ruins;
  
  
  RuinGroup() {
    pos = new PVector();
    ruins = new ArrayList();
    
    // Truncation gives 2 to 9 columns per cluster.
    int num = (int)random(2.0f, 10.0f);
    
    pos.set(random(-80.0f, 80.0f), random(-20.0f, -4.0f), random(-80.0f, 80.0f));
    
    for(int i=0; i<num; i++) {
    
      // The product of two draws gives sizes from 0.06 to 3.4, skewed toward small blocks.
      float size = random(0.2f, 1.7f) * random(0.3f, 2.0f);  
      float x = pos.x + random(-12.0f, 12.0f);
      float z = pos.z + random(-12.0f, 12.0f);
      float angle = random(-PI, PI);
      
      // levels is 1 to 8 after truncation, and each column stacks levels+2 blocks; levels 3 gives
      // 5 blocks at level*size above the terrain.
      int levels = (int)(random(1.0f, 3.0f) * random(1.0f, 3.0f));

      for(int level=0; level<levels+2; level++) {
        Ruin ruin = new Ruin(this, size, x, level, z, levels, angle);
        ruins.add(ruin);
      }
      
    }
  }
  
  public void render(float time, float deltaTime) {
    for (Ruin ruin : ruins) {
        ruin.render(time, deltaTime);
    }
  }
  
}

class Ruin {
  
  PVector pos = new PVector();
  float angleX = 0, angleY = 0, angleZ = 0;
  float size = 10;
  float seed;
  float blockColorR, blockColorG, blockColorB;
  int blockColor;
  int levels;
  
  /**
   * Places the block at the terrain height plus level*size and tilts it by up to ±1 % of a turn
   * (3.6°) on each axis around the column's shared yaw; the seed later drives both its shaking and
   * its small blocks.
   */
  Ruin(RuinGroup group, float size, float x, float level, float z, int levels, float baseAngle) {
    this.levels = levels;
    float y = terrain.heightAt(x, z) + level*size;
    pos.set(x, y, z);
    float ra = TURN*0.01f;
    angleX = random(-ra, ra);
    angleY = baseAngle + random(-ra, ra);
    angleZ = random(-ra, ra);
    this.size = size;
    this.seed = random(0.0f, 100.0f);
    this.blockColorR = 220+random(-20.0f, 20.0f);
    this.blockColorG = 180+random(-15.0f, 15.0f);
    this.blockColorB = 120+random(-10.0f, 10.0f);
    this.blockColor = color(this.blockColorR, this.blockColorG, this.blockColorB);
    
  }

  public void render(float time, float deltaTime) {
    
    // retrieve values from music editor
    float ruinDance = (float)moonlander.getValue("ruinDanceFreq");
    float ruinDanceAmpl = (float)moonlander.getValue("ruinDanceAmpl");
    float ruinRaise = (float)moonlander.getValue("ruinRaise");
    float ruinExtend = (float)moonlander.getValue("ruinExtend");
    // All blocks of a column lift together, by ruinRaise times the column's full height
    // levels*size.
    float ruinDeltaY = -ruinRaise*levels*size;
    // Every ruin sets the same value each frame: the positive half of a one-second sine scaled by
    // ruinExtend, clamped at 0.
    oceanLight.set("ruinsExpanded", max(0, sin(time*TURN) * ruinExtend));
    

    pushStyle();
    
    pushMatrix();
    
    
    float freq = 100f;
    
    float angleFreq = 0.7f*freq;
    float amplBass = ruinDanceAmpl * 0.06f;
    float amplDiscant = ruinDanceAmpl * 0.002f;
    // Shakes position and rotation with shakyNoise, using different seed multiples per axis so
    // blocks move independently; the amplitude scales with ruinDanceAmpl and ruinDanceFreq
    // together, and x and z shake at a fifth of the y amount.
    translate(
      pos.x + 0.2f * ruinDance*shakyNoise(time, freq, amplBass, amplDiscant, 1234.213f*seed),
      pos.y + ruinDance*shakyNoise(time, freq, amplBass, amplDiscant, 8734.234f*seed) 
        + ruinDeltaY,
      pos.z + 0.2f * ruinDance*shakyNoise(time, freq, amplBass, amplDiscant, 7313.173f*seed));
        
    rotateX( angleX + ruinDance*shakyNoise(time, angleFreq, amplBass, amplDiscant, 896.45f*seed));
    rotateY( angleY + ruinDance*shakyNoise(time, angleFreq, amplBass, amplDiscant, 1534.3f*seed));
    rotateZ( angleZ + ruinDance*shakyNoise(time, angleFreq, amplBass, amplDiscant, 312.312f*seed));
    fill(blockColor);
    box(size, size, size);
    
    // Reseeding from the block's own seed makes the chance, count, colours and offsets of the
    // small blocks the same every frame, so they stay put instead of flickering; it also resets
    // the global random sequence for any later random() call. For i = 0 the seed below is 0 in
    // every ruin.
    randomSeed((long)(seed*100.0f));
    float chance = random(0.0f, 1.0f);
    if(chance < 0.96f) { // Generate smaller blocks over the large block?
      // count ranges from 4 to 23.
      int count = (int)(random(2.0f, 6.0f) * random(2.0f, 4.0f));
      for(int i=0; i<count; i++) {
        randomSeed((long)(seed*7876.76f*i));
        pushMatrix();
        // Each small block sets the shader's ruins uniform to a value in [0.7, 1) before it is
        // drawn.
        oceanLight.set("ruins", random(0.7f, 1.0f));
        
        float r = blockColorR + random(-10.0f, 10.0f);
        float g = blockColorG + random(-10.0f, 10.0f);
        float b = blockColorB + random(-10.0f, 10.0f);

        blockColor = color(r, g, b);
        
        fill(blockColor);
        float p = 2.0f;
        // ms is size/3, and (int)(random(-2,2)) truncates toward zero, giving mostly -1, 0 or 1,
        // so small blocks snap to offsets of size/3 from the centre; x and z each independently
        // have a 30 % chance to slide by up to ruinExtend*ms.
        float ms = size/(1.5f*p);
        float extendX = random(0.0f, 1.0f) < 0.3f ? random(-1.0f, 1.0f)*ruinExtend*ms : 0;
        float extendZ = random(0.0f, 1.0f) < 0.3f ? random(-1.0f, 1.0f)*ruinExtend*ms : 0;
        translate(
          size*(int)(random(-p, p))/(p*1.5f) + extendX, 
          size*(int)(random(-p, p))/(p*1.5f), 
          size*(int)(random(-p, p))/(p*1.5f) + extendZ);
          
        float ra = 0.1f;
        rotateX(random(-ra, ra));
        rotateY(random(-ra, ra));
        rotateZ(random(-ra, ra));
        
        float rs = size*0.07f;
  
        box(ms + random(-rs, rs), ms + random(-rs, rs), ms + random(-rs, rs));      
        popMatrix();
      }
    }
    
    popMatrix();
    
    // popStyle restores the fill changed by the blocks.
    popStyle();
    
  }
}



String credits = "Deeply Fishy\n" +
  "Coded in 24 hours at\n" +
  "Graffathon 2018\n" +
  "by\n" +
  "Reefcoder\n" +
  "and\n" +
  "Tidewalker\n" +
  "\n" +
  "Music:\n" +
  "\"Final Battle of the Dark Wizards\" \n" +
  "by \n" +
  "Kevin MacLeod (incompetech.com)\n" +
  "Licensed under Creative Commons: \n" +
  "By Attribution 3.0 License\n" +
  "\n"
  ;

/**
 * Draws the credits text in world space, scrolling only while the creditScrollSpeed track is
 * positive.
 */
class Scroller {

  float yPos = 1000;
  PFont font;
  float creditsTime = 120.0f;
  
  Scroller() {
    String fontName = "Cinzel-Regular.ttf";
    font = createFont(fontName, 128);
    textFont(font);
    textMode(SHAPE);
    
  }
  
  public void render(float time, float deltaTime) {
    

    float scrollSpeed = (float)moonlander.getValue("creditScrollSpeed");
    

    if(scrollSpeed > 0) {
      
      // yPos starts at 1000 and drops by 200*speed per second; after the 0.01 scale the text moves
      // toward -y by 2*speed world units per second at z 2.
      yPos -= deltaTime * 200 * scrollSpeed;
      
      // col swings between -50 and 50 with a two-second period, so green runs from about 174 to
      // 206 and blue from 150 to 250.
      int col = (int)(sin(time*TURN*0.5f)*50.0f);
      
      fill(80, 190+col/3, 200+col);
      textAlign(CENTER, TOP);
      pushMatrix();
      scale(0.01f);
      text(credits, 0, yPos, 200);
      popMatrix();
    }
  }
}
  

/**
 * Builds the sea floor once as a static triangle mesh and answers height and normal queries for
 * the ruins and fish.
 */
class Terrain {

  int sizeX, sizeZ;

  float frequency = 15;
  float amplitude = 15.0f;
  float cellSize = 0.2f;

  PShape terrainShape;

  Terrain(int sizeX, int sizeZ) {
    this.sizeX = sizeX;
    this.sizeZ = sizeZ;
  }

  public void render() {

    shape(terrainShape);
  }

  public float sign(float x) {
    if (x < 0) {
      return -1;
    } else {
      return 1;
    }
  }

  public float cellPos(float x) {
    // Maps a grid index to world space with spacing that grows away from the origin: index 1 lands
    // at 0.2 and index 100 at 100^1.2*0.2 ≈ 50.2, so the grid spans about ±50 with finer cells in
    // the middle.
    return sign(x)*pow(abs(x), 1.2f)*cellSize;
  }

  public void init() {
    fill(180, 120, 80);
    terrainShape = createShape();
    terrainShape.beginShape(TRIANGLE);
    // Two triangles per cell, six vertices each, or 240000 vertices for the 100 by 100 setting;
    // each vertex carries its own normal from normalAt.
    for (int z = -sizeZ; z<sizeZ; z++)
      for (int x = -sizeX; x<sizeX; x++)
      {
        float x1 = cellPos(x);
        float x2 = cellPos(x+1);
        float z1 = cellPos(z);
        float z2 = cellPos(z+1);
        addVertex(x1, z1);
        addVertex(x1, z2);
        addVertex(x2, z1);
        addVertex(x2, z1);
        addVertex(x2, z2);
        addVertex(x1, z2);
      }
    terrainShape.endShape();
  }

  /**
   * Scratch vector reused for every vertex; its value holds only until the next normalAt call.
   */
  private PVector tempNormal = new PVector();

  public void addVertex(float x, float z) {
    normalAt(x, z, tempNormal);
    float y = heightAt(x, z);
    terrainShape.normal(tempNormal.x, tempNormal.y, tempNormal.z);
    terrainShape.vertex(x, y, z);
  }

  /****
   *  Terrain height at the X,Z position.
   **/
  public float heightAt(float x, float z) {


    // A bowl-shaped base plus two noise octaves sampled at warped coordinates; the warp adds a
    // positive shift of at most 1.5 to x and z, and the second octave is five times broader than
    // the first at half its amplitude of 15.
    float h = roughHeightAt(x, z);

    float a = 3;
    float s = 0.01f;
    float sx = (noise(s*x+39.123f, s*z+1311.1f) * a*0.5f) + x;
    float sz = (noise(s*x+113.13f, s*z+13.83f) * a*0.5f) + z;

    float scale = 5.0f;
    h += noise((sx)/frequency+32.123f, (sz)/frequency + 7657.234f)*amplitude;
    h += noise(123.321f+(sx)/(frequency*scale), (7321.321f+(sz)/(frequency*scale)))*amplitude*0.5f;

    return h;
  }

  public float roughHeightAt(float x, float z) {

    // Paraboloid that is -2 at the origin and 23 at a distance of 50.
    float h = (x*x + z*z)*0.01f-2;

    return h;
  }

  // normal will contain the result when the function returns
  public void normalAt(float x, float z, PVector normal) {
    // Central differences with a half-cell step d = 0.1: the normal is (hR-hL, -d, hU-hD)
    // normalised, so its y component is always negative.
    float d = cellSize/2.0f;

    float hL = heightAt(x-d, z);
    float hR = heightAt(x+d, z);
    float hD = heightAt(x, z-d);
    float hU = heightAt(x, z+d);

    normal.x = -(hL-hR);
    normal.z = -(hD-hU);
    normal.y = -d;

    normal.normalize();
  }
}

static public void main(String[] passedArgs) {
  // Launches the sketch by class name, appending any command-line arguments.
  String[] appletArgs = new String[] { "deeplyfishy" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
