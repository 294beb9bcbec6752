/*
 * Stand-in for the Mob SMSSDK's EventHandler (the SMS verification SDK, which no package registry
 * serves). Apps subclass it and override afterEvent(); SMSSDK calls it with the outcome of each
 * request, from its background thread.
 */
package cn.smssdk;

public class EventHandler {

    public void afterEvent(int event, int result, Object data) {
    }
}
