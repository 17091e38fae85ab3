/*
 * Runs one racer, player or computer-driven, through a lap race on a waypoint route, moving it in
 * fixed-point coordinates where pixel x equals fixedX >> 10. Each frame, update() refreshes rank,
 * boost expiry, lap and finish bookkeeping, waypoint progress, the off-road speed cap and the
 * player's key input, then calls updatePhysics(). updatePhysics() handles stun recovery, wall
 * respawns, AI steering through updateAi(), speed, heading smoothing, hops and knockback, and
 * update() then clamps the position and picks the drawn frame. The stunned, airborne and finished
 * flags gate input and movement across these methods, and draw() reads the state they leave
 * behind.
 */
import javax.microedition.lcdui.Graphics;

//Player or enemy sprite, can move, fire, and run on waypoint routes.
public class Creep extends Sprite {

        /**
         * Refreshed every update from GameScreen.getRank(lane); the value from the previous frame
         * is kept in prevRank so a change can be detected.
         */
        public int rank;                                //Current rank
        public int prevRank;                            //Previous rank
        public boolean aggressive;                            //If true will fire
        /**
         * Set when the waypoint index wraps past the last waypoint, and cleared once the racer
         * comes within the isNearCheckpoint box of a start point.
         */
        public boolean checkpointPending;    //true if approaching a checkpoint
        public boolean isPlayer;                                //If true this is the player
        /**
         * Also passed as the lane argument to every sprite this racer spawns.
         */
        public int lane;                                                //Starting lane
        public int typeIndex;                                //Racer class

        /**
         * Compared with RaceCanvas.nextTick - lastFireTime, which must be strictly greater than
         * this value before another shot fires.
         */
        public int fireDelay = 400;                        //Time between shots

        public int ammo = 10;                                //Shots remaining
        public int oil = 2;                        //Oil slicks remaining
        public int boosts = 10;                        //Boost uses remaining
        /**
         * Blocks player input, AI steering, thrust, boosts, oil and firing; stun() and finishing
         * set it, and updatePhysics clears it once stunDuration has passed, unless the racer has
         * finished.
         */
        public boolean stunned;
        public int stunDuration;
        /**
         * Written by stun(); updatePhysics measures stunDuration from here.
         */
        public long pauseStart;                    //Start of pause 

        public boolean offRoad;
        /**
         * The offRoad value from the previous frame, used to tell entering rough ground from
         * staying on it and to restart the skid trails.
         */
        public boolean wasOffRoad;
        /**
         * Counts transitions from road onto off-road ground while grounded; tileStayTicks then
         * counts frames spent there since the last entry.
         */
        public int tileEnterCount;
        public int tileStayTicks;
        public long tileEnterTime;

        /**
         * Set by a wall hit; when the stun that follows expires, the racer is moved back to the
         * waypoint it last reached.
         */
        public boolean respawning;

        /**
         * Fixed-point like the position; draw() lifts the sprite by hopHeight >> 10 pixels.
         */
        public int hopHeight = 0;                    //Current height above ground
        /**
         * Drops by 256 each physics frame. With hop(3500), height after n frames is 3500n -
         * 128n(n+1), peaking at 22204 (21 pixels) on frame 13 and landing on frame 27.
         */
        public int hopVelocity = 0;                //Upward speed
        public boolean airborne;                    //In the air or not

        public int maxHealth = 100;
        public int health;
        public int prevHealth;
        public boolean showHealthBar;
        /**
         * Set whenever health differs from prevHealth; the health bar hides 1000 ticks later.
         */
        public long speedChangeTime;                //Time of last health change (used for health bar display)

        public boolean finished;
        /**
         * Set to the rank returned by getRank at the moment the last checkpoint is passed.
         */
        public int finishOrder = 0;                //Order this racer completed the race
        public int checkpointsPassed;    //Number of checkpoints passed
        public long finishTime;

        /**
         * update() clears this at the end of every frame, so a lock lasts only the frame in which
         * it is set; while set, turnInput is zeroed and AI steering is skipped.
         */
        public boolean turnLocked;                //no turns can be made

        /**
         * Set only for the player while key bit 4 is held on the ground; draw() shows the two
         * brake dots while it is true.
         */
        public boolean braking;

        //Location and movement data
        public int targetX;
        /**
         * Fixed-point coordinates (waypoint pixel << 10) of the waypoint being driven toward.
         */
        public int targetY;
        /**
         * velX and velY are the fixed-point displacement for this frame; updatePhysics stores the
         * fixed-point position in prevX and prevY before moving.
         */
        public int velX, velY, prevX, prevY;
        /**
         * updateAi consumes this flag, firing once and clearing it, but only while health is above
         * 1.
         */
        public boolean wantsAutoFire;
        public boolean wasBlocked = false;

        public int arenaPageIndex;

        /**
         * Moves the racer on top of its velocity, and each frame it shrinks 512 toward zero
         * without crossing it: 1500 becomes 988, then 476, then 0.
         */
        public int knockbackX = 0, knockbackY = 0;                //Knockback velocity, decays each frame

        /**
         * Added to turnInput once in updatePhysics and then cleared, so each value applies for a
         * single frame.
         */
        public int pendingTurn;

        /**
         * Two smoke trails drawn during hard player turns; the tail runs 6 pixels to one side of
         * the head.
         */
        public AnimatedSprite trailHead, trailTail;

        /**
         * Half-width in pixels of the square box around targetX/targetY that counts as reaching a
         * waypoint: 70 for the player, 15 for the AI, 40 for the AI while slowTimer is nonzero.
         */
        public int reachRadius;

        /**
         * First index into GameScreen's waypointX and waypointY arrays.
         */
        public int routeSet;                        //Index of the active path route

        /**
         * A value of 360 gives frame 20, which update() folds back to frame 0.
         */
        public int heading;                                //Facing angle in degrees (frame index = heading / 18)
        /**
         * Value of elapsed when the last checkpoint was passed; lapTime is measured from here.
         */
        public long checkpointTime;
        public long elapsed;
        public long lapTime;
        public long bestLapTime;
        public int lap;
        public long[] lapTimes;
        public int waypointStep;                //Current step index along the waypoint route
        public int prevWaypointStep;        //Waypoint step index before the last advance
        /**
         * Counts every waypoint reached and is not reset on lap wrap.
         */
        public int stepsTaken = 0;

        /**
         * Written just before the turn input is added in updatePhysics.
         */
        public int prevHeading;                                //Heading from previous frame
        public int targetHeading;   //Heading the movement direction is easing toward
        /**
         * Unlike heading, turnHeading is not normalized, so turnDelta = |turnHeading -
         * targetHeading| stays a plain difference.
         */
        public int turnHeading;                                //Heading including turn input


        public boolean showLapTime = false;
        public boolean showFinishText = false;

        /**
         * Drives velX and velY, so the car's motion lags its drawn heading through a turn.
         */
        public int smoothHeading;            //Smoothed heading used for movement

        /**
         * Lets updatePhysics restart the skid trails on the frame slowTimer turns from zero to
         * nonzero.
         */
        public int prevSlowTimer;                        //Slow timer from previous frame

        public long lastOilTime;
        /**
         * Speed is in fixed-point units per frame and is held in 0..speedLimit + speedBonus +
         * boostTimer.
         */
        public int speed, speedLimit;               //Current speed and speed limit
        public int turnDelta, prevTurnDelta;
        public long turnEndTime;
        public int turnRate, turnBonus, turnInput;                              //turn rate   
        public int thrust;                        //Acceleration applied this frame
        public int accelRate, brakeRate;                   //speed rates 
        public int baseTurnRate;
        /**
         * slowTimer loses 2000 per physics frame down to zero, and while nonzero it is added to
         * baseTurnRate in the turn-smoothing divisor.
         */
        public int slowTimer, speedBonus;        //Slow timer and temporary speed bonus
        public long lastFireTime;
        public int tickCount;
        public int totalDamage;
        public long speedBoostTime;        //Time when speed boost activated

        public boolean headlights = false;

        /**
         * 2000 while a boost runs, added straight onto the speed cap; update() clears it 3000
         * ticks after speedBoostTime, and stun() clears it at once.
         */
        public int boostTimer;
        public long lastAutoFireTime;
        /**
         * Length in pixels to the point stored in screenX and screenY.
         */
        public int orbitRadius = 40;                                //Distance of the point ahead of the car
        public int screenX, screenY;                        //Point ahead of the car along its heading
        public int hitWalls = 0;
        public int bounty;                                //Points won in the race
        //Constructor
        public Creep(AppCanvas game, Sprite2[] g, int sid, int x1, int z1, boolean isPlayer, int lane) {

                // The Sprite constructor registers this racer with the scene's add queue.
                super(game, g, (short) sid);
                if (RaceCanvas.selectedLevel.id == 9) {
                        headlights = true;
                }
                // Drawing and the collision box start 10 pixels up and to the left of x, y.
                anchorX = anchorY = -10;
                // One lap time slot per lap, indexed by checkpointsPassed, which stops at
                // lapCount when the racer finishes.
                lapTimes = new long[GameScreen.instance.lapCount];

                this.x = x1;
                this.y = z1;
                // Fixed-point with 10 fractional bits, so x1 = 100 gives fixedX = 102400.
                fixedX = x1 << 10;
                fixedY = z1 << 10;

                this.health = 100;
                prevHealth = health;
                this.isPlayer = isPlayer;
                prevX = x1;
                prevY = z1;

                this.lane = lane;

                // The lane picks the racer class through the level's data bytes, and every tuning
                // value below is then read from tables indexed by that class.
                typeIndex = RaceCanvas.selectedLevel.data[lane];
                turnRate = RaceCanvas.turnRates[typeIndex];
                accelRate = RaceCanvas.accelRates[typeIndex];
                brakeRate = RaceCanvas.accelRates[typeIndex];
                baseTurnRate = RaceCanvas.baseTurnRates[typeIndex];
                speedLimit = RaceCanvas.speedLimits[typeIndex];

                maxHealth = 100;
                heading = 0;
                // Checked and reset by the respawn code in updatePhysics.
                ready = true;

                routeSet = 0;
                waypointStep = 0;
                // The first target is waypoint 0 of route 0, in fixed-point.
                targetX = GameScreen.instance.waypointX[routeSet][waypointStep] << 10;
                targetY = GameScreen.instance.waypointY[routeSet][waypointStep] << 10;
                // collidesWith shrinks the box by 3 pixels on each side.
                collisionInset = 3;

                this.isPlayer = isPlayer;
                // About half the racers come out aggressive; only aggressive AI racers boost when
                // behind the player and drop oil at waypoints.
                aggressive = ((Math.abs(RaceCanvas.random.nextInt())) % 2) == 0;
        }

        //Used for player they need a checkpoint to complete lap time, 
        public boolean isNearCheckpoint() {
                // Returns true as soon as any start point lies within 9 pixels on both axes
                // (strict < 10), and false when there are no start points.
                for (int i = 0; i < GameScreen.instance.startXs.length; i++) {
                        if (Math.abs(x - GameScreen.instance.startXs[i]) < 10 && Math.abs(y - GameScreen.instance.startYs[i]) < 10) {
                                return true;
                        }
                }
                return false;
        }

        public void hop(int momentum) {

                // The upward speed is capped at 3500, and a hop while already airborne is ignored,
                // so hops cannot stack.
                momentum = Math.min(momentum, 3500);
                if (!airborne) {
                        airborne = true;
                        hopVelocity = momentum;
                }
        }

        public void useBoost() {
                // Needs a boost in stock, no boost running and no stun; the single & still
                // evaluates both operands, which gives the same result for booleans.
                if (boosts > 0 & boostTimer == 0 && !stunned) {
                        if (isPlayer) {
                                GameScreen.needsBgRedraw = true;
                        }
                        boosts--;
                        // boostTimer raises the speed cap by 2000, and update() ends the boost
                        // 3000 ticks after speedBoostTime.
                        boostTimer = 2000;
                        speedBoostTime = RaceCanvas.nextTick;
                }
        }

        public void dropOil() {
                // Oil needs 2000 ticks between drops and cannot be dropped while airborne or
                // stunned.
                if ((RaceCanvas.nextTick - lastOilTime) >= 2000 && !airborne && !stunned && oil > 0) {
                        if (isPlayer) {
                                GameScreen.needsBgRedraw = true;
                        }
                        oil--;
                        lastOilTime = RaceCanvas.nextTick;
                        // The slick sprite registers itself with the scene through its
                        // constructor, so no reference is kept here.
                        new AnimatedSprite(Sprite.scene, GameScreen.instance.oilTiles, (short) 6, 1, x, y, lane);
                }
        }

        //Used to handle all creep updates like movement and location
        public void update() {

                // The reach radius is recomputed each frame, so an AI racer gets the wider
                // 40-pixel box only while slowTimer is nonzero.
                reachRadius = isPlayer ? 70 : (slowTimer == 0 ? 15 : 40);

                // With the cheat on, the player's stocks are refilled every frame.
                if (RaceCanvas.cheatEnabled & isPlayer) {
                        ammo = 10;
                        oil = 10;
                        boosts = 10;
                }

                // A dead player's key input is cleared, and a dead racer is stunned again every
                // frame while health stays at or below zero.
                if (health <= 0) {
                        if (isPlayer) {
                                Sprite.engine.keyState = 0; //prevent movement
                                GameScreen.instance.state = 1;
                        }
                        // Because pauseStart is restarted every frame, the stun cannot expire
                        // while health stays at or below zero; recovery begins only 2000 ticks
                        // after health rises above zero.
                        stun(2000);
                }

                // The low-health smoke cadence is taken modulo this frame counter.
                tickCount++;

                prevRank = rank;
                rank = GameScreen.instance.getRank(lane);
                if (prevRank != rank && isPlayer) {
                        GameScreen.needsBgRedraw = true;
                }

                if (boostTimer != 0) {
                        // Measured from speedBoostTime, so a boost lasts 3000 ticks even though
                        // boostTimer itself is 2000.
                        if (RaceCanvas.nextTick - speedBoostTime >= 3000) {
                                boostTimer = 0;
                        }
                }

                if (checkpointPending) {
                        if (isNearCheckpoint()) {
                                checkpointPending = false;
                                // bestLapTime starts at 0, so on the first lap a plain min would
                                // keep 0; the first lap time is stored directly instead.
                                if (checkpointsPassed != 0) {
                                        bestLapTime = Math.min(lapTime, bestLapTime);
                                } else {
                                        bestLapTime = lapTime;
                                }

                                // This is written before checkpointsPassed grows, so index
                                // lapCount - 1 is the last slot used.
                                lapTimes[checkpointsPassed] = lapTime;

                                if (isPlayer) {
                                        // showLapTime takes whatever submitTime returns for the
                                        // player's lap.
                                        showLapTime = RaceCanvas.selectedLevel.submitTime(lapTime, false, "");
                                }

                                if (isPlayer) {
                                        GameScreen.needsBgRedraw = true;
                                }

                                checkpointsPassed++;

                                // With checkpointTime equal to elapsed, the next lapTime starts
                                // again from zero.
                                checkpointTime = elapsed;

                                // Finishing happens once the checkpoint count reaches lapCount;
                                // the racer is then frozen through stunned and its times are no
                                // longer updated.
                                if (checkpointsPassed == GameScreen.instance.lapCount) {
                                        finishOrder = GameScreen.instance.getRank(lane);
                                        this.finished = true;

                                        // The racer is queued on GameScreen's messages vector
                                        // once, on finishing.
                                        GameScreen.instance.messages.addElement(this);
                                        // Because updatePhysics skips stun recovery once finished
                                        // is true, the racer stays stunned: no thrust, input or AI
                                        // after the finish.
                                        stunned = true;

                                        finishTime = elapsed;

                                        if (isPlayer) {
                                                showFinishText = RaceCanvas.selectedLevel.submitScore(finishTime, false, "");
                                        }
                                }
                        }
                }

                //Waypoint logic  
                if (Math.abs(fixedX - targetX) < (reachRadius << 10) && Math.abs(fixedY - targetY) < (reachRadius << 10)) {

                        // On reaching a waypoint an aggressive AI drops oil about 19% of
                        // the time, when the roll is 81 to 99.
                        if (!isPlayer && aggressive && (Math.abs(random.nextInt() % 100) > 80)) {
                                // The roll is taken only for aggressive AI racers on reaching a
                                // waypoint, and dropOil still applies its own delay and stock
                                // checks.
                                dropOil();
                        }

                        // The previous index is kept so a wall respawn returns the racer to the
                        // waypoint it last reached, not the one it is heading for.
                        prevWaypointStep = waypointStep;
                        waypointStep++;
                        stepsTaken++;
                        // With waypointCount 8, reaching step 7 makes the index 8, which is past
                        // the last entry, so it wraps to 0 and flags the checkpoint; the lap
                        // counts only once the racer is near a start point.
                        if (waypointStep > GameScreen.instance.waypointCount - 1) {
                                checkpointPending = true;
                                waypointStep = 0;
                        }
                        routeSet = 0;
                        // The new target is read right away, so the next frame's distance is
                        // measured to the next waypoint.
                        targetX = GameScreen.instance.waypointX[routeSet][waypointStep] << 10;
                        targetY = GameScreen.instance.waypointY[routeSet][waypointStep] << 10;
                }

                // Saved before offRoad is recomputed, so entry can be told apart from staying
                // off-road.
                wasOffRoad = offRoad;
                // Off the road the speed cap drops by 2800 but never below 1500; on it the class
                // limit is restored.
                offRoad = GameScreen.instance.isOffRoad(fixedX, fixedY);

                //Terrain handling
                thrust = 0;
                // An airborne racer keeps its class limit even over off-road ground. A class limit
                // of 5000 drops to 2200 off-road, while 4000 would drop to 1200 and is raised to
                // the 1500 floor.
                if (offRoad && !airborne) {

                        if (!wasOffRoad) {
                                tileEnterCount++;
                                tileEnterTime = RaceCanvas.nextTick;
                                tileStayTicks = 0;
                                speedLimit = Math.max(1500, RaceCanvas.speedLimits[typeIndex] - 2800);
                        } else {
                                speedLimit = Math.max(1500, RaceCanvas.speedLimits[typeIndex] - 2800);
                                tileStayTicks++;
                        }
                } else {
                        speedLimit = RaceCanvas.speedLimits[typeIndex];
                }

                // Reset each frame, so only held keys or a pendingTurn add turning.
                turnInput = 0;

                if (!finished) {

                        // Frozen once finished, so elapsed and lapTime keep their values at the
                        // finish.
                        elapsed = (RaceCanvas.nextTick - GameScreen.instance.lastFlashTime);
                        lapTime = elapsed - checkpointTime;
                }

                if (isPlayer && !stunned) {

                        //Player input (key state bits)

                        if ((Sprite.engine.keyState & 8) != 0 && !airborne) {
                                // Bit 8 wins when bits 8 and 0x10 are both held, because of the
                                // else-if; airborne racers cannot steer.
                                turnInput = turnRate + turnBonus;
                        } else if ((Sprite.engine.keyState & 0x10) != 0 && !airborne) {
                                turnInput = -(turnRate + turnBonus);
                        }

                        braking = false;
                        if ((Sprite.engine.keyState & 4) != 0 && !airborne) {
                                // While braking on the ground, thrust ends up as accelRate -
                                // brakeRate, because the acceleration below is added whenever the
                                // racer is grounded.
                                thrust += -brakeRate;
                                braking = true;
                        }

                        if (!airborne) {
                                // A grounded player always accelerates; updatePhysics also takes
                                // 180 per frame off speeds above 200.
                                thrust += accelRate;
                        }
                        if ((Sprite.engine.keyState & 2) != 0) {
                                useBoost();
                        }
                        if ((Sprite.engine.keyState & 0x20) != 0) {
                                fireShot();
                        }
                        // The oil key is released right after it is read, so holding it drops oil
                        // once rather than on every frame.
                        if ((Sprite.engine.keyState & 0x2000) != 0) {
                                // 8192 is the same key bit as 0x2000.
                                Sprite.engine.releaseKey(8192);
                                dropOil();
                        }

                }

                // Runs after input so this frame's thrust and turnInput are applied in the same
                // frame.
                updatePhysics();

                // Any health change, up or down, restarts the one-second health bar display.
                if (prevHealth != health) {
                        speedChangeTime = RaceCanvas.nextTick;
                        showHealthBar = true;
                }

                if (showHealthBar) {
                        if (RaceCanvas.nextTick - speedChangeTime >= 1000) {
                                showHealthBar = false;
                        }
                }

                // Updated after the comparison so the next frame detects only new changes.
                prevHealth = health;

                //Clamp to world bounds
                fixedX = Math.max(0, Math.min(fixedX, GameScreen.instance.mapPixelWidth << 10));
                // Both axes are held in 0..map size << 10, so the pixel position stays within
                // 0..map size.
                fixedY = Math.max(0, Math.min(fixedY, GameScreen.instance.mapPixelHeight << 10));

                //point ahead of the car along its heading
                x = fixedX >> 10;
                y = fixedY >> 10;
                // heading / 18 * 18 snaps to the drawn frame's angle. For heading 100 this gives
                // 90, so cos is 0 and the negated sine gives screenY = y - 40, a point 40 pixels
                // up on screen, where y grows downward.
                screenX = x + ((RaceCanvas.multiplyFixed(orbitRadius << 10, RaceCanvas.cosFixed(heading / 18 * 18)) >> 10));
                screenY = y + ((RaceCanvas.multiplyFixed(orbitRadius << 10, -RaceCanvas.sinFixed(heading / 18 * 18)) >> 10));

                if (RaceCanvas.setEnabled[4]) {

                        if (health < 30) {

                                // The interval is health clamped to 5..20. At health 25 puffs
                                // appear every 20th tick, at 12 every 12th, and at 3 or below zero
                                // every 5th.
                                if (tickCount % Math.min(20, Math.max(5, health)) == 0) {
                                        int counter = 1;
                                        if (health <= 0) {
                                                // A dead racer emits three puffs per burst instead
                                                // of one.
                                                counter = 3;
                                        }
                                        for (int i = 0; i < counter; i++) {
                                                // Java's % keeps the sign, so offsets run from
                                                // -(2counter - 1) to 2counter - 1: -1..1 pixels for
                                                // one puff and -5..5 for three.
                                                int dx = RaceCanvas.random.nextInt() % (counter << 1);
                                                int dy = RaceCanvas.random.nextInt() % (counter << 1);
                                                AnimatedSprite c = null;
                                                // Odd puffs use decorTiles and even puffs use
                                                // smokeTiles; the type is 30 plus a random -1, 0 or
                                                // 1.
                                                if (i % 2 == 1) {
                                                        c = new AnimatedSprite(Sprite.scene, GameScreen.instance.decorTiles, (short) ((30) + RaceCanvas.random.nextInt() % 2), 8, x + dx, y + dy, lane);
                                                } else {
                                                        c = new AnimatedSprite(Sprite.scene, GameScreen.instance.smokeTiles, (short) ((30) + RaceCanvas.random.nextInt() % 2), 8, x + dx, y + dy, lane);
                                                }
                                                // Each puff starts at frame index -i, so puffs in
                                                // one burst differ by one frame, and each is tied to
                                                // this racer through owner.
                                                c.frameIndex = -i;
                                                c.owner = this;
                                                c.finished = true;
                                        }
                                }
                        }
                }

                // Each frame covers 18 degrees: headings 0..17 give frame 0, and 342..359 give
                // frame 19.
                frameIndex = heading / 18;

                // A heading of exactly 360 (for example rot = 360 - 0 from the AI or
                // updateHeading) gives 20, one past the last frame, so it is folded to frame 0.
                if (frameIndex == 20) {
                        frameIndex = 0;
                }
                // Cleared last, after physics has read it, so a lock set before the next update
                // applies to exactly one physics step.
                turnLocked = false;
        }

        public void applyUpgrade(int i) {

                // Index 0 adds ammo, 1 adds oil, 2 adds a boost and 3 gives the player 500 points;
                // other values change nothing but still flag a redraw for the player.
                switch (i) {

                        case 0:
                                ammo++;
                                break;
                        case 1:
                                oil++;
                                break;
                        case 2:
                                boosts++;
                                break;
                        case 3:
                                if (isPlayer) {
                                        RaceCanvas.points += 500;
                                }
                                break;
                }

                if (isPlayer) {
                        GameScreen.needsBgRedraw = true;
                }

        }

        //Fires a shot if the delay has passed and ammo is left
        public void fireShot() {
                // The player's shot key is released once a shot fires, so each press gives at most
                // one shot every fireDelay ticks.
                if (!stunned && health > 0 && (RaceCanvas.nextTick - lastFireTime) > fireDelay && ammo > 0 && !finished) {
                        if (isPlayer) {
                                GameScreen.needsBgRedraw = true;
                                Sprite.engine.releaseKey(32);
                        }
                        // The shot sprite is built from carFrames[0] with type 10 at the racer's
                        // position and lane, and registers itself with the scene.
                        new AnimatedSprite(Sprite.scene, GameScreen.instance.carFrames[0], (short) 10, 0, x, y, lane);
                        ammo--;
                        lastFireTime = RaceCanvas.nextTick;
                }
        }

        //Remove hit points based on the amount of damage sent in
        public void takeDamage(int damage) {
                // Health is not clamped and can go negative; update() handles a racer at or below
                // zero by stunning it every frame.
                health -= damage;

                if (health <= 0 && isPlayer) {
                        // Every hit that leaves the player at or below zero plays sound 5, not
                        // only the first such hit.
                        Sprite2.release();
                        Sprite2.playSound(5, false);
                }
        }

        public void stun(int time) {
                // A new stun replaces any running one, so stun(2000) followed by stun(1500) ends
                // 1500 ticks after the second call.
                pauseStart = RaceCanvas.nextTick;

                stunned = true;
                // Any running boost ends at once.
                boostTimer = 0;

                stunDuration = time;
        }

        //Shows the damage amount as a floating label
        public void showDamageText(int hp, int x, int y) {
                // The x and y parameters hide the fields, so the label appears where the caller
                // says, not necessarily at the racer.
                AnimatedSprite hurt =
                        new AnimatedSprite(Sprite.scene, GameScreen.instance.decorTiles, (short) 30, 11, x, y, lane);
                hurt.label = ("" + hp);
                // totalDamage adds up every amount shown, independent of health.
                totalDamage += hp;
        }

        //Creates hit effect
        public void spawnHitEffect() {

                if (isPlayer) {
                        Sprite2.release();
                        Sprite2.playSound(8, false);
                }
                // Three sprites from startLineTiles, type 2313, are registered directly with
                // GameScreen.instance and given frameWidth values of -30, -15 and 0.
                AnimatedSprite c = new AnimatedSprite(GameScreen.instance, GameScreen.instance.startLineTiles, (short) 2313, 10, x, y, 0);
                c.tint = 0xFFFFFF;
                c.frameWidth = -30;

                c = new AnimatedSprite(GameScreen.instance, GameScreen.instance.startLineTiles, (short) 2313, 10, x, y, 0);
                c.tint = 0xFFFFFF;
                c.frameWidth = -15;

                c = new AnimatedSprite(GameScreen.instance, GameScreen.instance.startLineTiles, (short) 2313, 10, x, y, 0);
                c.tint = 0xFFFFFF;
                c.frameWidth = 0;
        }

        public void updateHeading() {
                // Computes the angle to the target and copies it into all four heading fields, so
                // a respawned racer faces its next waypoint with no smoothing lag.
                dy = Math.abs(targetY - fixedY);
                dySq = RaceCanvas.multiplyFixed(dy, dy);
                dx = Math.abs(fixedX - targetX);
                dxSq = RaceCanvas.multiplyFixed(dx, dx);
                distance = RaceCanvas.sqrtFixed(dxSq + dySq);

                // The angle comes from arccos(dx / distance), with dx taken as an absolute value,
                // so it lies between 0 and 90 and the branches below place it in the right
                // quadrant.
                int rot = RaceCanvas.radiansToDegrees(RaceCanvas.arcCos(RaceCanvas.safeDivide(dx, distance))) >> 10;

                if (targetX > fixedX) //either NE or SE
                {
                        if (targetY > fixedY) //SE
                        {
                                // Screen y grows downward, so a target below and to the right maps
                                // to 360 - rot; for dx = 3 and dy = 4, arccos(0.6) is 53, giving
                                // 307.
                                rot = 360 - rot;
                        } else if (targetY < fixedY) // NE
                        {
                        }

                } else if (targetX < fixedX) //either NW or SW
                {
                        if (targetY > fixedY) //SW
                        {
                                rot = 180 + rot;
                        } else if (targetY < fixedY) //NW
                        {
                                rot = 180 - rot;
                        }
                }
                heading = rot;
                turnHeading = rot;
                smoothHeading = rot;
                targetHeading = rot;

        }

        //Applies turning, thrust and movement
        public void updatePhysics() {
                // For example, 5000 becomes 3000, then 1000, then 0 over three frames.
                slowTimer = Math.max(0, slowTimer - 2000);

                if (turnLocked) {
                        turnInput = 0;
                }

                // pendingTurn is added after the turnLocked check, so it still applies on a locked
                // frame.
                turnInput += pendingTurn;
                pendingTurn = 0;

                //Calculate vector
                dy = Math.abs(targetY - fixedY);
                dySq = RaceCanvas.multiplyFixed(dy, dy);
                dx = Math.abs(fixedX - targetX);
                dxSq = RaceCanvas.multiplyFixed(dx, dx);
                distance = RaceCanvas.sqrtFixed(dxSq + dySq);

                if (!finished) {
                        // Checked only while not finished, so a finished racer stays stunned.
                        if (stunned && RaceCanvas.nextTick - pauseStart > stunDuration) {

                                stunned = false;
                                ready = true;

                                if (respawning) {
                                        respawning = false;

                                        // Returns the racer to the last waypoint reached, kept in
                                        // prevWaypointStep, and updateHeading then aims it
                                        // straight at the current target.
                                        fixedX = GameScreen.instance.waypointX[routeSet][prevWaypointStep] << 10;
                                        fixedY = GameScreen.instance.waypointY[routeSet][prevWaypointStep] << 10;

                                        x = fixedX >> 10;
                                        y = fixedY >> 10;

                                        updateHeading();
                                }
                        }
                }

                //Respawn the unit when it hits a wall
                if (GameScreen.instance.collidesWithWall(this)
                        && !airborne && !respawning) {

                        // Skipped while airborne, so a hop carries the racer over walls; the
                        // respawning flag keeps one wall hit from restarting the stun every frame.
                        spawnHitEffect();

                        respawning = true;
                        ready = false;
                        speed = 0;
                        // Speed drops to zero and the racer waits 1500 ticks before the respawn
                        // move.
                        stun(1500);
                }

                if (!isPlayer && !stunned) {
                        // Runs after the stun check above, so an AI racer steers on the same frame
                        // its stun ends; updateAi may set thrust, which is added just below.
                        updateAi();
                }

                if (!stunned && !finished) {
                        speed += thrust;
                }

                // Grounded drag: a player holding only acceleration gains accelRate - 180 per
                // frame above speed 200.
                if (speed > 200 && !airborne) {
                        speed -= 180;
                }

                // The cap stacks the class limit, any speedBonus and a running boost: a 5000 limit
                // with a boost allows 7000. Speed never goes below 0.
                speed = Math.max(0, Math.min(speed, speedLimit + speedBonus + boostTimer));
                prevHeading = heading;
                // heading is normalized to a valid angle, while turnHeading keeps the raw sum so
                // its distance to targetHeading stays linear.
                heading += turnInput;

                turnHeading += turnInput;
                heading = RaceCanvas.normalizeAngle(heading);

                //Turning smoothing
                prevTurnDelta = turnDelta;
                turnDelta = Math.abs(turnHeading - targetHeading);
                int turnIntensity = 0;

                //Used for turn smoke
                if (RaceCanvas.setEnabled[6]) {
                        if (turnDelta > 30 && isPlayer && !offRoad && RaceCanvas.selectedLevel.id != 9) {

                                // The trails restart when slowing begins, when none exist, when
                                // turnDelta has just risen past 30, when the old trail has
                                // finished, or on the frame after leaving off-road; old references
                                // are simply dropped.
                                if ((prevSlowTimer == 0 && slowTimer != 0)
                                        || trailHead == null || prevTurnDelta < 30 || trailHead.finished || wasOffRoad) {

                                        trailHead = null;
                                        trailTail = null;

                                        trailHead = new AnimatedSprite(Sprite.scene, GameScreen.instance.smokeTiles, (short) (0), 9, 0, 0, 0);
                                        trailTail = new AnimatedSprite(Sprite.scene, GameScreen.instance.smokeTiles, (short) (0), 9, 0, 0, 0);
                                }

                                trailHead.addTrailPoint(x, y);
                                // The tail point is placed 6 pixels from the racer at an angle of
                                // smoothHeading + 90, so the two trails run side by side.
                                int angle = RaceCanvas.normalizeAngle(smoothHeading + 90);
                                int sd = 6;
                                int xx = RaceCanvas.multiplyFixed(sd << 10, RaceCanvas.sinFixed(angle)) >> 10;
                                int yy = RaceCanvas.multiplyFixed(sd << 10, -RaceCanvas.cosFixed(angle)) >> 10;
                                trailTail.addTrailPoint(x + xx, y + yy);
                        }
                }

                prevSlowTimer = slowTimer;

                if (turnDelta != 0) {

                        //Scale the turn delta based on how much turn has been set and current speed.
                        turnIntensity = RaceCanvas.safeDivide(turnDelta << 10, Math.max(100, RaceCanvas.multiplyFixed(speed, baseTurnRate + slowTimer))) >> 10;
                        // Capped at turnDelta so smoothing never overshoots turnHeading.
                        turnIntensity = Math.min(turnIntensity, turnDelta);

                        if (turnHeading < targetHeading) {
                                turnIntensity = -turnIntensity;
                        }

                        smoothHeading += turnIntensity;
                        targetHeading += turnIntensity;
                } else {
                        // With no gap left, both headings are resynced to the current input.
                        smoothHeading = heading;
                        targetHeading = turnHeading;
                }

                turnDelta = Math.abs(turnHeading - targetHeading);
                smoothHeading = RaceCanvas.normalizeAngle(smoothHeading);

                //Calculate vector
                velX = RaceCanvas.multiplyFixed(speed, RaceCanvas.cosFixed(smoothHeading));
                velY = RaceCanvas.multiplyFixed(speed, -RaceCanvas.sinFixed(smoothHeading));

                //Prevent orbit at the end of the race.
                if (finished) {
                        // Once finished, a racer below speed 300 stops outright rather than
                        // circling its last target.
                        if (speed < 300) {
                                velX = velY = 0;
                        }
                }

                prevX = fixedX;
                prevY = fixedY;

                //Jumps
                if (airborne) {

                        // Constant gravity: the hop rises while hopVelocity is positive and lands
                        // when height reaches 0, where it is clamped.
                        hopVelocity -= 256;
                        hopHeight += hopVelocity;

                        if (hopHeight <= 0) {
                                hopHeight = 0;
                                airborne = false;
                        }
                }

                // The position moves by velocity even while airborne; only steering, braking and
                // drag depend on being grounded.
                fixedX += velX;
                fixedY += velY;

                //Knockback
                fixedX += knockbackX;
                fixedY += knockbackY;

                //Decay
                int factor = 512;
                // Decay moves each axis 512 toward zero and clamps at zero, so the sign never
                // flips.
                if (knockbackX < 0) {
                        knockbackX += factor;
                        knockbackX = Math.min(0, knockbackX);
                } else if (knockbackX > 0) {
                        knockbackX -= factor;
                        knockbackX = Math.max(0, knockbackX);
                }

                if (knockbackY < 0) {
                        knockbackY += factor;
                        knockbackY = Math.min(0, knockbackY);
                } else if (knockbackY > 0) {
                        knockbackY -= factor;
                        knockbackY = Math.max(0, knockbackY);
                }

                // Cleared so the next frame starts from zero thrust; update() and updateAi set it
                // again before updatePhysics adds it.
                thrust = 0;
        }

        //CPU Pathfinder
        public int dx, dy, dxSq, dySq;
        /**
         * Filled in by updatePhysics and updateHeading and read by updateAi within the same
         * physics step.
         */
        public int distance;

        public void updateAi() {

                // An aggressive AI tries to boost every frame while its rank number is above the
                // player's; useBoost itself allows only one boost at a time.
                if (aggressive && rank > GameScreen.instance.player.rank) {
                        useBoost();
                }

                wasBlocked = false;

                int turnAiOffset = 0;

                // The delay check passes once lastAutoFireTime is not ahead of nextTick; fireShot
                // still applies its own delay and ammo limits.
                if (RaceCanvas.nextTick - lastAutoFireTime >= 0) {
                        if (wantsAutoFire) {

                                if ((health > 1)) {
                                        wantsAutoFire = false;
                                        fireShot();
                                }

                        }
                }

                // Any AI racer tries a boost on the frame its rank number rises.
                if (rank > prevRank) {
                        useBoost();
                }

                // Uses the dx and distance that updatePhysics computed this frame, giving 0..90
                // before the quadrant fix-up, as in updateHeading.
                int rot = RaceCanvas.radiansToDegrees(RaceCanvas.arcCos(RaceCanvas.safeDivide(dx, distance))) >> 10;

                rot += turnAiOffset;

                if (targetX > fixedX)  //either NE or SE
                {
                        if (targetY > fixedY)  //SE
                        {
                                rot = 360 - rot;
                        } else if (targetY < fixedY)  // NE
                        {
                        }

                } else if (targetX < fixedX)  //either NW or SW
                {
                        if (targetY > fixedY)  //SW
                        {
                                rot = 180 + rot;
                        } else if (targetY < fixedY)  //NW
                        {
                                rot = 180 - rot;
                        }
                }

                // A raw difference with no wrap, so a gap over 250 is treated as crossing 0/360.
                int rotDiff = Math.abs(heading - rot);
                if (!turnLocked && !airborne) {
                        if (rotDiff > turnRate + turnBonus) {
                                // For heading 10 and rot 350 the gap is 340 and rot > 200, so
                                // heading decreases through 0 and updatePhysics normalizes it
                                // toward 350; for heading 350 and rot 10, heading increases past
                                // 360 instead.
                                if (rotDiff > 250) //a "large" difference
                                {
                                        if (rot > 200) {
                                                heading -= (turnRate + turnBonus);
                                                turnHeading -= (turnRate + turnBonus);
                                        }
                                        if (rot < 160) {
                                                heading += (turnRate + turnBonus);
                                                turnHeading += (turnRate + turnBonus);
                                        }
                                } else {
                                        // For smaller gaps, the heading moves one full turn step
                                        // toward rot.
                                        if (heading < rot) {
                                                heading += ((turnRate + turnBonus));
                                                turnHeading += ((turnRate + turnBonus));
                                        } else {
                                                heading -= ((turnRate + turnBonus));
                                                turnHeading -= ((turnRate + turnBonus));
                                        }
                                }

                        } else {
                                // Within one step the heading snaps to rot, and turnHeading shifts
                                // by the same amount so turnDelta is unchanged by the snap.
                                turnHeading -= heading - rot;
                                heading = rot;
                        }
                }
                if (!airborne && !stunned)
                {
                        // The AI accelerates only while smoothing has nearly caught up (turnDelta
                        // under 10) and it is below its cap, so it coasts through sharp turns.
                        if (turnDelta < 10 && speed < speedLimit + speedBonus + boostTimer) {
                                thrust = accelRate;
                        }
                }
        }

        //Draws creep
        public void draw(Graphics g, int xt, int yt) {
                if (RaceCanvas.setEnabled[5]) {
                        // The shadow uses the same frame as the car, 2 pixels down and to the
                        // right, and does not rise with a hop.
                        GameScreen.instance.shadowTiles[frameIndex].draw(g, x + anchorX + xt + 2, y + anchorY + yt + 2, transform);
                }
                int heightOffset = 0;
                if (airborne) {
                        // At the hop peak of 22204 this lifts the car 21 pixels.
                        heightOffset = -(hopHeight >> 10);
                }

                if (headlights && RaceCanvas.setEnabled[7]) {
                        Sprite2.setDarkColor(g, 0x55FFFF55);
                        int sz = 50;
                        // MIDP arcs run counterclockwise from 3 o'clock in degrees, so the
                        // 80-degree span from heading - 40 is centred on the direction of travel
                        // inside a 50-pixel box.
                        g.fillArc(x + xt - (sz >> 1), y + heightOffset + yt - (sz >> 1), sz, sz, heading - 40, 80);
                }

                if (boostTimer != 0) {

                        // Snapped to the drawn frame's 18-degree step so the flame lines up with
                        // the car image.
                        int ang = heading / 18;
                        ang = ang * 18;

                        // -8192 is -8 << 10, placing the flame 8 pixels behind the car's centre.
                        int sd = -8192;

                        int xx = RaceCanvas.multiplyFixed(sd, RaceCanvas.cosFixed(ang)) >> 10;
                        int yy = RaceCanvas.multiplyFixed(sd, -RaceCanvas.sinFixed(ang)) >> 10;
                        // Half the flame tile's width, so the tile is centred on the computed
                        // point.
                        int nudge = GameScreen.instance.flameTiles[0].width >> 1;

                        // Bit 2 of elapsed picks one of two flame tiles, so the flame flickers
                        // every 4 ticks.
                        GameScreen.instance.flameTiles[(int) ((elapsed >> 2) & 1)].draw(g, x + xt + xx - nudge, y + yt + heightOffset + yy - nudge, transform);
                }

                // The car is lifted by the hop offset, while its shadow stays on the ground.
                frames[frameIndex].draw(g, x + anchorX + xt, y + anchorY + yt + heightOffset, transform);  //draw car

                //Draw health bar
                if (showHealthBar) {
                        if (RaceCanvas.setEnabled[9]) {
                                int barWidth = 20;
                                int barHeight = 6;
                                int barx = x + xt - (barWidth >> 1);
                                int bary = y + yt + 12;
                                g.setColor(0xFFFFFF);
                                g.fillRect(barx - 1, bary - 1, barWidth + 2, barHeight + 2);
                                g.setColor(0x000000);
                                g.fillRect(barx, bary, barWidth, barHeight);
                                g.setColor(0xFF0000);
                                //Clamp blend so the health bar never overshoots its bounds
                                int blend = RaceCanvas.multiplyFixed((barWidth - 2) << 10, RaceCanvas.safeDivide(health << 10, 102400)) >> 10;
                                g.fillRect(barx + 1, bary + 1, Math.min(barWidth - 2, Math.max(0, blend)), barHeight - 2);
                        }
                }

                if (braking) {
                        //Show brake arc
                        int heading2 = heading / 18;
                        heading2 *= 18;
                        heading2 += 180;
                        int arcSize = 28; //degrees in each direction back from rear
                        int angle1 = heading2 - arcSize;
                        int angle2 = heading2 + arcSize;
                        heading2 = RaceCanvas.normalizeAngle(heading2);

                        // Each dot centre is 8 pixels from the car's centre.
                        int offset = 8; //distance from center

                        int xx = RaceCanvas.multiplyFixed(offset << 10, RaceCanvas.cosFixed(angle1)) >> 10;
                        int yy = RaceCanvas.multiplyFixed(offset << 10, -RaceCanvas.sinFixed(angle1)) >> 10;

                        Sprite2.setDarkColor(g, 0x75FF0000);
                        // Each dot is a filled 4-by-4 circle in a translucent red set through
                        // Sprite2.setDarkColor.
                        g.fillArc(x + xt + xx - 1, y + yt + yy - 1, 4, 4, 0, 360);

                        int dot2X = RaceCanvas.multiplyFixed(offset << 10, RaceCanvas.cosFixed(angle2)) >> 10;
                        int dot2Y = RaceCanvas.multiplyFixed(offset << 10, -RaceCanvas.sinFixed(angle2)) >> 10;
                        g.fillArc(x + xt + dot2X - 1, y + yt + dot2Y - 1, 4, 4, 0, 360);
                }
        }

}
