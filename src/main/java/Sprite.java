import java.util.Random;

import javax.microedition.lcdui.Graphics;

//Base sprite class, draws a frame from a Sprite2 image set
public class Sprite {

        public int x; // pixel x coordinate
        public int y; // pixel y coordinate

        public int anchorX;
        public int anchorY;

        public Sprite2[] frames; // animation frames

        public int type;
        public int frameIndex;
        public int frameCount;
        public int frameWidth;
        public int frameHeight;
        public static RaceCanvas engine;

        public int priority;
        public int transform;        // drawing transform
        public int collisionInset;          //collision area reduction
        public int visibleRange;

        public long spawnTime;
        public int layer;
        public boolean ready;
        public static Random random = new Random();
        public static AppCanvas scene = null;
        /**
         * All movement is done in these fixed-point values; x and y are updated from them after
         * each step.
         */
        public int fixedX, fixedY;                //Position in fixed-point (x1024): fixedX >> 10 = pixel x

        //sprite constructor, requires an image set as parameter
        public Sprite(AppCanvas game, Sprite2[] g, short n) {

                // The type is stored as passed, even though the constructor takes a short.
                this.frames = g;
                this.type = n;

                frameCount = (short) g.length;
                frameIndex = 0;

                transform = 0;
                collisionInset = 0;
                visibleRange = 150;
                spawnTime = 0;
                ready = true;

                // The scene is static and is replaced by each new sprite, so every sprite shares
                // the most recent one.
                Sprite.scene = game;
                // Every constructed sprite is added to the scene straight away; remove() is needed
                // to take it off again.
                game.queueAdd(this); //register with the scene

                // Size comes from the first frame only, and stays zero if that frame is null.
                if (g[0] != null) {
                        frameWidth = g[0].width;
                        frameHeight = g[0].height;
                }

        }

        //for extension usage only.
        public void update() {
        }

        //Unregisters the sprite from the scene
        public void remove() {
                scene.queueRemove(this);
        }

        //Draws the sprite with a transform
        public void draw(Graphics g, int xt, int yt) {
                frames[frameIndex].draw(g, x + anchorX + xt, y + anchorY + yt, transform);
        }

        //Various helpers
        public static boolean rectsOverlap(int ax, int ay, int abx, int aby, int bx, int by, int bbx, int bby) {
                // Strict comparisons, so rectangles that only touch along an edge do not overlap.
                if (ax < bbx && abx > bx) {
                        if (ay < bby && aby > by) {
                                return true;
                        }
                }
                return false;
        }

        //Check if the sprite collides with another one
        public boolean collidesWith(Sprite g) {

                // Both boxes are shrunk on every side by their own collisionInset, so an inset of
                // 3 removes 6 pixels from each dimension.
                int ay = y + anchorY + collisionInset;
                int aby = y + frameHeight + anchorY - collisionInset;

                return rectsOverlap(
                        x + anchorX + collisionInset,
                        ay,
                        x + frameWidth + anchorX - collisionInset,
                        aby,
                        g.x + g.anchorX + g.collisionInset,
                        g.y + g.anchorY + g.collisionInset,
                        g.x + g.frameWidth + g.anchorX - g.collisionInset,
                        g.y + g.frameHeight + g.anchorY - g.collisionInset);
        }

}
