// A stand-in for the Baidu search SDK's DrivingRouteLine, for running here: a driving route and its steps.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;

public class DrivingRouteLine extends RouteLine<DrivingRouteLine.DrivingStep> {

    public static class DrivingStep {
        private String instructions;

        public String getInstructions() {
            return instructions;
        }
    }
}
