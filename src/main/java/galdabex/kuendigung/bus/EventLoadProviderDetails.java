/*
 * Result event for a provider-details load, holding a success flag, an error text, the loaded
 * Cancellation and the fromPick flag, all public and set by the constructor.
 */
package galdabex.kuendigung.bus;

import galdabex.kuendigung.object.Cancellation;

public class EventLoadProviderDetails {
    public Boolean success;
    public String error;
    public Cancellation cancellation;
    public Boolean fromPick;

    public EventLoadProviderDetails(Boolean success, String error, Cancellation cancellation, Boolean fromPick) {
        this.success = success;
        this.error = error;
        this.cancellation = cancellation;
        this.fromPick = fromPick;
    }
}
