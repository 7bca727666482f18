/*
 * Turns touch drags into a scroll position (x, y) and continues it as a slowing fling after
 * release. onTouch type 1 anchors the drag at the current position, type 3 moves the position
 * against the finger, and type 2 starts the fling. update is given the elapsed time and measures
 * direction and speed from the displacement since the anchor. While flinging it moves along that
 * direction and takes friction off the speed until it reaches zero. Positions are held to
 * 0..maxX/maxY unless unclamped is set. saveAnchor moves the anchor to the current position and
 * clears moved.
 */
package game.engine;

public class FlingScroller {

    public float x = 0.0F;
    public float y = 0.0F;

    public float dx = 0.0F;
    public float dy = 0.0F;

    private boolean unclamped = false;

    /**
     * With unclamped set, positions may leave the 0..max range.
     */
    private void clamp() {

        if (this.unclamped)
            return;

        if (this.x < 0)
            this.x = 0;

        if (this.y < 0)
            this.y = 0;

        if (this.x > this.maxX)
            this.x = this.maxX;

        if (this.y > this.maxY)
            this.y = this.maxY;
    }

    private float maxX = 100000;
    private float maxY = 100000;

    public FlingScroller() {

    }

    public void setBounds(float mx, float my) {
        this.maxX = mx;
        this.maxY = my;
    }

    private float anchorX = 0.0F;
    private float anchorY = 0.0F;

    private float inputX = 0.0F;
    private float inputY = 0.0F;

    private float prevX = 0.0F;
    private float prevY = 0.0F;

    private float maxSpeed = 900;

    public void setMaxSpeed(float maxSpeed) {
        // The limit is multiplied by Engine.scaleX; the default of 900 is used unscaled until this
        // is called.
        this.maxSpeed = maxSpeed * Engine.scaleX;
    }

    private float velocityX = 0.0F;
    private float velocityY = 0.0F;

    private float speed = 0.0F;

    public float getSpeed() {
        return this.speed;
    }

    private boolean flinging = false;

    private boolean moved = false;

    public float getVelocityY() {
        return this.velocityY;
    }

    public void reset() {

        this.x = 0;
        this.y = 0;
        this.dx = 0;
        this.dy = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.inputX = 0;
        this.inputY = 0;
        this.prevX = 0;
        this.prevY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.speed = 0;
        this.flinging = false;
        this.moved = false;
    }

    public void stop() {
        // Only a running fling is affected; the flinging flag itself is not cleared here.
        if (this.flinging) {
            this.velocityY = 0;
            this.velocityX = 0;
            this.speed = 0;
        }
    }

    public void update(float delta) {

        // dx and dy are the displacement from the anchor, not from the previous frame.
        this.dx = this.x - this.anchorX;
        this.dy = this.y - this.anchorY;

        // Direction and speed are measured while not flinging, or during a fling until saveAnchor
        // clears moved; after that the fling keeps its last direction and only slows down. delta >
        // 0 guards the division.
        if ((!flinging || moved) && delta > 0) {

            this.velocityX = this.dx / delta;
            this.velocityY = this.dy / delta;

            // Example: anchor x 100, x 130, delta 0.016 gives velocityX 1875 and speed 1875.
            // Normalised, velocityX becomes 1 and speed is capped at the default maxSpeed of 900.
            speed = (float)Math.sqrt(this.velocityX * this.velocityX + this.velocityY * this.velocityY);

            // A zero speed skips normalising, which would divide by zero.
            if (speed != 0) {

                this.velocityX /= speed;
                this.velocityY /= speed;

                if (speed > this.maxSpeed)
                    speed = this.maxSpeed;
            }
        }

        if (this.flinging) {

            // Continuing the example: x moves 1 * 900 * 0.016 = 14.4.
            this.x += this.velocityX * this.speed * delta;
            this.y += this.velocityY * this.speed * delta;

            // Speed drops by friction * 400 per second; with friction 1 and delta 0.016 it goes
            // from 900 to 893.6.
            this.speed -= this.friction * 400 * delta;

            if (this.speed < 0) {
                this.speed = 0;
                this.flinging = false;
            }

            this.clamp();

            // dx and dy are measured again so callers see the displacement that includes this
            // frame's fling step.
            this.dx = this.x - this.anchorX;
            this.dy = this.y - this.anchorY;
        }
    }

    public void setUnclamped(boolean unclamped) {
        this.unclamped = unclamped;
    }

    private float friction = 1;

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public boolean onTouch(int type, float touchX, float touchY) {

        // 1 starts a drag, 2 releases it into a fling, 3 drags
        switch (type) {
            // A new touch stops any fling and anchors at the current position, so update measures
            // the drag from here.
            case 1: {
                prevX = touchX;
                inputX = touchX;

                prevY = touchY;
                inputY = touchY;

                this.anchorX = this.x;
                this.anchorY = this.y;

                this.flinging = false;
            }

            return true;

            // Releasing only sets flinging; update then drives the motion from the last measured
            // speed.
            case 2:
                this.flinging = true;
                break;

            case 3:

                this.inputX = touchX;
                this.inputY = touchY;


                // The position moves opposite to the finger: dragging right by 10 lowers x by 10.
                this.x = this.x - (this.inputX - this.prevX);
                this.y = this.y - (this.inputY - this.prevY);

                this.prevX = this.inputX;
                this.prevY = this.inputY;

                this.flinging = false;
                this.moved = true;
                this.clamp();

                // Reports true only when the drag has actually moved the position off the anchor.
                if (this.x != this.anchorX || this.y != this.anchorY)
                    return true;

                break;
        }

        return false;
    }

    public void saveAnchor() {

        this.anchorX = x;
        this.anchorY = y;

        this.moved = false;
    }
}
