/*
 * Result event for a top-providers load, pairing an int mode with a success flag and an error
 * text.
 */
package galdabex.kuendigung.bus;

public class EventLoadTopProviders {
    public int mode;
    public Boolean success;
    public String error;

    public EventLoadTopProviders(int mode, Boolean success, String error) {
        this.mode = mode;
        this.success = success;
        this.error = error;
    }
}
