/*
 * Steps an ocular swap through numbered states, one step per clock tick from onTimeUpdate. On each
 * tick advanceState runs the block for currentState and sets nextState; onTimeUpdate then marks
 * stateChanged and restarts the state timer when the state differs, so each block sees
 * stateChanged true on its first tick. The tick is then passed on to the DrawView, and a status
 * text is posted to a TextView at a fixed tick interval. onOcularSelected queues an index that
 * state 2 picks up to start the swap.
 */
package com.cyredor.microscope;

import android.util.Log;
import android.widget.TextView;

import java.util.Calendar;

import camera.ZoomController;

import engine.StateEvent;
import engine.Timing;
import engine.TimeListener;

public class StateMachine implements TimeListener {
    String statusText;
    String message;
    long frameCount = 0;
    // estados 1..7; 0 antes del primer ciclo
    int currentState = 0;
    int nextState = 1;
    /**
     * Set by onOcularSelected and cleared when state 3 takes the index.
     */
    boolean ocularChanged = false;
    /**
     * Next ocular index requested; it starts at 0, matching DrawView's initial ocular.
     */
    int pendingIndex;
    boolean stateChanged;
    Calendar calendar;
    DrawView drawView;
    TextView statusView;
    /**
     * Wall time in ms when the current state began.
     */
    long stateStartTime;
    private ActivityCamera activity;
    private ZoomController zoomController;

    public StateMachine(ActivityCamera activity) {
        this.activity = activity;

        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Runs every Timing.interval(1000) ticks, frame 0 included. message is built here and read
     * later by the UI runnable, which does nothing if no TextView is set.
     */
    private void publishStatus() {
        if (frameCount % Timing.interval(1000) == 0) {
            message = statusText + "  -> ";
            Log.d("Game", message += ("\n****  MAQUINA ESTADOS  ****\n" + statusText));
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (statusView != null) {
                        statusView.setText(message);
                    }
                }
            });
        }

    }

    /**
     * Reads the queued index and clears the flag so that state 2 does not start another swap for
     * it.
     */
    private int takePendingIndex() {
        ocularChanged = false;
        return pendingIndex;
    }

    /**
     * The blocks are separate ifs, but currentState is not changed inside, so at most one runs per
     * tick. Cycle: 1 waits for a ready DrawView; 2 idles until a selection; 3 (250 ms) starts
     * REMOVING; 4 (1000 ms) flies the ocular to the tray; 5 (1000 ms) flies the new one in; 6 (250
     * ms) commits the index; 7 (500 ms) returns to NORMAL, then goes back to 2.
     */
    private void advanceState() {
        if (currentState == 1) {
            statusText = "Estado UNO. Esperando a crear el SurfaceView -> deltatime=" + elapsedInState();
            if (drawView == null || !drawView.isReady()) {
                nextState = 1;
            } else {
                nextState = 2;
            }
        }
        if (currentState == 2) {
            statusText = "Estado DOS. Normal -> deltatime=" + elapsedInState();
            if (stateChanged) {
                if (drawView != null) {
                    drawView.setEstado(DrawView.ViewState.NORMAL);
                }
            }
            if (ocularChanged) {
                nextState = 3;
            } else {
                nextState = 2;
            }

        }
        if (currentState == 3) {
            statusText = "Estado TRES. Sacar Ocular -> deltatime=" + elapsedInState();
            // On the first tick only, this resumes focusing, switches the view to REMOVING, stores
            // the queued index and sets up the flight from the scope to the tray. The stored index
            // is what state 5's prepareAnimation reads for the tray slot.
            if (stateChanged && drawView != null) {
                if (activity != null) {
                    activity.resumeFocusing();
                }
                drawView.setEstado(DrawView.ViewState.REMOVING);
                drawView.setIndexOcularNuevo(takePendingIndex());
                drawView.prepareAnimation();
            }
            if (elapsedInState() < 250) {
                nextState = 3;
            } else {
                nextState = 4;
            }
        }
        if (currentState == 4) {
            statusText = "Estado TRES. Quitando Ocular -> deltatime=" + elapsedInState();

            if (drawView != null) {
                // Progress is elapsed ms / 1000, so 500 ms gives 0.5.
                drawView.setDelta((float) elapsedInState() / 1000.f);
            }
            if (elapsedInState() < 1000) {
                nextState = 4;
            } else {
                // After the flight, this calls showOcular with the current index and hideOcular
                // with the new one, on the UI thread.
                if (activity != null && drawView != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.showOcular(drawView.getIndexOcularActual());
                            activity.hideOcular(drawView.getIndexOcularNuevo());
                        }

                    });
                }
                nextState = 5;
            }


        }
        if (currentState == 5) {
            statusText = "Estado CINCO. Poniendo Ocular -> deltatime=" + elapsedInState();
            // Entering PLACING recomputes the flight, now from the new ocular's tray slot into the
            // scope, and resets progress to 0.
            if (stateChanged) {
                if (drawView != null) {
                    drawView.setEstado(DrawView.ViewState.PLACING);
                    drawView.prepareAnimation();
                }

            }
            if (drawView != null) {
                drawView.setDelta((float) elapsedInState() / 1000.f);
            }
            if (elapsedInState() < 1000) {
                nextState = 5;
            } else {
                nextState = 6;
            }
        }
        if (currentState == 6) {
            statusText = "Estado SEIS. Metiendo Ocular -> deltatime=" + elapsedInState();
            // Pauses focusing on entry, pairing with resumeFocusing in state 3.
            if (stateChanged && activity != null) {
                activity.pauseFocusing();
            }
            if (elapsedInState() < 250) {
                nextState = 6;
            }else{
                // Only now does the scope's ocular become the new one, so the label keeps the old
                // zoom until this point.
                if (drawView != null ) {
                    drawView.setIndexOcularActual(drawView.getIndexOcularNuevo());
                }
                nextState = 7;
            }
        }
        if (currentState == 7) {
            statusText = "Estado SIETE. Pausa para publicidad ... -> deltatime=" + elapsedInState();
            if (stateChanged) {
                if (drawView != null) {
                    drawView.setEstado(DrawView.ViewState.NORMAL);
                }
            }
            // The view is NORMAL from the first tick of this state, so selections made during the
            // pause are queued and start a swap as soon as state 2 runs.
            if (elapsedInState() < 500) {
                nextState = 7;
            } else {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
                nextState = 2;
            }

        }
    }

    public void syncClock() {
        resetClock();
    }

    public void setZoomController(ZoomController zoomController) {
        this.zoomController = zoomController;
    }

    public void setDrawView(DrawView drawView) {
        this.drawView = drawView;
    }

    /**
     * Wall-clock ms since the state began; it counts from construction until the first change.
     */
    long elapsedInState() {
        return System.currentTimeMillis() - stateStartTime;
    }

    /**
     * stateChanged and the timer are updated after advanceState, so they take effect for the new
     * state on the next tick.
     */
    @Override
    public void onTimeUpdate(long time) {
        advanceState();
        if (currentState != nextState) {
            stateChanged = true;
            stateStartTime = System.currentTimeMillis();
        } else {
            stateChanged = false;
        }
        currentState = nextState;
        // The calendar is refreshed every Timing.interval(1000) ticks.
        if (frameCount % Timing.interval(1000) == 0) {
            syncClock();
        }
        if (drawView != null) {
            drawView.onTimeUpdate(time);

        }

        publishStatus();
        frameCount++;
    }

    public void onEvent(StateEvent evt) {

    }

    public void resetClock() {
        calendar = Calendar.getInstance();
    }

    /**
     * Ignored unless the view is NORMAL, which blocks changes during a swap, and ignored when i
     * equals the queued index; because pendingIndex starts at 0, a first selection of 0 does
     * nothing. Selecting 2 sets pendingIndex = 2 and the flag, and state 2 moves to 3 on its next
     * tick.
     */
    public void onOcularSelected(int i) {
        if (drawView != null && drawView.getEstado() == DrawView.ViewState.NORMAL) {
            if (pendingIndex != i) {
                pendingIndex = i;
                ocularChanged = true;
            }
        }
    }
}
