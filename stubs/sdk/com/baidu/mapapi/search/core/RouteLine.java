// A stand-in for the Baidu search SDK's RouteLine, for running here: a route as its steps.
package com.baidu.mapapi.search.core;

import java.util.ArrayList;
import java.util.List;

public class RouteLine<T> {
    private final List<T> steps = new ArrayList<T>();

    public List<T> getAllStep() {
        return steps;
    }
}
