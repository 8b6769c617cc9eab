/*
 * Mutable holder of seven float values: x, y, size, speed, direction, lightness and breath, each 0
 * until its setter is called. Setters store values as given, with no validation or clamping, so
 * any range rules belong to the code that fills and reads an instance. The class is
 * package-private, so only code in this package can create or use it.
 */
package renrevel.library.sheetplayer;

final class Firefly {
    private float breath;
    private float direction;
    private float lightness;
    private float size;
    private float speed;
    private float x;
    private float y;

    public final float getBreath() {
        return breath;
    }

    public final float getDirection() {
        return direction;
    }

    public final float getLightness() {
        return lightness;
    }

    public final float getSize() {
        return size;
    }

    public final float getSpeed() {
        return speed;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final void setBreath(float breath) {
        this.breath = breath;
    }

    public final void setDirection(float direction) {
        this.direction = direction;
    }

    public final void setLightness(float lightness) {
        this.lightness = lightness;
    }

    public final void setSize(float size) {
        this.size = size;
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }
}
