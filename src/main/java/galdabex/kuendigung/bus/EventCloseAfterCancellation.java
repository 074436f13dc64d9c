/*
 * Marker event with no fields; posting it signals through its type alone.
 */
package galdabex.kuendigung.bus;

public class EventCloseAfterCancellation {
    public EventCloseAfterCancellation(){

    }
}
