// Stand-in for transitions-everywhere's TransitionManager (not served): hands on to the platform's
// android.transition.TransitionManager.
package com.transitionseverywhere;

import android.transition.Transition;
import android.view.ViewGroup;

public class TransitionManager {

    public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition) {
        android.transition.TransitionManager.beginDelayedTransition(sceneRoot, transition);
    }
}
