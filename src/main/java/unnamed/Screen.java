/*
 * Screen callbacks driven by GameCanvas; onKeyPressed and onKeyReleased receive key masks from
 * keyToMask.
 */
package unnamed;

public interface Screen {
    public abstract void update();

    public abstract void pause();

    public abstract void resume();

    public abstract void tick(long time);

    public abstract void render(CanvasPainter dest);

    public abstract void dispose();

    public abstract void onKeyPressed(int key);

    public abstract void onKeyReleased(int key);
}
