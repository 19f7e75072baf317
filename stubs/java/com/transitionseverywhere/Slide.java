// Stand-in for transitions-everywhere's Slide (not served): the platform's android.transition.Slide.
package com.transitionseverywhere;

public class Slide extends android.transition.Slide {

    public Slide(int slideEdge) {
        super(slideEdge);
    }
}
