package engine;

/**
 * An event handed to StateMachine.onEvent.
 */
public class StateEvent {
}
