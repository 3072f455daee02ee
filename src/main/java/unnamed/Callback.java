package unnamed;

/**
 * What the sound player asks of the game screen: status text, the vibration timer, the music
 * choice, and the raw bytes of a resource by id.
 */
public interface Callback {
    public abstract void setStatus(String msg);

    public abstract void startTimer();

    public abstract void selectItem(int item);

    /**
     * Index is the resource id; the result is that resource's raw bytes.
     */
    public abstract byte[] fetch(int index);
}
