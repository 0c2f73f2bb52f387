// A stand-in for the Baidu search SDK's TransitRouteLine, for running here: a transit route and its steps.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;

public class TransitRouteLine extends RouteLine<TransitRouteLine.TransitStep> {

    public static class TransitStep {
        private String instructions;

        public String getInstructions() {
            return instructions;
        }
    }
}
