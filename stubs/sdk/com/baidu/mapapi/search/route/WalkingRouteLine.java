// A stand-in for the Baidu search SDK's WalkingRouteLine, for running here: a walking route and its steps.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;

public class WalkingRouteLine extends RouteLine<WalkingRouteLine.WalkingStep> {

    public static class WalkingStep {
        private String instructions;

        public String getInstructions() {
            return instructions;
        }
    }
}
